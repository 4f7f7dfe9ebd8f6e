/*
 * Floating text that counts a 1200 lifetime down by each update's delta and dies once it drops
 * below zero. It is drawn on layer 1 only, climbing from the given y to 15 units above it, and
 * isAt never reports a hit.
 */
package unnamed;

public final class TextSprite extends Actor {
	private final String text;

	public boolean isAt(int x, int y) {
		return false;
	}

	public void move(byte dx, byte dy) {
		shorts[0] += (short) (dx * map.getTileSize());
		shorts[1] += (short) (dy * map.getTileSize());
	}

	public void update(int delta) {
		super.update(delta);
		if ((shorts[2] -= (short) delta) < 0) {
			die();
		}
	}

	public TextSprite(String text, byte color, int x, int y) {
		super(2, 3);
		this.text = text;
		bytes[1] = color;
		shorts[0] = (short) x;
		shorts[1] = (short) (y - 15);
		shorts[2] = 1200;
	}

	public void draw(GameMap map, byte layer) {
		if (layer == 1) {
			char c = ' ';
			String s = text;
			if (s.length() != 0) {
				c = s.charAt(0);
			}
			// First characters in the range '\260'..'\303' go through drawText with the char
			// array; any other, including the space used for empty text, goes through
			// drawLabelAligned.
			if (c < '\260' || c > '\303') {
				// The y offset shrinks with the lifetime: shorts[2] of 1200 gives 15, 600 gives 7
				// and 0 gives 0, so the text climbs from y to y - 15.
				map.drawLabelAligned((byte) 1, s, PALETTE[bytes[1]],
						shorts[0], shorts[1] + (shorts[2] * 15) / 1200, 1);
				return;
			}
			map.drawText((byte) 1, s.toCharArray(), 0, s.length(),
					PALETTE[bytes[1]], shorts[0], shorts[1]
							+ (shorts[2] * 15) / 1200);
		}
	}

	/**
	 * Indexed by the colour byte, so valid colours are 0 to 2.
	 */
	private static final int PALETTE[] = { 0xffffff, 0xff4444, 0x44ff44 };

}
