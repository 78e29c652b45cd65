import static org.junit.Assert.*;

import org.junit.Test;

// J8: on mission 1's map (12x20 cells, 8 columns in view) the keys 2/4/6/8 move the cursor and scroll the view;
// a tap or a drag puts the cursor on the touched cell and a touch on the map's edge scrolls it.
public class MapControlTest {
    @Test
    public void keysAndPointerMoveTheCursorAndScrollTheMap() throws Exception {
        MainCanvas game = Phone.start("stubs/local.jad");
        GameScreen s = Phone.screen();
        Battle board = game.battle;
        play();
        assertEquals(0, board.originX);

        // A tap on the cell in view column 3, row 4.
        tap(3 * 30 + 15, 20 + 4 * 20);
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
        tap(230, 100);
        assertTrue(board.originX > 0);
        for (int i = 0; i < 10 && board.originX > 0; i++) {
            tap(5, 100);
        }
        assertEquals(0, board.originX);

        // Keys: the cursor moves; at the view's right side the view follows it.
        int row = s.cursorRow;
        step('8');
        assertEquals(row + 1, s.cursorRow);
        step('2');
        step('2');
        assertEquals(row - 1, s.cursorRow);
        for (int i = 0; i < 10 && board.originX == 0; i++) {
            step('6');
        }
        assertTrue(board.originX > 0);
        assertEquals(board.originX + 6, s.cursorCol);
        moveTo(0, row);
        assertEquals(0, board.originX);
    }

    // From the first start into mission 1 without the advisor's tips, past its first words.
    static void play() throws Exception {
        Phone.mainMenu();
        Phone.pressUntil('5', 28, 5);
        Phone.press('#');
        Phone.mission();
        Phone.frames(15);
        for (int i = 0; i < 6 && (Phone.screen().hintX >= 0 || Phone.screen().currentAnim >= 0); i++) {
            Phone.press('5');
        }
    }

    // Moves the cursor one cell per key (step: the key is released before the game's next frame reads it).
    static void moveTo(int col, int row) throws Exception {
        GameScreen s = Phone.screen();
        for (int i = 0; i < 40 && (s.cursorCol != col || s.cursorRow != row); i++) {
            step(s.cursorCol < col ? '6' : s.cursorCol > col ? '4' : s.cursorRow < row ? '8' : '2');
        }
    }

    static void step(char key) throws Exception {
        Phone.display().keyPressed(key);
        Phone.display().keyReleased(key);
        Phone.frames(2);
    }

    static void tap(int x, int y) throws Exception {
        Phone.game.pointerPressed(x, y);
        Phone.frames(1);
        Phone.game.pointerReleased(x, y);
        Phone.frames(3);
    }
}
