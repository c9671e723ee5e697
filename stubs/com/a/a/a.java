/*
 * Stand-in for the action-sheet library that no registry serves: a support DialogFragment that
 * lists the items over a cancel button and reports the picked index and the dismissal.
 */
package com.a.a;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class a extends DialogFragment implements View.OnClickListener {

    public interface a_2 {
        /** The sheet was dismissed; cancelled when no item was picked. */
        void ʻ(a sheet, boolean cancelled);

        void ʻ(a sheet, int index);
    }

    private String cancelTitle;
    private String[] items = new String[0];
    private boolean cancelableOnTouchOutside;
    private a_2 listener;
    private FragmentManager fragmentManager;
    private boolean picked = false;

    public static Builder ʻ(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    public static class Builder {
        private final Context context;
        private final a sheet = new a();

        Builder(Context context, FragmentManager fragmentManager) {
            this.context = context;
            sheet.fragmentManager = fragmentManager;
        }

        public Builder ʻ(int cancelTitle) {
            sheet.cancelTitle = context.getString(cancelTitle);
            return this;
        }

        public Builder ʻ(String[] items) {
            sheet.items = items;
            return this;
        }

        public Builder ʻ(boolean cancelableOnTouchOutside) {
            sheet.cancelableOnTouchOutside = cancelableOnTouchOutside;
            return this;
        }

        public Builder ʻ(a_2 listener) {
            sheet.listener = listener;
            return this;
        }

        public a ʼ() {
            sheet.show(sheet.fragmentManager, "actionSheet");
            return sheet;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i <= items.length; i++) {
            final Button button = new Button(inflater.getContext());
            button.setText(i < items.length ? items[i] : cancelTitle);
            button.setTag(i);
            button.setOnClickListener(this);
            list.addView(button);
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        final int index = (Integer) v.getTag();
        if (index < items.length) {
            picked = true;
            listener.ʻ(this, index);
        }
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        listener.ʻ(this, !picked);
    }
}
