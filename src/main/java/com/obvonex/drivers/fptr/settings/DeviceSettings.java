package com.obvonex.drivers.fptr.settings;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Device settings of the printer driver: a flat map of string keys to string values, passed on
 * as XML: &lt;settings&gt;&lt;value name="Key"&gt;text&lt;/value&gt;...&lt;/settings&gt;.
 */
public class DeviceSettings {

	private final Map<String, String> map = new LinkedHashMap<String, String>();

	/** Starts with the Bluetooth defaults BluetoothPort reads: auto-enable on, auto-disable off, secure socket. */
	public DeviceSettings() {
		map.put("AutoEnableBluetooth", "1");
		map.put("AutoDisableBluetooth", "0");
		map.put("ConnectionType", "1");
	}

	/** The value, or null when the key is not set. */
	public String get(String key) {
		return map.get(key);
	}

	/** Sets or replaces a value; a null value is left out of toXML. */
	public void add(String key, String value) {
		map.put(key, value);
	}

	/** Adds the values of the XML toXML writes; null or empty text adds nothing. */
	public void fromXML(String xml) {
		if (xml == null || xml.length() == 0)
			return;
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(xml));
			int event;
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("value"))
					map.put(parser.getAttributeValue(null, "name"), parser.nextText());
			}
		} catch (Exception e) {
			Log.d("DeviceSettings", "Cannot read settings: " + e);
		}
	}

	public String toXML() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null);
			serializer.startTag(null, "settings");
			for (Map.Entry<String, String> e : map.entrySet()) {
				if (e.getKey() == null || e.getValue() == null)
					continue;
				serializer.startTag(null, "value");
				serializer.attribute(null, "name", e.getKey());
				serializer.text(e.getValue());
				serializer.endTag(null, "value");
			}
			serializer.endTag(null, "settings");
			serializer.endDocument();
		} catch (Exception e) {
			Log.d("DeviceSettings", "Cannot write settings: " + e);
		}
		return writer.toString();
	}
}
