package com.mivenex.Utils;

/**
 * The server endpoint. Its address "host:port" is a setting of the distribution: the manifest
 * meta-data app_server, or the Java system property app_server, which wins (tests point it at a
 * stand-in server on a free port). One port serves the command and status links (TCP), HTTPS
 * and HTTP. The connection timeout is 10000 ms unless the property app_timeout gives one.
 */
public class Server {
	private static String _domain = "";

	/** Reads the setting; the first step of the app's start, and again after a property change. */
	public static void checkDomain() {
		String d = System.getProperty("app_server", "");
		if (d.isEmpty())
			d = Utils.getMetaValue(MyApplication.getInstance(), "app_server");
		_domain = d == null ? "" : d.trim();
	}

	/** "host:port", no scheme and no trailing "/". */
	public static String getDomain() {
		return _domain;
	}

	/** The update base URL, ending with "/". */
	public static String getUpdate() {
		return "https://" + _domain + "/";
	}

	public static long getTimeout() {
		return Long.getLong("app_timeout", 10000L);
	}

	public static String getHost() {
		int i = _domain.lastIndexOf(':');
		return i < 0 ? _domain : _domain.substring(0, i);
	}

	/** The port of the setting, 0 when it names none. */
	public static int getPort() {
		try {
			return Integer.parseInt(_domain.substring(_domain.lastIndexOf(':') + 1));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
