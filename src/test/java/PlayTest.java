/*
 * Plays level 1 with sound off, checking walking, jumping, the shot count, the second hero's
 * strike and switching heroes; the waits re-read the objects() table, so they rely on it changing
 * in place.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayTest extends Game {
    @Test
    public void heroesWalkJumpShootStrikeAndSwitch() throws Exception {
        startToMenu(false);
        startLevelFromMenu(1);
        int[][] o = objects();
        int floor = o[0][4];
        walkTo(300);
        assertEquals(1, intField("shotCount"));
        assertTrue(intField("cameraX") > 200);
        press(UP);
        // After UP, column 4 must fall more than 20 below the floor value, so a smaller value is
        // higher.
        assertTrue(o[0][4] < floor - 20);
        waitFor("landing", () -> o[0][4] == floor && o[0][14] == 0);
        // Fire held through the wind-up spends one shot, and the last shot leaves none.
        setField("shotCount", 2);
        hold(FIRE, 200);
        waitFor("the shot", () -> intField("missileCount") == 1);
        assertEquals(1, intField("shotCount"));
        Thread.sleep(500);
        press(FIRE);
        waitFor("the second shot", () -> intField("shotCount") == 0 && o[0][5] != 10);
        press(FIRE);
        assertTrue(o[0][5] != 10);

        press(SWITCH);
        assertEquals(1, intField("activePlayer"));
        // The camera settles 48 to the left of the second hero's column 3.
        waitFor("the camera on the second hero", () -> intField("cameraX") == o[1][3] - 48);
        press(FIRE);
        assertEquals(7, o[1][5]);
        walkTo(150);
        assertTrue(o[0][3] >= 300);
    }
}
