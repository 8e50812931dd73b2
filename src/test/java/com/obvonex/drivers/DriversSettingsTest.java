/*
 * Starts the driver kit's settings activities under Robolectric with the intent extras their
 * callers pass, then checks the DeviceSettings XML each one returns on back or OK. Screens that
 * open other screens are driven in steps. First a row click is checked to start the expected
 * activity. That activity is then built from the started intent, and its result intent is fed back
 * to the parent with receiveResult before the parent is closed. The USB tests register one device
 * with the shadow UsbManager. The port tests check the input filters on the port fields of both
 * the payment-card and the printer address screens.
 */
package com.obvonex.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.obvonex.drivers.paycard.settings.Arcus2FPrintPaySettingsActivity;
import com.obvonex.drivers.paycard.settings.Arcus2SettingsActivity;
import com.obvonex.drivers.paycard.settings.DeviceSettings;
import com.obvonex.drivers.paycard.settings.ICMPSettingsActivity;
import com.obvonex.drivers.paycard.settings.InpasFPrintPaySettingsActivity;
import com.obvonex.drivers.paycard.settings.InpasSettingsActivity;
import com.obvonex.drivers.paycard.settings.InputFilterMinMax;
import com.obvonex.drivers.paycard.settings.SberbankFPrintPaySettingsActivity;
import com.obvonex.drivers.paycard.settings.SberbankSettingsActivity;
import com.obvonex.drivers.paycard.settings.SettingsActivity;
import com.obvonex.drivers.paycard.settings.TCPSettingsActivity;
import com.obvonex.drivers.paycard.settings.USBSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screens of the driver kit, started with their input extras as their callers do. */
@RunWith(RobolectricTestRunner.class)
public class DriversSettingsTest {
  private final Context ctx = RuntimeEnvironment.getApplication();

  /**
   * Builds settings from alternating key and value arguments. The count must be even, or the last
   * key reads past the array.
   */
  private static DeviceSettings settings(String... keyValues) {
    DeviceSettings s = new DeviceSettings();
    for (int i = 0; i < keyValues.length; i += 2)
      s.add(keyValues[i], keyValues[i + 1]);
    return s;
  }

  /**
   * Fails unless the activity set RESULT_OK, then parses the XML the result intent holds under
   * key.
   */
  private static DeviceSettings result(Activity a, String key) {
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    DeviceSettings s = new DeviceSettings();
    s.fromXML(shadowOf(a).getResultIntent().getStringExtra(key));
    return s;
  }

  private static Intent clickRow(Activity a, ListView list, int position, Class<?> expected) {
    list.performItemClick(null, position, position);
    // getNextStartedActivity takes the intent off the shadow's queue, and the returned intent is
    // what the child screen is then built from.
    Intent next = shadowOf(a).getNextStartedActivity();
    assertEquals(expected.getName(), next.getComponent().getClassName());
    return next;
  }

  private static <T extends Activity> T start(Class<T> cls, Intent intent) {
    // setup() runs the activity through create, start and resume, so its views and list exist
    // before the test clicks.
    return Robolectric.buildActivity(cls, intent).setup().get();
  }

  @Test
  public void paycardSettingsOpenProtocolScreenAndMergeItsSettings() {
    Intent in = new Intent(ctx, SettingsActivity.class).putExtra(SettingsActivity.DEVICE_SETTINGS,
        settings("Protocol", "9", "TerminalID", "00123", "Vid", "1027").toXML());
    SettingsActivity main = start(SettingsActivity.class, in);

    // With Protocol 9, row 1 opens this protocol's screen. The child receives the parent's
    // settings, which is why TerminalID comes back from it.
    Intent next = clickRow(main, main.getListView(), 1, Arcus2FPrintPaySettingsActivity.class);
    Arcus2FPrintPaySettingsActivity child = start(Arcus2FPrintPaySettingsActivity.class, next);
    child.onBackPressed();
    DeviceSettings fromChild = result(child, "EXTRA_SETTINGS");
    assertEquals("00123", fromChild.get("TerminalID"));
    // ModemMode is absent from the input and comes back as "0", so the child fills it with a
    // default.
    assertEquals("0", fromChild.get("ModemMode"));

    // Hands the child's result to the parent as if the child had finished. The parent merges it
    // into its own settings and keeps Protocol and Vid from its input.
    shadowOf(main).receiveResult(next, Activity.RESULT_OK, shadowOf(child).getResultIntent());
    main.onBackPressed();
    DeviceSettings out = result(main, SettingsActivity.DEVICE_SETTINGS);
    assertEquals("9", out.get("Protocol"));
    assertEquals("00123", out.get("TerminalID"));
    assertEquals("1027", out.get("Vid"));
    assertEquals("0", out.get("ModemMode"));
    // PathAC is set to the app-private directory that getDir returns and creates, so it exists on
    // disk.
    assertEquals(ctx.getDir("arcus2-fprintpay", 0).getPath(), out.get("PathAC"));
    assertTrue(new File(out.get("PathAC")).isDirectory());
  }

