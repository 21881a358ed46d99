/*
 * A text browser for a phone, built as a MIDlet: it fetches pages through an HTTP gateway or from
 * bundled resources, parses a compact binary page format, and draws the text and links into an
 * off-screen image. Requests start in commandAction or navigate, which resolve and rewrite the
 * target. loadPage then fills the shared pages, paramName and paramValue state, wraps each page's
 * text into lines and repaints. paint calls run to redraw the buffer from that state, and
 * handleKey moves the link selection or scrolls between repaints. Favorites and the gateway
 * address are kept in two record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * run() is called directly from paint in this class, so each repaint redraws the buffer
 * synchronously before it is blitted.
 */
public final class Game extends MIDlet implements CommandListener, Runnable {
    /**
     * The priority fixes the menu order.
     */
    Command backCommand = new Command("Back", Command.SCREEN, 1);
    Command openUrlCommand = new Command("Open URL", Command.SCREEN, 2);
    Command favoritesCommand = new Command("Favorites", Command.SCREEN, 3);
    Command refreshCommand = new Command("Refresh", Command.SCREEN, 4);
    Command fontCommand = new Command("Font", Command.SCREEN, 5);
    Command fontCodingCommand = new Command("Font_Coding", Command.SCREEN, 6);
    Command phpGateCommand = new Command("PHP Gate", Command.SCREEN, 7);
    Command helpCommand = new Command("Help", Command.SCREEN, 8);
    Command exitCommand = new Command("Exit", Command.SCREEN, 9);
    /**
     * Only the text box gets this command; commandAction uses editgate and editingKey to decide
     * what its text means.
     */
    Command okCommand = new Command("OK", Command.SCREEN, 0);

    /**
     * Its repaint and serviceRepaints calls are what trigger paint, and with it run.
     */
    GameScreen screen = null;
    TextBox textBox = null;
    /**
     * Sized once to the screen size at construction; run fills it completely on every redraw.
     */
    Image buffer = null;
    Graphics bufferGraphics = null;
    Font font, underlinedFont;

    int lineHeight, width, height,
        now, actionTime;
    /**
     * A Canvas game action code that handleKey consumes; handleKey always resets it to 0
     * afterwards, even after an exception.
     */
    int pendingKey = 0;

    /**
     * The twenty most recent targets, newest at index 0. They start as empty strings so the equals
     * checks in navigate and on Back never meet null.
     */
    String[] history;
    /**
     * The name of the parameter being edited in the text box; an empty value means the box holds a
     * URL to open.
     */
    String editingKey = "";
    /**
     * The directory of the last http target, always ending in '/'; resolveUrl joins relative links
     * onto it.
     */
    String baseUrl = "http://gate.example/game/";
    /**
     * The prefix that every escaped http target is appended to. The PHP Gate command edits it,
     * saveGate stores it and startApp restores it.
     */
    String phpgate = "http://gate.example/game/base.php?";

    /**
     * The pages of the current document; pageIndex selects the one shown, and every page has its
     * own scroll position and selected link.
     */
    Page[] pages;
    /**
     * Parallel arrays of document parameters: link targets substitute them as $(name), and %name
     * links edit them.
     */
    String[] paramName, paramValue;
    int pageIndex = 0;

    int linesPerScreen;
    /**
     * While true, run draws only the loading banner. loadPage sets it on entry and clears it at
     * the end, even after a failure.
     */
    boolean loading = true;
    /**
     * Set when the first page of a loaded document has the title m123d; run then draws a small bar
     * in the top corner.
     */
    boolean ismenu = false;
    /**
     * True while the favorites page is shown; Back and Favorites then reload curpage instead of
     * going further.
     */
    boolean isfav = false;
    String favText = "";

    boolean iscoding = false;
    /**
     * The last non-favorites target given to loadPage, stored before escaping; Refresh, Font,
     * Font_Coding and Back from favorites reload it.
     */
    String curpage = "";

    /**
     * The number of entries in pages. loadPage briefly reuses it for the raw format byte and for
     * the parameter count while parsing, and the wrapping pass loops over its final value.
     */
    int pagescount = 0;

    /**
     * When true, OK saves the text box contents as the gateway instead of navigating.
     */
    boolean editgate = false;

    /**
     * Attaches the menu to the canvas and OK to the 255-character text box, sizes the buffer and
     * fonts to the screen, then shows the canvas.
     */
    public Game() {

        screen = new GameScreen(this);
        screen.addCommand(backCommand);
        screen.addCommand(openUrlCommand);
        screen.addCommand(favoritesCommand);
        screen.addCommand(refreshCommand);
        screen.addCommand(fontCommand);
        screen.addCommand(fontCodingCommand);
        screen.addCommand(phpGateCommand);
        screen.addCommand(helpCommand);
        screen.addCommand(exitCommand);
        screen.setCommandListener(this);

        textBox = new TextBox("", "", 255, TextField.ANY);
        textBox.addCommand(okCommand);
        textBox.setCommandListener(this);

        width = screen.getWidth();
        height = screen.getHeight();

        buffer = Image.createImage(width, height);
        bufferGraphics = buffer.getGraphics();

        // underlinedFont draws the links that are not selected.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        underlinedFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
        bufferGraphics.setFont(font);

        // For example, a 160-pixel screen with a 16-pixel font gives 10 lines per screen;
        // handleKey and run both scroll in these units.
        linesPerScreen = height / font.getHeight();
        lineHeight = font.getHeight();

        history = new String[20];
        for(int i = 0; i < history.length; i++)
            history[i] = "";

        Display.getDisplay(this).setCurrent(screen);
    }

