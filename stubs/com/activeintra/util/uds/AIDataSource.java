package com.activeintra.util.uds;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for the report engine's user data source. userData holds the data as XML text; a record
 * is an element whose child elements are all leaves (a UDS "row"), and its fields are those
 * children's texts in order. The cursor starts before the first record.
 */
public class AIDataSource {

	protected String userData;

	private List<List<String>> records;
	private int cursor = -1;

	public AIDataSource(int dataSetType, String[] params, int fieldCount, Object[] data) {
	}

	public void beforeFirst() {
		records = null;
		cursor = -1;
	}

	public boolean next() {
		if (records == null) {
			records = new ArrayList<List<String>>();
			try {
				readRecords(userData, records);
			} catch (Exception e) {
				records.clear();
			}
		}
		return ++cursor < records.size();
	}

	/** The field at a 1-based index of the current record, or "" past its last field. */
	public String getField(int index) {
		List<String> record = records.get(cursor);
		return index <= record.size() ? record.get(index - 1) : "";
	}

	protected void readRecords(String text, List<List<String>> records) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		readElement(factory.newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement(), records);
	}

	private void readElement(Element element, List<List<String>> records) {
		List<String> fields = new ArrayList<String>();
		boolean record = true;
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				if (hasElement(child)) {
					record = false;
					readElement((Element) child, records);
				} else {
					fields.add(child.getTextContent().trim());
				}
			}
		}
		if (record && !fields.isEmpty()) records.add(fields);
	}

	private boolean hasElement(Node node) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) return true;
		}
		return false;
	}
}
