import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// The link to the game's server: one HTTP request at a time on a thread of its own, and the last answer,
// which GameScreen.runScript() reads as records [len:4][cmd:1][payload len-1].
// The server's address is the MIDlet's application property "AoW-Server-Url".
// A request is a GET of AoW-Server-Url?k=kind&e=requestTopic&id=..&b=..&l=..&r=..&t=.. (+ m, s, bug, bm below);
// the bug report (kind 0) is a POST of GameScreen.packetBuffer ("d=...") to the same address.
final class Connection implements Runnable {
    /**
     * Empty answers, failed requests and malformed ones leave null here when they are the latest
     * request; a kind 0 request never sets it.
     */
    byte[] response;         // the last answer
    /**
     * Null when the dump was shorter than 7 bytes or the request failed.
     */
    byte[] state;            // a downloaded dump's 7 header bytes (response[0..6])
    int requestTopic;        // what fetchScript asks for: 1 map list, 2 chosen map, 3 news and tariffs, 4 score, 6 activation
    volatile int connState;  // 1 while a request runs, else 0
    int bugMode;
    int bugValue;

    private GameScreen screen;
    private byte kind;       // 0 send the bug report, 1 fetch dump bugValue, 2 the request requestTopic names
    private volatile int latestRequest; // number of the latest request; cancelRequest() moves it on, so a late answer is dropped
    private int taken;       // number of the request a thread has picked up
    private HttpConnection link;

    Connection(GameScreen screen) {
        this.screen = screen;
    }

    // The request requestTopic names; the answer is run by runScript on screen 53.
    void fetchScript(byte kind) {
        screen.busy = true;  // a script paused on an earlier screen is not resumed from the connecting screen
        request(kind);
    }

    // Sends the bug report in packetBuffer.
    void sendBugReport(byte kind) {
        request(kind);
    }

    // Fetches dump bugValue into response and state.
    void fetchDump(byte kind) {
        request(kind);
    }

    // Back on the connecting screen: gives up the running request.
    void cancelRequest() {
        HttpConnection c;
        synchronized (this) {
            latestRequest++;
            connState = 0;
            c = link;
            link = null;
        }
        close(c);
    }

    /**
     * Raising latestRequest makes any thread still working on an earlier request drop its answer.
     */
    private synchronized void request(byte kind) {
        this.kind = kind;
        latestRequest++;
        connState = 1;
        new Thread(this).start();
    }

    public void run() {
        int id;
        byte k;
        synchronized (this) {
            // Two quick requests start two threads; the first to get here serves the newest one,
            // so the other has nothing left to do.
            if (taken == latestRequest) {
                return;  // another thread has picked up this request
            }
            id = taken = latestRequest;
            k = kind;
        }
        byte[] answer = null;
        HttpConnection c = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            String url = screen.game.midlet.getAppProperty("AoW-Server-Url");
            // Uses '&' when the server URL already carries a query.
            c = (HttpConnection) Connector.open(url + (url.indexOf('?') < 0 ? "?" : "&") + query(k), Connector.READ_WRITE, true);
            synchronized (this) {
                // Cancelled while the connection was opening: fail, so the connection is closed
                // below.
                if (id != latestRequest) {
                    throw new IOException();
                }
                // Published so cancelRequest() can close it from another thread and end a blocked
                // read.
                link = c;
            }
            if (k == 0) {
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                out = c.openOutputStream();
                out.write(screen.packetBuffer, 0, screen.packetLength);
                out.close();
            }
            // Any status but 200 counts as no answer.
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException();
            }
            in = c.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            answer = bytes.toByteArray();
        } catch (Exception e) {
            answer = null;
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception closed) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception closed) {
            }
        }
        // Also runs after cancelRequest() closed it; the second close's error is swallowed.
        close(c);
        if (k == 2) {
            // showScreen(53) calls fetchScript before it sets currentScreen: let it finish
            for (int i = 0; i < 100 && id == latestRequest && screen.currentScreen != 53; i++) {
                MainCanvas.sleepMillis(10);
            }
        }
        synchronized (this) {
            if (id != latestRequest) {
                return;  // cancelled or replaced by a newer request
            }
            link = null;
            if (k == 1) {
                response = answer;
                state = null;
                if (answer != null && answer.length >= 7) {
                    state = new byte[7];
                    System.arraycopy(answer, 0, state, 0, 7);
                }
            } else if (k == 2 && screen.currentScreen == 53) {
                int count = answer == null ? -1 : count(answer);
                boolean ran = false;
                if (count > 0) {
                    response = answer;
                    // count() returns at most 127, so the cast keeps the value.
                    screen.scriptCommandCount = (byte) count;
                    screen.scriptCommandIndex = 0;
                    screen.scriptPos = 0;
                    screen.mode = 0;
                    try {
                        screen.runScript();
                        ran = true;
                    } catch (Exception e) {
                        response = null;
                    }
                }
                // runScript may already have moved to another screen; then it is left there.
                if (!ran && screen.currentScreen == 53) {
                    // no usable answer: leave the connecting screen as Back does
                    response = null;
                    screen.showScreen(61, false);
                    screen.selected = 0;
                }
            }
            // Only the latest request clears it, so a stale thread never hides a running one.
            connState = 0;
        }
    }

    // The number of records [len:4][cmd:1][len-1 bytes] that exactly fill the answer, or -1.
    private static int count(byte[] answer) {
        int count = 0;
        int at = 0;
        while (at < answer.length) {
            if (at + 5 > answer.length) {
                return -1;
            }
            int len = (answer[at] & 0xff) << 24 | (answer[at + 1] & 0xff) << 16 | (answer[at + 2] & 0xff) << 8 | answer[at + 3] & 0xff;
            // len counts the command byte, so it must be at least 1 and fit in what follows the 4
            // length bytes.
            if (len < 1 || len > answer.length - at - 4) {
                return -1;
            }
            at += 4 + len;
            count++;
        }
        // Over 127 records is refused because the count is stored in a byte.
        return count > 127 ? -1 : count;
    }

    // What the server needs: the installation id, the build, the licence level, the region and tariff variant,
    // and per request the chosen map, the encoded score record, or the dump wanted.
    private String query(byte k) {
        MainCanvas game = screen.game;
        String q = "k=" + k + "&e=" + requestTopic + "&id=" + screen.counterValue + "&b=" + game.buildNumber
                + "&l=" + screen.level + "&r=" + game.operatorIndex + "&t=" + game.tariffVariant;
        if (k == 2 && requestTopic == 2) {
            // returnSelection must index downloadMapIds.
            q += "&m=" + screen.downloadMapIds[screen.returnSelection];
        }
        if (k == 2 && requestTopic == 4) {
            q += "&s=" + escape(screen.scoreRecord, screen.scoreRecordLength);
        }
        if (k == 1) {
            q += "&bug=" + bugValue + "&bm=" + bugMode;
        }
        return q;
    }

    /**
     * Percent-encodes all but letters, digits, '-', '_' and '.'; byte 0x20 becomes "%20" and byte
     * -1 becomes "%FF".
     */
    private static String escape(byte[] bytes, int length) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int b = bytes[i] & 0xff;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '-' || b == '_' || b == '.') {
                s.append((char) b);
            } else {
                s.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return s.toString();
    }

    private static void close(HttpConnection c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
        }
    }
}
