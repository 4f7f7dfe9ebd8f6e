/*
 * Runs the client MIDlet in a headless MicroEmulator from a temporary JAD whose Game-* lines give
 * host, port, character name, world and password. The first test listens on loopback and checks
 * the first two packets the client sends: command 3, then command 13 carrying the name. The second
 * test gives a one-letter name and expects a refusal alert. Dismissing that alert must end the
 * MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The start as the emulator runs it: the MIDlet of the JAD logs its character in to the server. */
public class StartTest {

    @Test
    public void midletSendsHelloThenLoginOfTheJadCharacter() throws Exception {
        // Port 0 lets the system pick a free port, which is written into the JAD below; the
        // backlog of one is enough for the single client.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // A missing connection then fails the test after 30 seconds instead of hanging it.
        server.setSoTimeout(30000);
        File jad = File.createTempFile("start", ".jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Game Client, , unnamed.ClientMIDlet\nGame-Host: 127.0.0.1\nGame-Port: " + server.getLocalPort()
                + "\nGame-Name: Hero\nGame-World: 1\nGame-Password: secret1\n");
        out.close();
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "unnamed.ClientMIDlet" });

        Socket client = server.accept();
        client.setSoTimeout(30000);
        DataInputStream in = new DataInputStream(client.getInputStream());
        // The u16 length counts the command byte, so reading that byte and skipping length - 1
        // bytes lands on the next packet's length.
        int length = in.readUnsignedShort();
        assertEquals("hello", 3, in.readUnsignedByte());
        in.skipBytes(length - 1);
        in.readUnsignedShort();
        assertEquals("login", 13, in.readUnsignedByte());
        assertEquals("Hero", Logger.readString(in));
        client.close();
        server.close();
    }

    @Test
    public void badCharacterIsRefusedWithWhatIsWrongThenTheMidletEnds() throws Exception {
        File jad = File.createTempFile("start", ".jad");
        FileWriter out = new FileWriter(jad);
        // The name "x" has one letter, which is the case the expected alert text below names.
        out.write("MIDlet-1: Game Client, , unnamed.ClientMIDlet\nGame-Host: 127.0.0.1\nGame-Port: 1\nGame-Name: x\n"
                + "Game-World: 1\nGame-Password: secret1\n");
        out.close();
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "unnamed.ClientMIDlet" });
        ClientMIDlet midlet = (ClientMIDlet) MIDletBridge.getCurrentMIDlet();
        Alert alert = (Alert) Display.getDisplay(midlet).getCurrent();
        assertEquals("The character's name is too short: at least 2 letters.", alert.getString());
        // The alert is dismissed as a key press would; the MIDlet's context is then expected to be
        // gone.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
        assertNull("the MIDlet ended", MIDletBridge.getMIDletContext(midlet));
    }
}
