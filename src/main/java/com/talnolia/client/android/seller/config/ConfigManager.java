/*
 * Loads every key of the "config" resource bundle, read with the English locale, into a static
 * string table and serves lookups from it through a lazily created singleton. The table is rebuilt
 * whenever it is still null, so both getters reload it on demand.
 */
package com.talnolia.client.android.seller.config;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

public class ConfigManager {

	/**
	 * Keys for lookups in that table.
	 */
	public static final String SERVER_PROTOCOL = "server_protocol";
	public static final String SERVER_IP = "server_ip";
	public static final String SERVER_PORT = "server_port";
	public static final String INTERFACE_URL = "interface_url";

	public static final String SERVER_URL_START = "server_url_start";
	private static ConfigManager singleton = null;
	private static Hashtable<String, String> configAttributes = null; 
	private ConfigManager() {
		initConfig();
	}
	
	public synchronized static ConfigManager getInstance() {
		if (singleton == null) {
			singleton = new ConfigManager();
		}
		return singleton;
	}

	public Hashtable<String, String> getConfigAttributes(){
		if (null == configAttributes )
			initConfig();
		return configAttributes;
	}
	public String getValueFormFile(String key) {
		if (null == configAttributes )
			initConfig();
		return configAttributes.get(key);
	}

	private void initConfig() {
		// getBundle sits outside the try, so a missing bundle throws out of the constructor or
		// getter; only failures while copying keys are caught and printed.
		ResourceBundle rb = ResourceBundle
				.getBundle("config", Locale.ENGLISH);
		configAttributes = new Hashtable<String, String>();
		try {
			for (Enumeration<String> iter = rb.getKeys(); iter.hasMoreElements();) {
				String key = iter.nextElement();
				configAttributes.put(key, rb.getString(key));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
