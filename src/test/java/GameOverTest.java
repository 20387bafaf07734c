/*
 * Lets the time run out in a game scored 42, then checks that the game thread ends, that fire
 * returns to the main menu with the cursor on its first item, and that a name box follows for the
 * high score.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void noMoveInTimeEndsTheGameAndAQualifyingScoreAsksTheName() throws Exception {
        GameScreen screen = Phone.toMenuWithSavedGame();
        // From the menu with the continue item, "nová hra" is the second item.
        Phone.startGame();
        Phone.set(screen, "score", 42);
        // Backdating timerStart by 19.5 s keeps the wait for state 17 short.
        Phone.set(screen, "timerStart", System.currentTimeMillis() - 19500L);
        Phone.waitState(17);
        assertNull(GameScreen.gameThread);
        Phone.key(Phone.FIRE);
        assertEquals(3, screen.screenState);
        assertSame(screen.mainMenuItems, screen.currentMenu);
        assertEquals(0, screen.menuIndex);
        assertEquals("the cursor on the first item", screen.menuY + 14, screen.cursorY);
        Phone.waitFor("the name box", () -> Phone.current() instanceof TextBox);
    }
}
