/*
 * Sets a quest target by calling the server session's private quest method, then checks the
 * client's compass. The map's directionCode field is read by reflection, together with the text of
 * the message line. Six steps right take the player from a distance of 7 onto the target, where
 * the code turns to -2.
 */
package unnamed;


import org.junit.Test;

/** The quest direction (2067): an arrow at the map's edge and the distance text, updated step by step until reached. */
public class CompassTest {

    @Test
    public void compassPointsEastUntilTheTargetIsReached() throws Exception {
        GameHarness game = GameHarness.start();
        GameMap map = game.canvas.screen.getMap();
        Player player = game.canvas.controller.getPlayer();
        Object session = GameHarness.field(null, Class.forName("GameServer"), "latest");
        // The quest(int, int, String) method is private, so it is found and opened by reflection;
        // the call holds the session's monitor, so it runs exclusive of any server code
        // synchronized on that object.
        java.lang.reflect.Method quest = session.getClass().getDeclaredMethod("quest", int.class, int.class, String.class);
        quest.setAccessible(true);
        synchronized (session) {
            quest.invoke(session, 117, 110, "Well");              // the stand-in's quest direction (190) to 117,110
        }
        game.waitFor("the east arrow and the distance", () -> (Byte) GameHarness.field(map, GameMap.class, "directionCode") == 1
                && message(game).endsWith("Distance: 7"));
        for (int i = 1; i <= 6; i++) {
            int x = player.getWorldX();
            game.press(GameHarness.RIGHT);
            // Each press counts only when world x has risen by exactly one, movement is over and
            // tile x is back at 7, so the next press never lands mid-step.
            game.waitFor("a step", () -> player.getWorldX() == x + 1 && !player.isMoving() && player.getTileX() == 7);
        }
        game.waitFor("the target reached", () -> (Byte) GameHarness.field(map, GameMap.class, "directionCode") == -2
                && message(game).startsWith("You have reached the target"));
    }

    private static String message(GameHarness game) {
        // The message line's text goes through String.valueOf before the endsWith and startsWith
        // checks.
        return String.valueOf(((EditField) GameHarness.field(game.canvas.screen, UiScreen.class, "messageText")).getText());
    }

}
