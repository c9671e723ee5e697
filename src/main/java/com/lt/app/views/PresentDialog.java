/*
 * Shows a bottom-anchored dialog whose body is a newly created web view loading config.url, with a
 * right button and an optional left button styled from DialogConfig. show keeps one static
 * PresentDialog and calls buildDialog on every call; each call builds a new MaterialDialog and
 * overwrites the dialog field. Back and outside taps are turned off, so a button tap is the only
 * way the dialog closes. That tap dismisses the dialog and then calls config.callback, if one is
 * set.
 */
package com.lt.app.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.ljbei.app.x903efg.R;
import com.lt.app.AlbumPicker;
import com.lt.app.AppRouter;
import com.lt.plugin.Callback;
import com.web.LtWebView;

public class PresentDialog {
    /**
     * Null or empty strings keep the layout's defaults. A non-empty negativeText is what makes the
     * left button appear, and the color strings go through AlbumPicker.parseColor with resource
     * colors as fallbacks.
     */
    public static class DialogConfig {
        public String backgroundColor;
        public String positiveText;
        public String positiveColor;
        public String negativeText;
        public String negativeColor;
        public String url;

        /**
         * May be null; in that case a button tap only dismisses the dialog.
         */
        public Callback<Boolean> callback;
    }

    /**
     * The most recently built dialog. A button listener sets it to null only when it still refers
     * to that listener's own dialog.
     */
    private com.afollestad.materialdialogs.MaterialDialog dialog;

    private static PresentDialog instance = null;

    public static void show(Context context, final DialogConfig config)
    {
        // Created on first use; later calls reuse the object, but every call still builds and
        // shows a new dialog.
        if (instance == null)
            instance = new PresentDialog();

         instance.buildDialog(context, config);
    }

    private void buildDialog(Context context, final DialogConfig config)
    {
        // The new web view fills the inflated layout, and loading starts before the dialog is
        // shown.
        ViewGroup contentView = (ViewGroup)View.inflate(context, R.layout.dlg_present, null);
        LtWebView wv = AppRouter.createWebView(context);

        contentView.addView(wv.getViewEx(), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        wv.loadUrl(config.url, null);


        // The window is sized in the show listener, once it exists.
        dialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(context)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .customView(contentView, false)
                .showListener(new DialogInterface.OnShowListener() {
                    public void onShow(DialogInterface dialogInterface) {

                        // If the dialog has no window, the listener returns early and the dialog
                        // keeps its default size and position.
                        Window window = ((android.app.Dialog) dialogInterface).getWindow();
                        if (window == null)
                            return;

                        WindowManager.LayoutParams layoutParams;

                        // The animation is written into the attributes object before it is read
                        // back, and setAttributes at the end applies the animation, gravity, width
                        // and height together.
                        window.getAttributes().windowAnimations = R.style.slide;
                        window.setGravity(Gravity.BOTTOM);
                        layoutParams = window.getAttributes();
                        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        // in portrait the dialog covers 92% of the screen height
                        Point point = new Point();
                        window.getWindowManager().getDefaultDisplay().getSize(point);
                        // For example, a 1080×2000 portrait display gives a height of 1840. In
                        // landscape, the window fills the height.
                        if(point.x<point.y){
                            layoutParams.height = (int)(point.y*(0.92));
                        }else{
                            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                        }
                        window.setAttributes(layoutParams);
                    }
                })
                .build();

        // Shared by both buttons. This call's dialog is dismissed, and cleared unless a newer one
        // replaced it, before the callback runs; the callback gets true only for the right button.
        final com.afollestad.materialdialogs.MaterialDialog shown = dialog;
        final View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shown.dismiss();
                if (dialog == shown)
                    dialog = null;

                if (config.callback != null)
                    config.callback.onResult(v.getId() == R.id.right);
            }
        };

        if (!TextUtils.isEmpty(config.backgroundColor)) {
            View vBg = contentView.findViewById(R.id.bg);

            int whiteColor;
            // Context.getColor(int) exists from API 23; older versions use the Resources call. The
            // white resource color is only the fallback passed to parseColor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                whiteColor = context.getColor(R.color.white);
            } else {
                whiteColor = context.getResources().getColor(R.color.white);
            }
            vBg.setBackgroundColor(AlbumPicker.parseColor(config.backgroundColor, whiteColor));
        }

        // The right button is always wired; only its text and color are optional.
        final Button btnRight = contentView.findViewById(R.id.right);
        btnRight.setOnClickListener(buttonListener);

        if (!TextUtils.isEmpty(config.positiveText)) {
            btnRight.setText(config.positiveText);
        }
        if (!TextUtils.isEmpty(config.positiveColor)) {
            int blueColor;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                blueColor = context.getColor(R.color.colorDlgDone);
            } else {
                blueColor = context.getResources().getColor(R.color.colorDlgDone);
            }

            btnRight.setTextColor(AlbumPicker.parseColor(config.positiveColor, blueColor));
        }

        final Button btnLeft = contentView.findViewById(R.id.left);
        // The code makes the left button visible and wires it only here. Without negativeText,
        // negativeColor is ignored.
        if (!TextUtils.isEmpty(config.negativeText)) {
            btnLeft.setVisibility(View.VISIBLE);
            btnLeft.setText(config.negativeText);
            btnLeft.setOnClickListener(buttonListener);

            if (!TextUtils.isEmpty(config.negativeColor)) {
                int cancelColor;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cancelColor = context.getColor(R.color.colorDlgCancel);
                } else {
                    cancelColor = context.getResources().getColor(R.color.colorDlgCancel);
                }
                btnLeft.setTextColor(AlbumPicker.parseColor(config.negativeColor, cancelColor));
            }
        }

        dialog.show();
    }
}
