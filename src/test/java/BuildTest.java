import static org.junit.Assert.*;

import org.junit.Test;

// The player's buildings in mission 1 (headquarters at 2,16, barracks 3 at 8,16): construct a laboratory and
// a wall from the headquarters' build menu, train soldiers with a rally point, buy a research in the laboratory;
// read the info pages of the soldiers and of a research.
public class BuildTest {
    @Test
    public void constructsTrainsAndResearches() throws Exception {
        MainCanvas game = Phone.start("stubs/local.jad");
        GameScreen s = Phone.screen();
        Phone.play();

        // Build menu: the laboratory (row 6), first on an occupied cell, then on a free one near the base.
        Phone.moveTo(3, 17);
        Phone.press('5');
        // 136 is the headquarters' build menu with eight rows: row 6 is the laboratory and row 7
        // is the wall.
        assertEquals(136, s.openPanel);
        assertEquals(8, s.itemCount);
        // Six presses down from row 0 reach row 6.
        press('6', 6);
        Phone.press('5');
        assertEquals(4, s.placementType);
        int money = money();
        // The cell is occupied, so nothing is built and the money stays the same, give or take 20
        // for a kill during the wait.
        Phone.press('5');
        assertEquals(money, game.sideStats[0][4], 20);
        Phone.moveTo(0, 13);
        money = money();
        Phone.press('5');
        assertEquals(money - 600, game.sideStats[0][4], 20); // a kill pays 20
        // occupancy is indexed [row][column], and a building's cell holds its id negated.
        int lab = -game.occupancy[13][0];
        // This is the same 4 as the placement type above.
        assertEquals(4, game.unitData[5656 + lab]);
        assertEquals(1, game.unitData[6060 + lab] & 1); // under construction

        // The wall (row 7): its page, then one wall stone.
        Phone.moveTo(3, 17);
        Phone.press('5');
        assertEquals(136, s.openPanel);
        press('6', 7);
        Phone.press('0');
        assertEquals(2, s.currentScreen);
        assertEquals(93, s.messageId);
        Phone.press('#');
        assertEquals(136, s.openPanel);
        Phone.press('5');
        assertEquals(15, s.placementType);
        Phone.moveTo(1, 15);
        money = money();
        Phone.press('5');
        // A wall stone fills its cell with 1001 instead of a negated building id.
        assertEquals(1001, game.occupancy[15][1]);
        assertEquals(money - 30, game.sideStats[0][4], 20);
        Phone.press('#');
        // # leaves placement, and -1 means nothing is being placed.
        assertEquals(-1, s.placementType);

        // Barracks: one rifleman, gathering at 9,12.
        Phone.moveTo(8, 16);
        Phone.press('5');
        assertEquals(135, s.openPanel);
        String[] names = {"Rifleman:", "Grenadier:", "Rocketeer:"};
        for (int row = 0; row < 3; row++) {             // key 0: each soldier's own info page, then the panel again
            Phone.press('0');
            assertTrue(s.painter.text(1, s.messageId).startsWith(names[row]));
            // After each page, # returns to the panel and 6 moves to the next soldier; after the
            // last one, 4 goes back.
            Phone.press('#', row < 2 ? '6' : '4');
        }
        Phone.press('4');
        Phone.press('2', '1');
        Phone.moveTo(9, 12);
        Phone.press('5');
        assertEquals(135, s.openPanel);
        // The rally point of building 3 (the barracks) is stored in two parallel tables: column,
        // then row.
        assertEquals(9, game.unitData[6161 + 3]);
        assertEquals(12, game.unitData[6262 + 3]);
        int soldiers = game.sideStats[0][0];
        Phone.press('5');
        assertEquals(-1, s.openPanel);
        // This waits up to 500 frames for the soldier count to rise.
        for (int i = 0; i < 100 && game.sideStats[0][0] == soldiers; i++) {
            Phone.frames(5);
        }
        boolean gathers = false;
        // Slots 1..50 are scanned; a living unit headed for 9,12 shows that the rally point was
        // used.
        for (int u = 1; u <= 50; u++) {
            gathers |= game.unitData[1616 + u] > 0 && game.unitData[1717 + u] == 9 && game.unitData[1818 + u] == 12;
        }
        assertTrue(gathers);

        // Laboratory: once built, research 0 (500).
        for (int i = 0; i < 100 && ((game.unitData[6060 + lab] & 1) != 0 || game.sideStats[0][4] < 500); i++) {
            Phone.frames(10);
        }
        Phone.moveTo(0, 13);
        Phone.press('5');
        assertEquals(137, s.openPanel);
        // Research texts start at message 61, one per panel row.
        assertTrue(s.painter.text(1, 61 + s.selected).startsWith("Tank armour:")); // the panel's text
        Phone.press('0');
        assertTrue(s.painter.text(1, s.messageId).startsWith("Tank armour:"));        // its info page
        Phone.press('#');
        assertEquals(137, s.openPanel);
        money = money();
        Phone.press('5');
        assertEquals(money - 500, game.sideStats[0][4], 20);
        // Buying research 0 sets bit 0 of researchMask.
        assertEquals(0, game.unitData[6868 + lab]);
        assertEquals(1L, game.battle.researchMask & 1L);
    }

    // The money, read away from the headquarters' income (every 128 ticks).
    private static int money() throws Exception {
        // Income arrives when gameTicks & 127 wraps to 0, so reading only in ticks 0..100 leaves
        // 27 ticks for the press before the next payment.
        while ((Phone.game.gameTicks & 127) > 100) {
            Phone.frames(1);
        }
        return Phone.game.sideStats[0][4];
    }

    private static void press(char key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Phone.press(key);
        }
    }
}
