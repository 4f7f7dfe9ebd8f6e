package unnamed;

/*
 * Hud: nodes of the loaded UI that the game screen looks up by name. The UI parser
 * stores the image node named "ManaBar" here.
 */
public final class Hud {
    public static Caption manaBar;

    private Hud() {
    }
}
