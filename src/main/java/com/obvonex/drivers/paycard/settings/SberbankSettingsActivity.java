/*
 * Edits a device's connection settings: a port choice between TCP/IP and USB, and a device row
 * whose address is picked in a child screen. Settings arrive as XML in the EXTRA_SETTINGS extra
 * and are loaded into a DeviceSettings map. createOptionsAdapter turns them into two list rows,
 * and getResultData writes the rows back when the user presses back or the state is saved.
 * Clicking the device row starts a TCP or USB picker for a result, and onActivityResult copies the
 * picked address into that same row object, so getResultData sees it.
 */
package com.obvonex.drivers.paycard.settings;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class SberbankSettingsActivity extends ListActivity {
    /**
     * One key carries the XML this screen receives, the XML it returns and the XML it saves, so
     * the caller and the state bundle share one format.
     */
    public static final String EXTRA_SETTINGS = "EXTRA_SETTINGS";

    private List<OptionItem> options = null;
    private DeviceSettings settings = new DeviceSettings();
    private OptionItemArrayAdapter optionsAdapter;
    /**
     * Request code for the device picker; onActivityResult ignores results with any other code.
     */
    private static final int RESULT_DEVICE = 1;

    private    OptionItemSpinner spinnerPort;

    /**
     * Position of the device row last clicked. onActivityResult reads the row at this index, so
     * onListItemClick must set it before a picker result arrives.
     */
    private int selectDeviceIndex = 0;

    /**
     * Builds the rows from the current settings map, so onCreate must load settings before calling
     * it; the port spinner comes first, then the device row.
     */
    private void createOptionsAdapter() {
        options = new ArrayList<OptionItem>();

        // Port
        String[] portValues = {"TCP/IP", "USB"};
        // These stored strings, not the display labels above, are what every port check in this
        // class compares against.
        String[] portNames = {"TCPIP", "USB"};
        spinnerPort = new OptionItemSpinner("Port", "Порт", "Способ связи");
        spinnerPort.setValues(portValues, portNames);
        spinnerPort.setPrompt("Выберите порт");
        spinnerPort.setValueAsString(settings.get("Port"));
        options.add(spinnerPort);

        // Device
        OptionItemDevice itemDevice = new OptionItemDevice("MACAddress", "Устройство", "");
        // The saved address is shown in the same form getResultData parses back: host:port for
        // TCP/IP, or vendor and product ids as four hex digits each for USB.
        String port = settings.get("Port");
        if (port!= null) {
            if (port.equals("TCPIP")) {
                itemDevice.setDeviceAddr(settings.get("IPAddress") + ":" + settings.get("IPPort"));
                itemDevice.setDeviceName(settings.get("DeviceName"));
            }
            else if (port.equals("USB")) {

                try {
                    // Vid and Pid are stored in decimal and shown in hex, so a stored Vid of 1027
                    // displays as 0403. A missing or non-numeric value clears the address and
                    // leaves the name unset.
                    int vid = Integer.parseInt(settings.get("Vid"));
                    int pid = Integer.parseInt(settings.get("Pid"));
                    itemDevice.setDeviceAddr(String.format("%04X:%04X", vid, pid));
                    itemDevice.setDeviceName(settings.get("DeviceName"));
                } catch (NumberFormatException e) {
                    itemDevice.setDeviceAddr("");
                }
            }
        }
        else {
            itemDevice.setDeviceAddr("");
            itemDevice.setDeviceName("Не выбрано");
        }
        options.add(itemDevice);
    }

    /**
     * Lays the rows' values over the loaded settings map and returns it as XML, or null if the
     * rows were never built; keys not touched here keep their loaded values.
     */
    private String getResultData() {
        if (options == null) {
            return null;
        }

        for (int j = 0; j < options.size(); j++) {
            OptionItem item = options.get(j);
            // Ordinary rows are stored under their own name; only the device row is split into
            // several keys.
            if(item.type != OptionItem.itemType.itDevice) {
                settings.add(item.getName(), item.getValueAsString());
            } else{


                OptionItemDevice itemDevice = (OptionItemDevice) item;



                // The spinner's current value, not the saved Port, decides how the address is
                // split.
                String port = spinnerPort.getValueAsString();
                if (port.equals("TCPIP")) {
                    String []addr_port = itemDevice.getDeviceAddr().split(":");
                    if (addr_port.length == 2) {
                        settings.add("IPAddress", addr_port[0]);
                        settings.add("IPPort", addr_port[1]);
                    }
                }
                else {
                    String []addr_port = itemDevice.getDeviceAddr().split(":");
                    if (addr_port.length == 2) {
                        try {
                            // Both halves are read as hexadecimal and stored in decimal, the
                            // reverse of createOptionsAdapter's formatting: 0403 is stored as
                            // 1027.
                            settings.add("Vid", String.valueOf(Integer.parseInt(addr_port[0], 16)));
                            settings.add("Pid", String.valueOf(Integer.parseInt(addr_port[1], 16)));
                        }catch (Exception e){
                        }
                    }
                }
                settings.add("DeviceName", itemDevice.getDeviceName());
            }
        }

        return settings.toXML();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode - to mach request code
        if (requestCode == RESULT_DEVICE) {
            // If everything is fine
            if (resultCode == RESULT_OK) {
                // The row object is updated in place and the adapter is then notified, so the list
                // redraws and a later getResultData reads the picked values.
                OptionItemDevice itemDevice = (OptionItemDevice)options.get(selectDeviceIndex);
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // The reply is read according to the port selected now; for TCP/IP the name is
                    // cleared because that picker returns only an address and a port.
                    if (spinnerPort.getValueAsString().equals("USB")) {
                        itemDevice.setDeviceAddr(extras.getString(USBSearchActivity.EXTRA_VID) + ":" + extras.getString(USBSearchActivity.EXTRA_PID));
                        itemDevice.setDeviceName(extras.getString(USBSearchActivity.EXTRA_NAME));
                    } else if (spinnerPort.getValueAsString().equals("TCPIP")) {
                        itemDevice.setDeviceAddr(extras.getString(TCPSettingsActivity.EXTRA_DEVICE_ADDRESS) + ":" + extras.getString(TCPSettingsActivity.EXTRA_DEVICE_PORT));
                        itemDevice.setDeviceName("");
                    }
                }
                // Notify to get data change
                optionsAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SETTINGS, getResultData());
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onCreate after recreation, with the rows' current values.
        outState.putString(EXTRA_SETTINGS, getResultData());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(res.get(this, "paycard_pull_in_from_right", "anim"), res.get(this, "paycard_hold", "anim"));

        // Set xml layout
        setContentView(res.get(this,"paycard_sberbank_settings_layout", "layout"));

        // After recreation the saved bundle takes precedence over the launch intent; both carry
        // the XML under EXTRA_SETTINGS.
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (extras != null) {
            settings.fromXML(extras.getString(EXTRA_SETTINGS));
        }

        // Create settings option adapter
        createOptionsAdapter();

        // Set list Adapter
        optionsAdapter = new OptionItemArrayAdapter(this, options);
        setListAdapter(optionsAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (l == getListView()) {
            OptionItem item = options.get(position);

            // Only the device row starts anything; clicks on other rows fall through the switch.
            switch (item.type) {
                case itDevice:
                    selectDeviceIndex = position;
                    Intent intent;
                    // The picker is chosen by the spinner's current value. The TCP/IP picker is
                    // prefilled from the settings map, which keeps the loaded values until
                    // getResultData runs.
                    String port = spinnerPort.getValueAsString();
                    switch (port) {
                        case "TCPIP":
                            intent = new Intent(this, TCPSettingsActivity.class);
                            intent.putExtra(TCPSettingsActivity.EXTRA_DEVICE_ADDRESS, settings.get("IPAddress"));
                            intent.putExtra(TCPSettingsActivity.EXTRA_DEVICE_PORT, settings.get("IPPort"));
                            break;
                        case "USB":
                            intent = new Intent(this, USBSearchActivity.class);
                            break;
                        default:
                            return;
                    }
                    startActivityForResult(intent, RESULT_DEVICE);
                    break;
            }
        }
    }
}
