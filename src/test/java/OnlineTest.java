import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.URL;

import org.junit.ClassRule;
import org.junit.Test;

// Online: a won downloaded map's score goes to the stand-in server and its table opens; with the stand-in
// stopped the connecting screen ends in the failure screen.
public class OnlineTest {
    @ClassRule
    public static StandIn standIn = new StandIn(true);

    @Test
    public void sendsTheScoreOfAWonMapOnlineAndOpensTheTable() throws Exception {
        GameScreen s = Phone.screen();
        StandIn.downloadFirstMap();
        StandIn.playFirstMap();
        assertEquals(1, Phone.game.gameState);
        Phone.win();                          // the game's own cheat: win at once
        Phone.press('5');
        Phone.waitFor(12);
        Phone.press('5');
        Phone.waitFor(33);                    // send the score of the custom map?
        Phone.press('5');
        Phone.waitFor(13);
        Phone.press('5');                     // via Internet
        Phone.waitFor(46);
        Phone.press('2', '3', '4', '5', '6');
        Phone.press('*');
        Phone.waitFor(43);                    // five letters are too few
        Phone.press('5');
        Phone.waitFor(46);
        // A sixth letter makes the name long enough, and * sends it.
        Phone.press('7', '*');
        Phone.waitFor(40);                    // the server's answer: score sent
        assertEquals(0, s.wonCustomStage);
        assertEquals("http://127.0.0.1:" + StandIn.port + "/table?map=1", s.scoreTableUrl);
        // The name buffer holds six Cp1251 bytes, one per key pressed.
        String name = new String(s.nameBuffer, 0, 6, "Cp1251");
        int score = Phone.game.sideStats[Phone.game.playerSide][9];
        Phone.press('5');                     // Top scores
        assertEquals(s.scoreTableUrl, StandIn.nextLink());
        // The table is read straight from the server; one read of up to 1000 bytes is taken as the
        // whole page.
        InputStream in = new URL(s.scoreTableUrl).openStream();
        byte[] page = new byte[1000];
        int n = in.read(page);
        in.close();
        // The table's single row holds the rank, the name, the score and a newline.
        assertEquals("1. " + name + " " + score + "\n", new String(page, 0, n, "UTF-8"));
    }

    @Test
    public void withTheStandInStoppedConnectingEndsInTheFailureScreen() throws Exception {
        // JUnit does not fix the order of tests, so the server is restarted in finally for the
        // other test.
        StandIn.stop();
        try {
            Phone.customMaps();
            Phone.press('5');
            Phone.waitFor(61);
            assertEquals(0, Phone.screen().serverConnection.connState);
            Phone.press('5');
            Phone.waitFor(6);
        } finally {
            StandIn.start();
        }
    }
}
