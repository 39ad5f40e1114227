/*
 * Serves a skin's direct-update archive and answers a JSON query about whether a web update
 * applies. doGet needs a skin and dispatches on the action parameter: "getzip" streams the full
 * zip, "base64" streams a cached base64 text copy of it, and no action builds JSON through
 * getJSONResponse. getUpdateZip chooses the delta or full file for a skin, and the private
 * returnLatestUpdate streams any file while honouring one byte range. getJSONResponse first checks
 * that the client's native or platform version matches the server's, then adds checksum, sizes,
 * available skins and skin-loader data. getBase64EncodedFile creates the encoded copy once under a
 * class-wide lock.
 */
package com.ralsalor.gadgets.serving.handler;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.applications.resources.ApplicationDirectUpdateResource;
import com.ralsalor.applications.resources.WebResource;
import com.ralsalor.common.lang.Version;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.gadgets.GadgetRuntimeException;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder.GadgetRequestInfo;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

// Provide incremental upgrades for specific skin
public class GetApplicationUpdatesHandler extends  APIMethodHandler{
	
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(GetApplicationUpdatesHandler.class, RalsalorLogger.MessagesBundles.CORE);
	
	// HTTP Request parameters
	
	public static final String PARAM_CHECKSUM = "checksum";
	public static final String PARAM_SKIN = "skin";
	/**
	 * Request parameter carrying the client's skin-loader checksum, and also the JSON key under
	 * which the server's checksum is returned.
	 */
	private static final String PARAM_SKIN_LOADER_CHECKSUM = "skinLoaderChecksum";
	private static final String PARAM_SKIN_LOADER_CONTENT = "skinLoaderContent";
	/**
	 * JSON keys for the zip's length in bytes and the unpacked size the environment reports for
	 * the skin.
	 */
	private static final String PARAM_UPDATE_SIZE = "updateSize";
	private static final String PARAM_UPDATE_UNPACKED_SIZE = "updateUnpackedSize";
	
	// HTTP Request actions
	
	public static final String ACTION_GETZIP	= "getzip";
	
	/**
	 * Absent action means the JSON answer; "getzip" and "base64" select a file download.
	 */
	public static final String PARAM_ACTION = "action";
	
	/**
	 * Compared case-sensitively in doGet, unlike "getzip", and also used as the file suffix of the
	 * cached encoded archive.
	 */
	public static final String ACTION_BASE64 = "base64";

	// HTTP Request header parameters
	private static final String WL_PLATFORM_VERSION_HEADER = "x-wl-platform-version";
	/**
	 * Only a single "bytes=a-b", "bytes=a-" or "bytes=-n" range is honoured; anything else gets
	 * the whole file.
	 */
	private static final String RANGE = "Range";
	private static final int BUFFER_4K = 4096;
	private static final String CONTENT_RANGE = "Content-Range";
	
