/*
 * Collects the text of every emulator Message, which is where opened URLs are seen here. It then
 * enters the link pages, follows a link on the first page and on the stores page, and returns to
 * the menu. The pages move with LEFT and RIGHT, a page's entries move with DOWN, and FIRE opens
 * the chosen URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The link pages open the JAD's URLs through platformRequest; the lock goes once visited. */
public class MoreGamesTest {

    @Test
    public void linkPagesOpenTheirUrlsAndUnlock() throws Exception {
        // Copy-on-write because the listener can add while await is streaming over the list.
        List<String> requests = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, error) -> requests.add(text));
        Phone phone = Phone.menu();
        phone.tap(Phone.DOWN);
        assertEquals("more games", 3, phone.num("menuCursor"));
        // The lock is still shut on the item and goes as soon as the pages open, before any link
        // is followed.
        assertFalse(phone.is("unlocked"));
        phone.tap(Phone.FIRE);
        assertEquals("the link pages", 16, phone.num("state"));
        assertTrue("visited", phone.is("unlocked"));
        phone.await("the page's link prompt", () -> phone.num("urlFlag") == 1);
        phone.tap(Phone.FIRE);
        phone.await("its URL opened", () -> requests.stream().anyMatch(r -> r.endsWith("http://localhost/games/1")));

        // LEFT from page 0 wraps to 3, RIGHT from 3 back to 0; DOWN picks that page's second
        // entry.
        phone.tap(Phone.LEFT);
        assertEquals("wraps to the stores", 3, phone.num("linkPage"));
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.await("the second store", () -> requests.stream().anyMatch(r -> r.endsWith("http://localhost/store/2")));
        phone.tap(Phone.RIGHT);
        assertEquals(0, phone.num("linkPage"));

        phone.tap(Phone.SOFT1);
        assertEquals("back on the item", 0, phone.num("modeId"));
        assertEquals(3, phone.num("menuCursor"));
    }
}
