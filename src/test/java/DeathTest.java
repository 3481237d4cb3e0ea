/*
 * Plays a level, takes an item and passes the checkpoint, then drops the player into a pit. After
 * the restart it checks lives, the checkpoint position, the kept score and that the taken item
 * stays taken, then spends the remaining lives to reach game over and the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A death restarts at the checkpoint with score and taken items kept; the last one ends the game. */
public class DeathTest {

    @Test
    public void deathsRestartAtTheCheckpointUntilGameOver() throws Exception {
        Phone phone = Phone.level(1, 2);
        phone.press(Phone.RIGHT);
        phone.await("the item", () -> phone.num("GameObject.score") == 1);
        phone.release(Phone.RIGHT);
        phone.passCheckpoint();

        int score = phone.num("GameObject.score");
        phone.teleport(284, 150);
        phone.await("a death in the pit", () -> phone.num("GameObject.deaths") == 1);
        phone.awaitPlay();
        Object player = phone.player();
        assertEquals(2, phone.num("GameObject.lives"));
        // posX carries 8 fraction bits, so checkpoint x 228 reads 228 << 8 = 58368.
        assertEquals("at the checkpoint", 228 << 8, Phone.num(player, "posX"));
        assertEquals("the score kept", score, phone.num("GameObject.score"));
        int item = phone.entry(0x10007, 52);
        // Going back to x 52, the item's place, for four frames must neither bring the item back
        // (slotState -1) nor add to the score.
        phone.teleport(52, 136);
        phone.awaitFrames(4);
        assertEquals("the taken item stays taken", -1, ((int[]) phone.get("slotState"))[item]);
        assertEquals(score, phone.num("GameObject.score"));

        // With hp 1 a single spike hit takes the last heart, so the second death comes at once.
        phone.set(player, "hp", 1);
        phone.teleport(204, 128);
        phone.await("the last heart on a spike", () -> phone.num("GameObject.deaths") == 2);
        phone.awaitPlay();
        phone.teleport(284, 150);
        // Lives fell 3, 2, 1 with the two deaths, so this third death leaves 0 and ends the game.
        phone.await("game over", () -> phone.num("state") == 5 && phone.num("modeId") == 9);
        assertEquals(0, phone.num("GameObject.lives"));
        phone.tap(Phone.FIRE);
        assertEquals("back to the menu", 0, phone.num("modeId"));
    }
}
