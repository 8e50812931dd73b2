package app.banks;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.DatePicker;

import com.teltaria.vvsorders.VvsUtils;

import java.util.Calendar;
import java.util.Date;

@SuppressWarnings("ALL")
public class JsDialogs {
    private Context context;
    private CancelableProgressDialog progress;
    public static String date1 = VvsUtils.today(0);
    public static String date2 = VvsUtils.today(0);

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
        final Context buffer = this.context;
        Activity activity = (Activity) buffer;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                progress = null;
            }
        });
    }

    @JavascriptInterface
    public boolean isbreak() {
        if (progress!=null && progress.isShowing()) {
            return progress.cancelled;
        }

        return true;
    }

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

    @JavascriptInterface
    public String askdate(String var) {
        Calendar c = Calendar.getInstance();
        // вызываем диалог
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                cal.set(year, monthOfYear, dayOfMonth);
                Date d = cal.getTime();
                pickedDate = VvsUtils.formatDate(d);
            }
        };

        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(context, myCallBack, mYear, mMonth, mDay);
        dialog.show();
        return pickedDate;
    }


    }
