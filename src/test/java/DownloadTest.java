import static org.junit.Assert.*;

import org.junit.ClassRule;
import org.junit.Test;

// Download custom maps from the (stand-in) server; play a downloaded map from the mission list and delete it,
// also one whose layout is a file of its own.
public class DownloadTest {
    /**
     * One server serves the whole class; the map tests pass true, and NewsTest passes false.
     */
    @ClassRule
    public static StandIn standIn = new StandIn(true);

    @Test
    public void listsTheServersMapsAndDownloadsOne() throws Exception {
        GameScreen s = Phone.screen();
        Phone.customMaps();
        Phone.press('5');                     // Download maps
        Phone.waitFor(8);
        assertEquals("Ford", s.rowTexts[0][0]);
        assertEquals("Valley", s.rowTexts[0][2]);
        Phone.press('5');
        Phone.waitFor(54);                    // download this map?
        Phone.press('5');
        Phone.waitFor(55);
        assertEquals(1, s.savedMapIds[0]);
        assertEquals("Ford", s.savedMapNames[0]);
        Phone.press('5', '5');                // back to the list: the map is now owned, OK goes straight to 55
        Phone.waitFor(8);
        Phone.press('5');
        assertEquals(55, s.currentScreen);
    }

    @Test
    public void playsADownloadedMapFromTheMissionListAndDeletesIt() throws Exception {
        GameScreen s = Phone.screen();
        StandIn.downloadFirstMap();
        StandIn.playFirstMap();
        assertEquals(1, Phone.game.gameState);
        // Downloaded maps are numbered after the campaign's stages: stage 7 + slot.
        assertEquals(7 + 0, s.stage);         // slot 0 holds the map
        assertEquals(20, s.board.mapWidth);   // Ford is 20x20
        Phone.press('#');                     // pause, quit to menu
        Phone.waitFor(1);
        // Six steps down reach the quit entry, then 5 confirms; 65 is the main menu.
        Phone.press('8', '8', '8', '8', '8', '8', '5');
        Phone.waitFor(65);
        Phone.customMaps();
        Phone.press('8', '5');                // My maps
        Phone.waitFor(57);
        Phone.press('5');
        Phone.waitFor(58);
        Phone.press('5');                     // Delete map
        // Deleting frees slot 0, so its id returns to -1.
        assertEquals(-1, s.savedMapIds[0]);
        assertEquals(44, s.currentScreen);     // no map left
    }

    // The map's record names layout file m0 (test data, 24x20): the rest of the stage is read from the record again.
    @Test
    public void playsADownloadedMapWhoseLayoutIsAFileOfItsOwn() throws Exception {
        StandIn.downloadFirstMap();
        byte[] ford = Phone.record("aow2100");  // size (16 bits), 255, Ford's inline layout (207 bytes), the rest
        // The 3 header bytes replace the first 210, so the new record is 207 bytes shorter than
        // Ford's.
        byte[] own = new byte[ford.length - 207];
        // The size is big-endian and does not count its own two bytes.
        own[0] = (byte) ((own.length - 2) >> 8);
        own[1] = (byte) (own.length - 2);
        own[2] = 0;                             // layout m0
        System.arraycopy(ford, 210, own, 3, ford.length - 210);
        Phone.setRecord("aow2100", own);
        StandIn.playFirstMap();
        // Ford's record is restored right after loading, so later tests read the inline layout
        // again.
        Phone.setRecord("aow2100", ford);
        assertEquals(24, Phone.screen().board.mapWidth);
        Phone.press('#');                       // pause, quit to menu
        Phone.waitFor(1);
        Phone.press('8', '8', '8', '8', '8', '8', '5');
        Phone.waitFor(65);
    }
}
