/*
 * Drives the main menu of one running game: the high score form and its confirmed reset, the help
 * and about alerts, and the options list. startPhone starts a single MIDlet for the whole class,
 * so each test ends back on the Heli menu for the next. setupRecord reads a record of the
 * HeliSetup store, whose record 1 holds the options byte followed by the score.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs of the main menu: high score, help and about, options. */
public class MenuTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startAtMenu();
    }

    /** Waits for the high score form whose text starts so, and gives that text. */
    private static String form(final String start) throws Exception {
        Phone.waitUntil(5000, () -> Phone.current() instanceof Form && text().startsWith(start));
        return text();
    }

    private static String text() {
        return ((StringItem) ((Form) Phone.current()).get(0)).getText();
    }

    private static byte[] setupRecord(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("HeliSetup", false);
        byte[] record = store.getRecord(id);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void highScoreResetsOnlyWhenConfirmed() throws Exception {
        Phone.heli.score = 1234;
        Phone.choose("Heli", 2);
        assertEquals("Score: 1234", form("Score"));
        // Priority 2 opens the reset question, 99 backs out of it and 1 confirms it; command fails
        // if the screen on show has no command with that priority.
        Phone.command(2);
        form("Reset");
        Phone.command(99);
        assertEquals("Score: 1234", form("Score"));
        Phone.command(2);
        form("Reset");
        Phone.command(1);
        assertEquals("Score: 0", form("Score"));
        // The pause leaves time for the store write before record 1 is read back, where bytes 1
        // and 2 hold the score.
        Thread.sleep(500);
        byte[] record = setupRecord(1);
        assertEquals(0, record[1]);
        assertEquals(0, record[2]);
        Phone.command(99);
        Phone.menu("Heli");
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        Phone.choose("Heli", 3);
        assertTrue(Phone.dismiss().startsWith("2/8 speed"));
        Phone.choose("Heli", 5);
        assertTrue(Phone.dismiss().endsWith("\n1.5"));
        Phone.menu("Heli");
    }

    @Test
    public void optionsAreSavedAndShownAtTheNextStart() throws Exception {
        Phone.choose("Heli", 4);
        List options = Phone.menu("Options");
        // With only the second option selected, the options byte should be 2, since each option
        // takes one bit counting from bit 0.
        options.setSelectedFlags(new boolean[] {false, true, false});
        Phone.command(99);
        Phone.menu("Heli");
        Thread.sleep(500);
        assertEquals(2, setupRecord(1)[0]);
        // A second Heli started in this JVM reads the same in-memory record store, as the next
        // start of the game would.
        Heli restarted = new Heli();
        restarted.startApp();
        Phone.heli = restarted;
        Phone.waitFor(SplashCanvas.class);
        ((SplashCanvas) Phone.current()).keyPressed(-4);
        Phone.choose("Heli", 4);
        options = Phone.menu("Options");
        boolean[] shown = new boolean[3];
        options.getSelectedFlags(shown);
        assertArrayEquals(new boolean[] {false, true, false}, shown);
        Phone.command(99);
        Phone.menu("Heli");
    }
}
