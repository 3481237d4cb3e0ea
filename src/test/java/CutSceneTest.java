/*
 * Opens all levels with the code, starts level 5 and samples canvas fields while transitioning
 * holds, looking for bars, an actor in tmpObjects slot 0 and a leftward camera pan. It then quits
 * through pause menu entry 5, starts level 6 and holds key 5 to skip that script partway.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Levels 5 and 6 open with their script: bars, a camera pan, an actor; 5 skips it. */
public class CutSceneTest {

    @Test
    public void levelFivePlaysItsScriptAndLevelSixIsSkippedWithFive() throws Exception {
        Phone phone = Phone.menu();
        phone.code();
        select(phone, 5);
        boolean bars = false, actor = false, pan = false;
        // The flags collect whatever any single sample shows, because the bars, the actor and the
        // pan need not appear at the same moment.
        while (phone.is("transitioning")) {
            bars |= phone.num("slideOffset") > 0;
            actor |= ((Object[]) phone.get("tmpObjects"))[0] != null;
            pan |= phone.num("animCamX") < 0;
        }
        assertTrue("bars", bars);
        assertTrue("an actor", actor);
        assertTrue("a camera pan", pan);
        // State 8 is play, the same value that select waits for.
        assertEquals("then play", 8, phone.num("state"));

        phone.tap(Phone.SOFT2);
        while (phone.num("menuCursor") != 5)
            phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.tap(Phone.SOFT2);
        phone.await("the main menu", () -> phone.num("modeId") == 0);
        while (phone.num("menuCursor") != 1)
            phone.tap(Phone.UP);
        select(phone, 6);
        // Waiting until scriptPtr is more than ten past scriptStart makes sure the skip lands
        // mid-script rather than before it starts.
        phone.await("the script under way", () -> phone.num("scriptPtr") > phone.num("scriptStart") + 10);
        phone.hold('5', 3);
        phone.await("skipped", () -> !phone.is("transitioning"));
        // A scriptPtr still short of scriptEnd shows that the skip, not the script's end, stopped
        // the transition.
        assertTrue("before its end", phone.num("scriptPtr") < phone.num("scriptEnd"));
    }

    /**
     * Two FIRE taps open the level list, DOWN moves to the entry and FIRE starts it. The level is
     * checked as entry - 1 because list entries count from 1 and levels from 0.
     */
    static void select(Phone phone, int entry) {
        phone.tap(Phone.FIRE);
        phone.tap(Phone.FIRE);
        while (phone.num("menuCursor") != entry)
            phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.await("the script", () -> phone.num("state") == 8 && phone.is("transitioning"));
        assertEquals(entry - 1, phone.num("levelIndex"));
    }
}
