/*
 * Checks a parsed adapter model: the adapter name and each procedure name must be Java identifiers
 * that are not in a fixed JavaScript keyword list, procedure names must be unique, and the
 * connection policy must name a loadable processor class and, when it gives an extractor name, a
 * loadable extractor class. validateModel runs these checks in order and turns the first runtime
 * failure into an ERROR entry on the Status it is given, while end-user procedures only add
 * WARNING entries. Policy attributes are read by reflection, because the abstract
 * BackendConnectionPolicy declares no getters. A configuration property can add packages to the
 * JAXB context this class supplies.
 */
package com.ralsalor.integration.parser;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.status.Status;
import com.ralsalor.core.Messages;
import com.ralsalor.integration.schema.AdapterType;
import com.ralsalor.integration.schema.BackendConnectionPolicy;
import com.ralsalor.integration.schema.ConnectionType;
import com.ralsalor.integration.schema.ConnectivityType;
import com.ralsalor.integration.schema.JavaScriptProcedure;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.StringUtils;

/**
 * Validates that a previously parsed AdapterType has no gross errors
 */

public class AdapterValidatorWithTP extends AdapterTypeParserWithTP {

    // ===== Private Member Variables
	
    static private final RalsalorServerLogger logger = new RalsalorServerLogger(AdapterValidatorWithTP.class, RalsalorLogger.MessagesBundles.CORE);

    @Override
    protected void validateModel(Status s) {
        // The model comes from the parent parser, so this must run after parsing has produced it.
        final AdapterType adapterType = getModel();

        // Any RuntimeException ends the remaining checks and becomes a single ERROR status instead
        // of propagating. Warnings that validateProcedures already added stay on s.
        try {
            // The same rule applies to procedure names, for example "myAdapter" passes, "1adapter"
            // fails on its first character and "var" fails as a keyword.
            if ( ! isValidJavaIdentifier(adapterType.getName())) {
                throw new AdapterParserException(String.format(
                        "Adapter name '%1$s' is not a valid JavaScript Identifier name",
                        adapterType.getName()));
            }

            // Connectivity is checked before procedures, so a bad policy means no procedure is
            // checked and no END_USER warning is produced.
            validateConnectivity(adapterType.getConnectivity());
            validateProcedures(adapterType.getProcedure(),adapterType,s);
        }
        catch (RuntimeException e) {
        	s.add(Status.createStatus(Status.Severity.ERROR,e));
        }
    }
    
    /**
     * A JAXB context path is a colon-separated list of packages. With the property set to "x.y",
     * the path becomes "com.ralsalor.integration.schema:x.y". A null or blank value leaves only
     * the default package.
     */
    @Override
    protected JAXBContext createJAXBContext() throws JAXBException {
  	// extra context path packages may be added through the configuration
  	String contextPath = "com.ralsalor.integration.schema";
  	String packages = RalsalorConfiguration.getInstance().getStringProperty("adapters.jaxb.context.path");
		if(StringUtils.isNotBlank(packages)) contextPath += (':' + packages);
		
	return JAXBContext.newInstance(contextPath);
	}

    // ===== Connectivity

    private void validateConnectivity(ConnectivityType connectivity)
            throws AdapterParserException {

    	BackendConnectionPolicy bcp = connectivity.getConnectionPolicy();

    	// The returned Class is not kept; the call is made for the exceptions it throws when the
    	// processor class is missing.
    	getProcessorClass(bcp);
    	
        validateExtractor(bcp);
    }
    
    /**
     * Looks up a public no-argument getProcessorClass on the concrete policy type, invokes it and
     * loads the named class. A missing getter or class becomes an AdapterParserException, and any
     * other failure is wrapped in a RuntimeException. The name starts as "" so that the
     * class-not-found message can always include it.
     */
    private Class getProcessorClass(BackendConnectionPolicy bcp)  {
    	String processorClassname = "";
    	try {
    		// Implementing classes must have getProcessorClass
    		Method classNameMethod = bcp.getClass().getMethod("getProcessorClass");
    		
    		processorClassname = (String)classNameMethod.invoke(bcp);
    		
    		Class processorClass = Class.forName(processorClassname);
    		
    		return processorClass;
    	} catch (NoSuchMethodException e) {
            throw new AdapterParserException("BackendConnectionPolicy Type (" +  bcp.getClass().getName() + ") is missing a required attribute: 'processorClass'");
    	} catch (ClassNotFoundException e) {
            throw new AdapterParserException("The processor class for BackendConnectionPolicy could not be found: " + processorClassname, e);
    	} catch (Exception e){
			throw new RuntimeException(e);
		}
    }

