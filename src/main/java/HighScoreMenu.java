/*
 * Keeps a ten-row best-score table on the phone and lets the player name a new score and exchange
 * scores with the score portal. A state number steers keyPressed and paint. activate either asks a
 * name in a TextBox or shows the table, and commandAction inserts the named score, stores the
 * table and calls activate again. The right soft key opens a two-choice dialog whose choices end
 * in startRequest, which shows the wait panel and runs run on a new thread. run leaves a message
 * and the message state, and the next key returns to the table. The table is written to record
 * store "C" after each insert and each synchronization, and read back by the constructor.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The top-score screen: the 10 best (name, score), best first, kept in record store "C". A new
 * qualifying score asks the player's name and takes its rank in the table. The right soft key
 * offers to send the selected row's score to the score portal, or to load the portal's top list
 * (plain text over HTTP GET at the JAD attribute ScorePortal-URL: submit?game&table&name&password
 * &score answers "OK rank" or "ERR reason"; top?game&table answers lines "score name").
 */
public final class HighScoreMenu extends Canvas implements CommandListener, Runnable {
    /**
     * Rows kept both in memory and in the record store; names and scores are sized by it.
     */
    private static final int MAX_ROWS = 10;
    /** 1 a name or password is being asked, 2 the table, 3 the portal dialog, 4 waiting, 5 a message. */
    private static final int STATE_NAME = 1;
    private static final int STATE_TABLE = 2;
    private static final int STATE_DIALOG = 3;
    private static final int STATE_WAIT = 4;
    private static final int STATE_MESSAGE = 5;
    /**
     * Dialog labels indexed by option; paintDialog draws entry 0 disabled while the table is
     * empty.
     */
    private static final String[] OPTIONS = {"odoslať skóre", "synchronizuj"};

    /**
     * Sent percent-encoded as the game parameter of both portal requests.
     */
    private String gameId;
    /**
     * Draws the board behind the table, the panels, buttons and soft-key labels, and takes the
     * display back on the left soft key.
     */
    private GameScreen screen;
    private Font font;
    /**
     * Held as absolute values, and keyPressed compares Math.abs of each key code, so a code of
     * either sign matches.
     */
    private int leftSoftKey;
    private int rightSoftKey;
    /**
     * Sent as the table parameter of both requests.
     */
    private int table;
    /**
     * Rectangle the rows are drawn in; paint skips any row that would pass the bottom of
     * listHeight.
     */
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    /**
     * Used to centre the dialog and message panels.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Rows 0..count-1 are in use; insert keeps them best first, while a synchronized list keeps
     * the order the portal sent.
     */
    private String[] names = new String[MAX_ROWS];
    private int[] scores = new int[MAX_ROWS];
    private int count = 0;
    /**
     * Highlighted row; a newly inserted row becomes selected, UP and DOWN move it within
     * 0..count-1, and its row is the one sent.
     */
    private int selected = 0;
    private int state = STATE_TABLE;
    /** The score waiting for its name; 0 when none. */
    private int pendingScore = 0;
    /**
     * Set by activate; commandAction reads it for every command that does not come from
     * passwordBox.
     */
    private TextBox nameBox = null;
    /**
     * The single command shared by the name and password boxes.
     */
    private Command okCommand = new Command("OK", Command.OK, 1);
    /**
     * Non-null when run starts means a send; keyPressed clears it before synchronizing so run
     * takes the other branch.
     */
    private TextBox passwordBox = null;
    /** The highlighted dialog choice: 0 send, 1 synchronize. */
    private int option = 0;
    /**
     * Left by run for the message panel; each '\n' starts a new line there.
     */
    private String message = null;

    public HighScoreMenu(String gameId, GameScreen screen, Font font, int leftSoftKey, int rightSoftKey, int table,
            int listX, int listY, int listWidth, int listHeight, int screenWidth, int screenHeight) {
        setFullScreenMode(true);
        this.gameId = gameId;
        this.screen = screen;
        this.font = font;
        // Kept positive so that keyPressed's Math.abs comparison matches a soft-key code of either
        // sign.
        this.leftSoftKey = Math.abs(leftSoftKey);
        this.rightSoftKey = Math.abs(rightSoftKey);
        this.table = table;
        this.listX = listX;
        this.listY = listY;
        this.listWidth = listWidth;
        this.listHeight = listHeight;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // On any read failure the table starts empty.
        loadTable();
    }

    public int getState() {
        return state;
    }

