/*
 * Plays the first campaign mission to a win through Phone, then checks the bonus the win adds,
 * that a kill after the win adds nothing, the progress written to record 3 of the HeliSetup store,
 * and a second win that ends the campaign. totalScore reads the private totalScore field of
 * GameCanvas by reflection; ContinueTest also uses it to compare a resumed game's score with the
 * saved one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 6: winning the campaign's missions. */
public class CampaignTest {
    static int totalScore(GameCanvas game) throws Exception {
        Field total = GameCanvas.class.getDeclaredField("totalScore");
        total.setAccessible(true);
        return total.getInt(game);
    }

    @Test
    public void wonMissionsAddBonusSaveProgressAndEndTheCampaign() throws Exception {
        Heli heli = Phone.startAtMenu();
        final GameCanvas game = Phone.newCampaign();
        Phone.winFirstMission(game);
        Helicopter player = game.player;
        // target energies 300 + 40, then health * 10, gun, rockets * 5 and the seconds left
        int won = 340 + player.health * 10 + player.ammo[0] + player.ammo[1] * 5 + game.timeLeft / 20;
        assertEquals(won, heli.score);
        // another object destroyed after the win adds no second bonus
        GameObject soldier = (GameObject) game.objects.elementAt(4);
        assertTrue(soldier.energy > 0);
        game.hitTargets(soldier.posX, soldier.posY, 0, soldier.energy, null);
        assertEquals(won, heli.score);
        Phone.leaveResults(game);
        Phone.waitUntil(5000, () -> (game.stateFlags & 32) != 0);
        assertTrue((heli.completedMissions[1] & 4) != 0);
        RecordStore store = RecordStore.openRecordStore("HeliSetup", false);
        byte[] save = store.getRecord(3);
        store.closeRecordStore();
        // Bytes 2 and 3 hold the score high byte first, and each value is cast to a byte, so a
        // score of 1234 is stored as 4 and (byte) 210.
        assertArrayEquals(new byte[] {1, 1, (byte) (won >> 8), (byte) won, (byte) player.health,
                (byte) player.ammo[0], (byte) player.ammo[1], 1, 0}, save);
        Phone.briefing();
        // A first object of kind 4 marks the second mission, where mission 1 starts with kind 3.
        assertEquals(4, ((GameObject) game.objects.elementAt(0)).kind);
        Phone.winMission(game, 185, 6);
        assertEquals(totalScore(game), heli.score);
        assertTrue(heli.score > won);
        Phone.leaveResults(game);
        Phone.waitUntil(5000, () -> game.stateFlags == 1);
        Phone.assertTextFits(game);
        game.keyReleased(53);
        Phone.menu("Heli");
        // The finished campaign leaves campaignSave[0] at 0 and sets bit 8 of
        // completedMissions[1], beside the bit 4 from the first win.
        assertEquals(0, heli.campaignSave[0]);
        assertTrue((heli.completedMissions[1] & 8) != 0);
    }
}
