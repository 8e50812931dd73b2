/*
 * Runs the scripts' "atol" bridge against a driver whose calls are recorded in a journal, then
 * checks both the journal and the driver's state. The driver lives in the static
 * FptrBridge.driver, so every bridge instance works on the same driver, including the fresh ones
 * made in tearDown and for lastError. MainActivity.purchaseLevel is static too and decides whether
 * demo lines follow init. The first test drives the bridge through a WebView page script. The
 * other two call it directly, one of them with a driver subclass that refuses a price and a buyer
 * contact.
 */
package app.banks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.webkit.WebView;

import com.obvonex.drivers.fptr.Fptr;
import com.obvonex.drivers.fptr.settings.DeviceSettings;
import com.teltaria.vvsorders.MainActivity;
import com.teltaria.vvsorders.R;
import com.teltaria.vvsorders.RhinoWebViewShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** The `atol` bridge of the form scripts, driving the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RhinoWebViewShadow.class)
public class FptrBridgeTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @After
  public void tearDown() {
    // This runs through a new bridge because the driver is the static one all bridges share.
    // purchaseLevel is static as well, so it is cleared for the next test.
    new FptrBridge(app).destroy();
    MainActivity.purchaseLevel = null;
  }

  private List<String> journal() {
    return ((Fptr) FptrBridge.driver).getJournal();
  }

  @Test
  public void formScriptPrintsReceiptWithStoredSettings() {
    // the unpaid check reads the device id, which a device always has
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    DeviceSettings stored = new DeviceSettings();
    stored.add("Port", "BLUETOOTH");
    stored.add("MACAddress", "00:11:22:33:44:55");
    // The settings are stored under the preference file and key that init reads, as the
    // get_DeviceSettings assertion below shows.
    app.getSharedPreferences("FPTR_PREFERENCES", Context.MODE_PRIVATE).edit()
        .putString("ECR_DEVICE_SETTINGS", stored.toXML()).commit();

    WebView web = new WebView(app);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new FptrBridge(app), "atol");
    web.loadUrl("file:///android_asset/index.html");
    // Lets the page finish loading before the script runs; the second settle lets the script
    // finish before the journal is read.
    RhinoWebViewShadow.settle(5000);
    web.evaluateJavascript(
        "atol.init();\n"
        + "atol.openCheck(1);\n"
        + "atol.put_Quantity(0.5); atol.put_Price(9.99); atol.put_PositionSum(4.99); atol.put_Name('Milk'); atol.Registration();\n"
        + "atol.reg('Bread', 2.5, 2);\n"
        + "atol.reg54('Tea', 3.2, 1, 3.2, 2);\n"
        + "atol.payment(20, 0);\n"
        + "atol.closeCheck(0);\n"
        + "atol.printText('Thank you', 1, 0);\n"
        + "atol.printBarcode(84, 't=20240101', 2.5);\n"
        + "atol.reportX();\n"
        + "atol.reportZ();\n", null);
    RhinoWebViewShadow.settle(5000);

    Fptr fptr = (Fptr) FptrBridge.driver;
    assertEquals(stored.toXML(), fptr.get_DeviceSettings());
    List<String> j = journal();
    assertEquals("DeviceEnabled", j.get(0));
    // unpaid: the three demo lines follow init, the first one starting with the app name
    assertTrue(j.get(1).startsWith("PrintString Caption=" + app.getString(R.string.app_name)));
    // Entries 1 to 3 are the demo lines, so the comparison starts at 4. reportX and reportZ each
    // switch mode first (2, then 3) and then report with types 2 and 1.
    assertEquals(Arrays.asList(
        "SetMode Mode=1",
        "OpenCheck CheckType=1 PrintCheck=true",
        "Registration Name=Milk Price=9.99 Quantity=0.5 PositionSum=4.99",
        "Registration Name=Bread Price=2.5 Quantity=2.0 PositionSum=4.99",
        "Registration Name=Tea Price=3.2 Quantity=1.0 PositionSum=3.2 TaxNumber=2",
        "Payment Summ=20.0 TypeClose=0",
        "CloseCheck TypeClose=0",
        "PrintString Caption=Thank you Alignment=1 TextWrap=0",
        "PrintBarcode BarcodeType=84 Barcode=t=20240101 Scale=2.5 Height=50 Alignment=1",
        "SetMode Mode=2",
        "Report ReportType=2 Mode=2",
        "SetMode Mode=3",
        "Report ReportType=1 Mode=3"), j.subList(4, j.size()));
    assertEquals(1, fptr.get_Session());
    // Change is the paid sum minus price times quantity of each line: 20 - (4.995 + 5 + 3.2) =
    // 6.805. The position sums passed in don't enter it, since 4.99 for Milk would give 6.82.
    assertEquals(20 - (0.5 * 9.99 + 2.5 * 2 + 3.2), fptr.get_Change(), 1e-9);
    assertEquals(0, new FptrBridge(app).lastError());
  }

  @Test
  public void initWithoutStoredSettingsTakesDriverDefaultsAndPaidLevelPrintsNoDemo() {
    MainActivity.purchaseLevel = 2;
    FptrBridge bridge = new FptrBridge(app);
    assertTrue(bridge.init());
    DeviceSettings used = new DeviceSettings();
    used.fromXML(FptrBridge.driver.get_DeviceSettings());
    assertEquals("BLUETOOTH", used.get("Port"));
    // With purchaseLevel 2, only the enable entry is journalled and no demo lines are printed.
    assertEquals(Arrays.asList("DeviceEnabled"), journal());
    // a repeat init keeps the driver
    Object first = FptrBridge.driver;
    assertTrue(bridge.init());
    assertTrue(first == FptrBridge.driver);
  }

  @Test
  public void refusedParameterOrContactFailsTheCallAndLastErrorNamesIt() {
    FptrBridge.driver = new Fptr() {
      int code;

      @Override
      public int put_Price(double value) {
        // A negative price sets -6 and returns it without calling the driver's own put_Price, so
        // nothing reaches the journal. The same field backs get_ResultCode, which lastError
        // reports.
        code = value < 0 ? -6 : 0;
        return code < 0 ? code : super.put_Price(value);
      }

      @Override
      public int WriteFiscalProperty() {
        return code = -1;
      }

      @Override
      public int get_ResultCode() {
        return code;
      }

      @Override
      public String get_ResultDescription() {
        return "Invalid parameter value";
      }

      @Override
      public String get_BadParamDescription() {
        return "Price";
      }
    };
    // No init runs in this test, so the replaced driver is created by hand before the bridge uses
    // it.
    FptrBridge.driver.create(app);
    FptrBridge bridge = new FptrBridge(app);
    assertFalse(bridge.reg("Milk", -1, 1));
    assertTrue(journal().isEmpty());
    assertEquals(-6, bridge.lastError());
    // For the refused parameter, errorText gives the bad-parameter name rather than the result
    // description; after a good call it is empty.
    assertEquals("Price", bridge.errorText());
    assertTrue(bridge.reg("Milk", 1, 1));
    assertEquals(0, bridge.lastError());
    assertEquals("", bridge.errorText());
    // the device refuses the buyer's contact of an unprinted check
    assertFalse(bridge.openCheck2(1, false, "buyer@example.com"));
    assertEquals(-1, bridge.lastError());
  }
}
