package ChartDirector;

/**
 * Stand-in for the chart renderer's legend box: where the legend goes. The styling calls are
 * accepted and not rendered.
 */
public class LegendBox {

	final int x;
	final int y;
	final int fontSize;

	LegendBox(int x, int y, int fontSize) {
		this.x = x;
		this.y = y;
		this.fontSize = fontSize;
	}

	public void setAlignment(int alignment) {
	}

	public void setBackground(int color, int edgeColor) {
	}

	public void setRoundedCorners() {
	}

	public void setMargin(int margin) {
	}

	public void setKeySpacing(int keySpacing, int lineSpacing) {
	}

	public void setText(String text) {
	}
}
