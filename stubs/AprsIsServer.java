// Stand-in for an APRS-IS server, which can't be reached here; not part of the jar. Run it as
// `java stubs/AprsIsServer.java PORT`. It listens on this machine's loopback address, greets
// each client with a comment line, prints the client's login line and answers it unverified,
// then relays every line read from standard input to every logged-in client. A comment line
// goes out every 20 seconds as a keepalive: the applet drops a feed silent for 30 seconds.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class AprsIsServer {
    static final String NAME = "STANDIN";
    static final List<Writer> clients = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50,
                InetAddress.getLoopbackAddress());
        System.out.println("# " + NAME + " listening on " + server.getLocalSocketAddress());
        // The accepting thread keeps the server up after standard input ends.
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> logIn(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                send("# " + NAME + " " + new Date());
            }
        }, 20000, 20000);
        BufferedReader in = new BufferedReader(
                new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine())
            send(line);
    }

    static void logIn(Socket client) {
        try {
            Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
            write(out, "# " + NAME + " APRS-IS stand-in");
            String login = new BufferedReader(new InputStreamReader(client.getInputStream(),
                    StandardCharsets.UTF_8)).readLine();
            if (login == null) {
                client.close();
                return;
            }
            System.out.println(login);
            String[] words = login.split(" ");
            // Every login gets "unverified" whatever its passcode, unlike a real APRS-IS server,
            // which verifies a valid one.
            write(out, "# logresp " + (words.length > 1 ? words[1] : "") + " unverified, server "
                    + NAME);
            clients.add(out);
        } catch (IOException e) {
            System.out.println("# client lost: " + e);
        }
    }

    static void send(String line) {
        for (Writer out : clients) {
            try {
                write(out, line);
            } catch (IOException e) {
                clients.remove(out);
            }
        }
    }

    static void write(Writer out, String line) throws IOException {
        synchronized (out) {
            out.write(line + "\r\n");
            out.flush();
        }
    }
}
