/*
 * Toggles sound on and vibration off from the main menu's options, then sound off again from the
 * pause menu during a level. It then starts a second run, which shares the first run's storage
 * directory, and expects both toggles to come back off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sound and vibration toggles, from the main menu and the pause menu, kept across a restart. */
public class OptionsTest {

    @Test
    public void togglesAreSavedAndSurviveARestart() throws Exception {
        Phone phone = Phone.menu();
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        assertEquals("options", 2, phone.num("modeId"));
        // Sound starts off because menu() answered no, so FIRE on the first option turns it on;
        // the second option turns vibration from on to off.
        phone.tap(Phone.FIRE);
        assertTrue("sound on", phone.is("soundOn"));
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        assertFalse("vibration off", phone.is("vibrateOn"));
        phone.tap(Phone.SOFT1);
        assertEquals("back to the main menu", 0, phone.num("modeId"));

        // The code opens the levels, and the cursor is moved back to new game because play starts
        // from there.
        phone.code();
        while (phone.num("menuCursor") != 1)
            phone.tap(Phone.UP);
        phone.play(1, 2);
        // SOFT2 pauses, and one DOWN reaches options on the pause menu.
        phone.tap(Phone.SOFT2);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        assertEquals("options over the pause menu", 2, phone.num("modeId"));
        phone.tap(Phone.FIRE);
        assertFalse("sound off", phone.is("soundOn"));
        // Turning sound off during a level also drops the GameLoop's Player straight away.
        assertEquals(null, phone.get("GameLoop.player"));

        // start() keeps the phone.home set by the first run, so this run reads the same record
        // store.
        Phone again = Phone.start();
        again.await("the sound question", () -> again.num("state") == 5 && again.num("modeId") == 5);
        assertFalse("sound still off", again.is("soundOn"));
        assertFalse("vibration still off", again.is("vibrateOn"));
    }
}
