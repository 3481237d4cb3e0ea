/*
 * Walks level 1's player into the goal and watches the screen for spark colours while state stays
 * 8. It then checks the results state, the opened level, the three result rows and the rank. FIRE
 * then starts the next level. rowHasWhite is shared with other tests as a check that text was
 * drawn on a row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The goal's fireworks, the results (score, deaths, rank), the next level, the progress. */
public class LevelCompleteTest {
    /**
     * Spark colours as 24-bit RGB, matching Phone.pixel, which masks off alpha.
     */
    static final int[] SPARKS = {0xff4040, 0xffff40, 0x40ff40, 0x40c0ff};

    @Test
    public void theGoalFireworksResultsAndTheNextLevel() throws Exception {
        Phone phone = Phone.firstLevel();
        Object player = phone.player();
        phone.teleport(470, 136);
        phone.press(Phone.RIGHT);
        phone.await("the celebration", () -> Phone.num(player, "stage") == 18);
        phone.release(Phone.RIGHT);
        boolean sparks = false;
        // Repeats whole scans of a 132-by-84 area, every second pixel, for as long as state is 8,
        // so the loop ends only when the results replace play.
        while (phone.num("state") == 8)
            for (int x = 0; x < 132; x += 2)
                for (int y = 16; y < 100; y += 2)
                    for (int c : SPARKS)
                        sparks |= Phone.pixel(x, y) == c;
        assertTrue("fireworks", sparks);
        assertEquals("the results", 15, phone.num("state"));
        assertEquals("level 2 opens", 2, phone.num("maxLevel"));
        assertEquals(1, phone.num("levelReached"));
        phone.await("score, deaths and rank", () -> phone.num("stepCount") > 31);
        // Rows 72, 102 and 132 are where score, deaths and rank must show white text.
        for (int y : new int[] {72, 102, 132})
            assertTrue("a row of results at " + y, rowHasWhite(y));
        Method rank = phone.type("GameCanvas").getDeclaredMethod("rankLetter");
        rank.setAccessible(true);
        // rankLetter is a static method called reflectively with a null target; the message gives
        // the run's conditions that yield B.
        assertEquals("no item of two, no death", 'B', rank.invoke(null));
        phone.tap(Phone.FIRE);
        phone.awaitPlay();
        assertEquals("the next level", 1, phone.num("levelIndex"));
    }

    /**
     * Scans one row across the 132-pixel width for pure white and stops at the first hit.
     */
    static boolean rowHasWhite(int y) {
        for (int x = 0; x < 132; x++)
            if (Phone.pixel(x, y) == 0xffffff)
                return true;
        return false;
    }
}
