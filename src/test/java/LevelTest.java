/*
 * Completes a level by spending its last bonus on one move, then checks that the level count
 * rises, the unlocked image loads, a key shows the level info with the bonus back at 200, and that
 * after a restart the gallery shows the image.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest {

    @Test
    public void levelCompleteUnlocksAndStoresTheNextImage() throws Exception {
        Phone.boot();
        GameScreen screen = Phone.toMenu();
        Phone.startGame();
        Phone.key(Phone.UP);
        Phone.waitState(5);
        Phone.lay(Phone.oneMove());
        Phone.set(screen, "bonusLeft", 1);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        Phone.waitState(23);
        Phone.waitFor("the next level", () -> Phone.field("level") == 1 && Phone.screen.paused);
        assertEquals(1, screen.levelCount);
        assertNotNull("the unlocked image", screen.backImage);
        // 52 is the code of the number key 4, an ordinary key.
        Phone.key(52);
        assertEquals("any key gives the level info", 18, screen.screenState);
        assertEquals(200, Phone.field("bonusLeft"));

        screen = Phone.restart();
        assertEquals("levelCount was stored at once", 1, screen.levelCount);
        Phone.toMenu();
        Phone.choose(GameScreen.texts[29]);
        assertEquals(22, screen.screenState);
        assertNotNull("the gallery shows image 1/1", screen.backImage);
    }
}
