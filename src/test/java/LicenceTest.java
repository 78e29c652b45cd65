import static org.junit.Assert.*;

import org.junit.Test;

// J16: a new profile plays the trial (licence level 0); buying the licence by SMS ends on the failure screen 35 in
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
        waitFor(35);
        assertTrue(s.pendingText, s.pendingText.endsWith(" aow21 lic1 " + s.counterValue));
        assertEquals(0, s.level);
        Phone.press('5');
        assertEquals(65, s.currentScreen);

        Phone.press('2', '2', '2', '2', '5');          // Campaign: difficulty, hints, briefing, mission 1
        play();
        assertEquals(12, order());                     // the trial's biggest order, K130[0]
        win();
        Phone.press('5', '5');                         // results, Continue: mission 2
        play();
        assertEquals(1, s.stage);
        game.scrollY = 2490;                           // the mission's clock, 4 minutes on
        waitFor(29);                                   // the trial ends here
        assertEquals(0, game.gameState);
        Phone.press('#', '5', '5');                    // main menu, Campaign, Continue: mission 2 again
        play();
        win();
        Phone.press('5', '5');                         // results, Continue: mission 3 is past the trial
        assertEquals(29, s.currentScreen);
        Phone.press('#', '5', '8', '5');               // main menu, Campaign, Missions
        assertEquals(7, s.currentScreen);
        assertEquals(2, s.itemCount);

        s.level = 1;                                   // the first licence, set by the test
        Phone.press('#', '5');                         // back to Campaign, Missions again
        assertEquals(7, s.currentScreen);
        assertEquals(3, s.itemCount);                  // missions 1..3 (K132[1] = 4 caps the 3 reached)
        Phone.press('5');                              // mission 1
        play();
        assertEquals(25, order());                     // K130[1]
        win();
        Phone.press('5', '5');
        play();
        assertEquals(1, s.stage);
        game.scrollY = 2490;
        for (int i = 0; i < 40 && game.scrollY < 2510; i++) {
            if (game.gameState == 0 && s.currentScreen == 18) {
                Phone.press('#');                      // the advisor's hint of the fourth minute
            }
            Phone.frames(1);
        }
        assertEquals(1, game.gameState);               // no timer
        win();
        Phone.press('5', '5');                         // results, Continue: mission 3
        assertEquals(9, s.currentScreen);
        assertEquals(2, s.stage);
    }

    // Presses OK through difficulty, hints, briefing, intro and objectives, and closes the advisor's hints, until the
    // battle has run 4 seconds.
    private static void play() throws Exception {
        for (int i = 0; i < 60 && !(Phone.game.gameState == 1 && Phone.game.scrollY > 40); i++) {
            if (Phone.game.gameState == 1) {
                Phone.frames(2);
            } else {
                Phone.press(Phone.screen().currentScreen == 18 ? '#' : '5');
            }
        }
        assertEquals(1, Phone.game.gameState);
    }

    // Opens the menu of mission 1's barracks (right of the headquarters, where the cursor starts) and holds key 2:
    // the order grows to the licence's biggest; then closes the menu.
    private static int order() throws Exception {
        for (int i = 0; i < 8 && (Phone.screen().cursorCol < 8 || Phone.screen().cursorCol > 9); i++) {
            Phone.press(Phone.screen().cursorCol < 8 ? '6' : '4');
        }
        Phone.press('5');
        assertEquals(135, Phone.screen().currentAction);
        Phone.hold('2', 40);
        int amount = Phone.screen().ammo[Phone.screen().selected];
        Phone.press('#');
        return amount;
    }

    // The game's own key sequence wins the mission at once.
    private static void win() throws Exception {
        Phone.press('3', '7', '9', '7', '9');
        waitFor(25);
    }

    // Lets frames run until the screen shows the given id; the advisor's hints on the way are closed.
    private static void waitFor(int screenId) throws Exception {
        for (int i = 0; i < 100 && Phone.screen().currentScreen != screenId; i++) {
            if (Phone.game.gameState == 0 && (Phone.screen().currentScreen == 17 || Phone.screen().currentScreen == 18)) {
                Phone.press('#');
            }
            Phone.frames(1);
        }
        assertEquals(screenId, Phone.screen().currentScreen);
    }
}
