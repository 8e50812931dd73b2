// Stand-in for the PC exchange program the app talks to over TCP (app.banks.SocketClient + OrderUploadTask);
// that program is not available. It speaks the same line protocol:
//   optional "LOGIN:<user>" + "<password>"  -> answers "OK" (or "ERROR" when a user/password was set and differs)
//   "CODES" + document lines ("code\tqty\tprice", "##\t..." item headers) until the client closes
//           -> the lines are stored in <folder>/codes.txt
//   "GOODS" -> answers "BEGIN", the records of the Vvs-format file <folder>/goods.txt (its
//           "Vvs data for exchange[,charset]" header is not sent), then "END"
// Start: java -cp <classes> com.teltaria.vvsorders.exchange.ExchangeServer <port> <folder> [user password]
package com.teltaria.vvsorders.exchange;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ExchangeServer implements Runnable {
    public static final String CODES_FILE = "codes.txt";
    public static final String GOODS_FILE = "goods.txt";
    private static final String HEADER = "Vvs data for exchange";

    private final ServerSocket serverSocket;
    private final File folder;
    private final String user;
    private final String password;

    public ExchangeServer(int port, File folder, String user, String password) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.folder = folder;
        this.user = user;
        this.password = password;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public Thread start() {
        Thread t = new Thread(this, "exchange-server");
        t.setDaemon(true);
        t.start();
        return t;
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }, "exchange-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) System.out.println("accept: " + e.getMessage());
            }
        }
    }

    void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            if (line != null && line.startsWith("LOGIN:")) {
                String login = line.substring(6);
                String pass = in.readLine();
                boolean ok = user == null || (user.equals(login) && String.valueOf(password).equals(pass));
                out.println(ok ? "OK" : "ERROR");
                out.flush();
                if (!ok) return;
                line = in.readLine();
            }
            if (line == null) return;
            System.out.println("command: " + line);
            if (line.equalsIgnoreCase("CODES")) {
                List<String> lines = new ArrayList<String>();
                while ((line = in.readLine()) != null) lines.add(line);
                File tmp = new File(folder, CODES_FILE + ".tmp");
                PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8));
                for (String s : lines) w.print(s + "\r\n");
                w.close();
                File codes = new File(folder, CODES_FILE);
                codes.delete();
                tmp.renameTo(codes);
                System.out.println("stored " + lines.size() + " lines in " + codes);
            } else if (line.equalsIgnoreCase("GOODS")) {
                out.println("BEGIN");
                for (String s : readGoods()) out.println(s);
                out.println("END");
                out.flush();
                while (in.readLine() != null) { } // the client closes
            } else {
                System.out.println("unknown command: " + line);
            }
        } catch (IOException e) {
            System.out.println("client: " + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    // The records of goods.txt, without its header line (read in the header's charset, UTF-8 by default).
    List<String> readGoods() throws IOException {
        List<String> lines = new ArrayList<String>();
        File file = new File(folder, GOODS_FILE);
        if (!file.exists()) return lines;
        Charset charset = StandardCharsets.UTF_8;
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1));
        String first = r.readLine();
        r.close();
        if (first != null && first.startsWith(HEADER) && first.length() > HEADER.length() + 1
                && first.charAt(HEADER.length()) == ',') {
            charset = Charset.forName(first.substring(HEADER.length() + 1).trim());
        }
        r = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
        String line;
        boolean firstLine = true;
        while ((line = r.readLine()) != null) {
            if (firstLine && line.startsWith(HEADER)) {
                firstLine = false;
                continue;
            }
            firstLine = false;
            lines.add(line);
        }
        r.close();
        return lines;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.out.println("usage: ExchangeServer <port> <folder> [user password]");
            return;
        }
        File folder = new File(args[1]);
        folder.mkdirs();
        ExchangeServer server = new ExchangeServer(Integer.parseInt(args[0]), folder,
                args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : "");
        System.out.println("Exchange server on 127.0.0.1:" + server.getPort() + ", folder " + folder.getAbsolutePath());
        server.run();
    }
}
