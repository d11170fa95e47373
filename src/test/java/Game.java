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
        DisplayAccess display = MIDletBridge.getMIDletAccess(Launcher.midlet).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(ms);
        display.keyReleased(key);
        Thread.sleep(50);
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
        for (int i = 0; i < 40 && !selectedLabel().equals(GameCanvas.menuText[1][label]); i++) {
            press(DOWN);
        }
        assertTrue(selectedLabel().equals(GameCanvas.menuText[1][label]));
        press(FIRE);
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
        for (int i = 1; i < level; i++) {
            press(DOWN);
        }
        press(FIRE);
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
