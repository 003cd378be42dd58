/*
 * Plays single missions of the Crossbow campaign by sending keys straight to the GameCanvas, and
 * checks health, ammo, heading, position, the timer and stateFlags as they change. startPhone
 * starts one MIDlet for the whole class. The game field holds the canvas each test starts, so that
 * quitMission can end it with the red key and wait for the main menu, which leaves the next test
 * at the same place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs inside a mission: new campaign, flying and fighting, landing, status, in-game menu, quit. */
public class MissionTest {
    private GameCanvas game;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startAtMenu();
    }

    @After
    public void quitMission() throws Exception {
        if (Phone.current() instanceof GameCanvas) {
            Phone.tap(game, -12);
        }
        Phone.menu(Heli.getText(16));
    }

    @Test
    public void newCampaignLoadsBriefsAndFlies() throws Exception {
        Phone.choose(Heli.getText(16), 0);
        List play = Phone.menu(Heli.getText(33));
        // Before any campaign is saved, the Play list holds only the new campaign entry;
        // newCampaign always picks the last index, so it works with or without a Continue entry.
        assertEquals(1, play.size());
        Phone.choose(Heli.getText(33), 0);
        List campaigns = Phone.menu(Heli.getText(29));
        assertEquals("Crossbow", campaigns.getString(0));
        campaigns.setSelectedIndex(0, true);
        Phone.heli.commandAction(List.SELECT_COMMAND, campaigns);
        game = (GameCanvas) Phone.waitFor(GameCanvas.class);
        Phone.waitUntil(5000, () -> (game.stateFlags & 32) != 0);
        // stateFlags reaches 1 once the briefing is on show, and releasing key 53 there returns it
        // to 0, after which timeLeft starts to fall.
        Phone.waitUntil(15000, () -> game.stateFlags == 1);
        game.keyReleased(53);
        Phone.waitUntil(2000, () -> game.stateFlags == 0);
        final int time = game.timeLeft;
        Phone.waitUntil(2000, () -> game.timeLeft < time);
        // These are the starting values on a new campaign: health 100, 80 gun rounds in ammo[0]
        // and 10 rockets in ammo[1].
        assertEquals(100, game.player.health);
        assertEquals(80, game.player.ammo[0]);
        assertEquals(10, game.player.ammo[1]);
    }

    @Test
    public void flyAndFight() throws Exception {
        game = Phone.newCampaign();
        final Helicopter player = game.player;
        GameObject depot = (GameObject) game.objects.elementAt(0);
        // Holding 53 fires the gun until the depot's energy drops below its starting 300.
        Phone.hold(game, 53, () -> depot.energy < 300);
        assertTrue(player.ammo[0] < 80);
        // Key 57 switches to weapon 1, whose ammo[1] count must then fall while the depot is
        // destroyed.
        Phone.tap(game, 57);
        assertEquals(1, player.weapon);
        Phone.destroy(game, depot);
        assertTrue(player.ammo[1] < 10);
        // The object list grows past the five objects loaded with the mission.
        assertTrue(game.objects.size() > 5);
        Phone.waitUntil(15000, () -> player.health < 100);
        final int y = player.posY;
        // Key 56 lowers posY (north), key 50 drives forward speed below zero, 54 raises the
        // heading, 52 lowers it and 51 moves posX east.
        Phone.hold(game, 56, () -> player.posY < y - 2000);
        Phone.hold(game, 50, () -> player.forwardSpeed < 0);
        Phone.hold(game, 54, () -> player.heading > 280);
        Phone.hold(game, 52, () -> player.heading <= 270);
        final int x = player.posX;
        Phone.hold(game, 51, () -> player.posX > x + 2000);
    }

    @Test
    public void landCollectsPickupOnceAndTakesOff() throws Exception {
        game = Phone.newCampaign();
        final Helicopter player = game.player;
        Phone.hold(game, 53, () -> player.ammo[0] <= 78);
        Phone.hold(game, 54, () -> player.heading >= 290);
        // Key 48 lands the helicopter after firing down to 78 rounds and turning to 290; landing
        // on the pickup sets the heading back to 270 and leaves the gun at 98 rounds.
        Phone.tap(game, 48);
        Phone.waitUntil(5000, () -> player.ammo[0] > 90);
        assertEquals(270, player.heading);
        assertEquals(98, player.ammo[0]);
        // Taking off, flying north and landing again away from the pickup leaves ammo at 98, so
        // the pickup is collected only once.
        Phone.tap(game, 48);
        final int y = player.posY;
        Phone.hold(game, 56, () -> player.posY < y - 1000);
        Phone.waitUntil(5000, () -> player.forwardSpeed == 0);
        Phone.tap(game, 48);
        Thread.sleep(2000);
        assertEquals(98, player.ammo[0]);
    }

    @Test
    public void statusPausesAndResumes() throws Exception {
        game = Phone.newCampaign();
        Phone.tap(game, 35);
        // Key 35 sets bit 16 of stateFlags and stops timeLeft; a second tap lets it fall again.
        assertEquals(16, game.stateFlags & 16);
        final int time = game.timeLeft;
        Thread.sleep(300);
        assertEquals(time, game.timeLeft);
        Phone.tap(game, 35);
        Phone.waitUntil(2000, () -> game.timeLeft < time);
    }

    @Test
    public void inGameMenuReturnsToTheMission() throws Exception {
        game = Phone.newCampaign();
        Phone.tap(game, -4);
        List menu = Phone.menu(Heli.getText(14));
        // Key -4 opens the in-game menu of six entries, and priority 99 goes back to the running
        // mission with the timer moving.
        assertEquals(6, menu.size());
        final int time = game.timeLeft;
        Phone.command(99);
        Phone.waitFor(GameCanvas.class);
        Phone.waitUntil(2000, () -> game.timeLeft < time);
        Phone.tap(game, -4);
        // Entries 1 to 4 each show a screen or alert and come back to the menu; entry 0 then
        // resumes the same canvas, not a new one.
        Phone.choose(Heli.getText(14), 1);
        Phone.screen(Heli.getText(10));
        Phone.command(99);
        Phone.choose(Heli.getText(14), 2);
        assertEquals(Heli.getText(12), Phone.dismiss());
        Phone.choose(Heli.getText(14), 3);
        Phone.screen(Heli.getText(22));
        Phone.command(99);
        Phone.choose(Heli.getText(14), 4);
        assertTrue(Phone.dismiss().endsWith("1.5"));
        Phone.choose(Heli.getText(14), 0);
        assertTrue(Phone.waitFor(GameCanvas.class) == game);
        Phone.waitUntil(2000, () -> game.stateFlags == 0);
    }

    @Test
    public void redKeyQuitsToTheMainMenu() throws Exception {
        game = Phone.newCampaign();
        Phone.tap(game, -12);
        Phone.menu(Heli.getText(16));
        // After the red key, bit 8 of stateFlags stays set and frameCount stops rising, so the
        // mission loop has stopped.
        assertTrue((game.stateFlags & 8) != 0);
        final int frame = game.frameCount;
        Thread.sleep(200);
        assertEquals(frame, game.frameCount);
    }

    @Test
    public void crashAndTimeUpLoseTheMission() throws Exception {
        game = Phone.newCampaign();
        // With health 1, the next hit takes it to 0 and sets bit 64; a timer set to 10 instead
        // runs out and sets bits 64 and 256 together, which the mask 320 checks.
        game.player.health = 1;
        Phone.waitUntil(20000, () -> (game.stateFlags & 64) != 0);
        assertEquals(0, game.player.health);
        Phone.waitUntil(2000, () -> game.idleTicks > 1);
        game.keyReleased(53);
        Phone.menu(Heli.getText(16));
        game = Phone.newCampaign();
        game.timeLeft = 10;
        Phone.waitUntil(2000, () -> (game.stateFlags & 320) == 320);
        Phone.menu(Heli.getText(16));
    }
}
