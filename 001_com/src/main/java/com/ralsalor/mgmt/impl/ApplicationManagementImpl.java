/*
 * Serves application queries and changes to management callers, backed by the application
 * management service. Most calls first run the runtime transaction handler's sync check; the
 * test2PC methods and the password resolver skip it. Queries pass true to that check and changes
 * pass false. Changes wrap the service's StatusMessage with the transaction details and this
 * node's information in an OperationResult. Runtime-information queries copy service objects into
 * transport models through a shared private builder, which repeats the sync check.
 */
package com.ralsalor.mgmt.impl;

import com.ralsalor.applications.api.ApplicationManagementService;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.applications.bean.RalsalorApplicationRuntime;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.server.jmx.api.ApplicationManagement;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.ApplicationEnvironmentAccessRule;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.type.AuthenticityCheckRule;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.type.NodeInformation;
import com.ralsalor.common.type.OperationResult;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.common.type.RalsalorApplication;
import com.ralsalor.common.type.RalsalorApplicationEnvironmentRuntimeInformationModel;
import com.ralsalor.common.type.RalsalorApplicationRuntimeInformationModel;
import com.ralsalor.core.Messages;
import com.ralsalor.core.jmx.NodeInfoBean;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.twopc.runtime.RuntimeTransactionHandler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class ApplicationManagementImpl implements ApplicationManagement {

    /**
     * Only logs a debug entry; the instance fields below are initialized before this body runs, so
     * the bean lookups have already happened by then.
     */
    public ApplicationManagementImpl() {
        logger.debug("ProjectManagementMXBeanImpl", "ProjectManagementMXBeanImpl"); 
    }

    /**
     * Static, so it exists before any instance's constructor body uses it.
     */
    private static final RalsalorServerLogger logger = new RalsalorServerLogger(ApplicationManagementImpl.class, RalsalorLogger.MessagesBundles.CORE); 

    private final NodeInformation nodeInformation =
        ((NodeInfoBean) RssBrokerUtils.getBeanFactory().getBean("nodeInfo")).getNodeInformation();
    
    private final ApplicationManagementService applicationManagementService =
            (ApplicationManagementService) RssBrokerUtils.getBeanFactory().getBean("applicationManagementService");
    
    private final RuntimeTransactionHandler transactionHandler =
            (RuntimeTransactionHandler) RssBrokerUtils.getBeanFactory().getBean("runtimeTransactionHandler");
    
    @Override
    public RalsalorApplication[] getApplications() throws IOException{
    
        transactionHandler.ensureSyncStatusIsOk(true, "Cannot return application information from the runtime");
        
    	Collection<RalsalorApplicationRuntime> allapps = applicationManagementService.getApplications();
    	
    	int length = allapps.size();
       // convert to a modifiable collection
        ArrayList<RalsalorApplication> models = new ArrayList<RalsalorApplication>(length);
        
        // Each runtime is added as is, since it already serves as a RalsalorApplication.
        for (RalsalorApplicationRuntime application : allapps) {
            try {
                models.add(application);
            } catch (Exception e) {
                logger.warnNoExternalization("getApplications", e.getMessage());
            }
        }
        logger.debug("getApplication", "found " + length + "apps. sorting...");
        // Sorts by lower-cased name so ordering ignores case: names "beta" and "Alpha" come out as
        // "Alpha", "beta". An application with a null name would make the comparison throw.
        Collections.sort(models, new Comparator<RalsalorApplication>(){
            @Override
            public int compare(RalsalorApplication o1, RalsalorApplication o2) {
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }
        });

        // The result array is sized from the service collection's count, and toArray fills it in
        // sorted order.
        RalsalorApplication[] result = new RalsalorApplication[length];
        models.toArray(result);
        return result; 
    }

    @Override
    public RalsalorApplication getApplication(String applicationName) throws IOException {
        transactionHandler.ensureSyncStatusIsOk(true, "Cannot return application information from the runtime");
        return applicationManagementService.getApplication(applicationName);    
    }
    
    
    @Override
    public OperationResult deleteApplication(String applicationName, TransactionDetails txDetails) {
        transactionHandler.ensureSyncStatusIsOk(false, "Cannot delete application from runtime");
        StatusMessage sm = applicationManagementService.deleteApplication(applicationName);
        return new OperationResult(sm, txDetails, nodeInformation);
    }

    @Override
    public OperationResult deployApplication(RalsalorApplication application, TransactionDetails txDetails) {
        transactionHandler.ensureSyncStatusIsOk(false, "Cannot deploy application to runtime");
        
        StatusMessage sm = applicationManagementService.deployApplication(application);
        return new OperationResult(sm, txDetails, nodeInformation);
    }
    
    @Override
    public OperationResult setAccessRule(ApplicationEnvironmentId appId, ApplicationEnvironmentAccessRule accessRule, TransactionDetails txDetails) {
        transactionHandler.ensureSyncStatusIsOk(false, "Cannot set application access rule in runtime");
        
        StatusMessage sm = applicationManagementService.setApplicationAccessRule(appId, accessRule);
        return new OperationResult(sm, txDetails, nodeInformation);
    }

    @Override
    public OperationResult setAuthenticityCheckRule(ApplicationEnvironmentId appId, AuthenticityCheckRule authRule,
                                                    TransactionDetails txDetails) {
        transactionHandler.ensureSyncStatusIsOk(false, "Cannot set application authenticity check rule in runtime");
        
        StatusMessage sm = applicationManagementService.setApplicationAuthenticityCheckRule(appId, authRule);
        return new OperationResult(sm, txDetails, nodeInformation);
    }

    @Override
    public OperationResult deleteApplicationEnvironment(ApplicationEnvironmentId appId, TransactionDetails txDetails) {
        transactionHandler.ensureSyncStatusIsOk(false, "Cannot delete application environment from runtime");
        
        StatusMessage sm = applicationManagementService.undeployApplicationEnvironment(appId);
        return new OperationResult(sm, txDetails, nodeInformation);
    }

    @Override
    public String getPublishUrl(ApplicationEnvironmentId appId) throws IOException {
        
        transactionHandler.ensureSyncStatusIsOk(true, "Cannot return publish url from runtime");

        // Only embedded and mobile web app environments have a publish URL; any other environment
        // gives null.
        Environment env = appId.getEnvironment();
        if (env != Environment.EMBEDDED && env != Environment.MOBILEWEBAPP) {
            return null;
        }
        // construct the URL the customer should publish this env to
        try {
            // The empty third argument leaves a trailing slash: an application named "shop" whose
            // environment id formats as "e1" gives "www/shop/e1/".
            String path = MessageFormat.format("www/{0}/{1}/{2}", appId.getName(), appId.getEnvironment().getId(), "");
            // The path is appended to the gadget services URL with no separator added, so that
            // value must end with its own separator. A malformed result is reported as an
            // IOException carrying a fixed message.
            URL url =  new URL(GadgetUtils.getProps().getGadgetServicesURL() + path);
            return url.toExternalForm();
        } catch (MalformedURLException e) {
            throw new IOException("Failed constructing URL.");
        }

    }

    @Override
    public RalsalorApplicationRuntimeInformationModel[] getApplicationsRuntimeInformation() throws IOException {

        transactionHandler.ensureSyncStatusIsOk(true, "Cannot return applications runtime information");
        
        Collection<RalsalorApplicationRuntime> appsRuntime = applicationManagementService.getApplications();
        // The array is sized from the collection and filled in its iteration order, one model per
        // application; an empty collection yields an empty array.
        RalsalorApplicationRuntimeInformationModel[] appsInfoModel = new RalsalorApplicationRuntimeInformationModel[appsRuntime.size()];
        int index = 0;
        for (RalsalorApplicationRuntime appRuntime : appsRuntime) {
            appsInfoModel[index] = getRalsalorApplicationRuntimeInformationModel(appRuntime);
            index++;
        }
        
        return appsInfoModel;
    }

    @Override
    public RalsalorApplicationRuntimeInformationModel getApplicationRuntimeInformation(String name) throws IOException {

        transactionHandler.ensureSyncStatusIsOk(true, "Cannot return application runtime information");
        
        RalsalorApplicationRuntime app = applicationManagementService.getApplication(name);
        // An unknown name is logged and then raised as IllegalArgumentException carrying the same
        // formatted message, whereas getApplication returns whatever the service gives.
        if (app == null) {
            logger.error("getApplicationRuntimeInformation", Messages.logger.applicationNotFound, name);
            throw new IllegalArgumentException(logger.getFormatter().format(Messages.logger.applicationNotFound, name));
        }
            
        RalsalorApplicationRuntimeInformationModel appInfoModel = getRalsalorApplicationRuntimeInformationModel(app);
        
        return appInfoModel;
       
    }
    
    /**
     * Copies an application runtime into a transport model. The model holds the name plus one
     * environment model per environment runtime, carrying its id, authenticity and remote-disable
     * flags, both realms and the publish URL. The environment collection is read twice, once for
     * the array size and once to fill it, so it must not change in between.
     */
    private RalsalorApplicationRuntimeInformationModel getRalsalorApplicationRuntimeInformationModel(RalsalorApplicationRuntime appRuntime) {
        
        transactionHandler.ensureSyncStatusIsOk(true, "Cannot return applications runtime information model");
        
        RalsalorApplicationRuntimeInformationModel appInfoModel = new RalsalorApplicationRuntimeInformationModel();
        appInfoModel.setApplicationName(appRuntime.getName());
        RalsalorApplicationEnvironmentRuntimeInformationModel[] envInfoModels = new RalsalorApplicationEnvironmentRuntimeInformationModel[appRuntime.getEnvironmentRuntimes().size()];
        int index = 0;
        for (RalsalorApplicationEnvironmentRuntime envRuntime : appRuntime.getEnvironmentRuntimes()) {
            RalsalorApplicationEnvironmentRuntimeInformationModel envInfoModel = new RalsalorApplicationEnvironmentRuntimeInformationModel();
            envInfoModel.setEnvironmentId(envRuntime.getId());
            envInfoModel.setSupportsAuthenticity(envRuntime.isSupportsAuthenticity());
            envInfoModel.setDeviceProvisioningRealm(envRuntime.getDeviceProvisioningRealm());
            envInfoModel.setUserAuthenticationRealm(envRuntime.getUserAuthenticationRealm());
            envInfoModel.setSupportRemoteDisable(envRuntime.isSupportsRemoteDisable());
            
            envInfoModel.setPublishUrl(envRuntime.getPublishUrl());
            
            envInfoModels[index] = envInfoModel;
            index++;
        }
        appInfoModel.setEnvironments(envInfoModels);
        return appInfoModel;
    }

    @Override
    public OperationResult test2PCset(String value, boolean failOnlyDbMaster, boolean failPrepare, boolean failCommit, boolean failOOS, TransactionDetails txDetails) {
        // Forwards straight to the service with no sync check. The transaction details are passed
        // into the service call and also wrapped into the result.
        StatusMessage sm = applicationManagementService.test2PCset(value, failOnlyDbMaster, failPrepare, failCommit, txDetails);
        return new OperationResult(sm, txDetails, nodeInformation);
    }

    @Override
    public String test2PCget() {
        return applicationManagementService.test2PCget();
    }

    @Override
    public String getResolvedIosPassword(String password) throws IOException {
        // Only a value that is wholly of the form ${key} is resolved: "${ios.pw}" loses its first
        // two and last characters, giving key "ios.pw", and that configuration property replaces
        // it. Any other value, including one that merely contains such a reference, comes back
        // unchanged.
        if (password.matches("\\$\\{.*\\}")) {
            String key = password.substring(2, password.length()-1);
            password = RalsalorConfiguration.getInstance().getStringProperty(key);
        }
        return password;
    }
}
