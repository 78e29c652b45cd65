import static org.junit.Assert.*;

import org.junit.Test;

// A campaign mission started from the main menu (difficulty 10, hints 28, briefing 9, intro 16), won and
// lost: victory 25 / defeat 26, results 12 with the score, the next mission unlocked in list 7 and saved in aow212.
public class MissionTest {
    @Test
    public void campaignMissionIsStartedWonAndLost() throws Exception {
        Phone.start("stubs/local.jad");
        GameScreen screen = Phone.screen();
        Phone.mainMenu();
        Phone.press('5');                                  // Campaign: nothing saved, so the difficulty comes first
        assertEquals(10, screen.currentScreen);
        Phone.press('8', '5');                             // Hard
        assertEquals(1, screen.missionDifficulty);
        assertEquals(28, screen.currentScreen);
        Phone.press('5');                                  // hints: yes
        assertEquals(9, screen.currentScreen);
        Phone.pressUntil('5', 16, 3);                      // the intro follows the briefing
        assertEquals(16, screen.currentScreen);
        Phone.mission();
        assertEquals(1, Phone.game.gameState);
        assertEquals(0, screen.stage);
        assertTrue(Phone.game.sideStats[0][1] > 0);       // the mission's buildings stand on the map

        Phone.win();                                       // the developers' key sequence: win at once
        Phone.press('5');
        assertEquals(12, screen.currentScreen);
        assertTrue(Phone.game.sideStats[0][9] > 0);       // score of the mission
        assertEquals(Phone.game.sideStats[0][9], Phone.game.sideStats[0][10]);
        byte[] profile = Phone.record("aow212");
        assertEquals(1, profile[11]);                      // campaign progress: mission 2 reached
        assertEquals(1, profile[12]);                      // best mission reached

        Phone.press('#');                                  // main menu, Campaign, Missions: two missions now
        Phone.press('5');
        // With a game saved, Campaign opens menu 4 rather than difficulty 10.
        assertEquals(4, screen.currentScreen);
        Phone.press('8', '5');
        assertEquals(7, screen.currentScreen);
        // 8 then 5 picks the list's second row, mission 2 (stage 1).
        Phone.press('8', '5');
        assertEquals(1, screen.stage);
        Phone.press('5', '5');
        assertEquals(9, screen.currentScreen);
        Phone.press('5');
        assertEquals(16, screen.currentScreen);
        Phone.mission();
        assertEquals(1, Phone.game.gameState);

        Phone.press('#');                                  // pause menu: the battle stands still
        // The cursor rests on the headquarters here, and its cell holds the id negated.
        int hq = -Phone.game.occupancy[screen.cursorRow][screen.cursorCol];
        hit(screen.board, hq);                             // the headquarters takes the raiders' last hit
        Phone.press('5');                                  // Resume
        // The defeat comes only once the battle runs again.
        Phone.waitFor(26);
        Phone.press('5');
        assertEquals(12, screen.currentScreen);
        Phone.press('5');                                  // Continue: mission 2 again
        assertEquals(9, screen.currentScreen);
        assertEquals(1, screen.stage);
    }

    // Damages a building through Battle.reduceHealth, the call a unit's shot makes. (Left alone, the enemy raids take
    // mission 1's headquarters after about 190 s of play; this gives the same defeat at once.)
    private static void hit(Battle board, int building) throws Exception {
        // reduceHealth is private, so it is reached by reflection; its first parameter is a byte,
        // hence the cast below.
        java.lang.reflect.Method m = Battle.class.getDeclaredMethod("reduceHealth", byte.class, int.class);
        m.setAccessible(true);
        // 1000 is the damage of this single hit.
        m.invoke(board, (byte) building, 1000);
    }
}
