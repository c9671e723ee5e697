/*
 * Checks WeChatHelper's login, pay, subscribe-message and mini-program calls under Robolectric.
 * configure sets an app id in the config and can install a WeChat package whose metadata carries
 * an open-SDK value. answer passes a response object to the helper's entry activity, as a reply
 * from WeChat would arrive. Every outcome reaches the test through one callback that records code
 * and message in call order, so each test compares the whole list. setUp first nulls three static
 * fields of the helper.
 */
package com.lt.app.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.ljbei.app.x903efg.R;
import com.lt.app.App;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeChatHelperTest {
    private final Context context = App.getInstance();
    private final List<String> results = new ArrayList<>();
    /**
     * Each result is recorded as the code, a space, then the message, for example 0 CODE.
     */
    private final WeChatHelper.ResultCallback callback = (code, msg) -> results.add(code + " " + msg);

    /** Stands in for WeChat's provider, which takes the mini program request. */
    public static class WeChatProvider extends ContentProvider {
        /**
         * Holds the selection arguments of the last query for the test to read. It is static
         * because Robolectric creates the provider instance itself.
         */
        static String[] request;

        @Override public boolean onCreate() { return true; }
        /**
         * query is the only call that records anything, and it returns no cursor.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            request = args;
            return null;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        // All three static fields are reset to null before each test, so none starts with an api
        // or receivers already in place.
        ReflectionHelpers.setStaticField(WeChatHelper.class, "api", null);
        ReflectionHelpers.setStaticField(WeChatHelper.class, "subscribeReceivers", null);
        ReflectionHelpers.setStaticField(WeChatHelper.class, "launchReceivers", null);
    }

    private void configure(boolean installed, int supportApi) {
        // The app id is set in every case. With installed false nothing else is set, so a call
        // finds an id but no WeChat package.
        App.getConfig().wx = "wx0123456789";
        if (!installed)
            return;
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // The package gets a signature and an OPEN_SDK_VERSION metadata value. Tests pass the
        // larger value where calls should go ahead, and the smaller one for pay, which then
        // answers wx_not_support.
        wechat.signatures = new Signature[]{new Signature("3082")};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", supportApi);
        shadowOf(context.getPackageManager()).installPackage(wechat);
    }

    /** WeChat answers through the entry activity. */
    private void answer(com.tencent.mm.opensdk.modelbase.BaseResp resp) {
        // The entry activity is only built, not created, and its onResp is called directly. Idling
        // the main looper then runs anything posted to the main thread, so results is complete
        // when answer returns.
        Robolectric.buildActivity(WeChatHelper.WXEntryActivity.class).get().onResp(resp);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void loginRefusesWithoutConfigInstallOrPermission() {
        // Three refusals follow, each with code 100. The first has no id configured, the second
        // has an id but no WeChat, and the third has WeChat present with 11 set to false in fe,
        // which also shows the m_n toast.
        WeChatHelper.login(context, callback);
        configure(false, 0);
        WeChatHelper.login(context, callback);
        assertFalse(WeChatHelper.isWeChatInstalled());
        configure(true, 0x28000000);
        App.getConfig().fe.put(11, false);
        WeChatHelper.login(context, callback);
        assertEquals(List.of("100 " + context.getString(R.string.login_wx_not_config),
                "100 " + context.getString(R.string.wx_not_install), "100 " + context.getString(R.string.m_n)), results);
        assertEquals(context.getString(R.string.m_n), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginAnswerGivesCode() {
        configure(true, 0x28000000);
        assertTrue(WeChatHelper.isWeChatInstalled());
        WeChatHelper.login(context, callback);
        // A successful auth answer hands back its code as the message, with code 0.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "CODE";
        answer(resp);
        assertEquals(List.of("0 CODE"), results);
    }

    @Test
    public void payRefusesWithoutConfigInstallOrNewEnoughWeChat() {
        // pay takes its own app id. A null id gives No Configuration, an id with no WeChat
        // installed gives wx_not_install, and WeChat with the smaller open-SDK value gives
        // wx_not_support.
        WeChatHelper.pay(null, "s", "p", "n", "Sign=WXPay", "1", "sig", context, callback);
        WeChatHelper.pay("wxother", "s", "p", "n", "Sign=WXPay", "1", "sig", context, callback);
        configure(true, 0x21000000);
        WeChatHelper.pay("wxother", "s", "p", "n", "Sign=WXPay", "1", "sig", context, callback);
        assertEquals(List.of("100 No Configuration", "100 " + context.getString(R.string.wx_not_install),
                "100 " + context.getString(R.string.wx_not_support)), results);
    }

    @Test
    public void subscribeAnswerOtherThanConfirmFails() {
        configure(true, 0x28000000);
        WeChatHelper.subscribeMessage(context, "tpl", 1, callback);
        SubscribeMessage.Resp resp = new SubscribeMessage.Resp();
        resp.errCode = 0;
        // errCode 0 is not enough on its own: an action other than confirm reports code 1 with the
        // action as the message.
        resp.action = "cancel";
        answer(resp);
        assertEquals(List.of("1 cancel"), results);
    }

    @Test
    public void miniProgramTypeClampsAndAnswerGivesJson() {
        configure(true, 0x28000000);
        // The provider is registered under the authority the mini-program request is sent to, so
        // its query arguments are captured.
        Robolectric.buildContentProvider(WeChatProvider.class).create("com.tencent.mm.sdk.comm.provider");
        // The type 7 is outside the accepted range and arrives as 0 in the fourth query argument.
        WeChatHelper.launchMiniProgram(context, "gh_1", "p", 7, callback);
        assertEquals("0", WeChatProvider.request[3]);
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.errCode = 0;
        resp.extMsg = "m";
        // The answer's extMsg comes back wrapped in JSON under ext_msg, with code 0.
        answer(resp);
        assertEquals(List.of("0 {\"ext_msg\":\"m\"}"), results);
    }
}
