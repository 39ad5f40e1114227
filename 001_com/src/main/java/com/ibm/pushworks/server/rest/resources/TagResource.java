/*
 * Exposes REST endpoints that create, update, fetch, list and delete push tags of one application,
 * reading and writing JSON with Jackson and leaving storage to the inherited pushService. Three
 * ObjectMappers are built once in the static block and differ only in the mix-in they apply to
 * PushTag: one for single-tag bodies, one for list entries and one for expanded list entries. Each
 * method logs entry and does its work in a try block. An IOException becomes an invalid-JSON
 * error, and any other exception goes through newPushWorksException. The listing endpoint adds
 * optional paging: it validates offset and size and attaches a pageInfo object built from the
 * total count of matching tags.
 */
package com.ibm.pushworks.server.rest.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.entities.PushTag;
import com.ibm.pushworks.server.exceptions.PushWorksEntityExistsException;
import com.ibm.pushworks.server.exceptions.PushWorksEntityNotFoundException;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.rest.response.PageInformation;
import com.ibm.pushworks.server.rest.response.TagExpandRefMixin;
import com.ibm.pushworks.server.rest.response.TagMixin;
import com.ibm.pushworks.server.rest.response.TagRefMixin;
import com.ibm.ralsalor.rest.doc.annotations.RDAttr;
import com.ibm.ralsalor.rest.doc.annotations.RDDescription;
import com.ibm.ralsalor.rest.doc.annotations.RDError;
import com.ibm.ralsalor.rest.doc.annotations.RDErrors;
import com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam;
import com.ibm.ralsalor.rest.doc.annotations.RDHeaderParams;
import com.ibm.ralsalor.rest.doc.annotations.RDObjectRule;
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
 * Requests are served with members inherited from Resource: pushService, the exception factories,
 * verifyIfApplicationExists, preparePageInfo, addFiltersToPageInfo and injectBaseUrl.
 */
public class TagResource extends Resource {
    
    //Instantiate the logger instance for this file
    private static final PushWorksLogger logger = new PushWorksLogger(TagResource.class, BaseLogger.MessagesBundles.CORE);
    
    /**
     * Serializes and parses one tag in request and response bodies; its mix-in and inclusion rule
     * are applied in the static block before any request can use it.
     */
    private static ObjectMapper tagMapper = new ObjectMapper();
    /**
     * Created in the static block and used for the non-expanded list response.
     */
    private static ObjectMapper tagRefMapper;
    private static ObjectMapper tagExpandRefMapper;
    
