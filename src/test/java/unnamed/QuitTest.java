package unnamed;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Leaving: key 0 asks to confirm, select sends the logout 3031, the server's answer ends the MIDlet. */
public class QuitTest {

    @Test
    public void keyZeroAndSelectLogOutAndEndTheMidlet() throws Exception {
        final GameHarness game = GameHarness.start();
        final GameMap controller = game.canvas.controller;
        game.press('0');
        game.waitFor("the quit question", new GameHarness.Condition() {
            public boolean holds() {
                return controller.isCurrentCmd((short) 6004);
            }
        });
        game.press(GameHarness.FIRE);
        game.waitFor("the wait for the server", new GameHarness.Condition() {
            public boolean holds() {
                return controller.isCurrentCmd((short) 6007);
            }
        });
        game.waitFor("the end of the MIDlet", new GameHarness.Condition() {
            public boolean holds() {
                return game.canvas.screen.shouldDisconnect() && MIDletBridge.getMIDletContext(game.midlet) == null;
            }
        });
    }

    /**
     * The server answers the logout and closes: the reader queues its answer and the lost connection
     * behind it. Quitting on the answer resets the buffer inside process, whose next packet still reads whole.
     */
    @Test
    public void quittingOnTheAnswerLeavesTheNextQueuedPacketWhole() throws Exception {
        // Loopback with a backlog of one: the single client below is the only connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        GameClient socket = new GameClient(new HostPort("127.0.0.1", (short) server.getLocalPort()));
        Socket peer = server.accept();
        final GameClient session = new GameClient(socket, null);
        final StringBuffer seen = new StringBuffer();
        session.addHandler(new MessageHandler() {
            public void onMessage(Object sender, Buffer message) {
                // Each message shows as its size and first flag: 8004true for the server's answer,
                // 8004false for the lost connection queued behind it.
                seen.append(message.size).append(message.getBoolean(0)).append(' ');
                if (message.getBoolean(0)) {
                    session.shutdown();     // as GameMap.quit does on the server's answer
                }
            }
        });
        // A big-endian length of 2, then those two bytes: 3 and a true flag.
        peer.getOutputStream().write(new byte[] { 0, 2, 3, 1 });
        // Closing right after the write makes the reader queue the lost connection behind the
        // answer.
        peer.close();
        server.close();
        Logger queue = (Logger) GameHarness.field(session, GameClient.class, "buffer");
        // Up to 100 tries of 50 ms, 5 s in all, until at least 8 bytes are queued, so one process
        // call finds both entries.
        for (int i = 0; i < 100 && queue.available() < 8; i++) {
            Thread.sleep(50);
        }
        // One call handles both entries, though the handler shuts the session down on the first.
        assertTrue(session.process((byte) 1));
        assertEquals("8004true 8004false ", seen.toString());
    }
}
