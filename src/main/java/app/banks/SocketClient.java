/*
 * Gives WebView scripts a line-based TCP client: connect opens the socket with a three-second
 * timeout and an optional login exchange, write sends one line, read returns one, and close or the
 * half-close methods end it. One socket, writer and reader are shared by all calls on an instance,
 * and connect first closes any previous connection. Failures mostly come back as false or an empty
 * string instead of exceptions.
 */
package app.banks;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;

import com.teltaria.vvsorders.VvsApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class SocketClient {
    Socket socket;
    PrintWriter writer;
    BufferedReader reader;
    OutputStream output;

    public SocketClient() {
    }

    @JavascriptInterface
    public boolean connect(String ip, int port, String username, String password) {

        close();
        try {
            InetAddress serverAddr = InetAddress.getByName(ip);


            socket = new Socket();
            SocketAddress sockaddr = new InetSocketAddress(serverAddr,port);
            // Создаём соединение с указанным сервером и портом
            socket.connect(sockaddr, 3000); //3 second connection timeout

            output = socket.getOutputStream();
            //Create PrintWriter object for sending messages to server
            writer = new PrintWriter(output);

            //Create BufferedReader object for receiving messages from server
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            // With a username, sends "LOGIN:" plus the name and then the password as two lines,
            // and requires a one-line reply of OK in any case; any other reply or end of stream
            // closes the socket and fails.
            if (username!=null && username.length()>0) {

                writer.println("LOGIN:" + username);
                writer.flush();
                writer.println(password);
                writer.flush();

                String answer = reader.readLine();
                if (answer == null || !answer.equalsIgnoreCase("OK")) {
                    socket.shutdownInput();
                    socket.shutdownOutput();
                    socket.close();
                    return false;
                }
            }
            return true;
        } catch (UnknownHostException e1) {
            System.out.println(e1.getMessage());
        } catch (IOException e1) {
            System.out.println(e1.getMessage());
            try {
                socket.close();
            } catch (IOException e2) {
                System.out.println(e2.getMessage());
            }
        }

        return false;
    }
    @JavascriptInterface
    public boolean connect() {
        // получаем настройки

        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(VvsApplication.getAppContext());

        // Fallbacks apply only to missing keys; the port is stored as text, so a non-numeric value
        // throws NumberFormatException from here.
        final String ip = prefs.getString("IP", "192.168.1.3");
        final int port = Integer.parseInt(prefs.getString("Port", "1024"));
        final String username = prefs.getString("Login", "");
        final String password = prefs.getString("Password", "");


        return connect(ip, port, username, password);
    }

    @JavascriptInterface
    public boolean write(String s) {
        if (!isconnect())
            return false;

        if (writer == null)
            return false;

        try {
            writer.println(s);
            writer.flush();
       } catch (Exception e) {
           e.printStackTrace();
           return false;
       }

        // PrintWriter keeps write errors to itself
        return !writer.checkError();
    }

    @JavascriptInterface
    public void close() {
        // Only directions not already shut are shut down, because a second shutdown of the same
        // direction throws; this matters after closeinput or closeoutput.
        if (!isconnect())
            return;

        try {
            if (!socket.isInputShutdown())
                socket.shutdownInput();
            if (!socket.isOutputShutdown())
                socket.shutdownOutput();
            socket.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Half-closes the output so the server sees end of stream while replies can still be read.
     */
    @JavascriptInterface
    public void closeoutput() {
        if (!isconnect())
            return;

        if (writer == null)
            return;

        try {
            socket.shutdownOutput();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void closeinput() {
        if (!isconnect())
            return;

        if (writer == null)
            return;

        try {
            socket.shutdownInput();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Blocks for the next line and returns it without its terminator; an empty string when input
     * is shut, nothing is connected or reading fails, and null once the server closes the stream.
     */
    @JavascriptInterface
    public String read() {
        if (socket!=null && socket.isInputShutdown())
            return "";

        if (!isconnect())
            return "";

        if (reader == null)
            return "";

        try {
            return reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();;
        }

        return "";
    }

    @JavascriptInterface
    public boolean isconnect() {
        // Socket.isConnected stays true after close, so the isClosed test is what marks a closed
        // socket; a peer that has closed its side still counts as connected.
        return (socket != null) && socket.isConnected() && !socket.isClosed();
    }


}
