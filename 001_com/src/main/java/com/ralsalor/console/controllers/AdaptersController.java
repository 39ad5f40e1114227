/*
 * Exposes adapter management as REST operations under /adapters: listing, fetching one by name,
 * deleting, exporting an archive and uploading new archives, with JSON as the default response
 * type. Each method looks up its AdapterManager or DeployService bean from the bean factory at
 * call time rather than holding a reference. Uploads go through ResourceDeployer, which writes
 * each part to a temporary file and deploys it, and the accumulated Status is returned as JSON
 * text. Missing adapters surface as HTTP 404 responses in both the get and export paths.
 */
package com.ralsalor.console.controllers;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.status.Status;
import com.ralsalor.console.application.ResourceDeployer;
import com.ralsalor.console.models.AdapterModel;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.services.api.AdapterManager;
import com.ralsalor.integration.services.api.DeployService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.jboss.resteasy.annotations.cache.Cache;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartInput;
import org.jboss.resteasy.spi.NoLogWebApplicationException;
import org.jboss.resteasy.spi.NotFoundException;

@Path("/adapters")
@Produces({ MediaType.APPLICATION_JSON + "; charset=utf-8" })
public class AdaptersController {

    private static final RalsalorServerLogger logger = new RalsalorServerLogger(AdaptersController.class, RalsalorLogger.MessagesBundles.CORE);

    @GET
    @Path("all")
    public List<AdapterModel> getAdapters() {
        List<Adapter> adapterList = getAdapterManager().getAllAdapters();

        ArrayList<AdapterModel> adapterModelList = new ArrayList<AdapterModel>();
        for (Adapter adapter : adapterList) {
            adapterModelList.add(new AdapterModel(adapter));
        }

        // Orders by lower-cased name so case does not affect placement, e.g. "beta" and "Alpha"
        // come out as Alpha, beta; every adapter name must be non-null for the comparison to work.
        Collections.sort(adapterModelList, new Comparator<AdapterModel>() {
			@Override
            public int compare(AdapterModel o1, AdapterModel o2) {
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }
        });
        
        return adapterModelList;
    }

    // A fresh bean lookup on every call; the controller keeps no state of its own.
    private AdapterManager getAdapterManager() {
		return (AdapterManager) RssBrokerUtils.getBeanFactory().getBean("adapterManager");
	}

	@GET
    @Path("get/{adapterName}")
    public AdapterModel getAdapter(@PathParam("adapterName") String adapterName) {
        Adapter adapter = getAdapterManager().getAdapter(adapterName);
        // An unknown name becomes a 404 with a plain-text body, and this debug line is the only
        // log entry written for the miss.
        if (adapter == null) {
        	logger.debug("getAdapter", "'" + adapterName + "' adapter not found");
            throw new NoLogWebApplicationException(Response.status(Response.Status.NOT_FOUND).type(MediaType.TEXT_PLAIN + ";charset=utf-8")
                    .entity("'" + adapterName + "' adapter not found").build());
        }
        return new AdapterModel(adapter);
    }
    
    
	// Removal is left entirely to the deploy service; the method returns no body.
	@POST
	@Path("delete/{adapterName}")
	public void deleteAdapter(@PathParam("adapterName") String adapterName) {

		// get deploy service
		DeployService deployService = (DeployService) RssBrokerUtils.getBeanFactory().getBean("deployService");
		// delete adapter
		deployService.deleteAdapter(adapterName);
	}    


	@GET
	@Path("export/{adapterName}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@Cache
    public StreamingOutput exportAdapter(@PathParam("adapterName") final String adapterName, @Context HttpServletResponse response) {
		// Only a FileNotFoundException raised while opening the archive is mapped to 404; failures
		// during streaming happen after this method has already returned.
		try {
			// get deploy service
			DeployService deployService = (DeployService) RssBrokerUtils.getBeanFactory().getBean("deployService");
			// get adapter data as stream
			final InputStream in = deployService.getAdapterArchive(adapterName);
			// The header goes straight onto the servlet response, naming the download after the
			// adapter, e.g. "Foo" gives Foo.adapter.
			response.setHeader("Content-Disposition", "attachment;filename=" + adapterName + ".adapter");
			return new StreamingOutput() {
				@Override
				public void write(OutputStream output) throws IOException, WebApplicationException {
					// Closing in finally releases the archive stream even if copying to the client
					// fails midway.
					try {
						IOUtils.copy(in, output);
					} finally {
						IOUtils.closeQuietly(in);
					}
				}
			};
		} catch (FileNotFoundException fnfe) {
			// adapter was not found
			logger.error(fnfe,"exportAdapter", "logger.logFileNotFound", adapterName);
			// throw new error
			throw new NotFoundException("File for adapter '" + adapterName + "' not found.");
		}
    } 

	@POST
	@Path("upload")
	@Consumes({ MediaType.MULTIPART_FORM_DATA })
	@Produces({ MediaType.TEXT_HTML + "; charset=utf-8" })
	public String uploadAdapter(MultipartInput input, @HeaderParam("AdapterFolderPath") String adapterFolderPath) {

		// All parts share this one Status, which starts as success and gains entries from the
		// deploy service or from a failure.
		Status status = Status.createStatus(Status.Severity.SUCCESS);
		// is there an error?
		Exception responseError = null;

		// The first part that throws stops the loop, so later parts are not deployed; the
		// exception is added to the status instead of propagating, and the status is still
		// returned.
		try {
			// iterate over all input parts
			for (InputPart inputPart : input.getParts()) {
				// try to deploy adapter
				ResourceDeployer.deployAdapter(inputPart, status, adapterFolderPath);
			}
		} catch (Exception e) {
			// add to status array
			status.add(Status.createStatus(e));
			// save the error
			responseError = e;
		}
		// Returned as a JSON string although the declared response type is text/html.
		return status.toJSON();
	}     
	   
    

}