    /**
     * The buffer is redrawn before each blit, so it always matches the current state.
     */
    public void paint(Graphics g) {
        run();
        g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Clears the buffer to white. It then draws either the centered loading banner or the visible
     * lines of the current page, with links overlaid, plus scroll markers. Any exception is
     * swallowed, so an inconsistent page leaves the buffer only partly drawn.
     */
    public void run() {
        try {
            now = (int)(System.currentTimeMillis());
            if (now < 0) now = now + now;


        bufferGraphics.setColor(0xffffff);
        bufferGraphics.fillRect(0, 0, width, height);
        bufferGraphics.setColor(0);

        // The link cursor is shared across all drawn lines and only moves forward, so the scan
        // depends on links being in ascending start order.
        int j = 0;
        if (loading) {
            // A black box two lines above the bottom, with white centered text on top; the return
            // skips page drawing entirely.
            bufferGraphics.fillRect(width/2-font.stringWidth("Loading...")/2, height-lineHeight*2, font.stringWidth("Loading..."), lineHeight);
            bufferGraphics.setColor(0xffffff);
            bufferGraphics.drawString("Loading...", width/2, height-lineHeight*2,  Graphics.TOP|Graphics.HCENTER);
            return;
        }

        if (pages != null) {

            int i = 0;
            // Draws the rows from firstLine for one screen height; each row's y is its distance
            // from firstLine times lineHeight.
            for (i = (pages[pageIndex].firstLine); i < pages[pageIndex].firstLine+linesPerScreen; i++)
            {
                // lineStarts[i+1] is where row i ends, and a zero entry after the first marks the
                // end of the text.
                if (pages[pageIndex].lineStarts[i+1] <= 0) break;

                bufferGraphics.drawSubstring(pages[pageIndex].text, pages[pageIndex].lineStarts[i], pages[pageIndex].lineStarts[i+1]-pages[pageIndex].lineStarts[i], 0, (i-pages[pageIndex].firstLine)*lineHeight, Graphics.TOP|Graphics.LEFT);

                while ((j < pages[pageIndex].linkStart.length) && (pages[pageIndex].linkStart[j] + (pages[pageIndex].linkLength[j]) < pages[pageIndex].lineStarts[i])) j++;

                // After the cursor has skipped links that end before this row, this loop takes
                // each link that starts inside the row or started earlier and reaches into it.
                while ((j < pages[pageIndex].linkStart.length) && (((pages[pageIndex].linkStart[j] >= pages[pageIndex].lineStarts[i]) && (pages[pageIndex].linkStart[j] < pages[pageIndex].lineStarts[i+1])) || ((pages[pageIndex].linkStart[j] < pages[pageIndex].lineStarts[i]) && (pages[pageIndex].linkStart[j] + pages[pageIndex].linkLength[j] >= pages[pageIndex].lineStarts[i])))) {

                    int x = 0;
                    // A link that starts on this row is drawn after the width of the text before
                    // it; a link continued from an earlier row starts at x = 0.
                    if (pages[pageIndex].linkStart[j] > pages[pageIndex].lineStarts[i]) x = font.substringWidth(pages[pageIndex].text, pages[pageIndex].lineStarts[i], pages[pageIndex].linkStart[j]-pages[pageIndex].lineStarts[i]);

                    // These clip the link to the row. For a row covering 40..60 and a link at 55
                    // with length 10, this row draws 55..60 and the next row draws 60..65.
                    int linkS = (pages[pageIndex].linkStart[j] > pages[pageIndex].lineStarts[i]) ? pages[pageIndex].linkStart[j] : pages[pageIndex].lineStarts[i];
                    int linkE = (pages[pageIndex].linkStart[j] + pages[pageIndex].linkLength[j] > pages[pageIndex].lineStarts[i+1]) ? pages[pageIndex].lineStarts[i+1] : pages[pageIndex].linkStart[j]+pages[pageIndex].linkLength[j];

                    // The selected link is drawn as white text on a blue bar one pixel shorter
                    // than the row; the others are drawn in blue with the underlined font.
                    if (j == pages[pageIndex].selectedLink) {
                        bufferGraphics.setColor(0x0000ff);
                        bufferGraphics.fillRect(x, (i-pages[pageIndex].firstLine)*lineHeight, font.substringWidth(pages[pageIndex].text, linkS, linkE-linkS), lineHeight-1);
                        bufferGraphics.setColor(0xffffff);
                    } else {
                        bufferGraphics.setFont(underlinedFont);
                        bufferGraphics.setColor(0x0000ff);
                    }
                    bufferGraphics.drawSubstring(pages[pageIndex].text, linkS, linkE-linkS, x, (i-pages[pageIndex].firstLine)*lineHeight, Graphics.TOP|Graphics.LEFT);

                    // Restores the plain black style so the following text and links start from
                    // the default.
                    bufferGraphics.setFont(font);
                    bufferGraphics.setColor(0x000000);

                    // A link that reaches the row's end is not passed, so the same link is drawn
                    // again at the start of the next row.
                    if (pages[pageIndex].linkStart[j] + pages[pageIndex].linkLength[j] >= pages[pageIndex].lineStarts[i+1]) break;
                    j++;
                }
            }

            bufferGraphics.setColor(0x0000ff);

            // Here i is the first row not drawn or the row that ended the text. A bottom dot means
            // more text below, and a top dot means the page is scrolled down.
            if (pages[pageIndex].lineStarts[i+1] > 0)
                bufferGraphics.fillArc(width-6, height-10, 5, 5, 0, 360);

            if (pages[pageIndex].firstLine != 0)
                bufferGraphics.fillArc(width-6, 6, 5, 5, 0, 360);

            if (ismenu)
                bufferGraphics.fillRect(width-6, 2, 5, 4);
        }
        } catch (Exception e) {}
    }

    /**
     * Applies pendingKey. DOWN or UP first tries to move the selection to the next or previous
     * link if it is visible, scrolling until that link fits. Otherwise it scrolls one line. Then
     * it clears the key and repaints.
     */
    void handleKey() {

        try {
        actionTime = now;
        if ((pendingKey == Canvas.DOWN) && (pages != null)) {

            // Finds the offset just past the last visible line inside the table, stepping back
            // over the zero entries beyond the text end.
            int i = Math.min(linesPerScreen, pages[pageIndex].lineStarts.length-1-pages[pageIndex].firstLine);
            while ((pages[pageIndex].lineStarts[pages[pageIndex].firstLine+i] == 0) && (i > 0)) i--;

            // The next link counts as visible if it starts before the visible end. Each scroll
            // step moves both the top line and the visible end down by one line, and scrolling
            // stops once the link ends on screen or starts on the top line.
            if ((pages[pageIndex].selectedLink < pages[pageIndex].linkStart.length-1) && ((pages[pageIndex].linkStart[pages[pageIndex].selectedLink+1]) < (pages[pageIndex].lineStarts[pages[pageIndex].firstLine+i]))) {
                pages[pageIndex].selectedLink++;
                while (((pages[pageIndex].linkStart[pages[pageIndex].selectedLink] + pages[pageIndex].linkLength[pages[pageIndex].selectedLink]) > (pages[pageIndex].lineStarts[pages[pageIndex].firstLine+i])) &&
                       ((pages[pageIndex].linkStart[pages[pageIndex].selectedLink]) > pages[pageIndex].lineStarts[pages[pageIndex].firstLine])) {
                    pages[pageIndex].firstLine++;
                }
            } else {
                // The page scrolls only while the entry two past the top is nonzero, so the last
                // line of text stays on screen.
                if (pages[pageIndex].lineStarts[pages[pageIndex].firstLine + 2] != 0)
                    pages[pageIndex].firstLine++;
            }

        } else if ((pendingKey == Canvas.UP) && (pages != null)) {

            int i = Math.min(linesPerScreen, pages[pageIndex].lineStarts.length-1-pages[pageIndex].firstLine);
            while ((pages[pageIndex].lineStarts[pages[pageIndex].firstLine+i] == 0) && (i > 0)) i--;

            // The previous link is taken if it ends after the start of the top line. The view then
            // scrolls up while that link starts above the top and still ends before the visible
            // end.
            if ((pages[pageIndex].selectedLink > 0) && ((pages[pageIndex].linkStart[pages[pageIndex].selectedLink-1] + pages[pageIndex].linkLength[pages[pageIndex].selectedLink-1]) > (pages[pageIndex].lineStarts[pages[pageIndex].firstLine]))) {
                pages[pageIndex].selectedLink--;
                while (((pages[pageIndex].linkStart[pages[pageIndex].selectedLink]) < (pages[pageIndex].lineStarts[pages[pageIndex].firstLine])) &&
                       ((pages[pageIndex].linkStart[pages[pageIndex].selectedLink] + pages[pageIndex].linkLength[pages[pageIndex].selectedLink]) < (pages[pageIndex].lineStarts[pages[pageIndex].firstLine+i]))) {
                    pages[pageIndex].firstLine--;
                }
            } else {
                // With no link to move to, the page scrolls up one line, stopping at the top.
                if (pages[pageIndex].firstLine > 0)
                    pages[pageIndex].firstLine--;
            }

        }
        } catch (Exception e) { System.out.println("err: dokey"); }

        pendingKey = 0;
        screen.repaint();
    }

    /**
     * Handles the special target %fav, which builds the favorites page from a record store.
     * Targets starting with ___ are read from a jar resource, and any other target is escaped and
     * fetched through the gateway. The code then parses either the structured format or plain
     * text. Finally it wraps every page, shifting link offsets for each inserted break and filling
     * lineStarts.
     */
    public void loadPage(String target) throws IOException {
        loading = true;
        // Forces the loading banner onto the screen before the blocking network or storage work
        // starts.
        screen.serviceRepaints();

        try {

        ismenu = false;
        String encoding = "";
        StreamConnection c = null;
        InputStream s = null;

        pagescount = 0;

        if (target.equals("%fav")) {
            isfav = true;

            // The label comes from a current page that starts with '-': the text from index 2 up
            // to the next '-'. For example, "- News -" gives "News ". Other pages get a fixed
            // default label.
            if (pages[pageIndex].text.charAt(0) == '-') {
                favText = pages[pageIndex].text.substring(2, pages[pageIndex].text.indexOf("-", 2));
            } else {
                favText = "закладка ";
            }

            pageIndex = 0;
            // Creates a one-page document holding the heading; the stored favorites text is
            // appended after it.
            showText("- Закладки -");

            // Record 1 holds the marker byte 125 and a link count byte. Each link follows as a
            // short start, a byte length and a UTF URL, and then the text comes as one UTF string.
            // A record without the marker leaves only the heading.
            RecordStore rs = RecordStore.openRecordStore("fav", true);
            if (rs.getNumRecords() > 0) {
                byte favdata[] =rs.getRecord(1);

                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(favdata));
                if (dis.readByte() == 125) {
                    byte n = dis.readByte();

                    pages[0].linkUrls = new String[n];
                    pages[0].linkStart = new int[n];
                    pages[0].linkLength = new int[n];
                    for (int k = 0; k < n; k++) {
                        pages[0].linkStart[k] = dis.readShort();
                        pages[0].linkLength[k] = dis.readByte();
                        pages[0].linkUrls[k] = dis.readUTF();
                    }
                    pages[0].text = new StringBuffer().append(pages[0].text).append(dis.readUTF()).toString();
                    dis = null;
                }
            }
            rs.closeRecordStore();
        } else try {
            isfav = false;
            curpage = target;
            if (!target.substring(0, 3).equals("___")) {
            for (int k = 0; k < target.length(); k++)
                if (target.charAt(k) == ' ') {
                    target = new StringBuffer().append(target.substring(0, k)).append("+").append(target.substring(k+1)).toString();
                } else
                if (target.charAt(k) == ':') {
                    target = new StringBuffer().append(target.substring(0, k)).append("%3A").append(target.substring(k+1)).toString();
                } else
                if (target.charAt(k) == '/') {
                    target = new StringBuffer().append(target.substring(0, k)).append("%2F").append(target.substring(k+1)).toString();
                } else
                if (target.charAt(k) == '#') {
                    target = new StringBuffer().append(target.substring(0, k)).append("%23").append(target.substring(k+1)).toString();
                } else
                if (target.charAt(k) == '!') {
                    target = new StringBuffer().append(target.substring(0, k)).append("%21").append(target.substring(k+1)).toString();
                } else
                if (target.charAt(k) == ')') {
                    target = new StringBuffer().append(target.substring(0, k)).append("%29").append(target.substring(k+1)).toString();
                } else
                if (target.charAt(k) == '(') {
                    target = new StringBuffer().append(target.substring(0, k)).append("%28").append(target.substring(k+1)).toString();
                } else
                if (target.charAt(k) == '@') {
                    target = new StringBuffer().append(target.substring(0, k)).append("%40").append(target.substring(k+1)).toString();
                } else
                if (target.charAt(k) == '$') {
                    target = new StringBuffer().append(target.substring(0, k)).append("%24").append(target.substring(k+1)).toString();
                } else
                if (target.charAt(k) == '+') {
                    target = new StringBuffer().append(target.substring(0, k)).append("%2B").append(target.substring(k+1)).toString();
                }

            // Makes sure the gateway ends with '?', so the escaped target forms the query string.
            if (phpgate.charAt(phpgate.length()-1) != '?') phpgate = new StringBuffer().append(phpgate).append("?").toString();
            c = (StreamConnection) Connector.open(new StringBuffer().append(phpgate).append(target).toString());
            s = c.openInputStream();
            } else {
                // A target such as ___help reads the resource /help; a missing resource leads to
                // the error page.
                s = getClass().getResourceAsStream(new StringBuffer().append("/").append(target.substring(3)).toString());
            }

            pageIndex = 0;

            // A first byte of 17 marks the structured format. Any other value starts plain text,
            // and that byte becomes its first character.
            pagescount = s.read();
            if (pagescount == 17) {
            int n = 0;
            int k = 0, j = 0, highByte = 0;
            // Parameters come first: a count byte, then for each parameter a length-prefixed name
            // and value, with every byte converted by toChar.
            pagescount = s.read();

            paramName = new String[pagescount];
            paramValue = new String[pagescount];
            for (n = 0; n < pagescount; n++) {
                paramName[n] = "";
                paramValue[n] = "";
                int nc = s.read();

                for (k = 0; k < nc; k++)
                    paramName[n] = new StringBuffer().append(paramName[n]).append(toChar(s.read())).toString();

                nc = s.read();

                for (k = 0; k < nc; k++)
                    paramValue[n] = new StringBuffer().append(paramValue[n]).append(toChar(s.read())).toString();
            }

            // Each page is stored as a link count byte followed by its links. Each link has a
            // two-byte big-endian start, a length byte and a length-prefixed URL. A
            // length-prefixed title and a two-byte text length with the text bytes come last.
            pagescount = s.read();
            pages = new Page[pagescount];


            for (n = 0; n < pagescount; n++) {
                pages[n] = new Page();
                pages[n].firstLine = 0;
                pages[n].selectedLink = 0;


                int nc = s.read();

                pages[n].linkUrls = new String[nc];

                pages[n].linkStart = new int[nc];
                pages[n].linkLength = new int[nc];
                for (k = 0; k < nc; k++) {

                    highByte = s.read();
                    // The two bytes are combined big-endian and then cast to short: 0x01 0x2C
                    // gives 300, and a high byte of 128 or more gives a negative value.
                    pages[n].linkStart[k] = (short)((highByte << 8) | (s.read() & 0xff));

                    pages[n].linkLength[k] = s.read();

                    int urlLength = s.read();

                    pages[n].linkUrls[k] = "";
                    for (j = 0; j < urlLength; j++)
                        pages[n].linkUrls[k] = new StringBuffer().append(pages[n].linkUrls[k]).append(toChar(s.read())).toString();
                }

                nc = s.read();

                pages[n].title = "";

                for (k = 0; k < nc; k++)
                    pages[n].title = new StringBuffer().append(pages[n].title).append(toChar(s.read())).toString();

                highByte = s.read();
                nc = (short)((highByte << 8) | (s.read() & 0xff));
                pages[n].text = "";
                for (k = 0; k < nc; k++)
                    pages[n].text = new StringBuffer().append(pages[n].text).append(toChar(s.read())).toString();
            }

            // A first page titled m123d is treated as the menu, and display starts on the page
            // after it.
            if (pages[0].title.equals("m123d")) {
                ismenu = true;
                pageIndex = 1;
            }

            } else {
                showText(String.valueOf(toChar(pagescount)));

                int i = 0;
                while((i = s.read()) != -1)
                    pages[pageIndex].text = new StringBuffer().append(pages[pageIndex].text).append(toChar(i)).toString();
            }

        } catch (Exception e) {
            // Any failure in fetching or parsing replaces the document with one page holding a
            // fixed message that includes the target as escaped so far.
            showText(new StringBuffer().append("Ошибка загрузки\n").append(target).append("\nПроверьте настройки GPRS-Internet и адрес PHP шлюза (см. меню Help, раздел Клавиши)").toString());
        } finally {
            if (c != null) c.close();
            if (s != null) s.close();
        }

        // Greedy word wrap. l is the start of the next word and spos the start of the current
        // line. A word that pushes the width to the screen width or beyond gets a newline inserted
        // before it. For example, at 6 pixels per character on a 96-pixel screen, "hello world
        // again" reaches 102 pixels at "again", so a break is inserted at 12 and the next line
        // starts at 13.
        int i = 0;
        int epos = -1;
        int spos = 0;
        int l = 0;
        for (i = 0; i < pagescount; i++) {
            epos = -1;
            spos = 0;
            l = 0;
            while (l < pages[i].text.length()) {
                epos = pages[i].text.indexOf(" ", l);
                if (epos == -1) epos = pages[i].text.length();
                int cepos = pages[i].text.indexOf("\n", l);
                if ((cepos != -1) && (epos > cepos)) {
                    epos = cepos;
                }

                // A break on a newline restarts the measurement at that newline; a break on a
                // space keeps measuring the same line.
                if (font.substringWidth(pages[i].text, spos, epos-spos) < width) {
                    // an explicit newline starts a new screen line
                    if (epos == cepos) spos = epos;
                    l = epos+1;
                    continue;
                }

                // a single word wider than the screen is cut where it still fits
                if (pages[i].text.substring(spos, l).indexOf(" ") == -1) {
                    // When the line so far has no space, the break moves back from the word end
                    // until the text from spos fits.
                    l = epos;
                    while (font.substringWidth(pages[i].text, spos, l-spos) >= width)  {
                        l--;
                    }
                }

                // Every inserted newline moves the links that start at or after it by one and
                // lengthens a link that spans it; e.g. a break at 12 changes a link at 10 with
                // length 5 to length 6 and moves links at 12 and 20 to 13 and 21.
                pages[i].text = new StringBuffer().append(pages[i].text.substring(0, l)).append("\n").append(pages[i].text.substring(l)).toString();

                for (int j = 0; j < pages[i].linkStart.length; j++) {
                    if (pages[i].linkStart[j] >= l) {
                        pages[i].linkStart[j]++;
                    } else if ((pages[i].linkStart[j] + pages[i].linkLength[j]) > l) {
                        pages[i].linkLength[j]++;
                    }
                }

                // Both values are set past the inserted newline, so the moved word is measured
                // again from the start of the new line.
                l++;
                spos = l;
            }


            // Entry 0 is 0, and each later entry is the offset just after a newline. The final
            // entry is the text length, and the zeros after it mark the end for run and handleKey.
            for (int k = 0; k < pages[i].lineStarts.length; k++) pages[i].lineStarts[k] = 0;

            epos = 0;
            int k = 0;
            pages[i].lineStarts[k] = 0;
            k++;
            // The loop leaves room for the text end and a closing 0, so the rest of a longer text
            // ends the last line.
            while ((epos = pages[i].text.indexOf("\n", epos+1)) != -1 && (k < pages[i].lineStarts.length-2)) {
                pages[i].lineStarts[k] = epos+1;
                k++;
            }
            // This last entry is where the last line ends.
            pages[i].lineStarts[k] = pages[i].text.length();
        }

        // Remapping happens after wrapping, so the widths were measured on the original
        // characters. remapChars keeps the length, so link offsets and lineStarts stay valid.
        if (iscoding) {
            for (int zi = 0; zi < pagescount; zi++) pages[zi].text = remapChars(pages[zi].text);
        }

        } catch (Exception e) { System.out.println("err: load"); }

        loading = false;
        screen.repaint();
    }

