/*
 * Choosing the exit item from the main menu must clear AppMidlet.instance and leave the MIDlet
 * marked destroyed.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        Phone.boot();
        Phone.toMenu();
        AppMidlet midlet = AppMidlet.instance;
        Phone.choose(GameScreen.texts[7]);
        assertNull(AppMidlet.instance);
        assertEquals(true, Phone.get(MIDlet.class, midlet, "destroyed"));
    }
}
