import static org.junit.Assert.*;

import org.junit.Test;

// Mission 1's six riflemen (4..6,11..13) selected: 5 on open ground sends them there, 5 on an enemy soldier
// sets it as their target and they shoot it down; holding 5 opens the order popup (145), whose second entry adds
// the cursor's cell as a waypoint.
public class OrdersTest {
    @Test
    public void selectedSoldiersMoveAttackAndTakeWaypoints() throws Exception {
        MainCanvas game = Phone.start("stubs/local.jad");
        GameScreen s = Phone.screen();
        byte[] unit = game.unitData;
        byte[][] chosen = game.selectionGroups;
        Phone.play();
        Phone.moveTo(4, 11);
        // Holding 5 at 4,11 starts a box selection, and the press at 6,13 closes it.
        Phone.hold('5', 6);
        Phone.moveTo(6, 13);
        Phone.press('5');
        // Entry 50 of a group holds its size, and entries 0..49 hold the unit ids.
        assertEquals(6, chosen[0][50]);

        Phone.moveTo(5, 9);
        Phone.press('5');
        for (int i = 0; i < 6; i++) {
            assertEquals(5, unit[1717 + chosen[0][i]]);
            assertEquals(9, unit[1818 + chosen[0][i]]);
            // A move order clears any target, leaving 0.
            assertEquals(0, unit[1919 + chosen[0][i]]);
        }
        // Ids 1..6 in the cell mean one of the riflemen has arrived.
        for (int i = 0; i < 40 && !(game.occupancy[9][5] >= 1 && game.occupancy[9][5] <= 6); i++) {
            Phone.frames(2);
        }
        assertTrue(game.occupancy[9][5] >= 1 && game.occupancy[9][5] <= 6);

        // Enemy soldiers use ids from 51; the test takes whichever of 51 and 52 still lives.
        int enemy = unit[1616 + 51] > 0 ? 51 : 52;
        for (int i = 0; i < 5 && s.targetId != enemy; i++) {
            // The enemy keeps moving, so the cursor is placed again until it lands on it.
            Phone.moveTo(unit[enemy], unit[101 + enemy]);
        }
        assertEquals(enemy, s.targetId);
        Phone.press('5');
        assertEquals(enemy, unit[1919 + chosen[0][0]]);
        int tick = game.gameTicks;
        for (int i = 0; i < 60 && unit[1616 + enemy] > 0; i++) {
            Phone.frames(2);
        }
        assertTrue(unit[1616 + enemy] <= 0);
        Phone.frames(20);
        assertTrue(game.gameTicks > tick + 20); // the battle runs on

        Phone.moveTo(4, 4);
        Phone.hold('5', 6);
        assertEquals(145, s.openPanel);
        // 6 then 5 picks the popup's second entry, which adds a waypoint.
        Phone.press('6', '5');
        assertEquals(-1, s.openPanel);
        for (int i = 0; i < chosen[0][50]; i++) {
            // Each selected unit now has one waypoint, at 4,4.
            assertEquals(1, unit[4545 + chosen[0][i]]);
            assertEquals(4, unit[3535 + chosen[0][i]]);
            assertEquals(4, unit[3636 + chosen[0][i]]);
        }
    }
}
