/*
 * Boots to the menu once for the whole class and lists all levels; each test then loads its own
 * level, finds objects by type with slotOf, places heroes with moveTo and reads their live rows.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Rules of the second and third worlds: key and door, switches, shooting enemies, moving platforms.
public class WorldRulesTest extends Game {
    @BeforeClass
    public static void start() throws Exception {
        startToMenu(false);
        listAllLevels();
    }

    @Test
    public void aLockedDoorStopsHeroesUntilItsKeyIsTaken() throws Exception {
        level(5);
        int[][] o = objects();
        int door = slotOf(18), key = slotOf(19);
        // The hero starts at x 408 and, after 1.5 s held right, must still be left of the door.
        moveTo(0, 17 * 24, o[0][4]);
        hold(RIGHT, 1500);
        assertTrue(o[0][3] < o[door][3]);
        walkTo(10 * 24 + 12);
        press(UP);
        waitFor("the key", () -> o[key][0] == -1);
        walkTo(o[door][3] + 48);
        // After walking 48 past the door, its column 5 must read 1.
        assertEquals(1, o[door][5]);
    }

    @Test
    public void eachSwitchTogglesItsOwnObjectInFileOrder() throws Exception {
        level(6);
        int[][] o = objects();
        int wall = slotOf(25), ledge = slotOf(23);
        moveTo(0, 16 * 24, o[0][4]);
        hold(RIGHT, 1500);
        assertTrue(o[0][3] < o[wall][3]);
        // The switch at x 204 sets the wall's column 5 to 1 and leaves the ledge at 0.
        walkTo(8 * 24 + 12);
        press(FIRE);
        assertEquals(1, o[wall][5]);
        assertEquals(0, o[ledge][5]);
        walkTo(22 * 24 + 12);
        press(FIRE);
        assertEquals(1, o[ledge][5]);
        assertEquals(1, o[wall][5]);
        press(SWITCH);
        walkTo(8 * 24 + 12);
        press(FIRE);
        assertEquals(1, o[wall][5]);
    }

    @Test
    public void shootingEnemiesTurnToTheHeroAndFire() throws Exception {
        level(10);
        int[][] o = objects();
        int[] enemy = o[slotOf(4)];
        walkTo(enemy[3] - 150);
        // Column 11, which the next test reads as hp, falls below 100 once the enemy's shot lands.
        waitFor("the shot to hit", () -> o[0][11] < 100);
        assertEquals(1, enemy[6]);
        moveTo(0, enemy[3] + 100, o[0][4]);
        waitFor("the enemy to turn", () -> enemy[6] == 0);
    }

    @Test
    public void theSecondHerosShotsWoundTypeSevenEnemies() throws Exception {
        level(12);
        int[] enemy = objects()[slotOf(7)];
        int hp = enemy[11];
        press(SWITCH);
        // Up to six tries place the second hero 100 left of the enemy, face right and fire,
        // stopping as soon as hp changes.
        for (int i = 0; i < 6 && enemy[11] == hp; i++) {
            moveTo(1, enemy[3] - 100, enemy[4]);
            press(RIGHT, FIRE);
            Thread.sleep(300);
        }
        assertTrue(enemy[11] < hp);
    }

    @Test
    public void platformsMoveAlongTheirPathsAndCarryTheHero() throws Exception {
        level(9);
        int[][] o = objects();
        int[] low = o[slotOf(26)], high = o[slotOf(26) + 1];
        int min = low[4], max = low[4];
        boolean up = false, down = false;
        // Sixty samples 93 ms apart: the lower platform keeps x 24, stays between 139 and 245
        // vertically, and must move both ways.
        for (int i = 0, last = low[4]; i < 60; i++, last = low[4]) {
            Thread.sleep(93);
            assertEquals(24, low[3]);
            assertTrue(low[4] >= 6 * 24 - 5 && low[4] <= 10 * 24 + 5);
            up |= low[4] < last;
            down |= low[4] > last;
        }
        assertTrue(up && down);
        // The hero starts 10 above high[4] minus high[8] and must ride within 36 of that value.
        moveTo(0, high[3], high[4] - high[8] - 10);
        int start = o[0][4];
        for (int i = 0; i < 20; i++) {
            Thread.sleep(150);
            assertTrue(Math.abs(o[0][4] - (high[4] - high[8])) <= 36);
        }
        assertTrue(Math.abs(o[0][4] - start) > 30);
    }
}
