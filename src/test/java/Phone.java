import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as its host does, MicroEmulator headless in this JVM, and acts as the player:
 * list choices and commands go to Heli.commandAction, keys to the canvas on show.
 */
class Phone {
    static Heli heli;

    interface Condition {
        boolean holds() throws Exception;
    }

    static Heli start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--device",
                "org/microemu/device/default/heli.xml", "Heli"});
        heli = (Heli) MIDletBridge.getCurrentMIDlet();
        return heli;
    }

    /** Starts the game and skips the splash with the right soft key. */
    static Heli startAtMenu() throws Exception {
        start();
        final Displayable splash = waitFor(SplashCanvas.class);
        ((SplashCanvas) splash).keyPressed(-4);
        menu(Heli.getText(16));
        return heli;
    }

    static Displayable current() {
        return Display.getDisplay(heli).getCurrent();
    }

    static void waitUntil(long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out, showing " + current());
            }
            Thread.sleep(10);
        }
    }

    static Displayable waitFor(final Class type) throws Exception {
        waitUntil(5000, () -> type.isInstance(current()));
        return current();
    }

    /** Waits for a screen with the given title. */
    static Displayable screen(final String title) throws Exception {
        waitUntil(15000, () -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    static List menu(String title) throws Exception {
        return (List) screen(title);
    }

    static void choose(String title, int index) throws Exception {
        List list = menu(title);
        list.setSelectedIndex(index, true);
        heli.commandAction(List.SELECT_COMMAND, list);
    }

    /** Gives the command of the screen on show that has this priority. */
    static void command(int priority) throws Exception {
        Displayable screen = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(screen);
        for (int i = 0; i < all.size(); i++) {
            Command cmd = (Command) all.elementAt(i);
            if (cmd.getPriority() == priority) {
                heli.commandAction(cmd, screen);
                return;
            }
        }
        throw new AssertionError("no command of priority " + priority);
    }

    /** Closes the alert on show as its Done command does. */
    static String dismiss() throws Exception {
        Alert alert = (Alert) waitFor(Alert.class);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(alert)).commandAction(Alert.DISMISS_COMMAND, alert);
        return alert.getString();
    }

    /** Main menu -> Play -> New campaign -> Crossbow, then waits through loading. */
    static GameCanvas newCampaign() throws Exception {
        choose(Heli.getText(16), 0);
        List play = menu(Heli.getText(33));
        choose(Heli.getText(33), play.size() - 1);
        choose(Heli.getText(29), 0);
        return briefing();
    }

    /** Waits for the briefing after loading, and skips it with a key release. */
    static GameCanvas briefing() throws Exception {
        final GameCanvas game = (GameCanvas) waitFor(GameCanvas.class);
        waitUntil(15000, () -> game.stateFlags == 1);
        assertTextFits(game);
        game.keyReleased(53);
        waitUntil(2000, () -> game.stateFlags == 0);
        return game;
    }

    /** Each line of the text the canvas types out fits the phone's 101x64 screen. */
    static void assertTextFits(GameCanvas game) throws Exception {
        assertEquals(101, game.getWidth());
        assertEquals(64, game.getHeight());
        Field text = GameCanvas.class.getDeclaredField("wrappedText");
        text.setAccessible(true);
        for (String line : ((String) text.get(game)).split("\n")) {
            assertTrue(line, Font.getDefaultFont().stringWidth(line.trim()) <= game.getWidth());
        }
    }

    static void tap(GameCanvas game, int key) {
        game.keyPressed(key);
        game.keyReleased(key);
    }

    /** Holds a key until the condition holds. */
    static void hold(GameCanvas game, int key, Condition until) throws Exception {
        game.keyPressed(key);
        waitUntil(15000, until);
        game.keyReleased(key);
    }

    /** Fires the weapon in use until the object is destroyed. */
    static void destroy(GameCanvas game, final GameObject target) throws Exception {
        hold(game, 53, () -> target.energy <= 0);
    }

    /** Fires the weapon in use this many times, then lets the shots land. */
    static void fire(final GameCanvas game, int shots) throws Exception {
        final Helicopter player = game.player;
        final int left = player.ammo[player.weapon] - shots;
        hold(game, 53, () -> player.ammo[player.weapon] <= left);
        Thread.sleep(1000);
    }

    /**
     * Wins a campaign mission: three rockets at the target ahead, then the gun at the one the
     * player turns left to (the first mission's gun up left, the second's tank to the left).
     */
    static void winMission(final GameCanvas game, final int heading, int gunShots) throws Exception {
        tap(game, 57);
        fire(game, 3);
        tap(game, 57);
        hold(game, 52, () -> game.player.heading <= heading);
        fire(game, gunShots);
        waitUntil(2000, () -> (game.stateFlags & 128) != 0);
    }

    static void winFirstMission(GameCanvas game) throws Exception {
        winMission(game, 230, 4);
    }

    /** Leaves the results with a key release once they are on show. */
    static void leaveResults(final GameCanvas game) throws Exception {
        waitUntil(5000, () -> game.idleTicks > 1);
        game.keyReleased(53);
    }
}
