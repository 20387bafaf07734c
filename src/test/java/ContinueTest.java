/*
 * Exits from the in-game menu mid-game, restarts the app and checks that the saved game resumes
 * once with the same gems, score, level and remaining time.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void exitDuringAGameSavesItAndTheNextStartResumesItOnce() throws Exception {
        GameScreen screen = Phone.toMenuWithSavedGame();
        // A new game begun from that menu is saved at exit too.
        Phone.startGame();
        Phone.lay(Phone.oneMove());
        Phone.set(screen, "score", 77);
        Phone.key(Phone.LEFT_SOFT);
        // Timer start at exit, to compare the used time after resuming.
        long used = (Long) Phone.get(screen, "timerStart");
        Phone.choose(GameScreen.texts[7]);

        screen = Phone.restart();
        Phone.toMenu();
        assertSame(screen.mainMenuFull, screen.currentMenu);
        // Resuming is expected to remove record store B.
        assertFalse("a saved game resumes once", Arrays.asList(RecordStore.listRecordStores()).contains("B"));
        Phone.choose(GameScreen.texts[4]);
        GameScreen resumed = screen;
        Phone.waitFor("the resumed game", () -> !resumed.paused);
        assertEquals(5, screen.screenState);
        assertTrue(Arrays.deepEquals(Phone.oneMove(), Phone.gems()));
        assertEquals(77, Phone.field("score"));
        assertEquals(0, Phone.field("level"));
        long usedNow = System.currentTimeMillis() - (Long) Phone.get(screen, "timerStart");
        // Under a second of drift shows the time used was restored rather than restarted.
        assertTrue("the time left goes on: " + used + " then " + usedNow, usedNow - used < 1000);
    }
}
