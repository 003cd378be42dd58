/*
 * Wins the first mission, notes the player's health, both ammo counts and the total score, and
 * quits from the next briefing with the red key. It then checks that Play offers Continue first,
 * and that Continue builds a new GameCanvas on the second mission with the same four values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 8: Continue resumes a saved campaign. */
public class ContinueTest {
    @Test
    public void continueResumesTheSavedMission() throws Exception {
        Phone.startAtMenu();
        GameCanvas game = Phone.newCampaign();
        Phone.winFirstMission(game);
        int[] saved = {game.player.health, game.player.ammo[0], game.player.ammo[1], CampaignTest.totalScore(game)};
        Phone.leaveResults(game);
        final GameCanvas first = Phone.briefing();
        Phone.tap(game, -12);
        Phone.choose("Heli", 0);
        List play = Phone.menu("Play");
        assertEquals("Continue", play.getString(0));
        Phone.choose("Play", 0);
        game = Phone.briefing();
        assertTrue(game != first);
        assertEquals(4, ((GameObject) game.objects.elementAt(0)).kind);
        assertArrayEquals(saved, new int[] {game.player.health, game.player.ammo[0], game.player.ammo[1],
                CampaignTest.totalScore(game)});
    }
}
