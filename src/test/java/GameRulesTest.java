/*
 * Plays levels 1 to 3 and checks each rule by reading or setting GameCanvas fields through
 * reflection. Object rows are int arrays: index 0 is the type (-1 once removed), 3 the centre x
 * and 4 the bottom y in pixels, and 11 the health; tiles are 24 pixels. All tests share one
 * MIDlet, so each starts its level through level(), which leaves a running level first.
 */
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Rules of the first world's levels: landing and slopes, pickups, blocks, enemies, the level end.
public class GameRulesTest extends Game {
    /**
     * Expert mode lists the levels past the unlocked one, which level(2) and level(3) need.
     */
    @BeforeClass
    public static void start() throws Exception {
        startToMenu(false);
        listAllLevels();
    }

    @Test
    public void heroesStandOnTheMoundsSlopes() throws Exception {
        level(3);
        int[] o = objects()[0];
        walkTo(270);
        // Taps right one at a time until the centre reaches column 15 (x 360), checking the height
        // after each tap.
        while (o[3] < 15 * 24) {
            tap(RIGHT, 1);
            int column = o[3] / 24, offset = o[3] % 24;
            // The floor puts the bottom at 228; the mound rises over the second half of column 12,
            // is flat at 217 over column 13, and falls over the first half of column 14. At x 306,
            // column 12 offset 18 gives height 6 and y 222.
            int height = column == 12 ? (offset <= 12 ? 12 : 24 - offset) : column == 13 ? 1 : column == 14 ? (offset >= 12 ? 12 : offset) : 12;
            assertEquals("at x " + o[3], 9 * 24 + height, o[4]);
        }
    }

    @Test
    public void heroesClimbLaddersUpAndDown() throws Exception {
        level(2);
        int[] o = objects()[0];
        moveTo(0, 15 * 24 + 8, o[4]);
        // At 8 pixels into column 15, holding UP climbs until the bottom reaches 132, the top of
        // row 5.
        for (int i = 0; i < 20 && o[4] != 5 * 24 + 12; i++) {
            hold(UP, 300);
        }
        assertEquals(5 * 24 + 12, o[4]);
        walkTo(20 * 24 + 12);
        // Both items on the platform are taken; the one on the floor behind remains.
        assertEquals(1, intField("remainingCoins"));
        assertEquals(0, intField("remainingEnemies"));
        walkTo(15 * 24 + 16);
        for (int i = 0; i < 20 && o[4] != 9 * 24 + 12; i++) {
            hold(DOWN, 300);
        }
        assertEquals(9 * 24 + 12, o[4]);
        // Up in the map's top row and down below its bottom row find no ladder and go on.
        holdAt(UP, 1, "the fall from the top row", () -> o[4] > 24 && o[14] == 0 && o[15] == 0);
        // A bottom one pixel below the map's last row starts a fall out of it, which ends the
        // level with result 3, the lost result.
        holdAt(DOWN, intField("mapHeight") * 24 + 1, "the fall out of the map", () -> intField("stageResult") == 3);
        press(FIRE);
        // FIRE on the lost result restarts the level, with the hero back on the floor at 228.
        waitFor("the level again", () -> intField("stageResult") == 0 && GameCanvas.screenState == 1 && objects()[0][4] == 9 * 24 + 12);
    }

    // Places the first hero at bottom y while paused, and holds the key from the first frame after
    // until the condition is met.
    private static void holdAt(int key, int y, String what, Condition condition) throws Exception {
        DisplayAccess display = display();
        press(STAR);
        move(0, 0, y - objects()[0][4]);
        // STAR is pressed by hand here because press() sleeps after each key, and frames would
        // pass before the held key went down.
        display.keyPressed(STAR);
        display.keyReleased(STAR);
        waitFor("the game to resume", () -> !(Boolean) field("paused"));
        display.keyPressed(key);
        waitFor(what, condition);
        display.keyReleased(key);
    }

    @Test
    public void onlyTheFirstHeroCollectsAndHealthIsCapped() throws Exception {
        level(1);
        int[][] o = objects();
        int ammo = slotOf(11), coin = slotOf(13);
        // SWITCH hands control to the second hero; walking it over the ammo and coin at column 9
        // takes neither.
        press(SWITCH);
        walkTo(9 * 24);
        assertEquals(0, intField("shotCount"));
        assertEquals(11, o[ammo][0]);
        assertEquals(3, intField("remainingCoins"));
        press(SWITCH);
        walkTo(9 * 24);
        assertEquals(1, intField("shotCount"));
        assertEquals(-1, o[ammo][0]);
        assertEquals(2, intField("remainingCoins"));
        // The taken coin's field 5 becomes 1, and walking back over its place leaves the counter
        // at 2.
        assertEquals(1, o[coin][5]);
        walkTo(4 * 24);
        walkTo(7 * 24);
        assertEquals(2, intField("remainingCoins"));
        press(STAR);
        // As with move(), the row is written only while the game is paused.
        o[0][11] = 70;
        press(STAR);
        walkTo(11 * 24);
        // Health set to 70 ends at 100 after the pickup near column 11, and no type-14 object
        // remains.
        assertEquals(100, o[0][11]);
        assertEquals(-1, slotOf(14));
    }

