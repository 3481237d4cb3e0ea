/*
 * Polls the GameLoop's static Player to follow the sound. The menu tune plays first, then the
 * level's music, which hiding stops and showing restarts. The pause menu also stops it. After
 * sound is turned off in the options, quitting back to the menu leaves no Player. playing reduces
 * the Player's state to a sound id, or -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The menu tune and the level music through MMAPI; pausing or hiding stops them, showing resumes; off is silent. */
public class SoundTest {

    @Test
    public void menuTuneLevelMusicStopsOnPauseAndHideResumesOnShowSilentWhenOff() throws Exception {
        Phone phone = Phone.menu(true);
        // 5 is the id of the menu tune; level music uses the tile set id as its sound id.
        phone.await("the menu tune", () -> playing(phone) == 5);
        phone.code();
        phone.play(1, 2);
        phone.await("the level's music", () -> playing(phone) == phone.num("tilesetId"));
        MIDletAccess window = MIDletBridge.getMIDletAccess(phone.midlet);
        window.pauseApp();
        // Hiding must both pause the game and drop the Player.
        phone.await("minimized: stopped", () -> phone.is("paused") && phone.get("GameLoop.player") == null);
        window.startApp();
        phone.await("shown: plays again", () -> playing(phone) == phone.num("tilesetId"));
        // FIRE on the shown pause menu resumes, since showing the window did not.
        phone.tap(Phone.FIRE);
        assertEquals("resumed", 8, phone.num("state"));
        phone.tap(Phone.SOFT2);
        assertNull("paused: stopped", phone.get("GameLoop.player"));

        // DOWN and FIRE open options from the pause menu, and FIRE turns sound off.
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.tap(Phone.FIRE);
        assertEquals("sound off", false, phone.is("soundOn"));
        phone.tap(Phone.SOFT1);
        // Item 5 is the pause item whose question, answered with SOFT2, leads back to the main
        // menu.
        while (phone.num("menuCursor") != 5)
            phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.tap(Phone.SOFT2);
        assertEquals("the menu, whose tune", 0, phone.num("modeId"));
        // Five frames give the menu time in which its tune would have started.
        phone.awaitFrames(5);
        assertNull("stays silent", phone.get("GameLoop.player"));
    }

    /** The id of the sound whose Player has started, or -1. */
    static int playing(Phone phone) {
        // Gives -1 unless a Player exists and is in the STARTED state, so a Player that is not
        // started counts as silence.
        Player player = (Player) phone.get("GameLoop.player");
        return player != null && player.getState() == Player.STARTED ? phone.num("GameLoop.playingSound") : -1;
    }
}
