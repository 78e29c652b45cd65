/*
 * Checks how MainCanvas turns raw key codes into game key numbers, then drives the main menu into
 * a help page and checks its line wrapping and scrolling. Keys are read back from lastKey one
 * frame after each press while the loop is suspended. Painter fields the test cannot reach
 * directly are read by reflection. The scroll checks rely on the help text wrapping to more lines
 * than its box shows.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The phone's keys as MainCanvas delivers them, the main menu, a help page longer than its text box
// scrolled with 8 and 2, back, and exit.
public class MenuTest {
    @Test
    public void keysMoveThroughTheMenusScrollAHelpPageAndExit() throws Exception {
        MainCanvas game = Phone.start("stubs/local.jad");
        Phone.mainMenu();
        GameScreen screen = Phone.screen();
        Painter painter = game.painter;

        // digits, '*' and '#' (left and right soft key), the emulator's soft keys and arrows with fire
        int[] keys = {Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5,
                Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, '*', '#', -6, -7, -1, -2, -3, -4, -5};
        // codes[i] is the expected lastKey for keys[i]: the soft keys -6 and -7 give 10 and 11,
        // like '*' and '#', and the arrows and fire (-1 to -5) give 2, 8, 4, 6 and 5.
        int[] codes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 10, 11, 2, 8, 4, 6, 5};
        game.suspended = true;                           // the loop leaves the key where keyPressed puts it
        Phone.frames(2);
        for (int i = 0; i < keys.length; i++) {
            Phone.display().keyPressed(keys[i]);
            Phone.frames(1);
            assertEquals("key " + keys[i], codes[i], game.lastKey);
            Phone.display().keyReleased(keys[i]);
        }
        // The fire key above left lastKey at 5, so it is cleared before the loop runs again.
        game.lastKey = -1;
        game.suspended = false;

        assertEquals(65, screen.currentScreen);
        Phone.press('8', '8', '8', '5');
        assertEquals(14, screen.currentScreen);          // help topics
        Phone.press('5');
        assertEquals(2, screen.currentScreen);           // "Controls": message 1
        assertEquals(1, screen.messageId);
        String[] lines = (String[]) field(painter, "lines");
        int count = (Integer) field(painter, "lineCount");
        // Visible lines are the box height divided by the font height, rounded down; for example,
        // a 100-pixel box with a 14-pixel font shows 7.
        int shown = (Integer) field(painter, "boxH") / painter.face.getHeight();
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < count; i++) {
            // Each wrapped line must fit the box width, and the lines joined with spaces must
            // equal the message with its newlines turned into spaces, so wrapping drops no words.
            assertTrue(lines[i], painter.face.stringWidth(lines[i]) <= (Integer) field(painter, "boxW"));
            joined.append(i > 0 ? " " : "").append(lines[i]);
        }
        assertEquals(painter.text(1, 1).replace('\n', ' '), joined.toString());
        assertTrue(count > shown);
        assertTrue(painter.atTop && !painter.atBottom);
        for (int i = 0; i < 40 && !painter.atBottom; i++) {
            Phone.press('8');
        }
        // At the bottom the offset is lineCount minus the visible lines.
        assertEquals(count - shown, painter.scrollOffset);
        assertFalse(painter.atTop);
        Phone.press('2');
        assertEquals(count - shown - 1, painter.scrollOffset);
        assertFalse(painter.atBottom);

        Phone.press('#');
        assertEquals(14, screen.currentScreen);
        Phone.press('#');
        assertEquals(65, screen.currentScreen);
        // Key -2 maps to 8 (down), so seven presses move the selection from row 0 to row 7.
        for (int i = 0; i < 7; i++) {
            Phone.press(-2);
        }
        assertEquals(7, screen.selected);                // "Exit"
        Phone.press('*');
        assertFalse(game.running);
    }

    /**
     * getDeclaredField finds fields declared on the object's own class, private ones included, but
     * not inherited ones.
     */
    private static Object field(Object of, String name) throws Exception {
        Field f = of.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }
}
