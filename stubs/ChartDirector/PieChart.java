package ChartDirector;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the chart renderer's pie chart: draws the pie of the setData values, and the legend
 * of their labels, with Java2D on a white canvas. 3D, sector and label styles are accepted and not
 * rendered.
 */
public class PieChart {

	private static final Color[] COLORS = {new Color(0xff3333), new Color(0x33ff33), new Color(0x6666ff),
		new Color(0xffff00), new Color(0xff66ff), new Color(0x99ffff), new Color(0xffcc33), new Color(0xcccccc)};

	private final int width;
	private final int height;
	private int centerX;
	private int centerY;
	private int radius;
	private double[] data = new double[0];
	private String[] labels = new String[0];
	private LegendBox legendBox;

	public PieChart(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setPieSize(int x, int y, int r) {
		centerX = x;
		centerY = y;
		radius = r;
	}

	public void set3D(int depth, int angle, boolean shadowMode) {
	}

	public void setData(double[] data, String[] labels) {
		this.data = data;
		this.labels = labels;
	}

	public void setSectorStyle(int shadingMethod, int edgeColor, int edgeWidth) {
	}

	public void setLabelStyle(String font, double fontSize, int fontColor) {
	}

	public void setLabelFormat(String format) {
	}

	public LegendBox addLegend(int x, int y, boolean vertical, String font, double fontSize) {
		// The vertical and font arguments are ignored here, so the legend is always a vertical
		// list in a plain sans-serif font. ChartDirector itself lays the legend out horizontally
		// when vertical is false, and it uses the named font.
		legendBox = new LegendBox(x, y, (int) fontSize);
		return legendBox;
	}

	/** The chart as image bytes; this stand-in always writes JPEG. */
	public byte[] makeChart2(int format) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, width, height);

		double total = 0;
		for (double value : data) total += value;
		double start = 90;
		for (int i = 0; i < data.length && total > 0; i++) {
			double angle = data[i] * 360 / total;
			graphics.setColor(COLORS[i % COLORS.length]);
			graphics.fillArc(centerX - radius, centerY - radius, radius * 2, radius * 2, (int) Math.round(start), (int) -Math.round(angle));
			start -= angle;
		}
		if (legendBox != null) {
			graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, legendBox.fontSize));
			for (int i = 0; i < labels.length; i++) {
				int y = legendBox.y + i * (legendBox.fontSize + 8);
				graphics.setColor(COLORS[i % COLORS.length]);
				graphics.fillRect(legendBox.x, y, legendBox.fontSize, legendBox.fontSize);
				graphics.setColor(Color.BLACK);
				graphics.drawString((i + 1) + ". " + labels[i], legendBox.x + legendBox.fontSize + 6, y + legendBox.fontSize);
			}
		}
		graphics.dispose();

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", outStream);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return outStream.toByteArray();
	}
}
