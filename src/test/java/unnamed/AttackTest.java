/*
 * Runs a whole fight through the live client. The player walks into the rat, and the test polls
 * the map's object array and the rat's private strength field by reflection until it sees a
 * missile, a damage text and falling strength, and then the rat's death. It then rewrites two
 * fields of the server's latest session so the rat comes back and the next fight ends on the death
 * screen (6002). After that, the client must drop its input handler and stop its canvas. Every
 * wait fails the test once the harness's timeout runs out.
 */
package unnamed;


import org.junit.Test;

/** Walking into the rat attacks it (3002): missiles, damage texts, its health bar, its death; then the player's death. */
public class AttackTest {

    @Test
    public void fightTheRatUntilItDiesThenDieAndLeave() throws Exception {
        final GameHarness game = GameHarness.start();
        final GameMap map = game.canvas.screen.getMap();
        final Unit rat = map.findUnit((byte) 2);
        walkInto(game, rat);
        // The flags are joined with |= so each stays set once seen; the missile and the text
        // sprite need not be on the map during the same poll.
        final boolean[] seen = new boolean[2];
        game.waitFor("a missile, a damage text and a shorter health bar", new GameHarness.Condition() {
            public boolean holds() {
                for (Object o : (Object[]) GameHarness.field(map, GameMap.class, "objects")) {
                    seen[0] |= o instanceof Missile;
                    seen[1] |= o instanceof TextSprite;
                }
                // The strength field is boxed as a Byte; the first wait ends only once it has
                // dropped under 100 and both sprites have been seen.
                return seen[0] && seen[1] && ((Byte) GameHarness.field(rat, Unit.class, "strength")).byteValue() < 100;
            }
        });
        game.waitFor("the rat's health bar below half", new GameHarness.Condition() {
            public boolean holds() {
                return ((Byte) GameHarness.field(rat, Unit.class, "strength")).byteValue() < 50;
            }
        });
        game.waitFor("the rat's death", new GameHarness.Condition() {
            public boolean holds() {
                // The rat counts as dead only when it is inactive and the player has also stopped
                // following it.
                return !rat.isActive() && game.canvas.controller.getPlayer().getFollowed() == null;
            }
        });
        // the stand-in: one hit point left and the rat back at once; its first bite kills the player
        Object session = GameHarness.field(null, Class.forName("GameServer"), "latest");
        // The harness passes the values boxed, as an Integer here and a Long below, and Field.set
        // unboxes them to the session fields' own types.
        GameHarness.set(session, "hp", 1);
        GameHarness.set(session, "ratDiedAt", 0L);
        game.waitFor("the rat back", new GameHarness.Condition() {
            public boolean holds() {
                return rat.isActive();
            }
        });
        walkInto(game, rat);
        game.waitFor("the death screen", new GameHarness.Condition() {
            public boolean holds() {
                return game.canvas.controller.isCurrentCmd((short) 6002);
            }
        });
        game.waitFor("the client leaving after the death screen", new GameHarness.Condition() {
            public boolean holds() {
                // The stopped field of MainCanvas is read by reflection and unboxed from Boolean.
                return game.canvas.controller.getInputHandler() == null && (Boolean) GameHarness.field(game.canvas, MainCanvas.class, "stopped");
            }
        });
    }

    /** Steps towards the unit until the player walks into it and follows it. */
    private static void walkInto(final GameHarness game, Unit unit) throws Exception {
        final Player player = game.canvas.controller.getPlayer();
        // At most 30 presses are made; the loop ends early as soon as the player follows this
        // unit.
        for (int i = 0; i < 30 && player.getFollowed() != unit; i++) {
            game.waitFor("the player standing", new GameHarness.Condition() {
                public boolean holds() {
                    return !player.isMoving() && player.getTileX() == 7 && player.getTileY() == 7;
                }
            });
            // Offsets are taken from tile 7,7, where the player stands between presses, and
            // horizontal moves come first. For example, a rat at 9,5 gives dx=2, so the player
            // goes RIGHT; at 7,5 dx=0 and dy=-2, so the player goes UP.
            int dx = unit.getTileX() - 7, dy = unit.getTileY() - 7;
            game.press(dx > 0 ? GameHarness.RIGHT : dx < 0 ? GameHarness.LEFT : dy > 0 ? GameHarness.DOWN : GameHarness.UP);
        }
    }
}
