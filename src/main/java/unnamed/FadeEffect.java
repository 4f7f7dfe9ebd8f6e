/*
 * Draws a cover in one colour whose coverage runs from 0 to maxLevel. Fully shown, it fills the
 * node's whole span. Partly shown, it fills a random subset of step-sized cells. Hidden, it draws
 * nothing. fadeIn and fadeOut only set a direction; onTick then moves level by delta each tick
 * through setLevel, which clamps it and refreshes the layout, until an end is reached, and a
 * finished fade-out also disables the node. setHidden jumps straight to an end and stops any fade.
 */
package unnamed;

import java.util.Random;

public final class FadeEffect extends LayoutNode {

	public FadeEffect setColor(int newColor) {
		color = newColor;
		return this;
	}

	public FadeEffect setMaxLevel(int newMaxLevel) {
		maxLevel = newMaxLevel;
		return this;
	}

	public FadeEffect setStep(int newStep) {
		step = newStep;
		refreshLayout();
		return this;
	}

	public boolean isMoving() {
		return direction != 0;
	}

	public boolean isShown() {
		return direction == 0 && level == maxLevel;
	}

	public boolean isHidden() {
		return direction == 0 && level == 0;
	}

	public FadeEffect() {
		super(false);
		setJustify((byte) 1);
	}

	/**
	 * Copies colour, maxLevel and step only; level and direction stay as the copy already has
	 * them.
	 */
	protected void copyStateTo(LayoutNode node) {
		super.copyStateTo(node);
		((FadeEffect) node).setColor(color).setMaxLevel(maxLevel).setStep(step);
	}

	protected void drawContent(GameMap map) {
		if (!isShown()) {
			if (!isHidden()) {
				// dithered fill: each cell is drawn with probability level / maxLevel,
				// the fixed seed keeps the pattern stable between frames
				random.setSeed(startTime);
				// The first term is always zero, so value is level * 0xffff / maxLevel. With level
				// 3 and maxLevel 10 it is 19660, so a cell is filled when the low 16 random bits
				// are at most 19660, about 30 % of cells.
				int value = (0 * (maxLevel - level) + 0xffff * level) / maxLevel;
				for (int y = 0; y < getSpanEnd((byte) 1); y += step) {
					for (int x = 0; x < getSpanEnd((byte) 0); x += step) {
						if ((random.nextInt() & 0xffff) <= value) {
							map.fillRect(color, x, y, step, step);
						}
					}

				}

				map.setDirtyRect();
			}
		} else {
			map.fillRect(color, 0, 0, getSpanEnd((byte) 0),
					getSpanEnd((byte) 1));
			map.setDirtyRect();
		}
	}

	public FadeEffect setHidden(boolean hidden) {
		direction = 0;
		int newLevel;
		if (!hidden) {
			newLevel = maxLevel;
		} else {
			newLevel = 0;
		}
		level = newLevel;
		return this;
	}

	private void setLevel(int newLevel) {
		// The change test uses the unclamped value, so an out-of-range request still refreshes and
		// is clamped to 0..maxLevel.
		if (level != newLevel) {
			level = Logger.clamp(newLevel, 0, maxLevel);
			refreshLayout();
		}
	}

	protected void onTick(int delta) {
		if (direction != 0) {
			setLevel(level + delta * direction);
			if (direction == -1 && level == 0) {
				direction = 0;
				setEnabled(false);
			}
			if (direction == 1 && level == maxLevel) {
				direction = 0;
			}
		}
	}

	public void fadeIn() {
		// From hidden, the level is reset and the node laid out again before it starts rising.
		// Mid-fade, this only turns the direction upward. Fully shown, nothing happens.
		if (isHidden()) {
			setLevel(0);
			relayout();
			direction = 1;
		} else if (!isShown()) {
			direction = 1;
			return;
		}
	}

	public void fadeOut() {
		if (!isShown()) {
			if (isHidden()) {
				return;
			}
			direction = -1;
		} else {
			setLevel(maxLevel);
			relayout();
			direction = -1;
		}
	}

	private int step = 5;

	private int color;

	private int maxLevel;

	private int level;

	private int direction;

	private final Random random = new Random();

	private final long startTime = System.currentTimeMillis();

}
