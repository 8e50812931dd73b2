/*
 * Downloads a bank list text from a fixed URL on a background thread and saves it as banks.txt in
 * the app's external files directory. onPreExecute shows a non-cancelable progress dialog,
 * doInBackground fetches the text, and onPostExecute closes the dialog before validating, storing
 * and reporting the result.
 */
package app.banks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.teltaria.vvsorders.TextInputDialog;
import com.teltaria.vvsorders.ProgressDialogFragment;
import com.teltaria.vvsorders.R;
import com.teltaria.vvsorders.Subscription;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DownloadBanksTask extends AsyncTask<Void, Void, String>
{
    /**
     * Created in onPreExecute and dismissed in onPostExecute, then cleared so it is not dismissed
     * twice.
     */
    private ProgressDialogFragment progressDialog;
    private Context context;

    public DownloadBanksTask(Context context)
    {
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... voids)
    {
        // Its return value reaches onPostExecute on the UI thread.
        return Subscription.postForm("https://orders.example/banks.txt", null);
    }

    @Override
    protected void onPostExecute(String response)
    {
        super.onPostExecute(response);

        try
        {
            // Closed before any result check so the dialog goes away on every outcome; dismissal
            // errors are swallowed.
            if (progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        catch (Exception ignored)
        {
        }
        // A null, empty or literal "Error!" response counts as failure, and nothing is written.
        if (response == null || response.length() <= 0 || response.equals("Error!"))
        {
            TextInputDialog.showInfo(context, context.getString(R.string.error), context.getString(R.string.error));
            return;
        }

        // An existing banks.txt is overwritten, since FileOutputStream truncates the file.
        File file = new File(context.getExternalFilesDir(null), "banks.txt");
        try (OutputStream os = new FileOutputStream(file))
        {
            // The text is encoded with the platform default charset.
            os.write(response.getBytes());
        }
        catch (IOException e)
        {
            Log.w("ExternalStorage", "Error reading " + file, e);
            TextInputDialog.showInfo(context, context.getString(R.string.error), "Error writing " + file);
            return;
        }
        TextInputDialog.showInfo(context, context.getString(R.string.Ok), context.getString(R.string.Ok));
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        try
        {
            progressDialog = new ProgressDialogFragment();
            progressDialog.messageRes = R.string.loading;
            // Non-cancelable so the user cannot close it before the download finishes.
            progressDialog.setCancelable(false);
            if (progressDialog != null)
                progressDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "progress1");
        }
        catch (Exception ex)
        {
            System.out.println(ex.getMessage());
        }
    }
}
