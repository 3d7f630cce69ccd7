/*
 * Static accessors over a Properties object filled once in the static block; each getter looks its
 * key up again on every call and applies no default, so a missing key comes back as null, false or
 * an exception depending on the getter.
 */
package com.pg.helper.constant;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of privacygateway.properties, read once from the file named by the system property
 * privacygateway.config, else from the classpath copy.
 */
public class PCHelperConstant {

	private static final Properties PROPERTIES = new Properties();

	static {
		String configFile = System.getProperty("privacygateway.config");
		try (InputStream in = configFile != null ? new FileInputStream(configFile)
				: PCHelperConstant.class.getResourceAsStream("/privacygateway.properties")) {
			PROPERTIES.load(in);
		} catch (IOException e) {
			// Failing here fails class initialisation: the first use of the class throws
			// ExceptionInInitializerError and later uses throw NoClassDefFoundError.
			throw new IllegalStateException("privacygateway.properties could not be read", e);
		}
	}

	private PCHelperConstant() {
	}

	public static Properties getProperties() {
		return PROPERTIES;
	}

	/**
	 * Any value other than a case-insensitive "true", or a missing key, gives false.
	 */
	public static boolean isJobEnabled(String jobKey) {
		return Boolean.parseBoolean(PROPERTIES.getProperty(jobKey));
	}

	public static boolean isJobsStopEnabled() {
		return Boolean.parseBoolean(PROPERTIES.getProperty("stopJobsEnabled"));
	}

	public static String getComponentName() {
		return PROPERTIES.getProperty("componentName");
	}

	public static String getPropertyFileValueForLocalDBUrl() {
		return PROPERTIES.getProperty("localDBUrl");
	}

	public static String getPropertyFileValueForParacloudUrl() {
		return PROPERTIES.getProperty("paracloudUrl");
	}

	public static String getParabluFolderBasePath() {
		return PROPERTIES.getProperty("folderBasePath");
	}

	/**
	 * Plain concatenation, so folderBasePath needs a trailing separator: with "base/" and cloud
	 * "c1" the result is "base/c1/upload/".
	 */
	public static String getPropertyFileValueDefaultUploadPath(String cloudName) {
		return getParabluFolderBasePath() + cloudName + "/upload/";
	}

	public static String getPropertyFileValueDefaultSyncUploadPath(String cloudName) {
		return getParabluFolderBasePath() + cloudName + "/syncupload/";
	}

	/**
	 * With externalStoragePath "ext/" and cloud "c1" this gives "ext/c1/", to which callers append
	 * a device id or a chunk name.
	 */
	public static String getExternalStoragePath(String cloudName) {
		return PROPERTIES.getProperty("externalStoragePath") + cloudName + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
	}

	/**
	 * A missing or non-numeric value throws NumberFormatException.
	 */
	public static int getThreadLimit() {
		return Integer.parseInt(PROPERTIES.getProperty("threadLimit"));
	}

	public static int getChunkTotalBuckets() {
		return Integer.parseInt(PROPERTIES.getProperty("chunkTotalBuckets"));
	}

	public static boolean isChunkCollectionQueryRequired() {
		return Boolean.parseBoolean(PROPERTIES.getProperty("chunkCollectionQueryRequired"));
	}

	public static String getODBCallFrequency() {
		return PROPERTIES.getProperty("odbCallFrequency");
	}
}
