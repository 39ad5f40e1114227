/*
 * Validates an unmarshalled adapter model before it is built: the adapter name, the connection
 * policy and each procedure. Failing checks throw, and validateModel turns the first such failure
 * into an ERROR entry in the Status, while END_USER procedures only add WARNING entries. Optional
 * policy attributes are read by calling getters by name through reflection, and class names they
 * hold are checked by loading them with Class.forName. createJAXBContext supplies the JAXB context
 * used to read the XML, extended with packages from configuration.
 */
package com.ralsalor.integration.parser;

import com.ralsalor.adapters.notp.jmx.schema.JMSConnectionPolicyType;
import com.ralsalor.adapters.notp.schema.AdapterType;
import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;
import com.ralsalor.adapters.notp.schema.ConnectionType;
import com.ralsalor.adapters.notp.schema.ConnectivityType;
import com.ralsalor.adapters.notp.schema.JavaScriptProcedure;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.status.Status;
import com.ralsalor.core.Messages;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.StringUtils;

public class AdapterValidator extends AdapterTypeParser {
    private static final RalsalorServerLogger logger = new RalsalorServerLogger(AdapterValidator.class, RalsalorLogger.MessagesBundles.CORE);

    /**
     * Order matters: a bad adapter name stops before connectivity is checked, and a connectivity
     * failure skips the procedure checks. At most one ERROR is added per call, and warnings added
     * before the failure remain.
     */
    @Override
    protected void validateModel(Status status) {
      AdapterType adapterType = getModel();
      try{
              if (!isValidJavaIdentifier(adapterType.getName())) {
                  throw new AdapterParserException(String.format(
                      "Adapter name '%1$s' is not a valid JavaScript Identifier name",
                      adapterType.getName()));
              }
              validateConnectivity(adapterType.getConnectivity());
              validateProcedures(adapterType.getProcedure(), adapterType, status);
            } catch (RuntimeException e) {
                status.add(Status.createStatus(Status.Severity.ERROR, e));
            }

    }



    @Override
    protected JAXBContext createJAXBContext() throws JAXBException {
        // Extra JAXB packages are appended colon-separated, e.g. "a.b" gives
        // "com.ralsalor.adapters.notp.schema:a.b". A blank property adds nothing.
        String contextPath = "com.ralsalor.adapters.notp.schema";
        String packages = RalsalorConfiguration.getInstance().getStringProperty("adapters.jaxb.context.path");
        if (StringUtils.isNotBlank(packages)) {
            contextPath += ":" + packages;
        }
        return JAXBContext.newInstance(contextPath);
    }

    /**
     * Each step throws on failure; getProcessorClass is called only to prove the processor class
     * loads, and its result is discarded.
     */
    private void validateConnectivity(ConnectivityType connectivity) throws AdapterParserException {
        validateJMS(connectivity.getConnectionPolicy());
        getProcessorClass(connectivity.getConnectionPolicy());
        validateExtractor(connectivity.getConnectionPolicy());

    }

    /**
     * Only JMS policies need the JMS API on the classpath; catching Throwable also covers linkage
     * errors raised while loading the class.
     */
    private void validateJMS(BackendConnectionPolicy connectionPolicy){
      if(connectionPolicy instanceof JMSConnectionPolicyType){
        try {
          Class.forName("javax.jms.JMSException");
        } catch (Throwable e) {
          throw new RuntimeException(logger.getFormatter().format(Messages.logger.jmsMissingSpecException));
        }
      }
    }

