/*
 * Starts with sound on and walks the Options submenu (label 6). FIRE on the sound item turns sound
 * off, changes its label to 12 and stops the player, and a second FIRE starts it again. The
 * vibration item toggles its flag and writes it to byte 2 of OPT at once, and loadSettings then
 * reads the saved choice back.
 */
import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OptionsTest extends Game {
    @Test
    public void soundStopsAndStartsAndVibrationIsSaved() throws Exception {
        startToMenu(true);
        choose(6);
        assertEquals(GameCanvas.menuText[1][11], selectedLabel());
        press(FIRE);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(GameCanvas.menuText[1][12], selectedLabel());
        assertTrue(Sound.player.getState() != Player.STARTED);
        press(FIRE);
        assertTrue(GameCanvas.soundEnabled);
        assertEquals(Player.STARTED, Sound.player.getState());

        press(DOWN);
        assertEquals(GameCanvas.menuText[1][13], selectedLabel());
        press(FIRE);
        assertFalse(GameCanvas.vibrationEnabled);
        // OPT holds, in write order, background, option 2, vibration, unlocked level, level.
        assertEquals(0, record("OPT")[2]);
        press(FIRE);
        assertTrue(GameCanvas.vibrationEnabled);
        assertEquals(1, record("OPT")[2]);
        // A third FIRE turns vibration off again, and that is the value loadSettings must restore
        // below.
        press(FIRE);

        // The start reads the choice back from the record.
        GameCanvas.vibrationEnabled = true;
        Method load = GameCanvas.class.getDeclaredMethod("loadSettings", byte.class);
        load.setAccessible(true);
        load.invoke(null, (byte) 0);
        assertFalse(GameCanvas.vibrationEnabled);
        // The same call also sets backgroundType to 2 and currentLevel to 1.
        assertEquals(2, GameCanvas.backgroundType);
        assertEquals(1, GameCanvas.currentLevel);
    }
}
