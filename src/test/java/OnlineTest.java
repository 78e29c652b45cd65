import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// J18 online: a won downloaded map's score goes to the stand-in server and its table opens; with the stand-in
// stopped the connecting screen ends in the failure screen. The helpers below also serve DownloadTest and NewsTest.
public class OnlineTest {
    static Process server;
    static int port;
    static Vector<String> links = new Vector<String>();  // the URLs the MIDlet asked the phone to open (platformRequest)

    // Starts the stand-in server (stubs/server.py) on a free port and the game with stubs/local.jad pointed at it.
    static void startGameOnStandIn() throws Exception {
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        startStandIn();
        String jad = new String(Files.readAllBytes(Paths.get("stubs/local.jad")), "UTF-8");
        Path local = Files.createTempFile("online", ".jad");
        local.toFile().deleteOnExit();
        Files.write(local, jad.replaceAll("AoW-Server-Url:.*", "AoW-Server-Url: http://127.0.0.1:" + port + "/").getBytes("UTF-8"));
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                if (text != null && text.indexOf("URL: ") >= 0) {
                    links.addElement(text.substring(text.indexOf("URL: ") + 5));
                }
            }
        });
        Phone.start(local.toString());
    }

    static void startStandIn() throws Exception {
        File log = File.createTempFile("standin", ".log");
        log.deleteOnExit();
        server = new ProcessBuilder("python3", "stubs/server.py", "" + port).redirectErrorStream(true)
                .redirectOutput(log).start();
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        fail("the stand-in server (python3 stubs/server.py) did not start");
    }

    static void stopStandIn() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    // Lets frames run until the screen shows the given id (a request or the music may hold the game a while).
    static void waitFor(int screenId) throws Exception {
        for (int i = 0; i < 100 && Phone.screen().currentScreen != screenId; i++) {
            Phone.frames(1);
        }
        assertEquals(screenId, Phone.screen().currentScreen);
    }

    // The next URL the MIDlet asked to open (platformRequest hands it over on a thread of its own).
    static String nextLink() throws Exception {
        for (int i = 0; i < 50 && links.isEmpty(); i++) {
            Phone.frames(1);
        }
        if (links.isEmpty()) {
            return null;
        }
        String link = links.firstElement();
        links.removeElementAt(0);
        return link;
    }

    // Back to the main menu from a menu screen.
    static void toMainMenu() throws Exception {
        Phone.pressUntil('#', 65, 5);
        waitFor(65);
    }

    // From the main menu to the custom-map menu 6 (a fresh profile has no saved custom game, so 5 leads to 6).
    static void customMaps() throws Exception {
        toMainMenu();
        Phone.press('8', '5');
        waitFor(6);
    }

    // Custom maps, Download maps: the server's list, then OK on its first map until "in My maps" (55).
    static void downloadFirstMap() throws Exception {
        customMaps();
        Phone.press('5');
        waitFor(8);
        Phone.press('5');
        if (Phone.screen().currentScreen == 54) {
            Phone.press('5');
        }
        waitFor(55);
    }

    // Custom maps, Missions: the first downloaded map (a new profile has no campaign mission in the list),
    // difficulty, briefing, start, into play.
    static void playFirstMap() throws Exception {
        customMaps();
        Phone.press('8', '8', '5');
        waitFor(7);
        Phone.press('5');
        waitFor(10);
        Phone.press('5');
        waitFor(9);
        Phone.mission();
    }

    @BeforeClass
    public static void start() throws Exception {
        startGameOnStandIn();
        Phone.mainMenu();
    }

    @AfterClass
    public static void stop() throws Exception {
        stopStandIn();
    }

    @Test
    public void sendsTheScoreOfAWonMapOnlineAndOpensTheTable() throws Exception {
        GameScreen s = Phone.screen();
        downloadFirstMap();
        playFirstMap();
        assertEquals(1, Phone.game.gameState);
        Phone.press('3', '7', '9', '7', '9');  // the game's own cheat: win at once
        waitFor(25);
        Phone.press('5');
        waitFor(12);
        Phone.press('5');
        waitFor(33);                          // send the score of the custom map?
        Phone.press('5');
        waitFor(13);
        Phone.press('5');                     // via Internet
        waitFor(46);
        Phone.press('2', '3', '4', '5', '6');
        Phone.press('*');
        waitFor(43);                          // five letters are too few
        Phone.press('5');
        waitFor(46);
        Phone.press('7', '*');
        waitFor(40);                          // the server's answer: score sent
        assertEquals(0, s.attackTimer);
        assertEquals("http://127.0.0.1:" + port + "/table?map=1", s.dataText);
        String name = new String(s.nameBuffer, 0, 6, "Cp1251");
        int score = Phone.game.slotValues[Phone.game.fileFlag][9];
        Phone.press('5');                     // Top scores
        assertEquals(s.dataText, nextLink());
        InputStream in = new URL(s.dataText).openStream();
        byte[] page = new byte[1000];
        int n = in.read(page);
        in.close();
        assertEquals("1. " + name + " " + score + "\n", new String(page, 0, n, "UTF-8"));
    }

    @Test
    public void withTheStandInStoppedConnectingEndsInTheFailureScreen() throws Exception {
        stopStandIn();
        try {
            customMaps();
            Phone.press('5');
            waitFor(61);
            assertEquals(0, Phone.screen().bytecode.connState);
            Phone.press('5');
            waitFor(6);
        } finally {
            startStandIn();
        }
    }
}
