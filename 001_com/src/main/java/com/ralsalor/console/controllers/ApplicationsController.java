package com.ralsalor.console.controllers;

import au.com.bytecode.opencsv.CSVReader;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.http.UnicodeReader;
import com.ralsalor.applications.resources.ApplicationThumbnailResource;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.status.Status;
import com.ralsalor.common.type.Environment;
import com.ralsalor.console.application.ResourceDeployer;
import com.ralsalor.core.util.Services;
import com.ralsalor.console.models.ApplicationModel;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.gadgets.EnvironmentNotSupportedException;
import com.ralsalor.gadgets.GadgetDeployException;
import com.ralsalor.gadgets.bean.AppVersionAccessAction;
import com.ralsalor.gadgets.bean.AppVersionAccessData;
import com.ralsalor.gadgets.bean.Gadget;
import com.ralsalor.gadgets.bean.GadgetApplication;
import com.ralsalor.gadgets.resource.ApplicationBinaryResource;
import com.ralsalor.gadgets.resource.WebResource;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.annotations.cache.Cache;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartInput;
import org.jboss.resteasy.spi.BadRequestException;
import org.jboss.resteasy.spi.InternalServerErrorException;
import org.jboss.resteasy.spi.NotFoundException;

@Path("applications")
@Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
public class ApplicationsController {
	
	private static final String LOGGER_NULL_IS_INVALIDE_LOCK_PARAMETER = "logger.nullIsInvalideLockParameter";
	private static final String LOGGER_ACTION_NOT_FOUND = "logger.actionNotFound";
	private static final String RULE_NOT_FOUND = "logger.ruleNotFound";
	private static final String LOGGER_PARSE_FAILURE = "logger.invalidJSON";
	private static final String LOGGER_INVALID_LOCALE = "logger.invalidLocale";
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(ApplicationsController.class, RalsalorLogger.MessagesBundles.CORE);

	/**
	 * This function returns a list of ApplicationModels, sorted by name.<br>
	 * 
	 * @return the models built from getWidgetService().getAllGadgets().
	 */
	@GET
	@Path("all")
	public List<ApplicationModel> getApplications() {
		Collection<Gadget> allApplications = Services.getWidgetService().getAllGadgets();
		ArrayList<ApplicationModel> models = new ArrayList<ApplicationModel>();
		for (Gadget application : allApplications) {
			try {
				models.add(new ApplicationModel(application));
			} catch (Exception e) {
				logger.warnNoExternalization("getApplications", e.getMessage());
			}
		}
		Collections.sort(models, new Comparator<ApplicationModel>() {
			@Override
			public int compare(ApplicationModel o1, ApplicationModel o2) {
				return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
			}
		});
		return models;
	}
	
	/**
	 * This function returns an application model according to the given applicationName.<br>
	 * 
	 * @return the model of getWidgetService().getGadget(applicationName).
	 */
	@GET
	@Path("get/{applicationName}")
	public ApplicationModel getApplication(@PathParam("applicationName") String applicationName) {
		Gadget application = Services.getWidgetService().getGadget(applicationName);
		return new ApplicationModel(application);
	}
	
	/**
	 * This function deletes an application.<br>
	 * This function is using: getWidgetService().deleteGadget(applicationName).
	 */
	@POST
	@Path("delete/{applicationName}")
	public void deleteApplication(@PathParam("applicationName") String applicationName) {
		Services.getWidgetService().deleteGadget(applicationName);
	}
	
	/**
	 * This function returns the application's thumbnail, according to a given application name.<br>
	 * 
	 * @return ApplicationThumbnailResource.getFile()
	 */
	@GET
	@Path("thumbnail/{applicationName}")
	@Produces("image/png; charset=utf-8")
	@Cache
	public File getApplicationThumbnail(@PathParam("applicationName") String applicationName){
		if (!isSingleNameComponent(applicationName)) {
			throw new NotFoundException("Application thumbnail not found.");
		}
		ApplicationThumbnailResource thumbnail = new ApplicationThumbnailResource(applicationName);
		return thumbnail.getFile();
	}
	
