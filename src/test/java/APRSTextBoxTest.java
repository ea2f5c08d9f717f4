/*
 * Tests the applet end to end by playing both its browser host and its APRS-IS server. Each test
 * fills page parameters, then starts the applet against a dynamic proxy that answers its stub and
 * context calls. The test accepts the applet's socket on a loopback server and writes feed lines
 * to it. The applet's receive thread updates the text box and status line asynchronously, so
 * assertions poll them. openServer runs first so dataFile can name the fresh port, and close shuts
 * the sockets before joining the receive thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Plays the applet's host (page parameters, document base, status line) and its APRS-IS server. */
public class APRSTextBoxTest {
    /**
     * Expected first line from the applet; tests compare it with CRLF appended, and a serverCmd
     * parameter is appended after one space.
     */
    private static final String LOGIN = "user j7f000001 pass -1 vers APRSTextBox 1.6.1b02";
    private final Map<String, String> params = new HashMap<>();
    /**
     * A copy-on-write list, because showStatus is called from the receive thread while the test
     * thread reads the list.
     */
    private final List<String> status = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private APRSTextBox applet;
    private Socket client;

    @Before
    public void openServer() throws Exception {
        // Port 0 lets the system choose a free port so runs don't collide; the 5 second timeout
        // makes accept throw rather than hang when the applet never connects.
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        params.put("dataFile", server.getLocalPort() + ":127.0.0.1");
    }

    /** Closing the connections ends the receive thread: stopping it at a random point could
     * leave a JDK class uninitialised for the tests after. */
    @After
    public void close() throws Exception {
        // The client is closed first so the receive thread sees the end of its stream and can
        // finish within the bounded join below.
        if (client != null)
            client.close();
        server.close();
        if (applet != null)
            applet.theReceiver.join(5000);
    }

