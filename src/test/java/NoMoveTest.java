/*
 * Lays a board with no move, checks the game pauses in state 19 until FIRE, then shows that a swap
 * making no line is still taken and ends the selection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NoMoveTest {

    @Test
    public void noMoveLeftShowsTheMessageAndTakesAnySwap() throws Exception {
        Phone.boot();
        GameScreen screen = Phone.toMenu();
        Phone.startGame();
        Phone.lay(Phone.still());
        Phone.waitState(19);
        assertTrue(screen.paused);
        Phone.key(Phone.FIRE);
        assertEquals(5, screen.screenState);
        // gems is the game's own array, so the asserts below see the swap in place.
        int[][] gems = Phone.gems();
        int left = gems[4][4];
        int right = gems[4][5];
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT);
        Phone.waitFor("the swap", () -> screen.screenState == 5 || screen.screenState == 19);
        assertEquals(right, gems[4][4]);
        assertEquals(left, gems[4][5]);
        assertFalse((Boolean) Phone.get(screen, "selecting"));
    }
}
