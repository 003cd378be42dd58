import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 15: Exit ends the MIDlet; this test's JVM is its own and goes on after it. */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        final Heli heli = Phone.startAtMenu();
        assertNotNull(MIDletBridge.getMIDletContext(heli));
        Phone.choose(Heli.getText(16), 6);
        Phone.waitUntil(5000, () -> MIDletBridge.getMIDletContext(heli) == null);
    }
}
