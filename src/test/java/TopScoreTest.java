/*
 * Checks the high score table on one shared boot: it opens from the main menu in state 2 and the
 * left soft key returns to the game screen. Game-over scores enter it by rank: an empty name adds
 * nothing and leaves the box open, 300 then goes above 120 in row 0, both survive a restart, and a
 * score of 0 does not qualify with two entries.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class TopScoreTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
        screen = Phone.toMenu();
    }

    @Test
    public void tableShowsAndLeftSoftKeyReturns() throws Exception {
        Phone.choose(GameScreen.texts[12]);
        Phone.waitFor("the table", () -> Phone.current() == screen.scoreBoard);
        assertEquals(2, screen.scoreBoard.getState());
        screen.scoreBoard.keyPressed(Phone.LEFT_SOFT);
        Phone.waitFor("the game screen", () -> Phone.current() == screen);
        assertEquals(3, screen.screenState);
    }

    @Test
    public void qualifyingScoreTakesItsRankAndSurvivesRestart() throws Exception {
        // gameOverWithName submits the empty name itself; the box stays current, so a real name
        // can be given below.
        Phone.gameOverWithName(120, "");
        assertEquals("an empty name is not taken", 0, Phone.get(screen.scoreBoard, "count"));
        assertTrue(Phone.current() instanceof TextBox);
        ((TextBox) Phone.current()).setString("jano");
        screen.scoreBoard.commandAction(null, Phone.current());
        Phone.waitFor("the table", () -> Phone.current() == screen.scoreBoard);
        // Back to the game screen before the second game over, which needs the screen to take
        // FIRE.
        screen.scoreBoard.keyPressed(Phone.LEFT_SOFT);
        Phone.gameOverWithName(300, "fero");
        Phone.waitFor("the table", () -> Phone.current() == screen.scoreBoard);
        assertEquals(2, screen.scoreBoard.getState());
        // selected is 0, the row that 300 took above 120.
        assertEquals(0, Phone.get(screen.scoreBoard, "selected"));

        // The restart builds a new screen, so the shared field is replaced and later reads see the
        // new table.
        screen = Phone.restart();
        Phone.toMenu();
        Object[] names = (Object[]) Phone.get(screen.scoreBoard, "names");
        int[] scores = (int[]) Phone.get(screen.scoreBoard, "scores");
        assertEquals("fero", names[0]);
        assertEquals(300, scores[0]);
        assertEquals("jano", names[1]);
        assertEquals(120, scores[1]);
        assertEquals(2, Phone.get(screen.scoreBoard, "count"));
        // With two entries a score of 0 is refused.
        assertFalse(screen.scoreBoard.isHighScore(0));
    }
}
