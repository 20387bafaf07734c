import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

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
 * qualifying score asks the player's name and takes its rank in the table.
 */
public final class HighScoreMenu extends Canvas implements CommandListener {
    private static final int MAX_ROWS = 10;
    /** 1 the name is being asked, 2 the table. */
    private static final int STATE_NAME = 1;
    private static final int STATE_TABLE = 2;

    private String gameId;
    private GameScreen screen;
    private Font font;
    private int leftSoftKey;
    private int rightSoftKey;
    private int table;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    private int screenWidth;
    private int screenHeight;

    private String[] names = new String[MAX_ROWS];
    private int[] scores = new int[MAX_ROWS];
    private int count = 0;
    private int selected = 0;
    private int state = STATE_TABLE;
    /** The score waiting for its name; 0 when none. */
    private int pendingScore = 0;
    private TextBox nameBox = null;
    private Command okCommand = new Command("OK", Command.OK, 1);

    public HighScoreMenu(String gameId, GameScreen screen, Font font, int leftSoftKey, int rightSoftKey, int table,
            int listX, int listY, int listWidth, int listHeight, int screenWidth, int screenHeight) {
        setFullScreenMode(true);
        this.gameId = gameId;
        this.screen = screen;
        this.font = font;
        this.leftSoftKey = Math.abs(leftSoftKey);
        this.rightSoftKey = Math.abs(rightSoftKey);
        this.table = table;
        this.listX = listX;
        this.listY = listY;
        this.listWidth = listWidth;
        this.listHeight = listHeight;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        loadTable();
    }

    public int getState() {
        return state;
    }

    /** A score enters the table when it is above 0 and a row is free or it beats the lowest. */
    public boolean isHighScore(int score) {
        return score > 0 && (count < MAX_ROWS || score > scores[count - 1]);
    }

    /** Keeps score for the name that the next activate asks. */
    public void addScore(int score) {
        pendingScore = score;
    }

    /** Asks the name for a score added just before; otherwise shows the table. */
    public void activate() {
        if (pendingScore > 0) {
            state = STATE_NAME;
            nameBox = new TextBox("meno", "", 12, TextField.ANY);
            nameBox.addCommand(okCommand);
            nameBox.setCommandListener(this);
            Display.getDisplay(AppMidlet.instance).setCurrent(nameBox);
            return;
        }
        state = STATE_TABLE;
        Display.getDisplay(AppMidlet.instance).setCurrent(this);
        repaint();
    }

    public void commandAction(Command command, Displayable displayable) {
        String name = nameBox.getString().trim();
        // An empty name is not taken: the box stays until a name is given.
        if (name.length() == 0) {
            return;
        }
        selected = insert(name, pendingScore);
        pendingScore = 0;
        storeTable();
        activate();
    }

    /** Puts the row below every better or equal score and returns its index. */
    private int insert(String name, int score) {
        int rank = 0;
        while (rank < count && scores[rank] >= score) {
            rank++;
        }
        if (count < MAX_ROWS) {
            count++;
        }
        for (int i = count - 1; i > rank; i--) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[rank] = name;
        scores[rank] = score;
        return rank;
    }

    protected void keyPressed(int key) {
        if (state != STATE_TABLE) {
            return;
        }
        if (Math.abs(key) == leftSoftKey) {
            screen.showCanvas();
            return;
        }
        if (Math.abs(key) == rightSoftKey) {
            return;
        }
        int action = getGameAction(key);
        if (action == UP && selected > 0) {
            selected--;
        } else if (action == DOWN && selected < count - 1) {
            selected++;
        }
        repaint();
    }

    protected void paint(Graphics graphics) {
        screen.drawScoreBoard(graphics, this);
        graphics.setFont(font);
        int rowHeight = font.getHeight();
        int padding = screen.getTextPadding();
        for (int i = 0; i < count && (i + 1) * rowHeight <= listHeight; i++) {
            int rowTop = listY + i * rowHeight;
            if (i == selected) {
                graphics.setColor(16776960);
                graphics.fillRect(listX, rowTop, listWidth, rowHeight);
                graphics.setColor(0);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawString(new StringBuffer().append(i + 1).append(". ").append(names[i]).toString(),
                    listX + padding, rowTop, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(String.valueOf(scores[i]), listX + listWidth - padding, rowTop, Graphics.TOP | Graphics.RIGHT);
        }
        screen.drawLeftLabel(graphics, GameScreen.texts[28]);
    }

    /** Reads the table: int count, then count pairs of UTF name and int score. */
    private void loadTable() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("C", false);
            int recordId = store.enumerateRecords(null, null, false).nextRecordId();
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
            count = stream.readInt();
            for (int i = 0; i < count; i++) {
                names[i] = stream.readUTF();
                scores[i] = stream.readInt();
            }
        } catch (Exception e) {
            count = 0;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Throwable t) {}
        }
    }

    private void storeTable() {
        try {
            RecordStore.deleteRecordStore("C");
        } catch (Exception e) {}
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("C", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeInt(count);
            for (int i = 0; i < count; i++) {
                stream.writeUTF(names[i]);
                stream.writeInt(scores[i]);
            }
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Throwable t) {}
        }
    }
}
