package com.alterio.common.config;

import java.util.Properties;

/**
 * Holds the properties of the update server's version file.
 */
public class AppConfig {

	private static AppConfig instance = new AppConfig();

	private Properties properties = new Properties();

	public static AppConfig getInstance() {
		return instance;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * The value of key, or null when the version file has none.
	 */
	public String getPropertie(String key) {
		return properties.getProperty(key);
	}
}
