/*
 * Serves the device-registration REST calls for one application: register, update, fetch one,
 * delete, and list with optional paging. Each handler parses or writes PushDevice JSON through one
 * of three shared static ObjectMappers, which differ only in the mixin applied. Storage and lookup
 * go to the pushService field inherited from Resource. Failures are turned into PushWorksException
 * through the base class helpers. Register and update both pass the user agent through
 * truncateUserAgent before storing it. Listing parses offset and size, queries devices and, when
 * paging was asked for, their total count to build page information, then serializes with the
 * reference or expanded-reference mapper.
 */
package com.ibm.pushworks.server.rest.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.entities.PushDevice;
import com.ibm.pushworks.server.exceptions.PushWorksEntityExistsException;
import com.ibm.pushworks.server.exceptions.PushWorksEntityNotFoundException;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.rest.response.DeviceExpandRefMixin;
import com.ibm.pushworks.server.rest.response.DeviceMixin;
import com.ibm.pushworks.server.rest.response.DeviceRefMixin;
import com.ibm.pushworks.server.rest.response.PageInformation;
import com.ibm.ralsalor.rest.doc.annotations.RDAttr;
import com.ibm.ralsalor.rest.doc.annotations.RDDescription;
import com.ibm.ralsalor.rest.doc.annotations.RDError;
import com.ibm.ralsalor.rest.doc.annotations.RDErrors;
import com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam;
import com.ibm.ralsalor.rest.doc.annotations.RDHeaderParams;
import com.ibm.ralsalor.rest.doc.annotations.RDObjectRule;
import com.ibm.ralsalor.rest.doc.annotations.RDPayload;
import com.ibm.ralsalor.rest.doc.annotations.RDQueryParam;
import com.ibm.ralsalor.rest.doc.annotations.RDQueryParams;
import com.ibm.ralsalor.rest.doc.annotations.RDResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Instances hold no request state of their own beyond the inherited push service, which the
 * router's locator sets on a fresh instance for each devices path it serves.
 */
public class DeviceResource extends Resource {

  static private final PushWorksLogger logger = new PushWorksLogger(DeviceResource.class, BaseLogger.MessagesBundles.CORE);
  /**
   * Serves single-device reads and writes using the DeviceMixin view. It is assigned in its field
   * initializer, which runs before the static block below because static initializers execute in
   * textual order, so the block can add its mixin without a null check.
   */
  private static ObjectMapper deviceMapper = createResourceObjectMapper();
  /**
   * Used by the listing call for the plain reference view of each device, and assigned only in the
   * static block.
   */
  private static ObjectMapper deviceRefMapper;
  /**
   * Used by the listing call instead of deviceRefMapper when expand=true is requested.
   */
  private static ObjectMapper deviceExpandRefMapper;

