/*
 * Walks the menu the left soft key opens during play: resume returns to unpaused play, two items
 * open further screens that the left soft key backs out of, and exit clears the MIDlet.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class InGameMenuTest {

    @Test
    public void itemsResumeOpenOverItAndLeave() throws Exception {
        GameScreen screen = Phone.toMenuWithSavedGame();
        assertEquals(3, screen.screenState);
        assertSame(screen.mainMenuFull, screen.currentMenu);
        assertTrue("the game is saved", Arrays.asList(RecordStore.listRecordStores()).contains("B"));
        Phone.startGame();
        Phone.key(Phone.LEFT_SOFT);
        assertSame(screen.gameMenuItems, screen.currentMenu);
        assertEquals(0, screen.menuIndex);
        assertEquals("the cursor on the first item", screen.menuY + 14, screen.cursorY);
        Phone.choose(GameScreen.texts[4]);
        assertEquals(5, screen.screenState);
        assertFalse(screen.paused);

        Phone.key(Phone.LEFT_SOFT);
        Phone.choose(GameScreen.texts[5]);
        assertEquals(8, screen.screenState);
        Phone.key(Phone.DOWN);
        // Waits between moves, since keys are ignored while the menu cursor scrolls.
        Phone.settle();
        Phone.key(Phone.DOWN);
        Phone.settle();
        Phone.key(Phone.FIRE);
        assertEquals(7, screen.screenState);
        Phone.choose(GameScreen.texts[6]);
        assertEquals(21, screen.screenState);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(7, screen.screenState);
        Phone.choose(GameScreen.texts[7]);
        assertNull(AppMidlet.instance);
    }
}
