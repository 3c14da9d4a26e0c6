/*
 * Checks how VDb turns a dbManager setting into JDBC connections. The static dbManager helper
 * installs engine properties and runs initDatabase. Plain VDb instances built afterwards hand out
 * connections, either the default one or one chosen by key. Entries are joined with "||" and
 * written as "key:@json", or, with dbSecurity "true", as JSON objects whose INFO is
 * ConvertCode-encoded. The AfterEach reset reruns initDatabase with empty settings so one test's
 * entries do not carry into the next.
 */
package com.valmeto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.activeintra.manager.AIProperties;
import com.activeintra.manager.AIScriptManager;
import com.valmeto.common.util.ConvertCode;

import java.sql.Connection;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Database connections from the dbManager setting, as a report script asks for them. */
public class VDbTest {

	/** Engine settings with these dbManager entries; the entries are read anew. */
	public static void dbManager(String dbManager, String dbSecurity) {
		Properties properties = new Properties();
		properties.setProperty("dbManager", dbManager);
		properties.setProperty("dbSecurity", dbSecurity);
		properties.setProperty("dbLinkCount", "2");
		AIScriptManager.aiProps = new AIProperties(properties);
		// The instance initializer of an anonymous subclass calls initDatabase, so the entries are
		// parsed here; later new VDb() instances in the tests read that result.
		new VDb() {
			{
				initDatabase();
			}
		};
	}

	public static String h2(String name) {
		// Builds one entry for a named H2 in-memory database with user sa; DB_CLOSE_DELAY=-1 keeps
		// the database alive after its last connection closes.
		return "{\"databaseType\":\"h2\",\"databaseInfo\":\"mem:" + name + ";DB_CLOSE_DELAY=-1\",\"databaseId\":\"sa\"}";
	}

	@AfterEach
	void reset() {
		// Clearing the entries before dropping aiProps makes initDatabase run once more with empty
		// settings rather than the previous test's.
		dbManager("", "");
		AIScriptManager.aiProps = null;
	}

	@Test
	void connectionsByDefaultAndByKey() throws Exception {
		// There are four entries: two keyed H2 entries, "broken" with no ":@" part, and "cred",
		// whose databaseInfo carries user and password after pipes instead of a databaseId; the
		// broken one must not stop the others.
		dbManager("main:@" + h2("main") + "||second:@" + h2("second") + "||broken"
				+ "||cred:@{\"databaseType\":\"h2\",\"databaseInfo\":\"mem:vdb:cred;DB_CLOSE_DELAY=-1|sa|pw3\"}", "");
		// getDb() without a key yields the first entry, main; the expected URLs drop the
		// ";DB_CLOSE_DELAY=-1" part.
		try (Connection main = new VDb().getDb(); Connection second = new VDb().getDb("second");
				Connection cred = new VDb().getDb("cred")) {
			assertEquals("jdbc:h2:mem:main", main.getMetaData().getURL());
			assertEquals("jdbc:h2:mem:second", second.getMetaData().getURL());
			// H2 reports the user name in upper case, so sa reads back as SA.
			assertEquals("SA", second.getMetaData().getUserName());
			assertEquals("jdbc:h2:mem:vdb:cred", cred.getMetaData().getURL());
		}
		VDb vdb = new VDb();
		// An unknown key gives null and leaves a non-empty message in getMsg instead of throwing.
		assertNull(vdb.getDb("missing"));
		assertFalse(vdb.getMsg().isEmpty());
	}

	@Test
	void encryptedEntries() throws Exception {
		ConvertCode code = new ConvertCode();
		code.setConvertCode();
		// The second entry's INFO cannot be decoded, and it must not block the first, correctly
		// encoded entry.
		dbManager("{\"KEY\":\"secure\",\"INFO\":\"" + code.getEncoder(h2("secure")) + "\"}||{\"KEY\":\"bad\",\"INFO\":\"x\"}", "true");
		try (Connection secure = new VDb().getDb("secure")) {
			assertEquals("jdbc:h2:mem:secure", secure.getMetaData().getURL());
		}
		// Without a key, the first entry that decoded, secure, is returned.
		try (Connection first = new VDb().getDb()) {
			assertEquals("jdbc:h2:mem:secure", first.getMetaData().getURL());
		}
	}
}
