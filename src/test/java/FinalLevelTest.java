/*
 * Plays level-select entry 8 on difficulty 0 through the boss fight. Walking right past x 300
 * closes the arena, setting focusObject and a wall tile at (36, 10). After the intro, three
 * landings on the boss drain the bar from 3 to 0, which clears focusObject and reopens the wall.
 * The results then lead to the ending screen and, from there, the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The arena closes, the boss's intro, its hits on the bar, its defeat, the ending. */
public class FinalLevelTest {

    @Test
    public void theArenaTheBossAndTheEnding() throws Exception {
        Phone phone = Phone.level(0, 8);
        phone.teleport(300, 136);
        phone.press(Phone.RIGHT);
        phone.await("the arena closes", () -> phone.get("focusObject") != null);
        phone.release(Phone.RIGHT);
        assertEquals("its left wall", 1, phone.tileAt(36, 10));
        phone.await("the boss's intro", () -> phone.is("transitioning"));
        phone.awaitPlay();
        Object boss = phone.get("GameObject.bossObj");
        assertEquals("its hits on the bar", 3, phone.num("progressMax"));
        // hits is what the bar should show after each landing: 2, 1, then 0; left is a final copy
        // for the lambda.
        for (int hits = 2; hits >= 0; hits--) {
            int left = hits;
            phone.awaitFrames(20);
            // velY 0 means the boss is not mid-jump, so the player placed 18 pixels above its feet
            // falls onto it.
            phone.await("the boss on the ground", () -> Phone.num(boss, "velY") == 0);
            phone.teleport(Phone.num(boss, "posX") >> 8, (Phone.num(boss, "posY") >> 8) - 18);
            phone.await("a hit", () -> phone.num("progressValue") == left);
        }
        assertEquals("the bar goes", 0, phone.num("progressMax"));
        assertNull(phone.get("focusObject"));
        assertEquals("the walls open", 0, phone.tileAt(36, 10));
        phone.await("the results", () -> phone.num("state") == 15);
        // stepCount above 31 is the same point LevelCompleteTest waits for before checking the
        // result rows.
        phone.await("all shown", () -> phone.num("stepCount") > 31);
        phone.tap(Phone.FIRE);
        assertEquals("the ending", 10, phone.num("modeId"));
        assertTrue(LevelCompleteTest.rowHasWhite(60));
        phone.tap(Phone.SOFT2);
        assertEquals("the menu", 0, phone.num("modeId"));
    }
}
