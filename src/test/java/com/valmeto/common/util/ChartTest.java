/*
 * Checks that ConvertChart draws a pie chart from three kinds of rows: a JDBC ResultSet, maps and
 * beans. The chart comes back either as Base64 text or as a JPEG path under pdfPath. Every chart
 * goes through the same order: construct it with settings and the label and value field names,
 * call dataParser with the rows, then init, then getChart. isPie looks at the image size and one
 * pixel to tell a drawn pie from a blank image.
 */
package com.valmeto.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.activeintra.manager.AIProperties;
import com.activeintra.manager.AIScriptManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pie charts from a ResultSet, maps and beans, as a report script draws them. */
class ChartTest {

	@TempDir
	Path dir;

	@AfterEach
	void reset() {
		// aiProps is static engine state; clearing it keeps one test's pdfPath out of the next.
		AIScriptManager.aiProps = null;
	}

	/** A bean row: its properties are read through their getters. */
	public static class Sale {
		/**
		 * The values are reached only through these getters; the class has no fields.
		 */
		public String getLabel() {
			return "bean";
		}

		public String getAmount() {
			return "1,000";
		}
	}

	/**
	 * The pixel at (290, 120) is 100 above the centre, so it is coloured only if the pie was
	 * drawn; masking off the alpha byte lets it be compared with white.
	 */
	private static boolean isPie(BufferedImage image) {
		// the first sector starts at the top of the pie centred at (290, 220)
		return image.getWidth() == 920 && image.getHeight() == 540 && (image.getRGB(290, 120) & 0xffffff) != 0xffffff;
	}

	@Test
	void pieFromAResultSetAsBase64() throws Exception {
		// The in-memory database only supplies a ResultSet; the query selects literals, so no
		// table is needed.
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:chart", "sa", "")) {
			ConvertChart chart = new ConvertChart(5, 0, 1, "label", "amount");
			// H2 reports the labels LABEL and AMOUNT while the chart asks for label and amount, so
			// field names match regardless of case.
			chart.dataParser(connection.createStatement().executeQuery("SELECT 'A' AS LABEL, 30 AS AMOUNT UNION ALL SELECT 'B', 70"));
			chart.init();
			assertTrue(isPie(ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(chart.getChart())))));
		}
	}

	@Test
	void pieFromMapsAndBeansAsFiles() throws Exception {
		Properties properties = new Properties();
		// pdfPath ends in a slash; file charts are written there and getChart returns their full
		// path.
		properties.setProperty("pdfPath", dir + "/");
		AIScriptManager.aiProps = new AIProperties(properties);

		List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
		for (String label : new String[] {"가", "나"}) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("LABEL", label);
			// Each row's amount is the string "5", so the pie has two equal halves.
			row.put("amount", "5");
			maps.add(row);
		}
		// Built with 1 in the second place, unlike the Base64 chart above, so this chart is
		// written as a file.
		ConvertChart mapChart = new ConvertChart(5, 1, 0, "label", "amount");
		mapChart.dataParser(maps);
		mapChart.init();
		String file = mapChart.getChart();
		assertTrue(file.startsWith(dir + "/") && file.endsWith(".jpg"), file);
		assertTrue(isPie(ImageIO.read(new File(file))));

		List<Sale> beans = new ArrayList<Sale>();
		beans.add(new Sale());
		ConvertChart beanChart = new ConvertChart(5, 1, 1, "label", "amount");
		beanChart.dataParser(beans);
		beanChart.init();
		assertTrue(isPie(ImageIO.read(new File(beanChart.getChart()))));

		// No row has a key matching name, so nothing is drawn and getChart gives an empty string.
		ConvertChart noLabel = new ConvertChart(5, 1, 1, "name", "amount");
		noLabel.dataParser(maps);
		noLabel.init();
		assertEquals("", noLabel.getChart());
		// A chart never given rows or init, built with 2 in the second place, also gives an empty
		// string.
		assertEquals("", new ConvertChart(5, 2, 1, "label", "amount").getChart());
	}
}
