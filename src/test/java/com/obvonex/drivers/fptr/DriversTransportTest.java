/*
 * Tests the two printer transports against local peers. FptrProxyClient talks to a loopback TCP
 * server thread that plays the driver agent. BluetoothPort runs over Robolectric's shadow
 * Bluetooth adapter, device and socket. The TCP test checks the exact XML request and how each
 * typed reply parameter is decoded. The Bluetooth tests check writing, reading, the disconnect
 * callback, and what happens when no adapter exists.
 */
package com.obvonex.drivers.fptr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.obvonex.drivers.fptr.settings.DeviceSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The printer transports: the TCP driver-agent client and the Bluetooth SPP port. */
@RunWith(RobolectricTestRunner.class)
public class DriversTransportTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private static final String MAC = "00:11:22:33:AA:BB";

  @Test
  public void proxyClientCallsAgentInItsFraming() throws Exception {
    // Port 0 takes a free port on loopback, which is read back with getLocalPort for the client. A
    // backlog of 1 is enough for the single connection.
    final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    // The agent thread stores the request here, or the exception text if it fails, so a
    // server-side error shows in the assertion message. agent.join below makes this write visible
    // to the test thread.
    final String[] request = new String[1];
    Thread agent = new Thread(() -> {
      try (Socket s = server.accept()) {
        DataInputStream in = new DataInputStream(s.getInputStream());
        // Each frame is a 4-byte big-endian length read by readInt, followed by that many bytes of
        // UTF-8 XML; the reply is written the same way.
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        request[0] = new String(body, "UTF-8");
        // The reply has one parameter of each type: i, f, b, s, and array with colon-separated
        // values.
        byte[] reply = ("<method name=\"PrintString\"><param name=\"ResultCode\" type=\"i\">0</param>"
            + "<param name=\"Summ\" type=\"f\">12.5</param><param name=\"Ok\" type=\"b\">true</param>"
            + "<param name=\"Text\" type=\"s\">Done</param>"
            + "<param name=\"Date\" type=\"array\">31:12:2024</param></method>").getBytes("UTF-8");
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        out.writeInt(reply.length);
        out.write(reply);
        out.flush();
        // Blocks until the client closes and read returns -1, so the socket stays open until
        // disconnect.
        in.read(); // until the client hangs up
      } catch (Exception e) {
        request[0] = e.toString();
      }
    });
    agent.start();

    FptrProxyClient client = new FptrProxyClient();
    assertTrue(client.connect("127.0.0.1", server.getLocalPort()));
    // LinkedHashMap keeps insertion order, which is the order the params must appear in the
    // expected request.
    Map<String, Object> params = new LinkedHashMap<>();
    params.put("Caption", "Чек");
    params.put("Count", 3);
    params.put("Price", 1.5);
    params.put("Flag", true);
    params.put("Ids", new Integer[] {4, 5, 6});
    Map<String, Object> reply = client.call("PrintString", params);
    client.disconnect();
    agent.join(5000);
    server.close();

    // Non-ASCII text is sent as decimal character references, and integer arrays are sent as
    // colon-joined values.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><method name=\"PrintString\">"
        + "<param name=\"Caption\" type=\"s\">&#1063;&#1077;&#1082;</param>"
        + "<param name=\"Count\" type=\"i\">3</param><param name=\"Price\" type=\"f\">1.5</param>"
        + "<param name=\"Flag\" type=\"b\">true</param><param name=\"Ids\" type=\"array\">4:5:6</param></method>",
        request[0]);
    assertEquals(0, reply.get("ResultCode"));
    assertEquals(12.5, reply.get("Summ"));
    assertEquals(true, reply.get("Ok"));
    assertEquals("Done", reply.get("Text"));
    // The array reply "31:12:2024" comes back as an Integer array.
    assertArrayEquals(new Integer[] {31, 12, 2024}, (Integer[]) reply.get("Date"));
    assertFalse(client.isConnected());
  }

  @Test
  public void bluetoothPortTalksToBondedPrinterAndReportsLostConnection() throws Exception {
    // Set up before the port opens: connect permission, an enabled adapter, and the printer
    // bonded.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice printer = adapter.getRemoteDevice(MAC);
    shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
    // This socket is created only to reach its shadow streams. What the port writes appears on
    // this socket's sink, so the port and the test use the same socket.
    BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

    DeviceSettings settings = new DeviceSettings();
    settings.add("MACAddress", MAC);
    BluetoothPort port = new BluetoothPort(app);
    List<Integer> errors = new ArrayList<>();
    port.setErrorHandler(errors::add);
    port.setSettings(settings.toXML());
    port.open();
    assertTrue(port.isOpened());

    assertEquals(3, port.write(new byte[] {1, 2, 3}));
    byte[] sent = new byte[3];
    new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(sent);
    assertArrayEquals(new byte[] {1, 2, 3}, sent);
    OutputStream fromPrinter = shadowOf(socket).getInputStreamFeeder();
    fromPrinter.write(new byte[] {6, 7, 8});
    fromPrinter.flush();
    // Three bytes are fed in and read back as 2 then 1, so read returns exactly the count asked
    // for and keeps the rest for the next call.
    assertArrayEquals(new byte[] {6, 7}, port.read(2));
    assertArrayEquals(new byte[] {8}, port.read(1));

    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
    // The broadcast is only delivered when the main looper runs.
    shadowOf(Looper.getMainLooper()).idle();
    // The handler received -21 exactly once, and afterwards the port reports that it is not
    // connected.
    assertEquals(Arrays.asList(-21), errors);
    assertFalse(port.isConnected());
    port.close();
    assertFalse(port.isOpened());
  }

  @Test
  public void bluetoothPortWithoutAdapterStaysClosed() {
    // With no Bluetooth support, the default adapter is null.
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    BluetoothPort port = new BluetoothPort(app);
    port.setSettings(new DeviceSettings().toXML());
    port.open();
    assertFalse(port.isOpened());
    assertEquals(0, port.write(new byte[] {1}));
    // A port that never opened writes nothing and reads null.
    assertNull(port.read(1));
  }
}
