import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Draws the game's text with the phone's own font. It holds a queue of one-line texts, one scrolling text box,
// and the two text banks (0 = strings, 1 = messages) as glyph arrays. Text id k of bank b is
// glyphCodes[b][glyphBounds[b][k] .. glyphBounds[b][k + 1]); message 125 (ending at [1][126]) is written at run time.
// Coordinates are screen coordinates, like those of GameScreen.drawShape; the 15/10 buffer margin is added here.
final class Painter {
    static final int SPARE = 4096;        // free glyph room after the loaded texts (custom-map and server texts)
    static final int DYNAMIC = 125;       // message written at run time; its end is [1][126]
    // colour variants 0, 1, 2; -1 (default) is white
    static final int[] COLORS = {0xFF5050, 0xB0E0FF, 0xFFE040};

    MainCanvas game;
    Font face = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    short[][] glyphBounds = new short[2][];
    byte[][] glyphCodes = new byte[2][];
    byte[][] glyphAttrs = new byte[2][];

    // Queue of one-line texts; widths[font] is the width of the text queued last (one font only, so font stays 0)
    int itemCount;
    int font;
    int[] widths = new int[1];
    private String[] itemTexts = new String[32];
    private int[] itemData = new int[32 * 4];   // x, y, align, colour per item

    // The text box
    int scrollOffset;
    boolean atTop = true;
    boolean atBottom = true;
    private int boxId = -1;
    private int boxX, boxY, boxW, boxH, boxAlign, boxStyle, boxStart, boxEnd, lineCount;
    private String[] lines = new String[16];

    Painter(MainCanvas game) {
        this.game = game;
        for (int b = 0; b < 2; b++) {
            short[][] rows = MainCanvas.readTable("text" + b);
            // Bank 1 keeps only texts 0..125.
            if (b == 1 && rows.length > DYNAMIC + 1) {
                // rows after 125 would lie in the room that message 125 is written into
                short[][] kept = new short[DYNAMIC + 1][];
                System.arraycopy(rows, 0, kept, 0, kept.length);
                rows = kept;
            }
            // At least 128 bounds, so [1][126] and id + 1 always exist. Entries past the last row
            // equal the loaded length, so later ids start out empty.
            glyphBounds[b] = new short[Math.max(rows.length, 127) + 1];
            short[] chars = MainCanvas.join(rows, glyphBounds[b]);
            glyphCodes[b] = new byte[chars.length + SPARE];
            glyphAttrs[b] = new byte[chars.length + SPARE];
            for (int i = 0; i < chars.length; i++) {
                // Each source code 0..255 picks its glyph from blob row 133 and its attribute from
                // row 134.
                glyphCodes[b][i] = game.dataBlob[game.blobOffsets[133] + (chars[i] & 255)];
                glyphAttrs[b][i] = game.dataBlob[game.blobOffsets[134] + (chars[i] & 255)];
            }
        }
    }

    // Custom-map texts (GameScreen loads them into messages 95, 96, ...)
    int getTextStart(int id) {
        return glyphBounds[1][id];
    }

    /**
     * The argument type picks the overload: a short moves a text's start, a byte writes a glyph.
     */
    void setSlot(int id, short start) {
        if (id < glyphBounds[1].length) glyphBounds[1][id] = start;
    }

    void setSlot(int pos, byte glyph) {
        if (pos >= 0 && pos < glyphCodes[1].length) glyphCodes[1][pos] = glyph;
    }

    void setGlyphAttr(int pos, byte attr) {
        if (pos >= 0 && pos < glyphAttrs[1].length) glyphAttrs[1][pos] = attr;
    }

    // Character of a cp1251 code: < 128 ASCII, 192..255 Cyrillic, the rest as Latin-1 (codes over 255 are Unicode already)
    static char toChar(int code) {
        return (char) (code >= 192 && code <= 255 ? code + 848 : code);
    }

    // Text id of bank b as a Java string
    String text(int b, int id) {
        if (id < 0 || id + 1 >= glyphBounds[b].length) return "";
        int start = Math.max(glyphBounds[b][id], 0);
        int end = Math.min(glyphBounds[b][id + 1], glyphCodes[b].length);
        StringBuffer s = new StringBuffer();
        for (int i = start; i < end; i++) {
            int code = glyphCodes[b][i] & 255;
            // Code 13 is left out of the string.
            if (code != 13) s.append(toChar(code));
        }
        return s.toString();
    }

