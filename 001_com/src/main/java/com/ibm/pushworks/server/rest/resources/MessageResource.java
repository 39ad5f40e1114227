/*
 * Serves the REST endpoints for an application's messages: reading one message or its status,
 * listing messages or statuses with optional paging, deleting a message, and sending one message
 * or many. The read endpoints call the inherited pushService and serialize the result with one of
 * the static Jackson mappers, picked by entity type and by the expand flag. Both list endpoints
 * parse offset and size the same way, build page information only when either is given, and reject
 * an offset past the total count. The send endpoints parse the raw body with the com.ibm.json
 * library, check it in validateJSON, and only then build Message objects for pushService. Every
 * endpoint ends in catch clauses that convert failures through the inherited
 * newInvalidJsonException or newPushWorksException helpers.
 */
package com.ibm.pushworks.server.rest.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.entities.PushMessage;
import com.ibm.pushworks.server.entities.PushMessageStatus;
import com.ibm.pushworks.server.exceptions.PushWorksBadRequestException;
import com.ibm.pushworks.server.exceptions.PushWorksEntityNotFoundException;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.rest.response.PageInformation;
import com.ibm.pushworks.server.rest.response.PushMessageByStatusMixin;
import com.ibm.pushworks.server.rest.response.PushMessageExpandMixin;
import com.ibm.pushworks.server.rest.response.PushMessageMixin;
import com.ibm.pushworks.server.rest.response.PushMessageStatusExpandMixin;
import com.ibm.pushworks.server.rest.response.PushMessageStatusMixin;
import com.ibm.pushworks.server.rest.response.SendMessageMixin;
import com.ibm.ralsalor.rest.doc.annotations.RDAttr;
import com.ibm.ralsalor.rest.doc.annotations.RDDescription;
import com.ibm.ralsalor.rest.doc.annotations.RDError;
import com.ibm.ralsalor.rest.doc.annotations.RDErrors;
import com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam;
import com.ibm.ralsalor.rest.doc.annotations.RDHeaderParams;
import com.ibm.ralsalor.rest.doc.annotations.RDObjectRule;
import com.ibm.ralsalor.rest.doc.annotations.RDPayload;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Message resource.
 */
public class MessageResource extends Resource {

	/**
	 * Logger bound to this class and the core message bundle. Some calls below pass message keys
	 * such as "logger.invalidRequest" rather than literal text.
	 */
	private static final PushWorksLogger logger = new PushWorksLogger(MessageResource.class, BaseLogger.MessagesBundles.CORE);

	/**
	 * Built by the inherited factory. Of the endpoints here, only sendBulkMessages writes its
	 * response with this mapper, and it first turns off failure on empty beans.
	 */
	private static ObjectMapper mapper = createResourceObjectMapper();

	/**
	 * Each mapper below pairs one entity class with one mix-in, so the same entity can be written
	 * with different field sets without changing the entity. The Ext variants are chosen when a
	 * caller asks for the expanded view.
	 */
	private static ObjectMapper pushMessageMapper;
	private static ObjectMapper pushMessageExtMapper;
	private static ObjectMapper pushMessageStatusMapper;
	private static ObjectMapper pushMessageStatusExtMapper;
	private static ObjectMapper pushMessageByStatusMapper;
	private static ObjectMapper sendMessageMapper;

	static {
		// All six mappers are built once, when the class loads. Each registers exactly one mix-in
		// and leaves null fields out of the output, so an absent property is dropped rather than
		// written as null.
		pushMessageMapper = new ObjectMapper();
		pushMessageMapper.addMixInAnnotations(PushMessage.class, PushMessageMixin.class);
		pushMessageMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		pushMessageExtMapper = new ObjectMapper();
		pushMessageExtMapper.addMixInAnnotations(PushMessage.class, PushMessageExpandMixin.class);
		pushMessageExtMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		pushMessageStatusMapper = new ObjectMapper();
		pushMessageStatusMapper.addMixInAnnotations(PushMessageStatus.class, PushMessageStatusMixin.class);
		pushMessageStatusMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		pushMessageStatusExtMapper = new ObjectMapper();
		pushMessageStatusExtMapper.addMixInAnnotations(PushMessageStatus.class, PushMessageStatusExpandMixin.class);
		pushMessageStatusExtMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		// Used only by getMessageByStatus. There it writes a map whose "message" entry holds
		// PushMessageStatus objects: the mix-in shapes those elements, while the wrapping map and
		// any page information follow default rules.
		pushMessageByStatusMapper = new ObjectMapper();
		pushMessageByStatusMapper.addMixInAnnotations(PushMessageStatus.class, PushMessageByStatusMixin.class);
		pushMessageByStatusMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		// Shared by the single and bulk send responses, so an echoed Message has the same shape in
		// both.
		sendMessageMapper = new ObjectMapper();
		sendMessageMapper.addMixInAnnotations(Message.class, SendMessageMixin.class);
		sendMessageMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	}

	/**
	 * Get message status
	 *
	 *
	 * @param applicationId The application id
	 * @param messageId     Push message id
	 * @return push messages status
	 * @throws com.ibm.pushworks.server.exceptions.PushWorksException
	 */