    static {
        // Add mix-in annotations to PushTag object
        tagMapper.addMixInAnnotations(PushTag.class, TagMixin.class);
        // NON_NULL drops null properties, so a tag with no description is written without that key
        // instead of with a null value.
        tagMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        
        tagRefMapper = new ObjectMapper();
        tagRefMapper.addMixInAnnotations(PushTag.class, TagRefMixin.class);
        tagRefMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        
        // Used only when the listing request has expand=true.
        tagExpandRefMapper = new ObjectMapper();
        tagExpandRefMapper.addMixInAnnotations(PushTag.class, TagExpandRefMixin.class);
        tagExpandRefMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createTag(InputStream is,
                              @PathParam("applicationId") String applicationId,
                              @Context UriInfo uriInfo) throws PushWorksException {

        // Passed to the logger and the exception factories so that messages name the method they
        // came from.
        final String SOURCEMETHOD = "createTag";
        logger.entering(SOURCEMETHOD);
        
        try {
            // A malformed body makes Jackson throw an IOException subtype, which the first catch
            // turns into an invalid-JSON error.
            PushTag inputTag = tagMapper.readValue(is, PushTag.class);
            String tagName = inputTag.getName();
            String tagDesc = inputTag.getDescription();
            
            // Validate the name
            if (tagName != null && tagName.length() > 254) {
                // The limit is 254 characters: a 254-character name passes and a 255-character one
                // is rejected, while a null name skips the check.
                throw newBadRequestException(SOURCEMETHOD, "name");
            }
            
            // Validate the description
            if (tagDesc != null && tagDesc.length() > 254) {
                throw newBadRequestException(SOURCEMETHOD, "description");
            }
            
            // Try and create it
            if (pushService.createTag(applicationId, inputTag) == false) {
                // The service returns false when the tag cannot be created because it already
                // exists, and this is reported as an entity-exists error keyed by the simple class
                // name and the tag name.
                throw new PushWorksEntityExistsException(PushTag.class.getSimpleName(), inputTag.getName());
            }
            
            // The Location URI appends the tag name to the request's absolute path, for example
            // .../tags plus "sports" gives .../tags/sports.
            URI uri = uriInfo.getAbsolutePathBuilder().path(tagName).build();
            
            // Replies 201 Created with the Location header; the body is the input tag serialized
            // again, not a value read back from the service.
            return Response.created(uri).entity(tagMapper.writeValueAsString(inputTag)).build();
        } catch (IOException ioe) {
            // This catch also covers a failure in writeValueAsString, not only in parsing.
            throw newInvalidJsonException(SOURCEMETHOD, ioe);
        } catch (Exception ex) {
            throw newPushWorksException(SOURCEMETHOD, ex);
        }
    }
    
    /**
     * The body may leave out the name, because the tag name in the URL identifies the tag to
     * update.
     */
    @PUT
    @Path("/{tagName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTag(InputStream is,
                              @PathParam("applicationId") String applicationId,
                              @PathParam("tagName") String tagName) throws PushWorksException {

        final String SOURCEMETHOD = "updateTag";
        logger.entering(SOURCEMETHOD);
        
        try {
            PushTag inputTag = tagMapper.readValue(is, PushTag.class);
            String inputTagName = inputTag.getName();
            String tagDesc = inputTag.getDescription();
            
            // Validate the name
            if (tagName != null && tagName.length() > 254) {
                throw newBadRequestException(SOURCEMETHOD, "name");
            }
            
            // Validate the description
            if (tagDesc != null && tagDesc.length() > 254) {
                throw newBadRequestException(SOURCEMETHOD, "description");
            }
            
            // If inputTag has a tag name and it's not the same as the tagName in the URL, then throw an exception
            if(inputTagName != null && !inputTagName.equals(tagName)) {
                // A body name that differs from the URL, for example URL "sports" with body
                // "news", is rejected rather than used to rename the tag.
                throw newBadRequestException(SOURCEMETHOD, "name");
            }
            if (inputTagName == null) {
                // A missing name is filled in from the URL so that the service receives the tag's
                // identity.
                inputTag.setName(tagName);
            }
            
            // Update the tag
            PushTag tag = pushService.updateTag(applicationId, inputTag);
            // The response holds the tag returned by the service, not the parsed input.
            return Response.ok(tagMapper.writeValueAsString(tag)).build();
        } catch (IOException ioe) {
            throw newInvalidJsonException(SOURCEMETHOD, ioe);
        } catch (Exception ex) {
            throw newPushWorksException(SOURCEMETHOD, ex);
        }
    }

    @GET
    @Path("/{tagName}")
    @RDDescription(title = "Push Tags", shortdescr = "Retrieves an existing tag of Push") 
    @RDHeaderParams(
        values = { 
            @RDHeaderParam(key = HttpHeaders.AUTHORIZATION, defaultVal = "", descr = "The token with the scope \"get-tags\" obtained using the confidential client in the format Bearer <i>token</i>.", optional = false), 
            @RDHeaderParam(key = HttpHeaders.ACCEPT_LANGUAGE, defaultVal = "en-US", descr = "The preferred language to use for error messages", optional = true) 
        }
    )
    @RDErrors({
        @RDError(code = 401, descr = "Unauthorized - The caller is either not authenticated or not authorized to make this request."),
        @RDError(code = 404, descr = "A device registraion with the specified deviceId is not found."),
        @RDError(code = 406, descr = "Unsupported Accept type - The content type specified in Accept header is not application/json."),
        @RDError(code = 500, descr = "An internal error occurred.")
    })
    @RDResponse(
        descr = "The details of the tag that is retrieved.",
        xmlroot = "get-tag-result",
        grammar = @RDObjectRule(
                p = {
                        @RDAttr(key = "createdTime", type = "s", descr = "The date and time when the push device registration was created on the server in ISO 8601 format.", sampleval = "2015-05-20T11:42:11Z"),
                        @RDAttr(key = "lastUpdatedTime", type = "s", descr = "The date and time when the push device registration was last updated on the server in ISO 8601 format.", sampleval = "2015-05-20T11:42:11Z"),
                        @RDAttr(key = "createdMode", type = "s", descr = "The mode of creation.", sampleval = "API"),
                        @RDAttr(key = "name", type = "s", descr = "The name of the tag.", sampleval = "sports")
                }
        )
    )
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTag(@PathParam("applicationId") String applicationId,
                           @PathParam("tagName") String tagName) throws PushWorksException {

        final String SOURCEMETHOD = "getTag";
        logger.entering(SOURCEMETHOD);
        
        try {
            // The service's null result for an absent tag is turned into a not-found error.
            PushTag tag = pushService.getTag(applicationId, tagName);
            if (tag == null) {
                throw new PushWorksEntityNotFoundException(PushTag.class.getName(), tagName);
            }
            
            // Serialized with the single-tag mapper, so null fields are left out.
            return Response.ok(tagMapper.writeValueAsString(tag)).build();
        } catch (IOException ioe) {
            throw newInvalidJsonException(SOURCEMETHOD, ioe);
        } catch (Exception ex) {
            throw newPushWorksException(SOURCEMETHOD, ex);
        }
    }
    
    @GET
    @RDDescription(title = "Push Tags", shortdescr = "Retrieves all tags of Push") 
    @RDHeaderParams(
            values = { 
                @RDHeaderParam(key = HttpHeaders.AUTHORIZATION, defaultVal = "", descr = "The token with the scope \"get-tags\" obtained using the confidential client in the format Bearer <i>token</i>.", optional = false), 
                @RDHeaderParam(key = HttpHeaders.ACCEPT_LANGUAGE, defaultVal = "en-US", descr = "The preferred language to use for error messages", optional = true) 
            }
        )
        @RDErrors({
            @RDError(code = 401, descr = "Unauthorized - The caller is either not authenticated or not authorized to make this request."),
            @RDError(code = 404, descr = "A tag with the specified name is not found."),
            @RDError(code = 406, descr = "Unsupported Accept type - The content type specified in Accept header is not application/json."),
            @RDError(code = 500, descr = "An internal error occurred.")
        })
        @RDResponse(
            descr = "The details of the tag that is retrieved.",
            xmlroot = "get-tag-result",
            grammar = {
                    @RDObjectRule(
                            name = "tagnames",
                            p = @RDAttr(key = "name", type = "s", descr = "The name of the tag.", sampleval = "sports")
                    ),
                    @RDObjectRule(
                            a = @RDAttr(key = "tags", descr = "The array of tags.", reference = "tagnames")
                    )
            }
        )
    @Produces(MediaType.APPLICATION_JSON)
    public Response getApplicationTags(@PathParam("applicationId") String applicationId,
                                       @Context UriInfo uriInfo,
                                       @DefaultValue("false") @QueryParam("expand") String expand,
                                       @DefaultValue("") @QueryParam("offset") String offset,
                                       @DefaultValue("") @QueryParam("size") String size,
                                       @QueryParam("filters") List<String> filters) throws PushWorksException {

        final String SOURCEMETHOD = "getApplicationTags";
        logger.entering(SOURCEMETHOD);
        
        try {
            // The application is checked first, so an unknown application id fails before any
            // query parameter is parsed.
            verifyIfApplicationExists(applicationId);
            
            // An empty offset or size means the parameter was not given, and 0 is passed to the
            // service. A non-numeric value is reported as a bad request.
            int intOffset = 0, intSize = 0;
            // Becomes true when either offset or size is given; for example ?size=5 alone keeps
            // offset 0 but still adds page information.
            boolean pageInfoNeeded = false;
            
            // Parse offset. If it is negative, throw bad request exception
            if (!Utils.isStringEmpty(offset)) {
                try {
                    // A value such as "abc" raises NumberFormatException and is reported as a bad
                    // request for offset; "-3" parses but is rejected by the sign check below.
                    intOffset = Integer.parseInt(offset);
                } catch (NumberFormatException nfe) {
                    throw newBadRequestException(SOURCEMETHOD, "offset");
                }
                if (intOffset < 0) {
                    throw newBadRequestException(SOURCEMETHOD, "offset");
                }
                pageInfoNeeded = true;
            }
            
            // Parse size. If it is negative, throw bad request exception
            if (!Utils.isStringEmpty(size)) {
                try {
                    // Size follows the same rules as offset: a non-numeric or negative value is a
                    // bad request, and an empty value leaves it 0.
                    intSize = Integer.parseInt(size);
                } catch (NumberFormatException nfe) {
                    throw newBadRequestException(SOURCEMETHOD, "size");
                }
                if (intSize < 0) {
                    throw newBadRequestException(SOURCEMETHOD, "size");
                }
                pageInfoNeeded = true;
            }

            // The parsed offset and size, with 0 for a parameter that was not given, go to the
            // service together with the filters.
            List<PushTag> tags = pushService.getAllTags(applicationId, intOffset, intSize, filters);
            // The logged count is the number of tags in this response, not the total stored.
            logger.debug(SOURCEMETHOD, "The number of tags fetched is " + tags.size());
            
            // Holds "tags" and, when paging was requested, "pageInfo"; this map becomes the
            // top-level JSON object.
            Map<String, Object> tagMap = new HashMap<>(1);
            tagMap.put("tags", tags);
            
            // Compute the PageInfo
            PageInformation pageInfo = null;
            if (pageInfoNeeded) {
                // The total uses the same filters as the page query, so it counts matching tags,
                // not all tags.
                Long totalCount = pushService.getTagsCount(applicationId, filters);
                
                //Check if we have a valid offset. If not report an invalid request.
                if (((intOffset >= totalCount && totalCount > 0) ||
                      (totalCount == 0 && intOffset > 0))) {
                    // With 10 matching tags, offset 10 or more is rejected and offset 9 is
                    // allowed; with none, offset 0 is allowed and offset 3 is rejected.
                    logger.error(SOURCEMETHOD, "logger.invalidRequest", "offset");
                    throw new PushWorksException("logger.invalidRequest", new Object[] {"offset"});
                }

                boolean expandUrl = false;
                // The comparison is exact and case-sensitive, so "TRUE" or "yes" count as not
                // expanded.
                if ((expand != null) && (expand.equals("true"))) {
                    expandUrl = true;
                }
                
                // Receives the path template, the total count, the requested offset and size, the
                // number of tags actually returned and the expand flag.
                pageInfo = preparePageInfo("apps/{applicationId}/tags", totalCount, intOffset, intSize, tags.size(), expandUrl);
                
                if (filters != null && filters.size() > 0) {
                    // Filters are added to the page information only when at least one was
                    // supplied.
                    addFiltersToPageInfo(pageInfo, filters);
                }
            }
            
            if (pageInfo != null) {
                tagMap.put("pageInfo", pageInfo);
            }
            
            // The expand flag selects the mapper for the tag entries; the JSON string is then
            // passed to injectBaseUrl with uriInfo and applicationId before it becomes the entity,
            // and the count header gives the number of tags in this response.
            if ((expand != null) && (expand.equals("true"))) {
                return Response.ok().entity(injectBaseUrl(tagExpandRefMapper.writeValueAsString(tagMap), uriInfo, applicationId)).header("count", tags.size()).build();
            } else {
                return Response.ok().entity(injectBaseUrl(tagRefMapper.writeValueAsString(tagMap), uriInfo, applicationId)).header("count", tags.size()).build();
            }
        } catch (IOException ioe) {
            throw newInvalidJsonException(SOURCEMETHOD, ioe);
        } catch (Exception ex) {
            throw newPushWorksException(SOURCEMETHOD, ex);
        }
    }
    
    /**
     * A void JAX-RS method replies 204 No Content when no exception is thrown; this method makes
     * no not-found check of its own, and any exception from the service goes through
     * newPushWorksException.
     */
    @DELETE
    @Path("/{tagName}")
    @Produces(MediaType.APPLICATION_JSON)
    public void deleteTag(@PathParam("applicationId") String applicationId,
                          @PathParam("tagName") String tagName) throws PushWorksException {

        final String SOURCEMETHOD = "deleteTag";
        logger.entering(SOURCEMETHOD);
        
        try {
            pushService.deleteTag(applicationId, tagName);
        } catch (Exception ex) {
            throw newPushWorksException(SOURCEMETHOD, ex);
        }
    }
}
