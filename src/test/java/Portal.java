import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.lcdui.TextBox;

/** The score portal stand-in (stubs/ScorePortal.java) on a free port, and the MIDlet pointed at it. */
final class Portal {
    static Process process;
    static int port;

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the MIDlet with AppMidlet.jad's attributes, its ScorePortal-URL on this machine's port. */
    static void bootPointedAt(int port) throws Exception {
        Portal.port = port;
        File jad = File.createTempFile("portal", ".jad");
        jad.deleteOnExit();
        // The project's own JAD, with only the portal's address changed.
        Files.writeString(jad.toPath(), Files.readString(Path.of("AppMidlet.jad"))
                .replace("http://localhost:8080/", "http://127.0.0.1:" + port + "/"));
        Phone.boot("--propertiesjad", jad.getPath());
        Phone.toMenu();
    }

    static void start() throws Exception {
        int free = freePort();
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScorePortal.java", "" + free)
                .redirectErrorStream(true).redirectOutput(new File("target/portal.log")).start();
        Phone.waitFor("the portal", () -> {
            try (Socket socket = new Socket("127.0.0.1", free)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        bootPointedAt(free);
    }

    static String ask(String request) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/" + request).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** Table, right soft key, the dialog's choice, a password when sending; the message shown. */
    static String request(boolean send, String password) throws Exception {
        HighScoreMenu board = Phone.screen.scoreBoard;
        board.keyPressed(Phone.RIGHT_SOFT);
        if (!send) {
            board.keyPressed(Phone.DOWN);
        }
        board.keyPressed(Phone.FIRE);
        if (send) {
            Phone.waitFor("the password box", () -> Phone.current() instanceof TextBox);
            ((TextBox) Phone.current()).setString(password);
            board.commandAction(null, Phone.current());
        }
        Phone.waitFor("the answer", () -> board.getState() == 5);
        String message = (String) Phone.get(board, "message");
        board.keyPressed(Phone.FIRE);
        return message;
    }
}
