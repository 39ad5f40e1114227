/*
 * Serves console UI data as REST resources under "ui": a server-version JSON string built once
 * from the configuration and then cached, the last lines of the server log read from its end,
 * credentials from the "bitly.*" properties, and an analytics console path with a fallback value.
 */
package com.ralsalor.console.controllers;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.console.application.BackwardsFileInputStream;
import com.ralsalor.console.models.BitlyCredentialsModel;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.io.IOUtils;
import org.jboss.resteasy.spi.InternalServerErrorException;
import org.jboss.resteasy.spi.NotFoundException;

@Path("ui")
@Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
public class UIController {

	private static final String LOGGER_LOG_FILE_NOT_FOUND = "logger.logFileNotFound";
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(UIController.class, RalsalorLogger.MessagesBundles.CORE);
	private String cachedVersion = null;
	
	/**
	 * This function returns the server version and development mode flag, as read from the configuration.
	 * 
	 * @return cachedVersion The server version as JSON.
	 */
	@GET
	@Path("serverVersion")
	public String getServerVersion() {
		// Built on the first call only, so later calls on this instance return the same string
		// even if the configuration changes.
		if (cachedVersion == null) {
			cachedVersion = "{\"serverVersion\":" + "\"" + RalsalorConfiguration.getInstance().getServerVersion() + "\","+"\"MBS\":" + RalsalorConfiguration.getInstance().isDevelopementMode()+"}";
		}

		return cachedVersion;
	}
	
	/**
	 * This function returns the last lines of the server log.
	 * 
	 * @return sb.reverse().toString().replace("\n\n", "\n") The log to print.
	 */
	@GET
	@Path("serverlog/{size}")
	@Produces(MediaType.TEXT_PLAIN + "; charset=utf-8")
    public String getServerLog(@PathParam("size") int numLastLines) {
		BufferedReader br = null;
		BackwardsFileInputStream in = null;
        try {
        	// Relative path, so it resolves against the process working directory.
        	File logFile = new File("../log/server/server.log");
        	if (!logFile.exists()) {
    			String msg = logger.getFormatter().format(LOGGER_LOG_FILE_NOT_FOUND, logFile.getAbsolutePath());
    			NotFoundException e = new NotFoundException(msg);
    			logger.error(e, "getServerLog", LOGGER_LOG_FILE_NOT_FOUND, logFile.getAbsolutePath());
    			// Rethrown as is by the first catch below so it stays a 404 and is not turned into
    			// a 500.
    			throw e;
        	}
            in = new BackwardsFileInputStream(logFile);
            // ISO-8859-1 maps each byte to exactly one char, so reversing chars later restores the
            // exact original byte order.
            br = new BufferedReader(new InputStreamReader(in, Charset.forName("ISO-8859-1")));
            StringBuilder sb = new StringBuilder();
            String line = null;
        	int i = 0;
            // Lines arrive with their text reversed. If the file ends with a newline, the first
            // line read is empty and uses one of the counted lines.
            while ((line = br.readLine()) != null && i++ < numLastLines) {
                sb.append("\n").append(line);
            }
            // Example: file "ab\ncd\n" with size 2 reads "" and "dc", giving sb "\n\ndc".
            // Reversing gives "cd\n\n", and replace collapses it to "cd\n". The bytes are then
            // decoded with the platform charset.
            return  new String(sb.reverse().toString().getBytes(Charset.forName("ISO-8859-1")), Charset.defaultCharset()).replace("\n\n", "\n");
        } catch (NotFoundException e) {
        	throw e;
        } catch (Exception e) {
        	logger.errorNoExternalization("getServerLog", e.getLocalizedMessage());
        	throw new InternalServerErrorException(e.getMessage());
        } finally {
        	// closeQuietly ignores null, so this is safe if construction failed.
        	IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(br);
        }
	}
	
	@GET
	@Path("bitly")
	public BitlyCredentialsModel getBitlyCredentials() {
		RalsalorConfiguration config = RalsalorConfiguration.getInstance();
		return new BitlyCredentialsModel(config.getStringProperty("bitly.username"), config.getStringProperty("bitly.apikey"));
	}
	
	@GET
	@Path("analyticsConsolePath")
	public String getAnalyticsConsolePath() {
		// Returned unchanged if reading the property throws.
		String analyticsUrl = "{\"consolePath\": \"undefined\" }";
		RalsalorConfiguration config = RalsalorConfiguration.getInstance();
		try {
			analyticsUrl = "{\"consolePath\":" + "\"" + config.getStringProperty("wl.analytics.url") + "\"}";
		} catch (Exception e) {}
		return analyticsUrl;
	}
}
