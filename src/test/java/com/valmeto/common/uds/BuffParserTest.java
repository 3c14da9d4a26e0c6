/*
 * Feeds one XML document through a SAX parser whose handler is CommUdsBuffParser, set up
 * beforehand with rootNode, listNode and topNode names. Afterwards it reads back either the whole
 * rebuilt document or one string per list record. Text nodes come out as CDATA with their
 * references resolved, and topNode decides whether each record is wrapped in its enclosing
 * elements.
 */
package com.valmeto.common.uds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;

/** The buffer parser driven by a SAX parser. */
class BuffParserTest {

	/**
	 * SAX turns each &amp;#96; or &amp;#35; into the text &#96; or &#35;, which the handler
	 * resolves again into ` and #, as the expected output shows.
	 */
	private static final String XML = "<result><title>목록&amp;#96;&amp;#35;</title><list>"
			+ "<item><a>Tom &amp; Jerry</a></item><item><a>Buf &amp;#96;B&amp;#96;</a></item></list></result>";

	private static CommUdsBuffParser parse(String rootNode, String listNode, String topNode) throws Exception {
		Map<String, String> nodeInfo = new HashMap<String, String>();
		nodeInfo.put("rootNode", rootNode);
		nodeInfo.put("listNode", listNode);
		nodeInfo.put("topNode", topNode);
		CommUdsBuffParser parser = new CommUdsBuffParser();
		// The node names are set before parse starts so the handler has them from the first event.
		parser.setWebbuffer(nodeInfo);
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)), parser);
		return parser;
	}

	@Test
	void wholeDocumentAndRecords() throws Exception {
		// With rootNode and listNode set to "none", udsBuffStr returns the whole document.
		assertEquals("<result><title><![CDATA[목록`#]]></title><list><item><a><![CDATA[Tom & Jerry]]></a></item>"
				+ "<item><a><![CDATA[Buf `B`]]></a></item></list></result>", parse("none", "none", "Y|Y").udsBuffStr());
		// With topNode Y|Y, each item is wrapped in the result, title and list elements, so every
		// record stands alone as a full document.
		assertEquals(Arrays.asList(
				"<result><title><![CDATA[목록`#]]></title><list><item><a><![CDATA[Tom & Jerry]]></a></item></list></result>",
				"<result><title><![CDATA[목록`#]]></title><list><item><a><![CDATA[Buf `B`]]></a></item></list></result>"),
				parse("list", "item", "Y|Y").udsBuffArray());
		// With n|n, only the bare item elements are returned.
		assertEquals(Arrays.asList("<item><a><![CDATA[Tom & Jerry]]></a></item>", "<item><a><![CDATA[Buf `B`]]></a></item>"),
				parse("list", "item", "n|n").udsBuffArray());
		// A listNode that never occurs gives null, not an empty list.
		assertNull(parse("list", "none", "Y|Y").udsBuffArray());
	}
}
