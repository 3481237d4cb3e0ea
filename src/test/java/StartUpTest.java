/*
 * Drives a freshly started phone through start-up by polling named state values and sampling
 * screen pixels, then taps keys and checks where each tap leads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The loading bar fills, two splash screens pass, the sound question, the title, the menu. */
public class StartUpTest {

    @Test
    public void loadingSplashesSoundQuestionTitleAndMenu() throws Exception {
        Phone phone = Phone.start();
        boolean bar = false, logo = false;
        // Samples the pixel every 5 ms until state reaches 1, so a bar drawn at any point of
        // loading is caught.
        while (phone.num("state") != 1) {
            bar |= Phone.pixel(2, 162) == 0xff7402;
            Thread.sleep(5);
        }
        // Keeps sampling while state stays 1, since the image may show for only part of it.
        while (phone.num("state") == 1) {
            logo |= Phone.pixel(66, 40) == 0x2050a0;
            Thread.sleep(5);
        }
        assertTrue("the loading bar was drawn", bar);
        assertEquals(11, phone.num("loadStep"));
        assertTrue("the first splash showed its image", logo);
        assertEquals("the sound question", 5, phone.num("modeId"));
        phone.tap(Phone.FIRE);
        assertFalse("no answered", phone.is("soundOn"));
        assertEquals("the title", 4, phone.num("state"));
        boolean shown = false, hidden = false;
        // Forty samples 25 ms apart span about one second, and blinking needs both a white and a
        // non-white sample.
        for (int i = 0; i < 40; i++, Thread.sleep(25)) {
            boolean white = Phone.pixel(65, 148) == 0xffffff;
            shown |= white;
            hidden |= !white;
        }
        assertTrue("press any key blinks", shown && hidden);
        phone.tap('3');
        assertEquals(5, phone.num("state"));
        assertEquals("the main menu", 0, phone.num("modeId"));
    }
}
