/*
 * A phone game shell that loads shared assets (sprites, the background image bytes and a language
 * table), keeps settings and mission progress in the "HeliSetup" record store, and runs a menu
 * system built from integer screen ids. navigate stores the selection of the screen being left,
 * records the new id in currentScreen and calls showScreen to build and show it. commandAction
 * then branches on that stored id rather than on the Displayable it receives. Saves and mission
 * start-up run on short-lived threads through runAndWait and run, which pass the job in
 * pendingAction. loadSetup must run before any menu is built, because the menus read the mission
 * bitsets and options it fills.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Heli extends MIDlet implements CommandListener, Runnable {
    /**
     * Null while only the top menu is in use; showScreen(1) clears it, and screens 5, 6 and 18
     * test it to choose between the main menu (1) and the in-game menu (2).
     */
    private GameCanvas gameScreen;
    private List menuList;
    /**
     * Maps a list row to a mission number for screens 8, 14 and 15, filled at index
     * menuList.size() as each row is appended so row k reads missionIds[k].
     */
    private int[] missionIds;
    /**
     * Id of the screen on show; commandAction dispatches on it, and it starts at -1 so the first
     * navigate has no selection to store.
     */
    private int currentScreen;
    /**
     * Job for the next worker thread: 0 starts the mission, 1 saves the settings, 2 saves them and
     * rewrites the campaign store.
     */
    private int pendingAction;
    /**
     * Remembered list positions for screens 1, 2 and 8, in that order, so those lists reopen on
     * the last chosen row.
     */
    private int[] selectedIndexes;
    /**
     * Set while saveSetup writes; destroyApp spins on it before ending the app.
     */
    private boolean busy;
    /**
     * options[0] enables melodies in playMelody and options[1] turns the backlight on; all three
     * default to true in loadSetup and are packed into bits 0 to 2 of record 1.
     */
    public boolean[] options;
    /**
     * Kept as an unsigned 16-bit value because only its low two bytes are saved.
     */
    public int score;
    private Vector missionNames;
    /**
     * Bitset of missions open for play: mission n uses bit (n-1)%8 of byte (n-1)/8.
     */
    private byte[] unlockedMissions;
    /**
     * Bits 0 to 9 are set on every load; bit n-1+10 is set by unlockMission(n) and makes mission n
     * show up on screen 15.
     */
    public byte[] completedMissions;
    /**
     * campaignSave[0] non-zero means a saved campaign exists, and campaignSave[1] then holds the
     * mission index used to resume it.
     */
    public byte[] campaignSave;
    public boolean continuing;
    /**
     * Null selects a campaign mission by missionIndex; screen 15 sets it to a "missionN.hel"
     * resource name instead.
     */
    private String missionFile;
    private int missionIndex;
    private static byte[] languageData;
    public static byte[] decodedTiles;
    public static byte[] tileData;
    public static byte[] backgroundData;
    public static SpriteLoader loader;
    /**
     * Indexed by melody id, so playMelody accepts ids 0 to 7 only.
     */
    private Melody[] melodies = new Melody[8];

    public Heli() {
        selectedIndexes = new int[3];
        options = new boolean[3];
        // Static buffers allocated once here, sized in advance and reachable from any class.
        decodedTiles = new byte[8200];
        tileData = new byte[4600];
        currentScreen = -1;
        missionNames = new Vector();
        campaignSave = new byte[9];
        unlockedMissions = new byte[1];
        completedMissions = new byte[4];
        missionIds = new int[11];
        loader = new SpriteLoader();
        loader.loadAll();
        try {
            // The first byte of the resource gives the length in 8-byte units, so a first byte of
            // 5 reads 40 bytes; any failure is swallowed and leaves backgroundData unset.
            InputStream input = Connector.openInputStream("resource:bg.image");
            byte[] header = new byte[1];
            input.read(header, 0, 1);
            int size = header[0] * 8;
            backgroundData = new byte[size];
            input.read(backgroundData, 0, size);
            input.close();
        } catch (Exception ex) {
        }
        // Tries the device locale first, then "en"; without a language table no menu text can be
        // built, so the app ends.
        loadLanguage(System.getProperty("microedition.locale"));
        if (languageData == null) {
            loadLanguage("en");
            if (languageData == null) {
                destroyApp(true);
            }
        }
    }

    /**
     * Recreates the settings store from scratch with five zero-filled records of 1, 2, 9, 128 and
     * 1 bytes, which in a new store receive ids 1 to 5, matching the ids saveSetup and loadSetup
     * use.
     */
    private void resetSetup() {
        try {
            byte[] data = new byte[128];
            try {
                // Deleting first ensures the records added below start again at id 1; a missing
                // store makes this throw, which is ignored.
                RecordStore.deleteRecordStore("HeliSetup");
            } catch (Exception ex) {
            }
            RecordStore store = RecordStore.openRecordStore("HeliSetup", true);
            store.addRecord(data, 0, 1);
            store.addRecord(data, 0, 2);
            store.addRecord(data, 0, 9);
            store.addRecord(data, 0, 128);
            store.addRecord(data, 0, 1);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Starts from defaults, then overlays whatever the store holds; if the store is missing or a
     * record read fails, the values read before the failure are kept and the rest stay at their
     * defaults.
     */
    private void loadSetup() {
        options[0] = true;
        options[1] = true;
        options[2] = true;
        try {
            RecordStore store = RecordStore.openRecordStore("HeliSetup", false);
            byte[] record = store.getRecord(1);
            options[0] = (record[0] & 1) != 0;
            options[1] = (record[0] & 2) != 0;
            options[2] = (record[0] & 4) != 0;
            // Joins two signed bytes into an unsigned little-endian 16-bit score: (b+256)%256 maps
            // -1 to 255, so record[1]=44, record[2]=1 gives 1*256+44 = 300.
            score = (record[2] + 256) % 256 << 8 | (record[1] + 256) % 256;
            campaignSave = store.getRecord(3);
            completedMissions = store.getRecord(4);
            unlockedMissions = store.getRecord(5);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        // The mission list is rebuilt in memory on each load with one "number name" entry, and
        // mission 1 is always marked open.
        missionNames.removeAllElements();
        missionNames.addElement("1 Crossbow");
        unlockedMissions[0] |= 1;
        // Sets bits 0 to 9, the first ten bits of the array, regardless of the stored data.
        for (int i = 0; i < 10; i++) {
            completedMissions[i / 8] |= 1 << i % 8;
        }
    }

    public synchronized void saveSetup(boolean resetCampaign) {
        // The lock serialises saves across the threads started by runAndWait; destroyApp waits on
        // busy so exiting does not cut a write short.
        while (busy) {
            try {
                Thread.sleep(50L);
            } catch (Exception ex) {
            }
        }
        busy = true;
        try {
            // Record 1 layout: flags byte, then score low byte and high byte, the same layout
            // loadSetup decodes.
            byte[] data = new byte[3];
            if (options[0]) {
                data[0] |= 1;
            }
            if (options[1]) {
                data[0] |= 2;
            }
            if (options[2]) {
                data[0] |= 4;
            }
            data[1] = (byte) (score & 255);
            data[2] = (byte) (score >>> 8 & 255);
            RecordStore store = RecordStore.openRecordStore("HeliSetup", true);
            // Any store that does not have exactly five records is rebuilt so that ids 1, 3, 4 and
            // 5 exist for setRecord.
            if (store.getNumRecords() != 5) {
                store.closeRecordStore();
                resetSetup();
                store = RecordStore.openRecordStore("HeliSetup", true);
            }
            store.setRecord(1, data, 0, data.length);
            store.setRecord(3, campaignSave, 0, campaignSave.length);
            store.setRecord(4, completedMissions, 0, completedMissions.length);
            store.setRecord(5, unlockedMissions, 0, unlockedMissions.length);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        // Rewrites the campaign store from missionNames, one record per entry that contains a
        // space; for "1 Crossbow" the record is 1, 8, then 16 bytes for the eight characters.
        if (resetCampaign) {
            try {
                try {
                    RecordStore.deleteRecordStore("HeliCampaign");
                } catch (Exception ex) {
                }
                RecordStore store = RecordStore.openRecordStore("HeliCampaign", true);
                for (int i = 0; i < missionNames.size(); i++) {
                    String name = (String) missionNames.elementAt(i);
                    int spaceIndex = name.indexOf(' ');
                    if (spaceIndex != -1) {
                        // record layout: mission number, name length, then UTF-16LE name characters
                        char[] chars = name.substring(spaceIndex + 1, name.length()).toCharArray();
                        byte[] data = new byte[2 + chars.length * 2];
                        // The mission number and the name length are each stored in a single byte.
                        data[0] = (byte) Integer.parseInt(name.substring(0, spaceIndex));
                        data[1] = (byte) chars.length;
                        for (int j = 0; j < chars.length; j++) {
                            data[2 + j * 2] = (byte) (chars[j] & 255);
                            data[3 + j * 2] = (byte) (chars[j] >> 8 & 255);
                        }
                        store.addRecord(data, 0, data.length);
                    }
                }
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        // Every write above catches Exception, so busy is cleared even when a save fails.
        busy = false;
    }

    /**
     * For idx 3 the bit is 12, that is byte 1, bit 4; the save then runs on a worker thread.
     */
    public void unlockMission(int idx) {
        completedMissions[(idx - 1 + 10) / 8] |= 1 << (idx - 1 + 10) % 8;
        runAndWait(1);
    }

    /**
     * Called by navigate with the screen being left, before menuList is replaced, so the list read
     * here still belongs to that screen.
     */
    private void saveSelection(int screen) {
        switch (screen) {
            case 1:
                selectedIndexes[0] = menuList.getSelectedIndex();
                break;
            case 2:
                selectedIndexes[1] = menuList.getSelectedIndex();
                break;
            case 3:
                // Copies the checkbox states straight into options and applies the backlight
                // setting at once, before any save.
                menuList.getSelectedFlags(options);
                if (options[1]) {
                    Light.setLightOn();
                } else {
                    Light.setLightOff();
                }
                break;
            case 8:
                selectedIndexes[2] = menuList.getSelectedIndex();
                break;
        }
    }

    private void showScreen(int screen) {
        // Frees memory before the old screen is dropped and a new one is built.
        System.gc();
        Displayable displayable = null;
        switch (screen) {
            case 1:
                // Showing the main menu discards any running game, so later checks send menus and
                // Back actions to screen 1 rather than 2.
                gameScreen = null;
                menuList = new List(getText(16), List.IMPLICIT);
                menuList.append(getText(33), null);
                menuList.append(getText(36), null);
                menuList.append(getText(10), null);
                menuList.append(getText(11), null);
                menuList.append(getText(22), null);
                menuList.append(getText(0), null);
                menuList.append(getText(24), null);
                // Row positions here must line up with the index cases in commandAction case 1.
                menuList.setSelectedIndex(selectedIndexes[0], true);
                menuList.setCommandListener(this);
                displayable = menuList;
                break;
            case 2:
                menuList = new List(getText(14), List.IMPLICIT);
                menuList.append(getText(26), null);
                menuList.append(getText(10), null);
                menuList.append(getText(11), null);
                menuList.append(getText(22), null);
                menuList.append(getText(0), null);
                menuList.append(getText(24), null);
                // Back is the only command added here; commandAction case 2 tells it apart by
                // command type, and selecting a row goes to the index switch.
                menuList.addCommand(new Command(getText(3), Command.BACK, 99));
                menuList.setSelectedIndex(selectedIndexes[1], true);
                menuList.setCommandListener(this);
                displayable = menuList;
                break;
            case 3:
                menuList = new List(getText(22), List.MULTIPLE);
                menuList.append(getText(32), null);
                menuList.append(getText(13), null);
                menuList.append(getText(31), null);
                menuList.addCommand(new Command(getText(3), Command.BACK, 99));
                menuList.setCommandListener(this);
                menuList.setSelectedFlags(options);
                displayable = menuList;
                break;
            case 4:
                if (gameScreen == null) {
                    // A new game canvas is built only when none exists; runAndWait returns once
                    // the worker thread has started, so startMission may still be running when the
                    // canvas appears.
                    gameScreen = new GameCanvas(this, missionFile, missionIndex);
                    runAndWait(0);
                } else {
                    // Clears bits 1 and 2 of stateFlags when going back to an existing game.
                    gameScreen.stateFlags &= ~6;
                }
                displayable = gameScreen;
                break;
            case 6:
                // An alert does not become the tracked screen: currentScreen goes back to the menu
                // under it, so commands after the alert are handled as that menu's.
                currentScreen = gameScreen == null ? 1 : 2;
                Alert alert = new Alert(getText(11));
                alert.setTimeout(Alert.FOREVER);
                alert.setString(getText(12));
                displayable = alert;
                break;
            case 7:
                Form form = new Form(getText(10));
                form.append(getText(23) + score);
                // commandAction case 7 tells the two commands apart by priority: 2 opens screen 10
                // and 99 goes back.
                form.addCommand(new Command(getText(4), Command.SCREEN, 2));
                form.addCommand(new Command(getText(3), Command.BACK, 99));
                form.setCommandListener(this);
                displayable = form;
                break;
            case 8:
                menuList = new List(getText(7), List.IMPLICIT);
                try {
                    // If either image fails to load, the list keeps only the rows appended so far.
                    Image lockedImage = Image.createImage("2.png");
                    Image unlockedImage = Image.createImage("3.png");

                    // Row 0 is a fixed first entry with no mission number; mission rows start at
                    // row 1.
                    menuList.append(getText(37), lockedImage);
                    for (int i = 0; i < missionNames.size(); i++) {
                        String name = (String) missionNames.elementAt(i);
                        int spaceIndex = name.indexOf(' ');
                        if (spaceIndex != -1) {
                            int missionNum = Integer.parseInt(name.substring(0, spaceIndex));
                            missionIds[menuList.size()] = missionNum;
                            // The icon is chosen by the mission's bit in unlockedMissions.
                            menuList.append(name.substring(spaceIndex + 1, name.length()),
                                    ((unlockedMissions[(missionNum - 1) / 8] & 1 << (missionNum - 1) % 8) > 0)
                                            ? unlockedImage : lockedImage);
                        }
                    }
                } catch (Exception ex) {
                }
                menuList.setSelectedIndex(selectedIndexes[2], true);
                menuList.addCommand(new Command(getText(3), Command.BACK, 99));
                menuList.setCommandListener(this);
                displayable = menuList;
                break;
            case 10:
                form = new Form(getText(10));
                form.append(getText(5));
                // Priority 1 marks the confirm command; commandAction case 10 clears the score
                // only for it.
                form.addCommand(new Command(getText(38), Command.SCREEN, 1));
                form.addCommand(new Command(getText(3), Command.BACK, 99));
                form.setCommandListener(this);
                displayable = form;
                break;
            case 13:
                menuList = new List(getText(33), List.IMPLICIT);
                // The resume row exists only when a campaign is saved, so row 0 means "resume" or
                // "new" depending on campaignSave[0], and commandAction case 13 checks it again.
                if (campaignSave[0] != 0) {
                    menuList.append(getText(6), null);
                }
                menuList.append(getText(25), null);
                menuList.addCommand(new Command(getText(3), Command.BACK, 99));
                menuList.setCommandListener(this);
                displayable = menuList;
                break;
            case 14:
                menuList = new List(getText(29), List.IMPLICIT);
                // Only open missions get a row, so missionIds is packed: with missions 1 and 3
                // open, rows 0 and 1 map to 1 and 3.
                for (int i = 0; i < missionNames.size(); i++) {
                    String name = (String) missionNames.elementAt(i);
                    int spaceIndex = name.indexOf(' ');
                    if (spaceIndex != -1) {
                        int missionNum = Integer.parseInt(name.substring(0, spaceIndex));
                        if ((unlockedMissions[(missionNum - 1) / 8] & 1 << (missionNum - 1) % 8) > 0) {
                            missionIds[menuList.size()] = missionNum;
                            menuList.append(name.substring(spaceIndex + 1, name.length()), null);
                        }
                    }
                }
                menuList.addCommand(new Command(getText(3), Command.BACK, 99));
                menuList.setCommandListener(this);
                displayable = menuList;
                break;
            case 15:
                menuList = new List(getText(36), List.IMPLICIT);
                // Row i appears when bit i+10 is set, listing mission i+1; with only bit 12 set,
                // row 0 maps to mission 3.
                for (int i = 0; i < 10; i++) {
                    if ((completedMissions[(i + 10) / 8] & 1 << (i + 10) % 8) > 0) {
                        missionIds[menuList.size()] = i + 1;
                        menuList.append(getText(18) + " " + (i + 1), null);
                    }
                }
                menuList.addCommand(new Command(getText(3), Command.BACK, 99));
                menuList.setCommandListener(this);
                displayable = menuList;
                break;
            case 18:
                currentScreen = gameScreen == null ? 1 : 2;
                alert = new Alert(getText(0));
                alert.setTimeout(Alert.FOREVER);
                alert.setString(getText(1) + "\n1.5");
                displayable = alert;
        }
        // Screen ids without a case leave displayable null, and the display is left unchanged.
        if (displayable != null) {
            Display.getDisplay(this).setCurrent(displayable);
        }
    }

    // runs the given action on a new thread and waits until that thread has started
    private void runAndWait(int action) {
        pendingAction = action;
        synchronized (this) {
            // started while holding the lock, so its notifyAll cannot come before this wait
            new Thread(this).start();
            try {
                wait();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Releases runAndWait first, then runs the job on this thread, so a slow save or mission start
     * does not block the caller.
     */
    public void run() {
        synchronized (this) {
            notifyAll();
        }
        switch (pendingAction) {
            case 0:
                gameScreen.startMission();
                break;
            case 1:
                saveSetup(false);
                break;
            case 2:
                saveSetup(true);
                break;
        }
    }

    /**
     * Screen 5 stands for "back to the current menu": 1 with no game, 2 with a game.
     */
    public void navigate(int screen) {
        if (screen == 5) {
            if (gameScreen == null) {
                screen = 1;
            } else {
                screen = 2;
            }
        }
        // Must come before currentScreen changes, since saveSelection reads the list of the screen
        // being left.
        saveSelection(currentScreen);
        currentScreen = screen;
        showScreen(screen);
    }

    public void commandAction(Command cmd, Displayable disp) {
        switch (currentScreen) {
            case 1:
                switch (menuList.getSelectedIndex()) {
                    case 0:
                        navigate(13);
                        break;
                    case 1:
                        // Looks for any set bit among 10 to 19, the same bits screen 15 lists;
                        // with none, an alert is shown and currentScreen stays 1.
                        boolean hasMissions = false;
                        for (int i = 0; i < 10; i++) {
                            if ((completedMissions[(i + 10) / 8] & 1 << (i + 10) % 8) > 0) {
                                hasMissions = true;
                                break;
                            }
                        }
                        if (hasMissions) {
                            navigate(15);
                        } else {
                            Alert alert = new Alert(getText(36));
                            alert.setTimeout(Alert.FOREVER);
                            alert.setString(getText(20));
                            Display.getDisplay(this).setCurrent(alert);
                        }
                        break;
                    case 2:
                        navigate(7);
                        break;
                    case 3:
                        navigate(6);
                        break;
                    case 4:
                        navigate(3);
                        break;
                    case 5:
                        navigate(18);
                        break;
                    case 6:
                        destroyApp(true);
                }
                break;
            case 2:
                // Back resumes the game from the in-game menu.
                if (cmd.getCommandType() == Command.BACK) {
                    navigate(4);
                    return;
                }
                switch (menuList.getSelectedIndex()) {
                    case 0:
                        navigate(4);
                        break;
                    case 1:
                        navigate(7);
                        break;
                    case 2:
                        navigate(6);
                        break;
                    case 3:
                        navigate(3);
                        break;
                    case 4:
                        navigate(18);
                        break;
                    case 5:
                        destroyApp(true);
                }
                break;
            case 3:
                // navigate copies the list's choices into options before the save reads them
                navigate(5);
                runAndWait(1);
                break;
            case 7:
                switch (cmd.getPriority()) {
                    case 2:
                        navigate(10);
                        break;
                    case 99:
                        navigate(5);
                        break;
                }
                break;
            case 10:
                // Only the confirm command clears and saves the score; both commands then return
                // to the score form.
                switch (cmd.getPriority()) {
                    case 1:
                        score = 0;
                        runAndWait(1);
                }
                navigate(7);
                break;
            case 13:
                if (cmd.getCommandType() == Command.BACK) {
                    navigate(1);
                    return;
                }
                // Cleared on every pick from this menu and set only on the resume path.
                continuing = false;
                switch (menuList.getSelectedIndex()) {
                    case 0:
                        if (campaignSave[0] != 0) {
                            continuing = true;
                            // Resumes at the mission index held in the saved campaign record.
                            missionIndex = campaignSave[1];
                            navigate(4);
                            break;
                        } else {
                            navigate(14);
                            break;
                        }
                    case 1:
                        navigate(14);
                        break;
                }
                break;
            case 14:
                if (cmd.getCommandType() == Command.BACK) {
                    navigate(13);
                    return;
                }
                // Campaign missions are chosen by missionIndex alone, taken from the packed row
                // mapping of screen 14.
                missionFile = null;
                missionIndex = missionIds[menuList.getSelectedIndex()];
                navigate(4);
                break;
            case 15:
                if (cmd.getCommandType() == Command.BACK) {
                    navigate(1);
                } else {
                    // A replay loads a numbered resource: the row for mission 3 gives
                    // "mission3.hel", with missionIndex 0.
                    missionFile = "mission" + missionIds[menuList.getSelectedIndex()] + ".hel";
                    missionIndex = 0;
                    navigate(4);
                }
                break;
            case 19:
                destroyApp(true);
        }
    }

    /**
     * The splash screen runs on its own thread while the settings load on this one.
     */
    protected void startApp() {
        SplashCanvas loadingScreen = new SplashCanvas(this);
        Display.getDisplay(this).setCurrent(loadingScreen);
        new Thread(loadingScreen).start();
        loadSetup();
    }

    /**
     * Going to screen 1 also drops the game canvas; the backlight is then switched on again when
     * option 1 is set.
     */
    public void returnToMenu() {
        navigate(1);
        if (options[1]) {
            Light.setLightOn();
        }
    }

    protected void pauseApp() {
    }

    /**
     * Waits for a save in progress to finish, so notifyDestroyed never cuts a record write short.
     */
    protected void destroyApp(boolean unconditional) {
        while (busy) {
            try {
                Thread.sleep(50L);
            } catch (Exception ex) {
            }
        }
        notifyDestroyed();
    }

    /**
     * Does nothing when sound is off; otherwise stops any playing melody, then plays the cached
     * entry or one loaded from its resource, and plays nothing if loading returns null.
     */
    public void playMelody(int id) {
        if (options[0]) {
            Melody melody = melodies[id];
            Melody.stop();
            if (melody == null) {
                melody = loadMelody(id);
            }
            if (melody != null) {
                melody.play();
            }
        }
    }

    /**
     * Resource layout: a little-endian 16-bit pair count, a little-endian 16-bit tempo, then two
     * bytes per pair; a count of 3 reads 6 values. Any read error returns null.
     */
    public Melody loadMelody(int id) {
        try {
            InputStream input = Connector.openInputStream("resource:" + id + ".snd");
            DataInputStream data = new DataInputStream(input);
            int length = (data.readUnsignedByte() + (data.readUnsignedByte() << 8)) * 2;
            int[] notes = new int[length];
            int tempo = data.readUnsignedByte() + (data.readUnsignedByte() << 8);
            for (int i = 0; i < length; i++) {
                notes[i] = data.readUnsignedByte();
            }
            input.close();
            return new MelodyComposer(notes, tempo).getMelody();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The 2-byte little-endian header holds the file size including itself, so header bytes 16 and
     * 2 give 528 and 526 bytes are read. The table is kept only when one read returns them all, so
     * a short read leaves languageData as it was and the caller can fall back.
     */
    public void loadLanguage(String locale) {
        try {
            InputStream input = Connector.openInputStream("resource:" + locale + ".lng");
            byte[] header = new byte[2];
            input.read(header, 0, 2);

            int size = ((header[1] + 256) % 256 << 8 | (header[0] + 256) % 256) - 2;
            byte[] data = new byte[size];
            if (input.read(data) == size) {
                languageData = data;
            }
            input.close();
        } catch (Exception ex) {
        }
    }

    // languageData[0] is the encoding (0 = default, 1 = UTF-16LE, 2 = modified UTF-8),
    // followed by a table of little-endian string offsets
    public static String getText(int index) {
        // After the shift, string n starts at the offset in bytes 2n+3 and 2n+4 and ends at the
        // offset in bytes 2n+5 and 2n+6, so neighbouring strings share a boundary; offsets point
        // into languageData itself.
        index = 1 + index;
        int endOffset = (languageData[4 + index * 2] + 256) % 256 << 8 | (languageData[3 + index * 2] + 256) % 256;
        int startOffset = (languageData[2 + index * 2] + 256) % 256 << 8 | (languageData[1 + index * 2] + 256) % 256;

        byte[] textBytes = new byte[endOffset - startOffset];
        System.arraycopy(languageData, startOffset, textBytes, 0, textBytes.length);

        switch (languageData[0]) {
            case 0:
                // Decodes with the platform default charset.
                return new String(textBytes, 0, textBytes.length);
            case 1:
                StringBuffer buffer = new StringBuffer(textBytes.length / 2);
                // Joins each byte pair low byte first; a trailing odd byte is dropped.
                for (int i = 0; i < textBytes.length - 1; i += 2) {
                    buffer.append((char) ((textBytes[i + 1] + 256) % 256 << 8 | (textBytes[i] + 256) % 256));
                }
                return buffer.toString();
            case 2:
                // readUTF expects a 2-byte big-endian length before the data, so one is prefixed
                // to the raw string bytes.
                byte[] utfBytes = new byte[textBytes.length + 2];
                utfBytes[0] = (byte) (textBytes.length >>> 8);
                utfBytes[1] = (byte) textBytes.length;
                System.arraycopy(textBytes, 0, utfBytes, 2, textBytes.length);
                DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(utfBytes));
                try {
                    return dataStream.readUTF();
                } catch (Exception ex) {
                }
        }
        // Reached for an unknown encoding byte or when readUTF fails, so callers can get null.
        return null;
    }
}
