package unnamed;

/**
 * The unit the user controls. Besides the unit state it knows its position in
 * the world (the map around it is a window that the server scrolls), whom it
 * talks to or follows, whether it is pushing something or standing in a shop,
 * and how far it is from each edge of the loaded map window.
 */
public final class Player extends Unit {
    private boolean pushing;
    private boolean inShop;
    private Unit target;
    private Unit followed;
    private int worldX;
    private int worldY;
    private byte level;
    /** Distance in tiles to the left, top, right and bottom edge of the map window. */
    public int leftEdge;
    public int topEdge;
    public int rightEdge;
    public int bottomEdge;

    public Player() {
        super((byte) -1, false);
    }

    public void attach(GameMap gameMap) {
        super.attach(gameMap);
        // The edges need the map, so they are first computed here.
        updateEdges();
    }

    /** The player may start a new step once the previous one is over. */
    public boolean canAct() {
        // A step is allowed only once the previous step's movement is over.
        return isActive() && !isMoving();
    }

    /** Whether the tile one step in the direction lies inside the map window. */
    public boolean canMove(byte direction) {
        int x = getTileX() + GameMap.dirDx(direction);
        int y = getTileY() + GameMap.dirDy(direction);
        int size = map.getGridSize();
        // The window is square: the same grid size bounds both axes, with tiles 0 to size - 1.
        return x >= 0 && y >= 0 && x < size && y < size;
    }

    public boolean isPushing() {
        return pushing;
    }

    public void setPushing(boolean pushing) {
        this.pushing = pushing;
    }

    public boolean isInShop() {
        return inShop;
    }

    public void setInShop(boolean inShop) {
        this.inShop = inShop;
    }

    /** The unit the player is talking to, or null. */
    public Unit getTarget() {
        return target;
    }

    public void setTarget(Unit target) {
        this.target = target;
    }

    /** The unit the player follows, or null. */
    public Unit getFollowed() {
        return followed;
    }

    public void setFollowed(Unit followed) {
        this.followed = followed;
    }

    public void setWorldPosition(int x, int y, byte level) {
        worldX = x;
        worldY = y;
        this.level = level;
    }

    public int getWorldX() {
        return worldX;
    }

    public int getWorldY() {
        return worldY;
    }

    public byte getLevel() {
        return level;
    }

    public void move(byte dx, byte dy) {
        super.move(dx, dy);
        updateEdges();
    }

    public void moveByDirection(byte dir) {
        super.moveByDirection(dir);
        // a step moves the player in the world too (2046 resets the position when the server refuses it)
        worldX += GameMap.dirDx(dir);
        worldY += GameMap.dirDy(dir);
        updateEdges();
    }

    public void moveTo(int x, int y) {
        super.moveTo(x, y);
        updateEdges();
    }

    private void updateEdges() {
        // Before attach the map is null and the edges stay at 0.
        if (map != null) {
            int last = map.getGridSize() - 1;
            leftEdge = getTileX();
            topEdge = getTileY();
            // With a grid of 15 and the player on tile 7, 7, all four edges are 7.
            rightEdge = last - leftEdge;
            bottomEdge = last - topEdge;
        }
    }
}
