/*
 * Starts the card host from stubs/cardhost as a separate Java process and sends finished slots'
 * cards to it through the game's e-mail form. The http.proxyHost and http.proxyPort properties
 * route the game's HTTP requests to a local port. Tests change the port to reach the host, a port
 * with no listener or their own socket server, and put it back afterwards. All tests share one
 * game: openCard starts from the title when the game is there and otherwise from the card slots,
 * and each test ends with backToTitle.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sends a finished slot's e-card to the card host stand-in (stubs/cardhost), started the way the
 * README starts it; Java's proxy settings point the game's fixed address at it.
 */
public class UploadTest {
    static Process host;
    static CakeGame game;

    @BeforeClass
    public static void startHost() throws Exception {
        // The host prints a line containing "listening" once it has bound, and that line is read
        // before any upload is tried.
        int port = freePort();
        host = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/cardhost/CardHost.java", String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(host.getInputStream()));
        assertTrue(output.readLine().contains("listening"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        game = Game.toTitle(false);
    }

    @AfterClass
    public static void stopHost() {
        host.destroy();
    }

    @Test
    public void cardIsUploadedAndItsIdKept() {
        openCard("PF1", 0);
        // With the second field empty, the form stays the current screen.
        send("bob@example.com", "");
        assertSame("both fields are needed", game.emailForm, game.display.getCurrent());
        send("bob@example.com", "ann@example.com");
        // The host answers with the card's number. The game keeps it as an eight-digit cardId, the
        // PF1 record ends with 100000001, and the last text line ends with a link to id 1.
        Game.await("the upload", () -> !game.uploading && game.display.getCurrent() == game.canvas);
        assertEquals("00000001", game.cardId);
        assertTrue(game.saveStore.getValue("PF1").endsWith("100000001"));
        assertTrue(game.textLabels[game.textLabels.length - 1].text.endsWith("display.php?id=1"));
        backToTitle();
    }

    @Test
    public void rejectedCardAndNoConnectionAreNotUploaded() {
        openCard("PF2", 1);
        // The host refuses an address without '@' with status 400, so the game reports a failed
        // upload.
        send("no address", "ann@example.com");
        Game.await("the answer", () -> !game.uploading && game.uploadFailed);

        // No host: the proxy setting points at a port nobody listens on.
        String port = System.getProperty("http.proxyPort");
        // A port that was just freed has no listener, so the connection fails. The old port is
        // restored right after the wait.
        System.setProperty("http.proxyPort", String.valueOf(freePort()));
        Game.press('5');
        openCard("PF2", 1);
        send("bob@example.com", "ann@example.com");
        Game.await("the answer", () -> !game.uploading && game.uploadFailed);
        System.setProperty("http.proxyPort", port);
        // After a failed upload, uploadedFlag stays 0 and PF2 still holds the record openCard
        // wrote.
        assertEquals("No connection. Not Uploaded.", game.textLabels[0].text);
        assertEquals(0, game.uploadedFlag);
        assertEquals("ANN012BOB2000000000", game.saveStore.getValue("PF2"));
        backToTitle();
    }

    @Test
    public void idThatComesAfterTheAnswerIsWaitedFor() throws Exception {
        // A host that sends its answer at once and the id a second later.
        try (ServerSocket slow = new ServerSocket(0)) {
            // This server takes one connection, reads past the request headers and sends a status
            // line with Content-Length 1. It writes the single body byte a second later, so the
            // game has to keep reading after the headers to get id 7.
            new Thread(() -> {
                try (Socket socket = slow.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    while (!request.readLine().isEmpty()) {
                        // the request's headers
                    }
                    OutputStream answer = socket.getOutputStream();
                    answer.write("HTTP/1.0 200 OK\r\nContent-Length: 1\r\n\r\n".getBytes());
                    answer.flush();
                    Thread.sleep(1000);
                    answer.write('7');
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            String port = System.getProperty("http.proxyPort");
            System.setProperty("http.proxyPort", String.valueOf(slow.getLocalPort()));
            try {
                openCard("PF3", 2);
                send("bob@example.com", "ann@example.com");
                Game.await("the upload", () -> !game.uploading && game.display.getCurrent() == game.canvas);
            } finally {
                // The port goes back in finally, so a failure here does not leave the other tests
                // pointed at this server.
                System.setProperty("http.proxyPort", port);
            }
        }
        assertEquals("00000007", game.cardId);
        backToTitle();
    }

    static int freePort() {
        // Port 0 asks the system for any free port, and the socket is closed straight away. The
        // port is likely, not certain, to stay free.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Gives slot key a finished game with card 2 for BOB and opens its card from the title or the card slots. */
    static void openCard(String key, int slot) {
        // Every call writes the same finished record into the slot, so no test depends on another
        // test's saves.
        Game.onFrame(() -> game.saveStore.setValue(key, "ANN012BOB2000000000"));
        // From the title, four steps down and 5 reach the card slots in state 12. Otherwise the
        // game is expected to be there already.
        if (CakeGame.state == 7) {
            Game.press('8', '8', '8', '8', '5');
        }
        Game.awaitState(12);
        Game.await("the card slots", () -> game.panelReady);
        for (int i = 0; i < slot; i++) {
            Game.press('8');
        }
        Game.press('5');
        Game.awaitState(14);
        // In state 14, key 6 leads to the send question in state 15, and answering it with 5 opens
        // the e-mail form.
        Game.press('6');
        Game.await("the send question", () -> CakeGame.state == 15 && game.textShown);
        Game.press('5');
        Game.await("the e-mail form", () -> game.display.getCurrent() == game.emailForm);
    }

    static void send(String email, String sender) {
        Game.onFrame(() -> {
            game.emailField.setString(email);
            game.senderField.setString(sender);
            // Submitting means calling commandAction directly, inside a frame, with an OK command
            // labelled with string 81.
            game.commandAction(new Command(game.strings.get(81), Command.OK, 1), game.emailForm);
        });
    }

    static void backToTitle() {
        // From the result text, 5 returns to the card slots, and 2 then 5 lead to the title.
        Game.press('5');
        Game.awaitState(12);
        Game.await("the card slots", () -> game.panelReady);
        Game.press('2', '5');
        Game.awaitState(7);
        Game.await("the title menu", () -> game.panelReady);
    }
}