    // Queues a one-line text at (x, y): align 0 left, 1 centre, 2 right of x; y is its top. colour -1 default or 0..2.
    void drawText(int x, int y, int align, String s, int color) {
        StringBuffer t = new StringBuffer();
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            // Line feeds are drawn as spaces because a queued text is a single line.
            t.append(c == '\n' ? ' ' : toChar(c));
        }
        if (itemCount == itemTexts.length) {
            String[] texts = new String[itemCount * 2];
            int[] data = new int[itemCount * 8];
            System.arraycopy(itemTexts, 0, texts, 0, itemCount);
            System.arraycopy(itemData, 0, data, 0, itemCount * 4);
            itemTexts = texts;
            itemData = data;
        }
        itemTexts[itemCount] = t.toString();
        itemData[itemCount * 4] = x;
        itemData[itemCount * 4 + 1] = y;
        itemData[itemCount * 4 + 2] = align;
        itemData[itemCount * 4 + 3] = color;
        itemCount++;
        widths[font] = face.stringWidth(itemTexts[itemCount - 1]);
    }

    void drawStringById(int x, int y, int align, int id) {
        drawText(x, y, align, text(0, id), -1);
    }

    // Raw cp1251 characters (the name being typed)
    void drawChars(int x, int y, int align, byte[] chars, int len, int color) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < len; i++) {
            s.append(toChar(chars[i] & 255));
        }
        drawText(x, y, align, s.toString(), color);
    }

    // Draws the queued texts and empties the queue
    void draw(Graphics g) {
        g.setFont(face);
        for (int i = 0; i < itemCount; i++) {
            int align = itemData[i * 4 + 2];
            put(g, itemTexts[i], itemData[i * 4], itemData[i * 4 + 1],
                    align == 1 ? Graphics.HCENTER : align == 2 ? Graphics.RIGHT : Graphics.LEFT, itemData[i * 4 + 3]);
            // Cleared so a drawn string is not kept alive by the queue.
            itemTexts[i] = null;
        }
        itemCount = 0;
    }

    // Lays out message id word-wrapped inside the rectangle and scrolls it to the top.
    // align 1 centres the lines (others: flush left); style bit 2 centres a text that fits vertically.
    void drawTextBox(int x, int y, int w, int h, int align, int id, int style) {
        boxX = x;
        boxY = y;
        // A width of at least 1 keeps layout() moving on.
        boxW = Math.max(w, 1);
        boxH = h;
        boxAlign = align;
        boxStyle = style;
        boxId = id >= 0 && id + 1 < glyphBounds[1].length ? id : -1;
        scrollOffset = 0;
        lineCount = 0;
        if (boxId >= 0) layout();
        scroll();
    }

    // Draws the text box from line scrollOffset and updates atTop / atBottom
    void flushText(Graphics g) {
        if (boxId < 0) return;
        // Lays the text out again when its bounds change, as when message 125 is rewritten.
        if (glyphBounds[1][boxId] != boxStart || glyphBounds[1][boxId + 1] != boxEnd) layout();
        scroll();
        int height = face.getHeight();
        int shown = Math.max(boxH / height, 1);
        int y = boxY;
        if ((boxStyle & 2) != 0 && lineCount < shown) y += (boxH - lineCount * height) / 2;
        g.setFont(face);
        for (int i = scrollOffset; i < lineCount && i < scrollOffset + shown; i++, y += height) {
            put(g, lines[i], boxAlign == 1 ? boxX + boxW / 2 : boxX, y, boxAlign == 1 ? Graphics.HCENTER : Graphics.LEFT, -1);
        }
    }

    // Breaks the box's message into lines at spaces (or anywhere in a word wider than the box) and at line feeds
    private void layout() {
        String s = text(1, boxId);
        boxStart = glyphBounds[1][boxId];
        boxEnd = glyphBounds[1][boxId + 1];
        lineCount = 0;
        for (int i = 0; i < s.length(); ) {
            int j = i, space = -1, width = 0;
            for (; j < s.length() && s.charAt(j) != '\n'; j++) {
                width += face.charWidth(s.charAt(j));
                if (width > boxW) break;
                if (s.charAt(j) == ' ') space = j;
            }
            if (j < s.length() && s.charAt(j) != '\n' && s.charAt(j) != ' ') {
                // Breaks at the last space after the line start; with none, breaks where the width
                // ran out but takes at least one character, so a glyph wider than the box still
                // advances.
                j = space > i ? space : Math.max(j, i + 1);
            }
            if (lineCount == lines.length) {
                String[] more = new String[lineCount * 2];
                System.arraycopy(lines, 0, more, 0, lineCount);
                lines = more;
            }
            lines[lineCount++] = s.substring(i, j);
            // The space or line feed at a break is dropped.
            i = j < s.length() && (s.charAt(j) == ' ' || s.charAt(j) == '\n') ? j + 1 : j;
        }
    }

    // Keeps scrollOffset in range and sets atTop / atBottom
    private void scroll() {
        int shown = Math.max(boxH / face.getHeight(), 1);
        // Example: 10 lines with 4 shown keep scrollOffset in 0..6. Fewer lines than shown give 0.
        scrollOffset = Math.max(0, Math.min(scrollOffset, lineCount - shown));
        atTop = scrollOffset == 0;
        atBottom = scrollOffset + shown >= lineCount;
    }

    // One text with a dark shadow, moved into the buffer like GameScreen.drawShape (15/10 margin, offsetX/offsetY, shake)
    private void put(Graphics g, String s, int x, int y, int anchor, int color) {
        GameScreen screen = game.screen;
        x += 15 + screen.offsetX;
        y += 10 + screen.offsetY;
        if (game.fastMode && !screen.redrawing) {
            // paint() shifts the whole buffer by scrollShift in fast mode, so taking it away here
            // keeps text still while the map scrolls.
            x -= game.scrollShiftX;
            y -= game.scrollShiftY;
        }
        g.setColor(0);
        // The black copy one pixel down-right is the shadow, and the colour is drawn over it.
        g.drawString(s, x + 1, y + 1, Graphics.TOP | anchor);
        g.setColor(color >= 0 && color < COLORS.length ? COLORS[color] : 0xFFFFFF);
        g.drawString(s, x, y, Graphics.TOP | anchor);
    }
}
