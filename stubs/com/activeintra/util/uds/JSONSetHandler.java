package com.activeintra.util.uds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;

/**
 * Stand-in for the report engine's JSON data set: the data source cursor over JSON text. A record
 * is an object whose values are all plain values, its fields those values in the text's order.
 */
public class JSONSetHandler extends AIDataSource {

	public JSONSetHandler(String json) {
		super(0, null, 0, null);
		userData = json;
	}

	@Override
	protected void readRecords(String text, List<List<String>> records) throws Exception {
		Object root = new JSONParser().parse(text, new ContainerFactory() {
			public Map createObjectContainer() {
				return new LinkedHashMap();
			}

			public List creatArrayContainer() {
				return new ArrayList();
			}
		});
		readValue(root, records);
	}

	private void readValue(Object value, List<List<String>> records) {
		if (value instanceof List) {
			for (Object item : (List<?>) value) readValue(item, records);
		} else if (value instanceof Map) {
			List<String> fields = new ArrayList<String>();
			for (Object field : ((Map<?, ?>) value).values()) {
				if (field instanceof Map || field instanceof List) {
					readValue(field, records);
					fields = null;
				} else if (fields != null) {
					fields.add(field == null ? "" : field.toString());
				}
			}
			if (fields != null && !fields.isEmpty()) records.add(fields);
		}
	}
}
