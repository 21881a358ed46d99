/*
 * Browses pages through the gate server from Gate.start: most tests set phpgate to base.php? on
 * it, open files from src/test/resources/web, and check the text, link offsets, selection and
 * scrolling, history, parameter links, multi-page documents, favorites and the font-coding toggle.
 * Keys go through the screen's keyPressed and commands through commandAction, as the emulator
 * sends them. The MIDlet stays running between tests, so state left by one test is seen by the
 * next.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The browsing jobs through the PHP gate stand-in. */
public class GateTest extends MidletTestCase {
    @Test
    public void phpGateCommandSetsAndSavesGate() throws Exception {
        command(game.phpGateCommand);
        // The phpGate command fills the shared text box; OK sent with the text box as the
        // displayable confirms the entry.
        game.textBox.setString(url("base.php"));
        game.commandAction(game.okCommand, game.textBox);
        assertEquals(url("base.php"), game.phpgate);
        // The gate is kept as record 1 of the "base" store in writeUTF form, which readUTF reads
        // back here.
        RecordStore rs = RecordStore.openRecordStore("base", false);
        assertEquals(url("base.php"), new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readUTF());
        rs.closeRecordStore();
        // Clearing the field and calling startApp again shows the gate is read back from the
        // store.
        game.phpgate = "";
        game.startApp();
        assertEquals(url("base.php"), game.phpgate);
        game.navigate(url("page2.html"));
        assertTrue(text().startsWith("- Second page -\nHome"));
    }

    @Test
    public void openUrlLoadsPageAndPrefillsSelectedLink() throws Exception {
        // With the trailing "?", the page address becomes the query that Gate.gate URL-decodes and
        // fetches.
        game.phpgate = url("base.php?");
        command(game.openUrlCommand);
        game.textBox.setString(url("index.html"));
        game.commandAction(game.okCommand, game.textBox);
        assertTrue(text().startsWith("- Demo site -\nWelcome to the demo.\n"));
        assertEquals("Plain text", link(0));
        assertEquals("Far link", link(3));
        // linkUrls keep the href as written; the prefill checked below shows it resolved against
        // the server.
        assertEquals("/page2.html", game.pages[0].linkUrls[1]);
        key(Canvas.DOWN);
        command(game.openUrlCommand);
        assertEquals(url("page2.html"), game.textBox.getString());
        open("cyr.html");
        // Two DOWN presses from the first link select link 2, the relative link labelled "one".
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        command(game.openUrlCommand);
        assertEquals(url("1"), game.textBox.getString());
    }

    @Test
    public void plainAndUnreachablePages() throws Exception {
        open("plain.txt");
        // A text/plain page arrives as its text alone, with no title line, and the gate turns CRLF
        // into LF.
        assertEquals("Простой текст\nsecond line\n", text());
        // The file server answers 404, the gate's fetch then throws and the gate replies 502, so
        // the MIDlet shows its error text with the address.
        open("missing.html");
        assertTrue(text().startsWith("Ошибка загрузки\n"));
        assertTrue(text().indexOf("missing.html") > 0);
    }

    @Test
    public void arrowKeysMoveSelectionAndScroll() throws Exception {
        open("index.html");
        Page p = game.pages[0];
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        assertEquals(2, p.selectedLink);
        assertEquals(0, p.firstLine);
        // Link 3 lies below the first screen, so DOWN scrolls first and only selects it once it
        // fits; the cap of 20 presses ends the loop if it never does.
        for (int n = 0; n < 20 && p.selectedLink == 2; n++) key(Canvas.DOWN);
        assertEquals(3, p.selectedLink);
        assertTrue(p.firstLine > 0);
        // lineStarts[firstLine + linesPerScreen] is the start of the first line below the screen,
        // so the selected link ends on a visible line.
        assertTrue(p.linkStart[3] + p.linkLength[3] <= p.lineStarts[p.firstLine + game.linesPerScreen]);
        int firstLine = p.firstLine;
        // UP scrolls back one line and keeps link 3 selected.
        key(Canvas.UP);
        assertEquals(3, p.selectedLink);
        assertEquals(firstLine - 1, p.firstLine);
        // LEFT jumps to the top and the first link; RIGHT jumps to the last link and scrolls so
        // that the last wrapped line is the first on screen, whose next two entries are the text
        // end and the 0.
        key(Canvas.LEFT);
        assertEquals(0, p.firstLine);
        assertEquals(0, p.selectedLink);
        key(Canvas.RIGHT);
        assertEquals(3, p.selectedLink);
        assertEquals(0, p.lineStarts[p.firstLine + 2]);
    }

    @Test
    public void fireStarAndDigitOpenLinks() throws Exception {
        open("index.html");
        // FIRE opens the selected link, star opens it as well, and digit N opens link N-1 of the
        // page.
        key(Canvas.FIRE);
        assertEquals(url("plain.txt"), game.curpage);
        open("index.html");
        key(Canvas.DOWN);
        game.screen.keyPressed(Canvas.KEY_STAR);
        assertEquals(url("page2.html"), game.curpage);
        game.screen.keyPressed(Canvas.KEY_NUM1);
        assertEquals(url("index.html"), game.curpage);
        open("cyr.html");
        // Digit 3 opens link index 2, the same link that the openUrl prefill resolved earlier.
        game.screen.keyPressed(Canvas.KEY_NUM3);
        assertEquals("a short relative link gets the page's base", url("1"), game.curpage);
    }

