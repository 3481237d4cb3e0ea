/*
 * Enters the level code on the main menu, answers the exit question with yes, and waits until the
 * MIDlet and every game thread are gone. A fresh start must then read maxLevel 8 back from the
 * record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit after the question saves the settings and ends the MIDlet and its threads. */
public class ExitTest {

    @Test
    public void exitFromTheMainMenuSavesAndEnds() throws Exception {
        Phone phone = Phone.menu();
        for (int key : new int[] {'1', '3', '7', '9'})
            phone.tap(key);
        // The code opens the levels in memory only, so 8 coming back in the second run proves that
        // exit wrote it.
        assertEquals("the code opened every level, unsaved", 8, phone.num("maxLevel"));
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        assertEquals("the exit question", 4, phone.num("modeId"));
        phone.tap(Phone.SOFT2);
        phone.await("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        // A thread counts as the game's if it is a GameLoop or its outermost stack frame belongs
        // to GameCanvas.
        phone.await("the game's threads end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().equals("GameLoop")
                        || t.getStackTrace().length > 0 && t.getStackTrace()[t.getStackTrace().length - 1].getClassName().equals("GameCanvas")));

        Phone again = Phone.menu();
        // Different GameCanvas classes show the second start loaded the game anew, so its maxLevel
        // is not a leftover static.
        assertNotSame(phone.type("GameCanvas"), again.type("GameCanvas"));
        assertEquals("the saved progress came back", 8, again.num("maxLevel"));
    }
}
