/*
 * Checks the pause menu in a normal-difficulty level, opened by SOFT2 or by pauseApp, and its
 * items: options, help, restart and quit. The restart part passes the checkpoint with 3 lives and
 * then dies once. The restart must bring back the saved lives and checkpoint while placing the
 * player at the level's start. Quitting and playing again must reset both.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The pause menu from the right soft key or a hidden screen (the window minimized), and its items with their questions. */
public class PauseTest {

    @Test
    public void pauseResumeOptionsHelpRestartAndQuit() throws Exception {
        Phone phone = Phone.level(1, 2);
        phone.tap(Phone.SOFT2);
        assertEquals("paused", 9, phone.num("state"));
        assertEquals(3, phone.num("modeId"));
        phone.tap(Phone.FIRE);
        assertEquals("resumed", 8, phone.num("state"));

        // pauseApp and startApp stand for hiding and showing the window; after showing, the game
        // stays in the pause menu rather than resuming play.
        MIDletAccess window = MIDletBridge.getMIDletAccess(phone.midlet);
        window.pauseApp();
        phone.await("minimized, paused", () -> phone.num("state") == 9 && phone.is("paused"));
        window.startApp();
        phone.await("shown again, the pause menu", () -> !phone.is("paused"));
        assertEquals(3, phone.num("modeId"));

        // One DOWN from the item left by the previous visit opens options, then help, and SOFT1
        // returns to the pause menu each time.
        int[] items = {2, 13};
        for (int item = 0; item < items.length; item++) {
            phone.tap(Phone.DOWN);
            phone.tap(Phone.FIRE);
            assertEquals(items[item], phone.num("modeId"));
            phone.tap(Phone.SOFT1);
            assertEquals("back to the pause menu", 3, phone.num("modeId"));
        }

        // SOFT1 on the pause menu itself resumes play.
        phone.tap(Phone.SOFT1);
        assertEquals("back resumes", 8, phone.num("state"));
        phone.passCheckpoint();
        // y 150 is below the ground row at 136, inside the pit past x 252, so the player falls to
        // a death.
        phone.teleport(284, 150);
        phone.await("a death", () -> phone.num("GameObject.lives") == 2);
        phone.awaitPlay();
        phone.tap(Phone.SOFT2);
        while (phone.num("menuCursor") != 4)
            phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        assertEquals("the restart question", 12, phone.num("modeId"));
        // SOFT1 answers no and keeps the pause menu open; FIRE asks again and SOFT2 answers yes.
        phone.tap(Phone.SOFT1);
        assertEquals("no", 3, phone.num("modeId"));
        phone.tap(Phone.FIRE);
        phone.tap(Phone.SOFT2);
        phone.awaitPlay();
        // Lives come back as 3 from the checkpoint save, not the 2 left after the death.
        assertEquals("the lives saved at the checkpoint", 3, phone.num("GameObject.lives"));
        assertEquals("and the checkpoint", 1, phone.num("GameObject.savedCheckpoint"));
        // 12 << 8 is pixel 12 in 8.8 fixed point: the player starts at the level's beginning even
        // though the checkpoint stays recorded.
        assertEquals("the level from its start", 12 << 8, Phone.num(phone.player(), "posX"));

        phone.tap(Phone.SOFT2);
        phone.tap(Phone.UP);
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        assertEquals("the quit question", 6, phone.num("modeId"));
        phone.tap(Phone.SOFT2);
        assertEquals("the main menu", 0, phone.num("modeId"));
        // Quitting and starting afresh resets lives to 3 and clears the checkpoint, unlike
        // restart.
        phone.play(1, 2);
        assertEquals("a fresh run", 3, phone.num("GameObject.lives"));
        assertEquals(0, phone.num("GameObject.savedCheckpoint"));
    }
}