  /**
   * Runs once at class load, so all three mappers are fully configured before any request
   * serializes with them; each mapper gets exactly one mixin for PushDevice.
   */
  static
  {
    deviceMapper.addMixInAnnotations(PushDevice.class, DeviceMixin.class);

    deviceRefMapper = createResourceObjectMapper();
    deviceRefMapper.addMixInAnnotations(PushDevice.class, DeviceRefMixin.class);

    deviceExpandRefMapper = createResourceObjectMapper();
    deviceExpandRefMapper.addMixInAnnotations(PushDevice.class, DeviceExpandRefMixin.class);
  }

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public Response registerDevice(InputStream is,
      @PathParam("applicationId") String applicationId,  
      @DefaultValue("true") @HeaderParam("mfpPushEnableBroadcast") String enableBroadcastStr,
      @Context UriInfo uriInfo,
      @Context HttpHeaders httpHeaders) throws PushWorksException {
    // Passed to the logger and to the exception helpers so that log entries and errors name this
    // handler.
    final String SOURCEMETHOD = "registerDevice";
    logger.entering(SOURCEMETHOD);
    try {
      // A malformed or mistyped body makes Jackson throw an IOException subclass, which the first
      // catch below maps to the invalid-JSON error.
      PushDevice device = deviceMapper.readValue(is, PushDevice.class);
      // Boolean.parseBoolean accepts only "true" in any letter case: an absent header gives the
      // default "true", "TRUE" gives true, and "yes" or "1" give false.
      boolean enableBroadcast = Boolean.parseBoolean(enableBroadcastStr);
      if(device.getUserId().isEmpty()){
        device.setUserId("");
      }
      String userAgent = device.getUserAgent();
      // The agent is capped before storing; a 300-character agent is stored as its first 254
      // characters.
      userAgent = truncateUserAgent(userAgent);
      device.setUserAgent(userAgent);
      // The application id always comes from the path, replacing any value sent in the body.
      device.setApplicationId(applicationId);
      logger.debug(SOURCEMETHOD, "Attempt to register a device with enableBroadcast "+enableBroadcast+" for application "+applicationId);
      // The environment id is built from the application id together with the request headers, so
      // the same device id can be looked up per environment.
      boolean deviceRegistered = pushService.registerDevice(buildEnvironmentId(applicationId,  httpHeaders), device, enableBroadcast,false,false); 


      // A false result from the service is reported as the device already existing.
      if (!deviceRegistered) {
        // This throw sits inside the try, so it is caught by the general Exception handler below
        // and passes through newPushWorksException like any other failure.
        throw new PushWorksEntityExistsException("PushDevice", device.getDeviceId());
      }

      // The Location URI joins the request's base URI with the device path; the template and the
      // application id are handed to injectAppIDUrl to form that path.
      URI uri = uriInfo.getBaseUriBuilder().path(injectAppIDUrl("apps/{applicationId}/devices/"+device.getDeviceId(),applicationId)).build();

      // The body is serialized from the same object that was registered, so it shows the truncated
      // agent and the path's application id.
      return Response.created(uri).entity(deviceMapper.writeValueAsString(device)).build();

    } catch (IOException e) {
      // Jackson reports parse and generation failures as IOExceptions, so they are separated here
      // from other errors.
      throw newInvalidJsonException(SOURCEMETHOD, e);
    } catch (Exception e)
    {
      // Catches everything else, including the exists exception thrown above.
      throw newPushWorksException(SOURCEMETHOD, e);
    }
    finally {
      // Runs on success and on every exception path, so entry and exit logs stay paired.
      logger.exiting(SOURCEMETHOD);
    }

  }

  @RDDescription( 
      title = "Update Device Registrations",  
      shortdescr = "Updates an existing device registration of Push.",  
      descr = "The push device registration is updated with the new user identifier or the token specified. "
          + "In most use cases this call is used to update the userId only."
      )
  @RDHeaderParams( 
      values={ 
          @RDHeaderParam(
              key="Authorization", 
              defaultVal="", 
              descr="The token with the scope \"update-device\" obtained using the confidential client "
                  + "in the format Bearer <i>token</i>.", 
              optional=false
          ), 
          @RDHeaderParam( 
              key="Accept-Language", 
              defaultVal="en-US", 
              descr="The preferred language to use for error messages", 
              optional=true
          ),
          @RDHeaderParam( 
              key="Content-Type", 
              defaultVal="application/json", 
              descr="Specify the JSON content type. For example: application/json", 
              optional=false
          ),
          @RDHeaderParam( 
              key="mfpEnvironmentName", 
              defaultVal="", 
              descr="The environment name to use while executing the request", 
              optional=true
          ),
          @RDHeaderParam( 
              key="mfpEnvironmentVersion", 
              defaultVal="", 
              descr="The application version to use while executing the request", 
              optional=true
          )
      }
      )

  @RDErrors( 
      { 
          @RDError(code=401, descr="Unauthorized - The caller is either not authenticated or not authorized to make this request."), 
          @RDError(code=404, descr="A device registration with the specified deviceId is not found."),
          @RDError(code=400, descr="A device registration has userId longer than 254 characters."),         
          @RDError(code=406, descr="Unsupported Accept type - The content type specified in Accept header is not application/json."),
          @RDError(code=405, descr="Unsupported Content type - The content type specified in Content-Type header is not application/json."),
          @RDError(code=500, descr="An internal error occurred.")
      }
      )

  @RDPayload( 
      descr="The details of the device registration will be updated.",  
      xmlroot="update-device-request", 
      grammar=@RDObjectRule(
          p={ 
              @RDAttr(
                  key="deviceId", 
                  type="s",
                  descr="The unique id of the device.",
                  sampleval="12345-6789"
              ),
              @RDAttr(
                  key="userId", 
                  type="s",
                  descr="The userId of the device. Its optional to set this.",
                  sampleval="admin"
              ),
              @RDAttr(
                  key="token", 
                  type="s",
                  descr="The token of the device. Its optional to set this.",
                  sampleval="xyz"
              )
          }
          )
      )

