/*
 * Calls MenuScreen's text routines directly once the MIDlet has reached the main menu: the parsing
 * of resource kv into key-value rows, wrapping to a width, and the scrolling view's end of
 * auto-scroll and its scrollbar.
 */
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class MenuRulesTest extends Game {
    @BeforeClass
    public static void start() throws Exception {
        startToMenu(false);
    }

    @Test
    public void keyValueLinesSplitOnEqualsAndEndAtCarriageReturns() {
        String[][] rows = MenuScreen.parseKeyValues("kv", -1);
        assertEquals(3, rows.length);
        assertArrayEquals(new String[] {"key", "value"}, rows[0]);
        assertArrayEquals(new String[] {null, "b", null, null}, rows[1]);
        assertArrayEquals(new String[] {"\u0410\u044f", "z"}, rows[2]);
    }

    @Test
    public void textWrapsAtTheLastBreakThatFits() {
        int pad = MenuScreen.measureText("P");
        // The width is that of AB CD with the width of P on each side plus 1, so the whole text
        // does not fit on one row and breaks at the space before EF: row 1 holds AB CD and row 2
        // holds EF.
        MenuScreen.setupLayout("AB CD EF", -1, 0, 0, MenuScreen.measureText("AB CD") + 2 * pad + 1, 200, false, true, 0, 0, 0, null, null, false);
        assertEquals("AB CD", row(1));
        assertEquals("EF", row(2));
        assertEquals(2, MenuScreen.rowCount);
    }

    @Test
    public void shortTextsEndAutoScrollingAndDrawTheirScrollbar() throws Exception {
        MenuScreen.setupLayout("AB", -1, 0, 0, 120, 200, true, true, 0, 0, 0, null, null, false);
        // runLoop runs on a daemon thread so that a loop which never ends cannot keep the JVM
        // alive; with a text that fits, it must end within 5 seconds.
        Thread scroll = new Thread(() -> MenuScreen.runLoop(true));
        scroll.setDaemon(true);
        scroll.start();
        scroll.join(5000);
        assertFalse(scroll.isAlive());
        // A text one line shorter than the view leaves the scrollbar nothing to scroll.
        int view = MenuScreen.lineRows[0][0] + MenuScreen.lineHeight;
        MenuScreen.setupLayout("AB", -1, 0, 0, 120, view + 32, true, true, 0, 0, 0, null, null, false);
        // The text is drawn onto an off-screen 240 by 300 image and must return without an
        // exception.
        MenuScreen.drawScrollingText(Image.createImage(240, 300).getGraphics());
    }

    private static String row(int r) {
        int[] row = MenuScreen.lineRows[r];
        // Entries 1 and 2 of a row are the first and last indices into MenuScreen.chars, both
        // inclusive; trim drops the blanks around the row's text.
        return new String(MenuScreen.chars, row[1], row[2] - row[1] + 1).trim();
    }
}
