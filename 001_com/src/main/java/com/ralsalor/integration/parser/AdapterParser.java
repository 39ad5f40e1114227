/*
 * Turns the validated adapter model held in adapterTypeWrapper into a runtime Adapter. The parent
 * parseAdapter calls buildAdapter after validation succeeds. It sets the name and metadata and
 * builds the connection manager through a processor class named by the connection policy. It then
 * loads the extractor, post-processor and invoker classes and converts each procedure entry.
 * Optional policy attributes are read by calling getters by name through reflection
 * (extractParameterValue), so a policy type that lacks a getter yields a default instead of
 * failing. Class names read this way are loaded with Class.forName, and failures surface as
 * RuntimeExceptions or AdapterParserExceptions.
 */
package com.ralsalor.integration.parser;

import com.ralsalor.adapters.notp.schema.AdapterType;
import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;
import com.ralsalor.adapters.notp.schema.ConnectionType;
import com.ralsalor.adapters.notp.schema.ConnectivityType;
import com.ralsalor.adapters.notp.schema.JavaScriptProcedure;
import com.ralsalor.adapters.notp.schema.TransformationOptions;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.integration.mapping.Extractor;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.model.ConnectionManager;
import com.ralsalor.integration.model.InvocationPostProcessor;
import com.ralsalor.integration.model.Procedure;
import com.ralsalor.integration.model.ProcedureInvoker;
import com.ralsalor.integration.processors.ConnectionPolicyProcessor;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AdapterParser extends AdapterParserXmlLayer {

    private static final RalsalorServerLogger logger = new RalsalorServerLogger(AdapterParser.class, RalsalorLogger.MessagesBundles.CORE);

    private static final int DEFAULT_CONNECTIONS_PER_NODE = 4;

    /**
     * Requires adapterTypeWrapper to be set already. Checked reflection failures (class not found,
     * instantiation, access) are wrapped in a RuntimeException, while runtime ones pass through
     * unchanged, so the parent's catch stores either kind as the fail reason.
     */
    @Override
    Adapter buildAdapter(long adapterFileDate) {
        try {
            Adapter adapter = new Adapter(adapterFileDate);

            String adapterName = adapterTypeWrapper.getAdaperType().getName();

            ConnectionManager connManager = toConnectionManager(adapterTypeWrapper.getAdaperType());

            adapter.setConnectionManager(connManager);
            connManager.setAdapterName(adapterName);
            adapter.setName(adapterName);
            adapter.setPlatformVersion(adapterTypeWrapper.getAdaperType().getPlatformVersion());
            adapter.setDescription(adapterTypeWrapper.getAdaperType().getDescription());
            String jaxrsApplicationClass = adapterTypeWrapper.getAdaperType().getJAXRSApplicationClass();
            // Only a non-null, non-empty application class marks the adapter as a Java adapter;
            // otherwise both fields keep whatever Adapter starts with.
            if(jaxrsApplicationClass != null && !"".equals(jaxrsApplicationClass)) {
                adapter.setJAXRSApplicationClass(jaxrsApplicationClass);
                adapter.setJavaAdapter(true);
            }

            ConnectivityType connectivity = adapterTypeWrapper.getAdaperType().getConnectivity();

            String extractorClassName = getExtractorClassName(connectivity.getConnectionPolicy());
            // The extractor is optional: a policy with no getExtractorClass getter, or one
            // returning null, leaves the adapter without an extractor class and without an
            // extractor name.
            if(extractorClassName != null) {
                @SuppressWarnings("unchecked")
                Class<Extractor> extractorClass = (Class<Extractor>)Class.forName(extractorClassName);

                adapter.setExtractorClass(extractorClass);
                adapter.setExtractorName(getExtractorName(connectivity.getConnectionPolicy()));
            }

            String postProcessorClassName = getPostProcessorClassName(connectivity);
            @SuppressWarnings("unchecked")
            Class<InvocationPostProcessor> postProcessorClass = (Class<InvocationPostProcessor>)Class.forName(postProcessorClassName);
            // The post-processor class must load and have an accessible no-arg constructor; an
            // instance, not the class, is stored on the adapter.
            adapter.setInvocationPostProcessor(postProcessorClass.newInstance());

            Class<? extends ProcedureInvoker> procedureInvokerClass = getProcedureInvokerClass(connectivity.getConnectionPolicy());
            Class<? extends ProcedureInvoker> eventHandlerInvokerClass = getEventHandlerInvokerClass(connectivity.getConnectionPolicy());

            // Both classes are stored before toProcedureMap runs, which calls
            // adapter.instantiateProcedureInvoker for each procedure. Either may be null when the
            // policy lacks the getter or the class cannot be loaded.
            adapter.setProcedureInvokerClass(procedureInvokerClass);
            adapter.setEventHandlerInvokerClass(eventHandlerInvokerClass);

            // Defaults to true when the policy type has no isSupportsConnectAsUser getter.
            boolean supportsConnectAsUser = supportsConnectAsUser(connectivity.getConnectionPolicy());

            List<JavaScriptProcedure> procedureTypes = adapterTypeWrapper.getAdaperType().getProcedure();

            if (procedureTypes != null) {
                // Fills the adapter's own procedure map in place, so the returned map is not
                // needed here.
                toProcedureMap(procedureTypes, adapter, supportsConnectAsUser);
            }
            return adapter;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The processor is instantiated from the policy's processorClass attribute through its no-arg
     * constructor and turns the policy into the ConnectionManager.
     */
    private ConnectionManager toConnectionManager(AdapterType adapterType) throws InstantiationException, IllegalAccessException {
        BackendConnectionPolicy backendConnectionPolicy = adapterType.getConnectivity().getConnectionPolicy();
        Class<ConnectionPolicyProcessor> connPolicyClass = getProcessorClass(backendConnectionPolicy);
        ConnectionPolicyProcessor connPolicyProcessor = connPolicyClass.newInstance();
        ConnectionManager connManager = connPolicyProcessor.getConnectionPolicy(backendConnectionPolicy);
        return connManager;
    }

    /**
     * Writes into the map returned by adapter.getProcedures(); a repeated name replaces the
     * earlier entry because put keys on the name.
     */
    private Map<String, Procedure> toProcedureMap(List<JavaScriptProcedure> procedureTypes, Adapter adapter, boolean supportsConnectAsUser) {
        Map<String, Procedure> procedures = adapter.getProcedures();

        for (JavaScriptProcedure procedureType : procedureTypes) {
            Procedure procedure = new Procedure();
            procedure.setName(procedureType.getName());
            procedure.setDisplayName(procedureType.getDisplayName());
            procedure.setDescription(procedureType.getDescription());
            // END_USER is downgraded to a non-user connection when the policy does not allow it,
            // with a warning naming the procedure and the adapter.
            boolean connectAsUser = procedureType.getConnectAs() == ConnectionType.END_USER;
            if(connectAsUser && !supportsConnectAsUser) {
                connectAsUser = false;
                logger.warn("toProcedureMap", Messages.logger.connectAsUserWillBeIgnored, procedureType.getName(), adapter.getName());
            }
            procedure.setConnectAsActiveUser(connectAsUser);

            //Procedure is always public
            procedure.setPublic(true);

            // The configured timeout is in seconds and is stored in milliseconds, e.g. 30 becomes
            // 30000; with no configured value the Procedure keeps its own default.
            BigInteger procedureTimeout = adapterTypeWrapper.getProcedureTimeout(procedure.getName());
            if (procedureTimeout != null) {
                procedure.setRequestTimoutInMillis(procedureTimeout.longValue() * 1000);
            }
            procedure.setAudit(procedureType.isAudit());
            procedure.setTransformationType(TransformationOptions.DEFAULT);
            // Each procedure gets its own invoker instance from the adapter.
            procedure.setProcedureInvoker(adapter.instantiateProcedureInvoker(procedure.getName()));
            procedures.put(procedure.getName(), procedure);
            procedure.setAdapter(adapter);

            if(procedureType.getSecurityTest() != null) {
                procedure.setSecurityTest(procedureType.getSecurityTest());
            }
        }

        return procedures;
    }

    @SuppressWarnings("rawtypes")
    private Class getProcessorClass(BackendConnectionPolicy policy) {
        String className = "";
        try {
            className = extractParameterValue("getProcessorClass", policy, null);
            // A policy type without a getProcessorClass getter, or one returning null, has no
            // processor, which is an error here, unlike the optional attributes.
            if (className == null) {
                throw new AdapterParserException("BackendConnectionPolicy Type (" + policy.getClass().getName()
                        + ") is missing a required attribute: 'processorClass'");
            }
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new AdapterParserException("The processor class for BackendConnectionPolicy could not be found: " + className, e);
        }
    }

    /* The post processor class of the connection policy takes precedence; otherwise the one
     * defined in the connectivity is used.
     */
    private String getPostProcessorClassName(ConnectivityType connectivity) {
        String className = extractParameterValue("getInvocationPostProcessorClass", connectivity.getConnectionPolicy(), null);

        // isEmpty treats both null and "" as absent, so an empty attribute on the policy still
        // falls back to the connectivity value.
        if (!StringUtils.isEmpty(className)) {
            return className;
        }

        return connectivity.getInvocationPostProcessorClass();
    }

    private String getExtractorClassName(BackendConnectionPolicy policy) {
        return extractParameterValue("getExtractorClass", policy, null);
    }

    private Class<? extends ProcedureInvoker> getProcedureInvokerClass(BackendConnectionPolicy policy) {
        return getClassParameter("getProcedureInvokerClass", policy);
    }

    private Class<? extends ProcedureInvoker> getEventHandlerInvokerClass(BackendConnectionPolicy policy) {
        return getClassParameter("getEventHandlerInvokerClass", policy);
    }

    /**
     * A missing getter, a null value and an unknown class all yield null; the unknown class is
     * logged at debug level here.
     */
    private Class<? extends ProcedureInvoker> getClassParameter(String getterName, BackendConnectionPolicy policy) {
        String className = extractParameterValue(getterName, policy, null);

        if (className == null) {
            return null;
        }

        try {
            return (Class<? extends ProcedureInvoker>)Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            logger.debug(e, "getClassParameter", e.getMessage());
            return null;
        }
    }

    /**
     * Calls the public no-arg getter named getterName on the policy's runtime class, so subclasses
     * can expose attributes the base type lacks. Only a missing getter falls back to defaultValue;
     * a getter returning null still yields null, and exceptions from the call or from access
     * checks are wrapped in a RuntimeException.
     */
    private <T> T extractParameterValue(String getterName, BackendConnectionPolicy policy, T defaultValue) {
        try {
            Method method = policy.getClass().getMethod(getterName);
            @SuppressWarnings("unchecked")
            T result = (T)method.invoke(policy);
            return result;
        }
        catch (NoSuchMethodException e) {
            logger.debug(e, "extractParameterValue", e.getMessage());

            return defaultValue;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String getExtractorName(BackendConnectionPolicy policy) {
        return extractParameterValue("getExtractorName", policy, null);
    }

    private boolean supportsConnectAsUser(BackendConnectionPolicy policy) {
        // The Boolean default fixes T as Boolean, which is why booleanValue() can be called on the
        // result.
        return extractParameterValue("isSupportsConnectAsUser", policy, true).booleanValue();
    }
}
