package com.renrevik.util;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * 
 * Reads the buildtag.properties file and provides that value back.
 *
 */
public class BuildTag {
	/**
	 * Created once when the class loads, so the file is read only once.
	 */
	private static BuildTag mInstance = new BuildTag();
	private String mBuildTag = "";
	
	private BuildTag() {
		try {
			URL lUrl = null;
			Properties lProps = new Properties();
			lUrl = this.getClass().getResource("/buildtag.properties");
			// A missing file, a missing key or a load failure leaves the tag empty.
			if( lUrl != null ) {
				try (InputStream lStream = lUrl.openStream()) {
					lProps.load(lStream);
				}
				mBuildTag = lProps.getProperty("buildtag", "");
			}
		} catch (Exception ioe) {
			// OK, just leave buildtag blank
		}
	}

	public static String getValue() {
		return mInstance.mBuildTag;
	}
}
