/*
 * Shows a retained, non-cancelable AlertDialog with a spinner and a Cancel button. The button, or
 * onCancel, only sets the public cancelled flag, which the owner must poll to stop its work. The
 * title and message resource ids are read once, when the dialog is created.
 */
package com.teltaria.vvsorders;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
    /**
     * Set by the Cancel button or onCancel and never reset here.
     */
    public boolean cancelled;
    AlertDialog dialog;
    AlertDialog.Builder builder;
    /**
     * Must be set before onCreateDialog runs to take effect.
     */
    public int titleRes=R.string.loading;
    public int messageRes=R.string.loading;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageRes).setTitle(titleRes)
            .setPositiveButton(R.string.Cancel,
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelled=true;
            }
        });
        ProgressBar progressBar = new ProgressBar(getActivity());
        builder.setView(progressBar);
        // Create the AlertDialog object and return it
        dialog=builder.create();
        if(dialog!=null) dialog.setCanceledOnTouchOutside(false);
        // A retained instance keeps the fragment and its fields across activity recreation.
        setRetainInstance(true);
        setCancelable(false);
        return dialog;
    }

    void updateMessage(String s){
        // Does nothing before onCreateDialog has built the dialog.
        if(dialog!=null) dialog.setMessage(s);
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Clearing the listener keeps the retained dialog from being dismissed when its view
            // is destroyed during recreation.
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        cancelled = true;
        super.onCancel(dialog);
    }
    @Override
    public void onStop() {
        super.onStop();
        System.out.println("stop dialog");
    }
}
