/*
 * Starts level 12, the last listed one, and kills the first hero by calling the private
 * damageTarget with 200 damage; FIRE on the lost overlay restarts the level at full health. Both
 * heroes are then moved onto the exits with both counters at zero, which wins the game with result
 * 2, and FIRE on that overlay returns to the main menu, from where Continue starts level 12 again.
 */
import java.lang.reflect.Method;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LevelEndTest extends Game {
    @Test
    public void deathRestartsAndTheLastWinReturnsToTheMenu() throws Exception {
        startToMenu(false);
        listAllLevels();
        startLevelFromMenu(12);
        int[][] o = objects();
        press(STAR);
        Method damage = GameCanvas.class.getDeclaredMethod("damageTarget", int.class, int.class);
        damage.setAccessible(true);
        damage.invoke(null, 0, 200);
        press(STAR);
        waitFor("the lost text", () -> intField("stageResult") == 3);
        // FIRE is pressed only once stageDone has cleared and the overlay is up.
        waitFor("the overlay", () -> !(Boolean) field("stageDone"));
        press(FIRE);
        waitFor("the restart", () -> intField("stageResult") == 0 && GameCanvas.screenState == 1);
        int[][] again = objects();
        assertEquals(100, again[0][11]);
        assertEquals(12, GameCanvas.currentLevel);

        // Both heroes on the exits with both counters at zero win the last level.
        press(STAR);
        setField("remainingCoins", 0);
        setField("remainingEnemies", 0);
        // The offsets are taken from the restarted level's rows, so the heroes land on its exits.
        move(0, objects()[slotOf(54)][3] - again[0][3], 0);
        move(1, objects()[slotOf(16)][3] - again[1][3], 0);
        press(STAR);
        waitFor("the game-won text", () -> intField("stageResult") == 2);
        waitFor("the overlay", () -> !(Boolean) field("stageDone"));
        press(FIRE);
        waitFor("main menu", () -> GameCanvas.menuOpen && GameCanvas.screenState == 0 && MenuScreen.menuTable != null);
        Thread.sleep(300);
        choose(4);
        waitFor("level 12 again", () -> GameCanvas.screenState == 1 && !GameCanvas.menuOpen);
        assertEquals(12, GameCanvas.currentLevel);
        // A centre x under 100 shows the hero back near the level's start rather than on an exit.
        assertTrue(objects()[0][3] < 100);
    }
}