    @Test
    public void backAndRefresh() throws Exception {
        open("index.html");
        open("page2.html");
        open("plain.txt");
        command(game.backCommand);
        assertEquals(url("page2.html"), game.curpage);
        command(game.backCommand);
        assertEquals(url("index.html"), game.curpage);
        // Blanking the stored text shows that refresh loads the page again instead of redrawing
        // it.
        game.pages[0].text = "";
        command(game.refreshCommand);
        assertTrue(text().startsWith("- Demo site -"));
    }

    @Test
    public void parameterLinks() throws Exception {
        open("form.html");
        // An input named city becomes a link to "%city" labelled with its value.
        assertEquals("%city", game.pages[0].linkUrls[0]);
        key(Canvas.FIRE);
        assertEquals("city", game.editingKey);
        assertEquals("Kiev", game.textBox.getString());
        game.textBox.setString("Odessa");
        game.commandAction(game.okCommand, game.textBox);
        // The edited value lands in paramValue[0]; the gate lists parameters in the order they
        // appear in the page.
        assertEquals("Odessa", game.paramValue[0]);
        game.navigate(game.pages[0].linkUrls[2]);
        // curpage keeps the space as is; the gate turns spaces into %20 only when it fetches.
        assertEquals(url("plain.txt?q=x y"), game.curpage);
        open("form.html");
        game.navigate(game.pages[0].linkUrls[3]);
        assertEquals(url("page2.html?c=Lviv"), game.curpage);
    }

    @Test
    public void pagesOfOneDocumentAndMenu() throws Exception {
        open("menu.html");
        // Each <a name> in menu.html starts a new page of the same document, titled with that
        // name.
        assertTrue(game.ismenu);
        assertEquals("main", game.pages[game.pageIndex].title);
        assertEquals("pages after a long one are wrapped", text().length(), game.pages[1].lineStarts[1]);
        key(Canvas.FIRE);
        assertEquals("second", game.pages[game.pageIndex].title);
        // Pound moves among the document's pages: here from "second" to "m123d", and later back to
        // "main".
        game.screen.keyPressed(Canvas.KEY_POUND);
        assertEquals("m123d", game.pages[game.pageIndex].title);
        Page menu = game.pages[0];
        key(Canvas.RIGHT);
        // After RIGHT, firstLine is the menu's last wrapped line.
        int end = menu.firstLine;
        assertEquals("the table keeps a 0 after the text end", 0, menu.lineStarts[end + 2]);
        assertEquals(menu.text.length(), menu.lineStarts[end + 1]);
        key(Canvas.UP);
        assertEquals(end - 1, menu.firstLine);
        game.screen.keyPressed(Canvas.KEY_POUND);
        assertEquals("main", game.pages[game.pageIndex].title);
    }

    @Test
    public void favoritesAddDeleteAndOpen() throws Exception {
        // A new emulator is started before the three pages are added as favorites.
        game = startMidlet();
        String[] pages = {"index.html", "page2.html", "form.html"};
        for (int i = 0; i < pages.length; i++) {
            open(pages[i]);
            command(game.favoritesCommand);
            // Star in the favorites view adds the page opened just before it.
            game.screen.keyPressed(Canvas.KEY_STAR);
        }
        command(game.favoritesCommand);
        key(Canvas.DOWN);
        // DOWN selects the second favorite and pound deletes it, so index.html and form.html are
        // left.
        game.screen.keyPressed(Canvas.KEY_POUND);
        command(game.favoritesCommand);
        assertEquals(2, game.pages[0].linkUrls.length);
        // A favorite's label is the page title followed by a space.
        assertEquals("Demo site ", link(0));
        assertEquals(url("index.html"), game.pages[0].linkUrls[0]);
        assertEquals("Form ", link(1));
        assertEquals(url("form.html"), game.pages[0].linkUrls[1]);
        key(Canvas.FIRE);
        assertEquals(url("index.html"), game.curpage);
        command(game.favoritesCommand);
        game.screen.keyPressed(Canvas.KEY_NUM2);
        assertEquals(url("form.html"), game.curpage);
    }

    @Test
    public void fontCodingReplacesEachLetterInPlaceAndBack() throws Exception {
        open("cyr.html");
        String plain = text();
        int[] starts = (int[]) game.pages[0].linkStart.clone();
        // Font coding swaps each letter for one character, so the text length and link offsets
        // stay as they were.
        command(game.fontCodingCommand);
        try {
            assertEquals(plain.length(), text().length());
            assertArrayEquals(starts, game.pages[0].linkStart);
            assertEquals("E}{a e}{a", link(0));
            assertEquals("\u008bX \u008d\u008e", link(1));
        } finally {
            command(game.fontCodingCommand);
        }
        assertEquals(plain, text());
    }

    @Test
    public void linkAtLineBreakKeepsItsLabel() throws Exception {
        open("cyr.html");
        String[] labels = {"one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven", "twelve"};
        Page p = game.pages[0];
        int atBreak = 0;
        for (int j = 0; j < labels.length; j++) {
            assertEquals(labels[j], link(j + 2));
            // Walks the line table from entry 1 up to the 0 terminator and counts links that begin
            // exactly at a line start.
            for (int k = 1; p.lineStarts[k] != 0; k++)
                if (p.linkStart[j + 2] == p.lineStarts[k]) atBreak++;
        }
        // At least one link must begin a wrapped line, and its label checked above is still whole.
        assertTrue(atBreak > 0);
    }
}
