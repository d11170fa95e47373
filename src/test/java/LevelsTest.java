/*
 * Plays level 1 to its end without expert mode: the first hero jumps onto the platform at column
 * 16 and walks on to column 36, the second hero follows to just short of it, and the win unlocks
 * level 2, which is saved as byte 3 of OPT.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LevelsTest extends Game {
    @Test
    public void winningTheFirstLevelUnlocksTheSecond() throws Exception {
        startToMenu(false);
        startLevelFromMenu(1);
        int[][] o = objects();
        walkTo(16 * 24 + 12);
        press(UP);
        waitFor("landing on the platform", () -> o[0][4] == 7 * 24 + 12);
        walkTo(36 * 24 + 12);
        press(SWITCH);
        walkTo(36 * 24 - 10);
        waitFor("the won text", () -> intField("stageResult") == 1);
        waitFor("the overlay", () -> !(Boolean) field("stageDone"));
        press(FIRE);
        waitFor("level 2", () -> GameCanvas.currentLevel == 2 && GameCanvas.screenState == 1 && intField("stageResult") == 0);
        assertEquals(2, intField("unlockedLevel"));
        assertEquals(2, record("OPT")[3]);
    }
}
