/*
 * Points the MIDlet at a free port with nothing listening, ends a game with 120 for a name, and
 * checks that sending reports the portal as unreachable while the table stays in state 2 with its
 * one entry and still returns on the left soft key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PortalDownTest {

    @Test
    public void sendingWithoutThePortalSaysSoAndTheTableStillWorks() throws Exception {
        Portal.bootPointedAt(Portal.freePort());
        Phone.gameOverWithName(120, "jano");
        Phone.waitFor("the table", () -> Phone.current() == Phone.screen.scoreBoard);
        assertEquals("portál je nedostupný", Portal.request(true, "heslo"));
        HighScoreMenu board = Phone.screen.scoreBoard;
        assertEquals(2, board.getState());
        assertEquals(1, Phone.get(board, "count"));
        board.keyPressed(Phone.LEFT_SOFT);
        Phone.waitFor("the game screen", () -> Phone.current() == Phone.screen);
    }
}