  @Test
  public void everyOtherProtocolScreenReturnsItsSettingsOnBack() throws Exception {
    SettingsActivity main = start(SettingsActivity.class, new Intent(ctx, SettingsActivity.class)
        .putExtra(SettingsActivity.DEVICE_SETTINGS, settings("Protocol", "8", "ModemMode", "1").toXML()));
    List<Intent> starts = new ArrayList<>();
    // Only the first screen is reached through the main screen, with Protocol 8. The other three
    // are started directly with their own extras and Protocol 13.
    starts.add(clickRow(main, main.getListView(), 1, InpasFPrintPaySettingsActivity.class));
    for (Class<?> c : Arrays.asList(SberbankFPrintPaySettingsActivity.class, Arcus2SettingsActivity.class,
        ICMPSettingsActivity.class))
      starts.add(new Intent(ctx, c).putExtra("EXTRA_SETTINGS", settings("Protocol", "13", "ModemMode", "1").toXML()));
    // the FPrintPay screens keep ModemMode; the TCP/USB ones add the port their first row shows
    String[] ports = {null, null, "TCPIP", "TCPIP"};
    for (int i = 0; i < starts.size(); i++) {
      Intent in = starts.get(i);
      // The class is read back from each intent's component, so all four screens run through one
      // loop.
      Activity screen = start(Class.forName(in.getComponent().getClassName()).asSubclass(Activity.class), in);
      screen.onBackPressed();
      DeviceSettings out = result(screen, "EXTRA_SETTINGS");
      // The first screen carries the main screen's Protocol 8; the rest carry the 13 they were
      // started with.
      assertEquals(i == 0 ? "8" : "13", out.get("Protocol"));
      assertEquals("1", out.get("ModemMode"));
      // The class name is the failure message, so it names the screen whose port differs; null
      // means the screen added no Port.
      assertEquals(in.getComponent().getClassName(), ports[i], out.get("Port"));
    }
  }

