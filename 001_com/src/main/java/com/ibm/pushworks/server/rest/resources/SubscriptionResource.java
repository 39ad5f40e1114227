/*
 * Exposes the subscriptions of an application's devices to tags as a JAX-RS resource. POST creates
 * one subscription, DELETE removes subscriptions chosen by deviceId and tagName query parameters,
 * and GET lists subscriptions with optional filters and paging. Each handler logs its entry,
 * checks its input, delegates storage and lookup to the inherited pushService, and sends any
 * failure through the inherited exception helpers. Three static Jackson mappers share the
 * PushSubscription type and differ only in the mixin applied to it, so the JSON shape of a
 * subscription depends on which mapper a handler picks.
 */
package com.ibm.pushworks.server.rest.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.pushworks.server.common.PushConstants;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.entities.PushDevice;
import com.ibm.pushworks.server.entities.PushSubscription;
import com.ibm.pushworks.server.exceptions.PushWorksBadRequestException;
import com.ibm.pushworks.server.exceptions.PushWorksEntityExistsException;
import com.ibm.pushworks.server.exceptions.PushWorksEntityNotFoundException;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.rest.request.PushSubscriptionRequest;
import com.ibm.pushworks.server.rest.response.DeviceSubscriptionExpandRefMixin;
import com.ibm.pushworks.server.rest.response.DeviceSubscriptionMixin;
import com.ibm.pushworks.server.rest.response.DeviceSubscriptionRefMixin;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * The class resource for the apps/{applicationId}/subscriptions API
 */
public class SubscriptionResource extends Resource {
    
    /**
     * Shared by all requests and tagged with each method's SOURCEMETHOD label, so log lines can be
     * traced to the handler that wrote them.
     */
    private static final PushWorksLogger logger = new PushWorksLogger(SubscriptionResource.class,
            BaseLogger.MessagesBundles.CORE);
    
    /**
     * Reads the POST body into a PushSubscriptionRequest and writes the created subscription back.
     * Its mixin is registered only for PushSubscription, so parsing the request type uses
     * Jackson's default bindings.
     */
    private static ObjectMapper subscriptionMapper = new ObjectMapper();
    /**
     * Used by GET when expand is not exactly "true", giving the reference form of each
     * subscription.
     */
    private static ObjectMapper subscriptionInfoMapper;
    /**
     * Used by GET when expand is exactly "true", giving the expanded reference form of each
     * subscription.
     */
    private static ObjectMapper subscriptionInfoExpandMapper;
    
