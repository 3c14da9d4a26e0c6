package com.activeintra.manager;

/**
 * Stand-in for a laid-out piece of a report engine table: a box that can be moved on the page.
 */
public class AITable {

	private int y;
	final int height;

	AITable(int height) {
		this.height = height;
	}

	public int getBottom() {
		return y + height;
	}

	/** Only the vertical position is kept: nothing reads the horizontal one. */
	public void move(int x, int y) {
		this.y = y;
	}
}
