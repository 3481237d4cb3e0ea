/*
 * Finishes the first level, starts the next one, and quits to the main menu through the pause
 * menu. It then ends that game and starts a new Phone, checking that continue is preselected and
 * starts levelIndex 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Once a level is finished, continue (after a restart of the game too) starts the level reached. */
public class ContinueTest {

    @Test
    public void continueStartsTheLevelReached() throws Exception {
        Phone phone = Phone.firstLevel();
        phone.finishLevel();
        phone.tap(Phone.FIRE);
        phone.tap(Phone.FIRE);
        phone.awaitPlay();
        phone.tap(Phone.SOFT2);
        phone.await("the pause menu", () -> phone.num("modeId") == 3);
        phone.tap(Phone.UP);
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        phone.tap(Phone.SOFT2);
        phone.await("the main menu", () -> phone.num("modeId") == 0);
        // State 0 ends the running game, and the wait lasts until MicroEmulator's current MIDlet
        // is no longer this one, so the new Phone only starts after the old game has saved.
        phone.set("state", 0);
        phone.await("the old game saved and ended", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);

        Phone again = Phone.menu();
        // Cursor 2 is the continue entry, which the menu offers only once progress is saved.
        assertEquals("continue is offered first", 2, again.num("menuCursor"));
        again.tap(Phone.FIRE);
        again.awaitPlay();
        // levelIndex counts from 0 (CutSceneTest.select asserts entry - 1), so 1 is the level
        // after the finished one.
        assertEquals("the level reached", 1, again.num("levelIndex"));
    }
}
