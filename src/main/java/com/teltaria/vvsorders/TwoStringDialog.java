/*
 * Shows a dialog with two labelled text fields prefilled with value1 and value2 and hands the
 * edited pair to a StringPairListener. show inflates the input_2_strings layout; OK copies both
 * fields into value1 and value2 and calls the callback, while Close only dismisses. The context
 * must be an Activity, because show casts it to get the layout inflater.
 */
package com.teltaria.vvsorders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TwoStringDialog {
    /**
     * Both label resources default to the account name and code strings and may be replaced before
     * show, which reads them.
     */
    public int label1Res;
    public int label2Res;
    private EditText firstEdit;
    private EditText secondEdit;
    private String value1;
    private String value2;
    int titleRes;
    Context context;

    private StringPairListener callback;

    TwoStringDialog(Context context, int titleRes,String value1, String value2, StringPairListener callback) {
        this.context = context;
        this.titleRes = titleRes;
        this.value1 = value1;
        this.value2 = value2;
        this.label1Res=R.string.acc_title_name;
        this.label2Res=R.string.acc_title_code;
        this.callback = callback;
    }
    void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleRes);
        Activity act = (Activity)context;
        LayoutInflater inflater = act.getLayoutInflater();
        ViewGroup v = (LinearLayout)inflater.inflate(R.layout.input_2_strings, null);
        // Nothing is shown when inflation yields null.
        if(v != null) {
            firstEdit=(EditText)v.findViewById(R.id.editText1);
            secondEdit=(EditText)v.findViewById(R.id.editText2);
            TextView label1=(TextView)v.findViewById(R.id.textView1);
            label1.setText(label1Res);
            TextView label2=(TextView)v.findViewById(R.id.textView2);
            label2.setText(label2Res);
            if(firstEdit != null) firstEdit.setText(value1);
            if(secondEdit != null) secondEdit.setText(value2);
            builder.setView(v);
            builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Keeping the entries means a later show on the same object prefills what was
                    // typed last.
                    value1 = firstEdit.getText().toString();
                    value2 = secondEdit.getText().toString();
                    if(callback != null) callback.onValuesEntered(value1, value2);
                }
            });
            builder.setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {}
            });
            AlertDialog dialogDetails = builder.create();
            // Asks for the soft keyboard to be visible as soon as the dialog opens.
            dialogDetails.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialogDetails.show();
        }
    }
}