    static {
        // The mappers are static and shared by concurrent requests, so all configuration is done
        // here, once, before any handler can use them. NON_NULL drops null fields from the output
        // instead of writing them as JSON nulls.
        subscriptionMapper.addMixInAnnotations(PushSubscription.class, DeviceSubscriptionMixin.class);
        subscriptionMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        
        subscriptionInfoMapper = new ObjectMapper();
        subscriptionInfoMapper.addMixInAnnotations(PushSubscription.class, DeviceSubscriptionRefMixin.class);
        subscriptionInfoMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        
        subscriptionInfoExpandMapper = new ObjectMapper();
        subscriptionInfoExpandMapper
                .addMixInAnnotations(PushSubscription.class, DeviceSubscriptionExpandRefMixin.class);
        subscriptionInfoExpandMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    // @formatter:off
    @RDDescription(title = "Push Device Subscription", shortdescr = "Creates a new subscription for a tag.",
                   descr = "Given the deviceId and the tag name, the request creates a new subscription "
                            + "which subscribes the device to the tag specified")
    
    @RDHeaderParams(
        values = { 
            @RDHeaderParam(key = "Authorization", defaultVal = "", 
                           descr = "The token with the scope \"subscribe-tag\" obtained using the confidential client in the format Bearer <i>token</i>.",
                           optional = false),
            @RDHeaderParam(key = "Accept-Language", defaultVal = "en-US", 
                           descr = "The preferred language to use for error messages", optional = true),
            @RDHeaderParam(key = "Content-Type", defaultVal = "application/json", 
                           descr = "Specify the JSON content type", optional = false),
            @RDHeaderParam(key = "mfpEnvironmentName", defaultVal = "", 
                           descr = "The environment name to use while executing the request", optional = true),
            @RDHeaderParam(key = "mfpEnvironmentVersion", defaultVal = "", 
                           descr = "The application version to use while executing the request", optional = true)
        }
    )
    
    @RDErrors(
        value = { 
            @RDError(code = 401, descr = "Unauthorized - The caller is either not authenticated or not authorized to make this request."),
            @RDError(code = 404, descr = "A device registraion with the specified deviceId is not found."),
            @RDError(code = 400, descr = "A device registraion has userId longer than 254 characters."),
            @RDError(code = 406, descr = "Unsupported Accept type - The content type specified in Accept header is not application/json."),
            @RDError(code = 405, descr = "Unsupported Content type - The content type specified in Content-Type header is not application/json."),
            @RDError(code = 500, descr = "An internal error occurred."),
        }
    )
    
    @RDPayload(descr = "The details of the device and the tag name to which it has to subscribe.", xmlroot = "subscribe-tag-request",
               grammar = @RDObjectRule(
                    p = {
                         @RDAttr(key = "deviceId", type = "s", descr = "The unique id of the device.", sampleval = "12345-6789"),
                         @RDAttr(key = "tagName", type = "s", descr = "The tag name to subscribe.", sampleval = "testTag"),
                    }))
    
    @RDResponse(descr = "The details of the device registration that is updated.", xmlroot = "subscribe-tag-result",
        grammar = @RDObjectRule(
             p = {
                  @RDAttr(key = "deviceId", type = "s", descr = "The unique id of the device.", sampleval = "12345-6789"),
                  @RDAttr(key = "tagName", type = "s", descr = "The tag name to subscribe.", sampleval = "testTag"),
             }))
    // @formatter:on
    @POST
    @Produces("application/json")
    @Consumes("application/json")
    public Response subscribeTag(InputStream is, @PathParam("applicationId") String applicationId,
            @Context UriInfo uriInfo, @Context HttpHeaders httpHeaders) throws PushWorksException {
        // Label passed to the logger and to the exception helpers so errors name this handler.
        final String SOURCEMETHOD = "subscribeTag()";
        logger.entering(SOURCEMETHOD);

        // An IOException from parsing the body or serializing the result becomes an invalid-JSON
        // error. Every other exception, including the bad-request, not-found and exists exceptions
        // thrown below, goes through newPushWorksException.
        try {

            /* Read the subscription request from the input stream */
            PushSubscriptionRequest inputSubscriptionRequest = subscriptionMapper.readValue(is,
                    PushSubscriptionRequest.class);

            // Built up step by step; only the device and the tag name are set on it before it is
            // passed to subscribe.
            PushSubscription inputSubscription = new PushSubscription();

            String deviceId = inputSubscriptionRequest.getDeviceId();

            // deviceId is checked before tagName, so a body that lacks both reports deviceId as
            // the bad field.
            if (Utils.isStringEmpty(deviceId)) {
                throw newBadRequestException(SOURCEMETHOD, "deviceId");
            }

            String tagName = inputSubscriptionRequest.getTagName();

            if (Utils.isStringEmpty(tagName)) {
                throw newBadRequestException(SOURCEMETHOD, "tagName");
            }

            /* Retrieve Device and set it on Subscription Object. */
            PushDevice device = pushService.getDevice(buildEnvironmentId(applicationId, httpHeaders), deviceId);

            // The device is looked up by the environment id built from applicationId and the
            // request headers, and the tag is checked only after a device is found.
            if (device == null) {
                throw new PushWorksEntityNotFoundException("PushDevice", deviceId);
            }

            inputSubscription.setDevice(device);

            // Unlike the device lookup, tag existence is checked against the plain applicationId,
            // not the environment id.
            if (pushService.tagExists(applicationId, tagName) == false) {
                throw new PushWorksEntityNotFoundException("PushTag", tagName);
            }

            inputSubscription.setTagName(tagName);

            // subscribe reports false when it did not create the subscription. That case becomes
            // an entity-exists error keyed by the tag name.
            boolean subscriptionCreated = pushService.subscribe(inputSubscription);

            if (subscriptionCreated == false) {
                throw new PushWorksEntityExistsException("PushSubscription",
                        inputSubscription.getTagName());
            }

            /* Prepare the URI that will be returned as Location Header */
            URI uri = uriInfo.getBaseUriBuilder()
                    .path(injectAppIDUrl(inputSubscription.getTagName(), applicationId)).build();

            // Answers 201 Created. The Location header is the base URI plus the path
            // injectAppIDUrl builds from the tag name and applicationId. The body is the stored
            // subscription serialized with the DeviceSubscriptionMixin view.
            return Response.created(uri).entity(subscriptionMapper.writeValueAsString(inputSubscription)).build();

        } catch (IOException e) {
            // Raised by readValue on a malformed body, or by writeValueAsString while building the
            // response.
            throw newInvalidJsonException(SOURCEMETHOD, e);
        } catch (Exception e){
            throw newPushWorksException(SOURCEMETHOD, e);
        }
    }

    // @formatter:off
    @RDDescription(title = "Push Device Subscription", shortdescr = "Unsubscribes the speficied device from a tag.", 
                   descr = "Given the deviceId and the tag name, the request deletes a existing subscription "
                            + "from a tag specified. It will return HTTP response code 204 with no content on successfully unsubscribing")
    
    @RDQueryParams(value = { 
                   @RDQueryParam(descr = "The unique identifier for the device", key = "deviceId", sampleval = "12345-6789"),
                   @RDQueryParam(descr = "The tag name to unsubscribe", key = "tagName", sampleval = "testTag")
           })
           
    @RDHeaderParams(
        values = { 
            @RDHeaderParam(key = "Authorization", defaultVal = "", 
                           descr = "The token with the scope \"unsubscribe-tag\" obtained using the confidential client in the format Bearer <i>token</i>.",
                           optional = false),
            @RDHeaderParam(key = "Accept-Language", defaultVal = "en-US", 
                           descr = "The preferred language to use for error messages", optional = true),
            @RDHeaderParam(key = "mfpEnvironmentName", defaultVal = "", 
                           descr = "The environment name to use while executing the request", optional = true),
            @RDHeaderParam(key = "mfpEnvironmentVersion", defaultVal = "", 
                           descr = "The application version to use while executing the request", optional = true)
        }
    )
    
    @RDErrors(
        value = { 
            @RDError(code = 401, descr = "Unauthorized - The caller is either not authenticated or not authorized to make this request."),
            @RDError(code = 404, descr = "A device registraion with the specified deviceId is not found."),
            @RDError(code = 400, descr = "A device registraion has userId longer than 254 characters."),
            @RDError(code = 406, descr = "Unsupported Accept type - The content type specified in Accept header is not application/json."),
            @RDError(code = 405, descr = "Unsupported Content type - The content type specified in Content-Type header is not application/json."),
            @RDError(code = 500, descr = "An internal error occurred."),
        }
    )
    // @formatter:on

    @DELETE
    @Produces("application/json")
    public void unsubscribeByTagAndDevice(@PathParam("applicationId") String applicationId, @Context UriInfo uriInfo,
            @QueryParam("deviceId") String deviceId, @QueryParam("tagName") String tagName)
            throws PushWorksException {

        // Label passed to the logger and to the exception helper for this handler.
        final String SOURCEMETHOD = "unsubscribeTagByFilters()";
        logger.entering(SOURCEMETHOD);

        try {

            // Query keys are checked against an allow-list of deviceId and tagName, and the first
            // other key rejects the request. For example ?deviceId=a&foo=b fails on foo. Only the
            // keys are checked here; the values, present or not, go straight to unsubscribe.
            MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();

            // With no query parameters the loop is skipped and unsubscribe receives null for both
            // deviceId and tagName.
            if ((queryParams != null) && !(queryParams.isEmpty())) {
                String key = null;
                Set<String> keySet = queryParams.keySet();
                Iterator<String> it = keySet.iterator();
                while (it.hasNext()) {
                    key = it.next();
                    if (!(key.equals("deviceId") || key.equals("tagName"))) {

                        logger.error(SOURCEMETHOD, "logger.invalidQueryParameters");
                        
                        // Thrown inside the try block, so the catch below wraps it with
                        // newPushWorksException before it leaves the method.
                        throw new PushWorksBadRequestException("logger.invalidQueryParameters", null);
                    }
                }
            }

            // Returns nothing, so on success the void method gives JAX-RS's 204 No Content
            // response.
            pushService.unsubscribe(applicationId, deviceId, tagName);

        } catch (Exception e) {
            // Every failure, including the bad request above and any exception from unsubscribe,
            // leaves through this one helper.
            throw newPushWorksException(SOURCEMETHOD, e);
        }
    }

    // @formatter:off
    @RDDescription(title = "Push Device Subscription", shortdescr = "Retrieves all or a subset of existing subscriptions", 
                   descr = "The subscriptions of push service is retrieved for the given criteria.")
    
    @RDQueryParams( 
         value = {
              @RDQueryParam(descr = "Retrives additional metadata for every subscription that is returned in the response", key = "expand", sampleval = "true"),
              @RDQueryParam(descr = "Retrives subscriptions only for the specified deviceId", key = "deviceId", sampleval = "12345-6789"),
              @RDQueryParam(descr = "Retrives subscriptions only for the specified tagName", key = "tagName", sampleval = "sports"),
              @RDQueryParam(descr = "Retrives subscriptions only for the specified userId", key = "userId", sampleval = "user1"),
              @RDQueryParam(descr= "Pagination offset that is normally used along with the size", key = "offset", sampleval = "0"),
              @RDQueryParam(descr= "Pagination size that is normally used along with the offset to retrieve a subset", key = "size", sampleval = "10"),
              @RDQueryParam(descr= "The filter specifies the search criteria. Refer to the filter section for detailed syntax", key = "filter", sampleval = "tagName=@tag")
         } 
    )
    
    @RDHeaderParams(
        values = { 
            @RDHeaderParam(key = "Authorization", defaultVal = "", 
                           descr = "The token with the scope \"get-subscriptions\" obtained using the confidential client in the format Bearer <i>token</i>.",
                           optional = false),
            @RDHeaderParam(key = "Accept-Language", defaultVal = "en-US", 
                           descr = "The preferred language to use for error messages", optional = true),
            @RDHeaderParam(key = "mfpEnvironmentName", defaultVal = "", 
                           descr = "The environment name to use while executing the request", optional = true),
            @RDHeaderParam(key = "mfpEnvironmentVersion", defaultVal = "", 
                           descr = "The application version to use while executing the request", optional = true)
        }
    )
    
    @RDErrors(
        value = { 
            @RDError(code = 401, descr = "Unauthorized - The caller is either not authenticated or not authorized to make this request."),
            @RDError(code = 406, descr = "Unsupported Accept type - The content type specified in Accept header is not application/json."),
            @RDError(code = 500, descr = "An internal error occurred."),
        }
    )
    
    @RDResponse(descr = "The details of the device registration that is retrieved.", xmlroot = "get-devices-result",
            grammar = {
                    @RDObjectRule(name = "devices", p = { 
                            @RDAttr(key = "deviceId", type = "s", descr = "The unique id of the device.", sampleval = "12345-6789"),
                            @RDAttr(key = "userId", type = "s", descr = "The userId of the device.", sampleval = "admin"),
                            @RDAttr(key = "token", type = "s", descr = "The unique push token of the device.", sampleval = "12345-6789"),
                            @RDAttr(key = "platform", type = "s", descr = "The device platform.", sampleval = "A") }),
                    @RDObjectRule(name = "pageInfo", p = { 
                            @RDAttr(key = "totalCount", type = "s", descr = "The total number of device registration present for the given search criteria", sampleval = "10"),
                            @RDAttr(key = "previous", type = "s", descr = "A hyperlink to the previous page"),
                            @RDAttr(key = "next", type = "s", descr = "A hyperlink to the next page"),
                            @RDAttr(key = "count", type = "s", descr = "The number of device registration that are retrieved", sampleval = "2") }
                    ),
                    @RDObjectRule(
                            o = @RDAttr(key = "pageInfo", reference = "pageInfo", descr = "The pagination information"), 
                            a = @RDAttr(key = "devices", descr = "The array of device registrations with Push.", reference = "devices")
                    )
            }
    )
    // @formatter:on

    @GET
    @Produces("application/json")
    public Response getSubscriptionsByFilters(@PathParam("applicationId") String applicationId,
            @Context UriInfo uriInfo, @QueryParam("deviceId") String deviceId, @QueryParam("tagName") String tagName,
            @QueryParam("userId") String userId, @DefaultValue("false") @QueryParam("expand") String expand,
            @DefaultValue("") @QueryParam("offset") String offset, @DefaultValue("") @QueryParam("size") String size,
            @QueryParam("filter") List<String> filters) throws PushWorksException {

        final String SOURCEMETHOD = "getSubscriptionsByFilters()";
        logger.entering(SOURCEMETHOD);

        try {
            // Offset and size default to 0 when not supplied, and the service is called with those
            // zeros. Page information is built only when the caller supplied offset or size.
            int intOffset = 0;
            int intSize = 0;
            boolean pageInfoNeeded = false;

            // offset must parse as an int and be zero or more. "abc" fails parsing and "-1" fails
            // the sign check; both give an invalid-request error naming offset.
            if (!Utils.isStringEmpty(offset)) {
                try {
                    intOffset = Integer.parseInt(offset);
                } catch (NumberFormatException e) {
                    // Thrown inside the outer try, so it reaches the caller through
                    // newPushWorksException like the other validation errors.
                    throw new PushWorksException("logger.invalidRequest", new Object[] { "offset" });
                }

                if (intOffset < 0) {
                    logger.error(SOURCEMETHOD, "logger.invalidRequest", "offset");
                    throw new PushWorksException("logger.invalidRequest", new Object[] { "offset" });
                }

                pageInfoNeeded = true;
            }

            // size must parse as an int and be at least 1. "0" and "-5" are both rejected, so a
            // caller who gives size always gets a page of at least one entry.
            if (!Utils.isStringEmpty(size)) {
                try {
                    intSize = Integer.parseInt(size);
                } catch (NumberFormatException e) {
                    logger.error(SOURCEMETHOD, "logger.invalidRequest", "size");
                    throw new PushWorksException("logger.invalidRequest", new Object[] { "size" });
                }

                // Logs the parsed size for the application at debug level.
                logger.debug(
                        SOURCEMETHOD,
                        " For the appId " + applicationId + " path " + PushConstants.DEVICES_PATH
                                + " Paging Size specified in query parameter : " + intSize);

                // A size of 0 is rejected here even though 0 is the value used internally when no
                // size is given.
                if (intSize <= 0) {
                    logger.error(SOURCEMETHOD, "logger.invalidRequest", "size");
                    throw new PushWorksException("logger.invalidRequest", new Object[] { "size" });
                }

                pageInfoNeeded = true;
            }

            /* pageInfoNeeded flag will set true, if any of the paging inputs are non-empty */

            List<PushSubscription> subscriptions = pushService.getSubscriptions(applicationId, deviceId, userId,
                    tagName, intOffset, intSize, filters);

            // Starts with the single "subscriptions" entry. "pageInfo" is added only when paging
            // was requested, and the map grows past its initial capacity when it is.
            Map<String, Object> subscriptionMap = new HashMap<String, Object>(1);
            subscriptionMap.put("subscriptions", subscriptions);

            // Stays null when neither offset nor size was given, so the response then has no
            // pageInfo entry.
            PageInformation pageInfo = null;
            if (pageInfoNeeded) {
                // The total is counted with the same deviceId, userId, tagName and filters as the
                // page query, so the offset check and page links use the size of the filtered
                // result.
                Long totalCount = Long.valueOf(pushService.getSubscriptions(applicationId, deviceId, userId,
                        tagName, 0, 0, filters).size());
                // The offset must fall inside the filtered total. With a total of 10, offset 9
                // passes and offset 10 fails. With a total of 0, offset 0 passes and returns an
                // empty page, while offset 1 fails. This runs after the page query, so an offset
                // beyond the end is reported as an error, not as an empty list.
                if (((intOffset >= totalCount) && (totalCount > 0)) || ((totalCount == 0) && (intOffset > 0))) {
                    logger.error(SOURCEMETHOD, "logger.invalidRequest", "offset");
                    throw new PushWorksException("logger.invalidRequest", new Object[] { "offset" });
                }

                // The match is exact and case-sensitive, so "TRUE" or "yes" leave expandUrl false,
                // and so does the default "false".
                boolean expandUrl = false;
                if (expand != null && expand.equals("true")) {
                    expandUrl = true;
                }
                // The returned list size is passed as the page count, alongside the filtered
                // total.
                pageInfo = preparePageInfo("apps/{applicationId}/subscriptions", totalCount, intOffset, intSize,
                        subscriptions.size(), expandUrl);
                // Adds the filters to the page information only when the list has at least one
                // entry; a null or empty list leaves pageInfo as preparePageInfo built it.
                if (filters != null && filters.size() > 0) {
                    addFiltersToPageInfo(pageInfo, filters);
                }
            }

            // pageInfo is non-null only when paging was requested, so unpaged responses carry only
            // the subscriptions list.
            if (pageInfo != null) { // append the pagination information to the response
                subscriptionMap.put("pageInfo", pageInfo);
            }

            // Picks the mapper with the same exact "true" test used for the page links, then
            // passes the JSON through injectBaseUrl with uriInfo and applicationId. The count
            // header is the size of the returned list, so with 10 matches and size 3 it is 3,
            // whether or not pageInfo is present.
            if (expand != null && expand.equals("true")) {
                return Response.ok()
                        .entity(injectBaseUrl(subscriptionInfoExpandMapper.writeValueAsString(subscriptionMap),
                                uriInfo, applicationId)).header("count", subscriptions.size()).build();
            } else {
                return Response
                        .ok()
                        .entity(injectBaseUrl(subscriptionInfoMapper.writeValueAsString(subscriptionMap), uriInfo,
                                applicationId)).header("count", subscriptions.size()).build();
            }
        } catch (IOException e) {
            // At this point an IOException can only come from writeValueAsString while building
            // the response.
            throw newInvalidJsonException(SOURCEMETHOD, e);
        } catch (Exception e) {
            // Validation errors for offset and size, the offset range error, and service failures
            // all leave through this helper.
            throw newPushWorksException(SOURCEMETHOD, e);
        }
    }

}
