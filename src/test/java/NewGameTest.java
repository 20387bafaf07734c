/*
 * Walks a new game from the main menu through state 16, where DOWN and UP change mode and move the
 * cursor with it, and state 18, paused, whose single page does not scroll, into play, state 5,
 * which starts with a target of 100 and a running clock.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void modeChoiceLevelInfoAndRevealIntoPlay() throws Exception {
        Phone.boot();
        GameScreen screen = Phone.toMenu();
        Phone.choose(GameScreen.texts[3]);
        Phone.waitState(16);
        int first = screen.cursorY;
        Phone.key(Phone.DOWN);
        Phone.settle();
        assertEquals(1, Phone.field("mode"));
        assertTrue(screen.cursorY > first);
        Phone.key(Phone.UP);
        Phone.settle();
        assertEquals(0, Phone.field("mode"));
        assertEquals(first, screen.cursorY);
        Phone.key(Phone.FIRE);
        Phone.waitState(18);
        assertTrue(screen.paused);
        Phone.key(Phone.DOWN);
        assertEquals("one page of level info", 0, Phone.field("pageIndex"));
        Phone.key(Phone.FIRE);
        // State 9 holds right after FIRE and play follows only later, hence the wait.
        assertEquals(9, screen.screenState);
        Phone.waitState(5);
        assertEquals(100, Phone.field("bonusLeft"));
        Phone.waitFor("the clock", () -> Phone.field("secondsLeft") == 19);
    }
}
