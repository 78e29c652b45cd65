import static org.junit.Assert.*;

import org.junit.ClassRule;
import org.junit.Test;

// Server news, info and web links: a new profile's offer to go online (50) fetches the stand-in's news (49),
// its operator list (52, then 48 and the tariff 60) and its info screen (51), whose link opens; then "More games".
public class NewsTest {
    /**
     * false is passed here, while the map tests pass true.
     */
    @ClassRule
    public static StandIn standIn = new StandIn(false);

    @Test
    public void showsTheServersNewsAndInfoAndOpensTheLinks() throws Exception {
        GameScreen s = Phone.screen();
        Phone.pressUntil('5', 50, 6);         // first-run notice, operator, tariff: go online?
        Phone.press('5');
        Phone.waitFor(49);
        assertEquals("News", s.nameText);
        Phone.press('5');
        Phone.waitFor(52);                    // the server's operators
        // Entry 1 is the server's operator, which 8 and 5 below pick.
        assertEquals("Test network", Phone.game.operatorNames[1]);
        Phone.press('5');
        Phone.waitFor(48);
        Phone.press('8', '5');
        Phone.waitFor(60);
        Phone.press('5');
        Phone.waitFor(51);
        assertEquals("7001", Phone.game.textGrid[0][0]);  // the chosen operator's SMS number, from the server
        String info = "http://127.0.0.1:" + StandIn.port + "/info";
        assertEquals(info, s.infoText);
        Phone.press('5');                     // Open link
        assertEquals(info, StandIn.nextLink());
        Phone.waitFor(27);
        Phone.press('5');
        Phone.waitFor(65);
        // Six steps down reach More, then its first entry, More games.
        Phone.press('8', '8', '8', '8', '8', '8', '5', '5');  // More, More games
        Phone.waitFor(3);
        assertEquals("http://wap.studio.example/?p=mtog&l=ru", StandIn.nextLink());
    }
}
