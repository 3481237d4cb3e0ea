/*
 * Steps the main-menu cursor to see which items it lands on, then opens a second level and empties
 * the link tables to see which items are skipped.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu's items, the skipped ones, the title strip and the item's markers. */
public class MainMenuTest {

    @Test
    public void upAndDownSkipContinueWhileOneLevelIsOpenAndMoreGamesWithoutLinks() throws Exception {
        Phone phone = Phone.menu();
        assertEquals("new game", 1, phone.num("menuCursor"));
        // Starting from new game (1), item 2 is skipped while one level is open, and DOWN from 7
        // wraps to 1.
        int[] down = {3, 4, 5, 6, 7, 1};
        for (int item : down) {
            phone.tap(Phone.DOWN);
            assertEquals(item, phone.num("menuCursor"));
        }
        phone.tap(Phone.UP);
        assertEquals("wraps up to exit", 7, phone.num("menuCursor"));
        phone.awaitFrames(2);
        assertEquals("the title strip", 0xc0a020, Phone.pixel(40, 168));
        int width = phone.num("textWidth");
        // 66 is half the 132-pixel width, so the marker is 4 pixels left of the centred text; with
        // textWidth 40 it is checked at x 42.
        assertEquals("the marker left of the item", 0xffffff, Phone.pixel(66 - width / 2 - 4, 149));

        phone.set("maxLevel", 2);
        // With every link set to DEL, more games (3) is skipped; maxLevel 2 brings continue (2)
        // back.
        phone.set("appUrls", new String[] {"DEL", "DEL", "DEL", "DEL"});
        phone.set("storeUrls", new String[] {"DEL", "DEL", "DEL", "DEL"});
        // This first DOWN wraps from 7 to 1, so the loop starts from new game.
        phone.tap(Phone.DOWN);
        int[] next = {2, 4};
        for (int item : next) {
            phone.tap(Phone.DOWN);
            assertEquals("continue, then options", item, phone.num("menuCursor"));
        }
        phone.tap(Phone.UP);
        assertEquals("more games skipped going up", 2, phone.num("menuCursor"));
    }
}