  @RDResponse( 
      descr="The details of the device registration that is updated.",  
      xmlroot="update-device-result", 
      grammar=@RDObjectRule(
          p={ 
              @RDAttr(
                  key="createdTime", 
                  type="s",
                  descr="The date and time when the push device registration was created on the server in ISO 8601 format.",
                  sampleval="2015-05-20T11:42:11Z"
              ),
              @RDAttr(
                  key="lastUpdatedTime", 
                  type="s",
                  descr="The date and time when the push device registration was last updated on the server in ISO 8601 format.",
                  sampleval="2015-05-20T11:42:11Z"
              ),
              @RDAttr(
                  key="createdMode", 
                  type="s",
                  descr="The mode of creation.",
                  sampleval="API"
              ),
              @RDAttr(
                  key="deviceId", 
                  type="s",
                  descr="The unique id of the device.",
                  sampleval="12345-6789"
              ),
              @RDAttr(
                  key="userId", 
                  type="s",
                  descr="The userId of the device.",
                  sampleval="admin"
              ),
              @RDAttr(
                  key="token", 
                  type="s",
                  descr="The unique push token of the device.",
                  sampleval="12345-6789"
              ),
              @RDAttr(
                  key="platform", 
                  type="s",
                  descr="The device platform.",
                  sampleval="A"
              )
          }
          )
      )

  @PUT
  @Path("{deviceId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public Response updateDevice(InputStream is,
      @PathParam("applicationId") String applicationId,
      @PathParam("deviceId") String deviceId,  
      @Context HttpHeaders httpHeaders) throws PushWorksException {
    // The body's deviceId is optional, but when present it must equal the path's deviceId. Only
    // non-null token and non-empty userId replace stored values. userAgent is always replaced, so a body
    // without one leaves the stored agent null.
    final String SOURCEMETHOD = "updateDevice";
    // Returns 200 with the device as the service stored it.
    logger.entering(SOURCEMETHOD);
    try {
      // The body is parsed into a separate object so that fields missing from it do not overwrite
      // the stored registration.
      PushDevice inputDevice = deviceMapper.readValue(is, PushDevice.class);
      String inputDeviceId = inputDevice.getDeviceId(); 
      // Example: a path id of "abc" with a body id of "abd" is rejected, while a body that has no
      // deviceId passes this check.
      if (inputDeviceId != null && !inputDeviceId.equals(deviceId)) {
        // This is thrown inside the try and is not an IOException, so it reaches the general catch
        // and is wrapped by newPushWorksException.
        throw newBadRequestException(SOURCEMETHOD, "deviceId");
      }

      // The stored device is looked up in the same environment the update will be written to.
      PushDevice existingDevice = pushService.getDevice(buildEnvironmentId(applicationId,  httpHeaders), deviceId);

      if (existingDevice == null) {
        // The dedicated catch below rethrows this unchanged, so the caller sees the not-found
        // error itself, not a wrapped one.
        throw new PushWorksEntityNotFoundException("PushDevice", deviceId);
      }

      // Copy over the contents of the input PushDevice to the existing device
      if (inputDevice.getToken() != null) {
        // A token present in the body replaces the stored one, even if it equals it.
        existingDevice.setToken(inputDevice.getToken());
      }


      // An empty or absent userId keeps the stored user.
      if (!Utils.isStringEmpty(inputDevice.getUserId())){
        existingDevice.setUserId(inputDevice.getUserId());
      }

      String userAgent = inputDevice.getUserAgent();
      // The same 254-character cap as on registration applies here.
      userAgent = truncateUserAgent(userAgent);
      existingDevice.setUserAgent(userAgent);

      // The response is built from what the service returns, not from existingDevice, so any
      // values the service sets during the update appear in it.
      PushDevice device = pushService.updateDevice(buildEnvironmentId(applicationId,  httpHeaders), existingDevice, false);
      // Subscriptions are moved to the new user only after the device update has returned. If this
      // step fails, an error is reported although the device already stores the new userId.
      if (!Utils.isStringEmpty(inputDevice.getUserId())){
        // The subscription update receives the plain application id, not the environment id used
        // for the device calls above.
        pushService.updateSubscriptionUser(applicationId, existingDevice.getDeviceId(), inputDevice.getUserId());
      }
      // Serialized with the full DeviceMixin view.
      return Response.ok(deviceMapper.writeValueAsString(device)).build();
    } catch (IOException e) {
      // Body parsing and response serialization failures both end up here.
      throw newInvalidJsonException(SOURCEMETHOD, e);
    } catch (PushWorksEntityNotFoundException e) {
      // This catch comes before the general one so that the not-found error is not wrapped.
      throw e;
    } catch (Exception e) {
      // Covers the bad-request error for a mismatched id and any service failure.
      throw newPushWorksException(SOURCEMETHOD, e);
    } finally {
      logger.exiting(SOURCEMETHOD);
    }
  }

