/*
 * Exposes a progress dialog, two shared date strings and a blocking date picker to WebView
 * scripts. Bridge calls arrive off the UI thread, so show, say, close and askdate post their
 * dialog work to the activity, which the context must be. isbreak and iscancel read the current
 * dialog's cancel flag directly. A script typically calls show, updates the text with say, polls
 * isbreak in its loop, then calls close.
 */
package app.banks;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;
import android.widget.DatePicker;

import com.teltaria.vvsorders.DateAndRoundingUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

@SuppressWarnings("ALL")
public class JsDialogs {
    private Context context;
    private CancelableProgressDialog progress;
    /**
     * Static, so all instances share both dates.
     */
    public static String date1 = DateAndRoundingUtils.getDateAfterDays(0);
    public static String date2 = DateAndRoundingUtils.getDateAfterDays(0);

    public JsDialogs(Context ctx){
        this.context = ctx;
    }

    @JavascriptInterface
    public void show() {
        Activity activity = (Activity) this.context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                progress = new CancelableProgressDialog(context);
                if (progress != null) {
                    progress.show();
                } else {
                    System.out.println("progress is null");
                }
            }
        });
    }

    @JavascriptInterface
    public void say(final String message) {

        // Checked on the bridge thread to skip a needless UI post, and again in the runnable since
        // close may run first.
        if (progress != null && progress.isShowing()) {
            Activity activity = (Activity) this.context;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (progress != null && progress.isShowing())
                        progress.setMessage(message);
                }
            });
        }
    }

    @JavascriptInterface
    public void close() {
        Activity activity = (Activity) this.context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                // Cleared whether or not the dialog was showing, so afterwards iscancel reports
                // false and isbreak reports true.
                progress = null;
            }
        });
    }

    /**
     * True when no dialog is showing, else the cancel flag; since show builds the dialog later on
     * the UI thread, a call right after show may still get true.
     */
    @JavascriptInterface
    public boolean isbreak() {
        if (progress!=null && progress.isShowing()) {
            return progress.cancelled;
        }

        return true;
    }

    /**
     * Unlike isbreak, ignores whether the dialog still shows, and gives false when there is none.
     */
    @JavascriptInterface
    public boolean iscancel() {
        if (progress!=null) {
            return progress.cancelled;
        }
        return false;
    }

    @JavascriptInterface
    public void setDate1(String date) {
        date1 = date;
    }

    @JavascriptInterface
    public String getDate1() {
        return date1;
    }

    @JavascriptInterface
    public void setDate2(String date) {
        date2 = date;
    }

    @JavascriptInterface
    public String getDate2() {
        return date2;
    }

    String pickedDate = "";

    /**
     * Blocks the calling thread until the picker is dismissed, then returns the date from
     * formatIsoDate, or an empty string after cancel or an interrupt. Must not run on the UI
     * thread, which has to show the dialog and release the latch.
     */
    @JavascriptInterface
    public String askdate(String var) {
        final Calendar c = Calendar.getInstance();
        final CountDownLatch answered = new CountDownLatch(1);
        pickedDate = "";
        // вызываем диалог
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                // Both DatePicker and Calendar count months from zero.
                cal.set(year, monthOfYear, dayOfMonth);
                Date d = cal.getTime();
                pickedDate = DateAndRoundingUtils.formatIsoDate(d);
            }
        };

        final int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH);
        final int day = c.get(Calendar.DAY_OF_MONTH);

        // the dialog is built on the UI thread; the script's thread waits until the user picks or cancels
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                DatePickerDialog dialog = new DatePickerDialog(context, dateSetListener, year, month, day);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface d) {
                        // Every dismissal counts down, whether a date was set or the dialog was
                        // cancelled.
                        answered.countDown();
                    }
                });
                dialog.show();
            }
        });
        try {
            answered.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return pickedDate;
    }


    }
