/*
 * Opens a loopback server socket on a free port, connects a GameClient to it and wraps that
 * connection in a session. It posts message 3003 carrying a long string with multi-byte chars and
 * checks the framing as the peer reads it. It then echoes the same frame back and polls process
 * until a handler sees it decoded as message 2017 with the same string.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** A message sent by the client session goes out on the socket and is decoded by the client's reader. */
public class NetworkTest {

    @Test
    public void sentPacketComesBackThroughTheReader() throws Exception {
        // Port 0 lets the system choose a free port. The 5 s timeout makes accept fail instead of
        // hanging.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        // The client's connect is queued in the backlog, so the accept that follows on the same
        // thread does not block forever.
        GameClient socket = new GameClient(new HostPort("127.0.0.1", (short) server.getLocalPort()));
        Socket peer = server.accept();
        peer.setSoTimeout(5000);
        GameClient session = new GameClient(socket, null);
        try {
            StringBuffer text = new StringBuffer("Caf\u00e9 ");
            // "Café " is 5 chars and each pass adds 2, so the loop stops at 301 chars. That is 6 +
            // 148 × 4 = 598 UTF-8 bytes, far past the 255 at which the length escape starts.
            while (text.length() < 300) {
                text.append("x\u20ac");
            }
            String sent = text.toString();
            session.createMessage((short) 3003).addObject(sent).post();

            // the wire: u16 length (command byte included), command 69, the string
            DataInputStream in = new DataInputStream(peer.getInputStream());
            // The u16 length counts the command byte plus the encoded string. Here that is 1 + 598
            // + 3 = 602.
            int length = in.readUnsignedShort();
            byte[] body = new byte[length];
            in.readFully(body);
            assertEquals(69, body[0]);
            assertEquals(1 + Logger.encodedLength(sent), length);

            // the server answers with the same packet: code 69 is read as message 2017 with one string
            final String[] received = new String[1];
            session.addHandler(new MessageHandler() {
                public void onMessage(Object sender, Buffer message) {
                    if (message.size == 2017) {
                        received[0] = message.getString(0);
                    }
                }
            });
            DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            out.writeShort(length);
            out.write(body);
            out.flush();
            long end = System.currentTimeMillis() + 5000;
            // Polls every 10 ms until process returns true or 5 s pass.
            while (!session.process((byte) 1) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertEquals(sent, received[0]);
        } finally {
            // Runs even when an assertion fails, so the session and both sockets are always
            // closed.
            session.shutdown();
            peer.close();
            server.close();
        }
    }
}
