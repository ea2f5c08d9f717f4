import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketPermission;

import netscape.security.PrivilegeManager;

/** Class that receives an incoming data stream from an APRSIS server.
 */
public class APRSRcv extends Thread {
    private final APRSTextBox theApplet;
    private final String host;
    private BufferedReader theStream = null;
    private final int portNum;
    private Socket sock = null;

    APRSRcv(APRSTextBox a, String address) {
        super("Receive Thread");
        theApplet = a;
        // The value must contain a colon; otherwise substring throws here. Text before the first
        // colon is the port and the rest is the host, so "14580:host" gives port 14580 and host
        // "host".
        portNum = Integer.parseInt(address.substring(0,
                address.indexOf(':')));
        host = address.substring(address.indexOf(':') + 1);
    }

    /** This method opens up (connects) and gets an input stream from the
     * designated server and port. If the security check fails, it throws
     * the error up to the caller; connection errors leave the stream null.
     */
    private void GetStream() throws Exception {
        // Each fallback runs only when the check before it throws. Only a failure of the last one
        // reaches the caller, and run then returns without connecting.
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            try {
                security.checkConnect(host, portNum);
            } catch (Exception e) {
                try {
                    PrivilegeManager.enablePrivilege("UniversalConnect");
                } catch (Exception ee) {
                    try {
                        new SocketPermission(host + ":" + portNum,
                                "connect");
                    } catch (Exception eee) {
                        System.out.println("Failed Security");
                        throw eee;
                    }
                }
            }
        }
        try {
            sock = new Socket(InetAddress.getByName(host), portNum);
        } catch (Exception e) {
            theApplet.showStatus("Error connecting: " + host + ":" +
                    portNum);
            System.out.println(e + "\r\n" + "Error connecting: " +
                    host + ":" + portNum);
        }
        if (sock != null) {
            try {
                // A feed silent for 30 seconds makes readLine throw, which run treats as a lost
                // connection.
                sock.setSoTimeout(30000);
                theStream = new BufferedReader(
                        new InputStreamReader(sock.getInputStream(), "UTF-8"),
                        512);
                // The login is sent only when the parameter is absent, empty or "true" in any
                // case.
                String login = theApplet.getParameter("login");
                if (login == null || login.length() == 0
                                || login.toLowerCase().equals("true"))
                        sock.getOutputStream().write(theApplet.loginString);
            } catch (Exception e) {
                theApplet.showStatus("Error opening data stream: " + host + ":" +
                        portNum);
                System.out.println(e + "\r\n" + "Error opening data stream: " +
                        host + ":" + portNum);
                // Close errors are ignored so the socket is still closed. Nulling both fields
                // makes run see a null stream and return.
                try {
                    theStream.close();
                } catch (Exception eee) {
                    // eat up that exception!!
                }
                theStream = null;
                try {
                    sock.close();
                } catch (Exception eee) {
                    // eat up that exception!!
                }
                sock = null;
            }
        }
    }

    /** Connects, then passes every received line to the applet until
     * reading the stream fails.
     */
    @Override
    public void run() {
        if (host == null)
                return;
        try {
            GetStream();
        } catch (Exception e) {
            return;
        }
        if (theStream == null)
                return;
        try {
            while (true) {
                String curLine = theStream.readLine();    // will throw IOException
                // End of stream is a lost connection, like a failed read.
                if (curLine == null)
                    throw new EOFException();
                theApplet.addLine(curLine);
                // Gives other threads a turn between lines.
                yield();
            }
        } catch (Exception e) {
            theApplet.showStatus("LostConnection");
            System.out.println(e + "Error reading data stream: " + host +
                    ":" + portNum);
        } finally {
            try {
                // Closing the reader also closes the socket's input stream.
                theStream.close();
            } catch (Exception e1) {
                // eat up that exception!!
            }
        }
    }
}
