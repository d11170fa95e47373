/*
 * Drives each pause-menu item from level 1: label 0 resumes, pound also closes the menu with the
 * hero where it stood, label 5 restarts the level, label 6 saves level 1 to CONT and OPT and
 * returns to the main menu, and label 7 ends the MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class PauseMenuTest extends Game {
    @Test
    public void pauseMenuResumesRestartsLeavesAndExits() throws Exception {
        startToMenu(false);
        startLevelFromMenu(1);
        walkTo(150);
        pauseMenu(0);
        waitFor("the game", () -> !GameCanvas.dialogOpen && GameCanvas.screenState == 1);
        press(POUND);
        waitFor("pause menu", () -> GameCanvas.dialogOpen && MenuScreen.noBackground);
        Thread.sleep(200);
        press(POUND);
        waitFor("the game", () -> !GameCanvas.dialogOpen && GameCanvas.screenState == 1);
        assertFalse(objects()[0][3] < 150);
        pauseMenu(5);
        // A centre x below 100, after the walk to 150, shows the hero back at the start.
        waitFor("the restarted level", () -> !GameCanvas.dialogOpen && objects()[0][3] < 100);

        pauseMenu(6);
        waitFor("main menu", () -> GameCanvas.menuOpen && GameCanvas.screenState == 0 && !MenuScreen.noBackground);
        assertEquals(1, record("CONT")[0]);
        assertEquals(1, record("OPT")[5]);
        Thread.sleep(200);
        startLevelFromMenu(1);
        pauseMenu(7);
        waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != Launcher.midlet);
    }
}