    /**
     * The extractor is checked only when the name is non-blank. For example, name "x" with a null
     * class gives the "without extractorClass" error, and name "x" with class "  " gives the
     * empty-value error. Otherwise the class must load.
     */
    private void validateExtractor(BackendConnectionPolicy connectionPolicy) {
        try {
        	String extractorName = getExtractorName(connectionPolicy);
        	String extractorClassName = getExtractorClassName(connectionPolicy);
        	if (extractorName != null && extractorName.trim().length()>0){
        		if (extractorClassName == null){
                    throw new AdapterParserException(String.format("extractor name specified '%1$s' without extractorClass",extractorName));                 				
        		}
        		else if (extractorClassName.trim().length() == 0){
                    throw new AdapterParserException("extractorClassName element exists but its value is empty");                 				
        		}
        		else {
        			try {
                        Class.forName(extractorClassName);
                    } catch (ClassNotFoundException e) {
                        throw new AdapterParserException("Unable to find the extractor class name: " + extractorClassName ,e);
                    }
        		}
        	}
        } catch (AdapterParserException e) {
            // Adds the concrete policy type as location context before the exception is rethrown
            // to validateModel.
            e.addLocationElement(
                    String.format("BackendConnectionPolicy type '%1$s'", connectionPolicy.getClass().getName()));

            throw e;
        }
    }

    /**
     * Returns null when the policy type has no getExtractorName. The extractor check is then
     * skipped, and the lookup failure is only logged at debug level.
     */
    private String getExtractorName(BackendConnectionPolicy bcp) 
    {	
    	try {
    		// If implementing classes have getExtractorName then use it
    		Method classNameMethod = bcp.getClass().getMethod("getExtractorName");
    		return (String) classNameMethod.invoke(bcp);
    		
    	} catch (NoSuchMethodException e) {
			logger.debug(e,"getExtractorName", e.getMessage());
  	        return null;
		} catch (Exception e){
			throw new RuntimeException(e);
		}    	
    }
    
    /**
     * Returns null when the policy type has no getExtractorClass. With a non-blank extractor name,
     * that null is reported as a missing extractorClass.
     */
    private String getExtractorClassName(BackendConnectionPolicy bcp) 
    {	
    	try {
    		// If implementing classes have getExtractorClass then use it
    		Method classNameMethod = bcp.getClass().getMethod("getExtractorClass");
    		String classname = (String)classNameMethod.invoke(bcp);
    		return classname;
    		
    	} catch (NoSuchMethodException e) {
			logger.debug(e,"getExtractorClassName", e.getMessage());
	        return null;
		} catch (Exception e){
			throw new RuntimeException(e);
		}    	
    }
    
    // ===== Procedures

    private void validateProcedures(List<JavaScriptProcedure> proceduresList,AdapterType adapter,Status s) {
        // The assert only runs with assertions enabled. Otherwise an empty list simply checks
        // nothing.
        assert(proceduresList.size() > 0);

        Set<String> procedureNames = new HashSet<String>();
        for (JavaScriptProcedure procedure : proceduresList) {
            try {
            	
                // The duplicate check comes before the identifier check. With two procedures named
                // "get", the second one fails as a duplicate.
                if (procedureNames.contains(procedure.getName())) {
                    throw new AdapterParserException("Found two procedures with the same name");
                }

                procedureNames.add(procedure.getName());

                if ( ! isValidJavaIdentifier(procedure.getName())) {
                    throw new AdapterParserException(String.format("Procedure name '%1$s' is not a valid Java identifier",
                            procedure.getName()));
                }

                
				// END_USER procedures are not rejected. They add a WARNING status and a log
				// warning, and the loop continues.
				if (procedure.getConnectAs()==ConnectionType.END_USER){
					
					String warningMessage = logger.getFormatter().format(com.ralsalor.core.Messages.logger.procedureRequireAuthentication, procedure.getName());
	            	
	            	Status status = Status.createStatus(Status.Severity.WARNING, "deploy.adapter",warningMessage);     	
	            	s.add(status);
					
					logger.warn("validateProcedures", com.ralsalor.core.Messages.logger.procedureRequireAuthentication, procedure.getName());
                }
            }
            catch (AdapterParserException e) {
                // The procedure name is added as location context. The exception then leaves the
                // loop, so later procedures are not checked.
                e.addLocationElement(String.format("procedure '%1$s'", procedure.getName()));

                throw e;
            }
        }
    }

    // ===== Utility Methods

    private boolean isValidJavaIdentifier(String s)
    {
        // A null or empty string is not an identifier.
        if (s == null || s.isEmpty())  return false;

        // check for good identifiers
        for(int i = 0; i < s.length(); i++) {
            // The first character must be a Java identifier start and each later one a Java
            // identifier part. For example, "$a1" passes and "a-b" fails at "-".
            if (i == 0) {
                if (!Character.isJavaIdentifierStart(s.charAt(i)))  return false;
            } else {
                if (!Character.isJavaIdentifierPart(s.charAt(i)))  return false;
            }
        }

        // Keyword matching is case-sensitive, so "function" is rejected but "Function" is
        // accepted.
        if (isJavaScriptKeyword(s)) return false;

        return true;
    }

    private boolean isJavaScriptKeyword(String s) {
        // The 28 words are rebuilt into a new set on every call.
        final String[] KEYWORDS =
                {
                        "break",      "do",         "if",         "switch",     "typeof",
                        "case",       "else",       "in",         "this",       "var",
                        "catch",      "false",      "instanceof", "throw",      "void",
                        "continue",   "finally",    "new",        "true",       "while",
                        "default",    "for",        "null",       "try",        "with",
                        "delete",     "function",   "return"
                };

        final Set<String> keywordsSet = new HashSet<String>();
        keywordsSet.addAll(Arrays.asList(KEYWORDS));

        return keywordsSet.contains(s);
    }
}
