package unnamed;

/** Records what the controller tells the screen (message id and its texts, one line each) for the talk and request tests. */
final class TalkProbe implements MessageHandler {
    private final StringBuffer seen = new StringBuffer();

    /**
     * Index in the recorded text just past the last match; later waits look only after it, so a
     * repeated line must arrive again to count.
     */
    private int from;

    /**
     * Lines are recorded from here on, so the probe must exist before the actions it waits for.
     */
    TalkProbe(GameMap controller) throws Exception {
        ((Buffer) GameHarness.field(controller, GameMap.class, "listeners")).push(this);
    }

    public void onMessage(Object source, Buffer message) {
        // The line starts with the message's size, the id at the front of the strings the tests
        // wait for.
        StringBuffer line = new StringBuffer().append(message.size);
        for (int i = 0; i < message.getObjectCount(); i++) {
            // Only texts are kept, a Token by its text; numbers and other objects leave no trace
            // in the line.
            if (message.getObject(i) instanceof String || message.getObject(i) instanceof Token) {
                line.append('|').append(message.getObject(i) instanceof Token ? ((Token) message.getObject(i)).text : message.getString(i));
            }
        }
        // Messages arrive on the game's thread while the test thread reads the buffer.
        synchronized (this.seen) {
            this.seen.append(line).append('\n');
        }
    }

    /** Waits until a message line containing the given text (id|text|...) is shown after the last one waited for. */
    void waitFor(GameHarness game, final String start) throws InterruptedException {
        try {
            game.waitFor(start, new GameHarness.Condition() {
                public boolean holds() {
                    return saw(start);
                }
            });
        } catch (AssertionError e) {
            synchronized (this.seen) {
                // On a timeout every recorded line goes into the failure, to show what came
                // instead.
                throw new AssertionError(e.getMessage() + "; shown:\n" + this.seen);
            }
        }
    }

    /** Whether the text was shown after the last line waited for; if so, the next wait looks after it. */
    boolean saw(String start) {
        synchronized (this.seen) {
            // A match anywhere in the text counts, not just at a line's start, so "6007" alone
            // matches any line holding it.
            int at = this.seen.toString().indexOf(start, this.from);
            if (at >= 0) {
                // Moving past the match means two waits for the same text need two occurrences.
                this.from = at + start.length();
            }
            return at >= 0;
        }
    }

    /** From the map, opens the menu of the key, waits for its texts and chooses its row. */
    void choose(GameHarness game, int key, String menu, int row) throws InterruptedException {
        // The menu key is pressed only from the map.
        game.awaitScreen(6015);
        game.press(key);
        waitFor(game, menu);
        for (int i = 0; i < row; i++) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
    }

    /** The lines the stand-in server heard (3042): "Hero said '...'", "Hero told Bob '...'". */
    static java.util.List<?> heard() throws Exception {
        return (java.util.List<?>) GameHarness.field(null, Class.forName("GameServer"), "heard");
    }

    /** Waits until the screen's fade is over (keys pressed while it runs are swallowed). */
    static void settle(final GameHarness game) throws InterruptedException {
        game.waitFor("the fade over", new GameHarness.Condition() {
            public boolean holds() {
                return ((FadeEffect) GameHarness.field(game.canvas.screen, UiScreen.class, "fadeEffect")).isHidden();
            }
        });
    }

    /** Presses the right soft key: back (key 17). */
    static void back(GameHarness game) throws InterruptedException {
        // Held for 100 ms and released, with 100 ms after, so the screen sees a full key press.
        game.canvas.keyPressed(-7);
        Thread.sleep(100);
        game.canvas.keyReleased(-7);
        Thread.sleep(100);
    }

    /** Steps towards the unit until the player walks into it (stops when the controller leaves the plain map). */
    static void walkInto(final GameHarness game, Unit unit) throws Exception {
        final Player player = game.canvas.controller.getPlayer();
        // At most 20 steps; stops early when a dialog opens or the unit becomes the player's
        // target.
        for (int i = 0; i < 20 && game.canvas.controller.getDialog() == null && player.getTarget() != unit; i++) {
            game.waitFor("the player standing", new GameHarness.Condition() {
                public boolean holds() {
                    // The player stays on tile 7,7 of the view, so the unit's tile minus 7 gives
                    // the direction.
                    return !player.isMoving() && player.getTileX() == 7 && player.getTileY() == 7;
                }
            });
            int dx = unit.getTileX() - 7, dy = unit.getTileY() - 7;
            // Sideways first: a unit at 9,5 gives dx 2 and a Right; Up comes only once dx is 0.
            game.press(dx > 0 ? GameHarness.RIGHT : dx < 0 ? GameHarness.LEFT : dy > 0 ? GameHarness.DOWN : GameHarness.UP);
        }
    }

    /** Presses each key of the string: digits, '#', '*' and letters as the phone's keypad and keyboard send them. */
    static void type(GameHarness game, String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            game.press(keys.charAt(i));
        }
    }
}
