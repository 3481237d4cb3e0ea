import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level select's first entry scrolls the intro story, which starts level 1 once it has scrolled out. */
public class IntroTest {

    @Test
    public void theIntroScrollsOutIntoTheFirstLevel() throws Exception {
        Phone phone = Phone.menu();
        phone.intro();
        int y = phone.num("promptY");
        phone.awaitFrames(3);
        assertTrue("scrolls up", phone.num("promptY") < y);
        assertTrue("a few lines", phone.num("promptCount") > 3);
        phone.await("the level loader", () -> phone.num("state") == 6);
        phone.awaitPlay();
        assertEquals(0, phone.num("levelIndex"));
    }
}