    @SuppressWarnings("rawtypes")
    private Class getProcessorClass(BackendConnectionPolicy policy) {
        String className = "";
        try {
          Method method = policy.getClass().getMethod("getProcessorClass");
          className = (String)method.invoke(policy);
          Class clazz = Class.forName(className);
          return clazz;
        } catch (NoSuchMethodException e) {
          throw new AdapterParserException("BackendConnectionPolicy Type (" + policy.getClass().getName()
                  + ") is missing a required attribute: 'processorClass'");
        } catch (ClassNotFoundException e) {
          throw new AdapterParserException("The processor class for BackendConnectionPolicy could not be found: " + className,
                  e);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
    }

    /**
     * Extractor checks apply only when a non-blank extractor name is set; then the class must be
     * given, non-blank and loadable. For example, name 'xml' with no class fails with "extractor
     * name specified 'xml' without extractorClass", while a blank name skips every check. Any
     * AdapterParserException gets the policy type added as its location before it is rethrown.
     */
    private void validateExtractor(BackendConnectionPolicy connectionPolicy) {
        try {
            String extractorName = getExtractorName(connectionPolicy);
            String extractorClassName = getExtractorClassName(connectionPolicy);
            if ((extractorName != null) && (extractorName.trim().length() > 0)) {
                if (extractorClassName == null) {
                        throw new AdapterParserException(String.format(
                                "extractor name specified '%1$s' without extractorClass", extractorName));
                } else if (extractorClassName.trim().length() == 0) {
                    throw new AdapterParserException(
                            "extractorClassName element exists but its value is empty");
                }
                try {
                    Class.forName(extractorClassName);
                } catch (ClassNotFoundException e) {
                    throw new AdapterParserException("Unable to find the extractor class name: " + extractorClassName, e);
                }
            }
        } catch (AdapterParserException e) {
            e.addLocationElement(String.format("BackendConnectionPolicy type '%1$s'"
                    , connectionPolicy.getClass().getName()));
            throw e;
        }
    }

    /**
     * A policy type without the getter reads as having no extractor name; other reflective
     * failures are wrapped in a RuntimeException.
     */
    private String getExtractorName(BackendConnectionPolicy policy) {
      try {
        try {
          Method method = policy.getClass().getMethod("getExtractorName");
          return (String)method.invoke(policy);
        }catch (NoSuchMethodException e) {
          logger.debug(e, "getExtractorName", e.getMessage());
          return null;
        }
      }catch (Exception e) {
          throw new RuntimeException(e);
         }

    }

    /**
     * Same lookup as getExtractorName: a missing getter gives null, and other failures are
     * wrapped.
     */
    private String getExtractorClassName(BackendConnectionPolicy policy) {
      try {
        try {
          Method method = policy.getClass().getMethod("getExtractorClass");
          String className = (String)method.invoke(policy);
          return className;
        }catch (NoSuchMethodException e) {
          logger.debug(e, "getExtractorClassName", e.getMessage());
          return null;
        }
         }catch (Exception e) {
              throw new RuntimeException(e);
          }
    }

    /**
     * Stops at the first bad procedure: the AdapterParserException is tagged with the procedure
     * name and rethrown. END_USER procedures add a status warning and a log warning but do not
     * stop the loop. The assert runs only with assertions enabled, so otherwise an empty list
     * passes unchecked.
     */
    private void validateProcedures(List<JavaScriptProcedure> proceduresList, AdapterType adapter, Status status) {
        assert (proceduresList.size() > 0);

        Set<String> procedureNames = new HashSet<String>();
        for (JavaScriptProcedure procedure : proceduresList) {
            try {
                // Names are compared exactly, so 'getUser' and 'GetUser' count as different
                // procedures.
                if ( procedureNames.contains(procedure.getName()) ) {
                    throw new AdapterParserException("Found two procedures with the same name");
                } else {
                    procedureNames.add(procedure.getName());
                }
                if ( !isValidJavaIdentifier(procedure.getName()) ) {
                    throw new AdapterParserException(String.format(
                        "Procedure name '%1$s' is not a valid Java identifier",
                        procedure.getName()));
                }
                if ( procedure.getConnectAs() == ConnectionType.END_USER ) {
                    String message = logger.getFormatter().format(Messages.logger.procedureRequireAuthentication, procedure.getName());
                    status.add(Status.createStatus(Status.Severity.WARNING, "deploy.adapter", message));
                    logger.warn("validateProcedures", Messages.logger.procedureRequireAuthentication, procedure.getName());
                }
             } catch (AdapterParserException e) {
                e.addLocationElement(String.format("procedure '%1$s'", procedure.getName()));
                throw e;
             }
        }
    }

    /**
     * The first char must be a Java identifier start and the rest identifier parts, and the whole
     * name must not be one of the listed JavaScript keywords. For example, 'getUser' and '$x'
     * pass, '1abc' fails on its first char, 'my-proc' on the hyphen, and 'new' as a keyword.
     */
    private boolean isValidJavaIdentifier(String identifier) {
        if (identifier == null || identifier.isEmpty()) {
            return false;
        }
        for (int i = 0; i < identifier.length(); i++) {
            if (i == 0) {
                if (!Character.isJavaIdentifierStart(identifier.charAt(i))) {
                    return false;
                }
            } else {
                if (!Character.isJavaIdentifierPart(identifier.charAt(i))) {
                    return false;
                }
            }
        }
        if (isJavaScriptKeyword(identifier)) {
            return false;
        }
        return true;
    }

    /**
     * The match is exact and case-sensitive, so 'New' is not treated as a keyword; the set is
     * rebuilt on each call.
     */
    private boolean isJavaScriptKeyword(String name) {
        final String[] KEYWORDS = { "break", "do", "if", "switch", "typeof", "case", "else", "in", "this", "var", "catch", "false", "instanceof", "throw", "void", "continue", "finally", "new", "true", "while", "default", "for", "null", "try", "with", "delete", "function", "return" };
        Set<String> keywordsSet = new HashSet<String>();
        keywordsSet.addAll(Arrays.asList(KEYWORDS));
        return keywordsSet.contains(name);
    }
}