  @RDDescription( 
      title = "Retrieve a Device Registration",  
      shortdescr = "Retrieves an existing device registration of Push", 
      descr = "The device registrations of push service is retrieved for the given deviceId."
      )

  @RDHeaderParams( 
      values={ 
          @RDHeaderParam(
              key="Authorization", 
              defaultVal="", 
              descr="The token with the scope \"get-devices\" obtained using the confidential client "
                  + "in the format Bearer <i>token</i>.", 
              optional=false
          ), 
          @RDHeaderParam( 
              key="Accept-Language", 
              defaultVal="en-US", 
              descr="The preferred language to use for error messages", 
              optional=true
          ),
          @RDHeaderParam( 
              key="mfpEnvironmentName", 
              defaultVal="", 
              descr="The environment name to use while executing the request", 
              optional=true
          ),
          @RDHeaderParam( 
              key="mfpEnvironmentVersion", 
              defaultVal="", 
              descr="The application version to use while executing the request", 
              optional=true
          )
      }
      )

  @RDErrors( 
      { 
          @RDError(code=401, descr="Unauthorized - The caller is either not authenticated or not authorized to make this request."), 
          @RDError(code=404, descr="A device registration with the specified deviceId is not found."),
          @RDError(code=406, descr="Unsupported Accept type - The content type specified in Accept header is not application/json."),
          @RDError(code=500, descr="An internal error occurred.")
      }
      )

  @RDResponse( 
      descr="The details of the device registration that is retrieved.",  
      xmlroot="update-device-result", 
      grammar=@RDObjectRule(
          p={ 
              @RDAttr(
                  key="createdTime", 
                  type="s",
                  descr="The date and time when the push device registration was created on the server in ISO 8601 format.",
                  sampleval="2015-05-20T11:42:11Z"
              ),
              @RDAttr(
                  key="lastUpdatedTime", 
                  type="s",
                  descr="The date and time when the push device registration was last updated on the server in ISO 8601 format.",
                  sampleval="2015-05-20T11:42:11Z"
              ),
              @RDAttr(
                  key="createdMode", 
                  type="s",
                  descr="The mode of creation.",
                  sampleval="API"
              ),
              @RDAttr(
                  key="deviceId", 
                  type="s",
                  descr="The unique id of the device.",
                  sampleval="12345-6789"
              ),
              @RDAttr(
                  key="userId", 
                  type="s",
                  descr="The userId of the device.",
                  sampleval="admin"
              ),
              @RDAttr(
                  key="token", 
                  type="s",
                  descr="The unique push token of the device.",
                  sampleval="12345-6789"
              ),
              @RDAttr(
                  key="platform", 
                  type="s",
                  descr="The device platform.",
                  sampleval="A"
              )
          }
          )
      )

  @GET
  @Path("{deviceId}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getDevice(
      @PathParam("applicationId") String applicationId, 
      @PathParam("deviceId") String deviceId, 
      @Context HttpHeaders httpHeaders) throws PushWorksException {

    final String SOURCEMETHOD = "getDevice";
    // Returns the stored device as JSON, or an error when the application or the device is not
    // found.
    logger.entering(SOURCEMETHOD);

    try {

      // The application is checked first, so an unknown application is reported as a missing
      // PushApplication rather than as a missing device.
      if (!pushService.applicationExists(applicationId)) {
        throw new PushWorksEntityNotFoundException("PushApplication", applicationId);
      }

      // The lookup is scoped to the environment derived from the request headers, as in update.
      PushDevice device = pushService.getDevice(buildEnvironmentId(applicationId,  httpHeaders), deviceId);
      // This not-found error and the one above have no dedicated catch here, so both pass through
      // newPushWorksException.
      if (device == null) {
        throw new PushWorksEntityNotFoundException("PushDevice", deviceId);
      }
      return Response.ok(deviceMapper.writeValueAsString(device)).build();
    } catch (IOException e) {
      // Only response serialization can raise an IOException in this method.
      throw newInvalidJsonException(SOURCEMETHOD, e);
    } catch (Exception e) {
      throw newPushWorksException(SOURCEMETHOD, e);
    }
    finally {
      logger.exiting(SOURCEMETHOD);
    }
  }

