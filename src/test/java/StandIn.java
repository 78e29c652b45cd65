import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.rules.ExternalResource;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// The stand-in server (stubs/server.py) on a free port and the game with stubs/local.jad pointed at it, for a test
// class: @ClassRule public static StandIn standIn = new StandIn(mainMenu); the server stops after the class.
public class StandIn extends ExternalResource {
    static Process server;
    static int port;
    /**
     * A Vector, since the listener adds from another thread while nextLink reads.
     */
    static Vector<String> links = new Vector<String>();  // the URLs the MIDlet asked the phone to open (platformRequest)
    private final boolean mainMenu;

    // mainMenu: then from the first start of the new profile to the main menu.
    StandIn(boolean mainMenu) {
        this.mainMenu = mainMenu;
    }

    protected void before() throws Throwable {
        // Port 0 lets the system choose a free port; the socket is closed so the server can bind
        // it.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        start();
        String jad = new String(Files.readAllBytes(Paths.get("stubs/local.jad")), "UTF-8");
        Path local = Files.createTempFile("online", ".jad");
        local.toFile().deleteOnExit();
        // The regex's .* stops at the line's end, so only the AoW-Server-Url line changes; the JAD
        // in stubs keeps its own value.
        Files.write(local, jad.replaceAll("AoW-Server-Url:.*", "AoW-Server-Url: http://127.0.0.1:" + port + "/").getBytes("UTF-8"));
        // MicroEmulator reports platformRequest as a message whose text contains "URL: "; whatever
        // follows is kept.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                if (text != null && text.indexOf("URL: ") >= 0) {
                    links.addElement(text.substring(text.indexOf("URL: ") + 5));
                }
            }
        });
        // Phone.start does nothing when a game already runs in this JVM, so this JAD counts only
        // on the first start.
        Phone.start(local.toString());
        if (mainMenu) {
            Phone.mainMenu();
        }
    }

    protected void after() {
        try {
            stop();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // Starts the server on the port.
    static void start() throws Exception {
        File log = File.createTempFile("standin", ".log");
        log.deleteOnExit();
        // Output and errors go to a temporary log, so the server never blocks on a full pipe.
        server = new ProcessBuilder("python3", "stubs/server.py", "" + port).redirectErrorStream(true)
                .redirectOutput(log).start();
        // Polls for up to 10 seconds until the port accepts a connection.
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

    static void stop() throws InterruptedException {
        // server is null before start and after stop, so calling stop twice does nothing.
        if (server != null) {
            server.destroy();
            // Waits until the process has ended before the rule returns.
            server.waitFor();
            server = null;
        }
    }

    // The next URL the MIDlet asked to open (platformRequest hands it over on a thread of its own).
    static String nextLink() throws Exception {
        // Waits at most 50 frames; null if no URL came.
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

    // Custom maps, Download maps: the server's list, then OK on its first map until "in My maps" (55).
    static void downloadFirstMap() throws Exception {
        Phone.customMaps();
        Phone.press('5');
        Phone.waitFor(8);
        Phone.press('5');
        // Screen 54 needs a second OK before the download goes on.
        if (Phone.screen().currentScreen == 54) {
            Phone.press('5');
        }
        Phone.waitFor(55);
    }

    // Custom maps, Missions: the first downloaded map (a new profile has no campaign mission in the list),
    // difficulty, briefing, into play.
    static void playFirstMap() throws Exception {
        Phone.customMaps();
        // Two downs reach Missions.
        Phone.press('8', '8', '5');
        Phone.waitFor(7);
        Phone.press('5');
        Phone.waitFor(10);
        Phone.press('5');
        Phone.waitFor(9);
        Phone.mission();
    }
}
