/*
 * Checks the rules of the game directly on its classes rather than through menus: helicopter
 * motion and bounds, the sine, arctangent and square root lookups, texts in each language
 * encoding, the setup and campaign save records, and loading a mission file. startPhone starts a
 * single MIDlet, and Phone.heli is passed to each GameCanvas the tests build.
 * getTextReadsEachEncoding puts the language data back afterwards, so later tests still read the
 * English texts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startAtMenu();
    }

    @Test
    public void helicopterMovesTurnsAndKeepsInBounds() throws Exception {
        GameCanvas world = new GameCanvas(Phone.heli, "mission1.hel", 0);
        world.mapWidth = 40;
        world.mapHeight = 32;
        Helicopter heli = new Helicopter(world);
        // adjustSpeed clamps each speed to between -5000 and 5000, so 6000 and -6000 become 5000
        // and -5000; decelerate then moves each one 100 toward zero.
        heli.adjustSpeed(6000, -6000);
        assertEquals(5000, heli.forwardSpeed);
        assertEquals(-5000, heli.sideSpeed);
        heli.decelerate();
        assertEquals(4900, heli.forwardSpeed);
        assertEquals(-4900, heli.sideSpeed);

        heli.heading = 0;
        // turn wraps the heading into 0 to 359: 0 - 5 gives 355, and 355 + 10 gives 5.
        heli.turn(-5);
        assertEquals(355, heli.heading);
        heli.turn(10);
        assertEquals(5, heli.heading);

        // heading 0 flies east; strafing goes at heading + 90, south
        heli.heading = 0;
        heli.posX = 100000;
        heli.posY = 100000;
        heli.forwardSpeed = 1000;
        heli.sideSpeed = 2000;
        // move adds forward speed along the heading and side speed at heading + 90, then takes 100
        // off forward speed: x = 100000 + 1000 + 2000 / 256 = 101007, and y = 100000 + 2000.
        heli.move();
        // the table's cosine of 90 degrees is 1/256
        assertEquals(101000 + 2000 / 256, heli.posX);
        assertEquals(102000, heli.posY);
        assertEquals(900, heli.forwardSpeed);

        // at the east edge the move is undone and forward speed stops, side speed stays
        heli.posX = 40 * 8000 - 77000;
        heli.forwardSpeed = 2000;
        heli.sideSpeed = 500;
        heli.move();
        assertEquals(40 * 8000 - 77000, heli.posX);
        assertEquals(102000, heli.posY);
        assertEquals(0, heli.forwardSpeed);
        assertEquals(400, heli.sideSpeed);
        // The west bound lies between -23000, which is in, and -24000, which is out.
        heli.posX = -23000;
        assertTrue(heli.isInBounds());
        heli.posX = -24000;
        assertTrue(!heli.isInBounds());
    }

    @Test
    public void tableLookups() {
        // Each lookup multiplies a table value by the scale; 45 and 49 degrees give the same
        // result, so the table steps by more than one degree.
        assertEquals(256, Helicopter.sinScaled(90, 256));
        assertEquals(-100, Helicopter.cosScaled(180, 100));
        assertEquals(-1000, Helicopter.sinScaled(270, 1000));
        assertEquals(Helicopter.sinScaled(45, 100), Helicopter.sinScaled(49, 100));
        // atan2Deg takes x before y and answers in degrees from 0 to 359: (-10, 10) gives 135,
        // (-10, -10) gives 225, and (10, 0) gives 5 rather than 0; isqrt rounds down, so 10 gives
        // 3.
        assertEquals(135, Helicopter.atan2Deg(-10, 10));
        assertEquals(225, Helicopter.atan2Deg(-10, -10));
        assertEquals(270, Helicopter.atan2Deg(0, -5));
        assertEquals(5, Helicopter.atan2Deg(10, 0));
        assertEquals(3, Helicopter.isqrt(10));
        assertEquals(50, Helicopter.isqrt(2500));
    }

    private static byte[] language(int encoding, byte[] text) {
        // encoding, an unused entry, then the start and end offsets of text 0
        byte[] data = new byte[7 + text.length];
        data[0] = (byte) encoding;
        data[3] = 7;
        // Each offset here is a single byte, so the text must stay under 249 bytes for its end
        // offset to fit.
        data[5] = (byte) (7 + text.length);
        System.arraycopy(text, 0, data, 7, text.length);
        return data;
    }

    @Test
    public void getTextReadsEachEncoding() throws Exception {
        Field field = Heli.class.getDeclaredField("languageData");
        field.setAccessible(true);
        Object english = field.get(null);
        try {
            // Encoding 0 takes the bytes as they are; 1 reads two-byte units low byte first (0xA9
            // 0x03 is Ω) and drops an odd trailing byte; 2 is UTF-8, where a cut-off sequence
            // gives null; 3 gives null.
            field.set(null, language(0, "Heli".getBytes()));
            assertEquals("Heli", Heli.getText(0));
            field.set(null, language(1, new byte[] {0x41, 0, (byte) 0xA9, 0x03, 0x42}));
            assertEquals("A\u03A9", Heli.getText(0));
            field.set(null, language(2, new byte[] {0x41, (byte) 0xC3, (byte) 0xA9}));
            assertEquals("A\u00E9", Heli.getText(0));
            field.set(null, language(2, new byte[] {(byte) 0xC3}));
            assertNull(Heli.getText(0));
            field.set(null, language(3, "Heli".getBytes()));
            assertNull(Heli.getText(0));
        } finally {
            field.set(null, english);
        }
    }

    private static byte[] record(String name, int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] record = store.getRecord(id);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void saveLayoutReadsBackAtTheNextStart() throws Exception {
        Heli heli = Phone.heli;
        // Options true, false, true pack into 5 as bits 0 and 2, and the score 4660 is 0x1234,
        // stored low byte first as 0x34, 0x12.
        heli.options[0] = true;
        heli.options[1] = false;
        heli.options[2] = true;
        heli.score = 4660;
        heli.campaignSave = new byte[] {1, 1, 1, 44, 80, 70, 9, 1, 0};
        heli.saveSetup(true);
        assertArrayEquals(new byte[] {5, 0x34, 0x12}, record("HeliSetup", 1));
        assertArrayEquals(heli.campaignSave, record("HeliSetup", 3));
        // HeliCampaign record 1 holds 1, then 8, the length of Crossbow, then its characters two
        // bytes each, low byte first.
        assertArrayEquals(new byte[] {1, 8, 'C', 0, 'r', 0, 'o', 0, 's', 0, 's', 0, 'b', 0, 'o', 0, 'w', 0},
                record("HeliCampaign", 1));
        // The restarted MIDlet reads the options, score and campaign save back from the records
        // that saveSetup(true) just wrote.
        Heli restarted = new Heli();
        restarted.startApp();
        assertArrayEquals(new boolean[] {true, false, true}, restarted.options);
        assertEquals(4660, restarted.score);
        assertArrayEquals(heli.campaignSave, restarted.campaignSave);
    }

    @Test
    public void missionLoadReadsObjectsMapAndTargets() throws Exception {
        GameCanvas game = new GameCanvas(Phone.heli, "mission1.hel", 0);
        game.startMission();
        assertEquals(40, game.mapWidth);
        assertEquals(32, game.mapHeight);
        // row 0 alternates tiles 0 and 3; rows 1 to 7 are runs of 0 with a 1 every tenth tile
        assertArrayEquals(new byte[] {0, 3, 0, 3}, java.util.Arrays.copyOfRange(Heli.decodedTiles, 0, 4));
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, java.util.Arrays.copyOfRange(Heli.decodedTiles, 40, 51));
        // Tiles are stored row by row, so index 40 * 8 + 1 is row 8, column 1.
        assertEquals(3, Heli.decodedTiles[40 * 8 + 1]);
        // timeLeft counts 20 ticks for each of the mission's 180 seconds.
        assertEquals(180 * 20, game.timeLeft);
        int[] kinds = {3, 8, 7, 7, 11};
        assertEquals(kinds.length, game.objects.size());
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], ((GameObject) game.objects.elementAt(i)).kind);
        }
        GameObject depot = (GameObject) game.objects.elementAt(0);
        // Positions use 1000 units per pixel, which puts the depot at pixel (144, 160).
        assertEquals(144000, depot.posX);
        assertEquals(160000, depot.posY);
        // a blast 3 px left of and above the depot, within its size of 5, hits it
        game.hitTargets(depot.posX - 3000, depot.posY - 3000, 5, 1, null);
        assertEquals(299, depot.energy);
        GameObject soldier = (GameObject) game.objects.elementAt(4);
        assertEquals(3, soldier.waypoints.size());
        assertTrue(soldier.hostile);
        // Only two of the five objects count as targets still to destroy, the two whose energies
        // of 300 and 40 make up the win bonus.
        assertEquals(2, game.countRemainingTargets());
        assertEquals(110000, game.player.posX);
        assertEquals(168000, game.player.posY);
        assertEquals(270, game.player.heading);
        // readString reads a count byte and then that many two-byte units, low byte first, so a
        // count of 2 gives A and Ω.
        assertEquals("A\u03A9", game.readString(new ByteArrayInputStream(new byte[] {2, 0x41, 0, (byte) 0xA9, 0x03})));
        // The red key ends the mission built here, so it stops running before the next test
        // starts.
        Phone.tap(game, -12);
    }

    @Test
    public void tankAimsAtThePlayersCentre() throws Exception {
        // the second mission's tank stands left of the player's centre, a little lower
        final GameCanvas game = new GameCanvas(Phone.heli, "mission2.hel", 0);
        game.startMission();
        Phone.waitUntil(15000, () -> game.stateFlags == 1);
        game.keyReleased(53);
        // The test passes only once the tank's fire lowers the player's health, so its shots must
        // reach the player's centre.
        Phone.waitUntil(15000, () -> game.player.health < 100);
        Phone.tap(game, -12);
    }
}
