import static org.junit.Assert.*;

import org.junit.Test;

// In mission 1 the left soft key opens the overview map (gameState 2): 1/3 set its scale, 2/4/6/8 move its
// cursor, 5 (or the left soft key) shows the battle there, the right soft key returns unchanged; a tap on the
// left soft key's zone opens it and a tap inside the overview jumps to the touched cell.
public class OverviewTest {
    @Test
    public void overviewMapMovesTheView() throws Exception {
        MainCanvas game = Phone.start("stubs/local.jad");
        GameScreen s = Phone.screen();
        Battle board = game.battle;
        Phone.play();

        Phone.press('*');
        assertEquals(2, game.gameState);
        assertEquals(board.originX + 4, s.overviewCursorCol); // its cursor starts in the view's middle
        assertEquals(board.originY + board.mapExtent / 2, s.overviewCursorRow);
        Phone.press('1');
        assertEquals(1, s.overviewScale);
        Phone.press('3');
        assertEquals(2, s.overviewScale);
        // Step, not press, so each '2' moves the cursor one row up; the loop stops at row 2 or
        // after 20 steps.
        for (int i = 0; i < 20 && s.overviewCursorRow > 2; i++) {
            Phone.step('2');
        }
        Phone.step('6');
        int col = s.overviewCursorCol, row = s.overviewCursorRow;
        assertEquals(2, row);
        Phone.press('5');
        assertEquals(1, game.gameState);
        assertEquals(col, s.cursorCol);
        assertEquals(row, s.cursorRow);
        // Showing the battle at row 2 scrolls the view to the map's top edge.
        assertEquals(0, board.originY);

        // The right soft key leaves the overview as it was, so the two 8s move neither the view
        // nor the map cursor.
        Phone.press('*', '8', '8', '#');
        assertEquals(1, game.gameState);
        assertEquals(0, board.originY);
        assertEquals(row, s.cursorRow);

        Phone.tap(10, 310);
        assertEquals(2, game.gameState);
        // Each overview cell spans overviewScale pixels from overviewLeft and overviewTop, so this
        // hits cell 3,18.
        Phone.tap(s.overviewLeft + 3 * s.overviewScale, s.overviewTop + 18 * s.overviewScale);
        assertEquals(1, game.gameState);
        assertEquals(3, s.cursorCol);
        assertEquals(18, s.cursorRow);
        // Row 18 lies low enough that the view is held at its lowest origin, mapHeight -
        // mapExtent.
        assertEquals(board.mapHeight - board.mapExtent, board.originY);
    }
}
