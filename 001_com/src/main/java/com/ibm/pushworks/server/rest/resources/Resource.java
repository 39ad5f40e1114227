/*
 * Shared base for REST resources: it takes the PushService from the servlet context attribute
 * "PushService", checks that applications exist, fills payload templates with the request base URI
 * and application id, builds paging links and environment ids, and logs errors before handing them
 * back for subclasses to throw. Nothing that uses pushService works until setServletContext or
 * setPushService has run. Paging links begin with the "{{base_url}}" placeholder, which
 * injectBaseUrl replaces later. addFiltersToPageInfo extends the links that preparePageInfo has
 * already built.
 */
package com.ibm.pushworks.server.rest.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.core.api.PushService;
import com.ibm.pushworks.server.entities.PushApplication;
import com.ibm.pushworks.server.exceptions.PushWorksBadRequestException;
import com.ibm.pushworks.server.exceptions.PushWorksEntityNotFoundException;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.rest.response.PageInformation;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriInfo;

public abstract class Resource {
    private static final PushWorksLogger logger = new PushWorksLogger(Resource.class, BaseLogger.MessagesBundles.CORE);

    /**
     * Fields whose value is null are left out of the serialized JSON.
     */
    protected static ObjectMapper createResourceObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return mapper;
    }

    protected PushService pushService;

    public void setPushService(PushService pushService) {
        this.pushService = pushService;
    }

    /**
     * The JAX-RS container injects the context here; if the attribute is absent, pushService
     * becomes null.
     */
    @Context
    public void setServletContext(ServletContext context) {
        setPushService((PushService) context.getAttribute("PushService"));
    }

    protected void verifyIfApplicationExists(String applicationId) throws PushWorksException {
        if (!pushService.applicationExists(applicationId)) {
            throw new PushWorksEntityNotFoundException("PushApplication", applicationId);
        }
    }

    protected String injectBaseUrl(String payload, UriInfo uri, String applicationId) {
        String baseUri = uri.getBaseUri().toString();
        baseUri = baseUri.substring(0, baseUri.length() - 1);
        return payload.replaceAll(Pattern.quote("apps/{applicationId}"), Matcher.quoteReplacement("/apps/"+applicationId)).replaceAll(Pattern.quote("{{base_url}}"), Matcher.quoteReplacement(baseUri));
    }

    /**
     * Replaces every literal "{applicationId}" and, unlike injectBaseUrl, adds no leading slash.
     */
    protected String injectAppIDUrl(String payload,String applicationId) {
        return payload.replaceAll(Pattern.quote("{applicationId}"), Matcher.quoteReplacement(applicationId));
    }

    /**
     * Logs the failure and returns the exception rather than throwing it, so the caller writes
     * "throw newBadRequestException(...)".
     */
    protected PushWorksBadRequestException newBadRequestException(String sourceMethod, String name) {
        logger.error(sourceMethod, "logger.invalidRequest", name);
        return new PushWorksBadRequestException("logger.invalidRequest", name);
    }

    protected PushWorksBadRequestException newBadRequestException(String sourceMethod, String name, Exception e) {
        logger.error(e, sourceMethod, "logger.invalidRequest", name);
        return new PushWorksBadRequestException("logger.invalidRequest", name);
    }

    protected PushWorksBadRequestException newInvalidJsonException(String sourceMethod, Exception e) {
        logger.error(e, sourceMethod, "logger.invalidJson");
        return new PushWorksBadRequestException("logger.invalidJson", null);
    }

    /**
     * A PushWorksException is returned unchanged after logging; any other exception is wrapped
     * with its message.
     */
    protected PushWorksException newPushWorksException(String sourceMethod, Exception e) {
        logger.error(e, sourceMethod, "logger.resourceAPIFailed", e.getMessage());
        if (e instanceof PushWorksException)
            return (PushWorksException) e;
        return new PushWorksException("logger.resourceAPIFailed", new Object[] { e.getMessage() });
    }

    /**
     * An empty environmentId falls back to the application id joined to the platform's
     * environment, e.g. "myApp" and "X" give "myApp-X".
     */
    protected String getEnvironmentId(String applicationId, String environmentId, Platform platform) {
        if (Utils.isStringEmpty(environmentId)) {
            StringBuilder environmentIdBuilder = new StringBuilder();
            environmentIdBuilder.append(applicationId);
            environmentIdBuilder.append("-");
            environmentIdBuilder.append(platform.getEnvironment());
            return environmentIdBuilder.toString();
        }
        return environmentId;
    }

    /**
     * Unlike verifyIfApplicationExists, this checks an application object that is already loaded,
     * and it needs no pushService call.
     */
    protected void verifyApplication(PushApplication application, String applicationId) {
        if (application == null) {
            throw new PushWorksEntityNotFoundException("PushApplication", applicationId);
        }
    }

    /**
     * Example: path "/apps/a/tags", offset 20, size 10 gives
     * "{{base_url}}/apps/a/tags?offset=20&size=10".
     */
    private String prepareResourceURL(String path, int offset, int size, boolean expandUrl) {

        StringBuilder linkBuilder = new StringBuilder("{{base_url}}" + path);
        linkBuilder = linkBuilder.append("?offset=").append(offset).append("&size=").append(size);

        if (expandUrl) {
            linkBuilder = linkBuilder.append("&expand=true");
        }

        return linkBuilder.toString();

    }

    /**
     * count is the total number of matches, inputSize is the requested page length, and pageSize
     * is passed unchanged into PageInformation; a zero count yields no links.
     */
    protected PageInformation preparePageInfo(String path, long count, int offset, int inputSize, int pageSize,
            boolean expandUrl) {

        String nextLink = null;
        String prevLink = null;

        if (count > 0) {
            if (inputSize > 0) {
                // A next link appears only if items remain after this page: offset 20, size 10,
                // count 35 gives offset 30 and size 10, while count 30 gives none.
                if ((offset + inputSize) < count) {
                    int nextOffset = offset + inputSize;
                    nextLink = prepareResourceURL(path, nextOffset, inputSize, expandUrl);
                }

                if (offset > 0) {

                    // The previous page is clamped at zero so it stops where the current page
                    // begins: offset 5, size 10 gives offset 0 and size 5; offset 20 gives offset
                    // 10 and size 10.
                    if ((offset - inputSize) <= 0) {
                        prevLink = prepareResourceURL(path, 0, offset, expandUrl);
                    } else {
                        prevLink = prepareResourceURL(path, offset - inputSize, inputSize, expandUrl);
                    }
                }

            } else if (offset > 0 && (inputSize == 0)) {
                // A size of zero with a positive offset gives one previous link covering every
                // item before the offset; a negative size gives no links at all.
                prevLink = prepareResourceURL(path, 0, offset, expandUrl);
            }
        }

        PageInformation pagingInfo = new PageInformation(count, pageSize, prevLink, nextLink);
        return pagingInfo;
    }

    /**
     * Each filter becomes "&filter=value" and spaces become %20; no other character is encoded. An
     * empty list gives an empty suffix, and a null pageInfo is ignored.
     */
    protected void addFiltersToPageInfo(PageInformation pageInfo, List<String> filterString) {
        final String AND = "&";
        final String EQUAL_TO = "=";
        if (pageInfo == null)
            return;

        String filter = null;
        if (filterString != null) {
            Iterator<String> i = filterString.iterator();
            StringBuilder filterBuilder = new StringBuilder();
            while (i.hasNext()) {
                String val = i.next();
                filterBuilder = filterBuilder.append(AND).append("filter").append(EQUAL_TO).append(val);
            }
            filter = filterBuilder.toString();
            filter = filter.replace(" ", "%20");
        }

        if (pageInfo.getPrevious() != null) {
            String previous = pageInfo.getPrevious();
            if (filter != null) {
                previous = previous + filter;
            }
            pageInfo.setPrevious(previous);
        }

        if (pageInfo.getNext() != null) {
            String next = pageInfo.getNext();
            if (filter != null) {
                next = next + filter;
            }
            pageInfo.setNext(next);
        }
    }

    /**
     * With no environment header the application id is returned alone; otherwise the version
     * defaults to "1.0", e.g. "app1-dev-1.0".
     */
    protected String buildEnvironmentId(String applicationId, HttpHeaders httpHeaders) {
        String environment = getHeaderParam(httpHeaders, "mfpEnvironmentName");
        if (environment == null) { return applicationId; }
        String version = getHeaderParam(httpHeaders, "mfpEnvironmentVersion");
        if (version == null) {
            version = "1.0";
        }
        return applicationId + "-" + environment + "-" + version;
    }

    /**
     * Returns only the first value of the header, or null when the headers are null or the header
     * is missing or empty.
     */
    private String getHeaderParam(HttpHeaders httpHeaders, String paramKey) {
        if (httpHeaders == null) { return null; }
        List<String> requestParams = httpHeaders.getRequestHeader(paramKey);
        if (requestParams == null || requestParams.size() == 0) { return null; }
        return requestParams.get(0);
    }
}
