import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.microemu.MIDletBridge;

/**
 * Runs the MIDlet in MicroEmulator's headless mode and drives it as the emulator does: commands
 * through commandAction and keys through the screen's keyPressed.
 */
public abstract class MidletTestCase {
    static String web;
    Game game;

    /** The address of a test page under the PHP gate stand-in, which is started on first use. */
    static String url(String page) throws java.io.IOException {
        if (web == null)
            web = "http://localhost:" + Gate.start(0, "src/test/resources/web").getAddress().getPort() + "/";
        return web + page;
    }

    /** Points the MIDlet at the gate stand-in and opens a test page through it. */
    void open(String page) throws java.io.IOException {
        game.phpgate = url("base.php?");
        game.navigate(url(page));
    }

    /** Starts a new emulator with the MIDlet and returns the running Game. */
    static Game startMidlet() {
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Game"});
        return (Game) MIDletBridge.getCurrentMIDlet();
    }

    @Before
    public void useRunningMidlet() {
        game = MIDletBridge.getCurrentMIDlet() instanceof Game ? (Game) MIDletBridge.getCurrentMIDlet() : startMidlet();
    }

    void command(Command c) {
        game.commandAction(c, game.screen);
    }

    void key(int gameAction) {
        game.screen.keyPressed(game.screen.getKeyCode(gameAction));
    }

    String text() {
        return game.pages[game.pageIndex].text;
    }

    /** The text that link j of the current page covers. */
    String link(int j) {
        Page p = game.pages[game.pageIndex];
        return p.text.substring(p.linkStart[j], p.linkStart[j] + p.linkLength[j]);
    }
}
