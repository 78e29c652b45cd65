import static org.junit.Assert.*;

import org.junit.Test;

// From the options: sound, graphics detail, the operator; then the difficulty (screen 10) and the
// advisor's hints (screen 28) on the way into the campaign.
public class OptionsTest {
    @Test
    public void optionsSetSoundDetailOperatorDifficultyAndHints() throws Exception {
        MainCanvas game = Phone.start("stubs/local.jad");
        Phone.mainMenu();
        GameScreen screen = Phone.screen();
        assertEquals(1, screen.soundEnabled);                // sound turned on at the prompt (screen 27)
        Phone.press('8', '8', '5');
        assertEquals(11, screen.currentScreen);
        Phone.press('5');
        assertEquals(0, screen.soundEnabled);
        Phone.press('5');
        assertEquals(1, screen.soundEnabled);

        // Each 5 on this row cycles the detail level: 1, 2, 0.
        Phone.press('8', '5');
        assertEquals(1, game.detailLevel);
        // The label stays "Operator" at every level, although it is looked up as item + detail
        // level.
        assertEquals("Operator", operatorLabel());
        assertTrue(game.animationsEnabled && game.extraGraphics && !game.fastMode && !game.smoothScroll);
        assertEquals(0, game.fogMode);
        // Level 2 adds fast mode and smooth scrolling; level 0 turns off animations and extra
        // graphics and sets fog mode 1.
        Phone.press('5');
        assertEquals(2, game.detailLevel);
        assertEquals("Operator", operatorLabel());
        assertTrue(game.fastMode && game.smoothScroll);
        Phone.press('5');
        assertEquals(0, game.detailLevel);
        assertEquals("Operator", operatorLabel());
        assertTrue(!game.animationsEnabled && !game.extraGraphics && !game.fastMode);
        assertEquals(1, game.fogMode);
        assertEquals(11, screen.currentScreen);

        Phone.press('8', '5');
        assertEquals(48, screen.currentScreen);
        Phone.press('8', '5', '5');                      // "Test network", its tariff, OK
        assertEquals(1, game.operatorIndex);
        // Picking the operator fills textGrid[0] with its numbers.
        assertEquals("7004", game.textGrid[0][3]);
        assertEquals(65, screen.currentScreen);

        Phone.press('5');                                // Campaign: no saved game, so the difficulty first
        assertEquals(10, screen.currentScreen);
        Phone.press('8', '5');                           // Hard
        assertEquals(1, screen.missionDifficulty);
        // The campaign difficulty follows the one just chosen.
        assertEquals(1, screen.campaignDifficulty);
        assertEquals(28, screen.currentScreen);
        Phone.press('5');                                // hints: yes
        assertTrue(screen.hintsEnabled);
        assertEquals(9, screen.currentScreen);
        // # on the hints screen goes back to the difficulty, where 5 picks Easy (0).
        Phone.press('#', '5');                           // back to the difficulty, Easy
        assertEquals(0, screen.missionDifficulty);
        Phone.press('#');                                // hints: no
        assertFalse(screen.hintsEnabled);
        assertEquals(9, screen.currentScreen);
    }

    // The label the options menu (screen 11) draws on its third row: the row's item id plus the detail level.
    private static String operatorLabel() {
        MainCanvas game = Phone.game;
        // Blob 81 gives a screen's first row in blob 80, and +2 picks the third row.
        int item = game.dataBlob[game.blobOffsets[80] + game.dataBlob[game.blobOffsets[81] + 11] + 2];
        // Menu labels come from text table 0, while messages come from table 1.
        return Phone.screen().painter.text(0, item + game.detailLevel);
    }
}
