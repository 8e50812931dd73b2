/*
 * Provides a serial byte link over a Bluetooth RFCOMM socket to an already bonded device whose
 * address comes from XML settings. open() can switch the adapter on, then connects with up to
 * three attempts. After connecting it starts a background thread that appends every incoming chunk
 * to a shared buffer under a lock, and it registers a broadcast receiver. read() polls that buffer
 * until the requested count is present or the timeout passes, while write() goes straight to the
 * socket stream. A failed write, or a disconnect, bond loss or adapter shutdown seen by the
 * receiver, clears the buffer, drops the connected flag and reports the connection-lost code to
 * the error handler. setSettings supplies the address and options and must come before open.
 */
package com.obvonex.drivers.fptr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import com.obvonex.drivers.fptr.settings.DeviceSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BluetoothPort {
    private static final String TAG = "TransportBluetooth";

    /**
     * Guards mData, which the receiver thread fills while read() drains it on the caller's thread.
     */
    private final Object lock = new Object();

    // Error codes
    private static final int EC_CONNECTION_LOST = -21;     // Потеря соединения с устройством

    /**
     * Chosen by the ConnectionType setting; doConnect creates a socket only for these three
     * values, so any other number leaves every connection attempt without a socket.
     */
    private static final int CONNECTION_TYPE_NORMAL     = 1;
    private static final int CONNECTION_TYPE_INSECURE   = 2;
    private static final int CONNECTION_TYPE_REFLECTION = 3;

    /**
     * Milliseconds read() keeps polling for data; the constructor sets 2000.
     */
    private int timeRead;

    private static final int ADAPTER_ENABLE_TIMEOUT = 5000;     // ms

    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Recorded by connectToDevice; pairing requests are auto-confirmed only when the device was
     * already bonded at that moment.
     */
    private int bondStateOnOpening = BluetoothDevice.BOND_NONE;
    private boolean autoEnableBluetooth = true;
    private boolean autoDisableBluetooth = false;
    private int connectionType = CONNECTION_TYPE_NORMAL;

    private String deviceAddr = "";

    private BluetoothAdapter adapter = null;
    private BluetoothSocket socket = null;

    private boolean isOpened = false;
    /**
     * Written by write() and the broadcast receiver and read by callers on other threads, so it is
     * volatile to keep changes visible.
     */
    private volatile boolean isConnected = false;

    /**
     * FIFO of received bytes: ReceiverThread appends at the end and getData removes from the
     * front.
     */
    private List<Byte> mData = new ArrayList<Byte>();

    private ReceiverThread mReceiverThread = null;

    private OutputStream outStream;
    private InputStream inStream;

    private Context mContext = null;

    private IFptr.ErrorHandler mErrorHandler = null;

    /**
     * Pumps the socket input stream into mData until cancelled or until a read fails.
     */
    private class ReceiverThread extends Thread {
        private boolean mCanceled = false;
        private InputStream mInStream;

        public ReceiverThread(InputStream is) {
            mInStream = is;
        }

        /**
         * The flag is checked only at the top of the loop, so a thread blocked in read() ends only
         * when that read returns or throws, as it does once disconnectFromDevice closes the
         * socket.
         */
        public void cancel() {
            mCanceled = true;
        }

        @Override
        public void run() {
            byte[] buf = new byte[1024];

            while (true) {
                try {
                    if (mCanceled)
                        break;

                    if (mInStream == null)
                        continue;

                    int readLength = mInStream.read(buf);

                    // At end of stream read() returns -1, and allocating an array of that size
                    // throws, which the catch below turns into the end of the thread.
                    byte[] result = new byte[readLength];

                    System.arraycopy(buf, 0, result, 0, readLength);

                    addData(result);
                }
                catch (Throwable e) {
                    // Any failure ends the thread silently; the lost link is reported through
                    // write() or the broadcast receiver, not from here.
                    break;
                }
            }
        }
    };

    private void addData(byte []buff) {
        synchronized (lock) {
            for (byte b: buff)
                mData.add(b);
        }
    }

    /**
     * All or nothing: with 3 bytes buffered and size 5 it returns null and removes nothing; with 7
     * buffered it removes and returns the oldest 5.
     */
    private byte []getData(int size) {
        synchronized (lock) {
            if (mData.size() >= size) {
                byte []buff = new byte[size];

                for (int i=0; i<size; ++i) {
                    buff[i] = mData.remove(0);
                }

                return buff;
            }

            return null;
        }
    }

    private void clearData() {
        synchronized (lock) {
            mData.clear();
        }
    }

    /**
     * Uses the system default adapter, which is null on devices without Bluetooth; then open()
     * fails at enableBluetooth.
     */
    BluetoothPort(Context context) {
        adapter = BluetoothAdapter.getDefaultAdapter();

        setTimeouts(2000);

        mContext = context;
    }

    public void destroy() {
        close();
    }

    /**
     * Closes the port if it is still open when the object is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    /**
     * Without a context no receiver is registered and the link state cannot be tracked, so the
     * port is reported as connected.
     */
    public boolean isConnected() {
        if (mContext == null)
            return true;

        return isConnected;
    }

    public boolean isOpened() {
        return isOpened;
    }

    /**
     * Each step that fails returns with isOpened still false, so open can be retried; the receiver
     * is registered only after the socket is connected.
     */
    public void open() {
        if (isOpened())
            return;

        if (!enableBluetooth())
            return;

        if (!connectToDevice())
            return;

        if (mContext != null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

            mContext.registerReceiver(mDisconnectReceiver, filter);
        }

        // Set last so that read and write refuse to work until the socket and receiver are both in
        // place.
        isOpened = true;
    }

    /**
     * The receiver is unregistered and isOpened cleared before the socket is closed, so the
     * disconnect caused by this close is not reported as a lost connection.
     */
    public void close() {
        if (!isOpened())
            return;

        try {
            if (mContext != null)
                mContext.unregisterReceiver(mDisconnectReceiver);
        } catch (Exception e) {
        }

        isOpened = false;

        purge();

        disconnectFromDevice();

        // The adapter is switched off only when AutoDisableBluetooth is set.
        disableBluetooth();
    }

    public void purge() {
        clearData();
    }

    public void setErrorHandler(IFptr.ErrorHandler mErrorHandler) {
        this.mErrorHandler = mErrorHandler;
    }

    /**
     * Flags are on only when their value equals "1", ignoring case; a ConnectionType that does not
     * parse as an integer leaves the previous type in place.
     */
    public void setSettings(String settingsXml) {
        DeviceSettings settings = new DeviceSettings();

        settings.fromXML(settingsXml);

        autoEnableBluetooth = settings.get("AutoEnableBluetooth").equalsIgnoreCase("1");

        autoDisableBluetooth = settings.get("AutoDisableBluetooth").equalsIgnoreCase("1");

        deviceAddr = settings.get("MACAddress");

        try {
            connectionType = Integer.parseInt(settings.get("ConnectionType"));
        } catch (NumberFormatException e) {
            // Что-то не так в файле настроек.
            // Оставляем значение по умолчанию
        }
    }

    /**
     * Passing -1 keeps the current read timeout.
     */
    public void setTimeouts(int timeRead) {
        if (timeRead != -1)
            this.timeRead = timeRead;
    }

    /**
     * Returns exactly size bytes or null. It retries getData continuously until the deadline, so
     * with timeRead 2000 a call started at time t polls until t+2000 ms and then gives up.
     */
    public byte[] read(int size) {
        if (!isOpened())
            return null;

        if (size <= 0)
            return null;

        long maxTime = SystemClock.elapsedRealtime() + timeRead;

        while (SystemClock.elapsedRealtime() <= maxTime) {
            byte []result = getData(size);

            if (result != null)
                return result;
        }

        return null;
    }

    /**
     * Returns data.length on success, 0 when the port is closed or data is null, and -1 when the
     * stream write fails, after the link has been marked lost.
     */
    public int write(byte[] data) {
        if (!isOpened())
            return 0;

        if (data == null)
            return 0;

        try {
            outStream.write(data);
            outStream.flush();

            return data.length;
        } catch (IOException e) {
            e.printStackTrace();

            mData.clear();
            isConnected = false;
            raiseError(EC_CONNECTION_LOST);

            Log.d(TAG, "Connection lost (while write)");

            return -1;
        }
    }

    private void raiseError(int code) {
        if (mErrorHandler != null)
            mErrorHandler.onErrorOccurred(code);
    }

    /**
     * Returns true when the adapter is already on or auto-enable is off; in the second case an
     * adapter that is off makes connectToDevice fail instead.
     */
    private boolean enableBluetooth() {
        if (adapter == null) {
            Log.d(TAG, "No bluetooth adapter present.");
            return false;
        }

        if (adapter.isEnabled() || !autoEnableBluetooth)
            return true;

        waitForBluetoothEnabling();

        if (adapter.isEnabled())
            return true;

        Log.d(TAG, "Cannot enable bluetooth adapter.");

        return false;
    }

    private void disableBluetooth() {
        if ((adapter != null) && adapter.isEnabled()) {
            if (autoDisableBluetooth) {
                adapter.disable();
                Log.d(TAG, "Disabling bluetooth adapter.");
            }
        }
    }

    /**
     * If the enable request is refused it returns at once; otherwise it polls every 100 ms for up
     * to 5000 ms. An interrupt also ends the wait, and the caller rechecks isEnabled in every
     * case.
     */
    private void waitForBluetoothEnabling() {
        if (!adapter.enable())
            return;

        long maxTime = SystemClock.elapsedRealtime() + ADAPTER_ENABLE_TIMEOUT;

        while (SystemClock.elapsedRealtime() <= maxTime) {
            if (adapter.isEnabled())
                return;

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Used only to turn a bond state into readable log text.
     */
    private String bondState(int state) {
        switch (state) {
            case BluetoothDevice.BOND_NONE: return "NONE";
            case BluetoothDevice.BOND_BONDING: return "BONDING";
            case BluetoothDevice.BOND_BONDED: return "BONDED";
            default: return "???";
        }
    }

    /**
     * Requires an enabled adapter, a valid address after upper-casing and a device that is already
     * bonded; no pairing is started here. On success the streams are set, the receiver thread is
     * running and isConnected is true.
     */
    private boolean connectToDevice() {
        if ((adapter == null) || (!adapter.isEnabled()))
            return false;

        if (deviceAddr == null)
            return false;

        if (!BluetoothAdapter.checkBluetoothAddress(deviceAddr.toUpperCase(Locale.getDefault()))) {
            Log.d(TAG, String.format("Invalid MAC <%s>", deviceAddr.toUpperCase(Locale.getDefault())));
            return false;
        }

        Log.d(TAG, String.format("Getting remote bluetooth device for MAC <%s>", deviceAddr.toUpperCase(Locale.getDefault())));

        BluetoothDevice device = null;

        try {
            device = adapter.getRemoteDevice(deviceAddr.toUpperCase(Locale.getDefault()));
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Cannot get remote device.");
            e.printStackTrace();
        }

        if (device == null)
            return false;

        adapter.cancelDiscovery();

        bondStateOnOpening = device.getBondState();

        if (bondStateOnOpening != BluetoothDevice.BOND_BONDED)
            return false;

        // Three attempts with a one-second pause after each failure, the last one included; socket
        // ends up null if all of them fail.
        final int connectCount = 3;

        for (int j = 0; j < connectCount; j++) {
            if ((socket = doConnect(device)) != null)
                break;

            sleep(1000);
        }

        if (socket == null)
            return false;

        // If either stream cannot be obtained, the socket is closed and cleared so that no
        // half-open state remains.
        try {
            inStream = socket.getInputStream();
            outStream = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();

            try {
                socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            socket = null;

            return false;
        }

        // The reader thread starts before isConnected is set, so bytes arriving right after the
        // connect are already buffered.
        mReceiverThread = new ReceiverThread(inStream);
        mReceiverThread.start();

        isConnected = true;
        return true;
    }

    /**
     * The insecure and channel-1 variants are created through reflection, and any reflection
     * failure is logged and yields null. A socket whose connect() fails is closed, so the result
     * is either a connected socket or null.
     */
    private BluetoothSocket doConnect(BluetoothDevice device) {
        Log.d(TAG, "Creating bluetooth socket...");

        BluetoothSocket res = null;

        try {
            if (connectionType == CONNECTION_TYPE_INSECURE) {
                Log.d(TAG, "... using insecure socket");

                try {
                    Method m = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
                    res = (BluetoothSocket) m.invoke(device, MY_UUID);
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } else if (connectionType == CONNECTION_TYPE_REFLECTION) {
                Log.d(TAG, "... using creating socket directly");

                try {
                    Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                    res = (BluetoothSocket) m.invoke(device, 1);
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } else if (connectionType == CONNECTION_TYPE_NORMAL)  {
                Log.d(TAG, "... using secure version");
                res = device.createRfcommSocketToServiceRecord(MY_UUID);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        if (res == null)
            return null;

        try {
            Log.d(TAG, "Connecting to remote bluetooth device.");
            res.connect();
        } catch (IOException e) {
            Log.d(TAG, "Cannot connect to remote device.");

            e.printStackTrace();

            try {
                res.close();
            } catch (IOException e1) {
                // empty
            }

            return null;
        }

        Log.d(TAG, "Connection to remote device established.");

        return res;
    }

    /**
     * The thread is cancelled before the socket is closed, so the read it is blocked in throws and
     * the thread exits. The method then waits one more second before returning.
     */
    private void disconnectFromDevice() {
        Log.d(TAG, "Disconnecting from device.");

        if (mReceiverThread != null) {
            mReceiverThread.cancel();
            mReceiverThread = null;
        }

        inStream = null;
        outStream = null;

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // empty
            }

            socket = null;
        }

        isConnected = false;

        sleep(1000);
    }

    private void sleep(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            // empty
        }
    }

    /**
     * Apart from adapter state changes, each event is acted on only when it concerns the
     * configured address.
     */
    private final BroadcastReceiver mDisconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d(TAG, intent.getAction());

            // Confirms the pairing prompt for the configured device through reflection, but only
            // if that device was bonded when the port was opened.
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                if (bondStateOnOpening != BluetoothDevice.BOND_BONDED)
                    return;

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device == null)
                    return;

                if (!device.getAddress().equals(deviceAddr))
                    return;

                try {
                    Log.d(TAG, BluetoothPort.this.toString() + " " + action);

                    Method m = device.getClass().getMethod("setPairingConfirmation", boolean.class);
                    m.invoke(device, true);
                } catch (Exception e){
                    e.printStackTrace();
                }

                return;
            }

            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
                || BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device == null)
                    return;

                if (!device.getAddress().equals(deviceAddr))
                    return;

                // Skipped when the port is closed or the loss was already reported, so each loss
                // raises the error at most once.
                if (!isOpened() || !isConnected)
                    return;

                Log.d(TAG, BluetoothPort.this.toString() + " " + action);

                mData.clear();
                isConnected = false;
                raiseError(EC_CONNECTION_LOST);

                Log.d(TAG, "Connection lost (disconnected)");

                return;
            }

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device == null)
                    return;

                if (!device.getAddress().equals(deviceAddr))
                    return;

                if (!isOpened() || !isConnected)
                    return;

                Log.d(TAG, BluetoothPort.this.toString() + " " + action);

                int bondState = device.getBondState();

                Log.d(TAG, String.format("Bond state of <%s> changed to %s", deviceAddr, bondState(bondState)));

                // A change that leaves the device bonded does not affect the link.
                if (bondState == BluetoothDevice.BOND_BONDED)
                    return;

                mData.clear();
                isConnected = false;
                raiseError(EC_CONNECTION_LOST);

                Log.d(TAG, "Connection lost (bond losted)");

                return;
            }

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // This event carries no device, so the adapter switching off or turning off counts
                // as a lost link for any open connection.
                int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);

                if (state != BluetoothAdapter.STATE_OFF
                    && state != BluetoothAdapter.STATE_TURNING_OFF)
                    return;

                if (!isOpened() || !isConnected)
                    return;

                Log.d(TAG, BluetoothPort.this.toString() + " " + action);

                mData.clear();
                isConnected = false;
                raiseError(EC_CONNECTION_LOST);

                Log.d(TAG, "Connection lost (adapter disabled)");

                return;
            }
        }
    };
}
