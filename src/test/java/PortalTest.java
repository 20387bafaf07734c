import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PortalTest {

    @BeforeClass
    public static void start() throws Exception {
        Portal.start();
        Phone.gameOverWithName(120, "jano");
        Phone.waitFor("the table", () -> Phone.current() == Phone.screen.scoreBoard);
    }

    @AfterClass
    public static void stop() {
        // Started once in start(), so it is stopped once after both tests.
        Portal.process.destroy();
    }

    @Test
    public void sendTakesTheScoreAndRefusesAnotherPassword() throws Exception {
        assertEquals("skóre prijaté\npozícia 1", Portal.request(true, "tajné heslo"));
        assertEquals(2, Phone.screen.scoreBoard.getState());
        assertTrue(Portal.ask("top?game=YOUR_GAME_ID&table=1").contains("120 jano\n"));
        assertEquals("odmietnuté:\nmeno má iné heslo", Portal.request(true, "iné"));
        assertEquals(2, Phone.screen.scoreBoard.getState());
    }

    @Test
    public void synchronizeLoadsThePortalsListAndKeepsIt() throws Exception {
        // zuzka's 900 places her above jano's 120.
        assertEquals("OK 1", Portal.ask("submit?game=YOUR_GAME_ID&table=1&name=zuzka&password=p&score=900"));
        // jano is submitted with the send test's password, URL-encoded, so both names are on the
        // portal whichever test runs first.
        Portal.ask("submit?game=YOUR_GAME_ID&table=1&name=jano&password=tajn%C3%A9%20heslo&score=120");
        assertEquals("tvoja pozícia: 2", Portal.request(false, null));
        Object[] names = (Object[]) Phone.get(Phone.screen.scoreBoard, "names");
        assertEquals("zuzka", names[0]);
        assertEquals("jano", names[1]);
        assertEquals(2, Phone.get(Phone.screen.scoreBoard, "count"));

        // The restart keeps the record stores, so reading zuzka and 900 back shows the portal's
        // list was stored.
        Phone.restart();
        Phone.toMenu();
        names = (Object[]) Phone.get(Phone.screen.scoreBoard, "names");
        assertEquals("zuzka", names[0]);
        assertEquals(900, ((int[]) Phone.get(Phone.screen.scoreBoard, "scores"))[0]);
    }
}
