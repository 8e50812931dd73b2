package com.teltaria.vvsorders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;

import java.lang.reflect.Field;
import java.util.Calendar;

import app.banks.FptrBridge;
import app.banks.JsDialogs;
import app.banks.JsFormatter;
import app.banks.SocketClient;
import app.banks.SqlCursor;

public class FormHtmlWriter {
  private Context context;
  private String outputName;
  private WebView webView;
  private PageLoadClient client;
  JsOutputBridge docBridge;
  private JsDialogs messBridge;
  private SqlCursor queryBridge;
  private JsFormatter fBridge;
  private SocketClient connectorBridge;
  private JsUtils utilBridge;
  private FptrBridge atolBridge;
  /**
   * Listener that is told JsUtils.returnValue after each evaluated script; while it is null,
   * nobody is told.
   */
  IntSelectListener callback=null;
  int dateResult;
  // the bridges exist only in the base page, so a script waits until that page has loaded
  private boolean pageLoaded = false;
  /**
   * Only the most recent script given before the page loaded is kept, so a second early call
   * replaces the first.
   */
  private String pendingScript = null;


  /**
   * path and invoiceId go to the doc bridge and fltText becomes its filter text; evaluateScript
   * later casts ctx to Activity, so ctx has to be an Activity.
   */
  FormHtmlWriter(Context ctx, String path, long invoiceId, String fltText) {
    context = ctx;
    outputName = path;
    webView = new WebView(ctx);
    client = new PageLoadClient();
    webView.setWebViewClient(client);
    webView.setWebChromeClient(new WebChromeClient() {

      @Override
      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Every console message, whatever its level, is shown as an error dialog with its line
        // number and, when known, its source.
        String text = consoleMessage.message() + context.getString(R.string.error_line) + consoleMessage.lineNumber();
        if (consoleMessage.sourceId() != null) {
          text = text + "\n" + consoleMessage.sourceId();
        }
        TextInputDialog.showInfo(context, context.getString(R.string.error), text);
        return super.onConsoleMessage(consoleMessage);
      }

      @Override
      public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(view.getContext())
            .setIcon(R.drawable.ic_info_outline_black_48dp)
            .setMessage(message)
            .setTitle(R.string.alert_title)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                result.cancel();
              }
            })
            .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                result.confirm();
              }
            }).show();

        // Returning true tells the WebView the alert is handled here; the script stays paused
        // until confirm or cancel is called on result.
        return true;
      }
      @Override
      public boolean onJsPrompt(WebView view, String url, String message, final String defaultValue, final JsPromptResult result) {

        // Only a prompt whose text is exactly getdate is answered with a picker; any other prompt
        // returns false and gets the WebView's default handling.
        if(message.equals("getdate")) {

          Calendar c = Calendar.getInstance();
          dateResult = 0;
          // The default value preselects a date; a missing, empty or unparsable one leaves the
          // picker on today.
          if (defaultValue != null && defaultValue.length() > 0) {
            try {
              c.setTime(DateAndRoundingUtils.parseIsoDate(DateAndRoundingUtils.normalizeDate(defaultValue)));
            } catch(Exception e) {
              e.printStackTrace();
            }
          }

          DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
              final Calendar c = Calendar.getInstance();
              String dt;
              // Calendar and DatePicker both count months from zero, so monthOfYear passes through
              // unchanged; the prompt resolves with the ISO-formatted date string.
              c.set(year, monthOfYear, dayOfMonth);
              dt = DateAndRoundingUtils.formatIsoDate(c.getTime());
              result.confirm(dt);
            }
          };

          // The negative button and a back-press or outside tap each cancel result, so the script
          // gets a null answer instead of waiting.
          CancelableDatePicker picker = new CancelableDatePicker(c, context, dateSetListener);
          picker.cancelListener = new CancelListener() {
            @Override
            public void onCancel2() {
              result.cancel();
            }
          };
          picker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              result.cancel();
            }
          });
          picker.show();

          return true;
        }

        return false;
      }

    });
    client.setCallback(null);
    webView.loadData("", "text/html", null);

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);

    client.setCallback(null);
    webView.loadUrl("file:///android_asset/index.html");

    docBridge = new JsOutputBridge(ctx, path, invoiceId);
    docBridge.setFilterText(fltText);
    webView.addJavascriptInterface(docBridge, "doc");
    messBridge = new JsDialogs(ctx);
    webView.addJavascriptInterface(messBridge, "mess");
    queryBridge = new SqlCursor();
    webView.addJavascriptInterface(queryBridge, "query");
    fBridge = new JsFormatter();
    webView.addJavascriptInterface(fBridge, "f");
    connectorBridge = new SocketClient();
    webView.addJavascriptInterface(connectorBridge, "connector");
    // Creating JsUtils resets the shared static returnValue to 0, which is what a script that
    // never calls util.setReturn reports.
    utilBridge = new JsUtils();
    webView.addJavascriptInterface(utilBridge, "util");
    atolBridge = new FptrBridge(ctx);
    webView.addJavascriptInterface(atolBridge, "atol");
  }

  void evaluateScript(final String script) {
    ((Activity)context).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!pageLoaded) {
          pendingScript = script;
          return;
        }
        // The output name is pushed to the doc bridge before every run.
        docBridge.setoutname(outputName);
        // Line breaks are folded to LF and then all turned into CRLF, so existing CRLF pairs are
        // not doubled: "a\r\nb\nc" becomes "a\r\nb\r\nc".
        final String script2 = script.replace("\r\n", "\n").replace("\n", "\r\n");
        // evaluateJavascript exists from KitKat on; below that, or if it throws, the script runs
        // as a javascript: URL and the listener is handed to PageLoadClient, which reports from
        // onPageFinished.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          try {
            // the script's util.setReturn value is passed on once the script has run
            webView.evaluateJavascript(script2, new ValueCallback<String>() {
              @Override
              public void onReceiveValue(String value) {
                // The script's own result in value is ignored; the listener receives the static
                // JsUtils.returnValue instead.
                if (callback != null) callback.onIndexSelected(JsUtils.returnValue);
              }
            });
          } catch (Exception e) {
            client.setCallback(callback);
            webView.loadUrl("javascript:" + script2);
          }
        } else {
          client.setCallback(callback);
          webView.loadUrl("javascript:" + script2);
        }
      }
    });
  }

  public void setCallback(IntSelectListener callback) {
    this.callback = callback;
  }

  /**
   * Marks when the base page is ready, and for scripts run as javascript: URLs reports the return
   * value once loading finishes.
   */
  private final class PageLoadClient extends WebViewClient {
    private IntSelectListener callback=null;

    public void setCallback(IntSelectListener callback) {
      this.callback = callback;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      if (!pageLoaded && url.contains("file:///")) {
        pageLoaded = true;
        if (pendingScript != null) {
          String script = pendingScript;
          pendingScript = null;
          // evaluateScript posts a fresh Runnable, so the replay runs after this callback returns,
          // with pageLoaded now true.
          evaluateScript(script);
        }
        return;
      }
      // Later finishes report only when a listener was set through the fallback path in
      // evaluateScript.
      if(callback != null && (url.contains("file:///") || url.contains("javascript:"))) {
        callback.onIndexSelected(JsUtils.returnValue);
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      System.out.println("Error: " + description + "\n" + failingUrl);
    }


  }

  /**
   * Called by the replaced negative button, so a Cancel click reaches the prompt result just as a
   * back-press does.
   */
  interface CancelListener {
    public void onCancel2();
  }

  public class CancelableDatePicker extends DatePickerDialog {

    public CancelListener cancelListener = null;

    public CancelableDatePicker(Calendar c, Context context, DatePickerDialog.OnDateSetListener dateSetListener) {
      // The parent gets no date listener, so a date reaches the caller only through the positive
      // button installed by addButtons; Calendar.DATE is the day of the month.
      super(context, null, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
      addButtons(dateSetListener);
    }

    private void addButtons(OnDateSetListener dateSetListener) {
      try {
        // The dialog's own picker is reached by reflection so its buttons can be replaced
        final Field datePickerField = DatePickerDialog.class.getDeclaredField("mDatePicker");
        datePickerField.setAccessible(true);
        final DatePicker datePicker = (DatePicker) datePickerField.get(this);

        // Both buttons are replaced so the choice is read straight from the picker; if the field
        // lookup throws, the exception is printed and the buttons set up by DatePickerDialog
        // remain.
        this.setCancelable(true);
        this.setButton(DatePickerDialog.BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                if (cancelListener != null) cancelListener.onCancel2();
              }
            });
        this.setButton(DatePickerDialog.BUTTON_POSITIVE, getContext().getText(android.R.string.ok),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                datePicker.clearFocus();
                dateSetListener.onDateSet(datePicker, datePicker.getYear(),
                    datePicker.getMonth(), datePicker.getDayOfMonth());
              }
            }
        );
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }


}
