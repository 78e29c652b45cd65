import static org.junit.Assert.*;

import org.junit.Test;

// A new profile plays the trial (licence level 0); buying the licence by SMS ends on the failure screen 35 in
// MicroEmulator, whose SMS connection opens nothing; the trial limits: the biggest order (K130), the stage-1 timer,
// continuing past the last trial mission (K132) and the mission list. Then, behind the check, a level the test sets
// itself opens more missions, a bigger order and mission 2 without the timer.
public class LicenceTest {
    @Test
    public void trialLimitsHoldBuyingBySmsFailsAndALicenceOpensMore() throws Exception {
        MainCanvas game = Phone.start("stubs/local.jad");
        GameScreen s = Phone.screen();
        assertEquals(63, s.currentScreen);
        Phone.press('#');                              // no operator chosen (so no SMS number): main menu
        assertEquals(65, s.currentScreen);
        assertEquals(0, s.level);
        Phone.press('8', '8', '8', '8', '5');          // Full version
        assertEquals(30, s.currentScreen);
        Phone.press('5', '5');                         // Buy by SMS, Send SMS
        Phone.waitFor(35);
        // The text is passed as the message, so a failed check shows what was built.
        assertTrue(s.pendingText, s.pendingText.endsWith(" aow21 lic1 " + s.counterValue));
        // A failed send leaves the licence level at 0.
        assertEquals(0, s.level);
        Phone.press('5');
        assertEquals(65, s.currentScreen);

        Phone.press('2', '2', '2', '2', '5');          // Campaign: difficulty, hints, briefing, mission 1
        Phone.mission();
        assertEquals(12, order());                     // the trial's biggest order, K130[0]
        Phone.win();
        Phone.press('5', '5');                         // results, Continue: mission 2
        Phone.mission();
        assertEquals(1, s.stage);
        // Setting the clock directly saves playing four minutes of frames.
        game.gameTicks = 2490;                           // the mission's clock, 4 minutes on
        Phone.waitFor(29);                             // the trial ends here
        assertEquals(0, game.gameState);
        Phone.press('#', '5', '5');                    // main menu, Campaign, Continue: mission 2 again
        Phone.mission();
        Phone.win();
        Phone.press('5', '5');                         // results, Continue: mission 3 is past the trial
        assertEquals(29, s.currentScreen);
        Phone.press('#', '5', '8', '5');               // main menu, Campaign, Missions
        assertEquals(7, s.currentScreen);
        // The trial lists only two missions.
        assertEquals(2, s.itemCount);

        // The level is set directly, because the SMS purchase above cannot succeed here.
        s.level = 1;                                   // the first licence, set by the test
        Phone.press('#', '5');                         // back to Campaign, Missions again
        assertEquals(7, s.currentScreen);
        assertEquals(3, s.itemCount);                  // missions 1..3 (K132[1] = 4 caps the 3 reached)
        Phone.press('5');                              // mission 1
        Phone.mission();
        assertEquals(25, order());                     // K130[1]
        Phone.win();
        Phone.press('5', '5');
        Phone.mission();
        assertEquals(1, s.stage);
        game.gameTicks = 2490;
        // This runs the clock past 2510 (up to 40 frames) to show that no timer stops the mission
        // at the trial's point.
        for (int i = 0; i < 40 && game.gameTicks < 2510; i++) {
            if (game.gameState == 0 && s.currentScreen == 18) {
                Phone.press('#');                      // the advisor's hint of the fourth minute
            }
            Phone.frames(1);
        }
        assertEquals(1, game.gameState);               // no timer
        Phone.win();
        Phone.press('5', '5');                         // results, Continue: mission 3
        assertEquals(9, s.currentScreen);
        assertEquals(2, s.stage);
    }

    // Opens the menu of mission 1's barracks (right of the headquarters, where the cursor starts) and holds key 2:
    // the order grows to the licence's biggest; then closes the menu.
    private static int order() throws Exception {
        // Up to 8 sideways steps bring the cursor to column 8 or 9, the barracks.
        for (int i = 0; i < 8 && (Phone.screen().cursorCol < 8 || Phone.screen().cursorCol > 9); i++) {
            Phone.press(Phone.screen().cursorCol < 8 ? '6' : '4');
        }
        Phone.press('5');
        assertEquals(135, Phone.screen().openPanel);
        // The order count stops at the licence's cap, so the hold only has to last long enough to
        // reach the bigger cap, 25.
        Phone.hold('2', 40);
        int amount = Phone.screen().orderCounts[Phone.screen().selected];
        Phone.press('#');
        return amount;
    }
}
