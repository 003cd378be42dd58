/*
 * Starts the MIDlet without skipping the splash, then checks that the main menu replaces it only
 * after more than two seconds and lists its seven entries in order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 1: the splash, then the main menu. */
public class StartTest {
    @Test
    public void splashThenMainMenuWithSevenEntries() throws Exception {
        Phone.start();
        Phone.waitFor(SplashCanvas.class);
        long shown = System.currentTimeMillis();
        List menu = Phone.menu("Heli");
        assertTrue(System.currentTimeMillis() - shown > 2000);
        String[] entries = {"Play", "Replay", "High score", "Help", "Options", "About", "Exit"};
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu.getString(i));
        }
    }
}