    /** A score enters the table when it is above 0 and a row is free or it beats the lowest. */
    public boolean isHighScore(int score) {
        // With ten rows and the lowest at 500, 500 is refused and 501 enters. While count is below
        // ten the array is not indexed at all, so an empty table takes any positive score.
        return score > 0 && (count < MAX_ROWS || score > scores[count - 1]);
    }

    /** Keeps score for the name that the next activate asks. */
    public void addScore(int score) {
        // Only remembered here; a score of 0 or less asks no name, since activate tests
        // pendingScore > 0.
        pendingScore = score;
    }

    /** Asks the name for a score added just before; otherwise shows the table. */
    public void activate() {
        // A pending score sends the player to the name box; the table shows once commandAction
        // clears pendingScore and calls activate again.
        if (pendingScore > 0) {
            nameBox = ask("meno", 12, TextField.ANY);
            return;
        }
        state = STATE_TABLE;
        // Brings the canvas back after a text box was showing.
        Display.getDisplay(AppMidlet.instance).setCurrent(this);
        repaint();
    }

    /** Shows a text box with an OK command that commandAction answers. */
    private TextBox ask(String title, int maxSize, int constraints) {
        // Set before the box shows; keyPressed has no branch for this state and only repaints.
        state = STATE_NAME;
        // Starts empty and holds at most maxSize characters under the given TextField constraints.
        TextBox box = new TextBox(title, "", maxSize, constraints);
        box.addCommand(okCommand);
        box.setCommandListener(this);
        Display.getDisplay(AppMidlet.instance).setCurrent(box);
        return box;
    }

    public void commandAction(Command command, Displayable displayable) {
        // Both boxes share this listener and okCommand, so the box the command came from tells a
        // password from a name.
        if (displayable == passwordBox) {
            // An empty password is not taken either.
            if (passwordBox.getString().length() > 0) {
                // passwordBox stays non-null, which makes run send the selected score.
                startRequest();
            }
            return;
        }
        // trim makes a name of spaces only count as empty.
        String name = nameBox.getString().trim();
        // An empty name is not taken: the box stays until a name is given.
        if (name.length() == 0) {
            return;
        }
        selected = insert(name, pendingScore);
        // Cleared before activate, which would otherwise ask the name again.
        pendingScore = 0;
        storeTable();
        activate();
    }

    /** Puts the row below every better or equal score and returns its index. */
    private int insert(String name, int score) {
        // Equal scores stay above the new one: with 90, 70, 70 and a new 70, rank stops at 3,
        // below both 70s.
        int rank = 0;
        while (rank < count && scores[rank] >= score) {
            rank++;
        }
        // A full table does not grow, so the shift below overwrites the last row and the lowest
        // score drops out.
        if (count < MAX_ROWS) {
            count++;
        }
        // Copies from the bottom up so each row moves before it is overwritten.
        for (int i = count - 1; i > rank; i--) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[rank] = name;
        scores[rank] = score;
        return rank;
    }

    protected void keyPressed(int key) {
        boolean leftSoft = Math.abs(key) == leftSoftKey;
        boolean rightSoft = Math.abs(key) == rightSoftKey;
        // Soft keys get action 0, so no game action is read from a soft-key code.
        int action = (leftSoft || rightSoft) ? 0 : getGameAction(key);
        // Any key dismisses the message and returns to the table.
        if (state == STATE_MESSAGE) {
            state = STATE_TABLE;
        } else if (state == STATE_DIALOG) {
            // The left soft key closes the dialog without a request.
            if (leftSoft) {
                state = STATE_TABLE;
            } else if (action == UP && count > 0) {
                option = 0;
            } else if (action == DOWN) {
                option = 1;
            } else if (action == FIRE && option == 0) {
                // Sending asks the password first; return skips the repaint because the text box
                // is showing.
                passwordBox = ask("heslo", 16, TextField.PASSWORD);
                return;
            } else if (action == FIRE) {
                // null marks a synchronize request for run.
                passwordBox = null;
                startRequest();
            }
        } else if (state == STATE_TABLE) {
            if (leftSoft) {
                // Leaves the table; the game screen takes the display.
                screen.showCanvas();
                return;
            }
            if (rightSoft) {
                state = STATE_DIALOG;
                // Sending is not offered while the table is empty.
                option = (count == 0) ? 1 : 0;
            } else if (action == UP && selected > 0) {
                selected--;
            } else if (action == DOWN && selected < count - 1) {
                selected++;
            }
        }
        repaint();
    }