  private void attachUsbDevice() {
    // The device reports vendor id 0x0403, product id 0x6001 and a product name. build takes a
    // serial reader, here one that answers "A1".
    UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0,
        "FTDI", "FT232R", "1.0", new UsbConfiguration[0], "A1", false, false, false, false, false)
        .build(new IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return "A1";
          }
        });
    // The true flag grants the app permission for this device in the shadow UsbManager.
    shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
  }

  private int id(String name) {
    // getIdentifier resolves a view id by name in the app's package and returns 0 when no such id
    // exists.
    return ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
  }

  @Test
  public void inpasScreenTakesTheUsbDevicePicked() {
    attachUsbDevice();
    Intent in = new Intent(ctx, InpasSettingsActivity.class).putExtra(InpasSettingsActivity.EXTRA_SETTINGS,
        settings("TerminalID", "77", "Port", "USB", "Vid", "1155", "Pid", "22336").toXML());
    InpasSettingsActivity inpas = start(InpasSettingsActivity.class, in);
    Intent next = clickRow(inpas, inpas.getListView(), 1, USBSearchActivity.class);

    USBSearchActivity search = start(USBSearchActivity.class, next);
    // The one device attached above is the only row.
    assertEquals(1, search.getListAdapter().getCount());
    search.getListView().performItemClick(null, 0, 0);
    Intent picked = shadowOf(search).getResultIntent();
    // The search screen hands the ids back as four-digit hex text.
    assertEquals("0403", picked.getStringExtra(USBSearchActivity.EXTRA_VID));
    assertEquals("6001", picked.getStringExtra(USBSearchActivity.EXTRA_PID));
    assertEquals("FT232R", picked.getStringExtra(USBSearchActivity.EXTRA_NAME));

    shadowOf(inpas).receiveResult(next, Activity.RESULT_OK, picked);
    inpas.onBackPressed();
    DeviceSettings out = result(inpas, InpasSettingsActivity.EXTRA_SETTINGS);
    // The settings screen stores the ids in decimal: 0x0403 is 1027 and 0x6001 is 24577.
    // TerminalID is not touched by the pick.
    assertEquals("1027", out.get("Vid"));
    assertEquals("24577", out.get("Pid"));
    assertEquals("FT232R", out.get("DeviceName"));
    assertEquals("77", out.get("TerminalID"));
  }

  @Test
  public void sberbankUsbDeviceKeepsItsNameOnBackAndTakesThePickedIds() {
    attachUsbDevice();
    Intent in = new Intent(ctx, SberbankSettingsActivity.class).putExtra(SberbankSettingsActivity.EXTRA_SETTINGS,
        settings("Port", "USB", "Vid", "1155", "Pid", "22336", "DeviceName", "ST-Link").toXML());
    SberbankSettingsActivity unchanged = start(SberbankSettingsActivity.class, in);
    // Closing without a pick keeps the stored Pid and DeviceName from the input.
    unchanged.onBackPressed();
    DeviceSettings out = result(unchanged, SberbankSettingsActivity.EXTRA_SETTINGS);
    assertEquals("22336", out.get("Pid"));
    assertEquals("ST-Link", out.get("DeviceName"));

    // A second instance is started from the same intent, so the pick begins from the same stored
    // values.
    SberbankSettingsActivity sber = start(SberbankSettingsActivity.class, in);
    Intent next = clickRow(sber, sber.getListView(), 1, USBSearchActivity.class);
    USBSearchActivity search = start(USBSearchActivity.class, next);
    search.getListView().performItemClick(null, 0, 0);
    shadowOf(sber).receiveResult(next, Activity.RESULT_OK, shadowOf(search).getResultIntent());
    sber.onBackPressed();
    out = result(sber, SberbankSettingsActivity.EXTRA_SETTINGS);
    assertEquals("1027", out.get("Vid"));
    // As on the other screen, the picked hex ids come back as decimal, and the picked product name
    // replaces the stored one.
    assertEquals("24577", out.get("Pid"));
    assertEquals("FT232R", out.get("DeviceName"));
  }

  @Test
  public void settingsScreensKeepTheirSettingsWhenRecreated() {
    for (Class<? extends Activity> c : Arrays.asList(SettingsActivity.class, InpasSettingsActivity.class,
        SberbankSettingsActivity.class, SberbankFPrintPaySettingsActivity.class)) {
      // The main settings screen takes its input under DEVICE_SETTINGS; the other screens use
      // "EXTRA_SETTINGS".
      String key = c == SettingsActivity.class ? SettingsActivity.DEVICE_SETTINGS : "EXTRA_SETTINGS";
      // recreate() destroys and rebuilds each screen after setup, so the assertions check that
      // address and ModemMode survive that cycle.
      Activity a = Robolectric.buildActivity(c, new Intent(ctx, c).putExtra(key, settings("Protocol", "9",
          "Port", "TCPIP", "IPAddress", "10.0.0.5", "IPPort", "7000", "ModemMode", "1").toXML())).setup().recreate().get();
      a.onBackPressed();
      DeviceSettings out = result(a, key);
      assertEquals(c.getName(), "10.0.0.5", out.get("IPAddress"));
      assertEquals(c.getName(), "1", out.get("ModemMode"));
    }
  }

  @Test
  public void portFiltersJudgeTheTextAsEdited() {
    // The two address screens are different classes and take the starting port under different
    // extra names.
    EditText paycard = start(TCPSettingsActivity.class, new Intent(ctx, TCPSettingsActivity.class)
        .putExtra(TCPSettingsActivity.EXTRA_DEVICE_PORT, "1000")).findViewById(id("editPort"));
    EditText printer = start(com.obvonex.drivers.fptr.settings.TCPSettingsActivity.class,
        new Intent(ctx, com.obvonex.drivers.fptr.settings.TCPSettingsActivity.class).putExtra("EXTRA_PORT", "1000"))
        .findViewById(id("editPort"));
    for (EditText port : Arrays.asList(paycard, printer)) {
      port.getText().insert(0, "7"); // 71000 is past 65535
      assertEquals("1000", port.getText().toString());
      // This edit is accepted because the filter judges the text after the edit, 99, not the text
      // that was there before.
      port.getText().replace(0, 4, "99"); // the whole field replaced
      assertEquals("99", port.getText().toString());
    }
    for (InputFilter f : new InputFilter[] {new InputFilterMinMax(10, 20),
        new com.obvonex.drivers.fptr.settings.InputFilterMinMax(10, 20)}) {
      EditText field = new EditText(ctx);
      field.setFilters(new InputFilter[] {f});
      // Keys are typed one at a time. 1 and 15 are kept, while 150 and then 154 fall outside 10 to
      // 20 and are refused, leaving "15".
      for (char c : "1504".toCharArray())
        field.getText().append(c);
      assertEquals("15", field.getText().toString());
    }
  }

  @Test
  public void sberbankTcpDeviceThroughAddressScreenWhosePortFilterRefusesBadPort() {
    Intent in = new Intent(ctx, SberbankSettingsActivity.class).putExtra(SberbankSettingsActivity.EXTRA_SETTINGS,
        settings("Port", "TCPIP", "IPAddress", "127.0.0.1", "IPPort", "8080", "DeviceName", "T1").toXML());
    SberbankSettingsActivity sber = start(SberbankSettingsActivity.class, in);
    Intent next = clickRow(sber, sber.getListView(), 1, TCPSettingsActivity.class);

    TCPSettingsActivity tcp = start(TCPSettingsActivity.class, next);
    EditText port = tcp.findViewById(ctx.getResources().getIdentifier("editPort", "id", ctx.getPackageName()));
    // The address screen opens with the stored IPPort.
    assertEquals("8080", port.getText().toString());
    port.getText().clear();
    // Each key is filtered on its own: 7, 70, 700 and 7000 pass, but 70000 is over 65535 and is
    // dropped, leaving "7000".
    for (char c : "70000".toCharArray())
      port.getText().append(c);
    assertEquals("7000", port.getText().toString());
    ((Button) tcp.findViewById(ctx.getResources().getIdentifier("buttonOk", "id", ctx.getPackageName()))).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(tcp).getResultCode());
    // OK sets the result and finishes the screen itself.
    assertTrue(tcp.isFinishing());

    shadowOf(sber).receiveResult(next, Activity.RESULT_OK, shadowOf(tcp).getResultIntent());
    sber.onBackPressed();
    DeviceSettings out = result(sber, SberbankSettingsActivity.EXTRA_SETTINGS);
    assertEquals("TCPIP", out.get("Port"));
    assertEquals("127.0.0.1", out.get("IPAddress"));
    assertEquals("7000", out.get("IPPort"));
    // Taking a TCP address empties the DeviceName "T1" that the input had.
    assertEquals("", out.get("DeviceName"));
  }

  @Test
  public void printerAddressScreenReturnsOnlyOnOk() {
    Intent in = new Intent(ctx, com.obvonex.drivers.fptr.settings.TCPSettingsActivity.class)
        .putExtra("EXTRA_ADDRESS", "127.0.0.1").putExtra("EXTRA_PORT", "5555");
    com.obvonex.drivers.fptr.settings.TCPSettingsActivity back =
        start(com.obvonex.drivers.fptr.settings.TCPSettingsActivity.class, in);
    back.onBackPressed();
    // Back gives RESULT_CANCELED, so only OK hands an address back to the caller.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());

    com.obvonex.drivers.fptr.settings.TCPSettingsActivity tcp =
        start(com.obvonex.drivers.fptr.settings.TCPSettingsActivity.class, in);
    EditText port = tcp.findViewById(ctx.getResources().getIdentifier("editPort", "id", ctx.getPackageName()));
    port.getText().clear();
    for (char c : "065536".toCharArray())
      port.getText().append(c);
    // The leading 0 is refused. Then 6, 65, 655 and 6553 pass, and 65536 is over 65535, so "6553"
    // is left.
    assertEquals("6553", port.getText().toString());
    tcp.findViewById(ctx.getResources().getIdentifier("buttonOk", "id", ctx.getPackageName())).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(tcp).getResultCode());
    assertEquals("127.0.0.1", shadowOf(tcp).getResultIntent().getStringExtra("EXTRA_ADDRESS"));
    // OK returns both the unchanged address and the filtered port as text extras.
    assertEquals("6553", shadowOf(tcp).getResultIntent().getStringExtra("EXTRA_PORT"));
  }
}
