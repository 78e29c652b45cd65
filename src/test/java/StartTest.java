import static org.junit.Assert.*;

import org.junit.Test;

// The game starts in MicroEmulator and its keys move between screens.
public class StartTest {
    @Test
    public void startsOnTheFirstRunNoticeAndKeysMoveOn() throws Exception {
        MainCanvas game = Phone.start("stubs/local.jad");
        assertSame(game, Phone.display().getCurrent());
        assertEquals(0, game.gameState);
        assertEquals(63, Phone.screen().currentScreen);
        Phone.pressUntil('5', 48, 3);
        assertEquals(48, Phone.screen().currentScreen);
    }
}
