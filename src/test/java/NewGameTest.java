/*
 * Walks new game with sound on: it picks hard, wraps through three open level-select entries, and
 * watches the loader's walker and bar. It then checks that entry 2 starts level index 1 with two
 * hearts and that the tile set's music is playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Difficulty, level select over the open levels, the level loader, the level and its music. */
public class NewGameTest {

    @Test
    public void difficultyLevelSelectLoaderAndTheLevelWithItsMusic() throws Exception {
        // Sound is answered yes so that a Player exists for the music checks at the end.
        Phone phone = Phone.menu(true);
        // maxLevel 3 makes three entries selectable, so UP from entry 1 wraps to 3 and DOWN from 3
        // wraps back to 1.
        phone.set("maxLevel", 3);
        phone.tap(Phone.FIRE);
        assertEquals("difficulty opens on normal", 2, phone.num("menuCursor"));
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        assertEquals("hard", 2, phone.num("difficulty"));
        assertEquals("level select", 1, phone.num("modeId"));
        phone.tap(Phone.UP);
        assertEquals("wraps to the last open level", 3, phone.num("menuCursor"));
        phone.tap(Phone.DOWN);
        assertEquals("and back to the first", 1, phone.num("menuCursor"));
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        assertEquals("the level loader", 6, phone.num("state"));
        Object walker = phone.get("loaderObject");
        phone.await("the walker and the bar", () -> phone.num("loadStep") > 30);
        // assertSame requires the walker to hold the very first sprite sheet object, not an equal
        // one.
        assertSame(((Object[]) phone.get("spriteSheets"))[0], Phone.field(walker, "sprite"));
        // The bar is seen by row 150 differing from row 140 at x 20.
        assertTrue("the bar", Phone.pixel(20, 150) != Phone.pixel(20, 140));
        phone.awaitPlay();
        assertEquals("level 2", 1, phone.num("levelIndex"));
        assertEquals("hard: two hearts", 2, Phone.num(phone.player(), "hp"));
        // The Player appears some time after play begins, so the test waits for it before
        // comparing its sound id with the tile set id.
        phone.await("its tile set's music", () -> phone.get("GameLoop.player") != null);
        assertEquals(phone.num("tilesetId"), phone.num("GameLoop.playingSound"));
        assertEquals(Player.STARTED, ((Player) phone.get("GameLoop.player")).getState());
    }
}
