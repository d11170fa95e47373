/*
 * Boots to the menu with sound on and checks that the label menuText[1][3] is selected and that
 * the menu track is playing.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends Game {
    @Test
    public void bootScreensLeadToTheMenuWithItsMusic() throws Exception {
        startToMenu(true);
        assertTrue(GameCanvas.soundEnabled);
        assertEquals(GameCanvas.menuText[1][3], selectedLabel());
        assertEquals(GameCanvas.menuSound, Sound.track);
        assertEquals(javax.microedition.media.Player.STARTED, Sound.player.getState());
    }
}
