package unnamed;

public final class TextSprite extends Actor {
	private final String text;

	public boolean contains(int x, int y) {
		return false;
	}

	public void move(byte dx, byte dy) {
		coords[0] += (short) (dx * map.getTileSize());
		coords[1] += (short) (dy * map.getTileSize());
	}

	public void tick(int delta) {
		super.tick(delta);
		if ((coords[2] -= (short) delta) < 0) {
			expire();
		}
	}

	public TextSprite(String text, byte color, int x, int y) {
		super(2, 3);
		this.text = text;
		state[1] = color;
		coords[0] = (short) x;
		coords[1] = (short) (y - 15);
		coords[2] = 1200;
	}

	public void paint(GameMap map, byte layer) {
		if (layer == 1) {
			char c = ' ';
			String s = text;
			if (s.length() != 0) {
				c = s.charAt(0);
			}
			if (c < '\260' || c > '\303') {
				map.drawLabelAligned((byte) 1, s, PALETTE[state[1]],
						coords[0], coords[1] + (coords[2] * 15) / 1200, 1);
				return;
			}
			map.drawText((byte) 1, s.toCharArray(), 0, s.length(),
					PALETTE[state[1]], coords[0], coords[1]
							+ (coords[2] * 15) / 1200);
		}
	}

	private static final int PALETTE[] = { 0xffffff, 0xff4444, 0x44ff44 };

}
