package com.ralsalor.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import org.apache.commons.io.IOUtils;

import org.apache.commons.codec.digest.DigestUtils;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.lang.MapRunnable;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.EnvironmentNotSupportedException;

/**
 * Small helpers shared by the runtime's parts.
 */
public class GeneralUtil {

	/** The SHA-1 of a file's content, in hexadecimal. */
	public static String calculateFileHash(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return calculateStreamHash(in);
		} finally {
			in.close();
		}
	}

	public static String calculateStreamHash(InputStream in) throws IOException {
		return DigestUtils.sha1Hex(in);
	}

	/** The first value that is not null, or null. */
	public static String coalesce(String[] values) {
		for (String value : values) {
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	/** The content of the first of the resources, read whole; null when there is none. Fails unchecked, as its callers handle no checked exception. */
	public static byte[] getFileBlobForPush(Collection<InputStream> resources) {
		Iterator<InputStream> iterator = resources.iterator();
		if (!iterator.hasNext()) {
			return null;
		}
		try (InputStream in = iterator.next()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** The innermost cause of a throwable. */
	public static Throwable getRealCause(Throwable t) {
		Throwable cause = t;
		while (cause.getCause() != null && cause.getCause() != cause) {
			cause = cause.getCause();
		}
		return cause;
	}

	/** An address of this host that is not the loopback one, when it has such; the local host's otherwise. */
	public static String getSomeLocalHostAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
						return address.getHostAddress();
					}
				}
			}
			return InetAddress.getLocalHost().getHostAddress();
		} catch (IOException e) {
			return null;
		}
	}

	/** The file that a file: URL names. */
	public static File getUrlAsFile(URL url) {
		try {
			return new File(url.toURI());
		} catch (URISyntaxException e) {
			return new File(url.getPath());
		}
	}

	/**
	 * The platform version in a client's x-wl-app-details header: a JSON object whose
	 * applicationDetails (or itself) holds platformVersion. Null when the header is absent or
	 * unreadable.
	 */
	public static String getWLClientPlatformVersion(String appDetailsHeader) {
		if (appDetailsHeader == null) {
			return null;
		}
		try {
			JSONObject details = JSONObject.parse(appDetailsHeader);
			if (details.get("applicationDetails") instanceof JSONObject) {
				details = (JSONObject) details.get("applicationDetails");
			}
			Object version = details.get("platformVersion");
			return version == null ? null : version.toString();
		} catch (IOException e) {
			return null;
		}
	}

	/** Whether a password is a ${name} reference to a setting. */
	public static boolean hasVariableInPassword(String password) {
		return password != null && password.startsWith("${") && password.endsWith("}");
	}

	/** Maps each element of the collection. */
	public static <F, T> Collection<T> map(Collection<F> elements, MapRunnable<F, T> mapping) {
		Collection<T> mapped = new ArrayList<T>(elements.size());
		for (F element : elements) {
			mapped.add(mapping.run(element));
		}
		return mapped;
	}

	/**
	 * "<id>-<environment id>[-<version>]", the name of an application environment's deployable;
	 * with the suffix, the name of its archive file.
	 */
	public static String getDeployableName(String id, Environment environment, String version, boolean withSuffix) {
		String name = id + "-" + environment.getId() + (version == null ? "" : "-" + version);
		return withSuffix ? name + ".wlapp" : name;
	}

	/** The deployable name, with the version only where the environment keeps several versions. */
	public static String getDeployableKey(ApplicationEnvironmentId id) {
		Environment environment = id.getEnvironment();
		return getDeployableName(id.getName(), environment, environment.isSupportMultipleVersion() ? id.getVersion() : null, false);
	}

	/** The file name of the binary that installs the application on a device of the environment. */
	public static String getBinaryFilename(String id, Environment environment) throws EnvironmentNotSupportedException {
		switch (environment) {
		case AIR:
			return id + ".air";
		case ANDROID:
			return id + ".apk";
		case IPHONE:
		case IPAD:
			return id + ".ipa";
		case BLACKBERRY:
			return id + ".jad";
		case BLACKBERRY10:
			return id + ".bar";
		case WINDOWS8:
			return id + ".appx";
		case WINDOWSPHONE:
		case WINDOWSPHONE8:
			return id + ".xap";
		default:
			throw new EnvironmentNotSupportedException("The environment " + environment.getId() + " has no binary to install");
		}
	}
}
