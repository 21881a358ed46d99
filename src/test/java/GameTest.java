/*
 * Drives the running MIDlet through its commands and checks the first help screen, switching from
 * favorites back to help, font cycling with rewrapping, and exit. All tests share the one emulator
 * MIDlet that the base class picks up before each test; startShowsHelpPage starts a new one to see
 * the opening screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest extends MidletTestCase {
    @Test
    public void startShowsHelpPage() {
        game = startMidlet();
        assertTrue(text().startsWith("- Помощь -"));
        assertTrue(text().indexOf("Клавиши") > 0);
        assertEquals("___help", game.history[0]);
    }

    @Test
    public void helpCommandShowsHelpAfterAnotherView() {
        command(game.favoritesCommand);
        assertTrue(text().startsWith("- Закладки -"));
        command(game.helpCommand);
        assertTrue(text().startsWith("- Помощь -"));
    }

    @Test
    public void fontCyclesSizesAndRewrapsPage() {
        command(game.helpCommand);
        // Copy the small-font table so the later comparisons don't depend on whether rewrapping
        // writes into this same array.
        int[] small = (int[]) game.pages[0].lineStarts.clone();
        command(game.fontCommand);
        assertEquals(Font.SIZE_MEDIUM, game.font.getSize());
        command(game.fontCommand);
        assertEquals(Font.SIZE_LARGE, game.font.getSize());
        assertFalse(java.util.Arrays.equals(small, game.pages[0].lineStarts));
        int last = 0;
        while (game.pages[0].lineStarts[last + 1] != 0) last++;
        assertEquals("the help fits in lineStarts at the large font", text().length(), game.pages[0].lineStarts[last]);
        command(game.fontCommand);
        assertEquals(Font.SIZE_SMALL, game.font.getSize());
        assertArrayEquals(small, game.pages[0].lineStarts);
    }

    @Test
    public void exitEndsMidlet() {
        command(game.exitCommand);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
