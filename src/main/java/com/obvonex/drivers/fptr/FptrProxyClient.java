/*
 * Sends remote method calls to an agent over TCP and returns the reply as a map from names to
 * values. Each call is written as an XML method element with typed param children, and the reply
 * is read back in the same format. Every message in both directions is framed as a 4-byte
 * big-endian length followed by the XML bytes. connect must succeed before call, because call uses
 * the streams it opens. call wraps I/O failures in ConnectionLostException and rethrows every
 * exception undeclared through sneakyThrow.
 */
package com.obvonex.drivers.fptr;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class FptrProxyClient {
    private Socket mTcpSocket;
    private InputStream mReader;
    private OutputStream mWriter;
    private boolean mConnected = false;

    /**
     * Type codes are i, f, b, s and array; a value of any other type produces a param with a name
     * but no type or text. For example, the map {x=5} becomes one param element named x with type
     * i and text 5, and params appear in the map's key order.
     */
    private String methodToXml(String name, Map<String, Object> params) throws
            ParseDataException {
        XmlSerializer serializer = Xml.newSerializer();
        String result;
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);

            serializer.startTag(null, "method");

            serializer.attribute(null, "name", name);

            for (String key: params.keySet()) {
                serializer.startTag(null, "param");

                serializer.attribute(null, "name", key);

                Object value = params.get(key);
                if (value instanceof Integer) {
                    serializer.attribute(null, "type", "i");
                    result = String.valueOf(value);
                    serializer.text(result);
                }
                else if (value instanceof Double) {
                    serializer.attribute(null, "type", "f");
                    result = String.valueOf(value);
                    serializer.text(result);
                }
                else if (value instanceof Boolean) {
                    serializer.attribute(null, "type", "b");
                    result = String.valueOf(value);
                    serializer.text(result);
                }
                else if (value instanceof String) {
                    serializer.attribute(null, "type", "s");
                    result = (String) value;
                    serializer.text(result);
                }
                else if (value instanceof Integer[]) {
                    String valueStr = "";
                    for (int i=0; i < ((Integer[]) value).length; i++) {
                        valueStr+=((Integer[]) value)[i];
                        valueStr+=":";
                    }
                    result = valueStr.substring(0,valueStr.length()-1);
                    serializer.attribute(null, "type", "array");
                    serializer.text(result);
                }

                serializer.endTag(null, "param");
            }

            serializer.endTag(null, "method");

            serializer.flush();
        } catch (Exception e) {
            throw new ParseDataException(e);
        }

        // The XML declaration is prepended by hand, because the serializer is never asked to start
        // a document.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + writer.toString();
    }

    /**
     * Expects a method root followed by param elements, and stops at the first tag that is not a
     * start tag; the method name attribute is not read. A param with an unrecognised type is never
     * advanced past, so the END_TAG check fails and the reply becomes a ParseDataException.
     */
    private Map<String, Object> xmlToParams(String xml) throws ParseDataException {
        Map<String, Object> result = new HashMap<String, Object>();

        XmlPullParserFactory factory;
        XmlPullParser parser;

        try {
            factory = XmlPullParserFactory.newInstance();

            parser = factory.newPullParser();

            parser.setInput(new StringReader(xml));

            parser.nextTag();

            parser.require(XmlPullParser.START_TAG, null, "method");

            while (parser.nextTag() == XmlPullParser.START_TAG) {
                parser.require(XmlPullParser.START_TAG, null, "param");
                String typeAttr = parser.getAttributeValue(null, "type");
                String nameAttr = parser.getAttributeValue(null, "name");

                if (typeAttr.equals("i")) {
                    result.put(nameAttr, Integer.parseInt(parser.nextText()));
                }
                else if (typeAttr.equals("f")) {
                    result.put(nameAttr, Double.parseDouble(parser.nextText()));
                }
                else if (typeAttr.equals("b")) {
                    result.put(nameAttr, Boolean.parseBoolean(parser.nextText()));
                }
                else if (typeAttr.equals("s")) {
                    result.put(nameAttr, parser.nextText());
                }
                else if (typeAttr.equals("array")) {
                    String[] parts = parser.nextText().split(":");
                    // Builds a three-element array from the first three colon-separated numbers.
                    Integer [] values = {Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
                    result.put(nameAttr, values);
                }

                parser.require(XmlPullParser.END_TAG, null, "param");
            }
        } catch (XmlPullParserException e) {
            throw new ParseDataException(e);
        } catch (IOException e) {
            throw new ParseDataException(e);
        }

        return result;
    }

    public Map<String, Object> call(String name, Map<String, Object> params) {
        try {
            String request = methodToXml(name, params);

            try {
                // Discards any bytes already waiting, so leftovers from an earlier exchange are
                // not read as this reply.
                mReader.skip(mReader.available());

                byte[] buffer = request.getBytes("UTF-8");

                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

                // A 120-byte request, for example, is preceded by the bytes 00 00 00 78.
                byteStream.write(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(buffer.length).array());

                byteStream.write(buffer);

                mWriter.write(byteStream.toByteArray());

                byte[] lengthBuff = new byte[4];
                // A reply that ends before a full 4-byte length header counts as a lost
                // connection.
                if (mReader.read(lengthBuff) != 4)
                    throw new ConnectionLostException();

                int length = ByteBuffer.wrap(lengthBuff).order(ByteOrder.BIG_ENDIAN).getInt();

                if (length < 0)
                    throw new ParseDataException();

                ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];

                int remaining = length;
                // Reads up to 8192 bytes at a time until the declared length is consumed; if the
                // stream ends early, the connection is treated as lost.
                while (remaining > 0) {
                    int bytesRead = mReader.read(chunk, 0, Math.min(chunk.length, remaining));
                    if (bytesRead <= 0)
                        throw new ConnectionLostException();

                    responseStream.write(chunk, 0, bytesRead);
                    remaining -= bytesRead;
                }

                // Decoded with the platform default charset.
                String response = new String(responseStream.toByteArray());

                return xmlToParams(response);
            } catch (IOException e) {
                throw new ConnectionLostException(e);
            }
        } catch (Throwable e) {
            // Rethrows without wrapping, so callers receive ParseDataException,
            // ConnectionLostException or runtime errors even though none is declared.
            throw sneakyThrow(e);
        }
    }

    /**
     * The 5000 ms timeout covers only connecting; afterwards reads may block for up to 60 s, and a
     * read that times out fails with an IOException that call turns into ConnectionLostException.
     */
    public boolean connect(String agentAddr, int agentPort) {
        try {
            mTcpSocket = new Socket();
            mTcpSocket.setSoTimeout(5000);
            mTcpSocket.connect(new InetSocketAddress(agentAddr, agentPort), 5000);
            mTcpSocket.setSoTimeout(60000);

            mReader = mTcpSocket.getInputStream();
            mWriter = mTcpSocket.getOutputStream();

            mConnected = true;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Closes the socket if one exists and clears the flag; the stream fields keep their old
     * references.
     */
    public void disconnect()
    {
        if (mTcpSocket != null)
        {
            try {
                mTcpSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        mConnected = false;
        mTcpSocket = null;
    }

    public boolean isConnected() {
        return mConnected;
    }

    // Rethrows any exception, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
