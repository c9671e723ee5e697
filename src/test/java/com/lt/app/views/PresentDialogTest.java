/*
 * Tests PresentDialog.show on a running MainActivity. The dialog loads the configured URL in its
 * own LtWebView and styles its buttons from DialogConfig. It reports the pressed button through
 * the config's callback: true for the right button, false for the left. The config is read at each
 * show, so one object is changed and shown again. The second test shows two dialogs at once to
 * confirm each button dismisses only its own.
 */
package com.lt.app.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.ljbei.app.x903efg.R;
import com.lt.app.MainActivity;
import com.lt.app.TestUtil;
import com.web.LtWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PresentDialogTest {

    @Test
    public void rightAnswersTrueLeftFalseAndShowsOnlyWithText() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Boolean> answers = new ArrayList<>();
        PresentDialog.DialogConfig config = new PresentDialog.DialogConfig();
        config.url = "https://p.test/";
        config.positiveText = "好";
        // The unparseable background falls back to white, while #ff0000 gives the right button
        // Color.RED text.
        config.backgroundColor = "not a colour";
        config.positiveColor = "#ff0000";
        config.callback = answers::add;

        PresentDialog.show(activity, config);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("https://p.test/",
                shadowOf(TestUtil.find(dialog.getWindow().getDecorView(), LtWebView.class)).getLastLoadedUrl());
        // No negativeText is set yet, so the left button is GONE.
        assertEquals(View.GONE, dialog.findViewById(R.id.left).getVisibility());
        assertEquals(Color.WHITE, ((ColorDrawable) dialog.findViewById(R.id.bg).getBackground()).getColor());
        Button right = dialog.findViewById(R.id.right);
        assertEquals("好", right.getText().toString());
        assertEquals(Color.RED, right.getCurrentTextColor());
        // The right click closes this dialog and adds true to answers.
        right.performClick();
        assertFalse(dialog.isShowing());

        // Setting negativeText on the same config makes the next dialog show its left button. That
        // button's click adds false, so answers ends as true, then false.
        config.negativeText = "不";
        PresentDialog.show(activity, config);
        Button left = ShadowDialog.getLatestDialog().findViewById(R.id.left);
        assertEquals(View.VISIBLE, left.getVisibility());
        left.performClick();
        assertEquals(Arrays.asList(true, false), answers);
    }

    @Test
    public void eachButtonClosesItsOwnDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PresentDialog.DialogConfig config = new PresentDialog.DialogConfig();
        config.url = "https://p.test/";
        // This config sets no callback and no button texts, yet the right button still closes its
        // dialog.
        PresentDialog.show(activity, config);
        Dialog first = ShadowDialog.getLatestDialog();
        PresentDialog.show(activity, config);
        Dialog second = ShadowDialog.getLatestDialog();
        // The looper is idled before the window's gravity is read, and the dialog is expected to
        // sit at the bottom.
        ShadowLooper.idleMainLooper();
        assertEquals(Gravity.BOTTOM, first.getWindow().getAttributes().gravity);

        // Closing the first dialog leaves the second one showing.
        first.findViewById(R.id.right).performClick();
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        second.findViewById(R.id.right).performClick();
        assertFalse(second.isShowing());
    }
}
