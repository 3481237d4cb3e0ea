/*
 * Drives the main menu through the Phone helper. A key sequence broken by a wrong digit leaves
 * maxLevel at 1, the code sets allLevelsOpen and raises maxLevel to 8, and entering it again
 * restores the saved 1. The code is then entered once more and the level list is walked down to
 * entry 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 1, 3, 7, 9 on the main menu opens all eight levels; again closes them, back to the saved progress. */
public class CodeTest {

    @Test
    public void theCodeOpensAndClosesAllLevels() throws Exception {
        Phone phone = Phone.menu();
        for (int key : new int[] {'1', '3', '0', '7', '9'})
            phone.tap(key);
        // The 0 between 3 and 7 breaks the sequence, so maxLevel stays at the saved 1.
        assertEquals("a wrong key starts over", 1, phone.num("maxLevel"));
        phone.code();
        assertTrue(phone.is("allLevelsOpen"));
        assertEquals("all eight", 8, phone.num("maxLevel"));
        phone.code();
        assertFalse(phone.is("allLevelsOpen"));
        assertEquals("the saved progress again", 1, phone.num("maxLevel"));

        phone.code();
        // Two FIRE taps lead from the main menu into the level list, as in CutSceneTest.select.
        phone.tap(Phone.FIRE);
        phone.tap(Phone.FIRE);
        // Each DOWN moves the cursor by one entry, so reaching 8 shows the list is not capped at
        // the saved progress.
        for (int entry = 2; entry <= 8; entry++) {
            phone.tap(Phone.DOWN);
            assertEquals("level select offers all eight", entry, phone.num("menuCursor"));
        }
    }
}
