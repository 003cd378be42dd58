/*
 * Runs one helicopter mission on a Siemens game canvas: it reads a mission resource, optionally
 * picked from a campaign list, builds the tiled map and sprite layers, then drives play from a 50
 * ms fixed-rate timer. During loading, tick() only advances a progress bar. After that it counts
 * down the clock, reads held keys and, on even frames, starts a worker thread whose run() moves
 * the player and objects and redraws the view. The stateFlags bit field is shared by tick(), the
 * worker and the key callbacks, and bit 0x004 marks a running worker. The constructor must come
 * first, then startMission(), which run() calls again for each later campaign mission.
 */
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.game.TiledBackground;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that the canvas itself is the body of each short-lived worker thread
 * started from tick().
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Several checks test combined masks of these bits, such as 411 (0x19B), 320 (0x140), 185 and
     * 192, so changing one bit's meaning affects many tests.
     */
    public int stateFlags;

    /*
     * Bits of stateFlags:
     *   0x001 – scrolling text message (briefing or campaign end)
     *   0x002 – exit key pressed, another screen was opened
     *   0x004 – frame worker thread is running
     *   0x008 – stopping
     *   0x010 – game paused, status shown
     *   0x020 – loading screen shown, startup not yet complete
     *   0x040 – mission lost (player destroyed or time up)
     *   0x080 – all targets destroyed, results shown
     *   0x100 – time is up
     *   0x200 – start the text message once loading is complete
     */

    public Heli heli;

    /**
     * Mission text with trailing '~' pause markers; run() reveals it one character per worker
     * pass.
     */
    private String script;

    /**
     * A 416-byte picture block from the mission file; paint() pushes it into the top 104x32 pixels
     * of the buffer once and then drops it.
     */
    private byte[] imageData;

    /**
     * Count of characters revealed so far; paint() can index wrappedText with it because
     * wrapText() maps characters one to one.
     */
    private int textPos;
    /**
     * Created once in startMission() and reused for every later campaign mission; stopTimers()
     * cancels it.
     */
    private Timer timer;
    private TimerTask frameTask;

    public Helicopter player;
    /**
     * Every loaded object in file order; targetIndexes hold positions in this vector.
     */
    public Vector objects;
    /**
     * Objects that run() updates each pass; when update() returns true the object is removed from
     * both vectors.
     */
    public Vector activeObjects;
    public SpriteLoader spriteBank;

    /**
     * Five digit sprites: two for the current weapon's ammo and three for health.
     */
    private int[] digitSprites;
    /**
     * Flame sprite, hidden until the crash phase reaches tick 6.
     */
    private int crashSprite;
    /**
     * Sprite whose frame equals the selected weapon number.
     */
    private int modeSprite;

    public GraphicObjectManager objectManager;
    /**
     * A 152x64 off-screen image; every drawing path renders into it and then blits it to the
     * screen.
     */
    private ExtendedImage buffer;
    /**
     * -1 when no key is held; keyPressed() stores the code and keyReleased() clears it after one
     * final handleKeys().
     */
    private int pressedKey = -1;

    /**
     * Counts down once per handleKeys() call; the weapon can switch only at zero, which blocks
     * switching for five calls.
     */
    private int toggleCooldown;
    /**
     * frameCount of the last shot, where 0 means nothing has been fired yet.
     */
    private int lastFireFrame;
    public int frameCount;
    /**
     * 0 flying, 1 slowing and turning to heading 270 then counting to 10, 2 counting back down
     * before returning to 0, 3 after the player's health reaches zero.
     */
    private int phase;
    private int phaseTick;
    /**
     * Counts worker passes once the mission has ended; past 100 the canvas leaves the mission.
     */
    public int idleTicks;
    public int mapWidth;
    public int mapHeight;
    private TiledBackground background;
    private byte[] mapTiles;
    /**
     * Counted in 50 ms ticks, so 20 equal one second; the default 1800 is 90 seconds.
     */
    public int timeLeft;
    private int score;
    /**
     * Campaign total, which grows by each won mission's score and is saved between missions.
     */
    private int totalScore;
    private int campaignId;
    private String missionName;
    /**
     * Null for a single mission; otherwise the mission numbers of the campaign in order.
     */
    private int[] missionIds;
    private int missionIndex;
    /**
     * Positions in objects of the objects that must be destroyed to win.
     */
    private byte[] targetIndexes;
    private int gcCounter = 0;

    /**
     * Length of the loading bar in ms; phaseElapsed grows by 50 per tick until it reaches this
     * value.
     */
    private int phaseLength;
    private int phaseElapsed;
    private String wrappedText;

    /**
     * Starting health and ammo read from the campaign file and given to a newly created player.
     */
    private int startHealth;
    private int startGunAmmo;
    private int startRockets;


    /**
     * Reads the campaign list only when campaignId is nonzero, then sets loading plus stopping
     * (0x028) so no worker does anything until startMission() replaces the flags.
     */
    GameCanvas(Heli heli, String missionName, int campaignId) {
        this.heli = heli;
        this.missionName = missionName;
        this.campaignId = campaignId;
        if (campaignId != 0) {
            String idsFile = "resource:campaign" + campaignId + ".hel";
            missionIds = loadMissionIds(idsFile);
        }
        buffer = new ExtendedImage(Image.createImage(152, 64));
        stateFlags = 32 | 8;
    }

    /**
     * Called for the first mission and again by run() for each later campaign mission, where the
     * existing player is kept so health and ammo carry over.
     */
    public void startMission() {
        System.gc();
        heli.playMelody(3);
        phaseElapsed = 0;
        // Loading time is 1000 ms, or 3000 ms with options[0], plus 3000 ms on the first call or
        // 1000 ms later. For example, options[0] on the first call gives 6000 ms, which is 120
        // ticks.
        phaseLength = heli.options[0] ? 3000 : 1000;
        if (player == null) {
            phaseLength += 3000;
        } else {
            phaseLength += 1000;
        }
        drawLoadingBar(0, phaseLength);
        // The timer is created once; later missions keep the same running task.
        if (timer == null) {
            timer = new Timer();
            frameTask = new FrameTask(this);
            timer.scheduleAtFixedRate(frameTask, 50L, 50L);
        }

        textPos = 0;
        spriteBank = Heli.loader;
        // Sprite indexes are issued again for each mission, so the player's sprites are re-added
        // after the clear.
        spriteBank.clear();
        if (player == null) {
            player = new Helicopter(this);
            player.health = startHealth;
            player.ammo[0] = startGunAmmo;
            player.ammo[1] = startRockets;
        }
        // Sprite-bank indexes of the shadow and the body, placed in updateView().
        player.shadowSprite = spriteBank.addSprite(0);
        player.bodySprite = spriteBank.addSprite(1);
        // A single mission ignores the campaign start values and always starts with 100 health, 99
        // gun rounds and 15 rockets.
        if (missionIds == null) {
            player.health = 100;
            player.ammo[0] = 99;
            player.ammo[1] = 15;
        }
        objects = new Vector();
        activeObjects = new Vector();
        score = 0;
        // A saved campaign overrides the start values. The total score is rebuilt from bytes 2 and
        // 3 as unsigned high and low bytes, so 0x01 and 0xF4 give 500.
        if (heli.continuing && heli.campaignSave[0] != 0) {
            player.health = heli.campaignSave[4];
            player.ammo[0] = heli.campaignSave[5];
            player.ammo[1] = heli.campaignSave[6];
            missionIndex = heli.campaignSave[7];
            totalScore = (heli.campaignSave[2] + 256) % 256 << 8 | (heli.campaignSave[3] + 256) % 256;
        }

        if (missionIds == null) {
            loadMission("resource:" + missionName);
        } else {
            loadMission("resource:mission" + missionIds[missionIndex] + ".hel");
        }
        // The mission score starts at the summed energy of all targets.
        addTargetHealth();
        objectManager = new GraphicObjectManager();

        try {
            background = new TiledBackground(Heli.backgroundData, null, mapTiles, mapWidth, mapHeight);
            objectManager.addObject(background);

            for (int i = 0; i < objects.size(); i++) {
                // Objects with a spriteIndex of 0 or less get no sprite in the manager.
                if (((GameObject) objects.elementAt(i)).spriteIndex > 0) {
                    objectManager.addObject(spriteBank.getSprite(((GameObject) objects.elementAt(i)).spriteIndex));
                    ((GameObject) objects.elementAt(i)).syncSprite();
                }
            }

            objectManager.addObject(spriteBank.getSprite(player.shadowSprite));
            objectManager.addObject(spriteBank.getSprite(player.bodySprite));

            digitSprites = new int[5];
            for (int i = 0; i < digitSprites.length; i++) {
                digitSprites[i] = spriteBank.addSprite(6);
                objectManager.addObject(spriteBank.getSprite(digitSprites[i]));
            }

            crashSprite = spriteBank.addSprite(13);
            objectManager.addObject(spriteBank.getSprite(crashSprite));
            spriteBank.getSprite(crashSprite).setVisible(false);

            modeSprite = spriteBank.addSprite(12);
            objectManager.addObject(spriteBank.getSprite(modeSprite));
        } catch (Exception e) {
        }
        // 544 is 0x220: the loading screen stays up and the text message is queued, and tick()
        // switches to the text once the bar is full.
        stateFlags = 544;
    }

    /**
     * Reads a length byte followed by that many 16-bit little-endian characters; the bytes 02 41
     * 00 42 00 give "AB". Returns null if the stream throws.
     */
    public String readString(InputStream stream) {
        byte[] b = new byte[2];
        StringBuffer sb = new StringBuffer();
        try {
            stream.read(b, 0, 1);
            int len = (b[0] + 256) % 256;
            for(int i = 0;i < len;i++ ) {
                stream.read(b, 0, 2);
                // Adding 256 and taking % 256 turns a signed byte into 0..255 before shifting.
                int ch = ((b[1] + 256) % 256 << 8 | (b[0] + 256) % 256);
                sb.append((char)ch);
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns how many targets still have energy above 0. On the first call that finds none, it
     * also sets the won bit, resets idleTicks and adds the bonus, so drawHud() and damage handling
     * can both trigger the win.
     */
    public int countRemainingTargets() {
        int counter = targetIndexes.length;
        for (int i = 0; i < targetIndexes.length; i++) {
            if (((GameObject) objects.elementAt(targetIndexes[i])).energy <= 0) {
                counter--;
            }
        }

        // The bonus is added once, when the flag for a won mission is not yet set.
        if (counter == 0 && (stateFlags & 128) == 0) {
            stateFlags |= 128;
            idleTicks = 0;
            // Bonus: health * 10 + ammo[0] + ammo[1] * 5 + seconds left. For example, 50, 20, 4 and
            // 600 ticks give 500 + 20 + 20 + 30 = 570.
            score += (player.health * 10 + player.ammo[0] + player.ammo[1] * 5) + timeLeft / 20;
            totalScore += score;
            if (totalScore > heli.score) {
                heli.score = totalScore;
            }
        }
        return counter;
    }

    /**
     * Adds each target's current energy to score, which makes destroyed target strength part of
     * the mission score.
     */
    public void addTargetHealth() {
        for (int i = 0; i < targetIndexes.length; i++) {
            GameObject target = (GameObject) objects.elementAt(targetIndexes[i]);
            score += target.energy;
        }
    }


    /**
     * Positions are in thousandths of a pixel. When exclude is non-null the player can take
     * damage: its box reaches size+50 pixels left and up and size+56 pixels right and down from
     * posX and posY. Every object with positive size and energy whose box, widened by size pixels,
     * contains the point loses damage, so one call can hit several objects.
     */
    public boolean hitTargets(int x, int y, int size, int damage, GameObject exclude) {

        if (exclude != null && x >= player.posX - (size + 50) * 1000 && x <= player.posX + (24 + size + 32) * 1000 && y >= player.posY - (size + 50) * 1000 && y <= player.posY + (24 + size + 32) * 1000) {
            applyDamage(damage);
        }
        for (int i = 0; i < objects.size(); i++) {
            GameObject target = (GameObject) objects.elementAt(i);
            // With size 4 and a target at posX 100000 that is 16 wide, x from 96000 up to but not
            // including 120000 hits.
            if (exclude != target && target.width > 0 && target.height > 0 && target.energy > 0 && x >= target.posX - size * 1000 && y >= target.posY - size * 1000 && x < target.posX + (target.width + size) * 1000 && y < target.posY + (target.height + size) * 1000) {
                target.energy -= damage;
                if (target.energy <= 0) {
                    heli.playMelody(7);
                    target.explode();
                    // Re-counting after a kill is what can end the mission as won.
                    countRemainingTargets();
                } else {
                    heli.playMelody(6);
                }
                target.update();
            }
        }
        return false;
    }

    /**
     * A byte with bit 7 set repeats its low 7 bits as many times as the following byte says; any
     * other byte is copied as it is. For example, 0x85 0x03 0x02 gives 5, 5, 5, 2. The output
     * array must be large enough for the expanded map.
     */
    private byte[] decodeRle(byte[] compressed, int len) {
        // Output goes into the shared Heli.decodedTiles array, and that same array is returned.
        byte[] out = Heli.decodedTiles;
        int cursor = 0;
        int value;
        for(int i = 0;i < len;i++ ) {
            value = (compressed[i] + 256) % 256;
            if ((value & 128) != 0) {
                for(int j = 0;j < (compressed[i + 1] + 256) % 256;j++ ) {
                    out[cursor++] = (byte) (value & 127);
                }
                // Skips the count byte that was just used.
                i++;
            } else {
                out[cursor++] = (byte) value;
            }
        }
        return out;
    }

    /**
     * Each input character gives exactly one output character, so indexes into script, wrappedText
     * and textPos stay aligned.
     */
    private void wrapText() {
        char[] chars = script.toCharArray();
        wrappedText = "";
        for (int pos = 0; pos < chars.length; pos++) {
            switch (chars[pos]) {
            case '~':
                wrappedText = wrappedText + " ";
                break;
            case '\r':
                wrappedText = wrappedText + "\n";
                break;
            default:
                wrappedText = wrappedText + chars[pos];
                break;
            }
        }
    }

    /**
     * Layout: two strings, of which only the second is kept as the text, an object count byte,
     * then each object's 3-byte header whose first byte selects the kind. For kinds 114 and 115,
     * bytes 1 and 2 hold a little-endian block length that includes the next 2 bytes. An exception
     * stops reading and keeps what was already built, and the stream is closed afterwards either
     * way.
     */
    private void loadMission(String resource) {
        InputStream stream = null;
        try {
            stream = Connector.openInputStream(resource);
            // Stays at 90 seconds unless a 115 block sets the time.
            timeLeft = 1800;
            byte[] buffer = new byte[9];
            // the first string of the file is skipped
            readString(stream);
            // Each '~' makes run() wait 500 ms, so the four added markers hold the finished text
            // for about two seconds.
            script = readString(stream) + "~~~~";
            wrapText();
            stream.read(buffer, 0, 1);
            int objectCount = buffer[0];
            for (int i = 0; i < objectCount; i++) {
                stream.read(buffer, 0, 3);
                switch (buffer[0]) {
                // Buildings are 32x16 with 300 energy; bridges below are 32x32 with 300 energy.
                case 2:
                    stream.read(buffer, 0, 4);
                    GameObject building = new GameObject(this, 3, (buffer[1] + 256) % 256 << 8 | (buffer[0] + 256) % 256, (buffer[3] + 256) % 256 << 8 | (buffer[2] + 256) % 256, 32, 16, spriteBank.addSprite(2));
                    objects.addElement(building);
                    building.energy = 300;
                    break;
                case 3:
                    stream.read(buffer, 0, 4);
                    GameObject bridge = new GameObject(this, 4, (buffer[1] + 256) % 256 << 8 | (buffer[0] + 256) % 256, (buffer[3] + 256) % 256 << 8 | (buffer[2] + 256) % 256, 32, 32, spriteBank.addSprite(4));
                    objects.addElement(bridge);
                    bridge.energy = 300;
                    break;
                case 4:
                    stream.read(buffer, 0, 6);
                    // Byte 4 is the energy and the low 7 bits of byte 5 are maxEnergy.
                    GameObject staticEnemy = new GameObject(this, 8, (buffer[1] + 256) % 256 << 8 | (buffer[0] + 256) % 256, (buffer[3] + 256) % 256 << 8 | (buffer[2] + 256) % 256, 16, 16, spriteBank.addSprite(10));
                    staticEnemy.energy = (buffer[4] + 256) % 256;
                    staticEnemy.maxEnergy = (buffer[5] + 256) % 256 & 127;
                    objects.addElement(staticEnemy);
                    activeObjects.addElement(staticEnemy);
                    break;
                case 5:
                    stream.read(buffer, 0, 5);
                    // Ground units carry no position. Byte 1 bit 7 sets hostile, byte 3 gives the
                    // waypoint count and byte 4 the starting waypoint, and the unit starts on that
                    // waypoint scaled to thousandths of a pixel.
                    GameObject tank = new GameObject(this, 10, 0, 0, 16, 16, spriteBank.addSprite(8));
                    tank.energy = (buffer[0] + 256) % 256;
                    tank.maxEnergy = (buffer[1] + 256) % 256 & 127;
                    tank.hostile = (buffer[1] & 128) != 0;
                    tank.waypoints = new Vector();
                    tank.waypointIndex = buffer[4];
                    int wpCount = buffer[3];
                    for (int w = 0; w < wpCount; w++) {
                        stream.read(buffer, 0, 4);
                        tank.addWaypoint((buffer[1] + 256) % 256 << 8 | (buffer[0] + 256) % 256, (buffer[3] + 256) % 256 << 8 | (buffer[2] + 256) % 256);
                    }
                    tank.posX = tank.getWaypoint(tank.waypointIndex).x * 1000;
                    tank.posY = tank.getWaypoint(tank.waypointIndex).y * 1000;
                    tank.aimAtNextWaypoint();
                    objects.addElement(tank);
                    activeObjects.addElement(tank);
                    break;
                case 6:
                    stream.read(buffer, 0, 5);
                    GameObject soldier = new GameObject(this, 11, 0, 0, 8, 8, spriteBank.addSprite(9));
                    soldier.energy = (buffer[0] + 256) % 256;
                    soldier.maxEnergy = (buffer[1] + 256) % 256 & 127;
                    soldier.hostile = (buffer[1] & 128) != 0;
                    soldier.waypoints = new Vector();
                    soldier.waypointIndex = buffer[4];
                    int swCount = buffer[3];
                    for (int w = 0; w < swCount; w++) {
                        stream.read(buffer, 0, 4);
                        soldier.addWaypoint((buffer[1] + 256) % 256 << 8 | (buffer[0] + 256) % 256, (buffer[3] + 256) % 256 << 8 | (buffer[2] + 256) % 256);
                    }
                    soldier.posX = soldier.getWaypoint(soldier.waypointIndex).x * 1000;
                    soldier.posY = soldier.getWaypoint(soldier.waypointIndex).y * 1000;
                    soldier.aimAtNextWaypoint();
                    objects.addElement(soldier);
                    activeObjects.addElement(soldier);
                    break;
                case 7:
                    stream.read(buffer, 0, 6);
                    GameObject helicopter = new GameObject(this, 8, (buffer[1] + 256) % 256 << 8 | (buffer[0] + 256) % 256, (buffer[3] + 256) % 256 << 8 | (buffer[2] + 256) % 256, 16, 16, spriteBank.addSprite(11));
                    helicopter.energy = (buffer[4] + 256) % 256;
                    helicopter.maxEnergy = (buffer[5] + 256) % 256 & 127;
                    objects.addElement(helicopter);
                    activeObjects.addElement(helicopter);
                    break;
                case 8:
                    stream.read(buffer, 0, 7);
                    // A pickup stores its type in angle, its amount in countdown and its active
                    // state in energy; collectPickups() reads them.
                    GameObject pickup = new GameObject(this, 7, (buffer[1] + 256) % 256 << 8 | (buffer[0] + 256) % 256, (buffer[3] + 256) % 256 << 8 | (buffer[2] + 256) % 256, 16, 16, spriteBank.addSprite(5));
                    objects.addElement(pickup);
                    pickup.angle = buffer[4];
                    pickup.countdown = (buffer[5] + 256) % 256;
                    pickup.energy = buffer[6];
                    break;
                case 96:
                    stream.read(buffer, 0, 7);
                    // The file gives the helicopter's map point, and posX and posY are kept 50 and
                    // 32 pixels up and left of it, at the view's top-left corner. Heading is
                    // stored in 5-degree steps, so 18 gives 90.
                    player.posX = (((buffer[1] + 256) % 256 << 8 | (buffer[0] + 256) % 256) - 50) * 1000;
                    player.posY = (((buffer[3] + 256) % 256 << 8 | (buffer[2] + 256) % 256) - 32) * 1000;
                    player.heading = (buffer[4] + 256) % 256 * 5 % 360;
                    break;
                case 113:
                    imageData = new byte[416];
                    stream.read(imageData, 0, imageData.length);
                    break;
                case 114:
                    // The two map dimension bytes are part of the block length, so they are taken
                    // off before the tiles are read.
                    int tileLength = ((buffer[2] + 256) % 256 << 8 | (buffer[1] + 256) % 256) - 2;
                    stream.read(buffer, 0, 2);
                    mapWidth = (buffer[0] + 256) % 256;
                    mapHeight = (buffer[1] + 256) % 256;
                    stream.read(Heli.tileData, 0, tileLength);
                    mapTiles = decodeRle(Heli.tileData, tileLength);
                    break;
                case 115:
                    int targetCount = ((buffer[2] + 256) % 256 << 8 | (buffer[1] + 256) % 256) - 2;
                    stream.read(buffer, 0, 2);
                    // Time is stored in seconds and turned into ticks: 120 seconds gives 2400.
                    timeLeft = ((buffer[1] + 256) % 256 << 8 | (buffer[0] + 256) % 256) * 20;
                    targetIndexes = new byte[targetCount];
                    stream.read(targetIndexes, 0, targetCount);
                    break;
                }
            }
        } catch (Exception e) {
        }
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Works only while health is above zero. At death it clamps health to 0, starts phase 3 at
     * tick 0 and sets the lost bit with idleTicks reset, which starts run()'s 100-pass countdown
     * to leaving.
     */
    private void applyDamage(int amount) {
        if (player.health > 0) {
            heli.playMelody(4);
            player.health -= amount;
            if (player.health <= 0) {
                player.health = 0;
                phase = 3;
                phaseTick = 0;
                stateFlags |= 64;
                idleTicks = 0;
                heli.playMelody(5);
            }
        }
    }

    /**
     * Runs from tick() while neither 0x002 nor 0x010 is set, and once more on key release.
     * Movement, turning, weapon and fire keys act only in phase 0. Keys 1, 3, 2 and 8 change one
     * of two speed components by 300, and 4 and 6 turn by 5 degrees.
     */
    public void handleKeys() {
        if (pressedKey == -1) {
            return;
        }
        if (phase == 0) {
            switch (pressedKey) {
            case KEY_NUM1:
                player.adjustSpeed(0, -300);
                break;
            case KEY_NUM4:
                player.turn(-5);
                break;
            case KEY_NUM3:
                player.adjustSpeed(0, 300);
                break;
            case KEY_NUM6:
                player.turn(5);
                break;
            case KEY_NUM2:
                player.adjustSpeed(-300, 0);
                break;
            case KEY_NUM8:
                player.adjustSpeed(300, 0);
                break;
            case KEY_NUM7:
            case KEY_NUM9:
                if (toggleCooldown != 0) {
                    break;
                }
                player.weapon++;
                player.weapon %= 2;
                toggleCooldown = 5;
                break;
            case KEY_NUM5:
                // The gun needs more than 4 frames between shots and rockets more than 15; a gun
                // shot at frame 100 allows the next one from frame 105.
                if (lastFireFrame == 0 || frameCount > lastFireFrame + (player.weapon == 0 ? 4 : 15)) {
                    lastFireFrame = frameCount;
                    player.fire(player.weapon == 0 ? 1 : 2);
                }
                break;
            }
        }
        switch (pressedKey) {
        // From flight, 0 starts landing. During landing it starts takeoff only once phaseTick has
        // reached 10, so pressing it earlier has no effect.
        case KEY_NUM0:
            if (phase == 0) {
                phase = 1;
                phaseTick = 0;
                break;
            }
            if (phase == 1 && phaseTick == 10) {
                phase = 2;
            }
            break;
        }
        if (toggleCooldown > 0) {
            toggleCooldown--;
        }
    }

    /**
     * Called once per 50 ms tick. While loading, it grows phaseElapsed and redraws the bar every
     * 250 ms. When the bar is full and the text is queued, the flags become exactly 1, which
     * clears loading, stopping and every other bit.
     */
    public void tick() {
        if ((stateFlags & 32) != 0) {
            phaseElapsed += 50;
            if (phaseElapsed > phaseLength) {
                phaseElapsed = phaseLength;
                if ((stateFlags & 512) != 0) {
                    stateFlags = 1;
                }
            }
            if (phaseElapsed % 250 == 0) {
                drawLoadingBar(phaseElapsed, phaseLength);
            }
            return;
        }
        frameCount++;
        // 411 covers the text, exit, stopping, paused, won and time-up bits, so the clock runs in
        // flight and also while the lost bit 0x040 alone is set.
        if ((stateFlags & 411) == 0) {
            timeLeft--;
            if (timeLeft <= 0) {
                // Sets time up and lost together (0x140).
                stateFlags |= 320;
                idleTicks = 0;
            }
        }
        if ((stateFlags & 18) == 0) {
            handleKeys();
        }
        // A worker starts only on even frames and only when none is running, so run() is entered
        // from here at most once at a time, about every 100 ms.
        if (frameCount % 2 == 0 && (stateFlags & 4) == 0) {
            stateFlags |= 4;
            new Thread(this).start();
        }
        if (gcCounter >= 10) {
            System.gc();
            gcCounter = 0;
        }
        gcCounter++;
    }

    /**
     * Checks run in a fixed order: the end-screen countdown, then idle while exiting or stopping,
     * then text, time-up message, won results, pause status, and otherwise one game step. Bit
     * 0x004 is cleared on every return path so the next worker can start.
     */
    public void run() {
        // For a lost mission or when time runs out, the canvas leaves after 100 passes;
        // keyReleased() can shorten this by setting idleTicks to 65535.
        if ((stateFlags & 320) != 0) {
            idleTicks++;
            if (idleTicks > 100) {
                stopTimers(false);
                heli.navigate(1);
            }
        }
        if ((stateFlags & 10) != 0) {
            // Clears only bit 0x004, so the next even frame may start a new worker.
            stateFlags &= ~4;
            return;
        }
        if ((stateFlags & 1) != 0) {
            // tick() starts workers on even frames, so this check holds on every pass.
            if (frameCount % 2 == 0) {
                if (textPos < script.length()) {
                    if (script.substring(textPos, textPos + 1).equals("~")) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                    } else if (heli.options[0]) {
                        Sound.playTone(750, 25);
                    }
                    textPos++;
                } else {
                    finishSegment();
                }
                repaint();
            }
        } else if ((stateFlags & 256) != 0) {
            drawMessage(Heli.getText(35), false);
        } else if ((stateFlags & 128) != 0) {
            if (idleTicks < 100) {
                drawHud(true);
                idleTicks++;
            } else {
                if (missionIds == null) {
                    stopTimers(false);
                    heli.navigate(1);
                } else {
                    heli.campaignSave[0] = 0;
                    heli.unlockMission(missionIds[missionIndex]);
                    missionIndex++;
                    // After the last mission, the end text is shown and missionIndex -1 marks it,
                    // so paint() draws the end picture and finishSegment() leaves.
                    if (missionIndex >= missionIds.length) {
                        heli.saveSetup(false);
                        textPos = 0;
                        script = Heli.getText(2) + "~~~\n" + Heli.getText(23) + totalScore + "~~~~~~~~~~~~";
                        wrapText();
                        missionIndex = -1;
                        stateFlags = 1;
                    } else {
                        // Save layout: [0] set flag, [1] campaign id, [2..3] total score high byte
                        // first, [4] health, [5] and [6] ammo, [7] next mission index. Each value
                        // is cut to 8 bits.
                        heli.campaignSave[0] = 1;
                        heli.campaignSave[1] = (byte) campaignId;
                        heli.campaignSave[2] = (byte) (totalScore >> 8 & 255);
                        heli.campaignSave[3] = (byte) (totalScore & 255);
                        heli.campaignSave[4] = (byte) player.health;
                        heli.campaignSave[5] = (byte) player.ammo[0];
                        heli.campaignSave[6] = (byte) player.ammo[1];
                        heli.campaignSave[7] = (byte) missionIndex;
                        heli.saveSetup(false);
                        phaseElapsed = 0;
                        // 40 puts the loading and stopping bits back while startMission() builds
                        // the next mission; it then sets 544.
                        stateFlags = 40;
                        startMission();
                    }
                }
            }
        } else if ((stateFlags & 16) != 0) {
            drawHud(false);
        } else {
            if (phase == 0) {
                player.move();
            } else if (phase == 1) {
                if (player.forwardSpeed > 0) {
                    player.decelerate();
                    player.decelerate();
                    player.decelerate();
                    player.move();
                } else if (player.heading != 270) {
                    // Turns 5 degrees toward 270 the short way. Heading 300 goes to 295 and
                    // heading 100 goes to 105. It lands exactly on 270 only while the heading
                    // stays a multiple of 5.
                    player.heading = (player.heading + ((player.heading + 90) % 360 < 180 ? 355 : 5)) % 360;
                } else if (phaseTick < 9) {
                    phaseTick++;
                } else if (phaseTick == 9) {
                    // Pickups are collected once, as phaseTick moves from 9 to 10.
                    phaseTick++;
                    collectPickups();
                }
            } else if (phase == 2) {
                if (player.forwardSpeed > 0) {
                    player.decelerate();
                    player.decelerate();
                    player.decelerate();
                    player.move();
                } else if (phaseTick > 0) {
                    phaseTick--;
                } else {
                    phase = 0;
                }
            } else if (phase == 3) {
                phaseTick++;
            }
            for (int i = 0; i < activeObjects.size(); i++) {
                if (((GameObject) activeObjects.elementAt(i)).update()) {
                    objects.removeElement(activeObjects.elementAt(i));
                    activeObjects.removeElementAt(i);
                    // Steps back so the element that moved into slot i is not skipped.
                    i--;
                }
            }
            updateView();
        }
        stateFlags &= ~4;
    }

    /**
     * At the end of the campaign text it leaves the canvas; otherwise it starts play in flight
     * phase by clearing the text, exit, stopping and paused bits.
     */
    private void finishSegment() {
        if (missionIndex == -1) {
            stopTimers(false);
            heli.navigate(1);
        } else {
            phase = 0;
            // Clears bits 0x001, 0x002, 0x008 and 0x010 (27 = 1+2+8+16) and leaves any other flags
            // in place.
            stateFlags &= ~27;
        }
    }

    protected void keyPressed(int keyCode) {
        // '#' toggles pause even when other keys are ignored.
        if (keyCode == KEY_POUND) {
            stateFlags ^= 16;
        }
        // 185 covers text, stopping, paused, loading and won, so no key is stored in those states.
        if ((stateFlags & 185) != 0) {
            return;
        }
        pressedKey = keyCode;
    }

    /**
     * Ignored while stopping. Calling handleKeys() before clearing pressedKey makes a tap shorter
     * than one tick still act once.
     */
    protected void keyReleased(int keyCode) {
        if ((stateFlags & 8) != 0) {
            return;
        }
        handleKeys();
        pressedKey = -1;
        // 192 is lost or won: once the end screen has shown for more than one pass, any key
        // release makes run() leave on its next check.
        if ((stateFlags & 192) != 0) {
            if (idleTicks > 1) {
                idleTicks = 65535;
            }
            return;
        } else {
            if ((stateFlags & 1) != 0) {
                // Waits for the running worker to finish so finishSegment() does not change the
                // flags in the middle of a pass.
                while ((stateFlags & 4) != 0) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                }
                finishSegment();
                return;
            }
            switch (keyCode) {
            // On code -4, unless loading or lost, the exit bit is set so the worker idles and
            // another screen is opened; code -12 stops the timers, waits for the worker and
            // leaves.
            case -4:
                if ((stateFlags & 32) == 0 && (stateFlags & 64) == 0) {
                    stateFlags |= 2;
                    heli.navigate(2);
                }
                break;
            case -12:
                stopTimers(true);
                heli.navigate(1);
                break;
            }
        }
        // Resetting here lets the next press switch weapon at once.
        toggleCooldown = 0;
    }

    /**
     * Fills the area white and outlines it in black; the lines reach x+width and y+height, so the
     * frame covers width+1 by height+1 pixels.
     */
    private void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(16777215);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, y, x, y + height);
        g.drawLine(x, y + height, x + width, y + height);
        g.drawLine(x + width, y, x + width, y + height);
    }

    protected void paint(Graphics g) {
        // Only the text screen is drawn here; the other screens blit the buffer straight to the
        // screen.
        if ((stateFlags & 32) != 0 || (stateFlags & 1) == 0) {
            return;
        }
        char[] chars = wrappedText.toCharArray();
        Graphics gfx = buffer.getImage().getGraphics();
        if (missionIndex == -1) {
            try {
                gfx.drawImage(Image.createImage("30.png"), 0, 0, 0);
            } catch (Exception e) {
            }
        } else {
            if (imageData != null) {
                buffer.setPixels(imageData, 0, 0, 104, 32);
                imageData = null;
            }
        }

        gfx.setColor(16777215);
        gfx.fillRect(0, 32, getWidth(), getHeight() - 32);
        gfx.setColor(0);
        int yPos = 47;
        int lineIndex = 1;
        int[] lineOffsets = new int[32];
        for (int pos = 0; pos < textPos; pos++) {
            if (chars[pos] == '\n' || chars[pos] == '\r') {
                lineOffsets[lineIndex] = pos + 1;
                lineIndex++;
            }
        }

        int firstVisibleLine = lineIndex - (getHeight() - 36) / 13;
        if (firstVisibleLine < 0) {
            firstVisibleLine = 0;
        }

        int start = lineOffsets[firstVisibleLine];
        for (int i = start; i < textPos; i++) {
            if (chars[i] == '\n' || chars[i] == '\r') {
                gfx.drawString(wrappedText.substring(start, i + 1), 0, yPos, Graphics.BOTTOM | Graphics.LEFT);
                start = i + 1;
                yPos += 13;
            }
        }

        // Draws the unfinished last line up to textPos.
        gfx.drawString(wrappedText.substring(start, start + textPos - start), 0, yPos, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(buffer.getImage(), 0, 0, 0);
    }

    /**
     * The landing point is the view centre, 50 and 32 pixels from posX and posY. By type, 0 adds
     * gun ammo up to 99, 1 adds countdown*5 to the score, 2 adds rockets up to 99 and 3 adds
     * health up to 100. The pickup's energy is then set to 0, so it is taken only once and counts
     * as destroyed if it is a target.
     */
    private void collectPickups() {
        for (int i = 0; i < objects.size(); i++) {
            GameObject target = (GameObject) objects.elementAt(i);

            if (target.kind == 7 && target.energy > 0) {
                int cx = player.posX + 50000;
                int cy = player.posY + 32000;
                if (cx >= target.posX && cy >= target.posY && cx < target.posX + target.width * 1000 && cy < target.posY + target.height * 1000) {
                    switch (target.angle) {
                    case 1:
                        score += target.countdown * 5;
                        break;
                    case 2:
                        player.ammo[1] += target.countdown;
                        if (player.ammo[1] > 99) {
                            player.ammo[1] = 99;
                        }
                        break;
                    case 3:
                        player.health += target.countdown;
                        if (player.health > 100) {
                            player.health = 100;
                        }
                        break;
                    case 0:
                        player.ammo[0] += target.countdown;
                        if (player.ammo[0] > 99) {
                            player.ammo[0] = 99;
                        }
                        break;
                    }
                    target.energy = 0;
                    target.update();
                    countRemainingTargets();
                }
            }
        }
    }

    public void drawLoadingBar(int progressTime, int totalTime) {
        Graphics g = buffer.getImage().getGraphics();
        g.setColor(16777215);
        g.fillRect(0, 0, 101, 64);
        g.setColor(0);
        g.drawString(Heli.getText(15), 50, 35, Graphics.HCENTER | Graphics.BOTTOM);
        // The bar grows to at most 88 pixels: 1500 of 6000 ms gives 1500*87/6000 + 1 = 22 pixels.
        g.fillRect(6, 37, progressTime * 87 / totalTime + 1, 10);
        buffer.blitToScreen(0, 0);
    }

    private void drawMessage(String message, boolean clear) {
        Graphics g = buffer.getImage().getGraphics();
        if (clear) {
            g.setColor(16777215);
            g.fillRect(0, 0, 101, 64);
        }
        g.setColor(0);
        drawFrame(g, 5, 23, 91, 18);
        g.drawString(message, 50, 27, Graphics.HCENTER | Graphics.TOP);
        buffer.blitToScreen(0, 0);
    }

    private String formatTime(int t) {
        // Adding 100 and keeping two characters pads to two digits: 125 seconds gives "102" and
        // "105", which become "02:05".
        String minutes = "" + (100 + t / 60) % 1000;
        String seconds = "" + (100 + t % 60);
        return minutes.substring(1, 3) + ":" + seconds.substring(1, 3);
    }

    /**
     * With results it shows time left, ammo and total score; without it, it shows the pause status
     * with destroyed and total targets, time and ammo.
     */
    private void drawHud(boolean results) {
        Graphics g = buffer.getImage().getGraphics();
        drawFrame(g, 5, 5, 91, 54);
        if (results) {
            g.drawString(Heli.getText(34), 7, 20, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(formatTime(timeLeft / 20), 91, 20, Graphics.RIGHT | Graphics.BOTTOM);
            g.drawString(Heli.getText(17), 7, 33, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("" + player.ammo[0], 91, 33, Graphics.RIGHT | Graphics.BOTTOM);
            g.drawString(Heli.getText(27), 7, 46, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("" + player.ammo[1], 91, 46, Graphics.RIGHT | Graphics.BOTTOM);
            g.drawString(Heli.getText(28), 7, 59, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("" + totalScore, 91, 59, Graphics.RIGHT | Graphics.BOTTOM);
        } else {
            // Destroyed equals total minus remaining; the count can also trigger the win bonus.
            String remaining = (targetIndexes.length - countRemainingTargets()) + "/" + targetIndexes.length;
            g.drawString(Heli.getText(21), 7, 20, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(remaining, 91, 20, Graphics.RIGHT | Graphics.BOTTOM);
            g.drawString(Heli.getText(34), 7, 33, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(formatTime(timeLeft / 20), 91, 33, Graphics.RIGHT | Graphics.BOTTOM);
            g.drawString(Heli.getText(17), 7, 46, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("" + player.ammo[0], 91, 46, Graphics.RIGHT | Graphics.BOTTOM);
            g.drawString(Heli.getText(27), 7, 59, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("" + player.ammo[1], 91, 59, Graphics.RIGHT | Graphics.BOTTOM);
        }

        buffer.blitToScreen(0, 0);
    }

    /**
     * Places every sprite relative to the camera at the player's pixel position, with the
     * helicopter centred 50 and 32 pixels into the view. It then paints the manager, draws the
     * player and trails directly into the buffer and blits it.
     */
    private void updateView() {
        Graphics g = buffer.getImage().getGraphics();
        int scrollX = player.getPixelX();
        int scrollY = player.getPixelY();

        background.setPositionInMap(scrollX, scrollY);
        // During landing or takeoff with the heading at 270, the shadow is moved to (4000, 4000).
        // The body uses frames 2 or 3 until phaseTick reaches 10, then 4 or 5, alternating every
        // two frames.
        if ((phase == 2 || phase == 1) && phaseTick <= 10 && player.heading == 270) {
            Sprite shadow = spriteBank.getSprite(player.shadowSprite);
            shadow.setPosition(4000, 4000);
            Sprite heliSprite = spriteBank.getSprite(player.bodySprite);
            heliSprite.setFrame(2 + phaseTick / 10 * 2 + (frameCount / 2 % 2));
            heliSprite.setPosition(scrollX + 50 - 12, scrollY + 32 - 12);
        } else if (phase == 3) {
            // The crash shows body frames 6 to 8 for ticks 0 to 5, then a flame cycling through
            // three frames from tick 6, with the crash melody played once at tick 6.
            if (phaseTick >= 6) {
                Sprite shadow = spriteBank.getSprite(player.shadowSprite);
                shadow.setPosition(4000, 4000);
                Sprite heliSprite = spriteBank.getSprite(player.bodySprite);
                heliSprite.setPosition(4000, 4000);
                Sprite flame = spriteBank.getSprite(crashSprite);
                flame.setFrame(phaseTick % 3);
                flame.setPosition(scrollX + 10, scrollY + 22);
                flame.setVisible(true);
                if (phaseTick == 6) {
                    heli.playMelody(0);
                }
            } else {
                Sprite shadow = spriteBank.getSprite(player.shadowSprite);
                shadow.setPosition(4000, 4000);
                Sprite heliSprite = spriteBank.getSprite(player.bodySprite);
                heliSprite.setFrame(6 + phaseTick / 2);
                heliSprite.setPosition(scrollX + 50 - 12, scrollY + 32 - 12);
            }
        } else {
            Sprite shadow = spriteBank.getSprite(player.shadowSprite);
            // Rounds the heading to one of eight directions: heading 0 gives 112/45 = 2, and
            // heading 270 gives 382/45 = 8, which wraps to 0.
            shadow.setFrame((player.heading + 90 + 22) / 45 % 8);
            shadow.setPosition(scrollX + 50 - 12, scrollY + 32 - 12);
            Sprite heliSprite = spriteBank.getSprite(player.bodySprite);
            heliSprite.setFrame((frameCount / 2) % 2);
            heliSprite.setPosition(scrollX + 50 - 12, scrollY + 32 - 12);
        }
        Sprite digit;
        digit = spriteBank.getSprite(digitSprites[0]);
        digit.setPosition(scrollX + 11, scrollY + 1);
        // Two digits of the current weapon's ammo and three digits of health.
        digit.setFrame(player.ammo[player.weapon] / 10 % 10);
        digit = spriteBank.getSprite(digitSprites[1]);
        digit.setPosition(scrollX + 5 + 11, scrollY + 1);
        digit.setFrame(player.ammo[player.weapon] % 10);
        digit = spriteBank.getSprite(digitSprites[2]);
        digit.setPosition(scrollX + 101 - 15 - 3, scrollY + 1);
        digit.setFrame(player.health / 100 % 10);
        digit = spriteBank.getSprite(digitSprites[3]);
        digit.setPosition(scrollX + 101 - 10 - 3, scrollY + 1);
        digit.setFrame(player.health / 10 % 10);
        digit = spriteBank.getSprite(digitSprites[4]);
        digit.setPosition(scrollX + 101 - 5 - 3, scrollY + 1);
        digit.setFrame(player.health % 10);

        Sprite weapon = spriteBank.getSprite(modeSprite);
        weapon.setPosition(scrollX + 1, scrollY + 1);
        weapon.setFrame(player.weapon);

        for (int i = 0; i < activeObjects.size(); i++) {
            ((GameObject) activeObjects.elementAt(i)).syncSprite();
        }

        // The manager is painted with the scroll negated, so map coordinates become buffer
        // coordinates; player.draw() and the trails are drawn after it.
        objectManager.paint(buffer, -scrollX, -scrollY);
        if (phase != 3) {
            player.draw(g);
        }
        for (int i = 0; i < activeObjects.size(); i++) {
            ((GameObject) activeObjects.elementAt(i)).drawTrail(g);
        }

        buffer.blitToScreen(0, 0);
    }

    /**
     * The stopping bit is set first so a worker that starts now returns at once. With wait, it
     * loops until the running worker clears 0x004.
     */
    private void stopTimers(boolean wait) {
        stateFlags |= 8;
        frameTask.cancel();
        timer.cancel();
        while (wait && (stateFlags & 4) != 0) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Layout: a count byte followed by that many 2-byte entries that are skipped, three start
     * values (health, gun ammo, rockets), a mission count, then one byte per mission id. Values
     * are read as signed bytes, and on an exception whatever was built so far is returned,
     * possibly null.
     */
    private int[] loadMissionIds(String resource) {
        int[] ids = null;
        try {
            InputStream stream = Connector.openInputStream(resource);
            byte[] header = new byte[3];
            stream.read(header, 0, 1);
            for (int i = 0; i < header[0]; i++) {
                stream.read(header, 1, 2);

            }
            stream.read(header, 0, 3);
            startHealth = header[0];
            startGunAmmo = header[1];
            startRockets = header[2];
            stream.read(header, 0, 1);
            int missionCount = header[0];
            ids = new int[missionCount];
            for (int i = 0; i < missionCount; i++) {
                stream.read(header, 1, 1);
                ids[i] = header[1];
            }
            stream.close();
            return ids;
        } catch (Exception e) {
            return ids;
        }
    }
}