	@GET
	@Path("/id/{messageId}/status")
	@Produces("application/json")
	public Response getMessageStatus(@PathParam("applicationId") String applicationId,
	                                 @PathParam("messageId") String messageId,
	                                 @DefaultValue("false") @QueryParam("expand") String expand) throws PushWorksException {
		// Label used for the entry log and for exception conversion. Unlike the list and send
		// endpoints, the status lookup goes straight to pushService without checking that the
		// application exists.
		final String SOURCEMETHOD = "getMessageStatus";
		logger.entering("getMessageStatus");
		try {
			// Two kinds of miss are kept apart. A null result gives a bare 404 with no body. A
			// result whose status is null is raised as an entity-not-found error for the given
			// message id.
			PushMessageStatus pushMessage = pushService.getMessageStatus(applicationId, messageId);

			if (pushMessage == null) {
				logger.debug("getMessageStatus", "its cloudant or message status disabled");
				return Response.status(Response.Status.NOT_FOUND).build();
			}

			if (pushMessage.getStatus() == null) {
				//If message status is enabled thorw PushWorksEntityNotFoundException
				throw new PushWorksEntityNotFoundException(PushMessageStatus.class.getName(), messageId);
			}
			// Only the exact lower-case string "true" picks the expanded mix-in. Because equals is
			// case-sensitive, "TRUE" or "yes" fall back to the plain view.
			if (expand != null && expand.equals("true")) {
				return Response.ok().entity(pushMessageStatusExtMapper.writeValueAsString(pushMessage)).build();
			} else {
				return Response.ok().entity(pushMessageStatusMapper.writeValueAsString(pushMessage)).build();
			}
		} catch (IOException e) {
			// Jackson write failures are IOExceptions and become invalid-JSON errors. Everything
			// else, including the entity-not-found exception thrown above, falls to the next
			// clause and is wrapped by newPushWorksException.
			throw newInvalidJsonException(SOURCEMETHOD, e);
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}


	/**
	 * Gets a list of messages by their statuses for a given application.
	 *
	 * @param applicationId The application id
	 * @param messageStatus The status of the message
	 * @return push messages
	 * @throws com.ibm.pushworks.server.exceptions.PushWorksException
	 */

	@GET
	@Path("/status/{messageStatus}")
	@Produces("application/json")
	public Response getMessageByStatus(@PathParam("applicationId") String applicationId,
	                                   @PathParam("messageStatus") String messageStatus,
	                                   @Context UriInfo uriInfo,
	                                   @DefaultValue("") @QueryParam("offset") String offset,
	                                   @DefaultValue("") @QueryParam("size") String size) throws PushWorksException {
		final String SOURCEMETHOD = "getMessageByStatus";
		logger.entering("getMessageByStatus");
		try {
			// The application must exist before any parameter is parsed, so an unknown application
			// fails even when the paging arguments are valid.
			verifyIfApplicationExists(applicationId);
			// Zero is what the service receives for a parameter that is absent. pageInfoNeeded
			// records whether the caller gave either parameter, so a plain request returns just
			// the list.
			int intOffset = 0, intSize = 0;
			boolean pageInfoNeeded = false;

			if (!Utils.isStringEmpty(offset)) {
				// Non-numeric input is reported as a bad request. Zero is accepted and only
				// negatives are rejected.
				try {
					intOffset = Integer.parseInt(offset);
				} catch (NumberFormatException nfe) {
					throw newBadRequestException(SOURCEMETHOD, "offset");
				}
				if (intOffset < 0) {
					throw newBadRequestException(SOURCEMETHOD, "offset");
				}

				// Giving only offset, or only size, is enough to turn on page information. For
				// example, size=5 alone sends offset 0 and size 5 to the service and still adds a
				// pageInfo entry.
				pageInfoNeeded = true;
			}

			// Size follows the same rules as offset: an empty string means not given, a
			// non-numeric or negative value becomes a bad request naming "size", and zero is
			// accepted.
			if (!Utils.isStringEmpty(size)) {
				try {
					intSize = Integer.parseInt(size);
				} catch (NumberFormatException nfe) {
					throw newBadRequestException(SOURCEMETHOD, "size");
				}
				if (intSize < 0) {
					throw newBadRequestException(SOURCEMETHOD, "size");
				}

				pageInfoNeeded = true;
			}

			// The status string from the path is passed through unchanged. A null list leads to
			// the 404 below, while an empty list is still returned with status 200.
			List<PushMessageStatus> messageStatusList = pushService.getMessagesByStatus(applicationId, messageStatus, intOffset, intSize);

			if (messageStatusList != null) {
				logger.debug("getMessageByStatus", "The number of message Status fetched is " + messageStatusList.size());

				// Capacity 1 fits the single "message" entry. Adding "pageInfo" later simply grows
				// the map.
				Map<String, Object> messageStatusMap = new HashMap<String, Object>(1);

				messageStatusMap.put("message", messageStatusList);

				PageInformation pageInfo = null;
				if (pageInfoNeeded) {
					// The total is fetched with a second service call only when paging was
					// requested, so an unpaged response needs just the list call.
					Long totalCount = pushService.getMessageStatusCount(applicationId, messageStatus);

					// An offset is rejected when it reaches past the last record, or when it is
					// above zero and there are no records. With totalCount 10, offset 10 fails and
					// offset 9 passes. With totalCount 0, offset 0 passes and returns an empty
					// page, but offset 1 fails. The Long is unboxed for these comparisons, so a
					// null count raises a NullPointerException that ends in the generic catch.
					if (intOffset >= totalCount && totalCount > 0 || totalCount == 0 && intOffset > 0) {
						logger.error(SOURCEMETHOD, "logger.invalidRequest", "offset");
						// Thrown inside the try, so it also reaches the catch-all clause and
						// leaves the method wrapped by newPushWorksException.
						throw new PushWorksException("logger.invalidRequest", new Object[]{"offset"});

					}
					boolean expandUrl = false;
					// The path template keeps the literal "{applicationId}" placeholder, with only
					// the status concatenated in. expandUrl is always false here, unlike in
					// getAllMessages. The page size handed over is the number of items actually
					// returned, not the requested size.
					pageInfo = preparePageInfo("apps/{applicationId}/messages/status/" + messageStatus, totalCount, intOffset, intSize, messageStatusList.size(), expandUrl);
				}

				if (pageInfo != null) {
					messageStatusMap.put("pageInfo", pageInfo);
				}
				// The "count" header holds the size of this page, not the total. The serialized
				// JSON passes through injectBaseUrl with the request's UriInfo and the application
				// id before it becomes the entity.
				return Response.ok().entity(injectBaseUrl(pushMessageByStatusMapper.writeValueAsString(messageStatusMap), uriInfo, applicationId)).header("count", messageStatusList.size()).build();

			} else {
				// A null list from the service ends here as a bare 404 with no body, while an
				// empty list goes through the branch above.
				logger.debug("getMessageByStatus", "its sql store or message status disabled ");
				//Either sql store or message status is disabled
				return Response.status(Response.Status.NOT_FOUND).build();
			}

		} catch (IOException e) {
			// Only Jackson serialization can raise an IOException in this method, so invalid-JSON
			// errors here come from writing the response, not from reading input.
			throw newInvalidJsonException(SOURCEMETHOD, e);
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}

	/**
	 * Get messages
	 *
	 *
	 * @param applicationId The application id
	 * @return push messages
	 * @throws com.ibm.pushworks.server.exceptions.PushWorksException
	 */

	@GET
	@Produces("application/json")
	public Response getAllMessages(@PathParam("applicationId") String applicationId,
	                               @Context UriInfo uriInfo,
	                               @DefaultValue("") @QueryParam("offset") String offset,
	                               @DefaultValue("") @QueryParam("size") String size,
	                               @DefaultValue("false") @QueryParam("expand") String expand,
	                               @QueryParam("filters") List<String> filters) throws PushWorksException {
		// Same flow as getMessageByStatus, with two additions: the filters list goes to both the
		// list query and the count query, and the expand flag picks both the mapper and the
		// page-information style.
		final String SOURCEMETHOD = "getAllMessages";
		logger.entering("getAllMessages");
		try {
			verifyIfApplicationExists(applicationId);
			int intOffset = 0, intSize = 0;
			boolean pageInfoNeeded = false;

			// Parsing here mirrors getMessageByStatus step for step, so any change to the paging
			// rules has to be made in both methods.
			if (!Utils.isStringEmpty(offset)) {
				try {
					intOffset = Integer.parseInt(offset);
				} catch (NumberFormatException nfe) {
					throw newBadRequestException(SOURCEMETHOD, "offset");
				}
				if (intOffset < 0) {
					throw newBadRequestException(SOURCEMETHOD, "offset");
				}

				pageInfoNeeded = true;
			}

			if (!Utils.isStringEmpty(size)) {
				try {
					intSize = Integer.parseInt(size);
				} catch (NumberFormatException nfe) {
					throw newBadRequestException(SOURCEMETHOD, "size");
				}
				if (intSize < 0) {
					throw newBadRequestException(SOURCEMETHOD, "size");
				}

				pageInfoNeeded = true;
			}


			// The same filters are passed to getMessagesCount below, so the total used for the
			// offset check is computed with the filters that produced this list.
			List<PushMessage> messages = pushService.getAllMessages(applicationId, intOffset, intSize, filters);

			if (messages != null) {
				logger.debug("getAllMessages", "The number of messages fetched is " + messages.size());

				Map<String, Object> messagesMap = new HashMap<String, Object>(1);

				messagesMap.put("message", messages);

				PageInformation pageInfo = null;
				if (pageInfoNeeded) {
					// The offset rule is the same as in getMessageByStatus. For example, with 25
					// counted messages, offsets 0 to 24 are accepted and 25 is rejected.
					Long totalCount = pushService.getMessagesCount(applicationId, filters);

					if (intOffset >= totalCount && totalCount > 0 || totalCount == 0 && intOffset > 0) {
						logger.error(SOURCEMETHOD, "logger.invalidRequest", "offset");
						throw new PushWorksException("logger.invalidRequest", new Object[]{"offset"});

					}
					boolean expandUrl = false;

					// Uses the same exact-match rule as the mapper choice below, so the page
					// information is built with the same view the body uses.
					if (expand != null && expand.equals("true")) {
						expandUrl = true;
					}

					pageInfo = preparePageInfo("apps/{applicationId}/messages", totalCount, intOffset, intSize, messages.size(), expandUrl);

					// Filters are copied into the page information only when at least one was
					// given and page information exists at all. A request without offset or size
					// never echoes its filters back.
					if (filters != null && filters.size() > 0) {
						addFiltersToPageInfo(pageInfo, filters);
					}
				}

				if (pageInfo != null) {
					messagesMap.put("pageInfo", pageInfo);
				}

				// Picks the expanded or the plain PushMessage mix-in. The wrapper map and the page
				// information are written the same way in both branches.
				if (expand != null && expand.equals("true")) {
					return Response.ok().entity(injectBaseUrl(pushMessageExtMapper.writeValueAsString(messagesMap), uriInfo, applicationId)).header("count", messages.size()).build();
				} else {
					return Response.ok().entity(injectBaseUrl(pushMessageMapper.writeValueAsString(messagesMap), uriInfo, applicationId)).header("count", messages.size()).build();
				}
			} else {
				// A null list from the service gives a bare 404, matching getMessageByStatus.
				logger.debug("getAllMessages", "its sql store or message status disabled");
				//Ether sql store or message status is disabled
				return Response.status(Response.Status.NOT_FOUND).build();
			}
		} catch (IOException e) {
			// As in the other readers, only writing the response can produce an IOException here.
			throw newInvalidJsonException(SOURCEMETHOD, e);
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}

	/**
	 * Delete Message
	 *
	 *
	 * @param applicationId The application id
	 * @param messageId     The message id
	 * @return OK if the message was deleted, NOT_FOUND otherwise
	 * @throws PushWorksException
	 */
	@DELETE
	@Path("/id/{messageId}")
	@Produces("application/json")
	public Response deleteMessage(@PathParam("applicationId") String applicationId,
	                              @PathParam("messageId") String messageId) throws PushWorksException {
		final String SOURCEMETHOD = "deleteTag";
		logger.entering("deleteTag");
		try {
			// false gives a bare 404 and true gives 200 with no body. No application check comes
			// first, so the outcome depends only on what the service reports.
			boolean deleted = pushService.deleteMessage(applicationId, messageId);

			if (!deleted) {
				logger.debug(SOURCEMETHOD, "its sql store or message status disabled ");
				//Either sql store or message status is disabled
				return Response.status(Response.Status.NOT_FOUND).build();
			}
			return Response.status(Response.Status.OK).build();

		} catch (Exception e) {
			// Every exception from the service, checked or not, is wrapped by
			// newPushWorksException. There is no invalid-JSON path because nothing is serialized.
			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}

	/**
	 * Get message by Id
	 *
	 *
	 * @param applicationId The application id
	 * @param messageId     Push message id
	 * @return push messages
	 * @throws com.ibm.pushworks.server.exceptions.PushWorksException
	 */

	@GET
	@Path("/id/{messageId}")
	@Produces("application/json")
	public Response getMessageById(@PathParam("applicationId") String applicationId,
	                               @PathParam("messageId") String messageId) throws PushWorksException {
		final String SOURCEMETHOD = "getMessageById";
		logger.entering("getMessageById");
		try {
			// As in getMessageStatus, a null result gives a bare 404. A returned message without
			// an application id is raised as an entity-not-found error, which the catch-all below
			// then wraps.
			PushMessage pm = pushService.getMessageById(applicationId, messageId);

			if (pm == null) {
				logger.debug(SOURCEMETHOD, "its sql store or message status disabled ");
				// Not storing history of message
				return Response.status(Response.Status.NOT_FOUND).build();
			}
			if (pm.getApplicationId() == null) {
				throw new PushWorksEntityNotFoundException("PushMessageStatus", messageId);

			}
			// A single message is always written with the expanded mix-in, because this endpoint
			// has no expand parameter.
			return Response.ok().entity(pushMessageExtMapper.writeValueAsString(pm)).build();
		} catch (IOException e) {
			throw newInvalidJsonException(SOURCEMETHOD, e);
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}

	/**
	 * Send message to the specified targets.
	 */
	@RDDescription(title = "Send Message", shortdescr = "Send message with different options.", descr = "Sends a push notifications to the specified targets and returns HTTP return code 202 when the request to send the message is accepted.")
	@RDHeaderParams(values = {@RDHeaderParam(key = "Authorization", defaultVal = "", descr = "The token with the scope \"send-message\" obtained using the confidential client in the format Bearer <i>token</i>.", optional = false), @RDHeaderParam(key = "Accept-Language", defaultVal = "en-US", descr = "The preferred language to use for error messages", optional = true)})
	@RDErrors({@RDError(code = 403, descr = "The user is not authorized to call this service."), @RDError(code = 404, descr = "The corresponding runtime is not found or not running."), @RDError(code = 400, descr = "Invalid JSON."), @RDError(code = 500, descr = "An internal error occurred.")})
	@RDPayload(descr = "The payload in JSON format has values for message, target, and settings.", xmlroot = "sendMessage",
			grammar = {
					@RDObjectRule(o = {@RDAttr(key = "message", descr = "The alert message to be sent", reference = "message"),
							@RDAttr(key = "target", descr = "Set of targets can be user Ids, devices, platforms, or tags. Only one of the targets can be set.", reference = "target"),
							@RDAttr(key = "settings", type = "s", descr = "The settings are the different attributes of the notification.", reference = "settings")}),

					@RDObjectRule(name = "message",
							p = {@RDAttr(key = "alert", type = "s", descr = "A string to be displayed in the alert.", sampleval = "Test message")
							}),

					@RDObjectRule(name = "target",
							p = {@RDAttr(key = "userIds", type = "s[]", descr = "An array of users represented by their userIds to send the notification. This is a unicast notification.", sampleval = "MyUserId"),
									@RDAttr(key = "deviceIds", type = "s[]", descr = "An array of the devices represented by the device identifiers. Devices with these ids receive the notification. This is a unicast notification", sampleval = "MyDeviceId1"),
									@RDAttr(key = "tagNames", type = "s[]", descr = "An array of tags specified as tagNames. Devices that are subscribed to these tags receive the notification. Use this type of target for tag based notifications", sampleval = "Gold"),
									@RDAttr(key = "platforms", type = "s[]", descr = "An array of device platforms. Devices running on these platforms receive the notification. Supported values are A (Apple/iOS), G (Google/Android) and M (Microsoft/Windows).", sampleval = "A,G")
							}),

					@RDObjectRule(name = "settings",
							o = {@RDAttr(key = "gcm", type = "s", descr = "Attributes for sending message to an Android device.", reference = "gcm"),
									@RDAttr(key = "apns", type = "s", descr = "Attributes for sending message to an iOS device.", reference = "apns"),
									@RDAttr(key = "mpns", type = "s", descr = "Attributes for sending message to an MPNS (Windows) device.", reference = "mpns")}),

					@RDObjectRule(name = "gcm",
							p = {@RDAttr(key = "sound", type = "s", descr = "The name of a sound file on the device to play when the notification arrives to the device.", sampleval = "song.mp3"),
									@RDAttr(key = "delayWhileIdle", type = "b", descr = "A Boolean value that indicates that the message must not be sent if the device is idle. The server waits for the device to become active before the message is sent."),
									@RDAttr(key = "timeToLive", type = "i", descr = "The duration (in seconds) that the message is kept on GCM storage if the device is offline. Default value is 4 weeks, and must be set as a JSON number."),
									@RDAttr(key = "payload", type = "s", descr = "A JSON block that is transferred to the application if the application is opened by the user when the notification is received, or if the application is already open.", reference = "payload"),
							}),

					@RDObjectRule(name = "apns",
							p = {@RDAttr(key = "type", type = "s", descr = "Specify the type of APNS notification. It should be either DEFAULT, MIXED or SILENT", sampleval = "SILENT"),
									@RDAttr(key = "badge", type = "i", descr = "An integer value to be displayed in a badge on the application icon.", sampleval = "1"),
									@RDAttr(key = "sound", type = "s", descr = "The name of a file to play when the notification arrives.", sampleval = "song.mp3"),
									@RDAttr(key = "iosActionKey", type = "s", descr = "The label of the dialog box button that allows the user to open the app upon receiving the notification.", sampleval = "Ok"),
									@RDAttr(key = "payload", type = "s", descr = "A JSON block that is transferred to the application if the application is opened by the user when the notification is received, or if the application is already open.", reference = "payload"),
							}),

					@RDObjectRule(name = "mpns",
							o = {@RDAttr(key = "raw", type = "s", descr = "Raw.", reference = "raw"),
									@RDAttr(key = "toast", type = "s", descr = "Toast.", reference = "toast"),
									@RDAttr(key = "title", type = "s", descr = "Title.", reference = "title")}),

					@RDObjectRule(name = "raw",
							o = {@RDAttr(key = "payload", type = "s", descr = "A JSON block that is transferred to the application if the application is opened by the user when the notification is received, or if the application is already open.", reference = "payload")}),

					@RDObjectRule(name = "toast", p = {@RDAttr(key = "title", type = "s", descr = "Toast notification title.", sampleval = "Hello"), @RDAttr(key = "param", type = "s", descr = "Toast notification content.", sampleval = "/Page2.xaml?NavigatedFrom=Toast Notification")}),

					@RDObjectRule(name = "title",
							p = {@RDAttr(key = "backgroundImage", type = "s", descr = "URL of the front image on a medium flip Tile.", sampleval = "Red.jpg"),
									@RDAttr(key = "count", type = "i", descr = "An integer value from 1 to 99. If the value of count is not set or it is set to 0, the circle image and value do not display in the Tile. This property is also known as badge.", sampleval = "1"),
									@RDAttr(key = "title", type = "s", descr = "A string that indicates the title of the application. The title fits on a single line of text and must not be wider than the Tile. Approximately 15 characters can fit in the title before it is truncated.", sampleval = "Push Notification"),
									@RDAttr(key = "backBackgroundImage", type = "s", descr = "URL of the back image on a medium flip Tile.", sampleval = "Blue.jpg"),
									@RDAttr(key = "backTitle", type = "s", descr = "Title that displays on the back of a flip Tile.", sampleval = "Back Title"),
									@RDAttr(key = "backContent", type = "s", descr = "Content that displays on the back of a medium flip Tile.", sampleval = "Back Title Content")
							}),

					@RDObjectRule(name = "payload")

			}
	)
	@POST
	@Produces("application/json")
	@Consumes("application/json")
	public Response sendMessage(InputStream is,
	                            @PathParam("applicationId") String applicationId,
	                            @Context UriInfo uriInfo) throws PushWorksException {
		final String SOURCEMETHOD = "sendMessage()";
		logger.entering(SOURCEMETHOD);
		try {
			// The order matters. The application is checked before the body is read, and the body
			// is fully validated before a Message is built, so a request that fails validation
			// never reaches pushService.
			verifyIfApplicationExists(applicationId);
			// The stream is decoded as UTF-8 into one string. If the top level is an array or a
			// scalar, the cast to JSONObject throws ClassCastException, which lands in the
			// catch-all rather than the invalid-JSON clause.
			String payload = Utils.getRawPayload(is, "UTF-8");
			JSONObject jsonObject = (JSONObject) JSON.parse(payload);

			validateJSON(jsonObject);

			// Built only after validateJSON has returned, so the constructor receives an object
			// that passed every check there.
			Message message = new Message(jsonObject);

			message.getTarget();

			// The delay returned by the service is stored on the message so that sendMessageMapper
			// can include it in the 202 response.
			long delayTimeout = pushService.sendMessage(applicationId, message);

			message.setMessageProcessingDelayTimeOut(delayTimeout);
			logger.debug(SOURCEMETHOD, "delayTimeout is " + delayTimeout);

			mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

			// Status 202 reports that the send was accepted. The body echoes the message as shaped
			// by SendMessageMixin, with null fields left out.
			return Response.status(202).entity(sendMessageMapper.writeValueAsString(message)).build();
		} catch (IOException e) {
			// IOExceptions here come from reading the stream, from parsing, or from Jackson
			// writing the response, and all of them become invalid-JSON errors.
			throw newInvalidJsonException(SOURCEMETHOD, e);
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}

	/**
	 * Send multiple messages using an array of sendMessage json body
	 *
	 * @return Response
	 */
	@RDDescription(title = "Send Bulk Messages", shortdescr = "Send bulk messages with different options to be specified.")
	@RDHeaderParams(values = {@RDHeaderParam(key = "Authorization", defaultVal = "", descr = "The token with the scope \"send-bulk-messages\" obtained using the confidential client in the format Bearer <i>token</i>.", optional = false), @RDHeaderParam(key = "Accept-Language", defaultVal = "en-US", descr = "The preferred language to use for error messages", optional = true)})
	@RDErrors({@RDError(code = 403, descr = "The user is not authorized to call this service."), @RDError(code = 404, descr = "The corresponding runtime is not found or not running."), @RDError(code = 400, descr = "Invalid JSON."), @RDError(code = 500, descr = "An internal error occurred.")})
	@RDPayload(descr = "The payload in JSON format has values for array of messages, target, and settings.", xmlroot = "sendMessages",
			grammar = {
					@RDObjectRule(a = @RDAttr(key = "//ArrayOfMessageBody", type = "s[]", descr = "The array of message", reference = "bulk-messages")),

					@RDObjectRule(name = "bulk-messages", o = {@RDAttr(key = "messages", descr = "The array of message", reference = "message"),
							@RDAttr(key = "target", descr = "Set of targets can be userIds, devices, platforms, or tags.", reference = "target"),
							@RDAttr(key = "settings", type = "s", descr = "The settings are the different attributes of the notification.", reference = "settings")}),

					@RDObjectRule(name = "message", p = @RDAttr(key = "alert", type = "s", descr = "A string to be displayed in the alert.", sampleval = "Test message")),

					@RDObjectRule(name = "target", p = {@RDAttr(key = "userIds", type = "s[]", descr = "An array of users represented by their userIds to send the notification. This is a unicast notification.", sampleval = "MyUserId"),
							@RDAttr(key = "deviceIds", type = "s[]", descr = "An array of the devices represented by the device identifiers. Devices with these ids receive the notification. This is a unicast notification", sampleval = "MyDeviceId1"),
							@RDAttr(key = "tagNames", type = "s[]", descr = "An array of tags specified as tagNames. Devices that are subscribed to these tags receive the notification. Use this type of target for tag based notifications", sampleval = "Gold"),
							@RDAttr(key = "platforms", type = "s[]", descr = "An array of device platforms. Devices running on these platforms receive the notification. Supported values are A (Apple/iOS), G (Google/Android) and M (Microsoft/Windows).", sampleval = "A,G")}),

					@RDObjectRule(name = "settings", o = {@RDAttr(key = "gcm", type = "s", descr = "Attributes for sending message to an Android device.", reference = "gcm"), @RDAttr(key = "apns", type = "s", descr = "Attributes for sending message to an iOS device.", reference = "apns"),
							@RDAttr(key = "mpns", type = "s", descr = "Attributes for sending message to an MPNS device.", reference = "mpns")}),

					@RDObjectRule(name = "gcm", p = {@RDAttr(key = "sound", type = "s", descr = "The name of a sound file on the device to play when the notification arrives to the device.", sampleval = "song.mp3"),
							@RDAttr(key = "delayWhileIdle", type = "b", descr = "A Boolean value that indicates that the message must not be sent if the device is idle. The server waits for the device to become active before the message is sent."),
							@RDAttr(key = "timeToLive", type = "i", descr = "The duration (in seconds) that the message is kept on GCM storage if the device is offline. Default value is 4 weeks, and must be set as a JSON number."),
							@RDAttr(key = "payload", type = "s", descr = "A JSON block that is transferred to the application if the application is opened by the user when the notification is received, or if the application is already open.", reference = "payload")}),

					@RDObjectRule(name = "apns", p = {@RDAttr(key = "type", type = "s", descr = "Specify the type of APNS notification. It should be either DEFAULT, MIXED or SILENT", sampleval = "SILENT"),
							@RDAttr(key = "badge", type = "i", descr = "An integer value to be displayed in a badge on the application icon.", sampleval = "1"),
							@RDAttr(key = "sound", type = "s", descr = "The name of a file to play when the notification arrives.", sampleval = "song.mp3"),
							@RDAttr(key = "iosActionKey", type = "s", descr = "The label of the dialog box button that allows the user to open the app upon receiving the notification.", sampleval = "Ok"),
							@RDAttr(key = "payload", type = "s", descr = "A JSON block that is transferred to the application if the application is opened by the user when the notification is received, or if the application is already open.", reference = "payload")}),

					@RDObjectRule(name = "mpns", o = {@RDAttr(key = "raw", type = "s", descr = "Raw.", reference = "raw"), @RDAttr(key = "toast", type = "s", descr = "Toast.", reference = "toast"), @RDAttr(key = "title", type = "s", descr = "Title.", reference = "title")}),

					@RDObjectRule(name = "raw", o = {@RDAttr(key = "payload", type = "s", descr = "A JSON block that is transferred to the application if the application is opened by the user when the notification is received, or if the application is already open.", reference = "payload")}),

					@RDObjectRule(name = "toast", p = {@RDAttr(key = "title", type = "s", descr = "Toast notification title.", sampleval = "Hello"), @RDAttr(key = "param", type = "s", descr = "Toast notification content.", sampleval = "/Page2.xaml?NavigatedFrom=Toast Notification")}),

					@RDObjectRule(name = "title", p = { @RDAttr(key = "backgroundImage", type = "s", descr = "URL of the front image on a medium flip Tile.", sampleval = "Red.jpg"), @RDAttr(key = "count", type = "i", descr = "An integer value from 1 to 99. If the value of count is not set or it is set to 0, the circle image and value do not display in the Tile. This property is also known as badge.", sampleval = "1"), @RDAttr(key = "title", type = "s", descr = "A string that indicates the title of the application. The title fits on a single line of text and must not be wider than the Tile. Approximately 15 characters can fit in the title before it is truncated.", sampleval = "Push Notification"), @RDAttr(key = "backBackgroundImage", type = "s", descr = "URL of the back image on a medium flip Tile.", sampleval = "Blue.jpg"), @RDAttr(key = "backTitle", type = "s", descr = "Title that displays on the back of a flip Tile.", sampleval = "Back Title"), @RDAttr(key = "backContent", type = "s", descr = "Content that displays on the back of a medium flip Tile.", sampleval = "Back Title Content")}),

					@RDObjectRule(name = "payload")

			}

	)
	@POST
	@Path("/bulk")
	@Consumes("application/json")
	@Produces("application/json")
	public Response sendBulkMessages(final InputStream is, @PathParam("applicationId") String applicationId, @Context UriInfo uriInfo) {
		// Label used when exceptions are converted at the end of the method.
		final String SOURCEMETHOD = "sendBulkMessage()";

		try {
			String payload = Utils.getRawPayload(is, "UTF-8");
			// The body must be a JSON array. Each element is cast to JSONObject, so an element
			// that is not an object raises ClassCastException and ends the whole request in the
			// catch-all.
			JSONArray messages = JSONArray.parse(payload);
			JSONArray sentMessage = new JSONArray();
			// A raw Iterator is used because the JSONArray is iterated without element types.
			Iterator messagesItr = messages.iterator();
			while (messagesItr.hasNext()) {
				JSONObject messageJsonObject = (JSONObject) messagesItr.next();
				// Validation runs inside the loop but outside the inner try, so the first invalid
				// element aborts the request even though earlier elements were already sent. With
				// [valid, valid, invalid], two messages go out and the caller gets an error
				// instead of 202.
				validateJSON(messageJsonObject);
				logger.debug("sendMessages()", "Request to send message to applicationId " + applicationId);
				Message mess = new Message(messageJsonObject);
				try {
					// Only a PushWorksException from the send is caught. The failed message is
					// logged at debug level and left out of the result, so the response lists only
					// the messages whose send returned normally.
					pushService.sendMessage(applicationId, mess);
					// Each sent message is written with the send mix-in and parsed back into a
					// JSONObject, so the response becomes one JSONArray of plain objects.
					sentMessage.add(JSONObject.parse(sendMessageMapper.writeValueAsString(mess)));
				} catch (PushWorksException ex) {
					logger.debug("sendMessages()", "Failed to send message:" + messageJsonObject);
				}
			}
			// Turns off failure on empty beans on the shared static mapper before the write.
			// Because the mapper is static, the setting stays in place for every later call.
			mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
			// When every send fails, the array is empty and the response is still 202, with body
			// [].
			return Response.status(202).entity(mapper.writeValueAsString(sentMessage)).build();
		} catch (IOException e) {
			throw newInvalidJsonException(SOURCEMETHOD, e);
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}

	/**
	 * Always throws and never returns. Callers rely on this, because code after a failed check
	 * goes on to cast the value it just tested. The key names the element that was rejected.
	 */
	private void throwMessageInvalidException(String key) throws PushWorksException {
		throw new PushWorksException("logger.messageObjectInvalid", new Object[]{key});

	}

	/**
	 * Checks a send body against a fixed schema and throws at the first violation: an unknown key,
	 * a wrong JSON type, or a bad enumerated value. Keys at the top level, in message, in target
	 * and in settings itself must match exactly, while keys inside each platform block are matched
	 * ignoring case. Absent or null values pass the type checks, so apart from the message object
	 * and the APNS alert rule, every element is optional. Nothing is modified, and the caller
	 * builds the Message from the same object afterwards.
	 */
	private void validateJSON(JSONObject jsonObject) throws PushWorksException {
		// A missing message and an unexpected top-level key are both reported under "message", so
		// the key alone does not tell these cases apart.
		if (jsonObject.get("message") == null) {
			throwMessageInvalidException("message");
		} else if (jsonHasObjectsOtherThan(jsonObject, "message", "target", "settings")) {
			throwMessageInvalidException("message");
		}

		// A null here was already rejected just above, so in practice this requires message to be
		// a JSONObject.
		if (!checkIfJSONOrNull(jsonObject.get("message"))) {
			throwMessageInvalidException("message");
		}

		// The cast cannot fail, because the check above throws for anything that is not a
		// JSONObject. Only alert and url are allowed, both optional strings, so {"message":{}}
		// still passes at this point.
		JSONObject msgObj = (JSONObject) jsonObject.get("message");
		if (jsonHasObjectsOtherThan(msgObj, "alert", "url")) {
			throwMessageInvalidException("message");
		}

		if (!checkIfStringOrNull(msgObj.get("alert"))) {
			throwMessageInvalidException("alert");
		}

		if (!checkIfStringOrNull(msgObj.get("url"))) {
			throwMessageInvalidException("url");
		}

		// target is optional. When present, it must be an object whose recognised keys each hold
		// an array or null. Neither the element types inside the arrays nor how many target kinds
		// are set is checked here.
		if (!checkIfJSONOrNull(jsonObject.get("target"))) {
			throwMessageInvalidException("target");
		}

		if (jsonObject.get("target") != null) {
			JSONObject targetJSON = (JSONObject) jsonObject.get("target");
			if (jsonHasObjectsOtherThan(targetJSON, "deviceIds", "userIds", "tagNames", "platforms")) {
				throwMessageInvalidException("target");
			}

			if (!checkIfArrayOrNull(targetJSON.get("deviceIds"))) {
				throwMessageInvalidException("deviceIds");
			}

			if (!checkIfArrayOrNull(targetJSON.get("userIds"))) {
				throwMessageInvalidException("userIds");
			}

			if (!checkIfArrayOrNull(targetJSON.get("tagNames"))) {
				throwMessageInvalidException("tagNames");
			}

			if (!checkIfArrayOrNull(targetJSON.get("platforms"))) {
				throwMessageInvalidException("platforms");
			}
		}

		// settings is optional. Its own keys must be exactly apns, gcm, mpns, sms or wns, and each
		// value that is present must be an object before its block is inspected.
		if (!checkIfJSONOrNull(jsonObject.get("settings"))) {
			throwMessageInvalidException("settings");
		}

		if (jsonObject.get("settings") != null) {
			JSONObject settingsJSON = (JSONObject) jsonObject.get("settings");
			if (jsonHasObjectsOtherThan(settingsJSON, "apns", "gcm", "mpns", "sms", "wns")) {
				throwMessageInvalidException("settings");
			}

			if (!checkIfJSONOrNull(settingsJSON.get("apns"))) {
				throwMessageInvalidException("apns");
			}

			if (!checkIfJSONOrNull(settingsJSON.get("gcm"))) {
				throwMessageInvalidException("gcm");
			}

			if (!checkIfJSONOrNull(settingsJSON.get("mpns"))) {
				throwMessageInvalidException("mpns");
			}

			if (!checkIfJSONOrNull(settingsJSON.get("wns"))) {
				throwMessageInvalidException("wns");
			}

			if (!checkIfJSONOrNull(settingsJSON.get("sms"))) {
				throwMessageInvalidException("sms");
			}

			// APNS key names are matched ignoring case, so "Badge" is accepted as a name. The
			// string checks below look up the exact lower-case names. badge and payload get no
			// type check here, while sound, type, category and iosActionKey must be strings.
			if (settingsJSON.get("apns") != null) {
				JSONObject apnsJSON = (JSONObject) settingsJSON.get("apns");
				if (jsonHasObjectsOtherThan(apnsJSON, true, "badge", "sound", "type", "category", "iosActionKey", "payload")) {
					throwMessageInvalidException("apns");
				}
				if (!checkIfStringOrNull(apnsJSON.get("sound"))) {
					throwMessageInvalidException("sound");
				}

				if (!checkIfStringOrNull(apnsJSON.get("type"))) {
					throwMessageInvalidException("type");
				}

				if (!checkIfStringOrNull(apnsJSON.get("category"))) {
					throwMessageInvalidException("category");
				}

				if (!checkIfStringOrNull(apnsJSON.get("iosActionKey"))) {
					throwMessageInvalidException("iosActionKey");
				}

				//checking if type is DEFAULT then Alert should be present
				if (apnsJSON.get("type") != null) {
					// type was already confirmed as a string, so the cast holds. DEFAULT requires
					// message.alert, SILENT and MIXED need nothing more, and any other value fails
					// under "type"; case is ignored, so "silent" passes. With no type at all an
					// alert is required, so {"apns":{"badge":1}} without an alert is rejected with
					// key "type".
					String typeStr = (String) apnsJSON.get("type");
					if (typeStr.equalsIgnoreCase("DEFAULT")) {
						if (msgObj.get("alert") == null) {
							throwMessageInvalidException("type");
						}
					} else if (!(typeStr.equalsIgnoreCase("DEFAULT") || typeStr.equalsIgnoreCase("SILENT") || typeStr.equalsIgnoreCase("MIXED"))) {
						throwMessageInvalidException("type");
					}
				} else {

					if (apnsJSON.get("type") == null && msgObj.get("alert") == null) {
						throwMessageInvalidException("type");
					}
				}

			}

			// GCM key names are also matched ignoring case. sound, redact and bridge must be
			// strings, and timeToLive must be a JSON number. priority, visibility and category
			// must be strings that name a constant of the private enums below.
			if (settingsJSON.get("gcm") != null) {
				JSONObject gcmJSON = (JSONObject) settingsJSON.get("gcm");
				if (jsonHasObjectsOtherThan(gcmJSON, true, "delayWhileIdle", "sound", "timeToLive", "priority", "visibility", "redact", "category", "bridge", "payload", "collapseKey", "sync")) {
					throwMessageInvalidException("gcm");
				}

				if (!checkIfStringOrNull(gcmJSON.get("sound"))) {
					throwMessageInvalidException("sound");
				}

				if (!checkIfStringOrNull(gcmJSON.get("redact"))) {
					throwMessageInvalidException("redact");
				}
				if (!checkIfStringOrNull(gcmJSON.get("bridge"))) {
					throwMessageInvalidException("bridge");
				}
				// Unlike the null tests used elsewhere, this uses containsKey. If the key is
				// present with a null value, instanceof is false and the request is rejected; an
				// absent key is skipped. Any Number passes, so both 60 and 60.5 are accepted.
				if (gcmJSON.containsKey("timeToLive")) {
					Object value = gcmJSON.get("timeToLive");
					if (!(value instanceof Number)) {
						throwMessageInvalidException("timeToLive");
					}
				}
				if (gcmJSON.containsKey("priority")) {
					if (!(gcmJSON.get("priority") instanceof String)) {
						throwMessageInvalidException("priority");
					}
					// The instanceof test above has already thrown for a non-string, so the cast
					// holds. The value is upper-cased and matched against the constant names:
					// "High" maps to HIGH and passes, while "urgent" makes valueOf throw and
					// becomes a bad request with its own text listing the allowed values.
					String value = (String) gcmJSON.get("priority");
					try {
						Priority.valueOf(value.toUpperCase());
					} catch (IllegalArgumentException ex) {
						throw new PushWorksBadRequestException("'" + value + "' is invalid value for priority. Allowed values are 'default', 'high', 'max', 'low', and 'min'.");
					}
				}
				if (gcmJSON.containsKey("visibility")) {
					if (!(gcmJSON.get("visibility") instanceof String)) {
						throwMessageInvalidException("visibility");
					}
					// Same pattern as priority, against the Visibility constants: "Private" passes
					// as PRIVATE, while "hidden" is rejected with a bad request.
					String value = (String) gcmJSON.get("visibility");
					try {
						Visibility.valueOf(value.toUpperCase());
					} catch (IllegalArgumentException ex) {
						throw new PushWorksBadRequestException("'" + value + "' is invalid value for visibility. Allowed values are 'public', 'private', and 'secret'.");
					}
				}

				if (gcmJSON.containsKey("category")) {
					if (!(gcmJSON.get("category") instanceof String)) {
						throwMessageInvalidException("category");
					}
					// Same pattern against the Category constants: "promo" passes, while
					// "marketing" is rejected with a bad request.
					String value = (String) gcmJSON.get("category");
					try {
						Category.valueOf(value.toUpperCase());
					} catch (IllegalArgumentException ex) {
						throw new PushWorksBadRequestException("'" + value + "' is invalid value for category. It is not one of the predefined notification categories.");
					}
				}

				if (!checkIfStringOrNull(gcmJSON.get("bridge"))) {
					throwMessageInvalidException("bridge");
				}
			}

			if (settingsJSON.get("mpns") != null) {
				// The MPNS block only restricts its key names, ignoring case, to raw, title and
				// toast. Their values are not type-checked.
				JSONObject mpnsJSON = (JSONObject) settingsJSON.get("mpns");
				if (jsonHasObjectsOtherThan(mpnsJSON, true, "raw", "title", "toast")) {
					throwMessageInvalidException("mpns");
				}
			}

			if (settingsJSON.get("sms") != null) {
				// The SMS block allows text and from, and each must be a string when present.
				JSONObject smsJSON = (JSONObject) settingsJSON.get("sms");
				if (jsonHasObjectsOtherThan(smsJSON, true, "text", "from")) {
					throwMessageInvalidException("sms");
				}

				if (!checkIfStringOrNull(smsJSON.get("text"))) {
					throwMessageInvalidException("text");
				}

				if (!checkIfStringOrNull(smsJSON.get("from"))) {
					throwMessageInvalidException("from");
				}
			}

			if (settingsJSON.get("wns") != null) {
				// The WNS block allows expirationTime, cachePolicy and badge, and all three must
				// be strings when present. A numeric badge is therefore rejected here, whereas the
				// APNS badge has no type check.
				JSONObject wnsJSON = (JSONObject) settingsJSON.get("wns");
				if (jsonHasObjectsOtherThan(wnsJSON, true, "expirationTime", "cachePolicy", "badge")) {
					throwMessageInvalidException("wns");
				}

				if (!checkIfStringOrNull(wnsJSON.get("cachePolicy"))) {
					throwMessageInvalidException("cachePolicy");
				}

				if (!checkIfStringOrNull(wnsJSON.get("badge"))) {
					throwMessageInvalidException("badge");
				}

				if (!checkIfStringOrNull(wnsJSON.get("expirationTime"))) {
					throwMessageInvalidException("expirationTime");
				}
			}
		}
	}

	/**
	 * Returns true at the first key not found among knowKeys, and false for an empty object. With
	 * ignoreCase, each key is compared against every known name with equalsIgnoreCase. For
	 * example, keys {sound, Badge} against ("badge", "sound") give false, while {sound, tone} give
	 * true.
	 */
	private boolean jsonHasObjectsOtherThan(JSONObject jsonObject, boolean ignoreCase, String... knowKeys) {
		boolean hasUnknown = false;
		Set<String> keyList = jsonObject.keySet();
		for (String key : keyList) {
			if (ignoreCase) {
				Set<String> setKeys = new HashSet<String>(Arrays.asList(knowKeys));
				if (!arrContainsIngoreCase(setKeys, key)) {
					hasUnknown = true;
					break;
				}
			} else if (!Arrays.asList(knowKeys).contains(key)) {
				hasUnknown = true;
				break;
			}
		}
		return hasUnknown;
	}

	/**
	 * Linear scan with equalsIgnoreCase, returning false for an empty set. A hash lookup cannot be
	 * used because the matching ignores case.
	 */
	private boolean arrContainsIngoreCase(Set<String> keyList, String key) {
		boolean found = false;
		for (String knownKey : keyList) {
			if (knownKey.equalsIgnoreCase(key)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Treats null as valid, which is how callers express optional values. Returns true for any
	 * JSONObject and false for arrays, strings, numbers and booleans.
	 */
	private boolean checkIfJSONOrNull(Object obj) {
		if (obj == null) {
			return true;
		} else if (obj instanceof JSONObject) {
			return true;
		}

		return false;
	}

	/**
	 * Same convention for arrays: null or a JSONArray passes, and an object or a single string
	 * such as "MyUserId" does not.
	 */
	private boolean checkIfArrayOrNull(Object obj) {
		if (obj == null) {
			return true;
		} else if (obj instanceof JSONArray) {
			return true;
		}
		return false;
	}

	/**
	 * Accepts null or a String. Numbers and booleans fail, so {"alert":5} is rejected.
	 */
	private boolean checkIfStringOrNull(Object obj) {
		if (obj == null) {
			return true;
		} else if (obj instanceof String) {
			return true;
		}

		return false;
	}

	/**
	 * Exact, case-sensitive counterpart of the overload above, so a top-level "Message" key counts
	 * as unknown. Returns false for an empty object.
	 */
	private boolean jsonHasObjectsOtherThan(JSONObject jsonObject, String... knowKeys) {
		boolean hasUnknown = false;
		Set<String> keyList = jsonObject.keySet();
		for (String key : keyList) {
			if (!Arrays.asList(knowKeys).contains(key)) {
				hasUnknown = true;
				break;
			}
		}
		return hasUnknown;
	}

	/**
	 * The constants name the accepted GCM priority values. Validation uses only the names, matched
	 * by valueOf after upper-casing, so adding a constant widens what requests may send.
	 */
	private enum Priority {
		MAX(2), HIGH(1), DEFAULT(0), LOW(-1), MIN(-2);
		private final int value;

		Priority(int value) {
			this.value = value;
		}
	}

	/**
	 * The constants name the accepted GCM visibility values, matched the same way as Priority.
	 */
	private enum Visibility {
		PUBLIC(1), PRIVATE(0), SECRET(-1);
		private final int value;

		Visibility(int value) {
			this.value = value;
		}
	}

	/**
	 * The accepted GCM categories. The bad-request text for category does not list them, so this
	 * enum is the only place they are spelled out.
	 */
	private enum Category {
		ALARM, CALL, EMAIL, ERR, EVENT, MSG, PROGRESS, PROMO, RECOMMENDATION, SERVICE, SOCIAL, STATUS, SYS, TRANSPORT;
	}


}
