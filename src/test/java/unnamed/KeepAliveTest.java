/*
 * Checks, by reading a server-side session's recorded command codes through reflection, that a
 * started game sends its login position and its ping reply, and that after a payment offer and the
 * new login that follows it, the new session gets the payment check. The condition from received
 * is shared with RequestsTest.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

/** Keep-alive and acknowledgements: the ping answered (3030), the position (3039) and the payment check (3049). */
public class KeepAliveTest {

    /**
     * Builds a polling condition that reads the session's "commands" list by reflection and holds
     * once the code is in it. Reflection errors are rethrown unchecked. The session is fixed when
     * the condition is built, so a condition made before a reconnect keeps watching the old
     * session.
     */
    static GameHarness.Condition received(final Object session, final int command) {
        return new GameHarness.Condition() {
            public boolean holds() {
                try {
                    return ((List<?>) GameHarness.field(session, session.getClass(), "commands")).contains(Integer.valueOf(command));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    @Test
    public void pingPositionAndPaymentCheckAreAnswered() throws Exception {
        final GameHarness game = GameHarness.start();
        Object session = GameHarness.field(null, Class.forName("GameServer"), "latest");
        game.waitFor("3039 for the login position", received(session, 31));
        GameHarness.set(session, "lastPing", 0L);
        game.waitFor("3030 for the ping", received(session, 30));
        game.openPaymentOffer();                     // the server menu, its payment offer, OK
        game.press(GameHarness.FIRE);
        game.waitFor("the wait for the SMS", new GameHarness.Condition() {
            public boolean holds() {
                return GameMap.running;
            }
        });
        // The first session is kept in a final local so the condition can compare by identity: it
        // holds once "latest" points to another session object, that is, once a new login has
        // replaced it.
        final Object first = session;
        game.waitFor("the login again after 7 s", new GameHarness.Condition() {
            public boolean holds() {
                try {
                    return GameHarness.field(null, Class.forName("GameServer"), "latest") != first;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // "latest" is read again here, after the swap, so the check watches the new session and
        // not the first one.
        game.waitFor("3049 for the payment check", received(GameHarness.field(null, Class.forName("GameServer"), "latest"), 14));
    }
}
