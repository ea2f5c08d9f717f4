import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.awt.TextArea;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedList;

/** Simple, (mostly) scrolling text box designed for APRS-IS viewing.
 *<p>
 * The applet can take the following parameters:
 *<p><ul>
 * <li><i>background</i>: Six hex digits, "rrggbb",
 * representing the background color</li>
 * <li><i>foreground</i>: Six hex digits, "rrggbb",
 * representing the color of the text. If either color is missing,
 * both colors fall back to their defaults</li>
 * <li><i>dataFile</i>: A string of the form "port:address"; the part
 * before the first colon is the remote port, the rest is the remote
 * address</li>
 * <li><i>filter1-filterN</i>: A string or strings to use (contains())
 * to filter the incoming data display. Only consecutive names, starting
 * with filter1, are looked for. Multiple filter strings are handled as
 * if they were or'ed together. No filter parameter shows all records</li>
 * <li><i>login</i>: String, if it exists, is not empty and is not "true"
 * (case insensitive), the system does not transmit a login string.
 * Otherwise a compliant login string is transmitted upon a successful
 * connect</li>
 * <li><i>serverCmd</i>: String, if it exists and login is transmitted, this
 * string is appended (complete with leading space) onto the server login
 * command. Note that the string may NOT contain newline characters (\r,
 * \n, or \r\n).</li>
 * <li><i>maxLines</i>: a number, 0 to Integer.MAX_VALUE. Default is 100.
 * How many lines we want to display</li>
 * <li><i>hideComments</i>: when "true" (case insensitive), lines beginning
 * with '#' are NOT displayed</li>
 *</ul></p>
 */
public class APRSTextBox  extends Applet {
    TextArea textbox;
    Button pauseBtn;
    private final LinkedList<String> linelist = new LinkedList<>();
    private final ArrayList<String> filterList = new ArrayList<>();
    APRSRcv theReceiver;
    int maxLines;
    volatile long pauseEnd;
    int gclines; // garbage collection lines
    byte[] loginString;
    private final String versionString = "APRSTextBox 1.6.1b02";
    boolean hideComments = false;
    private final String backgroundParam = "background";
    private final String foregroundParam = "foreground";
    private final String fileParam = "dataFile";
    private final String maxlinesParam = "maxLines";
    private final String loginParam = "login";
    private final String hideCommentsParam = "hideComments";
    private final String filterN = "filter"; // filter append digit!
    private final String defaultBackground = "C0C0C0";
    private final String defaultForeground = "000000";
    private final int defaultMaxLines = 100;
    private final String serverCmdParam = "serverCmd";

    /**
     * This method is called once, at applet startup. It sets up the initial
     * window conditions and parameters.
     */
    @Override
    public void init()
    {
        String loginCommand;
        try {
            loginCommand = "user j" + this.getHexString(InetAddress.getByName
                    (this.getDocumentBase().getHost()).getAddress()) + " " +
                    "pass -1 vers " + versionString;
        } catch (Exception e1) {
            try {
                loginCommand = "user j" + this.getHexString(InetAddress.getByName
                        (this.getCodeBase().getHost()).getAddress()) + " " +
                "pass -1 vers " + versionString;
            } catch (Exception e2) {
                loginCommand = "user javAPRS pass -1 vers " + versionString;
            }
        }
        String lc;
        // serverCmd goes after one space. The command always ends with CRLF.
        if (this.getParameter(serverCmdParam) != null
                && this.getParameter(serverCmdParam).length() > 0)
            lc = loginCommand + " " + this.getParameter(serverCmdParam) + "\r\n";
        else
            lc = loginCommand + "\r\n";
        // This getBytes overload keeps only the low eight bits of each char, so the array needs
        // exactly one byte per char.
        loginString = new byte[lc.length()];
        lc.getBytes(0,loginString.length,loginString,0);
        // The text area must exist before usePageParams sets its colors.
        initForm();
        usePageParams();
        System.out.println("Copyright \u00a9 2014 - Sam Sample XX0XX" + 
                " - " + versionString);
        // The receiver starts last so filters, maxLines and loginString are set before any line
        // arrives.
        theReceiver = new APRSRcv(this, getParameter(fileParam));
        theReceiver.start();
    }

    /**
     * Called when the applet needs to be removed from memory (such as when
     * the browser exits).
     */
    @Override
    public void destroy()
    {
        theReceiver.stop();
    }

    /**
     * Deciphers the parameters passed by the HTML page. For most
     * parameters, if they do not exist, defaults are substituted.
     */
    private void usePageParams()
    {
        String back, fore;
        back = this.getParameter(backgroundParam);
        fore = this.getParameter(foregroundParam);
        // Both colors must be given. If one is missing, both take their defaults.
        if (back == null || fore == null)
        {
            back = defaultBackground;
            fore = defaultForeground;
        }
        // stringToColor needs at least six hex characters; a shorter string throws.
        textbox.setBackground(stringToColor(back));
        textbox.setForeground(stringToColor(fore));
        this.setBackground(stringToColor(back));
        this.setForeground(stringToColor(fore));
        String lines = this.getParameter(maxlinesParam);
        if (lines == null)
            maxLines = defaultMaxLines;
        else
            maxLines = Integer.parseInt(lines);
        // Filters are read as filter1, filter2 and so on until the first missing number. Any after
        // a gap are ignored.
        String filter = this.getParameter(filterN + '1');
        int i = 2;
        while (filter != null) {
            filterList.add(filter);
            filter = this.getParameter(filterN + i);
            i++;
        }
        String hid = getParameter(hideCommentsParam);
        // Only "true", in any case, hides comment lines.
        hideComments = (hid != null && hid.length() > 0 &&
                hid.toLowerCase().equals("true"));
    }

