/*
 * Checks that the About page's key sequence toggles expert mode: pound then the 2 key, which UP
 * stands for, on the About page turns it on, and only the same whole sequence turns it off again.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AboutTest extends Game {
    @Test
    public void keySequenceOnAboutPageTogglesExpertMode() throws Exception {
        startToMenu(false);
        // Label 8 is the About entry, and its page shows as screen state 5.
        choose(8);
        waitFor("about page", () -> GameCanvas.screenState == 5);
        // FIRE after the sequence leaves the page for the menu.
        press(POUND, UP, FIRE);
        waitFor("menu", () -> GameCanvas.screenState == 0);
        assertTrue((Boolean) field("expertMode"));
        choose(5);
        // In expert mode the Levels block row holds 13 in its third byte; without it, as the end
        // of the test checks for row 3, it holds 2.
        assertEquals(13, MenuScreen.menuTable[MenuScreen.selectedBlock][2]);
        press(UP);
        // UP from the first entry wraps to the last, label 1; one more UP reaches label 34, which
        // startLevelFromMenu maps to level 12 (22 + 12).
        assertEquals(GameCanvas.menuText[1][1], selectedLabel());
        press(UP);
        assertEquals(GameCanvas.menuText[1][34], selectedLabel());
        // DOWN wraps back to label 1, and FIRE selects it to leave the submenu.
        press(DOWN, FIRE);

        // A digit outside 1, 2, 8 and 9, or a pause of over a second, drops the sequence.
        choose(8);
        waitFor("about page", () -> GameCanvas.screenState == 5);
        // 51 is the 3 key, outside the accepted digits, so expert mode stays on.
        press(POUND, 51, FIRE);
        waitFor("menu", () -> GameCanvas.screenState == 0);
        assertTrue((Boolean) field("expertMode"));
        choose(8);
        waitFor("about page", () -> GameCanvas.screenState == 5);
        press(POUND, UP);
        Thread.sleep(1100);
        press(FIRE);
        waitFor("menu", () -> GameCanvas.screenState == 0);
        assertTrue((Boolean) field("expertMode"));
        choose(8);
        waitFor("about page", () -> GameCanvas.screenState == 5);
        press(POUND, UP, FIRE);
        waitFor("menu", () -> GameCanvas.screenState == 0);
        assertFalse((Boolean) field("expertMode"));
        assertEquals(2, MenuScreen.menuTable[3][2]);
    }
}
