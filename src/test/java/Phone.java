import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;

/**
 * Drives the real MIDlet in MicroEmulator's headless host: keys go to GameScreen.keyPressed, as
 * the phone sends them.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    interface Condition {
        boolean holds() throws Exception;
    }

    static GameScreen screen;

    /** Starts the MIDlet in the headless host, with extra host arguments before its class name. */
    static GameScreen boot(String... extra) throws Exception {
        String[] args = new String[extra.length + 6];
        System.arraycopy(extra, 0, args, 0, extra.length);
        System.arraycopy(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320", "AppMidlet"},
                0, args, extra.length, 6);
        Headless.main(args);
        waitFor("the screen", () -> AppMidlet.screen != null);
        return screen = AppMidlet.screen;
    }

    /** Answers the sound question with the right soft key (no sound) and skips the title. */
    static GameScreen toMenu() throws Exception {
        key(RIGHT_SOFT);
        waitFor("the title", () -> screen.screenState == 2);
        key(FIRE);
        waitFor("the main menu", () -> screen.screenState == 3);
        return screen;
    }

    /** A restart on the same record stores: the old MIDlet is destroyed, a new one starts. */
    static GameScreen restart() throws Exception {
        if (AppMidlet.instance != null) {
            AppMidlet.shutdown();
        }
        GameScreen.gameThread = null;
        AppMidlet.screen = null;
        // A new process would load the images anew.
        set(GameScreen.class, null, "imageLoadIndex", 0);
        new AppMidlet().startApp();
        return screen = AppMidlet.screen;
    }

    static void key(int code) {
        screen.keyPressed(code);
    }

    /** Moves the main menu cursor to the item with this label and chooses it. */
    static void choose(String label) throws Exception {
        moveTo(java.util.Arrays.asList(screen.currentMenu).indexOf(label));
        key(FIRE);
    }

    static void moveTo(int index) throws Exception {
        while (screen.menuIndex != index) {
            key(screen.menuIndex < index ? DOWN : UP);
            settle();
        }
    }

    /** Waits until a MenuScroller has brought the cursor to its row. */
    static void settle() throws Exception {
        waitFor("the cursor", () -> !(Boolean) get(screen, "keysLocked"));
    }

    static void waitState(int state) throws Exception {
        waitFor("state " + state, () -> screen.screenState == state);
    }

    /** From the main menu: new game in the highlighted mode, level info, reveal, play. */
    static void startGame() throws Exception {
        choose(GameScreen.texts[3]);
        waitState(16);
        key(FIRE);
        waitState(18);
        key(FIRE);
        waitState(5);
    }

    /** A game left through the in-game menu's "hlavné menu": saved, and the menu has "pokračovať". */
    static GameScreen toMenuWithSavedGame() throws Exception {
        boot();
        toMenu();
        startGame();
        key(LEFT_SOFT);
        choose(GameScreen.texts[13]);
        return screen;
    }

    /** A board with no line and no move, diagonals included: (row + 4 * col) % 6 + 1. */
    static int[][] still() {
        int[][] board = new int[8][8];
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                board[row][col] = (row + 4 * col) % 6 + 1;
            }
        }
        return board;
    }

    /** The still board with one move: the 7 at row 3, col 4 down into row 4's 7 7 _. */
    static int[][] oneMove() {
        int[][] board = still();
        board[4][2] = board[4][3] = board[3][4] = 7;
        return board;
    }

    /** Lays board on the game's own and lets the game count its moves, as after a move. */
    static void lay(int[][] board) throws Exception {
        int[][] gems = gems();
        for (int row = 0; row < 8; row++) {
            System.arraycopy(board[row], 0, gems[row], 0, 8);
        }
        call(screen, "countPossibleMoves", new Class[0]);
    }

    static int[][] gems() throws Exception {
        return (int[][]) get(screen, "gems");
    }

    static int field(String name) throws Exception {
        return (Integer) get(screen, name);
    }

    /** Game over with score, fire, and the name given in the box that asks it. */
    static void gameOverWithName(int score, String name) throws Exception {
        set(screen, "score", score);
        screen.screenState = 17;
        key(FIRE);
        waitFor("the name box", () -> current() instanceof TextBox);
        TextBox box = (TextBox) current();
        box.setString(name);
        screen.scoreBoard.commandAction(null, box);
    }

    static Displayable current() {
        return Display.getDisplay(AppMidlet.instance).getCurrent();
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static Object get(Object target, String name) throws Exception {
        return get(target.getClass(), target, name);
    }

    static Object get(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        set(target.getClass(), target, name, value);
    }

    static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target instanceof Class ? null : target, args);
    }
}