    /** Sends the score when a password was given, else synchronizes, on a thread of its own. */
    private void startRequest() {
        // Set and painted before the thread starts; keyPressed has no branch for STATE_WAIT, so
        // keys only repaint until run sets the message state.
        state = STATE_WAIT;
        Display.getDisplay(AppMidlet.instance).setCurrent(this);
        repaint();
        // The network exchange runs on its own thread rather than in the key handler.
        new Thread(this).start();
    }

    public void run() {
        // The endpoint name is appended straight after this base, with no separator added.
        String base = AppMidlet.instance.getAppProperty("ScorePortal-URL");
        try {
            // Query shared by both requests, such as ?game=<encoded id>&table=2.
            String query = new StringBuffer().append("?game=").append(encode(gameId)).append("&table=").append(table).toString();
            if (passwordBox != null) {
                // Sends the selected row's name and score with the password typed in passwordBox.
                String answer = get(new StringBuffer().append(base).append("submit").append(query)
                        .append("&name=").append(encode(names[selected]))
                        .append("&password=").append(encode(passwordBox.getString()))
                        .append("&score=").append(scores[selected]).toString());
                // Any answer not starting with "OK " is shown as a refusal; for "OK 3" the message
                // shows rank 3.
                message = answer.startsWith("OK ")
                        ? "skóre prijaté\npozícia " + answer.substring(3).trim()
                        : "odmietnuté:\nmeno má iné heslo";
            } else {
                // The selected name is kept before the table is overwritten so the player's row
                // can be found in the new list; null when empty, which no row equals.
                String name = (count > 0) ? names[selected] : null;
                String answer = get(new StringBuffer().append(base).append("top").append(query).toString());
                Vector lines = lines(answer);
                // The local table is replaced by the portal's list, at most MAX_ROWS lines.
                count = 0;
                for (int i = 0; i < lines.size() && count < MAX_ROWS; i++) {
                    String line = ((String) lines.elementAt(i)).trim();
                    // A line with no space after its first character is skipped; "1200 top player"
                    // gives score 1200 and name "top player".
                    int space = line.indexOf(' ');
                    if (space > 0) {
                        scores[count] = Integer.parseInt(line.substring(0, space));
                        names[count++] = line.substring(space + 1);
                    }
                }
                storeTable();
                // Selection falls back to the first row when the name is not found.
                selected = 0;
                message = "meno nie je v tabuľke";
                // The first row with the same name is selected and its 1-based rank shown.
                for (int i = 0; i < count; i++) {
                    if (names[i].equals(name)) {
                        selected = i;
                        message = "tvoja pozícia: " + (i + 1);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from building the request, the connection, a non-200 status or parsing
            // ends here with the unreachable message.
            message = "portál je nedostupný";
        }
        // Set last, so the panel shows only once message is ready.
        state = STATE_MESSAGE;
        repaint();
    }

    /** The body of a GET answered with 200, read as UTF-8. */
    private static String get(String url) throws Exception {
        // In MIDP the request is made when the response code is first asked for.
        HttpConnection connection = (HttpConnection) Connector.open(url);
        try {
            // Any status other than 200 throws, so run shows the failure message.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            // Read byte by byte to end of stream, so the body length need not be known.
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            return new String(bytes.toByteArray(), "UTF-8");
        } finally {
            // finally closes the connection even when the status check throws.
            connection.close();
        }
    }

    /** Percent-encodes the UTF-8 bytes of text, keeping letters, digits and - _ . ~. */
    static String encode(String text) throws Exception {
        // "Ján K" becomes "J%C3%A1n%20K": each byte of a non-ASCII letter and the space are
        // escaped.
        byte[] bytes = text.getBytes("UTF-8");
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff turns the signed byte into 0..255 so the range tests and hex
            // digits work for bytes above 127.
            int b = bytes[i] & 0xff;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.~".indexOf(b) != -1) {
                result.append((char) b);
            } else {
                // High nibble then low nibble: byte 0xC3 gives "C" then "3".
                result.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return result.toString();
    }

    protected void paint(Graphics graphics) {
        // The board is drawn first, then either a panel over it or the list.
        screen.drawScoreBoard(graphics, this);
        if (state == STATE_DIALOG) {
            paintDialog(graphics);
            return;
        }
        if (state == STATE_WAIT || state == STATE_MESSAGE) {
            paintMessage(graphics, state == STATE_WAIT ? "čakaj..." : message);
            return;
        }
        graphics.setFont(font);
        int rowHeight = font.getHeight();
        int padding = screen.getTextPadding();
        // Rows stop before passing listHeight: rows of 12 px in a list 100 px high give 8 rows,
        // since 9 * 12 = 108.
        for (int i = 0; i < count && (i + 1) * rowHeight <= listHeight; i++) {
            int rowTop = listY + i * rowHeight;
            if (i == selected) {
                // The selected row gets a filled bar with dark text over it; other rows are drawn
                // in white.
                graphics.setColor(16776960);
                graphics.fillRect(listX, rowTop, listWidth, rowHeight);
                graphics.setColor(0);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawString(new StringBuffer().append(i + 1).append(". ").append(names[i]).toString(),
                    listX + padding, rowTop, Graphics.TOP | Graphics.LEFT);
            // Scores are right-aligned against the list's right edge less the padding.
            graphics.drawString(String.valueOf(scores[i]), listX + listWidth - padding, rowTop, Graphics.TOP | Graphics.RIGHT);
        }
        screen.drawLeftLabel(graphics, GameScreen.texts[28]);
        screen.drawRightLabel(graphics, "portál");
    }

    private void paintDialog(Graphics graphics) {
        // The board's cell width is the margin unit.
        int border = screen.getCellWidth();
        int buttonHeight = font.getHeight() + screen.getTextPadding() * 2;
        int width = screenWidth - border * 4;
        // Two buttons with a border above, between and below them.
        int height = buttonHeight * 2 + border * 3;
        // Centred: on a 240 px screen with cell width 16 the panel is 176 wide and starts at 32.
        int left = (screenWidth - width) / 2;
        int top = (screenHeight - height) / 2;
        screen.drawPanelAt(graphics, left, top, width, height);
        graphics.setFont(font);
        for (int i = 0; i < OPTIONS.length; i++) {
            int buttonTop = top + border + i * (buttonHeight + border);
            screen.drawOptionButton(graphics, left + border, buttonTop, width - border * 2, buttonHeight,
                    i == option, i == 1 || count > 0);
            graphics.drawString(OPTIONS[i], screenWidth / 2, buttonTop + screen.getTextPadding(), Graphics.TOP | Graphics.HCENTER);
        }
        screen.drawLeftLabel(graphics, GameScreen.texts[28]);
    }

    /** A panel with text's lines centred. */
    private void paintMessage(Graphics graphics, String text) {
        Vector lines = lines(text);
        int border = screen.getCellWidth();
        // One font line per text line plus a border above and below: two lines at 14 px with
        // border 16 give 60 px.
        int height = lines.size() * font.getHeight() + border * 2;
        int top = (screenHeight - height) / 2;
        screen.drawPanelAt(graphics, border, top, screenWidth - border * 2, height);
        graphics.setFont(font);
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawString((String) lines.elementAt(i), screenWidth / 2, top + border + i * font.getHeight(),
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** text split at each '\n'. */
    private static Vector lines(String text) {
        Vector lines = new Vector();
        int start = 0;
        // Each '\n' closes a line and the remainder after the last one is the final line, so
        // "a\nb" gives [a, b] and text without '\n' gives one line.
        for (int end = text.indexOf('\n'); end != -1; end = text.indexOf('\n', start)) {
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }
        lines.addElement(text.substring(start));
        return lines;
    }

    /** Reads the table: int count, then count pairs of UTF name and int score. */
    private void loadTable() {
        RecordStore store = null;
        try {
            // false means a missing store throws, leaving the table empty.
            store = RecordStore.openRecordStore("C", false);
            // Only the first record found is read; storeTable writes exactly one.
            int recordId = store.enumerateRecords(null, null, false).nextRecordId();
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
            count = stream.readInt();
            for (int i = 0; i < count; i++) {
                names[i] = stream.readUTF();
                scores[i] = stream.readInt();
            }
        } catch (Exception e) {
            // Any read failure empties the table.
            count = 0;
        } finally {
            try {
                // When the store never opened this call throws too, and that is ignored.
                store.closeRecordStore();
            } catch (Throwable t) {}
        }
    }

    private void storeTable() {
        try {
            // The store is deleted and recreated so that it holds a single record; a missing store
            // is ignored.
            RecordStore.deleteRecordStore("C");
        } catch (Exception e) {}
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("C", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            // Same layout that loadTable reads back.
            stream.writeInt(count);
            for (int i = 0; i < count; i++) {
                stream.writeUTF(names[i]);
                stream.writeInt(scores[i]);
            }
            // Any write failure is ignored and the in-memory table stays as it is.
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Throwable t) {}
        }
    }
}
