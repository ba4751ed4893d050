package com.elvadex.karditravel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

public class EditTextDialog {

    private AlertDialog.Builder builder;
    private AlertDialog editDialog;
    private EditText editText;

    /**
     * The builder is made once. okListener goes on the negative button and cancelListener on the
     * positive one, which fixes their on-screen order.
     */
    EditTextDialog(Context context, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        builder = new AlertDialog.Builder(context);
        editText = new EditText(context);
        editText.setText("");
        builder.setView(editText);
        builder.setNegativeButton(context.getResources().getString(R.string.alertdialog_confirm), okListener);
        builder.setPositiveButton(context.getResources().getString(R.string.alertdialog_cancel), cancelListener);
    }

    public void setInputType(int inputType) {
        editText.setInputType(inputType);
    }

    /**
     * Each call creates a new dialog from the builder and replaces the stored reference, so
     * dissmiss closes only the latest one. The field leaves the earlier dialog first, as a view
     * has one parent.
     */
    public void show(boolean cancelable) {
        if (editText.getParent() != null) ((ViewGroup) editText.getParent()).removeView(editText);
        builder.setCancelable(cancelable);
        editDialog = builder.create();
        editDialog.show();
    }

    /**
     * Does nothing if show was never called.
     */
    public void dissmiss() {
        if (editDialog!=null) {
            editDialog.dismiss();
        }
    }

    /**
     * Returns an empty string when the field has no text.
     */
    public String getText() {
        return (editText.getText() == null) ? "" : editText.getText().toString();
    }
}
