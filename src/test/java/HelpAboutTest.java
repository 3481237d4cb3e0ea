/*
 * Opens help, three items down the main menu, and then about, one item further. Help is checked by
 * a white row of text; about is checked by its promptY dropping and by strings[77] carrying the
 * JAD's version.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help text; the about text scrolls and shows the JAD's MIDlet-Version. */
public class HelpAboutTest {

    @Test
    public void helpThenTheScrollingAboutWithTheVersion() throws Exception {
        Phone phone = Phone.menu();
        for (int i = 0; i < 3; i++)
            phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        assertEquals("help", 13, phone.num("modeId"));
        assertTrue("its text", LevelCompleteTest.rowHasWhite(90));
        phone.tap(Phone.SOFT1);
        assertEquals(0, phone.num("modeId"));

        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        assertEquals("about", 10, phone.num("state"));
        // promptY is the text's vertical offset; it must fall within three frames for the text to
        // be scrolling upward.
        int y = phone.num("promptY");
        phone.awaitFrames(3);
        assertTrue("scrolls", phone.num("promptY") < y);
        // Reads the string table directly, so it relies on entry 77 holding the about text with
        // the version already filled in.
        assertTrue("the version", ((String[]) phone.get("strings"))[77].contains("^VERS 1.0.0^"));
        phone.tap(Phone.SOFT1);
        assertEquals(5, phone.num("state"));
        assertEquals(0, phone.num("modeId"));
    }
}
