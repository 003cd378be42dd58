import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 16: texts come from the locale's language file, or en.lng when there is none. */
public class LanguageTest {
    @Test
    public void localeWithoutFileFallsBackToEnglish() throws Exception {
        System.setProperty("microedition.locale", "fr");
        Heli heli = Phone.startAtMenu();
        assertEquals("Play", Phone.menu("Heli").getString(0));
        heli.loadLanguage("en");
        assertEquals("Options", Heli.getText(22));
        heli.loadLanguage("de");
        assertEquals("Options", Heli.getText(22));
    }
}
