/*
 * Serves JAX-RS endpoints under apps/{applicationId} that create, fetch and delete a push
 * application, describe its settings, and store, return or delete credentials for APNS, GCM, MPNS
 * and SMS. Every credential endpoint first resolves the target environment with the inherited
 * getEnvironmentId, passing the application id, the optional X-Push-App-Environment header and a
 * Platform constant, and then calls the inherited pushService. Multipart uploads are parsed with
 * Commons FileUpload into text fields and byte arrays, while GCM settings arrive as a JSON body
 * read by one shared ObjectMapper. Caught exceptions are rethrown through inherited factories:
 * read and upload errors as bad requests naming the expected fields, JSON read errors as invalid
 * JSON, and anything else through newPushWorksException.
 */
package com.ibm.pushworks.server.rest.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.core.api.PushApnsEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushGcmEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushMpnsEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushSmsEnvironmentInfo;
import com.ibm.pushworks.server.entities.PushApplication;
import com.ibm.pushworks.server.exceptions.PushWorksEntityNotFoundException;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.rest.response.ApplicationResponse;
import com.ibm.pushworks.server.rest.response.SettingsResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class ApplicationResource extends Resource {



	/**
	 * Error calls below pass the message key logger.missingCredentials, while debug calls pass
	 * literal text.
	 */
	private static final PushWorksLogger logger = new PushWorksLogger(ApplicationResource.class, BaseLogger.MessagesBundles.CORE);
	/**
	 * One mapper serves every request. Jackson's ObjectMapper may be shared across threads once
	 * configured, and the static block finishes that configuration during class initialisation,
	 * before any request can use it.
	 */
	private static ObjectMapper mapper = new ObjectMapper();

	static {
		// Affects only JSON this mapper writes, by leaving out null-valued properties; reading is
		// unchanged.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	}

	/**
	 * Copies the whole part into memory. The finally block closes the stream even when the copy
	 * fails, and the IOException then reaches the caller's bad-request branch.
	 */
	private static byte[] readItemBytes(FileItem item) throws IOException {
		InputStream in = item.getInputStream();
		try {
			return IOUtils.toByteArray(in);
		} finally {
			in.close();
		}
	}


	/**
	 * Create an application.
	 *
	 * @param applicationId - Application ID
	 * @return Response object.
	 * @throws PushWorksException
	 */
	@POST
	@Path("apps/{applicationId}")
	public Response create(@PathParam("applicationId") String applicationId)  {
		// Passed to every log call and exception factory so that messages name this endpoint.
		final String SOURCEMETHOD = "create";
		logger.entering(SOURCEMETHOD);
		try {
				logger.debug(SOURCEMETHOD, "Attempting to create an application with applicationId "+applicationId);
				// A false result becomes a 400 with no body. An exception thrown by the service
				// skips this branch and goes to the catch below.
				boolean success = pushService.createApplication(applicationId);
				if(success){
					logger.debug(SOURCEMETHOD, "Successfully created the application " + applicationId);
					return Response.ok().build();
				} else {
					logger.debug(SOURCEMETHOD, "There was a problem in creating the application  " + applicationId);
					return Response.status(Response.Status.BAD_REQUEST).build();
				}
		} catch (final Exception e) {
			// Any exception, checked or unchecked, is wrapped here, and the finally block still
			// logs the exit.
			throw newPushWorksException(SOURCEMETHOD, e);
		} finally {
			logger.exiting(SOURCEMETHOD);
		}

	}

	/**
	 * Update APNS credentials.
	 *
	 * @param applicationId - Application ID
	 * @param environmentId - Environment ID
	 * @param request - HTTP Servlet Request object
	 * @return Response object
	 * @throws PushWorksException
	 */
	@PUT
	@Path("apps/{applicationId}/settings/apnsConf")
	@Produces({ "application/json" })
	@Consumes({ "multipart/form-data" })
	public Response updateAPNS(@PathParam("applicationId") String applicationId,
			@HeaderParam("X-Push-App-Environment") String environmentId, @Context HttpServletRequest request)
			throws PushWorksException {
		final String SOURCEMETHOD = "updateAPNS";
		logger.entering(SOURCEMETHOD);
		try {
			PushApnsEnvironmentInfo apnsCredentials  = new PushApnsEnvironmentInfo();
			// These defaults are stored when a part is absent: with no certificate part the file
			// name and bytes stay null and sandbox stays false; with no password part the password
			// stays null.
			byte[] fileBlob = null; String fileName = null; String apnsPassword = null; boolean isSandBox = false;

			// The default DiskFileItemFactory keeps small parts in memory and spills larger ones
			// to temporary files. A malformed multipart body raises FileUploadException, which is
			// handled as a bad request.
			List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
			// Parts are matched by exact field name. Unknown names are ignored, and when a name
			// repeats the last part wins.
			for (FileItem item : items) {

				String fieldName = item.getFieldName();
				if (fieldName.equals("password")) {
					apnsPassword = item.getString();
				} else if (fieldName.equals("certificate")) {
					// getName strips any directory prefix the client sent, so
					// "C:\certs\push_sandbox.p12" becomes "push_sandbox.p12".
					fileName = FilenameUtils.getName(item.getName());
					fileBlob = readItemBytes(item);
					// Sandbox mode is inferred only from the file name and the match is
					// case-sensitive: "push_sandbox.p12" gives true, while "push_Sandbox.p12" and
					// "prod.p12" give false.
					isSandBox = fileName.contains("sandbox");
				}
			}

			apnsCredentials.setSandBox(isSandBox);
			apnsCredentials.setCertificate(fileName);
			apnsCredentials.setCertificateBlob(fileBlob);
			apnsCredentials.setPassword(apnsPassword);

			// Credentials are stored before the response is built, so a storage failure surfaces
			// as an exception instead of a 200 that echoes the credentials.
			updateAPNSStub(applicationId, environmentId, apnsCredentials);
			// The body is built from the values just set on the object, not read back from
			// storage.
			return Response.ok().entity(apnsCredentials.asJson()).build();
		} catch (IOException e) {

			// Reached when reading the certificate bytes fails. The field list names the parts the
			// client should check.
			throw newBadRequestException(SOURCEMETHOD, "certificate/password", e);
		} catch (FileUploadException e) {

			throw newBadRequestException(SOURCEMETHOD, "certificate/password", e);
		} catch (Exception e) {

			// Covers everything else, such as errors from environment resolution or from the push
			// service.
			throw newPushWorksException(SOURCEMETHOD, e);
		}

	}

	/*
	 * Stores the given APNS credentials in the resolved environment of the application.
	 */
	public void updateAPNSStub(String applicationId, String environmentId,
			PushApnsEnvironmentInfo apnsCredentials) {
		// Resolves the environment from the credentials' own platform and then stores them.
		// Exceptions are not caught here and propagate to the caller; updateAPNS wraps them in its
		// generic branch.
		pushService.updateEnvironment(applicationId, getEnvironmentId(applicationId, environmentId, apnsCredentials.getPlatform()),
				apnsCredentials);
		return;
	}

	/**
	 * Update GCM credentials.
	 *
	 * @param is - Input Stream
	 * @param applicationId - Application ID
	 * @param environmentId - Environment ID
	 * @return Response object
	 * @throws PushWorksException
	 */
	@PUT
	@Path("apps/{applicationId}/settings/gcmConf")
	@Produces({ "application/json" })
	@Consumes({ "application/json" })
	public Response updateGCM(InputStream is, @PathParam("applicationId") String applicationId,
			@HeaderParam("X-Push-App-Environment") String environmentId) throws PushWorksException {
		final String SOURCEMETHOD = "updateGCM";
		logger.entering(SOURCEMETHOD);
		try {
			// Binds the whole JSON body to PushGcmEnvironmentInfo. Jackson's parse and mapping
			// errors are IOException subclasses, so a malformed body reaches the invalid-JSON
			// branch below.
			PushGcmEnvironmentInfo gcmCredentials = mapper.readValue(is, PushGcmEnvironmentInfo.class);
			// The platform comes from the deserialized object, so environment resolution happens
			// only after the body has parsed.
			pushService.updateEnvironment(applicationId, getEnvironmentId(applicationId, environmentId, gcmCredentials.getPlatform()),
					gcmCredentials);
			return Response.ok().entity(gcmCredentials.asJson()).build();
		} catch (IOException e) {

			throw newInvalidJsonException(SOURCEMETHOD, e);
		} catch (Exception e) {

			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}

	/**
	 * Update MPNS credentials.
	 *
	 * @param applicationId - Application ID
	 * @param environmentId - Environment ID
	 * @param request - HTTP Servlet Request object
	 * @return Response object
	 * @throws PushWorksException
	 */
	@PUT
	@Path("apps/{applicationId}/settings/mpnsConf")
	@Produces({ "application/json" })
	@Consumes({ "multipart/form-data" })
	public Response updateMPNS(@PathParam("applicationId") String applicationId,
			@HeaderParam("X-Push-App-Environment") String environmentId, @Context HttpServletRequest request)
			throws PushWorksException {
		final String SOURCEMETHOD = "updateMPNS";
		logger.entering(SOURCEMETHOD);
		try {
			// All seven values start as null, so any part the client leaves out is stored as null.
			PushMpnsEnvironmentInfo mpnsCredentials  = new PushMpnsEnvironmentInfo();
			String keystoreFileName = null;
			byte[] keystoreBlob = null;
			String keystoreType = null;
			String keystorePassword = null;
			String keyAlias = null;
			String keyAliasPassword = null;
			String serviceName = null;


			List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
			// Matching follows the same rules as updateAPNS: exact names, unknown parts ignored,
			// last duplicate wins. Only the keystore part is read as file bytes; every other part
			// is read as text.
			for (FileItem item : items) {
				String fieldName = item.getFieldName();
				if (fieldName.equals("keystoreType")) {
					keystoreType = item.getString();
				} else if (fieldName.equals("keystore")) {
					// Strips any directory prefix from the uploaded keystore name, keeping only
					// the file name.
					keystoreFileName = FilenameUtils.getName(item.getName());
					keystoreBlob = readItemBytes(item);
				} else if (fieldName.equals("keystorePassword")) {
					keystorePassword = item.getString();
				} else if (fieldName.equals("keyAlias")) {
					keyAlias = item.getString();
				} else if (fieldName.equals("keyAliasPassword")) {
					keyAliasPassword = item.getString();
				} else if (fieldName.equals("serviceName")) {
					serviceName = item.getString();
				}
			}

			// All values are applied after the loop, so the order of parts in the request makes no
			// difference.
			mpnsCredentials.setKeystoreFileName(keystoreFileName);
			mpnsCredentials.setKeystore(keystoreBlob);
			mpnsCredentials.setKeystoreType(keystoreType);
			mpnsCredentials.setKeystorePassword(keystorePassword);
			mpnsCredentials.setKeyAlias(keyAlias);
			mpnsCredentials.setKeyAliasPassword(keyAliasPassword);
			mpnsCredentials.setServiceName(serviceName);


			pushService.updateEnvironment(applicationId, getEnvironmentId(applicationId, environmentId, mpnsCredentials.getPlatform()),
					mpnsCredentials);
			return Response.ok().entity(mpnsCredentials.asJson()).build();
		} catch (IOException e) {

			// Reached when reading the keystore bytes fails; the message lists every form field
			// this endpoint reads.
			throw newBadRequestException(SOURCEMETHOD, "keystore/keystoreType/keystorePassword/keyAlias/keyAliasPassword/serviceName", e);
		} catch (FileUploadException e) {

			throw newBadRequestException(SOURCEMETHOD, "keystore/keystoreType/keystorePassword/keyAlias/keyAliasPassword/serviceName", e);
		} catch (Exception e) {

			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}

	/**
	 * Update SMS credentials.
	 *
	 * @param applicationId - Application ID
	 * @param environmentId - Environment ID
	 * @param request - HTTP Servlet Request object
	 * @return Response object
	 * @throws PushWorksException
	 */
	@PUT
	@Path("apps/{applicationId}/settings/smsConf")
	@Produces({ "application/json" })
	@Consumes({ "multipart/form-data" })
	public Response updateSMS(@PathParam("applicationId") String applicationId,
			@HeaderParam("X-Push-App-Environment") String environmentId, @Context HttpServletRequest request)
			throws PushWorksException {
		final String SOURCEMETHOD = "updateSMS";
		logger.entering(SOURCEMETHOD);
		try {
			PushSmsEnvironmentInfo smsCredentials  = new PushSmsEnvironmentInfo();

			// A value whose part is missing stays null and is stored as null.
			byte[] fileBlob = null; String smsGateway = null; String fileName = null;

			// Only the gateway and gatewayConfig parts are read; any other field is ignored, and a
			// repeated field keeps its last value.
			List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
			for (FileItem item : items) {

				String fieldName = item.getFieldName();
				if (fieldName.equals("gateway")) {
					smsGateway = item.getString();
				} else if (fieldName.equals("gatewayConfig")) {
					// Only the client's base file name is kept; the bytes are read in full just
					// below.
					fileName = FilenameUtils.getName(item.getName());
					fileBlob = readItemBytes(item);
				}
			}

			smsCredentials.setGatewayConfigFileName(fileName);
			smsCredentials.setGatewayConfig(fileBlob);
			smsCredentials.setGateway(smsGateway);

			pushService.updateEnvironment(applicationId, getEnvironmentId(applicationId, environmentId, smsCredentials.getPlatform()),
					smsCredentials);
			return Response.ok().entity(smsCredentials.asJson()).build();
		} catch (IOException e) {

			throw newBadRequestException(SOURCEMETHOD, "gateway/gatewayConfig", e);
		} catch (FileUploadException e) {

			throw newBadRequestException(SOURCEMETHOD, "gateway/gatewayConfig", e);
		} catch (Exception e) {

			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}

	/**
	 *  Delete GCM Credentials.
	 *
	 * @param applicationId - Application ID
	 * @param environmentId - Environment ID
	 * @throws PushWorksException
	 */
	@DELETE
	@Path("apps/{applicationId}/settings/gcmConf")
	public void deleteGCM(@PathParam("applicationId") String applicationId,
			@HeaderParam("X-Push-App-Environment") String environmentId) throws PushWorksException {
		final String SOURCEMETHOD = "deleteGCM";
		logger.entering(SOURCEMETHOD);
		try {
			// The application id is used only to resolve the environment id; deleteEnvironment
			// receives just that id. Because the method is void, JAX-RS answers 204 No Content on
			// success.
			pushService.deleteEnvironment(getEnvironmentId(applicationId, environmentId, Platform.G));
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}

	/**
	 * Delete APNS Credentials.
	 *
	 * @param applicationId - Application ID
	 * @param environmentId - Environment ID
	 * @throws PushWorksException
	 */
	@DELETE
	@Path("apps/{applicationId}/settings/apnsConf")
	public void deleteAPNS(@PathParam("applicationId") String applicationId,
			@HeaderParam("X-Push-App-Environment") String environmentId) throws PushWorksException {
		final String SOURCEMETHOD = "deleteAPNS";
		logger.entering(SOURCEMETHOD);
		try {
			// Same flow as deleteGCM, resolved with Platform.A.
			pushService.deleteEnvironment(getEnvironmentId(applicationId, environmentId, Platform.A));
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}


	/**
	 * Delete MPNS Credentials.
	 *
	 * @param applicationId - Application ID
	 * @param environmentId - Environment ID
	 * @throws PushWorksException
	 */
	@DELETE
	@Path("apps/{applicationId}/settings/mpnsConf")
	public void deleteMPNS(@PathParam("applicationId") String applicationId,
			@HeaderParam("X-Push-App-Environment") String environmentId) throws PushWorksException {
		final String SOURCEMETHOD = "deleteMPNS";
		logger.entering(SOURCEMETHOD);
		try {
			// Same flow as deleteGCM, resolved with Platform.M.
			pushService.deleteEnvironment(getEnvironmentId(applicationId, environmentId, Platform.M));
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}

	/**
	 * Delete SMS Credentials.
	 *
	 * @param applicationId - Application ID
	 * @param environmentId - Environment ID
	 * @throws PushWorksException
	 */
	@DELETE
	@Path("apps/{applicationId}/settings/smsConf")
	public void deleteSMS(@PathParam("applicationId") String applicationId,
			@HeaderParam("X-Push-App-Environment") String environmentId) throws PushWorksException {
		final String SOURCEMETHOD = "deleteSMS";
		logger.entering(SOURCEMETHOD);
		try {
			// Same flow as deleteGCM, resolved with Platform.S.
			pushService.deleteEnvironment(getEnvironmentId(applicationId, environmentId, Platform.S));
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}


	/**
	 * Retrieve GCM Credentials.
	 *
	 * @param applicationId - Application ID
	 * @param environmentId - Environment ID
	 * @return Response object
	 * @throws PushWorksException
	 */
	@GET
	@Path("apps/{applicationId}/settings/gcmConf")
	@Produces({ "application/json" })
	public Response getGCM(@PathParam("applicationId") String applicationId,
			@HeaderParam("X-Push-App-Environment") String environmentId) throws PushWorksException {
		final String SOURCEMETHOD = "getGCM";
		logger.entering(SOURCEMETHOD);
		try {
			// A null result means nothing is stored for that environment. It is logged and turned
			// into a not-found exception, which the catch below then passes through
			// newPushWorksException like any other error.
			PushEnvironmentInfo gcmCredentials = pushService.getEnvironment(getEnvironmentId(applicationId, environmentId, Platform.G));
			if(gcmCredentials == null){
				logger.error(SOURCEMETHOD, "logger.missingCredentials", Platform.G.getMediator());
				// Passes the literal entity name "PushEnvironment", whereas the other getters pass
				// a class name.
				throw new PushWorksEntityNotFoundException("PushEnvironment", applicationId);
			}
			// Here asJson() is turned into a String before it becomes the entity, unlike the
			// update methods, which pass asJson() to the response directly.
			return Response.ok().entity(gcmCredentials.asJson().toString()).build();
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}

	/**
	 * Retrieve APNS Credentials.
	 *
	 * @param applicationId - Application ID
	 * @param environmentId - Environment ID
	 * @return Response object
	 * @throws PushWorksException
	 */
	@GET
	@Path("apps/{applicationId}/settings/apnsConf")
	@Produces({ "application/json" })
	public Response getAPNSConf(@PathParam("applicationId") String applicationId,
			@HeaderParam("X-Push-App-Environment") String environmentId) throws PushWorksException {
		final String SOURCEMETHOD = "getAPNSConf";
		logger.entering(SOURCEMETHOD);
		try {
			PushEnvironmentInfo apnsCredentials = pushService.getEnvironment(getEnvironmentId(applicationId, environmentId, Platform.A));

			if(apnsCredentials == null){
				logger.error(SOURCEMETHOD, "logger.missingCredentials", Platform.A.getMediator());
				// The not-found entity is named after PushApnsEnvironmentInfo's fully qualified
				// class name.
				throw new PushWorksEntityNotFoundException(PushApnsEnvironmentInfo.class.getName(), applicationId);
			}

			// Serialised the same way as getGCM, as a String built from asJson().
			return Response.ok().entity(apnsCredentials.asJson().toString()).build();
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		}

	}

	/**
	 * Retrieve MPNS Credentials.
	 *
	 * @param applicationId - Application ID
	 * @param environmentId - Environment ID
	 * @return Response object
	 * @throws PushWorksException
	 */
	@GET
	@Path("apps/{applicationId}/settings/mpnsConf")
	@Produces({ "application/json" })
	public Response getMPNSConf(@PathParam("applicationId") String applicationId,
			@HeaderParam("X-Push-App-Environment") String environmentId) throws PushWorksException {
		final String SOURCEMETHOD = "getMPNSConf";
		logger.entering(SOURCEMETHOD);
		try {
			PushEnvironmentInfo mpnsCredentials = pushService.getEnvironment(getEnvironmentId(applicationId, environmentId, Platform.M));

			if(mpnsCredentials == null){
				// Logs the literal "MPNS" rather than a mediator value taken from Platform.
				logger.error(SOURCEMETHOD, "logger.missingCredentials", "MPNS");
				throw new PushWorksEntityNotFoundException(PushMpnsEnvironmentInfo.class.getName(), applicationId);
			}

			return Response.ok().entity(mpnsCredentials.asJson().toString()).build();
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}

	/**
	 * Retrieve SMS Credentials.
	 *
	 * @param applicationId - Application ID
	 * @param environmentId - Environment ID
	 * @return Response object
	 * @throws PushWorksException
	 */
	@GET
	@Path("apps/{applicationId}/settings/smsConf")
	@Produces({ "application/json" })
	public Response getSMSConf(@PathParam("applicationId") String applicationId,
			@HeaderParam("X-Push-App-Environment") String environmentId) throws PushWorksException {
		final String SOURCEMETHOD = "getSMSConf";
		logger.entering(SOURCEMETHOD);
		try {
			PushEnvironmentInfo smsCredentials = pushService.getEnvironment(getEnvironmentId(applicationId, environmentId, Platform.S));
			if(smsCredentials == null){
				// Logs the literal "SMS" rather than a mediator value taken from Platform.
				logger.error(SOURCEMETHOD, "logger.missingCredentials", "SMS");
				throw new PushWorksEntityNotFoundException(PushSmsEnvironmentInfo.class.getName(), applicationId);
			}
			return Response.ok().entity(smsCredentials.asJson().toString()).build();
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}

	/**
	 * Delete an application.
	 *
	 * @param applicationId - Application ID
	 * @return Response object
	 */
	@DELETE
	@Path("apps/{applicationId}")
	public Response delete(@PathParam("applicationId") String applicationId)  {
		final String SOURCEMETHOD = "delete";
		logger.entering(SOURCEMETHOD);
		try {
				logger.debug(SOURCEMETHOD, "Attempting to delete an application with applicationId "+applicationId);
				// The application's existence is not checked here; the result depends only on
				// deleteApplication, and any exception it throws is wrapped below.
				pushService.deleteApplication(applicationId);
				logger.debug(SOURCEMETHOD, "Successfully deleted the application " + applicationId);
				return Response.ok().build();
		} catch (final Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		} finally {
			logger.exiting(SOURCEMETHOD);
		}

	}

	/**
	 * Answers 200 once the application exists. The fetched PushApplication serves only as an
	 * existence check. The body is a new ApplicationResponse holding only the id, serialised by
	 * toString and passed through injectBaseUrl together with the request's UriInfo. A null lookup
	 * throws not-found, and the inner catch hands that to newPushWorksException.
	 */
	@GET
	@Path("apps/{applicationId}")
	@Produces({ "application/json" })
	public Response getApplication(@PathParam("applicationId") String applicationId, @Context UriInfo uriInfo, @Context HttpServletRequest dummyHttpServletRequest) {
		final String SOURCEMETHOD = "getApplication";
		logger.entering(SOURCEMETHOD);

		try {
			logger.debug(SOURCEMETHOD, "Attempting to get an application with applicationId "+applicationId);
			try {


				PushApplication pushApplication = pushService.getApplication(applicationId);

				// A null result is the only sign here that no such application exists.
				if(pushApplication == null) {
					throw new PushWorksEntityNotFoundException(PushApplication.class.getName(), applicationId);
				}


				ApplicationResponse applicationResponse = new ApplicationResponse();
				applicationResponse.setApplicationId(applicationId);


				// injectBaseUrl receives the serialised text, the request's UriInfo and the
				// application id, and its result becomes the whole response body.
				Response response = Response.ok()
					.entity(injectBaseUrl(applicationResponse.toString(), uriInfo, applicationId))
					.build();

				return response;
			} catch (Exception e) {
				throw newPushWorksException(SOURCEMETHOD, e);
			}
		} catch (final Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		} finally {
			// Logs the exit on success and on failure alike, after both catch blocks have run.
			logger.exiting(SOURCEMETHOD);
		}
	}


	/**
	 * Return details about the push application Settings
	 *
	 * @return Response object
	 * @throws PushWorksException
	 */
	@GET
	@Path("apps/{applicationId}/settings")
	@Produces({ "application/json" })
	public Response getSettings(@PathParam("applicationId") String applicationId, @Context UriInfo uriInfo, @Context HttpServletRequest httpServletRequest)
			throws PushWorksException {
		final String SOURCEMETHOD = "getSettings";
		logger.entering(SOURCEMETHOD);
		try {
			// Builds the response without setting any values and without looking up the
			// application, so the body depends only on SettingsResponse.toString and
			// injectBaseUrl.
			SettingsResponse response = new SettingsResponse();
			return Response.ok().entity(injectBaseUrl(response.toString(), uriInfo, applicationId)).build();
		} catch (final Exception e) {
			// Any failure from building or serialising the settings, or from injectBaseUrl, is
			// wrapped here.
			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}


}