    @Test
    public void blocksArePushedBrokenShotAndTimed() throws Exception {
        level(2);
        int[][] o = objects();
        int crate = slotOf(9), pushable = slotOf(10), timed = slotOf(17);
        // The second hero breaks the crate (type 9) by facing right and firing until the crate's
        // row reads -1.
        press(SWITCH);
        walkTo(8 * 24);
        for (int i = 0; i < 20 && o[crate][0] == 9; i++) {
            hold(RIGHT, 100);
            press(FIRE);
            Thread.sleep(400);
        }
        assertEquals(-1, o[crate][0]);
        press(SWITCH);
        walkTo(30 * 24 + 12);
        press(UP);
        // The hero stands on the timed platform (type 17) when its bottom equals the platform's
        // bottom less the platform's field 8.
        waitFor("standing on the timed platform", () -> o[0][4] == o[timed][4] - o[timed][8]);
        waitFor("the timed platform to go", () -> o[timed][0] == -1, 8000);
        waitFor("the fall to the floor", () -> o[0][4] == 9 * 24 + 12);
        int x = o[pushable][3];
        walkTo(35 * 24);
        // Walking on to column 35 pushes the type-10 block more than one tile right.
        assertTrue(o[pushable][3] > x + 24);

        level(3);
        int[][] p = objects();
        int target = slotOf(27);
        walkTo(15 * 24);
        // Walking to column 15 of level 3 leaves two shots, and one shot sets off the explosion
        // that removes the type-27 target.
        assertEquals(2, intField("shotCount"));
        press(FIRE);
        waitFor("the explosion", () -> (Boolean) field("explosionActive"));
        waitFor("the target to go", () -> p[target][0] == -1);
    }

    @Test
    public void enemiesPatrolFightBackAndDie() throws Exception {
        level(1);
        int[][] o = objects();
        int[] enemy = o[2];
        boolean left = false, right = false;
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            // Over four seconds the enemy in slot 2 stays within 5 columns of column 24 and faces
            // both ways, field 6 reading 1 and 0.
            assertTrue(Math.abs(enemy[1] - 24) <= 5);
            left |= enemy[6] == 1;
            right |= enemy[6] == 0;
        }
        assertTrue(left && right);
        press(SWITCH);
        walkTo(enemy[3]);
        // The second hero keeps within 10 pixels of the enemy and fires until the enemy's field 5
        // reads 11; its health below 100 afterwards shows the enemy hit back.
        for (int i = 0; i < 40 && enemy[5] != 11; i++) {
            if (Math.abs(o[1][3] - enemy[3]) > 10) {
                walkTo(enemy[3]);
            }
            press(FIRE);
            Thread.sleep(300);
        }
        assertEquals(11, enemy[5]);
        waitFor("the enemy to go", () -> enemy[0] == -1);
        assertTrue(o[1][11] < 100);
    }

    @Test
    public void levelEndsOnlyWithBothHeroesOnExitsAndNothingLeft() throws Exception {
        level(1);
        int[][] o = objects();
        // Exit x positions are read from the type-54 and type-16 objects, the first for hero 0 and
        // the second for hero 1.
        int exitA = o[slotOf(54)][3], exitB = o[slotOf(16)][3];
        moveTo(0, exitA, o[0][4]);
        Thread.sleep(500);
        assertEquals(0, intField("stageResult"));
        moveTo(1, exitB, o[1][4]);
        Thread.sleep(500);
        // Both heroes on their exits still do not win while coins or enemies remain.
        assertEquals(0, intField("stageResult"));
        press(STAR);
        setField("remainingCoins", 0);
        setField("remainingEnemies", 0);
        // With both counters at zero, taking hero 1 off its exit by 200 pixels still gives no win
        // until it steps back on.
        move(1, -200, 0);
        press(STAR);
        Thread.sleep(500);
        assertEquals(0, intField("stageResult"));
        moveTo(1, exitB, o[1][4]);
        waitFor("the win", () -> intField("stageResult") == 1);
    }
}
