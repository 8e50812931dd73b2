/*
 * Shows a loading message in a dialog that the back key and outside touches cannot close; its
 * Cancel button is the user's only control, and pressing it records the request in the public
 * cancelled flag for other code to poll.
 */
package app.banks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.teltaria.vvsorders.R;

public class CancelableProgressDialog extends ProgressDialog {
    /**
     * Polled by JsDialogs.isbreak and iscancel.
     */
    public boolean cancelled = false;
    private Context context;

    public CancelableProgressDialog(Context context) {
        super(context);
        this.context = context;
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        this.setMessage(this.context.getString(R.string.loading));
        this.setButton(DialogInterface.BUTTON_NEGATIVE, this.context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.out.println("cancel");
                cancelled = true;
                CancelableProgressDialog.this.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);

            }
        });
    }


}