    private APRSTextBox start() throws Exception {
        applet = new APRSTextBox();
        // One proxy implements both interfaces; getAppletContext returns the proxy itself, so
        // showStatus calls land in the status list. Any other method returns null.
        Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameter": return params.get(args[0]);
                        case "getDocumentBase": return new URL("http://127.0.0.1/");
                        case "getAppletContext": return proxy;
                        case "showStatus": status.add((String) args[0]); return null;
                        default: return null;
                    }
                });
        applet.setStub((AppletStub) host);
        // Only init is called; the tests rely on it to lay out the form, connect and start
        // theReceiver.
        applet.init();
        return applet;
    }

    /** Starts the applet, accepts its connection and reads its login line. */
    private String connect() throws Exception {
        start();
        client = server.accept();
        return readLine(client.getInputStream());
    }

    private static String readLine(InputStream in) throws Exception {
        StringBuilder line = new StringBuilder();
        // Reads one byte at a time up to and including the newline, so the result keeps its
        // "\r\n"; at end of stream it returns whatever was read.
        for (int c = in.read(); c >= 0; c = in.read()) {
            line.append((char) c);
            if (c == '\n')
                break;
        }
        return line.toString();
    }

    private void send(String... lines) throws Exception {
        OutputStream out = client.getOutputStream();
        for (String line : lines)
            out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Polls every 20 ms for up to 5 seconds, then asserts once more so a condition met right at
     * the deadline still passes.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    private void waitForText(String text) throws Exception {
        waitFor(() -> applet.textbox.getText().equals(text));
    }

    @Test
    public void startLaysOutTheFormPrintsTheCopyrightAndConnects() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            start();
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains("Copyright \u00a9 2014 - Sam Sample XX0XX - APRSTextBox 1.6.1b02"));
        assertEquals("Pause (10 seconds)", applet.pauseBtn.getLabel());
        assertEquals(applet, applet.textbox.getParent());
        // Accepting the connection gives close a client socket to shut.
        client = server.accept();
        assertTrue(applet.theReceiver.isAlive());
    }

    @Test
    public void logsInWithTheHostAddress() throws Exception {
        assertEquals(LOGIN + "\r\n", connect());
    }

    @Test
    public void serverCmdIsAppendedAndLoginFalseSendsNothing() throws Exception {
        params.put("serverCmd", "filter r/1/2/3");
        assertEquals(LOGIN + " filter r/1/2/3\r\n", connect());
        client.close();
        // On the second start with login false, the server comment reaches the text box, yet no
        // byte waits on the socket, showing no login line was written.
        params.put("login", "false");
        start();
        client = server.accept();
        send("# server");
        waitForText("# server\n");
        assertEquals(0, client.getInputStream().available());
    }

    @Test
    public void showsTheFeedInAWindowOfMaxLines() throws Exception {
        // With a limit of 2, a third line pushes out the first: "# comment" and "A>B:one", then
        // "A>B:one" and "A>B:two".
        params.put("maxLines", "2");
        connect();
        send("# comment", "A>B:one");
        waitForText("# comment\nA>B:one\n");
        send("A>B:two");
        waitForText("A>B:one\nA>B:two\n");
    }

    @Test
    public void filtersAreOredAndStopAtAGap() throws Exception {
        // There is no filter3, so filter4 is never read: ALPHA and BRAVO pass, CHARLIE is dropped,
        // and DELTA is dropped even though filter4 names it.
        params.put("filter1", "ALPHA");
        params.put("filter2", "BRAVO");
        params.put("filter4", "DELTA");
        connect();
        send("ALPHA>X:1", "CHARLIE>X:2", "DELTA>X:3", "BRAVO>X:4");
        waitForText("ALPHA>X:1\nBRAVO>X:4\n");
    }

    @Test
    public void hideCommentsInAnyCaseHidesCommentLines() throws Exception {
        params.put("hideComments", "TRUE");
        connect();
        send("# keepalive", "A>B:one");
        waitForText("A>B:one\n");
    }

    @Test
    public void coloursAreSetAndOneMissingGivesBothDefaults() throws Exception {
        // Colours are six hex digits without a prefix, so 102030 becomes red 0x10, green 0x20 and
        // blue 0x30.
        params.put("background", "102030");
        params.put("foreground", "a0b0c0");
        start();
        assertEquals(new Color(0x10, 0x20, 0x30), applet.textbox.getBackground());
        assertEquals(new Color(0xa0, 0xb0, 0xc0), applet.textbox.getForeground());
        // With only background set, neither value is used: the background becomes c0c0c0 and the
        // foreground black.
        params.remove("foreground");
        start();
        assertEquals(new Color(0xc0, 0xc0, 0xc0), applet.textbox.getBackground());
        assertEquals(Color.black, applet.textbox.getForeground());
    }

    @Test
    public void pauseHoldsTheFeedForTenSecondsAndIsNotExtended() throws Exception {
        connect();
        long pressed = System.currentTimeMillis();
        // dispatchEvent runs the listeners on this thread, so pauseEnd can be read straight away;
        // the 500 ms margin allows for scheduling delay.
        applet.pauseBtn.dispatchEvent(new ActionEvent(applet.pauseBtn, ActionEvent.ACTION_PERFORMED, "pause"));
        long pauseEnd = applet.pauseEnd;
        assertTrue(pauseEnd - pressed >= 10000 && pauseEnd - pressed < 10500);
        Thread.sleep(50);
        // A second press 50 ms later must leave the end time unchanged.
        applet.pauseBtn.dispatchEvent(new ActionEvent(applet.pauseBtn, ActionEvent.ACTION_PERFORMED, "pause"));
        assertEquals(pauseEnd, applet.pauseEnd);
        send("A>B:held");
        // Until 100 ms before the pause ends the held line must not appear; afterwards waitForText
        // allows up to 5 seconds more.
        while (System.currentTimeMillis() < pauseEnd - 100) {
            assertEquals("", applet.textbox.getText());
            Thread.sleep(100);
        }
        waitForText("A>B:held\n");
    }

    @Test
    public void closedFeedShowsItsLinesThenLostConnection() throws Exception {
        connect();
        send("A>B:last");
        client.close();
        // LostConnection may appear only after the last line has been shown.
        waitFor(() -> status.contains("LostConnection"));
        assertEquals("A>B:last\n", applet.textbox.getText());
        applet.theReceiver.join(5000);
        assertFalse(applet.theReceiver.isAlive());
    }

    @Test
    public void refusedConnectionShowsErrorConnecting() throws Exception {
        String expected = "Error connecting: 127.0.0.1:" + server.getLocalPort();
        server.close();
        start();
        waitFor(() -> status.contains(expected));
    }

    @Test
    public void securityManagerRefusalFallsThroughToErrorConnecting() throws Exception {
        int port = server.getLocalPort();
        // The manager allows every permission but refuses connections to the test port; the empty
        // checkPermission keeps other operations, including removing the manager in finally, from
        // being refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkConnect(String host, int toPort) {
                if (toPort == port)
                    throw new SecurityException("refused");
            }
        });
        try {
            start();
            waitFor(() -> status.contains("Error connecting: 127.0.0.1:" + port));
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void parameterInfoNamesTheEightParameters() throws Exception {
        start();
        String[][] info = applet.getParameterInfo();
        String[] names = new String[info.length];
        for (int i = 0; i < info.length; i++)
            names[i] = info[i][0];
        // The order of the names is asserted as well as the set.
        assertArrayEquals(new String[] {"background", "foreground", "dataFile", "filter", "login",
                "serverCmd", "maxLines", "hideComments"}, names);
    }

    @Test
    public void destroyStopsTheReceiveThread() throws Exception {
        connect();
        send("# first");
        waitForText("# first\n");
        applet.destroy();
        // This line is sent after destroy; the receive thread must still end within 5 seconds.
        send("# second");
        applet.theReceiver.join(5000);
        assertFalse(applet.theReceiver.isAlive());
    }

    @Test
    public void hexStringPadsOneDigitAndCutsSignExtension() throws Exception {
        // The byte 0xc0 is -64, which must print as "c0" and not as a sign-extended value, and 10
        // must be padded to "0a".
        assertEquals("c00a", start().getHexString(new byte[] {(byte) 0xc0, 10}));
    }
}