	/**
	 * When either the client or the application has a native version, native versions are compared
	 * instead of platform versions.
	 */
	private static final String WL_NATIVE_VERSION_HEADER = "x-wl-native-version";
	
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp, GadgetRequestInfo info) 
		throws ServletException, IOException, APIMethodHandlerException{
		
		//extract skin from request URL
		String skin = req.getParameter(PARAM_SKIN);
		// A missing or empty skin gets 400 before any other parameter is read.
		if (StringUtils.isEmpty(skin)) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "The required 'skin' parameter is missing");
			return;
		}
		
		String action = req.getParameter(PARAM_ACTION);
		
		logger.debug("doGet", "Range header is " + req.getHeader(RANGE));
		//Check which version of the direct update was requested.
		if (action != null)
		{

			// Both download paths pass null checksum and delta, so doGet always sends the full
			// archive. An action other than these two writes nothing in this method.
			if (ACTION_GETZIP.equalsIgnoreCase(action))
			{
				returnLatestUpdate(req, resp, info, skin, null, null);
			}
			else if (ACTION_BASE64.equals(action))
			{
				returnBase64Update(req, resp, info, skin, null, null);
			}
		}
		else
		{
			// Without an action the same JSON builder used for composite calls answers the
			// request.
			JSONObject json = getJSONResponse(getParameters(req), info);
			setJSONResponse(req, json);
		}
	}
	
	/**
	 * Encodes the chosen zip on first use, then streams the encoded copy as text/plain with the
	 * same range handling as the zip.
	 */
	public void returnBase64Update(HttpServletRequest req, HttpServletResponse resp, GadgetRequestInfo info, String skin, String checksum, Boolean delta) 
			throws FileNotFoundException, IOException
	{
		
		File zip = getUpdateZip(info, skin, checksum, delta);
		File base64EncodedFile = getBase64EncodedFile(zip);
		returnLatestUpdate(req, resp, base64EncodedFile, "text/plain");
	}
	
	/**
	 * Picks the delta archive only when delta is true and checksum matches the server's checksum
	 * for the skin; otherwise, or when no delta file exists, the full archive is used.
	 */
	private File getUpdateZip(GadgetRequestInfo info, String skin, String checksum, Boolean delta)
	{
		RalsalorApplicationEnvironmentRuntime appEnv = GadgetUtils.getApplicationEnvironmentFrom(info);
		
		boolean serveDelta = false;
		
		// The client checksum is compared as text against the server's Long in decimal, so "123"
		// matches 123 but "0123" does not.
		if (checksum != null && delta != null && delta && checksum.equals(appEnv.getChecksum(skin).toString())) {
			serveDelta = true;
		}
		
		if (delta != null && delta && !serveDelta) {
			logger.debug("getUpdateZip", "Requested delta but serving full (checksum is wrong)");
		}
		
		ApplicationDirectUpdateResource resource = new ApplicationDirectUpdateResource(appEnv, skin);
		File zip = null;
			

		if(serveDelta){
			ApplicationDirectUpdateResource deltaResource = new ApplicationDirectUpdateResource(appEnv, skin, true);
			zip = deltaResource.getFile();
			if (!zip.exists()) {//if the delta zip is not found then send back the full version.
				zip = resource.getFile();
			}
		}else{
			zip = resource.getFile();
		}
		
		// Reached when the chosen archive is missing after any delta fallback; the message names
		// gadget, environment, version and skin.
		if (!zip.exists())
			throw new GadgetRuntimeException("There is no zip file for " + info.getGadgetUniqueName() + "@" + info.getGadgetEnvironment().getId() + "@v" + appEnv.getVersion() + " for skin:" + skin);
		return zip;
	}
	
	public void returnLatestUpdate(HttpServletRequest req, HttpServletResponse resp, GadgetRequestInfo info, String skin, String checksum, Boolean delta) 
		throws FileNotFoundException, IOException
	{
		File zip = getUpdateZip(info, skin, checksum, delta);
		// Routes the zip through the shared range-aware streaming method below.
		returnLatestUpdate(req, resp, zip, "application/zip");
	}
	
	/**
	 * Streams zip with the given content type, sending only the requested byte range. For a
	 * 1000-byte file, "bytes=100-199" sends 100 to 199, "bytes=900-" sends 900 to 999,
	 * "bytes=-200" sends 800 to 999, and a start at 1000 or more gets 416. The input is closed
	 * here; the output is flushed and closed.
	 */
	private void returnLatestUpdate(HttpServletRequest req, HttpServletResponse resp, File zip, String contentType)
		throws FileNotFoundException, IOException		
	{
		
		long zipFileLength = zip.length();
		
		logger.debug("returnLatestUpdate", "Length of zip file is " + zipFileLength);
		
		FileInputStream input = null;
		ServletOutputStream outputStream = null;
		try
		{
			input = new FileInputStream(zip);
			resp.setContentType(contentType);
			outputStream = resp.getOutputStream();
			
			logger.debug("returnLatestUpdate", "Sending zip file to client.  ");
			
			String range = req.getHeader(RANGE);
			
			long from = -1;
			long to = -1;
			long toOrSuffix = -1;
			
			if (range == null)
			{
				from = 0;
				to = zipFileLength - 1;
			}
			else
			{
				if (range != null)
				{
					String[] specs = range.split("=");
					// A comma means several ranges; parsing is skipped, from and toOrSuffix stay
					// -1, and the whole file is sent.
					if (specs.length >= 2 && !specs[1].contains(","))
					{
						String[] ranges = specs[1].split("-");
						if (ranges.length > 0 && ranges[0].length() > 0)
						{
							// Values beyond int range or non-digits throw NumberFormatException,
							// which the catch below wraps in IOException.
							from = Integer.parseInt(ranges[0]);
						}
						if (ranges.length > 1 && ranges[1].length() > 0)
						{
							toOrSuffix = Integer.parseInt(ranges[1]);
						}
					}
				}
				if (from >= 0)
				{
					if (from >= zipFileLength)
					{
						resp.setHeader(CONTENT_RANGE, "bytes */" + zipFileLength);
						resp.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
						return;
					}
					// An end past the file is clamped: for 1000 bytes, "bytes=900-5000" gives 900
					// to 999.
					to = toOrSuffix;
					if (to < 0)
					{
						to = zipFileLength - 1;
					}
					if (to >= zipFileLength)
					{
						to = zipFileLength - 1;
					}
				}
				else if (toOrSuffix >= 0)
				{
					// Suffix form counts from the end; "bytes=-5000" on 1000 bytes gives -4000,
					// clamped to 0, so the whole file is sent.
					from = zipFileLength - toOrSuffix;
					to = zipFileLength - 1;
					if (from < 0)
					{
						from = 0;
					}
				}
				else
				{
					// No usable single range: the whole file is sent.
					from = 0;
					to = zipFileLength - 1;
				}
			}
			
			logger.debug("returnLatestUpdate", "Sending back range from " + from + " to " + to + " bytes");
			
			// Content-Range is set on every response, including full ones without a Range header.
			resp.setHeader(CONTENT_RANGE, "bytes " + from + "-" + to + "/" + zipFileLength);
			
			long requestedContentLen = to - from + 1;
			
			resp.setContentLength( (int)requestedContentLen);
			
			// 206 only when the slice is shorter than the file; a full-length range keeps the
			// default status.
			if (requestedContentLen < zipFileLength)
			{
				resp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);  // 206 Partial Content
			}
			
			byte[] buffer = new byte[BUFFER_4K];
			int count = 0;
			// Positions the stream at the range start before copying.
			input.skip(from);
			
			long remainingBytesToSend = to - from + 1;
			
			while ((count = input.read(buffer)) != -1)
			{
				long bytesToWrite;
				// Trims the last buffer so nothing past to is written: with 100 bytes left and
				// 4096 read, only 100 go out.
				if (count > remainingBytesToSend)
				{
					bytesToWrite = remainingBytesToSend;
				}
				else
				{
					bytesToWrite = count;
				}
				
				logger.debug("returnLatestUpdate", "Writing out " + bytesToWrite + " bytes");
				
				outputStream.write(buffer, 0, (int)bytesToWrite);
				
				remainingBytesToSend -= bytesToWrite;
				
				if (remainingBytesToSend <= 0)
				{
					break;
				}
			}
		}
		catch(Exception ex)
		{
			// Failures are logged, then IOExceptions are rethrown as they are and any other
			// exception is wrapped, so callers only see IOException.
			logger.error("returnLatestUpdate", Messages.logger.directUpdateError, ex.getMessage());
			logger.debug("returnLatestUpdate", "Exception occurred while sending update zip file.  " + ex.getMessage());
			logger.debug("returnLatestUpdate", "Exception occurred while sending update zip file.  " + ex.toString());
			ex.printStackTrace();
			if (ex instanceof IOException)
			{
				throw (IOException) ex;
			}
			throw new IOException(ex);
		}
		finally
		{
			IOUtils.closeQuietly(input);
			outputStream.flush();
			IOUtils.closeQuietly(outputStream);
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public JSONObject getJSONResponse(Map<String, String> parameters,  GadgetRequestInfo info) throws ServletException {
		
		logger.debug("GetApplicationUpdatesHandler.getJSONResponse", "Building JSON response to user-agent '" + info.getUserAgent() + "', from ip '" + info.getIpAddress());
		
		JSONObject json = new JSONObject();
		
		// Version headers come from the request bound to the current authentication context, not
		// from the parameters map.
		HttpServletRequest httpReq = AuthenticationContext.getCurrentRequest();

		//check platform version
		String clientPlatformVersionStr = httpReq.getHeader(WL_PLATFORM_VERSION_HEADER);

		logger.debug("GetApplicationUpdatesHandler.getJSONResponse", "Request header "
				+ WL_PLATFORM_VERSION_HEADER + " is " + clientPlatformVersionStr);

		String clientNativeVersion = httpReq.getHeader(WL_NATIVE_VERSION_HEADER);
		logger.debug("GetApplicationUpdatesHandler.getJSONResponse", "Request header "
				+ WL_NATIVE_VERSION_HEADER + " is " + clientNativeVersion);

		RalsalorApplicationEnvironmentRuntime appEnv = GadgetUtils.getApplicationEnvironmentFrom(info);
		
		String wlappNativeVersion = appEnv.getNativeVersion();
		if (clientNativeVersion == null && wlappNativeVersion == null) { // no native version on either side: compare platform versions
			String wlappPlatformVersionStr = appEnv.getPlatformVersion();
			// A client without a platform header is refused (empty JSON) only when the application
			// has a platform version; when both lack it, the checks pass.
			if (clientPlatformVersionStr == null){
				if (wlappPlatformVersionStr != null){
					logger.debug("GetApplicationUpdatesHandler.getJSONResponse", "Client platform version is null, but WL platform version is " + wlappPlatformVersionStr );
					return json;
				}
			}
			else{
				Version clientPlatformVersion = new Version(clientPlatformVersionStr);
				Version wlappPlatformVersion = new Version(wlappPlatformVersionStr);
				// Compared with equals3Digits; a mismatch returns empty JSON, so no update is
				// offered.
				if (!clientPlatformVersion.equals3Digits(wlappPlatformVersion)){
					logger.debug("GetApplicationUpdatesHandler.getJSONResponse", "First 3 digits of client platform version (" +
							clientPlatformVersion + ") are differsnt from first 3 digits of WL platform version (" +
							wlappPlatformVersion + ")");
					return json;
				}
			}
		}else{ // compare native versions
			// The client sent a native version but the application has none: empty JSON.
			if (wlappNativeVersion == null){
				logger.debug("GetApplicationUpdatesHandler.getJSONResponse", "WL application native version is null");
				return json;
			}
			if (clientNativeVersion == null){
				logger.debug("GetApplicationUpdatesHandler.getJSONResponse", "Client native version is null");
				// With neither native nor platform header, the only answer is a script snippet in
				// skinLoaderContent that fills updatesJSON from client-side globals.
				if (null == clientPlatformVersionStr){
					json.put(PARAM_SKIN_LOADER_CONTENT, "updatesJSON." + PARAM_CHECKSUM + " = WL_CHECKSUM." + PARAM_CHECKSUM + ";" + 
							"updatesJSON.skinLoaderChecksum = WL.StaticAppProps.SKIN_LOADER_CHECKSUM;" +
							"function getSkinName(){ return WL.Utils.getCurrentSkinName(); }; " +
							"isAppHasSkinLoaderChecksum = true;");
				}
				return json;
			}
			// If the application needs native code the client lacks, a web update is not offered
			// and the JSON stays empty.
			if (hasNewNativeCode(clientNativeVersion, wlappNativeVersion)){
				logger.debug("GetApplicationUpdatesHandler.getJSONResponse",  "Has new native code");
				return json;
			}
		}
		
		//extract skin from request URL
		String skin = parameters.get(PARAM_SKIN);
		
		// A null checksum means the skin is not in the application; the else branch below answers
		// with the default skin's sizes.
		Long serverChecksum = getServerChecksum(info, skin);
		
		// return current checksum if gadget has application
		
		if(serverChecksum != null) {
			json.put(PARAM_CHECKSUM, serverChecksum);
			logger.debug("GetApplicationUpdatesHandler.getJSONResponse", "Added parameter '" + PARAM_CHECKSUM + ":" + serverChecksum + "' to JSON response");
			
			// Sizes always describe the full archive, since null checksum and delta rule out the
			// delta file.
			long updateZipLength = getUpdateZip(info, skin, null, null).length();
			json.put(PARAM_UPDATE_SIZE, updateZipLength);
			logger.debug("GetApplicationUpdatesHandler.getJSONResponse", "Added parameter '" + PARAM_UPDATE_SIZE + ":" + updateZipLength + "' to JSON response");

			Long unpackedSize = getUnpackedSize(info, skin);
			
			json.put(PARAM_UPDATE_UNPACKED_SIZE, unpackedSize);
			logger.debug("GetApplicationUpdatesHandler.getJSONResponse", "Added parameter '" + PARAM_UPDATE_UNPACKED_SIZE + ":" + unpackedSize + "' to JSON response");
			
			if(parameters.get(GetApplicationUpdatesHandler.PARAM_CHECKSUM) != null){
				// The client checksum is parsed as a long, and the server Long is unboxed, so the
				// test is numeric; a non-numeric value throws NumberFormatException.
				boolean hasUpdate = (Long.parseLong(parameters.get(GetApplicationUpdatesHandler.PARAM_CHECKSUM)) != serverChecksum);
				json.put("hasUpdate", hasUpdate);
				logger.debug("GetApplicationUpdatesHandler.getJSONResponse", "Added parameter 'hasUpdate:" + hasUpdate + "' to JSON response");
			}
		} else {
			// if the current skin is not available in the application, send information on the default skin.
			long updateZipLength = getUpdateZip(info, "default", null, null).length();
			json.put(PARAM_UPDATE_SIZE, updateZipLength);
			logger.debug("GetApplicationUpdatesHandler.getJSONResponse", "Added parameter '" + PARAM_UPDATE_SIZE + ":" + updateZipLength + "' to JSON response");
			
			long unpackedSize = getUnpackedSize(info, "default");
			
			json.put(PARAM_UPDATE_UNPACKED_SIZE, unpackedSize);
			logger.debug("GetApplicationUpdatesHandler.getJSONResponse", "Added parameter '" + PARAM_UPDATE_UNPACKED_SIZE + ":" + unpackedSize + "' to JSON response");
			logger.debug("getJSONResponse","requested non existent skin:" + skin + ". Will return the skin size for '"+"default"+"' skin");
		}
		
		
		// Every skin of the application is listed, whatever skin was requested.
		Set<String> skins = appEnv.getAvailableSkins();
		JSONArray list = new JSONArray(skins.size());
		list.addAll(skins);
		
		json.put("availableSkins", list);
		
		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			for (String s : skins) {
				sb.append(s + ";");
			}
			logger.debug("GetApplicationUpdatesHandler.getJSONResponse", "Added parameter 'availableSkins:" + list + "' to JSON response");
		}
		
		// The server's skin-loader checksum is added whenever it exists; the script content
		// follows only when the client's value differs or is absent.
		String serverSkinLoaderChecksum = appEnv.getSkinLoaderChecksum();

		if (serverSkinLoaderChecksum != null){
			json.put(PARAM_SKIN_LOADER_CHECKSUM, serverSkinLoaderChecksum);			
			logger.debug("GetApplicationUpdatesHandler.getJSONResponse", "Added parameter '" + PARAM_SKIN_LOADER_CHECKSUM + ":" + serverSkinLoaderChecksum + "' to JSON response");
			
			if (!serverSkinLoaderChecksum.equals(parameters.get(PARAM_SKIN_LOADER_CHECKSUM))){
				// It means skin loader has been changed- return the skin loader content
				WebResource skinLoaderResource = new WebResource(appEnv, "js" + File.separator + "skinLoader.js");
				try {
					String content = skinLoaderResource.getContent();
					json.put(PARAM_SKIN_LOADER_CONTENT, content);				
					logger.debug("GetApplicationUpdatesHandler.getJSONResponse", "Added parameter '" + PARAM_SKIN_LOADER_CONTENT + ":" + content + "' to JSON response");
				} catch (IOException e) {
					logger.error("getJSONResponse", Messages.logger.readSkinFailed);
				}
			}
		}
		
		logger.debug("GetApplicationUpdatesHandler.getJSONResponse", "Returned JSON: " + json.toString());

		return json;
	}
	
	private static Long getServerChecksum(GadgetRequestInfo info, String skin) {
		RalsalorApplicationEnvironmentRuntime appEnv = GadgetUtils.getApplicationEnvironmentFrom(info);

		// Null when the skin is not part of the application; getJSONResponse depends on this to
		// fall back to the default skin.
		return appEnv.getChecksum(skin);
	}
	
	private static Long getUnpackedSize(GadgetRequestInfo info, String skin) {
		RalsalorApplicationEnvironmentRuntime appEnv = GadgetUtils.getApplicationEnvironmentFrom(info);

		return appEnv.getUnpackedSize(skin);
	}

	/**
	 * @see com.ralsalor.gadgets.serving.handler.APIMethodHandler#getCompositeJSONResponse(java.util.Map, com.ralsalor.gadgets.api.GadgetAPIRequestCoder.GadgetRequestInfo)
	 */
	@Override
	public JSONObject getCompositeJSONResponse(Map<String, String> params, GadgetRequestInfo info) throws ServletException {
		// Composite requests get the same JSON as a single call.
		return getJSONResponse(params, info);
	}
	
	/**
	 * True when any '-'-separated token of the server ID is missing from the client's tokens.
	 * Client "a-b-c" with server "b-d" gives true because of "d"; server "c-a" gives false. Order
	 * and extra client tokens do not matter, and an empty server ID gives false.
	 */
	private boolean hasNewNativeCode(String clientNativeCodeID, String serverNativeCodeID){
		Set<String> clientNativeCodeFragments = new HashSet<String>();
		StringTokenizer tok = new StringTokenizer(clientNativeCodeID,"-");
		while(tok.hasMoreTokens()){
			String clientNativeCodeFragment = tok.nextToken();
			clientNativeCodeFragments.add(clientNativeCodeFragment);
		}
		tok = new StringTokenizer(serverNativeCodeID,"-");
		while(tok.hasMoreTokens()){
			String serverNativeCodeFragment = tok.nextToken();
			if (!clientNativeCodeFragments.contains(serverNativeCodeFragment)){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Returns the zip's path plus ".base64", creating it on first call. The file holds a header
	 * {"fileLength":N}@@@ where N counts the encoded bytes after the header, then the base64 text
	 * in 76-character lines ended by '\n'.
	 */
	public static File getBase64EncodedFile(File originalFile) throws IOException{

		
		
		final File encodedFile = new File(originalFile.getAbsolutePath() + "." + ACTION_BASE64);
		if (!encodedFile.exists()) {
			// The existence test is repeated under a class-wide lock, so concurrent callers in
			// this JVM create the file only once.
			synchronized(GetApplicationUpdatesHandler.class)
			{
				if (!encodedFile.exists()) {
					InputStream input = null;
					OutputStream b64outputStream = null;
					ByteArrayOutputStream tempOutputStream = null;
					FileOutputStream fileOutputStream = null;
					ByteArrayInputStream byteInput = null;
					byte[] lineEnd = {'\n'};
					// Written under a temporary name and moved into place afterwards, so the final
					// name never points at a half-written file.
					File tempEncodedFile = new File(originalFile.getAbsolutePath() + "_temp." + ACTION_BASE64);
					try{
						input = new FileInputStream(originalFile);
						tempOutputStream = new ByteArrayOutputStream();
						b64outputStream = new Base64OutputStream(tempOutputStream, true, 76, lineEnd);
						IOUtils.copy(input, b64outputStream);
						// Closing the encoder first flushes its last block and padding into the
						// buffer before its bytes are counted.
						b64outputStream.close();
						fileOutputStream = new FileOutputStream(tempEncodedFile);
						// The whole encoded archive is held in memory so its length can be written
						// ahead of the data.
						byte[] encodedFileByteArray = tempOutputStream.toByteArray();
						
						fileOutputStream.write(("{\"fileLength\":"+encodedFileByteArray.length+"}@@@").getBytes());
						
						byte[] buffer = new byte[BUFFER_4K];
						byteInput = new ByteArrayInputStream(encodedFileByteArray);
						int n = byteInput.read(buffer, 0, BUFFER_4K);
						while (n >= 0) {
							fileOutputStream.write(buffer, 0, n);
							n = byteInput.read(buffer, 0, BUFFER_4K);
						}
					}finally{
						try { input.close(); } catch (Exception e) {}
						try { tempOutputStream.close(); } catch (Exception e) {}
						try { fileOutputStream.close(); } catch (Exception e) {}
						try { byteInput.close(); } catch (Exception e) {}
					}
					// Runs only after the try completes normally, so a failed write leaves no file
					// at the final name.
					FileUtils.moveFile(tempEncodedFile, encodedFile);
				}
			}
		}
		return encodedFile;
	}
}
