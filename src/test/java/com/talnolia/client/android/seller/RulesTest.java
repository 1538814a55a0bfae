/*
 * Checks two rules that need no server. StringUtils.isEmpty counts null, the empty string and the
 * exact lowercase text "null" as empty. ConfigManager reads the server protocol, IP and path
 * prefix from its config file, and gives null for a key the file lacks.
 */
package com.talnolia.client.android.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnolia.client.android.seller.config.ConfigManager;
import com.talnolia.client.android.seller.utils.StringUtils;

import org.junit.Test;

/** Rules that run before any resource or server exists. */
public class RulesTest {

	@Test
	public void emptyMeansNullBlankOrTheTextNull() {
		assertTrue(StringUtils.isEmpty(null));
		assertTrue(StringUtils.isEmpty(""));
		assertTrue(StringUtils.isEmpty("null"));
		// A lone space counts as text, so the check does not trim, and "NULL" shows that it is
		// case-sensitive.
		assertFalse(StringUtils.isEmpty(" "));
		assertFalse(StringUtils.isEmpty("NULL"));
	}

	@Test
	public void configComesFromConfigProperties() {
		ConfigManager config = ConfigManager.getInstance();
		assertEquals("http", config.getValueFormFile(ConfigManager.SERVER_PROTOCOL));
		assertEquals("127.0.0.1", config.getValueFormFile(ConfigManager.SERVER_IP));
		assertEquals("seller", config.getValueFormFile(ConfigManager.SERVER_URL_START));
		assertEquals(null, config.getValueFormFile(ConfigManager.INTERFACE_URL));
	}
}