  @RDDescription( 
      title = "Push Device Registration",  
      shortdescr = "Deletes(Unregisters) an existing device registration of Push", 
      descr = "The device registrations of push service is deleted for the given deviceId. "
          + "The call returns HTTP response code 204 with no content on successful deletion of the device rgistration. "
      )

  @RDHeaderParams( 
      values={ 
          @RDHeaderParam(
              key="Authorization", 
              defaultVal="", 
              descr="The token with the scope \"unregister-device\" obtained using the confidential client "
                  + "in the format Bearer <i>token</i>.", 
              optional=false
          ), 
          @RDHeaderParam( 
              key="Accept-Language", 
              defaultVal="en-US", 
              descr="The preferred language to use for error messages.", 
              optional=true
          ),
          @RDHeaderParam( 
              key="mfpEnvironmentName", 
              defaultVal="", 
              descr="The environment name to use while executing the request.", 
              optional=true
          ),
          @RDHeaderParam( 
              key="mfpEnvironmentVersion", 
              defaultVal="", 
              descr="The application version to use while executing the request.", 
              optional=true
          )
      }
      )

  @RDErrors( 
      { 
          @RDError(code=401, descr="Unauthorized - The caller is either not authenticated or not authorized to make this request."), 
          @RDError(code=404, descr="A device registration with the specified deviceId is not found."),
          @RDError(code=406, descr="Unsupported Accept type - The content type specified in Accept header is not application/json."),
          @RDError(code=500, descr="An internal error occurred.")
      }
      )

  @DELETE
  @Path("{deviceId}")
  @Produces(MediaType.APPLICATION_JSON)
  public void unregisterDevice(
      @PathParam("applicationId") String applicationId, 
      @PathParam("deviceId") String deviceId) throws PushWorksException {
    // Returns void, which JAX-RS answers with 204 No Content on success. It takes no headers, so
    // no environment id is built and the raw application id is passed on.
    final String SOURCEMETHOD = "unregisterDevice()";
    logger.entering(SOURCEMETHOD);
    try {
      // Any service failure, a missing device included, is wrapped by the catch below.
      pushService.unregisterDevice(applicationId, deviceId);
    } catch (Exception e) {
      throw newPushWorksException(SOURCEMETHOD, e);
    } finally {
      logger.exiting(SOURCEMETHOD);
    }
  }





  @RDDescription( 
      title = "Push Device Registration",  
      shortdescr = "Retrieves all or a subset of existing device registration(s) of Push.", 
      descr = "The device registrations of push service is retrieved for the given criteria."
      )

  @RDQueryParams( 
      {
          @RDQueryParam(
              descr="Retrives additional metadata for every device registration that is returned in the response.", 
              key="expand", 
              sampleval="true"
          ),
          @RDQueryParam(
              descr="Retrives device registrations only for the specified user.", 
              key="userId", 
              sampleval="admin"
          ),
          @RDQueryParam(
              descr="Pagination offset that is normally used along with the size.", 
              key="offset", 
              sampleval="0"
          ),
          @RDQueryParam(
              descr="Pagination size that is normally used along with the offset to retrieve a subset.", 
              key="size", 
              sampleval="10"
          ),
          @RDQueryParam(
              descr="The filter specifies the search criteria. Refer to the filter section for detailed syntax.", 
              key="filter", 
              sampleval="platform==A"
          )
      }
      )

