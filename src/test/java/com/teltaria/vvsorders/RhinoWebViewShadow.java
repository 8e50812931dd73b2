/*
 * Runs WebView scripts in tests with Rhino. Loads are posted to the main looper, and each
 * completed load copies the bridges added so far into a Page whose scope is built once, on first
 * use. Scripts run on a per-WebView single-thread executor against the Page current when they were
 * queued. The static busy and waiting counters are shared across all WebViews, so settle waits on
 * scripts of every view. Bridge wraps Java objects, picks an overload by scoring the arguments,
 * converts values both ways and wraps returned objects again. Results, console output and dialogs
 * reach the clients only through main looper posts, so tests must keep idling it.
 */
package com.teltaria.vvsorders;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Test-side stand-in for the JavaScript engine of a WebView (Robolectric's WebView runs no JavaScript).
 * Register with {@code @Config(shadows = RhinoWebViewShadow.class)}.
 *
 * <p>Like the platform WebView:
 * <ul>
 * <li>a page load (loadUrl / loadData) completes later on the main looper, then the client's onPageStarted /
 *   onPageFinished are called; objects added with addJavascriptInterface become visible to scripts of pages whose load
 *   completes after they were added (not to the page already shown);</li>
 * <li>scripts (evaluateJavascript, loadUrl("javascript:...")) run with Rhino on one background thread per WebView (the
 *   "JavaBridge" thread), so bridge methods run there too; only @JavascriptInterface methods are callable, objects they
 *   return are handed to the script the same way;</li>
 * <li>uncaught errors and console.log go to WebChromeClient.onConsoleMessage, alert/prompt to onJsAlert /
 *   onJsPrompt on the main thread (the script waits for the JsResult); evaluateJavascript's callback gets the JSON
 *   value of the script.</li>
 * </ul>
 * Tests drive it with {@link #settle(long)} (or {@link #idleUntil}) instead of a plain looper idle.
 */
@Implements(WebView.class)
public class RhinoWebViewShadow extends ShadowWebView {

  /**
   * busy counts scripts queued or running and waiting counts those blocked in askUi; both are
   * shared by every instance.
   */
  private static final AtomicInteger busy = new AtomicInteger();
  private static final AtomicInteger waiting = new AtomicInteger();

  @RealObject
  private WebView webView;
  /**
   * The live set of added objects; a Page copies it when its load completes, so additions only
   * reach later pages.
   */
  private final Map<String, Object> bridges = new LinkedHashMap<>();
  /**
   * Created on the first script, as a daemon thread, so a leftover thread does not keep the JVM
   * alive.
   */
  private ExecutorService jsThread;
  private Page page;
  /**
   * Numbers the loads; posted load steps compare against it to drop superseded loads.
   */
  private int loadCount;
  private String pageUrl = "about:blank";

  /** A loaded document: its url and the bridges injected into it. */
  private static final class Page {
    final String url;
    final Map<String, Object> bridges;
    /**
     * Built and used only on the single JavaBridge thread, so it needs no locking.
     */
    Scriptable scope;

    Page(String url, Map<String, Object> bridges) {
      this.url = url;
      this.bridges = new LinkedHashMap<>(bridges);
    }
  }

  // ---------------------------------------------------------------- WebView methods

  @Implementation
  @Override
  protected void addJavascriptInterface(Object obj, String name) {
    super.addJavascriptInterface(obj, name);
    // A second object under the same name replaces the first; insertion order fixes the order in
    // which globals are defined.
    bridges.put(name, obj);
  }

  @Implementation
  @Override
  protected void loadUrl(String url) {
    loadUrl(url, null);
  }

  @Implementation
  @Override
  protected void loadUrl(String url, Map<String, String> headers) {
    super.loadUrl(url, headers);
    // A javascript: URL runs in the current page with no load and no result callback, e.g.
    // "javascript:alert(1)" runs "alert(1)".
    if (url != null && url.startsWith("javascript:")) {
      runScript(url.substring("javascript:".length()), null);
    } else {
      startLoad(url);
    }
  }

  @Implementation
  @Override
  protected void loadData(String data, String mimeType, String encoding) {
    super.loadData(data, mimeType, encoding);
    // The data URL becomes the page url, e.g. "data:text/html,<p>x</p>"; the encoding is not used.
    startLoad("data:" + (mimeType == null ? "text/html" : mimeType) + "," + data);
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
    super.evaluateJavascript(script, resultCallback);
    runScript(script, resultCallback);
  }

  /** A print adapter of the shown page (one page; the printing itself is the print service's part). */
  @Implementation
  protected PrintDocumentAdapter createPrintDocumentAdapter(final String documentName) {
    return new PrintDocumentAdapter() {
      @Override
      public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal signal,
                           LayoutResultCallback callback, Bundle extras) {
        // Layout always reports a single page and that the layout changed.
        callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
      }

      @Override
      public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal,
                          WriteResultCallback callback) {
        // Reports all pages as written without putting any bytes into destination.
        callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
      }
    };
  }

  @Implementation
  protected PrintDocumentAdapter createPrintDocumentAdapter() {
    return createPrintDocumentAdapter("default");
  }

  @Implementation
  @Override
  protected void destroy() {
    super.destroy();
    // shutdown still lets already queued scripts run, so busy drops only as they end.
    if (jsThread != null) jsThread.shutdown();
  }

  // ---------------------------------------------------------------- test helpers

  /** Runs the main looper until no script is running or queued (scripts waiting on a dialog count as done). */
  public static boolean settle(long timeoutMs) {
    // Equal counts mean every counted script is finished or blocked on a dialog, e.g. one script
    // waiting on a prompt gives busy 1, waiting 1.
    return idleUntil(() -> busy.get() == waiting.get(), timeoutMs);
  }

  /** Runs the main looper until the condition holds with nothing left to run on it, or the time is up. */
  public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      // Both must hold, because a script that just ended may have posted a callback that has not
      // run yet.
      if (condition.getAsBoolean() && shadowOf(Looper.getMainLooper()).isIdle()) return true;
      if (System.currentTimeMillis() > end) return false;
      try {
        // The short sleep gives the JavaBridge thread time to run between idles.
        Thread.sleep(5);
      } catch (InterruptedException e) {
        // An interrupt ends the wait as a failure.
        return false;
      }
    }
  }

  // ---------------------------------------------------------------- loading

  private void startLoad(final String url) {
    final int load = ++loadCount;
    final Handler main = new Handler(Looper.getMainLooper());
    main.post(() -> {
      if (load != loadCount) return;   // a newer load replaced this one
      WebViewClient client = getWebViewClient();
      if (client != null) client.onPageStarted(webView, url, null);
      // The Page is made at completion with the bridges present then; scripts queued before this
      // run against the old page.
      page = new Page(url, bridges);
      pageUrl = url;
      // onPageFinished is posted one turn later, so a newer load started from onPageStarted
      // suppresses it.
      main.post(() -> {
        if (load != loadCount) return;
        WebViewClient c = getWebViewClient();
        if (c != null) c.onPageFinished(webView, url);
      });
    });
  }

  // ---------------------------------------------------------------- running scripts

  private void runScript(final String script, final ValueCallback<String> resultCallback) {
    // A script before any completed load gets an empty page with no bridges at the current url.
    if (page == null) page = new Page(pageUrl, new LinkedHashMap<String, Object>());
    // Captured now, so a load completing while the script is queued does not change where it runs.
    final Page target = page;
    if (jsThread == null) {
      jsThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "JavaBridge");
        t.setDaemon(true);
        return t;
      });
    }
    // Incremented on the calling thread before queueing, so settle cannot see the script as done
    // between queueing and start.
    busy.incrementAndGet();
    jsThread.execute(() -> {
      Context cx = Context.enter();
      String json = "null";
      try {
        // Level -1 makes Rhino interpret the script instead of generating classes.
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        Scriptable scope = scopeOf(cx, target);
        Object result = cx.evaluateString(scope, script, "", 1, null);
        // json stays "null" when evaluation throws.
        json = toJson(cx, scope, result);
      } catch (RhinoException e) {
        // RhinoException covers script errors as well as errors raised from bridge calls.
        reportError(e);
      } catch (RuntimeException e) {
        e.printStackTrace();
        console("Uncaught Error: " + e, 0, ConsoleMessage.MessageLevel.ERROR);
      } finally {
        // Exit pairs with the enter on the same thread, even on failure.
        Context.exit();
        if (resultCallback != null) {
          final String value = json;
          // The callback always gets a value, "null" after an error.
          new Handler(Looper.getMainLooper()).post(() -> resultCallback.onReceiveValue(value));
        }
        // Decremented only after the callback is posted, so settle's last looper idle delivers it.
        busy.decrementAndGet();
      }
    });
  }

  private static String toJson(Context cx, Scriptable scope, Object result) {
    // A result of 3 gives "3" and 'a' gives "\"a\""; undefined, null and values stringify cannot
    // render, such as functions, give "null".
    if (result == null || result instanceof Undefined) return "null";
    try {
      Object s = NativeJSON.stringify(cx, scope, result, null, null);
      return s instanceof String ? (String) s : "null";
    } catch (RuntimeException e) {
      return "null";
    }
  }

  private void reportError(RhinoException e) {
    String text;
    if (e instanceof EcmaError) {
      // Built-in errors read like "Uncaught ReferenceError: " followed by Rhino's message.
      text = "Uncaught " + ((EcmaError) e).getName() + ": " + ((EcmaError) e).getErrorMessage();
    } else if (e instanceof JavaScriptException) {
      // A thrown plain value is shown as its string, e.g. throw 'x' gives "Uncaught x".
      text = "Uncaught " + ScriptRuntime.toString(((JavaScriptException) e).getValue());
    } else {
      text = "Uncaught " + e.details();
    }
    console(text, e.lineNumber(), ConsoleMessage.MessageLevel.ERROR);
  }

  private void console(String text, int line, ConsoleMessage.MessageLevel level) {
    // Uses the url current when the message is made, and reaches the client through a main looper
    // post.
    final ConsoleMessage msg = new ConsoleMessage(text, pageUrl, line, level);
    new Handler(Looper.getMainLooper()).post(() -> {
      WebChromeClient chrome = getWebChromeClient();
      if (chrome != null) chrome.onConsoleMessage(msg);
    });
  }

  private Scriptable scopeOf(Context cx, Page target) {
    // One scope per page, so globals declared by one script stay visible to later scripts on the
    // same page.
    if (target.scope != null) return target.scope;
    ScriptableObject scope = cx.initStandardObjects();
    for (Map.Entry<String, Object> e : target.bridges.entrySet()) {
      ScriptableObject.putProperty(scope, e.getKey(), new Bridge(scope, e.getValue()));
    }
    ScriptableObject console = (ScriptableObject) cx.newObject(scope);
    console.put("log", console, new BaseFunction() {
      @Override
      public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
        StringBuilder sb = new StringBuilder();
        // Arguments are joined by single spaces, e.g. console.log('a', 1) gives "a 1".
        for (Object a : args) sb.append(sb.length() > 0 ? " " : "").append(Context.toString(a));
        console(sb.toString(), 0, ConsoleMessage.MessageLevel.LOG);
        return Undefined.instance;
      }
    });
    ScriptableObject.putProperty(scope, "console", console);
    ScriptableObject.putProperty(scope, "alert", new BaseFunction() {
      @Override
      public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
        final String text = args.length > 0 ? Context.toString(args[0]) : "";
        // Blocks the script until the alert's JsResult is answered or no client handles it, then
        // returns undefined.
        askUi(false, (chrome, result) -> chrome.onJsAlert(webView, pageUrl, text, result));
        return Undefined.instance;
      }
    });
    ScriptableObject.putProperty(scope, "prompt", new BaseFunction() {
      @Override
      public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
        final String text = args.length > 0 ? Context.toString(args[0]) : "";
        // The default text is empty when the second argument is missing or undefined.
        final String def = args.length > 1 && !(args[1] instanceof Undefined) ? Context.toString(args[1]) : "";
        JsResult r = askUi(true, (chrome, result) -> chrome.onJsPrompt(webView, pageUrl, text, def, (JsPromptResult) result));
        // null when the prompt is cancelled or unhandled, otherwise the entered text.
        return r != null && r.getResult() ? ((JsPromptResult) r).getStringResult() : null;
      }
    });
    target.scope = scope;
    return scope;
  }

  /**
   * Returns whether the chrome client took charge of answering the JsResult.
   */
  private interface UiCall {
    boolean call(WebChromeClient chrome, JsResult result);
  }

  /** Hands a JsResult to the chrome client on the main thread and waits (as the page does) until it is answered. */
  private JsResult askUi(boolean prompt, final UiCall call) {
    final CountDownLatch done = new CountDownLatch(1);
    // Confirm and cancel both count down, so either answer releases the script.
    JsResult.ResultReceiver receiver = r -> done.countDown();
    final JsResult result = prompt ? new JsPromptResult(receiver) : new JsResult(receiver);
    // An array so the posted lambda can write the flag; the latch await makes that write visible
    // to this thread.
    final boolean[] handled = {false};
    new Handler(Looper.getMainLooper()).post(() -> {
      WebChromeClient chrome = getWebChromeClient();
      handled[0] = chrome != null && call.call(chrome, result);
      // Unhandled calls release the script at once rather than leaving it blocked.
      if (!handled[0]) done.countDown();
    });
    // Counted while blocked, so settle can return while a dialog waits for the test to answer it.
    waiting.incrementAndGet();
    try {
      done.await();
    } catch (InterruptedException e) {
      // An interrupt is treated like an unanswered dialog.
      return null;
    } finally {
      waiting.decrementAndGet();
    }
    return handled[0] ? result : null;
  }

  // ---------------------------------------------------------------- Java objects seen by scripts

  /** A Java object as an injected page object: only its @JavascriptInterface methods can be called. */
  static final class Bridge extends ScriptableObject {
    private final Object target;
    /**
     * All annotated overloads of a name are kept together, to be chosen per call by invoke.
     */
    private final Map<String, List<Method>> methods = new LinkedHashMap<>();

    Bridge(Scriptable scope, Object target) {
      this.target = target;
      setParentScope(scope);
      setPrototype(ScriptableObject.getObjectPrototype(scope));
      // getMethods lists public methods, inherited ones included; only annotated ones are kept.
      for (Method m : target.getClass().getMethods()) {
        if (m.isAnnotationPresent(JavascriptInterface.class)) {
          methods.computeIfAbsent(m.getName(), k -> new ArrayList<>()).add(m);
        }
      }
    }

    @Override
    public String getClassName() {
      return "Object";
    }

    @Override
    public boolean has(String name, Scriptable start) {
      // Reports annotated names as present, so a script test such as 'wl' in doc holds.
      return methods.containsKey(name) || super.has(name, start);
    }

    @Override
    public Object get(String name, Scriptable start) {
      // Properties a script set on the object take precedence over the Java methods.
      if (super.has(name, start)) return super.get(name, start);
      final List<Method> list = methods.get(name);
      if (list == null) return NOT_FOUND;
      // A new function is made on every lookup and always calls on this Bridge's target, whatever
      // this the script passes.
      return new BaseFunction(getParentScope(), ScriptableObject.getFunctionPrototype(getParentScope())) {
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
          return invoke(cx, list, args);
        }
      };
    }

    @Override
    public Object getDefaultValue(Class<?> hint) {
      // String conversion, e.g. 'obj=' + bridge, uses an annotated toString when one exists,
      // otherwise "[object Object]".
      if (methods.containsKey("toString")) {
        return invoke(Context.getCurrentContext(), methods.get("toString"), new Object[0]);
      }
      return "[object Object]";
    }

    private Object invoke(Context cx, List<Method> candidates, Object[] args) {
      Method best = null;
      int bestScore = -1;
      for (Method m : candidates) {
        // Arity must match exactly; there are no optional arguments.
        if (m.getParameterCount() != args.length) continue;
        int score = 0;
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < types.length; i++) score += fit(types[i], args[i]);
        // Strictly greater, so among equal scores the first in getMethods order wins; a score of 0
        // still qualifies because bestScore starts at -1.
        if (score > bestScore) {
          bestScore = score;
          best = m;
        }
      }
      // Only reached when no overload takes this many arguments.
      if (best == null) throw ScriptRuntime.constructError("Error", "Method not found");
      Class<?>[] types = best.getParameterTypes();
      Object[] javaArgs = new Object[args.length];
      for (int i = 0; i < args.length; i++) javaArgs[i] = toJava(types[i], args[i]);
      Object value;
      try {
        value = best.invoke(target, javaArgs);
      } catch (InvocationTargetException e) {
        e.getCause().printStackTrace();
        // The Java cause is printed and the script gets a JS Error with a fixed message.
        throw ScriptRuntime.constructError("Error", "Java exception was raised during method invocation");
      } catch (IllegalAccessException e) {
        throw ScriptRuntime.constructError("Error", "Method not found");
      }
      // void gives undefined, numbers become doubles, e.g. int 2 becomes 2.0, and any other object
      // is wrapped in a new Bridge.
      if (best.getReturnType() == void.class) return Undefined.instance;
      if (value == null) return null;
      if (value instanceof String || value instanceof Boolean) return value;
      if (value instanceof Character) return String.valueOf(value);
      if (value instanceof Number) return ((Number) value).doubleValue();
      return new Bridge(getParentScope(), value);
    }

    private static int fit(Class<?> type, Object arg) {
      boolean num = arg instanceof Number;
      boolean str = arg instanceof CharSequence;
      boolean bool = arg instanceof Boolean;
      // A String parameter scores 2 for a string, 1 for null or undefined and 0 otherwise.
      if (type == String.class) return str ? 2 : (arg == null || arg instanceof Undefined) ? 1 : 0;
      if (type == boolean.class) return bool ? 2 : 0;
      if (type.isPrimitive()) {
        if (!num) return 0;
        double d = ((Number) arg).doubleValue();
        boolean whole = d == Math.rint(d);
        // A whole number prefers integer types and a fraction prefers floating ones: 3 scores 2
        // for int and 1 for double, while 2.5 scores 1 for int and 2 for double.
        return (type == double.class || type == float.class) ? (whole ? 1 : 2) : (whole ? 2 : 1);
      }
      // Object parameters score only for wrapped Java objects.
      return arg instanceof Bridge ? 2 : 0;
    }

    private static Object toJava(Class<?> type, Object arg) {
      boolean missing = arg == null || arg instanceof Undefined;
      // null and undefined become null; anything else becomes its JS string, e.g. 5 becomes "5".
      if (type == String.class) return missing ? null : Context.toString(arg);
      // Anything other than a JS boolean becomes false.
      if (type == boolean.class) return arg instanceof Boolean ? arg : Boolean.FALSE;
      if (type.isPrimitive()) {
        double d = arg instanceof Number ? ((Number) arg).doubleValue() : 0;
        // Non-numbers and NaN become 0; the casts then truncate toward zero, e.g. 2.9 becomes 2
        // for an int.
        if (Double.isNaN(d)) d = 0;
        if (type == int.class) return (int) d;
        if (type == long.class) return (long) d;
        if (type == double.class) return d;
        if (type == float.class) return (float) d;
        if (type == short.class) return (short) d;
        if (type == byte.class) return (byte) d;
        if (type == char.class) return (char) d;
      }
      // Unwraps a Bridge when its object fits the parameter type; every other case passes null.
      if (arg instanceof Bridge && type.isInstance(((Bridge) arg).target)) return ((Bridge) arg).target;
      return null;
    }
  }
}
