/*
 * Plays level-select entry 2 on normal difficulty and checks, in order: the HUD hearts, walking to
 * the first item with the camera following, and a standing jump. Then come a running jump over the
 * pit, a drop onto a platform with its coins, and the checkpoint save. Last, the first enemy falls
 * asleep out of range and wakes again. Positions are 8.8 fixed point, so pixel p reads as p << 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walking, jumping, ground and platforms, items, coins, the checkpoint, the HUD, the camera, the range. */
public class PlayTest {
    /**
     * With three hearts, this colour is at x 44 and 64 on row 10 but not at x 74.
     */
    static final int RED = 0xe02020;

    @Test
    public void walkJumpTakeItemsAndCoinsPassTheCheckpoint() throws Exception {
        Phone phone = Phone.level(1, 2);
        Object player = phone.player();
        phone.awaitFrames(2);
        assertEquals("three hearts", 3, Phone.num(player, "hp"));
        assertEquals(RED, Phone.pixel(44, 10));
        assertEquals(RED, Phone.pixel(64, 10));
        assertNotEquals(RED, Phone.pixel(74, 10));
        Object enemy = phone.live(0x10009);
        int entry = Phone.num(enemy, "slot");
        // slotState maps the enemy's entry to its index in objectPool while it is live.
        int[] slots = (int[]) phone.get("slotState");
        assertSame("the first enemy is live", enemy, ((Object[]) phone.get("objectPool"))[slots[entry]]);

        phone.press(Phone.RIGHT);
        phone.await("the item", () -> phone.num("GameObject.score") == 1);
        phone.release(Phone.RIGHT);
        // 40 << 8 is 10240, pixel 40 in fixed point.
        assertTrue("walked", Phone.num(player, "posX") > 40 << 8);
        phone.await("the camera follows", () -> phone.num("camPosX") < 0);

        // Tapping FIRE jumps: stage is 1 in the air and back to 0 on landing.
        phone.tap(Phone.FIRE);
        phone.await("in the air", () -> Phone.num(player, "stage") == 1);
        phone.await("landed", () -> Phone.num(player, "stage") == 0);
        assertEquals(136 << 8, Phone.num(player, "posY"));

        phone.teleport(236, 136);
        phone.press(Phone.RIGHT);
        // RIGHT stays held through the FIRE tap, and the landing must be at or beyond x 304 on the
        // ground row.
        phone.await("the pit's edge", () -> Phone.num(player, "posX") >= 252 << 8);
        phone.tap(Phone.FIRE);
        phone.await("a running jump, though fire replaces right", () -> Phone.num(player, "stage") == 1);
        phone.await("landed", () -> Phone.num(player, "stage") == 0);
        assertTrue("beyond the five-tile pit", Phone.num(player, "posX") >= 304 << 8);
        assertEquals(136 << 8, Phone.num(player, "posY"));

        // Dropped from y 100, the player lands on a platform whose top puts its feet at 112,
        // taking the coin there.
        phone.teleport(126, 100);
        phone.await("on the platform, a coin", () -> phone.num("GameObject.coinCount") == 1 && Phone.num(player, "stage") == 0);
        assertEquals(112 << 8, Phone.num(player, "posY"));
        phone.press(Phone.RIGHT);
        phone.await("the second coin", () -> phone.num("GameObject.coinCount") == 2);
        phone.release(Phone.RIGHT);

        phone.passCheckpoint();
        assertEquals("saved with the lives", 3, phone.num("GameObject.savedLives"));

        phone.teleport(470, 136);
        // At x 470 the first enemy is out of range and its slot goes to -1; back at x 60 it gets a
        // pool index again.
        phone.await("it sleeps out of range", () -> slots[entry] == -1);
        phone.teleport(60, 136);
        phone.await("and wakes again", () -> slots[entry] >= 0);
    }
}
