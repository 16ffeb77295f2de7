package nl.zenvaro.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The one shared configuration, read from configuration.properties on the class path.
 */
public class ConfigurationProperties extends Properties {

	private static final long				serialVersionUID	= 1L;

	private static ConfigurationProperties	iInstance			= null;

	public static synchronized ConfigurationProperties get() {
		if (iInstance == null) {
			ConfigurationProperties lConf = new ConfigurationProperties();
			try (InputStream lIn = ConfigurationProperties.class.getResourceAsStream("/configuration.properties")) {
				lConf.load(lIn);
			}
			catch (IOException e) {
				throw new IllegalStateException("Cannot read configuration.properties", e);
			}
			iInstance = lConf;
		}
		return iInstance;
	}

	/**
	 * Returns the value set for the key under the owner's class name, such as
	 * MIDTransactionExport.Archive.pool, or null where none is set.
	 */
	public String getClassProperty(Object pOwner, String pKey) {
		return this.getProperty(pOwner.getClass().getSimpleName() + "." + pKey);
	}

}
