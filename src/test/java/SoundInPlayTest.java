import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SoundInPlayTest extends Game {
    @Test
    public void attackEndsPlayTheirTracks() throws Exception {
        startToMenu(true);
        listAllLevels();
        startLevelFromMenu(1);
        press(SWITCH, FIRE);
        waitFor("track 1 after the strike", () -> Sound.track == 1);
        assertEquals(Player.STARTED, Sound.player.getState());
        level(9);
        press(SWITCH, FIRE);
        waitFor("track 0 after the shot", () -> Sound.track == 0);
    }
}
