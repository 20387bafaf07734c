/*
 * Times the start: the right soft key turns sound off and shows state 1, two slides of at least
 * 1.5 s each lead to the title, state 2, and the main menu follows at least 3.5 s later. After a
 * restart the left soft key sets volume 50, and any key on the title jumps to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void soundQuestionSplashesTitleThenMenu() throws Exception {
        GameScreen screen = Phone.boot();
        assertEquals(0, screen.screenState);
        long asked = System.currentTimeMillis();
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("any key but the left soft key is no", 0, screen.volume);
        assertEquals(1, screen.screenState);
        Phone.waitFor("the title", () -> screen.screenState == 2);
        assertTrue("two slides, 1.5 s each at least", System.currentTimeMillis() - asked >= 3000);
        long title = System.currentTimeMillis();
        Phone.waitFor("the menu after 4 s", () -> screen.screenState == 3);
        assertTrue(System.currentTimeMillis() - title >= 3500);
        assertSame(screen.mainMenuItems, screen.currentMenu);

        GameScreen again = Phone.restart();
        Phone.key(Phone.LEFT_SOFT);
        assertEquals("the left soft key is yes", 50, again.volume);
        Phone.waitFor("the title", () -> again.screenState == 2);
        // 53 is the '5' key, standing for any key here.
        Phone.key(53);
        assertEquals("any key skips the title", 3, again.screenState);
    }
}