  @RDHeaderParams( 
      values={ 
          @RDHeaderParam(
              key="Authorization", 
              defaultVal="", 
              descr="The token with the scope \"get-devices\" obtained using the confidential client "
                  + "in the format Bearer <i>token</i>.", 
              optional=false
          ), 
          @RDHeaderParam( 
              key="Accept-Language", 
              defaultVal="en-US", 
              descr="The preferred language to use for error messages.", 
              optional=true
          ),
          @RDHeaderParam( 
              key="mfpEnvironmentName", 
              defaultVal="", 
              descr="The environment name to use while executing the request.", 
              optional=true
          ),
          @RDHeaderParam( 
              key="mfpEnvironmentVersion", 
              defaultVal="", 
              descr="The application version to use while executing the request.", 
              optional=true
          )
      }
      )

  @RDErrors( 
      { 
          @RDError(code=401, descr="Unauthorized - The caller is either not authenticated or not authorized to make this request."),
          @RDError(code=406, descr="Unsupported Accept type - The content type specified in Accept header is not application/json."),
          @RDError(code=500, descr="An internal error occurred.")
      }
      )

  @RDResponse( 
      descr="The details of the device registration that is retrieved.",  
      xmlroot="get-devices-result", 
      grammar={ 
          @RDObjectRule(
              name="devices", 
              p={ 
                  @RDAttr(
                      key="deviceId", 
                      type="s",
                      descr="The unique id of the device.",
                      sampleval="12345-6789"
                  ),     
                  @RDAttr(
                      key="userId", 
                      type="s",
                      descr="The userId of the device.",
                      sampleval="admin"
                  ),
                  @RDAttr(
                      key="token", 
                      type="s",
                      descr="The unique push token of the device.",
                      sampleval="12345-6789"
                  ),
                  @RDAttr(
                      key="platform", 
                      type="s",
                      descr="The device platform.",
                      sampleval="A"
                  )
              }
              ),
          @RDObjectRule(
              name="pageInfo", 
              p={ 
                  @RDAttr(
                      key="totalCount", 
                      type="s",
                      descr="The total number of device registration present for the given search criteria",
                      sampleval="10"
                  ),
                  @RDAttr(
                      key="previous", 
                      type="s",
                      descr="A hyperlink to the previous page"
                  ),
                  @RDAttr(
                      key="next", 
                      type="s",
                      descr="A hyperlink to the next page"
                  ),
                  @RDAttr(
                      key="count", 
                      type="s",
                      descr="The number of device registration that are retrieved",
                      sampleval="2"
                  )
              }
              ),
          @RDObjectRule(
              o={ 
                  @RDAttr(
                      key="pageInfo",
                      reference="pageInfo",
                      descr="The pagination information"
                  )
              }, 
              a={ 
                  @RDAttr(
                      key="devices", 
                      descr="The array of device registrations with Push.",
                      reference="devices"
                  )
              }
              ) 
      }
      )

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response getDevicesOfApplication( 
      @PathParam("applicationId") String applicationId,
      @Context UriInfo uriInfo,
      @DefaultValue("") @QueryParam("userId")   String userId,
      @DefaultValue("false") @QueryParam("expand")   String expand,
      @DefaultValue("") @QueryParam("offset")   String offset,
      @DefaultValue("") @QueryParam("size")     String size,
      @QueryParam("filter") List<String> filters) throws PushWorksException {

    // Lists devices of the application, or of one user when userId is given, with optional offset,
    // size and filters. The response has a "devices" array, a "pageInfo" object when paging was
    // requested, and a "count" header.
    final String SOURCEMETHOD = "getDevicesOfApplication()";
    logger.entering(SOURCEMETHOD);
    try 
    {
      // Empty offset and size leave both at 0 and skip page info. A non-numeric value is reported
      // as a bad request.
      int intOffset = 0;
      // Zero is also the value used when size is omitted, and it is passed as-is to the service
      // queries.
      int intSize = 0;
      // Becomes true when either offset or size is given, even if only one of them is.
      boolean pageInfoNeeded = false;
      if (!Utils.isStringEmpty(offset)) {
        try {
          intOffset = Integer.parseInt(offset);
        } catch (NumberFormatException nfe) {
          throw newBadRequestException(SOURCEMETHOD, "offset");
        }
        // Negative values such as "-1" parse without error but are rejected here with the same
        // bad-request error as non-numeric input.
        if (intOffset < 0) {
          throw newBadRequestException(SOURCEMETHOD, "offset");
        }
        // An explicit "0" still counts as a paging request and produces page information.
        pageInfoNeeded = true;
      }
      if (!Utils.isStringEmpty(size)) {
        try {
          intSize = Integer.parseInt(size);
        } catch (NumberFormatException nfe) {
          throw newBadRequestException(SOURCEMETHOD, "size");
        }
        // The same check as for offset; a size of "0" is accepted.
        if (intSize < 0) {
          throw newBadRequestException(SOURCEMETHOD, "size");
        }
        pageInfoNeeded = true;
      }

      List<PushDevice>devices = null;

      // A userId query parameter switches to the per-user query with the same offset, size and
      // filters.
      if (Utils.isStringEmpty(userId))
      {
        // JAX-RS supplies an empty list for a repeated query parameter that is absent, so filters
        // is empty rather than null when no filter is given.
        devices = pushService.getDevices(applicationId, intOffset, intSize, filters);
      }else{
        devices = pushService.getDevicesOfUser(applicationId, userId, intOffset, intSize, filters);
      }

      // The map's keys become the top-level JSON fields of the response.
      Map<String, Object> deviceMap = new HashMap<String, Object>(1);
      deviceMap.put("devices",devices);

      PageInformation pageInfo = null;
      if (pageInfoNeeded) {
        // The total is counted with the same user and filter criteria as the page query, so it
        // matches the devices the page is drawn from.
        Long totalCount;

        if (Utils.isStringEmpty(userId))
        {
          totalCount = pushService.getDevicesCount(applicationId, filters);  
        }else{
          totalCount = pushService.getDevicesCountOfUser(applicationId, userId, filters);        
        }

        // Offsets past the end are rejected. With a total of 10, offset 10 fails and offset 9
        // passes. With a total of 0, offset 0 returns an empty page and offset 5 fails.
        if (((intOffset >= totalCount) && (totalCount > 0)) || (totalCount == 0 && intOffset > 0)) {
          logger.error(SOURCEMETHOD, "logger.invalidRequest", "offset");
          // Thrown inside the try, so it reaches the general catch and is wrapped like other
          // failures.
          throw new PushWorksException("logger.invalidRequest", new Object[] { "offset" });
        }
        boolean expandUrl = false;
        // Only the exact lowercase string "true" enables expansion; "TRUE" does not, unlike the
        // case-insensitive broadcast header parse in registerDevice.
        if( expand!=null && expand.equals("true") ) expandUrl = true; 
        // Receives the total, the requested offset and size, the number of devices actually
        // returned on this page, and the expand choice.
        pageInfo = preparePageInfo("apps/{applicationId}/devices", totalCount, intOffset, intSize, devices.size(), expandUrl);
        // Filter criteria are added to the page information only when at least one filter was
        // given.
        if (filters != null && filters.size() > 0) addFiltersToPageInfo(pageInfo, filters);
      }

      if(pageInfo!=null) deviceMap.put("pageInfo",pageInfo);

      // Both branches pass the JSON through injectBaseUrl with the request URI and application id,
      // and differ only in the mixin view. Two returned devices give a "count: 2" header.
      if( expand!=null && expand.equals("true") ){
        return Response.ok().entity(injectBaseUrl(deviceExpandRefMapper.writeValueAsString(deviceMap), uriInfo, applicationId)).header("count",devices.size()).build();
      }else{
        return Response.ok().entity(injectBaseUrl(deviceRefMapper.writeValueAsString(deviceMap), uriInfo, applicationId)).header("count",devices.size()).build();
      }
    } 
    catch (IOException e) {
      // Here an IOException can come only from serializing the map.
      throw newInvalidJsonException(SOURCEMETHOD, e);
    } catch (Exception e) {
      throw newPushWorksException(SOURCEMETHOD, e);
    }
  }

  /**
   * Null and agents of at most 254 characters come back unchanged. Longer ones keep indices 0 to
   * 253, with length counted in UTF-16 char units. Both the full and the cut value are written at
   * debug level.
   */
  private String truncateUserAgent(String userAgent){
    if( userAgent != null && userAgent.length() > 254 ){
      logger.debug("DeviceResource.truncateUserAgent", "Actual User Agent "+userAgent);
      userAgent = userAgent.substring(0, 254);
      logger.debug("DeviceResource.truncateUserAgent", "Truncated User Agent "+userAgent);
      return userAgent;
    }
    return userAgent;
  }


}
