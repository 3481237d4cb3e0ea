/*
 * Drives a normal-difficulty level through touching an enemy, landing on one, and dropping onto
 * spikes, reading the player's and enemies' fields by reflection after each teleport. The order
 * matters: the second touch comes a few frames after the first, so the blink still protects. The
 * heart count of 2 left by that first touch carries into the stomp check and then drops to 1 on
 * the spikes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of the dangers in play: landing on an enemy, touching one, the blink that protects, spikes. */
public class EnemyAndHazardTest {

    @Test
    public void landingRemovesAnEnemyOtherTouchesAndSpikesCostOneHeartEach() throws Exception {
        Phone phone = Phone.level(1, 2);
        Object player = phone.player();
        Object enemy = phone.live(0x10009);
        // Positions are 8.8 fixed point, so >> 8 gives the enemy's pixel column; y 136 puts the
        // player's feet on the ground row, level with the enemy.
        phone.teleport(Phone.num(enemy, "posX") >> 8, 136);
        phone.await("a touch costs a heart", () -> Phone.num(player, "hp") == 2);
        phone.teleport(Phone.num(enemy, "posX") >> 8, 136);
        phone.awaitFrames(3);
        assertEquals("the blink protects", 2, Phone.num(player, "hp"));
        assertTrue("the enemy is still there", Phone.num(enemy, "slot") >= 0);

        int first = Phone.num(enemy, "slot");
        phone.teleport(300, 136);
        // Teleporting to x 300 brings a second enemy into range; the wait rejects a live enemy
        // that still holds the first one's slot.
        phone.await("the second enemy wakes", () -> phone.live(0x10009) != null && Phone.num(phone.live(0x10009), "slot") != first);
        Object other = phone.live(0x10009);
        int entry = Phone.num(other, "slot");
        int[] slots = (int[]) phone.get("slotState");
        // y 122 is 14 pixels above the ground at 136, so the player falls onto the enemy from
        // above instead of walking into it.
        phone.teleport(Phone.num(other, "posX") >> 8, 122);
        // slotState is fetched once and polled; -9999 here marks the stomped entry, unlike the -1
        // that PlayTest sees for a sleeping one.
        phone.await("stomped", () -> slots[entry] == -9999);
        assertEquals("no heart lost", 2, Phone.num(player, "hp"));
        assertTrue("the player bounces", Phone.num(player, "velY") < 0);
        // The puff is taken as element 0 of dynamicPool, so the test relies on the stomp being the
        // first thing to spawn there.
        Object puff = ((Object[]) phone.get("dynamicPool"))[0];
        assertEquals("the puff", 0x1000d, Phone.num(puff, "typeId"));
        phone.await("which goes by itself", () -> Phone.num(puff, "slot") == -1);

        phone.teleport(200, 136);
        phone.awaitFrames(26);
        // Dropped at y 128, 8 pixels above the ground, onto the spike at x 204; posY ending at 136
        // << 8 shows the spike also stopped the fall.
        phone.teleport(204, 128);
        phone.await("a spike costs a heart", () -> Phone.num(player, "hp") == 1);
        assertEquals("and is solid", 136 << 8, Phone.num(player, "posY"));
    }
}