    /**
     * Maps one byte of the page format to a char. 0x0A gives a newline and 32..126 map to
     * themselves. 168 and 184 give U+0401 and U+0451, and 192..255 give U+0410..U+044F, so 192
     * gives U+0410. Anything else, including -1 at the end of the stream, becomes a space.
     */
    char toChar(int c) {
        if (c == 0xa) return '\n';
        if ((c > 31) && (c < 127)) {
            return (char)c;
        } else if (c == 168) {
            return (char)1025;
        } else if (c == 184) {
            return (char)1105;
        } else if (c > 191) {
            return (char)(c+1040-192);
        } else
            return ' ';
    }

    /**
     * Replaces the whole document with one page of text and no links or parameters, so any $(name)
     * after this expands to an empty string. loadPage later fills in this page's lineStarts.
     */
    void showText(String s) {
        paramName = new String[0];
        paramValue = new String[0];
        pages = new Page[1];
        pages[0] = new Page();
        pages[0].firstLine = 0;
        pages[0].selectedLink = 0;
        pages[0].linkUrls = new String[0];
        pages[0].linkStart = new int[0];
        pages[0].linkLength = new int[0];
        pages[0].text = s;
        pagescount = 1;

    }

    /**
     * Records the target in history and applies set& assignments. It then dispatches: #title
     * selects a page of the current document, %fav opens favorites and %name edits a parameter.
     * Targets starting with ___ load resources, and anything else is resolved and loaded through
     * the gateway. Every exception is caught and printed.
     */
    void navigate(String target) {
        screen.repaint();
        try {
            if (target.equals("")) return;
            // A target equal to either of the last two entries, or one starting with '%', is not
            // pushed. With history ["a","b"], navigating to "b" leaves it unchanged.
            if (!target.equals(history[0]) && !target.equals(history[1]) && (target.charAt(0) != '%')) {
                for(int i = history.length-1; i > 0; i--)
                    history[i] = new String(history[i-1]);
                history[0] = new String(target);
            }

            if ((target.length() > 4) && (target.substring(0, 4).equals("set&"))) {
                // For "set&x=1&y=2:set:#p2", the assignments "x=1&y=2" set x to 1 and y to 2, and
                // the target becomes "#p2". The second clause of the loop condition handles the
                // last pair, which has no '&' after it. Unknown names are ignored.
                String assignments = target.substring(4, target.indexOf(":set:"));
                int end = 0;
                String param = "", value = "";
                int j = 0;

                int start = 0;
                while (((end = assignments.indexOf("&", start)) != -1) || ((end == -1) && ((end = assignments.length()) > 0))) {

                    param = assignments.substring(start, assignments.indexOf("=", start));
                    value = assignments.substring(assignments.indexOf("=", start) + 1, end);
                    start = end+1;

                    for (j = 0; j < paramName.length; j++)
                        if (paramName[j].equals(param)) paramValue[j] = value;

                    if (start >= assignments.length()) break;
                }

                target = target.substring(target.indexOf(":set:")+5);
            }

            // A #title link only changes pageIndex and does not reload. An unknown title, or a
            // bare "#", leaves the view as it is.
            if (target.charAt(0) == '#') {
                if (!target.equals("#")) {
                    for (int i = 0; i < pages.length; i++) {
                        if (pages[i].title.equals(target.substring(1))) {
                            pageIndex = i;
                            return;
                        }
                    }
                    return;
                }
            } else if (target.equals("%fav")) {

                try {
                    loadPage(target);
                } catch (Exception e) {
                }

            } else if (target.charAt(0) == '%') {

                // Opens the text box on the parameter's current value; OK then writes the edited
                // value back. An unknown name does nothing.
                for (int i = 0; i < paramName.length; i++)
                {
                    if (paramName[i].equals(target.substring(1))) {
                        editingKey = target.substring(1);
                        textBox.setString(paramValue[i]);
                        Display.getDisplay(this).setCurrent(textBox);
                        return;
                    }
                }
                return;

            } else if (!target.startsWith("___")) {
                // The URL is resolved first, and then each $(name) is replaced with that
                // parameter's value, or with nothing if no parameter has that name. For example,
                // search?q=$(q) with q set to cats becomes search?q=cats.
                target = resolveUrl(target);

                int i = 0;
                String key = "";
                String value = "";
                while ((i = target.indexOf("$(")) != -1) {
                    int j = 0;
                    int close = target.indexOf(")", i);
                    key = target.substring(i+2, close);
                    for (j = 0; j < paramName.length; j++)
                    {
                        if (paramName[j].equals(key)) {
                            value = new String(paramValue[j]);
                            break;
                        }
                        value = "";
                    }

                    if (close == target.length()) {
                        target = new StringBuffer().append(target.substring(0, i)).append(value).toString();
                    } else {
                        target = new StringBuffer().append(target.substring(0, i)).append(value).append(target.substring(close+1)).toString();
                    }
                }

                int slash = target.lastIndexOf('/');
                if (slash < 7) slash = target.length();
                baseUrl = new StringBuffer().append(target.substring(0, slash)).append("/").toString();

                try {
                    loadPage(target);
                } catch (Exception e) {
                }
            } else {
                try {
                    loadPage(target);
                } catch (Exception e) {

                }
            }

        } catch (Exception e) { System.out.println("err: go"); }
    }

