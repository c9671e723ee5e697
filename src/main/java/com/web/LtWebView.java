package com.web;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

/**
 * The app's web view.
 */
public class LtWebView extends WebView {
    public LtWebView(Context context) {
        super(context);
    }

    /** The view to add to layouts. */
    public View getViewEx() {
        return this;
    }

    public HitTestResult getLTHitTestResult() {
        return getHitTestResult();
    }

    /** Evaluates a script, or a "javascript:" URL's script, in the page. */
    public void runJs(String js) {
        evaluateJavascript(js.startsWith("javascript:") ? js.substring("javascript:".length()) : js, null);
    }
}
