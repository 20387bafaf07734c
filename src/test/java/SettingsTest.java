/*
 * Opens settings from the main menu and steps the volume with FIRE, 10 a press, wrapping to off
 * past 100, then toggles vibration off and returns to the menu from the next item. A restart reads
 * back volume 10 and vibration off, showing both were saved.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void volumeStepsAndWrapsVibrationTogglesAndSaveSurvivesRestart() throws Exception {
        Phone.boot();
        GameScreen screen = Phone.toMenu();
        Phone.choose(GameScreen.texts[5]);
        assertEquals(4, screen.screenState);
        // Volume starts at 0, since toMenu answers no to sound, so two presses give 20.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertEquals(20, screen.volume);
        assertEquals("zvuky 20%", screen.settingsItems[0]);
        // Eight presses reach 100 and the ninth wraps to 0.
        for (int i = 0; i < 9; i++) {
            Phone.key(Phone.FIRE);
        }
        assertEquals("past 100 the volume wraps to off", 0, screen.volume);
        assertEquals("zvuky vyp", screen.settingsItems[0]);
        // One press more sets 10, the value the restart reads back.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        Phone.settle();
        Phone.key(Phone.FIRE);
        assertFalse(screen.vibrationOn);
        assertEquals("vibrácie vyp", screen.settingsItems[1]);
        // The item after vibration returns to the menu, state 3.
        Phone.key(Phone.DOWN);
        Phone.settle();
        Phone.key(Phone.FIRE);
        assertEquals(3, screen.screenState);

        GameScreen again = Phone.restart();
        assertEquals(10, again.volume);
        assertFalse(again.vibrationOn);
    }
}
