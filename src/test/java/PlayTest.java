/*
 * Plays on one game started once for the class, so tests share its board, score and cursor. Most
 * tests first bring the cursor home to row 4, col 4. It covers arrow and digit moves, a swap with
 * no line sliding back, a swap with a line running states 13, 14, 15 back to play with sparks,
 * score and refill, and a pause that hides the board and is not counted against the timer.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
        screen = Phone.toMenu();
        Phone.startGame();
    }

    /**
     * Waiting for state 5 after each key sends the next key only once the game is back in play.
     */
    static void move(int key) throws Exception {
        Phone.key(key);
        Phone.waitState(5);
    }

    /** Moves the cursor to row 4, col 4 with nothing selected. */
    static void home() throws Exception {
        // Clears a selection an earlier test left, so the arrows below move the cursor instead of
        // swapping.
        if ((Boolean) Phone.get(screen, "selecting")) {
            Phone.key(Phone.FIRE);
        }
        while (Phone.field("cursorCol") != 4) {
            move(Phone.field("cursorCol") < 4 ? Phone.RIGHT : Phone.LEFT);
        }
        while (Phone.field("cursorRow") != 4) {
            move(Phone.field("cursorRow") < 4 ? Phone.DOWN : Phone.UP);
        }
    }

    @Test
    public void cursorMovesWithArrowsAndDigits() throws Exception {
        home();
        move(Phone.RIGHT);
        // 50 is the '2' key: from col 5, row 4 it moves up to row 3 and leaves the column.
        move(50);
        assertEquals(5, Phone.field("cursorCol"));
        assertEquals(3, Phone.field("cursorRow"));
        // Trace: '4' (52) takes col 5 to 4 and '1' (49) to 3, both on row 3; '3' (51) and '8' (56)
        // then give col 4, row 4.
        move(52);
        move(49);
        assertEquals("'1' is left on the board", 3, Phone.field("cursorCol"));
        move(51);
        move(56);
        assertEquals("'3' is right", 4, Phone.field("cursorCol"));
        assertEquals(4, Phone.field("cursorRow"));
        move(Phone.LEFT);
        move(Phone.DOWN);
        assertEquals(3, Phone.field("cursorCol"));
        assertEquals(5, Phone.field("cursorRow"));
    }

    @Test
    public void swapWithoutLineSlidesBack() throws Exception {
        home();
        Phone.lay(Phone.oneMove());
        int score = Phone.field("score");
        // 53 is the '5' key, which selects the cell here; RIGHT then tries the swap with col 5.
        Phone.key(53);
        move(Phone.RIGHT);
        // The board equal to oneMove again shows that the swap was undone.
        assertTrue(Arrays.deepEquals(Phone.oneMove(), Phone.gems()));
        assertEquals(4, Phone.field("cursorCol"));
        assertEquals(score, Phone.field("score"));
    }

    @Test
    public void swapWithLineBurstsScoresAndRefills() throws Exception {
        home();
        // Row 3, col 4 holds oneMove's lone 7; FIRE and DOWN swap it into row 4, making 7 7 7 in
        // cols 2 to 4.
        move(Phone.UP);
        Phone.lay(Phone.oneMove());
        int target = Phone.field("bonusLeft");
        int score = Phone.field("score");
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        StringBuffer states = new StringBuffer();
        boolean sparks = false;
        int last = -1;
        // Polls every 5 ms and records each new state, because the burst states pass with no wait
        // between them.
        while (screen.screenState != 5) {
            if (screen.screenState != last) {
                states.append(last = screen.screenState).append(' ');
            }
            // Sampled inside the loop, since the test needs only that the cell was ever set.
            sparks |= ((Object[][]) Phone.get(screen, "particles"))[4][3] != null;
            Thread.sleep(5);
        }
        assertTrue(states.toString(), states.toString().startsWith("13 14 15 "));
        assertTrue("sparks where the gems burst", sparks);
        // At least 3: three in a row at level 0 gives 3 × (3 − 2 + 0).
        assertTrue("3 in a row on level 0 score 3", Phone.field("score") >= score + 3);
        assertTrue(Phone.field("bonusLeft") <= target - 3);
        for (int[] row : Phone.gems()) {
            for (int gem : row) {
                assertTrue("every cell refilled", gem > 0);
            }
        }
    }

    @Test
    public void pauseHidesTheBoardAndKeepsTheClock() throws Exception {
        int[][] board = Phone.gems();
        int[][] before = new int[8][];
        for (int row = 0; row < 8; row++) {
            before[row] = board[row].clone();
        }
        // The time used so far, taken from timerStart before the pause.
        long used = System.currentTimeMillis() - (Long) Phone.get(screen, "timerStart");
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(6, screen.screenState);
        // While paused, tempGems comes to differ from the real board.
        Phone.waitFor("random gems", () -> !Arrays.deepEquals(before, (int[][]) Phone.get(screen, "tempGems")));
        Thread.sleep(1500);
        Phone.key(Phone.FIRE);
        assertEquals(5, screen.screenState);
        assertFalse(screen.paused);
        assertTrue(Arrays.deepEquals(before, Phone.gems()));
        long usedAfter = System.currentTimeMillis() - (Long) Phone.get(screen, "timerStart");
        // After 1.5 s of pause the used time has grown by under 500 ms, so resuming moves
        // timerStart forward by the time spent paused.
        assertTrue("the pause took no time: " + used + " then " + usedAfter, usedAfter - used < 500);
    }
}
