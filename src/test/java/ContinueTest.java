/*
 * Checks that Continue (label 4) starts the level that was left through the pause menu, and that
 * leaving saves that level in CONT and OPT.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ContinueTest extends Game {
    @Test
    public void continueStartsTheLevelThatWasLeft() throws Exception {
        startToMenu(false);
        listAllLevels();
        startLevelFromMenu(3);
        pauseMenu(6);
        waitFor("main menu", () -> GameCanvas.menuOpen && GameCanvas.screenState == 0 && !MenuScreen.noBackground);
        // CONT and OPT are what a restarted program reads back.
        assertEquals(3, record("CONT")[0]);
        assertEquals(3, record("OPT")[5]);
        // Overwriting currentLevel means a result of 3 cannot come from this field.
        GameCanvas.currentLevel = 1;
        Thread.sleep(200);
        choose(4);
        waitFor("level 3", () -> GameCanvas.screenState == 1 && !GameCanvas.menuOpen);
        assertEquals(3, GameCanvas.currentLevel);
    }
}