	/**
	 * This function uploads an application and fills the status according to the operation result.<br>
	 * This function is using: ResourceDeployer.deployApplication(inputPart, status).<br>
	 * 
	 * @return status.toJSON(), status is the filled status object.
	 */
	@POST
	@Path("upload")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.TEXT_HTML + "; charset=utf-8")
	public String uploadApplication(final MultipartInput input){
		Status status = Status.createStatus(Status.Severity.SUCCESS);
		Exception responseError = null;
		try {
			for (InputPart inputPart : input.getParts()) {
				ResourceDeployer.deployApplication(inputPart, status);
			}
		} catch (GadgetDeployException e) {
			status.add(e.getStatus());		
			responseError = e;
		} catch (Exception e) {
			status.add(Status.createStatus(e));
			responseError = e;
		}
		return status.toJSON();
	}
	
	/**
	 * This function set an access rule for an application version. 
	 * in case the action is "delete", it deletes the rule.<br>
	 * This function is using: GadgetUtils.getAppVersionAccessService()
	 * .getAppVersionAccessData(app).<br>
	 * 
	 */
	@POST
	@Path("setAccessRule/{gadgetAppId}")
	public String setApplicationVersionAccessRule(@PathParam("gadgetAppId") final Long gadgetAppId,
		@FormParam("action") final String action,
		@FormParam("message") final String message,
		@FormParam("downloadLink") final String downloadLink,
		@FormParam("multiLanguageMessagesJSON") String multiLanguageMessagesJSON) {
		
		String currentLocale = null;
		JSONArray messages = null;
		try {
			messages = JSONArray.parse(multiLanguageMessagesJSON);
			/* validate each entry's locale and set its language name from it */
			for (Iterator<?> i = messages.iterator(); i.hasNext();) {
				JSONObject entry = (JSONObject)i.next();
				currentLocale = (String)entry.get("locale");
				Locale locale = parseLocale(currentLocale);
				entry.put("language", locale.getDisplayLanguage());
			}
		} catch (IOException e) {
			String error = logger.getFormatter().format(LOGGER_PARSE_FAILURE);
			return Status.createStatus(Status.Severity.ERROR,"error", error).toJSON();
		} catch (Exception e) {
			String error = logger.getFormatter().format(LOGGER_INVALID_LOCALE, currentLocale);
			return Status.createStatus(Status.Severity.ERROR,"error", error).toJSON();
		}
		
		final JSONArray finalMessages = messages;
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRES_NEW, new PrivilegedAction<Void>() {
			
			@Override
			public Void run() {
				GadgetApplication app = getGadgetApplicationById(gadgetAppId);
				if (!app.isSupportsRemoteDisable()) {
					logger.warnNoExternalization("setApplicationVersionAccessRule", app.getDeploymentData().getApplicationId()
							+ " doesn't check for remote disable in its authentication config xml" + action
							+ " request ignored.");
					return null;
				}
				
				AppVersionAccessData rule = GadgetUtils.getAppVersionAccessService().getAppVersionAccessData(app);
				AppVersionAccessAction ruleAction;
				if (AppVersionAccessAction.BLOCK.getId().equalsIgnoreCase(action)) {
					ruleAction = AppVersionAccessAction.BLOCK;
				} else if (AppVersionAccessAction.NOTIFY.getId().equalsIgnoreCase(action)) {
					ruleAction = AppVersionAccessAction.NOTIFY;
				} else if ("delete".equalsIgnoreCase(action)) {
					if (rule != null) {
						GadgetUtils.getAppVersionAccessService().deleteAppVersionAccessData(rule);
					} else {
						logger.info("setApplicationVersionAccessRule", RULE_NOT_FOUND);
					}
					return null;
				} else {
					String error = logger.getFormatter().format(LOGGER_ACTION_NOT_FOUND, action);
					logger.error("setApplicationVersionAccessRule", LOGGER_ACTION_NOT_FOUND, action);
					throw new NotFoundException(error);
				}
				
				if (rule == null) {
					rule = new AppVersionAccessData(app.getGadget(), app.getEnvironment(), app.getVersion(),
							message, ruleAction, downloadLink, finalMessages.toString());
				} else {
					rule.setAction(ruleAction);
					rule.setMessage(message);
					rule.setDownloadLink(downloadLink);
					rule.setMultiLanguageMessagesJSON(finalMessages.toString());
					rule.setCreatedTime(new Date());
				}
				GadgetUtils.getAppVersionAccessService().storeAppVersionAccessData(rule);
				return null;
			}
		});
		return Status.createStatus(Status.Severity.SUCCESS).toJSON();
	}
	
	/**
	 * This function sets or removes application authenticity rules.<br>
	 * This function is using: getWidgetService().setApplicationAuthenticityCheckRule(app, action).<br>
	 * This function is using: getGadgetApplicationById(gadgetAppId).
	 */
	@POST
	@Path("setAuthenticityRule/{gadgetAppId}")
	public void setApplicationAuthenticityCheckRule(
			@PathParam("gadgetAppId") Long gadgetAppId,
			@FormParam("action") String action) {
		GadgetApplication app = getGadgetApplicationById(gadgetAppId);
		if (!app.isSupportsAuthenticity()) {
			logger.warnNoExternalization("setApplicationAuthenticityCheckRule", "can't set authenticity for " + app.getDeploymentData().getApplicationId()
					+ " . It doesn't check for authenticity in its authentication config xml.");
			return;
		}
		Services.getWidgetService().setApplicationAuthenticityCheckRule(app, action);
	}
	
	/**
	 * This function sets application version lock
	 * This is done by: Services.getWidgetService().setApplicationVersionLock(app,lock).<br>
	 * This function is using: getGadgetApplicationById(gadgetAppId);
	 */
	@POST
	@Path("setVersionLock/{gadgetAppId}")
	public void setApplicationVersionLock(@PathParam("gadgetAppId") Long gadgetAppId,
			@FormParam("lock") Boolean lock) {
		if (lock == null) {
			String error = logger.getFormatter().format(LOGGER_NULL_IS_INVALIDE_LOCK_PARAMETER);
			logger.error("setApplicationVersionLock", LOGGER_NULL_IS_INVALIDE_LOCK_PARAMETER);
			throw new IllegalArgumentException(error);
		}
		GadgetApplication app = getGadgetApplicationById(gadgetAppId);
		Services.getWidgetService().setApplicationVersionLock(app, lock);
	}
	
	/**
	 * This function delete a gadget application
	 * this is done by: Services.getWidgetService().undeployApplication(app).<br>
	 * This function is using: getGadgetApplicationById(gadgetAppId).
	 */
	@POST
	@Path("deleteGadgetApplication/{gadgetAppId}")
	public void deleteGadgetApplication(
			@PathParam("gadgetAppId") Long gadgetAppId) {
		GadgetApplication app = getGadgetApplicationById(gadgetAppId);
		Services.getWidgetService().undeployApplication(app);
	}
	
	/**
	 * This function returns a URL to publish the application, or null in case of an unsupported environment.
	 * 
	 * @return A URL as String.
	 */
	@GET
	@Path("getPublishUrl/{gadgetAppId}")
	@Produces(MediaType.TEXT_PLAIN + "; charset=utf-8")
	public String getPublishUrl(@PathParam("gadgetAppId") Long gadgetAppId) {
		String url = null;
		GadgetApplication app = getGadgetApplicationById(gadgetAppId);
		Environment env = app.getEnvironment();
		if ((env == Environment.EMBEDDED) || (env == Environment.MOBILEWEBAPP)) {
			try {
				url = new WebResource(app, null).getURL().toExternalForm();
			} catch (MalformedURLException e) {
				throw new InternalServerErrorException("Failed constructing URL.");				
			}
		}
		return url;
	}
	
	/**
	 * This function downloads a binary application as a file.<br>
	 * 
	 * @return The file of ApplicationBinaryResource.
	 */
	@GET
	@Path("getBinaryApp/{gadgetAppId}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@Cache
	public File getBinaryApplication(@PathParam("gadgetAppId") Long gadgetAppId, @Context HttpServletResponse response) {
		GadgetApplication app = getGadgetApplicationById(gadgetAppId);
		ApplicationBinaryResource resource;
		try{
			resource = new ApplicationBinaryResource(app);
		} catch (EnvironmentNotSupportedException e) {
			throw new BadRequestException(e.getMessage());
		}
		File file = resource.getFile();
		response.setHeader("Content-Disposition", "attachment;filename=" + file.getName());
		return file;
	}
		
	/**
	 * This function parses CSV, stores each locale & message as separate entry in a JSON Array.
	 * A row without a locale is returned separately as the default message.
	 */
	@POST
	@Path("parseCSV")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.TEXT_HTML + "; charset=utf-8")
	public String parseCSV(final MultipartInput input){

		final int MAX_LENGTH = 1024*1024;
		StringBuffer receivedData = new StringBuffer();
		JSONArray localesArray = new JSONArray();
		String defaultMessage = null;
		String currentLocale = null;
		
		try {
			for (InputPart inputPart : input.getParts()) {
				if (inputPart.getBodyAsString().length() > MAX_LENGTH) {
					return Status.createStatus(Status.Severity.ERROR,"error", logger.getFormatter().format("logger.CSVFileSizeError")).toJSON();
				}

				// Collect the non-empty lines of the stream
				InputStream is = inputPart.getBody(InputStream.class, null);
				UnicodeReader ur = new UnicodeReader(is, "UTF-8");
				BufferedReader br = new BufferedReader(ur);
				String line;
				while ((line = br.readLine()) != null) {
					if (!line.isEmpty()) {
						receivedData.append(line+"\n");
					}
				}

				// Close streams
				br.close();
				ur.close();
				is.close();
			}

			CSVReader reader = new CSVReader(new StringReader(receivedData.toString()));
			List<?> records = reader.readAll();

			for (Object recordObj : records) {
				String[] record = (String[]) recordObj; 
				if (record[0].length() == 0) { // no locale
					defaultMessage = record[1];
					continue;
				} else {
					currentLocale = record[0];
					// validate that locale is valid
					Locale locale = parseLocale(currentLocale);
					String displayLanguage =  locale.getDisplayLanguage() + " " + locale.getDisplayCountry();
					JSONObject localeJson = new JSONObject();
					localeJson.put("locale", currentLocale);
					localeJson.put("language", displayLanguage.trim());
					localeJson.put("message", record[1]);
					localesArray.add(localeJson);
				}
			}

		} catch (Exception e) {
			return Status.createStatus(Status.Severity.ERROR,"error", logger.getFormatter().format("logger.invalidLocale", currentLocale)).toJSON();
		} 
		
		// encode the JSON array in another JSON structure with the default message if it exists
		JSONObject response = new JSONObject();
		response.put("localeMessages", localesArray);
		if (null != defaultMessage) {response.put("defaultMessage", defaultMessage);}
		return response.toString();
	}

	private static boolean isSingleNameComponent(String name) {
		return name != null && name.length() > 0
				&& !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}

	private Locale parseLocale(String localeString) throws Exception {
		Locale locale = null;
		if (localeString.length()==2) {
			locale = new Locale(localeString); 
			locale.getISO3Language(); //This throws an exception if the iso language is invalid
		} else if (localeString.length()==5) { //language and country
			locale = new Locale(localeString.substring(0,2), localeString.substring(3,5));
			locale.getISO3Language();
			locale.getISO3Country(); //This throws an exception if the iso country is invalid
		} else {
			throw new Exception();
		}
		 
		return locale;
	}
	
	/**
	 * This function fetches a Gadget Application by its id.<br>
	 * This function is using: GadgetUtils.getGadgetDAO().getGadgetApplicationById(gadgetAppId).<br>
	 * 
	 * @return app the gadget application
	 */
	private GadgetApplication getGadgetApplicationById(long gadgetAppId) {
		GadgetApplication app = GadgetUtils.getGadgetDAO().getGadgetApplicationById(gadgetAppId);
		return app;
	}
	
}
