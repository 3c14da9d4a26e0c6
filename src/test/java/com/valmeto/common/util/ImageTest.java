package com.valmeto.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/** Images saved, measured, scaled and streamed as JSP pages ask for them. */
class ImageTest {

	@TempDir
	Path dir;

	/**
	 * Parameters added in a test reach every ConvertImage that image() builds.
	 */
	private final MockHttpServletRequest request = new MockHttpServletRequest("POST", "/image.jsp");
	private final MockHttpServletResponse response = new MockHttpServletResponse();
	private MockPageContext pageContext;
	private byte[] png;
	private HttpServer server;
	private String url;

	@BeforeEach
	void webApp() throws Exception {
		Files.createDirectories(dir.resolve("WEB-INF"));
		Files.createDirectories(dir.resolve("img"));
		// pdfPath is where posted and fetched images are saved; imgURLHosts lists the hosts
		// getLoadhttpsimage may fetch from.
		Files.write(dir.resolve("WEB-INF/AIReport.properties"), ("pdfPath=" + dir + "/img/\nimgURLHosts=127.0.0.1\n").getBytes(StandardCharsets.UTF_8));
		pageContext = new MockPageContext(new MockServletContext("file:" + dir, new FileSystemResourceLoader()), request, response);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 100×40 image; its 5:2 shape makes the scaled sizes easy to check.
		ImageIO.write(new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB), "png", out);
		png = out.toByteArray();
		Files.write(dir.resolve("wide.png"), png);

		// Port 0 lets the system pick a free port, which is then read back into url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/wide.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/wide.png";
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private ConvertImage image() {
		return new ConvertImage(request, response, pageContext);
	}

	/**
	 * Returns null for entries that are not links or that vanish while listed, so counting open
	 * handles never throws.
	 */
	private static Path readLink(Path link) {
		try {
			return Files.readSymbolicLink(link);
		} catch (Exception e) {
			return null;
		}
	}

