/*
 * An activity that collects a name and an email, then posts them with device details to a remote
 * endpoint as a URL-encoded form. doit checks the email and starts SubscribeTask. The task's
 * background step calls sendSubscription, which builds the field map and hands it to postForm;
 * postForm encodes the map with buildQuery and reads the reply with readStream. The reply decides
 * which dialog is shown, and either dialog closes the activity. Name and email are restored from
 * preferences in onCreate and saved in onStop, while the static showSubscriptionDialog offers to
 * open this activity from elsewhere.
 */
package com.teltaria.vvsorders;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class Subscription extends AppCompatActivity {

	private TextView nameView;
	private TextView emailView;
	/**
	 * Email restored from the "sub_email" preference; it is used only to prefill emailView.
	 */
	private String savedEmail;
    /**
     * Set to empty strings in onCreate and sent through cryptString in sendSubscription; nothing
     * else here assigns them.
     */
    private String emails;
    private String information;

	/**
	 * Reads the stream line by line and appends "\n" after every line, including the last. A body
	 * "OK" comes back as "OK\n" and an empty body as "". On an IOException the text read so far is
	 * returned, and the stream is closed in finally even if reading fails.
	 */
	public static String readStream(InputStream stream) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {stream.close();} catch (IOException e) {e.printStackTrace();}
		}
		return sb.toString();
	}

	/**
	 * Joins the entries as key=value pairs separated by '&', URL-encoding only the values in
	 * UTF-8; keys are appended as they are. The order follows the map's key iteration, so a
	 * HashMap gives no fixed order. A null or empty map yields "".
	 */
	public static String buildQuery(Map<String, String> params) {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		if (params != null) {
			for (String key : params.keySet()) {
				// '&' goes before every pair but the first, so {a:"1", b:"x y"} gives "a=1&b=x+y",
				// in whatever order the keys come.
				if (!first) result.append('&');
				try {
					result.append(key).append('=').append(
							URLEncoder.encode(params.get(key), "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
				first = false;
			}
		}
		return result.toString();
	}

    /**
     * Sends params as a POST body and returns the reply text. It returns "Error!" for a non-200
     * status or for any exception. With params null, no body is written and the connection keeps
     * its default method.
     */
    public static String postForm(String url, Map<String, String> params) {
		try {
			URL urlHost = new URL(url);
			HttpURLConnection http = (HttpURLConnection)urlHost.openConnection();
			try	{
				if (params != null) {
					String query = buildQuery(params);
					http.setDoOutput(true);
					http.setRequestMethod("POST");
					http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					// The declared length must equal the bytes that PrintWriter writes, and both
					// use the platform default charset here.
					http.setFixedLengthStreamingMode(query.getBytes().length);
					PrintWriter out = new PrintWriter(http.getOutputStream());
					out.print(query);
					// Closing the writer flushes the body, which must happen before the response
					// code is read.
					out.close();
				}
				http.connect();
		        if (http.getResponseCode() != HttpURLConnection.HTTP_OK) 
		        	return "Error!";
				// This return runs the finally below, so the connection is disconnected only after
				// the body has been read into the string.
				return readStream(new BufferedInputStream(http.getInputStream())); 
			} 
			finally 
			{
				http.disconnect();
			}
		} catch(Exception e) {
			System.out.println("Error: " + e.getMessage());
			e.printStackTrace();
			return "Error!";
		}
    }
	
	/**
	 * Builds the form fields and posts them synchronously, so it must run off the main thread,
	 * where Android rejects network calls. It reads the name and email views directly.
	 */
	private String sendSubscription() {
		Map<String, String> fields = new HashMap<String, String>();
		String deviceid = Settings.Secure.getString(getContentResolver(),
		        Settings.Secure.ANDROID_ID);
		fields.put("product", "10");
		// The name is sent Base64-encoded; Base64.DEFAULT adds a trailing line break, which the
		// form encoding then escapes.
		fields.put("name", Base64.encodeToString(nameView.getText().toString().getBytes(), Base64.DEFAULT));
		fields.put("email",  emailView.getText().toString());
        fields.put("emails",  DateAndRoundingUtils.cryptString(emails, "Vvs", true));
		fields.put("device_id", deviceid);
        fields.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        fields.put("locale", java.util.Locale.getDefault().getLanguage() + " - " + java.util.Locale.getDefault().getCountry());
        fields.put("information", DateAndRoundingUtils.cryptString(information, "Vvs", true));
        // Falls back to 0 when no purchase level has been set.
        fields.put("version", String.valueOf((MainActivity.purchaseLevel == null) ? 0 : MainActivity.purchaseLevel));
		return postForm(new String(Base64.decode("aHR0cHM6Ly92dnMucnUvYV9zdWJzLnBocA==", Base64.DEFAULT)), fields);
	}
	
	/**
	 * Static, so any screen can show the offer with its own Context. The "don't show again" box is
	 * honored only on Cancel; the positive button opens this activity without reading it.
	 */
	public static void showSubscriptionDialog(final Context context) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
    	adb.setTitle(R.string.title_activity_subscription);
    	adb.setMessage(R.string.subscription_message);
    	final CheckBox box = new CheckBox(context);
    	box.setText(R.string.subscription_dont_show_again);
    	adb.setView(box);
    	adb.setPositiveButton(R.string.subscription_doit, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, Subscription.class);
                context.startActivity(intent);
    		}
    	});
        adb.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (box.isChecked()) {
                    DateAndRoundingUtils.setDefaultBoolean(context, "dont_show_subscr", true);
                }
            }
        });
    	adb.create().show(); 		
	}
	
	/**
	 * A non-static inner class, so it can call sendSubscription and finish on the enclosing
	 * activity. The String arguments passed to execute are ignored.
	 */
	public class SubscribeTask extends AsyncTask<String, Void, String>
	{
		private Context context;
        private ProgressDialog progressDialog;

		
		public SubscribeTask(Context context)
		{
			this.context = context;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String value = sendSubscription();
			return value;
		}
		@Override
		protected void onPostExecute(String result) {
            try {
            	// Guarded so that a dismiss that throws, for example after the window is gone, is
            	// only printed and the result is still handled.
            	if ((progressDialog != null) && (progressDialog.isShowing()))
            		progressDialog.dismiss();
            }
            catch (Exception e) {
                System.out.println(e.getMessage());
            }
            // The flag is set whatever the result, so after one attempt the offer dialog is
            // suppressed even if the post failed.
            DateAndRoundingUtils.setDefaultBoolean(context, "dont_show_subscr", true);
			// Only a reply that begins with "OK" counts as success; postForm's "Error!" and any
			// other body take the error branch. Both branches finish the activity once their
			// dialog is dismissed.
			if (result.startsWith("OK")) {
				TextInputDialog.showInfoWithListener(Subscription.this, "Ok", context.getString(R.string.subscription_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			}
			else {
				TextInputDialog.showInfoWithListener(Subscription.this, "Error", context.getString(R.string.subscription_error), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            try {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getString(R.string.loading));
                // Not cancelable, so the user stays on the dialog while the post runs; it is
                // closed only in onPostExecute.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                if (progressDialog != null)
                    progressDialog.show();
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
		}
	}
	
	/**
	 * Click handler. An email is accepted only if it is non-empty and contains '@', so "a@b"
	 * passes and "name.example" shows an error; the name is not checked.
	 */
	public void doit(View view) {
		String email = emailView.getText().toString();
		if ((email.length() == 0) || !email.contains("@")) {
			TextInputDialog.showInfo(this, "Error", getString(R.string.subscription_no_email));
			return;
		}
		new SubscribeTask(this).execute(new String[3]);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        nameView = (TextView)findViewById(R.id.subscription_name); 
        emailView = (TextView)findViewById(R.id.subscription_email);
        // Name and email are prefilled with the values that onStop last saved.
        savedEmail = DateAndRoundingUtils.getStringPref(this, "sub_email", "");
        String name = DateAndRoundingUtils.getStringPref(this, "sub_name", "");
        nameView.setText(name);
        emails = "";
        information = "";
        emailView.setText(savedEmail);
        TextView tv = (TextView)findViewById(R.id.appContacts3);
        if (tv != null) {
        	// Link movement makes the links in the HTML text clickable.
        	tv.setMovementMethod(LinkMovementMethod.getInstance());
			tv.setText(Html.fromHtml(getString(R.string.app_description_03)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.subscription, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            Intent intent = new Intent(this, Help.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onStop() {
		// Saves the current field text on every stop, so edits survive leaving the screen even
		// without subscribing.
		TextView et = (TextView)findViewById(R.id.subscription_email);
    	String str = et.getText().toString();
		DateAndRoundingUtils.setDefaultString(this, "sub_email", str);
		TextView name = (TextView)findViewById(R.id.subscription_name);
		str = name.getText().toString();
		DateAndRoundingUtils.setDefaultString(this, "sub_name", str);
		super.onStop();
	}
}
