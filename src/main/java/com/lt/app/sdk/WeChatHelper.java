/*
 * Connects the app to the WeChat open SDK for login, payment, subscribe messages, mini-program
 * launch and share results. Each request method checks that an API handle exists and WeChat is
 * installed, registers a broadcast receiver for a per-feature action, and then sends the SDK
 * request. WXEntryActivity receives the SDK response, reduces it to a success flag and a message,
 * and broadcasts it under the matching action. The waiting receiver then turns it into a
 * ResultCallback call, where 0 means success. getApi caches one handle for a configured WeChat app
 * id and otherwise builds one from an id passed in.
 */
package com.lt.app.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ljbei.app.x903efg.R;
import com.lt.app.App;
import com.lt.app.AppRouter;
import com.lt.plugin.ImageSaver;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WeChatHelper {

    /**
     * Each action is the app package name plus a per-feature suffix; for a package a.b the pay
     * response action is a.b.WX_PAY_RESP. paySubmitAction carries subscribe-message results. The
     * extras k_SUCCESS and k_MESSAGE form the contract between WXEntryActivity and the receivers.
     */
    final static String payRespAction = App.getInstance().getAppPackageName() + ".WX_PAY_RESP";
    final static String paySubmitAction = App.getInstance().getAppPackageName() + ".WX_PAY_SUBM";
    final static String miniProgramAction = App.getInstance().getAppPackageName() + ".WX_PAY_LMPG";
    final static String authRespAction = App.getInstance().getAppPackageName() + ".WX_AUTH_RESP";

    /**
     * These lists hold receivers still waiting for a subscribe-message or mini-program result.
     * They are static, and each new request of the same kind unregisters and clears the earlier
     * receivers, so only the latest callback can fire.
     */
    private static List<BroadcastReceiver> subscribeReceivers = null;
    private static List<BroadcastReceiver> launchReceivers = null;

    /**
     * Every early exit shows a toast and reports code 100 with the same text. The receiver
     * unregisters itself on the first broadcast it gets, so each login call produces at most one
     * callback.
     */
    public static void login(final Context context, final ResultCallback callback) {
        IWXAPI api = getApi();
        if (api == null) {
            AppRouter.showToast(context, R.string.login_wx_not_config);
            if (callback != null) callback.onResult(100,  context.getString(R.string.login_wx_not_config));
            return;
        }
        if (!api.isWXAppInstalled()) {
            AppRouter.showToast(context, R.string.wx_not_install);
            if (callback != null) callback.onResult(100,  context.getString(R.string.wx_not_install));
            return;
        }
        // When App.hasPermission returns false for these arguments, login stops with the m_n
        // message instead of contacting WeChat.
        if (!App.hasPermission(11, true)) {
            AppRouter.showToast(context, R.string.m_n);
            if (callback != null) callback.onResult(100,  context.getString(R.string.m_n));
            return;
        }


        ImageSaver.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                if (authRespAction.equals(intent.getAction())) {
                    boolean success = intent.getBooleanExtra("k_SUCCESS", false);
                    String message = intent.getStringExtra("k_MESSAGE");
                    if (callback != null) callback.onResult(success ? 0 : 100, message);
                }
            }
        }, authRespAction);

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state is the current time in milliseconds as text; the response handler below does
        // not compare it.
        req.state = String.valueOf(System.currentTimeMillis());
        api.sendReq(req);
    }

    public interface ResultCallback {
        /**
         * 回调
         * @param code  成功为<code>0</code>, 失败为非<code>0</code>
         * @param msg   结果信息或失败原因
         */
        void onResult(int code, String msg);
    }

    public static boolean isWeChatInstalled() {
        IWXAPI api = getApi();
        return api != null && api.isWXAppInstalled();
    }

    /**
     * Returns true regardless of configuration or installation; isWeChatInstalled performs the
     * actual check.
     */
    public static final boolean isSupported() { return true; }

    /**
     * 微信支付
     */
    public static final void pay(String appId, String sellerId, String prepayId, final String nonceStr, String packageStr, String timeStamp, String sign, final Context context, final ResultCallback callback) {
        // Only this method passes an app id, so payment can use a caller-supplied id when the app
        // has none configured. The callback is invoked without a null check, so callers must
        // supply one.
        IWXAPI api = getApi(appId);
        if (api == null) {
            callback.onResult(100, "No Configuration");
            return;
        }
        if (!api.isWXAppInstalled()) {
            callback.onResult(100, App.getResString(R.string.wx_not_install));
            return;
        }
        // Rejects WeChat versions whose supported API level is below the SDK's payment minimum.
        if (api.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT) {
            callback.onResult(100, App.getResString(R.string.wx_not_support));
            return;
        }

        // Success maps to code 0 and anything else to 100. The receiver unregisters itself on the
        // first broadcast it receives.
        ImageSaver.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                if (payRespAction.equals(intent.getAction())) {
                    boolean success = intent.getBooleanExtra("k_SUCCESS", false);
                    String message = intent.getStringExtra("k_MESSAGE");
                    callback.onResult(success ? 0 : 100, message);
                }
            }
        }, payRespAction);

        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = sellerId;
        req.prepayId = prepayId;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.packageValue = packageStr;
        req.sign = sign;
        // extData is a fixed tag sent with the pay request; the response handler below does not
        // read it.
        req.extData = "wxPay";
        api.sendReq(req);
    }

    /**
     * 微信订阅消息
     *
     * @param context    Context
     * @param templateID 订阅消息模板Id
     * @param scene      参考<code>SubscribeMessage.Req.SCENE_XXX</code>
     */
    public static void subscribeMessage(final Context context, String templateID, int scene, final ResultCallback callback) {
        // Subscribe errors are toasted and reported with code 1, not the code 100 used by login
        // and pay.
        IWXAPI api = getApi();
        String error = null;
        if (api == null) {
            error = "No Configuration";
        } else if (!api.isWXAppInstalled()) {
            error = App.getResString(R.string.wx_not_install);
        }

        if (!TextUtils.isEmpty(error)) {
            ImageSaver.showToast(context, error);
            if (callback != null) callback.onResult(1, error);
            return;
        }

        // Removes receivers left by an earlier subscribe request that never received a result, so
        // a late response cannot reach an old callback.
        if (subscribeReceivers != null) {
            for (BroadcastReceiver receiver : subscribeReceivers) {
                context.unregisterReceiver(receiver);
            }
            subscribeReceivers.clear();
        }

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The first broadcast clears every pending subscribe receiver, including this one,
                // before the callback runs.
                if (subscribeReceivers != null) {
                    for (BroadcastReceiver receiver : subscribeReceivers) {
                        context.unregisterReceiver(receiver);
                    }
                    subscribeReceivers.clear();
                }

                // On success the message is the JSON built by WXEntryActivity, holding openid,
                // template_id and scene.
                if (paySubmitAction.equals(intent.getAction())) {
                    boolean success = intent.getBooleanExtra("k_SUCCESS", false);
                    String message = intent.getStringExtra("k_MESSAGE");
                    if (callback != null) callback.onResult(success ? 0 : 1, message);
                }
            }
        };
        if (subscribeReceivers == null) {
            subscribeReceivers = new ArrayList<>(1);
        }
        subscribeReceivers.add(receiver);

        // The receiver is added to the list before it is registered, so a later request can always
        // find and unregister it.
        ImageSaver.registerReceiver(context, receiver, paySubmitAction);

        SubscribeMessage.Req req = new SubscribeMessage.Req();
        req.templateID = templateID;
        req.scene = scene;
        req.reserved = "";
        api.sendReq(req);
    }

    /**
     * @see WXLaunchMiniProgram.Req
     *
     * @param context       Context
     * @param userName      小程序的原始id
     * @param path          小程序页面路径
     * @param miniprogramType    <code>WXLaunchMiniProgram.Req.MINI_PROGRAM_TYPE_RELEASE</code>，<code>WXLaunchMiniProgram.Req.MINI_PROGRAM_TYPE_TEST</code>，<code>WXLaunchMiniProgram.Req.MINI_PROGRAM_TYPE_PREVIEW</code>
     * @param callback      result callback
     */
    public static void launchMiniProgram(final Context context, String userName, String path, int miniprogramType, final ResultCallback callback) {
        // Uses the same sequence as subscribeMessage (check, clear old receivers, register, send),
        // but under miniProgramAction and launchReceivers.
        IWXAPI api = getApi();
        String error = null;
        if (api == null) {
            error = "No Configuration";
        } else if (!api.isWXAppInstalled()) {
            error = App.getResString(R.string.wx_not_install);
        }

        if (!TextUtils.isEmpty(error)) {
            ImageSaver.showToast(context, error);
            if (callback != null) callback.onResult(1, error);
            return;
        }

        if (launchReceivers != null) {
            for (BroadcastReceiver receiver : launchReceivers) {
                context.unregisterReceiver(receiver);
            }
            launchReceivers.clear();
        }

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (launchReceivers != null) {
                    for (BroadcastReceiver receiver : launchReceivers) {
                        context.unregisterReceiver(receiver);
                    }
                    launchReceivers.clear();
                }

                if (miniProgramAction.equals(intent.getAction())) {
                    boolean success = intent.getBooleanExtra("k_SUCCESS", false);
                    String message = intent.getStringExtra("k_MESSAGE");
                    if (callback != null) callback.onResult(success ? 0 : 1, message);
                }
            }
        };
        if (launchReceivers == null) {
            launchReceivers = new ArrayList<>(1);
        }
        launchReceivers.add(receiver);

        ImageSaver.registerReceiver(context, receiver, miniProgramAction);

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        // Any type outside the range from release to preview is sent as release.
        req.miniprogramType = miniprogramType >= WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
                && miniprogramType <= WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW
                ? miniprogramType : WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        api.sendReq(req);
    }

    /**
     * Uses only the configured app id, so this returns null when none is set.
     */
    public static IWXAPI getApi() {
        return getApi(null);
    }

    /**
     * Shared handle that is created once for the configured app id and reused afterwards; handles
     * built from an alternate id are never stored here.
     */
    private static IWXAPI api = null;

    /**
     * The configured id always takes precedence, and the cached handle is returned even if its
     * registerApp call returned false. alterAppId is used only when no id is configured; a new
     * handle is then built on every call and returned only if registerApp succeeds.
     */
    public static IWXAPI getApi(String alterAppId) {
        String appId = App.getInstance().getWxAppId();

        if (!TextUtils.isEmpty(appId)) {
            if (api == null) {
                api = WXAPIFactory.createWXAPI(App.getInstance(), appId, false);
                api.registerApp(appId);
            }
            return api;
        } else if (!TextUtils.isEmpty(alterAppId)) {
            IWXAPI api = WXAPIFactory.createWXAPI(App.getInstance(), alterAppId, false);
            if (api.registerApp(alterAppId)) {
                return api;
            }
        }
        return null;
    }

    /**
     * The WeChat SDK opens this activity to deliver results. It forwards each response as a
     * broadcast, or to ShareUtils for shares, and then closes.
     */
    public static class WXEntryActivity extends Activity implements IWXAPIEventHandler {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            IWXAPI api = getApi();
            if (api != null) api.handleIntent(getIntent(), this);
        }

        @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            // setIntent keeps getIntent in step with the newest delivery when the activity is
            // reused.
            setIntent(intent);
            IWXAPI api = getApi();
            if (api != null) api.handleIntent(intent, this);
        }

        /**
         * Requests that start from WeChat are ignored.
         */
        @Override
        public void onReq(BaseReq req) {
        }

        @Override
        public void onResp(BaseResp resp) {
            // For payment the message is the SDK's errStr, which the pay receiver passes on
            // unchanged.
            if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
                boolean success = resp.errCode == BaseResp.ErrCode.ERR_OK;
                Intent intent = new Intent(payRespAction);
                intent.putExtra("k_SUCCESS", success);
                intent.putExtra("k_MESSAGE", resp.errStr);
                ImageSaver.sendBroadcast(this, intent);
            } else if (resp.getType() == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE) {
                String message;
                boolean success = resp.errCode == BaseResp.ErrCode.ERR_OK;
                if (success) {
                    try {
                        SubscribeMessage.Resp subscribeResp = (SubscribeMessage.Resp) resp;
                        // A successful call whose action is not confirm is reported as a failure,
                        // with the action text as the message.
                        if (!"confirm".equals(subscribeResp.action)) {
                            success = false;
                            message = subscribeResp.action;
                        } else {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("openid", subscribeResp.openId);
                            jsonObject.put("template_id", subscribeResp.templateID);
                            jsonObject.put("scene", subscribeResp.scene);
                            message = jsonObject.toString();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                        message = "invalid resp";
                    }
                } else {
                    // Failures carry both SDK fields, for example errCode: -2, errStr: null.
                    message = "errCode: " + resp.errCode + ", errStr: " + resp.errStr;
                }
                Intent intent = new Intent(paySubmitAction);
                intent.putExtra("k_SUCCESS", success);
                intent.putExtra("k_MESSAGE", message);
                ImageSaver.sendBroadcast(this, intent);
            } else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
                String message;
                boolean success = resp.errCode == BaseResp.ErrCode.ERR_OK;
                if (success) {
                    try {
                        WXLaunchMiniProgram.Resp launchResp = (WXLaunchMiniProgram.Resp) resp;
                        JSONObject jsonObject = new JSONObject();
                        // Only extMsg from the mini-program is forwarded, wrapped as JSON under
                        // ext_msg.
                        jsonObject.put("ext_msg", launchResp.extMsg);
                        message = jsonObject.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                        message = "invalid resp";
                    }
                } else {
                    message = "errCode: " + resp.errCode + ", errStr: " + resp.errStr;
                }
                Intent intent = new Intent(miniProgramAction);
                intent.putExtra("k_SUCCESS", success);
                intent.putExtra("k_MESSAGE", message);
                ImageSaver.sendBroadcast(this, intent);
            } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                // Share results do not go through a broadcast; they go directly to the ShareUtils
                // instance when one exists, with only the success flag and no message.
                ShareUtils shareUtils = ShareUtils.getInstance();
                if (shareUtils != null) {
                    shareUtils.onShareResult(resp.errCode == BaseResp.ErrCode.ERR_OK, null);
                }
            } else if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                boolean success = resp.errCode == BaseResp.ErrCode.ERR_OK;
                String msg;
                SendAuth.Resp authResp = (SendAuth.Resp) resp;
                // On success the message is the authorization code, which reaches login's callback
                // as msg.
                if (success) {
                    msg = authResp.code;
                } else {
                    msg = authResp.errStr;
                }
                Intent intent = new Intent(authRespAction);
                intent.putExtra("k_SUCCESS", success);
                intent.putExtra("k_MESSAGE", msg);
                ImageSaver.sendBroadcast(this, intent);
            }
            // Finishes after every response, including types not handled above, so the activity
            // does not stay open.
            finish();
        }

    }

}
