import static org.junit.Assert.*;

import org.junit.Test;

// On mission 1's map (12x20 cells, 8 columns in view) the keys 2/4/6/8 move the cursor and scroll the view;
// a tap or a drag puts the cursor on the touched cell and a touch on the map's edge scrolls it.
public class MapControlTest {
    @Test
    public void keysAndPointerMoveTheCursorAndScrollTheMap() throws Exception {
        MainCanvas game = Phone.start("stubs/local.jad");
        GameScreen s = Phone.screen();
        Battle board = game.battle;
        Phone.play();
        assertEquals(0, board.originX);

        // A tap on the cell in view column 3, row 4.
        Phone.tap(3 * 30 + 15, 20 + 4 * 20);
        assertEquals(3, s.cursorCol);
        assertEquals(board.originY + 4, s.cursorRow);
        // A drag carries the cursor with the finger.
        game.pointerPressed(105, 100);
        Phone.frames(1);
        game.pointerDragged(135, 140);
        Phone.frames(1);
        assertEquals(4, s.cursorCol);
        assertEquals(board.originY + 6, s.cursorRow);
        game.pointerReleased(135, 140);
        Phone.frames(3);
        // Touching the right edge scrolls right, the left edge back.
        Phone.tap(230, 100);
        assertTrue(board.originX > 0);
        // Each tap on the left edge scrolls back one step; up to 10 taps are made.
        for (int i = 0; i < 10 && board.originX > 0; i++) {
            Phone.tap(5, 100);
        }
        assertEquals(0, board.originX);

        // Keys: the cursor moves; at the view's right side the view follows it.
        int row = s.cursorRow;
        Phone.step('8');
        assertEquals(row + 1, s.cursorRow);
        Phone.step('2');
        Phone.step('2');
        assertEquals(row - 1, s.cursorRow);
        for (int i = 0; i < 10 && board.originX == 0; i++) {
            Phone.step('6');
        }
        assertTrue(board.originX > 0);
        // Once scrolled, the view keeps the cursor in view column 6.
        assertEquals(board.originX + 6, s.cursorCol);
        Phone.moveTo(0, row);
        assertEquals(0, board.originX);
    }
}
