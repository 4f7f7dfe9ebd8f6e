package unnamed;

import java.lang.reflect.Field;

/** Records what the controller tells the screen (message id and its texts, one line each) for the talk and request tests. */
final class TalkProbe implements MessageHandler {
    private final StringBuffer seen = new StringBuffer();

    TalkProbe(GameMap controller) throws Exception {
        Field f = GameMap.class.getDeclaredField("listeners");
        f.setAccessible(true);
        ((Buffer) f.get(controller)).push(this);
    }

    public void onMessage(Object source, Buffer message) {
        StringBuffer line = new StringBuffer().append(message.size);
        for (int i = 0; i < message.getObjectCount(); i++) {
            if (message.getObject(i) instanceof String || message.getObject(i) instanceof Token) {
                line.append('|').append(message.getObject(i) instanceof Token ? ((Token) message.getObject(i)).text : message.getString(i));
            }
        }
        synchronized (this.seen) {
            this.seen.append(line).append('\n');
        }
    }

    /** Waits until a message line containing the given text (id|text|...) was shown. */
    void waitFor(GameHarness game, final String start) throws InterruptedException {
        try {
            game.waitFor(start, new GameHarness.Condition() {
                public boolean holds() {
                    return saw(start);
                }
            });
        } catch (AssertionError e) {
            synchronized (this.seen) {
                throw new AssertionError(e.getMessage() + "; shown:\n" + this.seen);
            }
        }
    }

    boolean saw(String start) {
        synchronized (this.seen) {
            return this.seen.toString().indexOf(start) >= 0;
        }
    }

    /** A field of an object (or a static one when o is null), read by reflection. */
    static Object field(Object o, Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The lines the stand-in server heard (3042): "Hero said '...'", "Hero told Bob '...'". */
    static java.util.List<?> heard() throws Exception {
        return (java.util.List<?>) field(null, Class.forName("GameServer"), "heard");
    }

    /** Presses the right soft key: back (key 17). */
    static void back(GameHarness game) throws InterruptedException {
        game.canvas.keyPressed(-7);
        Thread.sleep(100);
        game.canvas.keyReleased(-7);
        Thread.sleep(100);
    }

    /** Presses each key of the string: digits, '#', '*' and letters as the phone's keypad and keyboard send them. */
    static void type(GameHarness game, String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            game.press(keys.charAt(i));
        }
    }
}