    /**
     * Conversion routine used to convert a string to a color. The string
     * is 6 hex digits.
     *
     * @param theColor A String such as "c0c0c0"
     * @return Color representation of hex color
     */
    private Color stringToColor(String theColor)
    {
        int r, g, b;
        // "C0C0C0" gives 192, 192, 192.
        r = Integer.decode("0x" + theColor.substring(0,2)).intValue();
        g = Integer.decode("0x" + theColor.substring(2,4)).intValue();
        b = Integer.decode("0x" + theColor.substring(4,6)).intValue();
        return new Color(r,g,b);
    }

    /**
     * Returns a series of Strings which represent acceptable parameters
     * for the HTML page to pass to the applet.
     * @return A string array describing acceptable parameter inputs
     */
    @Override
    public String[][] getParameterInfo()
    {
        return new String[][] {
                {backgroundParam, "String", "Background color, format " +
                    "\"rrggbb\""},
                {foregroundParam, "String", "Foreground color, format " +
                    "\"rrggbb\""},
                {fileParam, "String", "Data Feed, format \"port:address\""},
                {filterN, "String", "Display Filter String, N=1-x or'ed together"},
                {loginParam, "boolean", "Login if true, default is true"},
                {serverCmdParam, "String", "Command to append to the login string"},
                {maxlinesParam, "int", "Maximum # of Lines to hold, default=" + defaultMaxLines},
                {hideCommentsParam, "boolean", "Hide comment lines, default is false"},
              };
    }

    /**
     * Constructs the text field and button, sets their initial states,
     * and puts them inside this applet.
     */
    void initForm() {
        textbox = new TextArea();
        textbox.setEditable(false);
        textbox.setText("");
        this.setBackground(Color.lightGray);
        this.setForeground(Color.black);
        this.setLayout(new BorderLayout());
        this.add("Center", textbox);
        pauseBtn = new Button("Pause (10 seconds)");
        this.add("South", pauseBtn);
    }

    /**
     * Adds a line of text to the textbox. Once the textbox holds more than
     * maxLines lines, the oldest line is dropped and the text is rebuilt.
     * @param line Single line to be added
     */
    void addLine(String line) {
        if (hideComments && line.startsWith("#"))
            return;
        // Starting at true lets every line through when no filters exist. Otherwise a single
        // matching filter is enough.
        boolean show = true;
        for (String filterStr : filterList)
                { show = line.contains(filterStr); if (show) break; }
        if (!show)
                return;
        // This runs on the receiver thread, so sleeping holds back reading until the pause ends
        // instead of dropping lines.
        if (pauseEnd > System.currentTimeMillis()) {
                // The time is read again because it may have passed pauseEnd since the check.
                long delay = pauseEnd - System.currentTimeMillis();
                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ex) {
                        // eat it up!!
                    }
                }
        }
        linelist.add(line);
        // Past maxLines the oldest line is dropped and the whole text is rebuilt. Below the limit,
        // lines are only appended.
        if (linelist.size() > maxLines) {
                linelist.removeFirst();
                StringBuilder bldr = new StringBuilder();
                for (String s : linelist) {
                    bldr.append(s).append('\n');
                }
                textbox.setText(bldr.toString());
                gclines++;
                // A collection is requested once per 10001 rebuilds, then the count restarts.
                if (gclines > 10000) {
                    System.gc();
                    gclines = 0;
                }
        } else {
                textbox.append(line);
                textbox.append("\n");
        }
    }

    /** Allow for a pause in data displays */
    @Override
    public boolean action(Event event, Object arg) {
        if (event.target == pauseBtn) {
            // A press during an active pause does not extend it.
            if (pauseEnd < System.currentTimeMillis())
                pauseEnd = System.currentTimeMillis() + 10000;
            // True marks the button event as handled.
            return true;
        } else
            return false;
    }

    /**
     * Converts an address into a string of two hex digits per byte.
     *
     * @param addr -- The address bytes to convert to a String
     * @return a string containing the hex bytes of the supplied address
     */
    protected String getHexString(byte[] addr) {
      String result = "";
      for(int i=0;i<addr.length;i++) {
        // toHexString sign-extends negative bytes. For example, -64 gives "ffffffc0", and only
        // "c0" is kept. One-digit results are padded, so 10 gives "0a".
        String ss = Integer.toHexString(addr[i]);
        if(ss.length() == 1)
          ss = "0" + ss;
        else if(ss.length() > 2)
          ss = ss.substring(ss.length()-2);
        result += ss;
      }
      return result;
    }
}
