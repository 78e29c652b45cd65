import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Sends one premium SMS (JSR-120) on a thread of its own: the text GameScreen builds (sendText, takeMessage)
// goes to url ("sms://" + recipient). sending stays true until the attempt is over; result is 0 only
// after a send that succeeded, and a failure otherwise.
final class LoginRequest implements Runnable {
    String recipient;
    String url;
    volatile boolean sending;
    volatile int result = -1;
    private MainCanvas game;

    void start(MainCanvas game) {
        this.game = game;
        result = -1;
        sending = true;
        try {
            new Thread(this).start();
        } catch (Throwable e) {
            sending = false;
        }
    }

    public void run() {
        int reply = -1;
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(url);
            game.screen.sendText(connection);
            TextMessage message = game.screen.takeMessage();
            if (message != null) {
                connection.send(message);
                reply = 0;
            }
        } catch (Throwable e) {
            reply = -1;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Throwable e) {
            }
            result = reply;
            sending = false;
        }
    }
}
