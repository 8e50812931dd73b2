/*
 * An AsyncTask that sends an activation request to a server through Subscription.postForm and
 * turns the reply into a numeric result on the background thread. The form carries the CD code,
 * the activation code, a fixed product field and an optional read-only flag. onPreExecute shows a
 * non-cancelable progress dialog, and onPostExecute closes it and acts on the result. On failure
 * it either passes the code to the listener or shows a toast, turns pro mode off and shows a
 * blocking dialog. On success it saves the codes to the "Preview" preferences, sets purchaseLevel
 * to 2 and turns pro mode on. The listener is read only in onPostExecute, so setListener must be
 * called before the task finishes.
 */
package com.teltaria.vvsorders;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Выполнение активации в онлайн
 *
 */
public class ActivationTask extends AsyncTask<String, Void, Integer> {
    private Context context;
    private IntChangeListener listener;
    private ProgressDialog progressDialog;
    private String code;
    private String cdCode;
    private boolean readOnly;
    public ActivationTask(Context context, String cdCode, String code, boolean readOnly) {
        this.context = context;

        this.cdCode = cdCode;
        this.readOnly = readOnly;
        this.code = code;
        this.listener = null;

    }

    /**
     * Returns 1 when the reply starts with "Err:", 2 or 3 when the reply fails the shape checks
     * below, and 0 on success. It returns 4 when any exception escapes, for example a network
     * failure or a reply shorter than four characters, where substring throws.
     */
    protected Integer doInBackground(String... param) {
        try {
            Map<String,String> data=new HashMap<>();

            data.put("CDCode",cdCode);
            data.put("Code",code);
            data.put("Product","6");
            // The ReadOnly key is added only when the flag is set; otherwise it is absent from the
            // form.
            if (readOnly) data.put("ReadOnly","1");


            String vv = new String(Base64.decode("", Base64.DEFAULT));
            String response=Subscription.postForm(vv, data);


            if ((response.substring(0, 4).equals("Err:")))
                return 1;

            if (!response.substring(0, 2).equals("")) return 2;
            String lic_body = response.substring(2, response.length() - 1);
            boolean decoded=false;
            try {
                // Base64.decode throws IllegalArgumentException on malformed input; catching it
                // here leaves decoded false, so the result is 3 rather than the generic 4.
                decoded = (Base64.decode(lic_body, Base64.DEFAULT) != null);} catch (Exception e) {}
            if (!decoded) return 3;
            return 0;
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return 4;
    };

    /**
     * The parameter named code shadows the field of the same name; inside this method, this.code
     * is the activation code and code is the result.
     */
    protected void onPostExecute(final Integer code){

        try {
            if ((progressDialog!=null)&&(progressDialog.isShowing())) progressDialog.dismiss();
        } catch (Exception e) {System.out.println(e.getMessage()); }


        // Any positive result is a failure. When a listener is set, it alone receives the code,
        // and no toast or dialog is shown.
        if (code>0)
        if (listener!=null) listener.onValueChanged(code); else
            {
                if (readOnly)
                {}


                Toast.makeText(context, "Activation error #"+ code, Toast.LENGTH_LONG).show();




                MainActivity.setProEnabled(false);

            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            // Result 4, an exception such as a lost connection, selects the retry message; results
            // 1 to 3 show the other text.
            dialog.setMessage((code==4)?R.string.unlicensed_dialog_retry_body:R.string.unlicensed_dialog_body_my);
            dialog.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {

                        if (MainActivity.instance!=null) MainActivity.instance.finish();
                    } catch (Exception e) {System.out.println(e.getMessage());}

                }
            });
            // The dialog is not cancelable, so the only way out is OK, which finishes the main
            // activity if it still exists.
            dialog.setCancelable(false);
            dialog.show();
        }
        else {
            // Result 0 is success. commit writes synchronously, so the saved codes are on disk
            // before pro mode is switched on.
            SharedPreferences UserSettings = context.getSharedPreferences("Preview", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = UserSettings.edit();
            MainActivity.purchaseLevel = 2;
            editor.putString("Size1",MainActivity.xorDecode("",this.code));
            editor.putString("Size2", cdCode);
            editor.commit();
            MainActivity.setProEnabled(true);
            Toast.makeText(context, "Ok activation", Toast.LENGTH_LONG).show();

            // The listener receives 0 only after the preferences have been written and pro mode
            // enabled.
            if (listener!=null) listener.onValueChanged(code);

        }

    };


    public void setListener(IntChangeListener l) {
        listener=l;
    }

    protected void onPreExecute() {
        super.onPreExecute();

        try {

            // The dialog is built on the UI thread so that onPostExecute can dismiss it; if
            // building it throws, the field stays null and the dismissal is skipped.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            if (progressDialog!=null) progressDialog.show();

    }
    catch (Exception e) {System.out.println(e.getMessage());}
    };

}
