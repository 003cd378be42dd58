/*
 * Checks that Replay only shows an alert while no mission is won, and that after one win it lists
 * just Mission 1. Replaying that mission starts it with 99 rounds and 15 rockets, and winning it
 * leads back to the main menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 9: Replay lists the completed missions and plays one alone. */
public class ReplayTest {
    @Test
    public void replayOffersCompletedMissionsOnly() throws Exception {
        Phone.startAtMenu();
        Phone.choose("Heli", 1);
        assertEquals("No mission completed yet", Phone.dismiss());
        GameCanvas game = Phone.newCampaign();
        Phone.winFirstMission(game);
        Phone.leaveResults(game);
        Phone.briefing();
        // The red key from the second mission's briefing returns to the main menu with the first
        // win recorded.
        Phone.tap(game, -12);
        Phone.choose("Heli", 1);
        List replay = Phone.menu("Replay");
        assertEquals(1, replay.size());
        assertEquals("Mission 1", replay.getString(0));
        Phone.choose("Replay", 0);
        game = Phone.briefing();
        assertEquals(3, ((GameObject) game.objects.elementAt(0)).kind);
        assertEquals(99, game.player.ammo[0]);
        assertEquals(15, game.player.ammo[1]);
        Phone.winFirstMission(game);
        Phone.leaveResults(game);
        Phone.menu("Heli");
    }
}
