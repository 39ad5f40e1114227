/*
 * Saves an uploaded multipart part to a temporary zip file and hands it to either the widget
 * service (applications) or the deploy service (adapters), recording the outcome in a
 * caller-supplied Status. Both public entry points funnel into one static synchronized method, so
 * only one deployment from this class runs at a time in the JVM. The temporary file lives only for
 * the duration of the call: it is deleted whether deployment succeeds or throws. Parts that are
 * not a zip or byte stream are skipped.
 */
package com.ralsalor.console.application;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.status.Status;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.Services;
import com.ralsalor.gadgets.bean.GadgetApplication;
import com.ralsalor.integration.services.api.DeployService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;

public class ResourceDeployer {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(ResourceDeployer.class, RalsalorLogger.MessagesBundles.CORE);
	/**
	 * Status key under which a deployed application's name is reported.
	 */
	private static final String APPLICATION_DISPLAY_NAME = "displayName"; //$NON-NLS-1$
	
	/**
	 * The adapter folder path is passed unchanged to the deploy service; it plays no part in
	 * naming the temporary file.
	 */
	public static void deployAdapter(InputPart inputPart, Status status, String adapterFolderPath) throws IOException {
        deploy(inputPart, false, status, adapterFolderPath);
    }

    public static void deployApplication(InputPart inputPart, Status status) throws IOException {
        deploy(inputPart, true, status, null);
    }

    /**
     * Exceptions from writing the file or from the services propagate to the caller, but only
     * after the temporary file has been removed.
     */
    private static synchronized void deploy(InputPart inputPart, boolean isApplication, Status status, String adapterFolderPath) throws IOException {

        // prefix of the temp file name
        String prefix;
        if (isApplication) {
            prefix = "wlapp"; //$NON-NLS-1$
        } else {
            prefix = "adapter"; //$NON-NLS-1$
        }

        MultivaluedMap<String, String> parameterMap = inputPart.getHeaders();
        // The part must carry a Content-Type header; only its first value is checked.
        String contentType = parameterMap.get("Content-Type").get(0); //$NON-NLS-1$
        // Substring matching accepts application/octet-stream through "stream"; any other type,
        // such as text/plain, makes this method return without writing a file or adding a status
        // entry.
        if (contentType.contains("stream") //$NON-NLS-1$
                        || contentType.contains("x-zip-compressed") //$NON-NLS-1$
                        || contentType.contains("application/zip")) { //$NON-NLS-1$
            
            logUploadRequest(inputPart);

            // get the data as stream
            InputStream inputStream = inputPart.getBody(InputStream.class, null);
            // copy file to temp file
            File deployableResource = File.createTempFile(prefix + "-", ".zip"); //$NON-NLS-1$ //$NON-NLS-2$
            try {
            // open a new file output stream
            FileOutputStream outputStream = null;
            // The nested try closes both streams before the services read the file, so the whole
            // upload is on disk when deployment starts.
            try {
                outputStream = new FileOutputStream(deployableResource);
                // copy inputStream to outputStream
                IOUtils.copy(inputStream, outputStream);
                outputStream.flush();
            } finally {
                // close streams
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(outputStream);
            }

            // deploy application / adapter
            if (isApplication) {
                List<GadgetApplication> gadgetApplications = Services.getWidgetService().deployApplication(deployableResource, status);
                // A null list adds no status entry; a non-empty list reports only the first
                // application's unique name, and an empty list reports the literal "[]".
                if (gadgetApplications != null) {
                    if (gadgetApplications.size() > 0) {
                        status.add(Status.createStatus(Status.Severity.SUCCESS, APPLICATION_DISPLAY_NAME, gadgetApplications.iterator().next().getGadget().getUniqueName()));
                    } else {
                        status.add(Status.createStatus(Status.Severity.SUCCESS, APPLICATION_DISPLAY_NAME, "[]" + ""));
                    }
                }
            } else {
                // get deploy service
                DeployService deployService = (DeployService) RssBrokerUtils.getBeanFactory().getBean("deployService");
                // deploy adapter
                deployService.deployAdapter(deployableResource, status, adapterFolderPath);
            }

            } finally {
                FileUtils.deleteQuietly(deployableResource);
            }
        }
    }
    
    
    /**
     * Log the name of the received file being deployed.
     */
    private static void logUploadRequest(InputPart inputPart) {
        MultivaluedMap<String, String> headers = inputPart.getHeaders();
        List<String> disposistionHeader = headers.get("Content-Disposition");
        
        // Only the first Content-Disposition value is examined, and nothing is logged when the
        // header or a quoted filename is absent.
        if (disposistionHeader != null && disposistionHeader.size() > 0) {
          // The reluctant group stops at the first closing quote: for form-data; name="file";
          // filename="app.zip" it captures app.zip.
          Pattern p = Pattern.compile("filename=\"(.*?)\""); 
          Matcher m = p.matcher(disposistionHeader.get(0)); 
          if (m.find()) {
            String filename = m.group(1);
            logger.debug("logUploadRequest", "Received request to deploy file '" + filename + "'");
          }
        }
    }
    
}
