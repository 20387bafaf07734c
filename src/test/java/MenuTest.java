/*
 * Checks main menu navigation on one booted MIDlet that all three tests share, each starting and
 * ending on the main menu, state 3: the cursor steps one item per key on 30-pixel rows and stops
 * at the first item, help pages and returns, and a gallery with no unlocked level returns without
 * an image.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
        screen = Phone.toMenu();
    }

    @Test
    public void upAndDownMoveTheCursorItemByItem() throws Exception {
        Phone.moveTo(0);
        // The cursor row is read after moveTo(0), so the 30-pixel offsets below are measured from
        // the first item.
        int top = screen.cursorY;
        Phone.key(Phone.DOWN);
        assertEquals(1, screen.menuIndex);
        // menuIndex changes at once but cursorY moves over time, so the row is waited for rather
        // than asserted.
        Phone.waitFor("the cursor on item 2", () -> screen.cursorY == top + 30);
        Phone.settle();
        Phone.key(Phone.UP);
        Phone.waitFor("the cursor on item 1", () -> screen.cursorY == top);
        assertEquals(0, screen.menuIndex);
        Phone.settle();
        // UP on index 0 keeps it at 0 instead of wrapping to the last item.
        Phone.key(Phone.UP);
        assertEquals("the first item is the top", 0, screen.menuIndex);
    }

    @Test
    public void helpPagesDownAndUpAndGoesBack() throws Exception {
        Phone.choose(GameScreen.texts[6]);
        assertEquals(20, screen.screenState);
        assertTrue((Integer) Phone.get(screen, "pageCount") > 0);
        Phone.key(Phone.DOWN);
        assertEquals(1, Phone.get(screen, "pageIndex"));
        Phone.key(Phone.UP);
        // The second UP comes on page 0 and leaves pageIndex at 0.
        Phone.key(Phone.UP);
        assertEquals(0, Phone.get(screen, "pageIndex"));
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(3, screen.screenState);
    }

    @Test
    public void galleryWithNothingUnlockedGoesBack() throws Exception {
        Phone.choose(GameScreen.texts[29]);
        assertEquals(22, screen.screenState);
        assertEquals(0, screen.levelCount);
        // With levelCount 0, DOWN has no level to move to and levelIndex stays 0.
        Phone.key(Phone.DOWN);
        assertEquals(0, Phone.get(screen, "levelIndex"));
        assertNull("no image without an unlocked level", screen.backImage);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(3, screen.screenState);
    }
}
