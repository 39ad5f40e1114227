/*
 * Prepares adapter deploys and deletes, then registers the final step as an action with a runtime
 * transaction handler instead of changing the adapter registry itself. A deploy turns the incoming
 * bytes into adapter content (a ZIP archive, or URL text that is fetched) and parses it through
 * the injected resource factory. It then checks the procedures' security tests, and for JavaScript
 * adapters validates and compiles the script. If needed it starts a Node process and creates the
 * script scope, and only then queues an AdapterDeployAction. A delete checks that the name is
 * registered and queues an AdapterDeleteAction. Both report their outcome as a StatusMessage
 * rather than throwing, and both rely on all four setter-injected collaborators being set first.
 */
package com.ralsalor.integration.services.impl;

import com.ralsalor.adapters.node.NodeConnectionManager;
import com.ralsalor.adapters.resources.AdapterResource;
import com.ralsalor.adapters.resources.AdapterResourceFactory;
import com.ralsalor.adapters.resources.AdapterRetrieveException;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.status.Status;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.AdapterData;
import com.ralsalor.common.util.FileUtilities;
import com.ralsalor.common.util.HttpUtil;
import com.ralsalor.core.util.Services;
import com.ralsalor.gadgets.bean.InvalidDeployableException;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.model.Procedure;
import com.ralsalor.integration.parser.AdapterJsValidator;
import com.ralsalor.integration.services.api.AdapterManagementService;
import com.ralsalor.integration.services.api.AdapterManager;
import com.ralsalor.integration.services.api.NodeProcessManager;
import com.ralsalor.twopc.runtime.AdapterDeleteAction;
import com.ralsalor.twopc.runtime.AdapterDeployAction;
import com.ralsalor.twopc.runtime.IRuntimeTransactionHandler;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.MessageFormat;

import org.springframework.beans.factory.annotation.Autowired;

public class AdapterManagementServiceBean implements AdapterManagementService {

    private static final RalsalorServerLogger logger = new RalsalorServerLogger(AdapterManagementServiceBean.class, RalsalorLogger.MessagesBundles.CORE);
    /**
     * Used here only to check that an adapter exists and to reach the JavaScript manager, and is
     * handed to each queued action.
     */
    private AdapterManager adapterManager;
    private NodeProcessManager nodeProcessManager;
    /**
     * Receives the prepared actions; an info result from either public method means the action was
     * registered, not that it has already run.
     */
    private IRuntimeTransactionHandler runtimeTransactionHandler;
    private AdapterResourceFactory adapterResourceFactory;

    @Autowired
    public void setAdapterResourceFactory(AdapterResourceFactory adapterResourceFactory) {
        this.adapterResourceFactory = adapterResourceFactory;
    }

    @Autowired
    public void setAdapterManager(AdapterManager adapterManager) {
        this.adapterManager = adapterManager;
    }

    @Autowired
    public void setNodeProcessManager(NodeProcessManager nodeProcessManager) {
        this.nodeProcessManager = nodeProcessManager;
    }

    @Autowired
    public void setRuntimeTransactionHandler(IRuntimeTransactionHandler runtimeTransactionHandler) {
        this.runtimeTransactionHandler = runtimeTransactionHandler;
    }

    @Override
    public StatusMessage deleteAdapter(String adapterName) {
        final String MN = "deleteAdapter";
        logger.entering(MN);
        logger.debug(MN, "Adapter name = " + adapterName);

        StatusMessage result;
        if (adapterManager.getAdapter(adapterName) == null) {
            result = StatusMessage.createWarningMessage("There is no adapter with name '" + adapterName + "'");
        } else {
            try {
                runtimeTransactionHandler.addTransactionAction(new AdapterDeleteAction(adapterManager, nodeProcessManager, adapterName));
                result = StatusMessage.createInfoMessage("Preparation to delete adapter '" + adapterName + "' finished successfully");
            } catch (Exception e) {
                result = StatusMessage.createErrorMessage("Preparation to delete adapter '" + adapterName + "' failed.", e);
            }
        }
        logger.debug(MN, "exiting result = " + result);
        return result;
    }