	private static String base64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	@Test
	void givenImagesAreSavedMeasuredAndScaled() throws Exception {
		ConvertImage image = new ConvertImage(pageContext);
		// The image is written into the given folder under a generated name ending in .png, which
		// getKey returns relative to that folder.
		image.initImg(base64(png), dir + "/");
		assertTrue(image.getKey().endsWith(".png"));
		assertArrayEquals(png, Files.readAllBytes(dir.resolve(image.getKey())));

		String path = dir.resolve("wide.png").toString();
		image.setImageData(path);
		// code is "200" for a file that was read, and "" below for one that does not exist.
		assertEquals("200", image.getImageInfo("code"));
		assertEquals(100, image.getImageInfo("width"));
		// Fits the 100×40 image into 50×50 while keeping its ratio: the width caps at 50 and the
		// height becomes 40 × 50 / 100 = 20.
		image.getImageSize(50, 50);
		assertEquals(50, image.getImageInfo("rewidth"));
		assertEquals(20, image.getImageInfo("reheight"));
		// getImageBlob returns the file's own bytes, not a re-encoding.
		assertEquals(base64(png), image.getImageBlob());
		assertEquals(base64(png), image.getImage(path));
		BufferedImage scaled = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image.getImage(path, 50, 50))));
		assertEquals(50, scaled.getWidth());
		assertEquals(20, scaled.getHeight());
		// A missing file gives an empty string.
		assertEquals("", image.getImage(dir + "/none.png", 50, 50));

		// An http URL is read the same way as a file path.
		image.setImageData(url);
		assertEquals(40, image.getImageInfo("height"));
		assertEquals(base64(png), image.getImageBlob());

		image.setImageData(dir + "/none.png");
		assertEquals("", image.getImageInfo("code"));
		// With no image, the requested 30 comes back as rewidth.
		image.getImageSize(30, 20);
		assertEquals(30, image.getImageInfo("rewidth"));
	}

	@Test
	void postedChartsAreSavedAndLoadedByKey() throws Exception {
		// The data-URL prefix before the Base64 is removed, since the saved file holds exactly the
		// PNG bytes.
		request.addParameter("chart_1", "data:image/png;base64," + base64(png));
		ConvertImage image = image();
		image.getConvertCode(pageContext.getOut());
		JSONObject answer = (JSONObject) new JSONParser().parse(response.getContentAsString());
		assertEquals("ok", answer.get("create"));
		// The key is HC followed by the id used in the saved file name highChart-<id>.png.
		String key = (String) answer.get("chart_1");
		assertTrue(key.startsWith("HC"), key);
		assertArrayEquals(png, Files.readAllBytes(dir.resolve("img/highChart-" + key.substring(2) + ".png")));

		MockHttpServletRequest load = new MockHttpServletRequest("GET", "/load.jsp");
		load.addParameter("keyCode", key);
		MockHttpServletResponse loaded = new MockHttpServletResponse();
		// A second request loads by that key and receives the saved PNG bytes as the response
		// body.
		new ConvertImage(load, loaded, new MockPageContext(pageContext.getServletContext(), load, loaded)).getLoadimage(pageContext.getOut());
		assertArrayEquals(png, loaded.getContentAsByteArray());

		MockHttpServletRequest escape = new MockHttpServletRequest("GET", "/load.jsp");
		// A key whose .. segments would lead out of img/ gets an empty response.
		escape.addParameter("keyCode", "HC/../../WEB-INF/x");
		MockHttpServletResponse refused = new MockHttpServletResponse();
		new ConvertImage(escape, refused, new MockPageContext(pageContext.getServletContext(), escape, refused)).getLoadimage(pageContext.getOut());
		assertEquals(0, refused.getContentAsByteArray().length);
	}

	@Test
	void signaturePathsAndDecodedImages() throws Exception {
		request.addParameter("sign_1", "data:image/png;base64," + base64(png));
		// baseImg is decoded by getConvertCode(), while only the sign_ parameter becomes a file,
		// so getImagePath lists one path.
		request.addParameter("baseImg", "data:image/png;base64," + base64(png));
		ConvertImage image = image();
		List<String> paths = image.getImagePath();
		assertEquals(1, paths.size());
		// Signature files go to pdfPath with a signature- prefix.
		assertTrue(paths.get(0).startsWith(dir + "/img/signature-"), paths.get(0));
		assertArrayEquals(png, Files.readAllBytes(java.nio.file.Paths.get(paths.get(0))));
		assertArrayEquals(png, image.getConvertCode());
	}

	@Test
	void remoteImageIsSavedAndStreamed() throws Exception {
		request.addParameter("imgURL", url);
		// The image at imgURL is fetched, saved under pdfPath as httpsimg-*.png and streamed back.
		image().getLoadhttpsimage(pageContext.getOut());
		assertArrayEquals(png, response.getContentAsByteArray());
		// no file handle of the saved copy stays open (Linux lists them under /proc/self/fd)
		try (java.util.stream.Stream<Path> handles = Files.list(java.nio.file.Paths.get("/proc/self/fd"))) {
			assertEquals(0, handles.filter(fd -> String.valueOf(readLink(fd)).contains("httpsimg-")).count());
		}

		MockHttpServletRequest other = new MockHttpServletRequest("GET", "/img.jsp");
		// localhost reaches the same server but is not listed in imgURLHosts, so nothing is
		// streamed and no second file is saved.
		other.addParameter("imgURL", url.replace("127.0.0.1", "localhost"));
		MockHttpServletResponse refused = new MockHttpServletResponse();
		MockPageContext otherPage = new MockPageContext(pageContext.getServletContext(), other, refused);
		new ConvertImage(other, refused, otherPage).getLoadhttpsimage(otherPage.getOut());
		assertEquals(0, refused.getContentAsByteArray().length);
		// Exactly one copy exists, from the first, allowed request.
		try (java.util.stream.Stream<Path> saved = Files.list(dir.resolve("img"))) {
			assertEquals(1, saved.filter(file -> file.getFileName().toString().matches("httpsimg-.*\\.png")).count());
		}
	}
}
