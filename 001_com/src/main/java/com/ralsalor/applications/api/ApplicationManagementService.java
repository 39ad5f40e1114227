package com.ralsalor.applications.api;

import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.applications.bean.RalsalorApplicationRuntime;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.ApplicationEnvironmentAccessRule;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.type.AuthenticityCheckRule;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.common.type.RalsalorApplication;

import java.util.Collection;

/**
 * Service API for performing CRUD (Create, Read, Update, Delete)
 * operations on Ralsalor applications.
 */
public interface ApplicationManagementService {
    /**
     * The bean's ID.
     */
    String BEAN_ID = "applicationManagementService";
    
    /**
     * @param application The Ralsalor application to deploy.
     */
    StatusMessage deployApplication(RalsalorApplication application);
    
    /**
     * @param environmentId ID of the Ralsalor application environment to undeploy.
     */
    StatusMessage undeployApplicationEnvironment(ApplicationEnvironmentId environmentId);
    
    /**
     * Returns every deployed application as a runtime bean. Use getApplication to look one up by
     * project name.
     */
    Collection<RalsalorApplicationRuntime> getApplications();

    /**
     * @param projectName name of the project
     */
    RalsalorApplicationRuntime getApplication(String projectName);

    /**
     * @param applicationEnvId ID of the Ralsalor application environment to retrieve.
     */
    RalsalorApplicationEnvironmentRuntime getApplicationEnvironment(ApplicationEnvironmentId applicationEnvId);

    /**
     * @param projectName Name of the Ralsalor application to delete.
     */
    StatusMessage deleteApplication(String projectName);

    /**
     * @param applicationEnvId ID of the Ralsalor application environment the new authenticity check rule will be set to.
     * @param authenticityCheckRule The new authenticity check rule.
     */
    StatusMessage setApplicationAuthenticityCheckRule(ApplicationEnvironmentId applicationEnvId, AuthenticityCheckRule authenticityCheckRule);
    
    /**
     * @param applicationEnvId ID of the Ralsalor application environment the new access rule will be set to.
     * @param applicationAccessRule The new access rule.
     */
    StatusMessage setApplicationAccessRule(ApplicationEnvironmentId applicationEnvId, ApplicationEnvironmentAccessRule applicationAccessRule);
    
    /**
     * @param ralsalorApplicationRuntime The updated ralsalor application.
     */
    StatusMessage updateApplication(RalsalorApplicationRuntime ralsalorApplicationRuntime);
    
    /**
     * Paired by name with test2PCset, and returns its value as a String.
     */
    String test2PCget();
    
    /**
     * Takes a value plus flags for JPA, JTA and implicit transactions, and transaction details.
     * Like the other mutating calls here, it reports its outcome through the returned
     * StatusMessage.
     */
    StatusMessage test2PCset(String value, boolean useJpa, boolean useJta, boolean useImplicitTrans, TransactionDetails transDetails);
    
    /**
     * @param ralsalorApplicationEnvironmentRuntime The application environment to replace.
     */
    StatusMessage replaceApplicationEnvironment(RalsalorApplicationEnvironmentRuntime ralsalorApplicationEnvironmentRuntime);
}