    @Override
    public StatusMessage deployAdapter(AdapterData adapterData) {
        final String MN = "deployAdapter";
        logger.entering(MN);

        StatusMessage result;

        byte[] adapterBin = null;
        // The assignment inside the condition fetches the bytes once, so a null AdapterData and
        // null data both end in the same "Adapter is null" error.
        if (adapterData == null || (adapterBin = adapterData.getData()) == null) {

            logger.debug(MN, "AdapterData = " + adapterData + (adapterData == null ? "" : " adapterData.getData() returns null"));
            result = StatusMessage.createErrorMessage("Adapter is null");

        } else {
            // Stays empty until retrieveAdapter returns, so the generic catch can leave the name
            // out. For example, a failure in readAdapterContent yields "Preparation to deploy
            // adapter failed: <message>".
            String adapterName = "";
            try {
                // Filled while the resource is processed; its message is appended to the success
                // text.
                Status status = new Status(Status.Severity.SUCCESS);
                // After this the bytes are the archive content even when a URL was passed, and the
                // same bytes go to both parsing and the Node process.
                adapterBin = readAdapterContent(adapterBin);
                final Adapter adapter = retrieveAdapter(adapterBin, status, true);
                adapterName = adapter.getName();
                // a Node.js adapter's script runs in its node process, as the older deployment (DeployServiceImpl) starts it
                if (adapter.getConnectionManager() instanceof NodeConnectionManager) {
                    NodeConnectionManager manager = (NodeConnectionManager) adapter.getConnectionManager();
                    // The port returned by the started process is stored on the connection manager
                    // before the adapter is queued for deployment.
                    manager.setPort(nodeProcessManager.startNodeProcess(adapterName, adapterBin, manager.getDebugPort()));
                }
                // Runs after retrieveAdapter has validated and compiled the script, and before the
                // deploy action is registered.
                adapterManager.getJavaScriptManager().createAdapterScope(adapter, true);
                logger.debug(MN, "Deploying adapter name=" + adapterName + " " + adapter.getDescription());
                runtimeTransactionHandler.addTransactionAction(new AdapterDeployAction(adapterManager, nodeProcessManager, adapter));
                result = StatusMessage.createInfoMessage("Preparation to deploy adapter '" + adapterName + "' finished successfully, " + status.getMessage());
            } catch (AdapterRetrieveException e) {
                // At this point adapterName is still empty, so the name carried by the exception
                // is used, and the wrapped cause is reported rather than the wrapper.
                result = StatusMessage.createErrorMessage("Preparation to deploy adapter '" + e.getAdapterName() + "' failed.", e.getCause());
            } catch (Exception e) {
                // Adds a quoted name only once it is known, e.g. " 'myAdapter'" gives "Preparation
                // to deploy adapter 'myAdapter' failed: ...".
                String adapterNameStr = adapterName.isEmpty() ? "" : " '" + adapterName + "'";
                result = StatusMessage.createErrorMessage("Preparation to deploy adapter" + adapterNameStr + " failed: " + e.getMessage(), e);
            }
        }

        logger.debug(MN, "exiting result = " + result);
        return result;
    }

    /**
     * Parses the adapter from its deployable content, then validates and compiles it.
     * Any failure during validation or compilation is wrapped in an AdapterRetrieveException
     * carrying the adapter name.
     */
    private Adapter retrieveAdapter(byte[] adapterData, Status status, boolean failOnInvalidSecurityRealm) throws IOException, InvalidDeployableException, AdapterRetrieveException {
        final AdapterResource adapterResource = adapterResourceFactory.createAdapterResource(adapterData);
        // IOException and InvalidDeployableException from creating or processing the resource
        // escape unwrapped, so deployAdapter reports them without an adapter name.
        adapterResource.process(status);
        try {
            validateAndCompileAdapter(adapterResource, failOnInvalidSecurityRealm);
            return adapterResource.getAdapter();
        } catch (final Throwable t) {
            throw new AdapterRetrieveException(adapterResource.getAdapter().getName(), t);
        }
    }

    /**
     * The security test check covers every procedure of every adapter, while validation and
     * compilation apply only to non-Java adapters. With failOnInvalidSecurityRealm false a missing
     * test is only logged; deployAdapter passes true, so a missing test throws.
     */
    public void validateAndCompileAdapter(final AdapterResource adapterResource, final boolean failOnInvalidSecurityRealm) {

        final String MN = "validateAndCompileAdapter";

        // validate security tests exist
        final Adapter adapter = adapterResource.getAdapter();
        for (final Procedure p : adapter.getProcedures().values()) {
            String securityTestName = p.getSecurityTest();
            if (securityTestName != null && Services.getLoginService().getSecurityTest(securityTestName) == null) {
                // Doubled apostrophes make MessageFormat print literal quotes; argument {3}, the
                // adapter name, is passed last even though it appears first in the text.
                String error = MessageFormat.format("Procedure ''{0}'' in adapter ''{3}'' requires security test ''{1}'' which is not defined in {2}.", p.getName(), securityTestName, "authenticationConfig.xml", adapter.getName());
                if (failOnInvalidSecurityRealm) {
                    throw new RuntimeException(error);
                }
                logger.errorNoExternalization("retrieveAdapter", error);
            }
        }

        // JavaScript adapters only: run validator and compile script
        if (!adapter.isJavaAdapter()) {
            final String javaScript = adapterResource.getJavaScript();
            logger.debug(MN, "validating adapter js sources");
            // If validation throws, compileScript is never reached.
            AdapterJsValidator.validate(adapter, javaScript);
            logger.debug(MN, "compiling adapter js sources");
            adapterManager.getJavaScriptManager().compileScript(adapter, javaScript);
        }

    }

    /**
     * ZIP bytes are returned unchanged. Any other bytes are read as URL text and fetched; when the
     * fetch yields null, the original bytes are returned and left to the resource factory.
     */
    private byte[] readAdapterContent(byte[] adapterBin) throws URISyntaxException, IOException {
        String MN = "readAdapterContent";

        // Check if we've got a wladapter zip file. If not, we handle this as a URL String.
        if (!FileUtilities.isZIPFile(adapterBin)) {
            byte[] decodedFromURL = HttpUtil.getBytesFromURL(HttpUtil.toUrlString(adapterBin));
            // if not adapter file, maybe we have a URL string
            if (decodedFromURL != null) {
                return decodedFromURL;
            } else {
                logger.debug(MN, "stream is neither wladapter file nor URL string");
            }
        }

        return adapterBin;
    }

}