    String resolveUrl(String url) {

        try {
        if (!url.startsWith("http://")) {

            String base = baseUrl;
            if (url.charAt(0) == '/') {
                int slash = (base.length() > 6) ? base.indexOf("/", 7) : -1;
                if (slash == -1) slash = base.length();
                base = base.substring(0, slash);
            }

            return new StringBuffer().append(base).append(url).toString();
        }
        } catch (Exception e) { System.out.println("err: globlink"); }

        return url;
    }

    /**
     * Writes page 0 in the layout that the favorites path of loadPage reads, overwriting the
     * single record, and then reloads curpage.
     */
    void saveFavorites() {

        try {
        try {
            RecordStore rs = RecordStore.openRecordStore("fav", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeByte(125);
            dos.writeByte(pages[0].linkUrls.length);
            for (int k = 0; k < pages[0].linkUrls.length; k++) {
                dos.writeShort(pages[0].linkStart[k]);
                dos.writeByte(pages[0].linkLength[k]);
                dos.writeUTF(pages[0].linkUrls[k]);
            }
            // The first 12 characters are the heading that loadPage puts in front through
            // showText. Link starts stay relative to the full text, so they match again once the
            // heading is prepended on the next load.
            dos.writeUTF(pages[0].text.substring(12));
            dos.flush();
            byte[] data = baos.toByteArray();
            // The store holds one record: an existing record 1 is overwritten, and an empty store
            // gets a new first record.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }

            rs.closeRecordStore();

        } catch (Exception e) {}
        navigate(curpage);
        } catch (Exception e) { System.out.println("err: savefav"); }
    }

    /**
     * Stores phpgate as a single UTF string in record 1 of the base store, which startApp reads
     * back; failures are ignored.
     */
    void saveGate() {
        try {
            RecordStore rs = RecordStore.openRecordStore("base", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);


            dos.writeUTF(phpgate);
            dos.flush();
            byte[] data = baos.toByteArray();
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }

            rs.closeRecordStore();

        } catch (Exception e) {}
    }

