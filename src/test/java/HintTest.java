import static org.junit.Assert.*;

import org.junit.Test;

// Mission 1's script shows the objectives (op 29, screen 17), then the advisor (op 28, screen 18, two pages),
// then a tip (op 39) because tips were chosen on screen 28; the pause menu shows the objectives again.
public class HintTest {
    @Test
    public void scriptShowsObjectivesAdvisorAndTip() throws Exception {
        MainCanvas game = Phone.start("stubs/local.jad");
        GameScreen s = Phone.screen();
        Phone.mainMenu();
        Phone.pressUntil('5', 28, 5);
        Phone.press('5'); // tips: yes
        assertTrue(s.hintsEnabled);
        Phone.pressUntil('5', 17, 6);
        assertEquals(0, game.gameState);
        assertEquals(message(1), s.messageId); // mission 1 (hints from 1): objectives 1 + 0
        Phone.press('5');
        assertEquals(1, game.gameState);

        waitForHint();
        assertEquals(18, s.currentScreen);
        assertEquals(2, s.currentHint); // advisor 1 + 1
        assertEquals(message(2), s.messageId);
        Phone.press('5');
        // Each 5 turns a page of the hint; after two pages, play resumes.
        assertEquals(message(2) + 1, s.messageId);
        Phone.press('5');
        assertEquals(1, game.gameState);
        // -1 means that no hint is showing.
        assertEquals(-1, s.currentHint);

        waitForHint();
        assertEquals(18, s.currentScreen);
        assertEquals(3, s.currentHint); // tip 1 + 2
        assertEquals(message(3), s.messageId);
        Phone.press('5');
        assertEquals(1, game.gameState);

        Phone.press('#');
        assertEquals(1, s.currentScreen);
        // 8 then 5 picks the pause menu's second entry, the objectives.
        Phone.press('8', '5');
        assertEquals(17, s.currentScreen);
        assertEquals(message(1), s.messageId);
        Phone.press('5');
        assertEquals(1, game.gameState);
    }

    // First message of hint h (blob K139).
    private static int message(int h) {
        // blobOffsets gives where blob 139 starts in dataBlob, and hint h is entry h from there.
        return Phone.game.dataBlob[Phone.game.blobOffsets[139] + h];
    }

    private static void waitForHint() throws Exception {
        // This waits up to 300 frames for the script to raise a hint, then 3 more before the
        // screen is read.
        for (int i = 0; i < 300 && Phone.screen().currentHint < 0; i++) {
            Phone.frames(1);
        }
        Phone.frames(3);
    }
}
