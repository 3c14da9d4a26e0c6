package com.activeintra.manager;

/**
 * Stand-in for a laid-out piece of a report engine table: a box that can be moved on the page.
 */
public class AITable {

	private int x;
	private int y;
	final int width;
	final int height;

	AITable(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getBottom() {
		return y + height;
	}

	public void move(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