    /**
     * Dispatches menu and text-box commands. Every branch runs inside one try, so a failing
     * command only prints a message.
     */
    public void commandAction(Command c, Displayable s) {

        try {
        if (c == exitCommand) {
            quit();
        } else if (c == fontCodingCommand) {
            // Reloads the page so the text is fetched again and remapped, or left as received,
            // under the new setting.
            iscoding = !iscoding;
            navigate(curpage);

        } else if (c == fontCommand) {
            // Cycles small, medium, large and back to small. The page is then reloaded directly
            // through loadPage, so it is wrapped again at the new widths without touching history
            // or baseUrl.
            int fontSize = font.getSize();
            if (fontSize == Font.SIZE_SMALL) fontSize = Font.SIZE_MEDIUM;
            else if (fontSize == Font.SIZE_MEDIUM) fontSize = Font.SIZE_LARGE;
            else if (fontSize == Font.SIZE_LARGE) fontSize = Font.SIZE_SMALL;
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
            underlinedFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, fontSize);
            bufferGraphics.setFont(font);
            linesPerScreen = height / font.getHeight();
            lineHeight = font.getHeight();
            screen.repaint();
            loadPage(curpage);
        } else if (c == backCommand) {
            // history[1] is the previous page. Shifting by two drops both the current and the
            // previous entry, because navigate pushes the target back in. For example, [c,b,a]
            // becomes [a,…] and then [b,a].
            if (isfav) {
                navigate(curpage);
            } else {
                if (!history[1].equals("")) {
                    String target = history[1];
                    for(int i = 0; i < history.length-2; i++)
                        history[i] = new String(history[i+2]);
                    navigate(target);
                }
            }
        } else if (c == refreshCommand) {
            navigate(curpage);
        } else if (c == favoritesCommand) {

            // Favorites works as a toggle: it opens the favorites page, or returns to curpage when
            // favorites is already shown.
            if (!isfav) {
                try {
                    loadPage("%fav");
                } catch (Exception e) { }
            } else {
                navigate(curpage);
            }

        } else if (c == openUrlCommand) {
            editingKey = "";
            String target = "http://";
            if ((pages != null) && (pages[pageIndex].linkUrls.length > 0)) target = pages[pageIndex].linkUrls[pages[pageIndex].selectedLink];
            if ((target.substring(0, 1).equals("%")) ||
                (target.substring(0, 1).equals("#")) ||
                     (target.startsWith("___"))) target = "http://";
            else
                target = resolveUrl(target);
            textBox.setString(target);
            Display.getDisplay(this).setCurrent(textBox);
        } else if (c == phpGateCommand) {
            editgate = true;
            textBox.setString(phpgate);
            Display.getDisplay(this).setCurrent(textBox);
        } else if (c == helpCommand) {
            screen.repaint();
            try {
                loadPage("___help");
            } catch (Exception e) {
            }
        } else if (c == okCommand) {
            Display.getDisplay(this).setCurrent(screen);
            if (editgate) {
                phpgate = textBox.getString();
                editgate = false;
                saveGate();
            } else {
            if (editingKey != "") {
                for (int i = 0; i < paramName.length; i++)
                {
                    if (paramName[i].equals(editingKey)) {
                        paramValue[i] = textBox.getString();
                    }
                }
                editingKey = "";
            } else {

                if (!textBox.getString().equals("") && !textBox.getString().equals("http://")) navigate(textBox.getString());
            }

            }
        }
        } catch (Exception e) { System.out.println("err: command"); }
    }

    /**
     * Restores the saved gateway when the base store has a record, then shows the bundled help
     * page and seeds history with it.
     */
    protected void startApp() {
        try {
            RecordStore rs = RecordStore.openRecordStore("base", true);
            if (rs.getNumRecords() > 0) {
                byte[] data =rs.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                phpgate = dis.readUTF();
                data = null;
                dis = null;
            }
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {}
        try {
            loadPage("___help");
        } catch (Exception e) {}
        history[0] = "___help";
        screen.repaint();
    }
    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {
        quit();
    }

    /**
     * Only notifies the platform; no record store stays open between calls, so there is nothing to
     * close.
     */
    private void quit() {
        notifyDestroyed();
    }

    // Cyrillic letters (upper case, then lower case, each with Ё/ё after Е/е)
    public static int[] cyrillicChars = {
        0x0410, 0x0411, 0x0412, 0x0413, 0x0414, 0x0415, 0x0401, 0x0416, 0x0417, 0x0418, 0x0419, 0x041a, 0x041b, 0x041c, 0x041d, 0x041e, 0x041f, 0x0420, 0x0421, 0x0422, 0x0423, 0x0424, 0x0425, 0x0426,
        0x0427, 0x0428, 0x0429, 0x042a, 0x042b, 0x042c, 0x042d, 0x042e, 0x042f, 0x0430, 0x0431, 0x0432, 0x0433, 0x0434, 0x0435, 0x0451, 0x0436, 0x0437, 0x0438, 0x0439, 0x043a, 0x043b, 0x043c, 0x043d,
        0x043e, 0x043f, 0x0440, 0x0441, 0x0442, 0x0443, 0x0444, 0x0445, 0x0446, 0x0447, 0x0448, 0x0449, 0x044a, 0x044b, 0x044c, 0x044d, 0x044e, 0x044f
    };

    // Replacement character codes for the letters above
    public static int[] codingChars = {
        0x0041, 0x0081, 0x0042, 0x0003, 0x0082, 0x0045, 0x0045, 0x0083, 0x0084, 0x0085, 0x0097, 0x004b, 0x0086, 0x004d, 0x0048, 0x004f, 0x0010, 0x0050, 0x0043, 0x0054, 0x00dd, 0x0016, 0x0058, 0x0087,
        0x0088, 0x0089, 0x008a, 0x0006, 0x0009, 0x0062, 0x008b, 0x008d, 0x008e, 0x0061, 0x0002, 0x0005, 0x0007, 0x0011, 0x0065, 0x0065, 0x0015, 0x001a, 0x00fe, 0x00f0, 0x007b, 0x007d, 0x007f, 0x0091,
        0x006f, 0x0098, 0x0070, 0x0063, 0x0099, 0x0079, 0x009a, 0x0078, 0x00a6, 0x00b1, 0x00ba, 0x00c3, 0x00de, 0x00e3, 0x00cc, 0x00fd, 0x00cd, 0x00d2
    };

    /**
     * Replaces each character found in cyrillicChars with the entry at the same index in
     * codingChars and copies every other character unchanged. It does a linear search of the table
     * for each character, and the output keeps the input's length.
     */
    public static String remapChars(String st) {
        StringBuffer sb = new StringBuffer();
        int i1 = 0;
        for (int i = 0; i < st.length(); i++) {
            int ch = st.charAt(i);
            for (i1 = 0; i1 < cyrillicChars.length; i1++) {
                if (cyrillicChars[i1] == ch) {
                    ch = codingChars[i1];
                    break;
                }
            }
            sb.append((char)ch);
        }
        return sb.toString();
    }

}
