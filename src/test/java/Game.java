/*
 * Test helper: starts the real Launcher MIDlet once per JVM in MicroEmulator's headless host
 * (record stores in memory), hands it key events the way the host does, waits for the state the
 * game reaches, and reads the game's fields and the last painted screen.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertTrue;

abstract class Game {
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SWITCH = 48, STAR = 42, POUND = 35;

    interface Condition {
        boolean met() throws Exception;
    }

    // Starts the MIDlet and answers the boot screens: any key, then sound on (4) or off (6).
    static void startToMenu(boolean sound) throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "300", "Launcher"});
        waitFor("press-any-key screen", () -> GameCanvas.screenState == 8);
        press(FIRE);
        waitFor("sound prompt", () -> GameCanvas.screenState == 4);
        press(sound ? LEFT : RIGHT);
        waitFor("main menu", () -> GameCanvas.menuOpen && GameCanvas.screenState == 0 && MenuScreen.menuTable != null);
        Thread.sleep(300);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            hold(key, 150);
            Thread.sleep(150);
        }
    }

    static void hold(int key, long ms) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(key);
        Thread.sleep(ms);
        display.keyReleased(key);
        Thread.sleep(50);
    }

    // The host's side of the phone, where key events come in.
    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Launcher.midlet).getDisplayAccess();
    }

    static void waitFor(String what, Condition condition) throws Exception {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.met()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    // Walks the main menu to the item whose label is the given text table entry, and selects it.
    static void choose(int label) throws Exception {
        choose(GameCanvas.menuText[1][label]);
    }

    static void choose(String text) throws Exception {
        for (int i = 0; i < 40 && !selectedLabel().equals(text); i++) {
            press(DOWN);
        }
        assertTrue(selectedLabel().equals(text));
        press(FIRE);
    }

    // Opens the pause menu with # and chooses the item with the given label of its text row.
    static void pauseMenu(int label) throws Exception {
        press(POUND);
        waitFor("pause menu", () -> GameCanvas.dialogOpen && MenuScreen.noBackground && MenuScreen.menuTable != null);
        Thread.sleep(200);
        choose(GameCanvas.menuText[2][label]);
    }

    static String selectedLabel() throws Exception {
        byte[][] table = MenuScreen.menuTable;
        byte target = table[MenuScreen.selectedBlock][MenuScreen.selectedItem + 4];
        byte label = table[target][0] == 2 ? table[target][table[target][2] + 4] : table[target][1];
        return MenuScreen.labels[label];
    }

    static Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int intField(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    static void setField(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int[][] objects() throws Exception {
        return (int[][]) field("objects");
    }

    // Starts a level from the main menu's level list (Levels, then the level's entry).
    static void startLevelFromMenu(int level) throws Exception {
        choose(5);
        choose(level <= 8 ? 16 + level : 22 + level);
        waitFor("level " + level, () -> GameCanvas.screenState == 1 && !GameCanvas.menuOpen && GameCanvas.currentLevel == level);
        Thread.sleep(500);
    }

    // Walks the active hero, in taps of a quarter second, until its centre passes x.
    static void walkTo(int x) throws Exception {
        int[] o = objects()[intField("activePlayer")];
        int key = x > o[3] ? RIGHT : LEFT;
        long end = System.currentTimeMillis() + 60000;
        while (key == RIGHT ? o[3] < x : o[3] > x) {
            assertTrue("walking to x " + x + ", stopped at " + o[3], System.currentTimeMillis() < end);
            hold(key, 250);
        }
        Thread.sleep(200);
    }

    // Sets expert mode through the About page's key sequence, so that every level is listed.
    static void listAllLevels() throws Exception {
        choose(8);
        waitFor("about page", () -> GameCanvas.screenState == 5);
        press(POUND, UP, FIRE);
        waitFor("main menu", () -> GameCanvas.screenState == 0);
    }

    // Starts a level from the main menu, leaving a running level through the pause menu first.
    static void level(int n) throws Exception {
        if (!GameCanvas.menuOpen) {
            pauseMenu(6);
            waitFor("main menu", () -> GameCanvas.menuOpen && GameCanvas.screenState == 0 && !MenuScreen.noBackground);
            Thread.sleep(200);
        }
        startLevelFromMenu(n);
    }

    // Moves an object by a pixel offset, as moveObject does; call it while the game is paused.
    static void move(int slot, int dx, int dy) throws Exception {
        int[] o = objects()[slot];
        int[] b = ((int[][]) field("objectBounds"))[slot];
        o[3] += dx;
        o[4] += dy;
        o[1] = o[3] / 24;
        o[2] = o[4] / 24;
        for (int i = 0; i < 6; i += 2) {
            b[i] += dx;
            b[i + 1] += dy;
        }
    }

    // Pauses, moves an object so that its centre x and bottom y are the given ones, and resumes.
    static void moveTo(int slot, int x, int y) throws Exception {
        int[] o = objects()[slot];
        press(STAR);
        move(slot, x - o[3], y - o[4]);
        press(STAR);
    }

    static int slotOf(int type) throws Exception {
        int[][] o = objects();
        for (int i = 0; i < o.length && o[i] != null; i++) {
            if (o[i][0] == type) {
                return i;
            }
        }
        return -1;
    }

    static void tap(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            hold(key, 40);
            Thread.sleep(120);
        }
    }

    static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    // The screen as the host last painted it.
    static BufferedImage screen() throws Exception {
        Field f = DeviceFactory.getDevice().getDeviceDisplay().getClass().getDeclaredField("context");
        f.setAccessible(true);
        DisplayComponent component = ((EmulatorContext) f.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent();
        return (BufferedImage) ((J2SEMutableImage) component.getDisplayImage()).getImage();
    }
}
