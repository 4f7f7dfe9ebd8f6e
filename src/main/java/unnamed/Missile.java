/*
 * Short-lived map effect: it starts with 699 time units in shorts[0], counts down by elapsed in
 * update and dies once below zero, drawing one of four frames meanwhile.
 */
package unnamed;

public final class Missile extends Actor {
    @Override
    public boolean isAt(int x, int y) {
        return false;
    }

    public Missile(byte sprite, int x, int y) {
        super(2, 3);
        this.shorts[1] = (short)x;
        this.shorts[2] = (short)y;
        this.bytes[1] = sprite;
        this.shorts[0] = 699;
    }

    @Override
    public void draw(GameMap gameMap, byte pass) {
        short x = this.shorts[1];
        short y = this.shorts[2];
        if (pass == 0 && gameMap.isRectVisible(x, y, 20, 20)) {
            // The frame offset 3 - life * 4 / 700 steps up as life drains: 699 gives 0, 350 gives
            // 1 and 0 gives 3.
            gameMap.drawSpriteAt(gameMap.resolveOffsetTile(this.bytes[1], (byte) (3 - (this.shorts[0] * 4) / 700)), x, y);
        }
    }

    @Override
    public void update(int elapsed) {
        if ((this.shorts[0] -= (short) elapsed) < 0) {
            this.die();
        }
    }

    @Override
    public void attach(GameMap gameMap) {
        super.attach(gameMap);
        // Position is given in tiles and becomes pixels here.
        this.shorts[1] *= (short) gameMap.getTileSize();
        this.shorts[2] *= (short) gameMap.getTileSize();
    }

    @Override
    public void move(byte dx, byte dy) {
        this.shorts[1] += (short) (dx * this.map.getTileSize());
        this.shorts[2] += (short) (dy * this.map.getTileSize());
    }
}
