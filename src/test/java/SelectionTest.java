import static org.junit.Assert.*;

import org.junit.Test;

// Mission 1's six riflemen stand at 4..6,11..13. Key 5 selects one, holding 5 and moving selects a box, 5 twice
// selects every soldier in view; 1/3/7/9 held keep the selection as a group, tapped select it again, tapped twice
// find it. By touch: the right soft key's zone deselects, a group's pad selects the group, a tap one soldier.
public class SelectionTest {
    @Test
    public void selectsSoldiersAndKeepsGroups() throws Exception {
        MainCanvas game = Phone.start("stubs/local.jad");
        GameScreen s = Phone.screen();
        Phone.play();
        // Row 0 is the current selection and rows 1 on are the groups; entry 50 of a row holds its
        // soldier count.
        byte[][] chosen = game.selectionGroups;

        Phone.moveTo(6, 12);
        Phone.press('5');
        assertEquals(1, chosen[0][50]);
        assertEquals(1, chosen[0][0]);
        Phone.press('#');
        assertEquals(0, chosen[0][50]);

        Phone.moveTo(4, 11);
        // Holding 5 for six frames anchors a box at 4,11; the next press of 5 closes it at the
        // cursor.
        Phone.hold('5', 6);
        Phone.moveTo(5, 13);
        Phone.press('5');
        assertEquals(4, chosen[0][50]); // those at 4,11 4,12 4,13 5,13

        Phone.hold('1', 6);
        assertEquals(4, chosen[1][50]);
        Phone.press('#');
        assertEquals(0, chosen[0][50]);
        Phone.press('1');
        assertEquals(4, chosen[0][50]);
        Phone.moveTo(3, 4);
        // Moving the cursor up scrolled the view above row 5; finding the group has to bring it
        // back.
        assertTrue(game.battle.originY < 5);
        twice('1');
        assertEquals(5, game.battle.originY);
        assertEquals(4, s.cursorCol); // on the soldier nearest the group's middle, at 4,12
        assertEquals(12, s.cursorRow);

        Phone.press('#');
        twice('5');
        assertEquals(6, chosen[0][50]);

        // The right soft key's zone, at the bottom right.
        Phone.tap(230, 310);
        assertEquals(0, chosen[0][50]);
        Phone.tap(60, 310); // group 1's pad in the bottom bar
        assertEquals(4, chosen[0][50]);
        // Map cells are 30 × 20 pixels below a 20-pixel top bar; +15 aims at the middle of column
        // 6, row 12.
        Phone.tap((6 - game.battle.originX) * 30 + 15, 20 + (12 - game.battle.originY) * 20);
        assertEquals(1, chosen[0][50]);
        assertEquals(1, chosen[0][0]);
    }

    private static void twice(char key) throws Exception {
        // Presses 40 ms long and 120 ms apart, so the game reads two quick taps, not a hold and
        // not two separate presses.
        for (int i = 0; i < 2; i++) {
            Phone.display().keyPressed(key);
            Thread.sleep(40);
            Phone.display().keyReleased(key);
            Thread.sleep(120);
        }
        Phone.frames(3);
    }
}
