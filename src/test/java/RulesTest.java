/*
 * Calls GameScreen's private scoring, bonus, move-counting, level-end, timer and save methods
 * through reflection on boards built from Phone.still with 7s placed by with(). All tests share
 * one screen parked on the main menu, and fields such as level, mode, diagonalLines and marked
 * carry over between tests, so each test sets the ones it reads first. Line scores follow count ×
 * (count − 2 + level) per line.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on, run through GameScreen's own methods on a set board. */
public class RulesTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
        screen = Phone.toMenu();
        Phone.set(screen, "effects", new Vector());
    }

    static void set(String name, Object value) throws Exception {
        Phone.set(screen, name, value);
    }

    /** Lays board and returns the game's countMatchAt for the cell, marking its lines when mark. */
    static int match(int[][] board, int col, int row, boolean mark) throws Exception {
        // Rows are copied into the game's own gems array, so the game keeps its reference.
        for (int r = 0; r < 8; r++) {
            System.arraycopy(board[r], 0, Phone.gems()[r], 0, 8);
        }
        // countMatchAt takes col then row, while every board here is indexed [row][col].
        return (Integer) Phone.call(screen, "countMatchAt", new Class[]{int.class, int.class, boolean.class}, col, row, mark);
    }

    /** The score that marking the cell's lines adds. */
    static int scoreOf(int[][] board, int col, int row) throws Exception {
        // The difference isolates what this one marking adds, whatever score earlier tests left.
        int before = Phone.field("score");
        match(board, col, row, true);
        return Phone.field("score") - before;
    }

    static int[][] with(int[][] cells) {
        int[][] board = Phone.still();
        for (int[] cell : cells) {
            // Cells are {row, col}; still holds only 1 to 6, so only the placed 7s can form lines.
            board[cell[0]][cell[1]] = 7;
        }
        return board;
    }

    @Test
    public void linesScoreCountTimesCountLessTwoPlusLevel() throws Exception {
        set("level", 0);
        set("diagonalLines", true);
        set("mode", 0);
        set("bonusLeft", 100);
        int[][] row3 = with(new int[][]{{2, 1}, {2, 2}, {2, 3}});
        // Row 2, cols 1 to 3; matching from col 2, row 2 counts all 3.
        assertEquals(3, match(row3, 2, 2, false));
        assertEquals(3, scoreOf(row3, 2, 2));
        // Marking makes line gems negative, which is how explode counts taken cells; [2][4] sits
        // next to the line and stays positive.
        assertTrue("marked gems turn negative", Phone.gems()[2][1] < 0 && Phone.gems()[2][3] < 0 && Phone.gems()[2][4] > 0);
        // Four in row 5 at level 0: 4 × (4 − 2 + 0) = 8.
        assertEquals(8, scoreOf(with(new int[][]{{5, 0}, {5, 1}, {5, 2}, {5, 3}}), 0, 5));
        assertEquals(3, scoreOf(with(new int[][]{{5, 7}, {6, 7}, {7, 7}}), 7, 6));
        int[][] diagonal = with(new int[][]{{1, 1}, {2, 2}, {3, 3}});
        int[][] antiDiagonal = with(new int[][]{{3, 1}, {2, 2}, {1, 3}});
        assertEquals(3, scoreOf(diagonal, 2, 2));
        assertEquals(3, match(antiDiagonal, 2, 2, false));
        // Row 4, cols 2 to 4, and col 3, rows 3 to 5, cross at col 3, row 4; each line counts 3,
        // and scores 3 + 3.
        assertEquals("two crossing lines count the cell twice", 6, match(with(new int[][]{{4, 2}, {4, 3}, {4, 4}, {3, 3}, {5, 3}}), 3, 4, false));
        assertEquals(6, scoreOf(with(new int[][]{{4, 2}, {4, 3}, {4, 4}, {3, 3}, {5, 3}}), 3, 4));
        set("diagonalLines", false);
        // The same diagonals count 0 once diagonalLines is false.
        assertEquals("no diagonals past level 4", 0, match(diagonal, 2, 2, false));
        assertEquals(0, match(antiDiagonal, 2, 2, false));
        set("level", 1);
        // Five in row 0 at level 1: 5 × (5 − 2 + 1) = 20.
        assertEquals(20, scoreOf(with(new int[][]{{0, 3}, {0, 4}, {0, 5}, {0, 6}, {0, 7}}), 5, 0));
    }

    /** Fires the bonus gem type at the cell of the still board; returns the cells it took. */
    static int explode(int type, int col, int row) throws Exception {
        int[][] board = Phone.still();
        board[row][col] = type;
        // Called unmarked only to lay the board with the bonus gem.
        match(board, col, row, false);
        Phone.call(screen, "explodeBonus", new Class[]{int.class, int.class}, col, row);
        // Counts negative cells, those the explosion marked as taken.
        int taken = 0;
        for (int[] cells : Phone.gems()) {
            for (int gem : cells) {
                taken += gem < 0 ? 1 : 0;
            }
        }
        return taken;
    }

    @Test
    public void bonusGemsTakeTheirAreaAndScore() throws Exception {
        set("level", 0);
        set("mode", 0);
        set("bonusLeft", 500);
        // Rows are {gem type, cells taken, score added} at level 0.
        int[][] expected = {{8, 8, 8}, {9, 15, 16}, {10, 8, 8}, {11, 4, 9}, {12, 10, 9}};
        for (int[] bonus : expected) {
            int before = Phone.field("score");
            // The same value serves as col and row: type 11 fires at (0, 0), every other type at
            // (3, 3).
            int col = bonus[0] == 11 ? 0 : 3;
            assertEquals("cells of " + bonus[0], bonus[1], explode(bonus[0], col, col));
            assertEquals("score of " + bonus[0], bonus[2], Phone.field("score") - before);
            assertTrue(Phone.gems()[col][col] < 0);
        }
        set("level", 2);
        int before = Phone.field("score");
        // Type 9 from (1, 1) at level 2 adds 48.
        explode(9, 1, 1);
        assertEquals(48, Phone.field("score") - before);
        assertEquals("an ordinary gem fires nothing", 0, explode(3, 1, 1));
    }

    @Test
    public void gemTargetCountsDownPerMode() throws Exception {
        set("level", 0);
        set("diagonalLines", true);
        int[][] row3 = with(new int[][]{{2, 1}, {2, 2}, {2, 3}});
        set("mode", 0);
        set("bonusLeft", 2);
        // Mode 0: a target of 2 less 3 gems stops at 0.
        match(row3, 2, 2, true);
        assertEquals("never below 0", 0, Phone.field("bonusLeft"));
        set("mode", 1);
        set("bonusLeft", 64);
        set("marked", new boolean[8][8]);
        match(row3, 2, 2, true);
        // Mode 1: 64 less the 3 newly hit cells gives 61.
        assertEquals(61, Phone.field("bonusLeft"));
        match(row3, 2, 2, true);
        assertEquals("a cell counts once", 61, Phone.field("bonusLeft"));
        assertTrue(((boolean[][]) Phone.get(screen, "marked"))[2][2]);
    }

    @Test
    public void possibleMovesReachTheLastRowAndColumn() throws Exception {
        set("diagonalLines", true);
        // Row 7 reads 7 7 x 7: swapping col 3's 7 into col 2 makes a line, the one move on the
        // board.
        Phone.lay(with(new int[][]{{7, 0}, {7, 1}, {7, 3}}));
        assertEquals(1, Phone.field("possibleMoves"));
        // The same pattern down col 7, rows 0, 1 and 3.
        Phone.lay(with(new int[][]{{0, 7}, {1, 7}, {3, 7}}));
        assertEquals(1, Phone.field("possibleMoves"));
        Phone.lay(Phone.still());
        assertEquals(0, Phone.field("possibleMoves"));
    }

    static boolean complete() throws Exception {
        return (Boolean) Phone.call(screen, "isLevelComplete", new Class[0]);
    }

    @Test
    public void levelCompletesPerMode() throws Exception {
        set("mode", 0);
        set("level", 0);
        set("bonusLeft", 0);
        assertTrue(complete());
        set("level", 7);
        // bonusLeft 0 on level 7 still gives false.
        assertFalse("not on the last level", complete());
        set("level", 0);
        set("bonusLeft", 1);
        assertFalse(complete());
        set("mode", 1);
        boolean[][] marked = new boolean[8][8];
        for (boolean[] row : marked) {
            Arrays.fill(row, true);
        }
        set("marked", marked);
        assertTrue("every cell hit", complete());
        // One cell unhit is enough to make it false.
        marked[7][7] = false;
        assertFalse(complete());
    }

    @Test
    public void timerAtZeroEndsTheGame() throws Exception {
        // An unstarted Thread lets the test see updateTimer set gameThread to null.
        Thread loop = new Thread();
        GameScreen.gameThread = loop;
        set("levelTime", 21000);
        set("secondsLeft", 5);
        screen.screenState = 5;
        set("timerStart", System.currentTimeMillis() - 19500L);
        Phone.call(screen, "updateTimer", new Class[0]);
        assertEquals(1, Phone.field("secondsLeft"));
        assertEquals(5, screen.screenState);
        set("timerStart", System.currentTimeMillis() - 20100L);
        Phone.call(screen, "updateTimer", new Class[0]);
        assertEquals(17, screen.screenState);
        assertNull(GameScreen.gameThread);
        // Back to the main menu state for the tests after this one.
        screen.screenState = 3;
    }

    @Test
    public void savedGameRoundTrip() throws Exception {
        match(Phone.oneMove(), 0, 0, false);
        boolean[][] marked = new boolean[8][8];
        marked[2][3] = true;
        // Values for the fields in names, in the same order; timerStart is a long.
        Object[] saved = {1, 123, 4567L, 3, 12};
        String[] names = {"mode", "score", "timerStart", "level", "bonusLeft"};
        for (int i = 0; i < names.length; i++) {
            set(names[i], saved[i]);
        }
        set("marked", marked);
        screen.saveGame();
        for (int i = 0; i < names.length; i++) {
            set(names[i], saved[i] instanceof Long ? (Object) 0L : (Object) 0);
        }
        // A different board and zeroed fields, so only loadGame can bring the saved values back.
        match(Phone.still(), 0, 0, false);
        set("marked", new boolean[8][8]);
        // Cleared so the assert below shows loadGame pauses the game.
        screen.paused = false;
        Phone.call(screen, "loadGame", new Class[0]);
        assertTrue(screen.paused);
        assertTrue(Arrays.deepEquals(Phone.oneMove(), Phone.gems()));
        assertTrue(((boolean[][]) Phone.get(screen, "marked"))[2][3]);
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], saved[i], Phone.get(screen, names[i]));
        }
        set("score", 5);
        // A second load leaves score 5, so the saved game is read only once.
        Phone.call(screen, "loadGame", new Class[0]);
        assertEquals("the store is read once", 5, Phone.field("score"));
    }
}
