/*
 * Represents a JMS message as a script object in either of two directions. When built from a
 * provider message, it reads the header fields, every message property and the text body through
 * reflection into a properties child object and a body value. When built from a script object, it
 * keeps that object and lets the sender read reply-to, correlation ID, priority, type, body and
 * user properties on demand, caching header lookups. The getters read only the wrapped script
 * object, so the two modes share no data.
 */
package com.ralsalor.adapters.jms;

import com.ralsalor.common.js.util.JSUtils;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ScriptableJMSMessage extends ScriptableObject {
	private final static  RalsalorServerLogger logger = new  RalsalorServerLogger(ScriptableJMSMessage.class, RalsalorLogger.MessagesBundles.CORE); 

	public final static String CLASSNAME = "JMSMessage";
	public final static String PROPERTIES_ELEMENT = "properties";
	public final static String BODY_ELEMENT = "body";
	public final static String JMSREPLYTO = "JMSReplyTo";
	private final static String JMSCORRELATIONID = "JMSCorrelationID";
	private final static String JMSPRIORITY = "JMSPriority";
	private final static String JMSDESTINATION = "JMSDestination";
	private final static String JMSEXPIRATION = "JMSExpiration";
	private final static String JMSTYPE = "JMSType";
	
	
	private Scriptable originalScriptable;
	private Scriptable originalScriptableProperties;
	/**
	 * Cache of header values read from the wrapped script object; a missing property stores
	 * nothing, so it is looked up again on each call.
	 */
	private Hashtable<String, Object> propertiesList = new Hashtable<String, Object>();
	private String originalBody;
	
	/**
	 * Constructor for JMSAdapter conversion from normal JMSMessage
	 */
	public ScriptableJMSMessage(Object message) throws JMSException{
		Scriptable properties = ScriptableJMSMessage.createScriptable(PROPERTIES_ELEMENT);
		this.put(PROPERTIES_ELEMENT, this, properties);
		Object messageText = null;
		
		try {	
		      properties.put(JMSCORRELATIONID, properties, message.getClass().getMethod("getJMSCorrelationID").invoke(message)); 
		      properties.put("JMSDeliveryMode", properties, message.getClass().getMethod("getJMSDeliveryMode").invoke(message)); 
		      properties.put("JMSExpiration", properties, message.getClass().getMethod("getJMSExpiration").invoke(message)); 
		      properties.put("JMSMessageID", properties, message.getClass().getMethod("getJMSMessageID").invoke(message));  
		      properties.put(JMSPRIORITY, properties, message.getClass().getMethod("getJMSPriority").invoke(message)); 
		      properties.put("JMSRedelivered", properties, message.getClass().getMethod("getJMSRedelivered").invoke(message)); 
		      properties.put(JMSREPLYTO, properties, message.getClass().getMethod("getJMSReplyTo").invoke(message));
		      properties.put("JMSTimestamp", properties, message.getClass().getMethod("getJMSTimestamp").invoke(message));
		      properties.put(JMSTYPE, properties, message.getClass().getMethod("getJMSType").invoke(message));
		      Object jmsDestination = message.getClass().getMethod("getJMSDestination").invoke(message);
		      if(jmsDestination != null) properties.put(JMSDESTINATION, properties, jmsDestination.toString());  // the destination is stored as its string form
		      else  properties.put(JMSDESTINATION, properties, null);

		      Method getPropertyNames = message.getClass().getMethod("getPropertyNames");
		      Method getObjectProperty = message.getClass().getMethod("getObjectProperty",String.class);
		      
		      // Every property name the message lists is copied with the value returned by
		      // getObjectProperty for that name.
		      Enumeration names = (Enumeration)getPropertyNames.invoke(message);
		      while(names.hasMoreElements()){
		        String name = (String)names.nextElement();
		        properties.put(name, properties, getObjectProperty.invoke(message,name));  
		       }
		      // The body comes from getText, so a message class without that method makes
		      // getMethod throw and construction fails with a RuntimeException.
		      Method getText = message.getClass().getMethod("getText");
		      messageText = getText.invoke(message);
		      
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		this.put(BODY_ELEMENT, this, messageText);
	}

	@Override
	public String getClassName() {
		return CLASSNAME;
	}
	
	private static ScriptableObject createScriptable(final String name) {
		return new ScriptableObject() {
			public String getClassName() {
				return name;
			}
		};
	}

	
	/**
	 * Constructor for JMSAdapter output. 
	 */
	public ScriptableJMSMessage(Scriptable object){
		// Nothing is copied here; the getters below read this object when first called.
		this.originalScriptable = object;
	}
	

	public Object getJMSReplyTo(){
		return this.getProperty(ScriptableJMSMessage.JMSREPLYTO);
	}
	
	@SuppressWarnings("boxing")
	private Object getProperty(String propertyName){
		// Lazily read the property from the original JS object and cache it.
		if(propertiesList.get(propertyName) == null){
			Scriptable properties = getScriptableProperties();
			// Only a property present on the object is cached; for example, a JMSPriority of 4 is
			// stored on the first call and then served from the cache.
			if( properties  != null && properties.has(propertyName, properties) ){
				propertiesList.put(propertyName, JSUtils.getValue(properties, propertyName, false));
			}
		}
		return propertiesList.get(propertyName);
		
	}

	// Lazily read the properties object from the original JS object.
	private Scriptable getScriptableProperties(){
		// The properties object is read once; while the wrapped object has no properties entry
		// this keeps returning null.
		if( originalScriptableProperties == null && originalScriptable != null && originalScriptable.has(PROPERTIES_ELEMENT, originalScriptable) ){
			originalScriptableProperties = (Scriptable) JSUtils.getValue(originalScriptable, PROPERTIES_ELEMENT, false);
		}
		return originalScriptableProperties;
	}
	
	public String getBody(){
		// Lazily read the body from the original JS object.
		if(originalBody == null && originalScriptable != null && originalScriptable.has(BODY_ELEMENT, originalScriptable) ){
			try {
				// A body that is not a String, such as a number, causes a ClassCastException that
				// is logged at debug level; null is returned and the read is tried again on the
				// next call.
				originalBody =  (String) JSUtils.getValue(originalScriptable, BODY_ELEMENT, false);
			} catch (ClassCastException e) {
				logger.debug(e,"getBody", e.getMessage());
			}
		}
		return originalBody;
	}

	public String getCorrelationID(){
		return (String) this.getProperty(ScriptableJMSMessage.JMSCORRELATIONID);
	}

	public String getPriority(){
		Object priority = this.getProperty(ScriptableJMSMessage.JMSPRIORITY);
		// A numeric priority is returned as its integer text, so 4.0 becomes "4"; any other value
		// must already be a String.
		if(priority instanceof Number) return String.valueOf(((Number) priority).intValue());
		return (String) priority;
	}

	public String getJMSType(){
		return (String) this.getProperty(ScriptableJMSMessage.JMSTYPE);
	}

	
	public  Hashtable<String, Object> getUserProperties(){
		Scriptable properties = getScriptableProperties();
		Hashtable<String, Object> userProperties = new Hashtable<String, Object>();
		if(properties != null){
			String id;
			for(Object idObject : properties.getIds()){
				id = (String)idObject;
				// Any id starting with JMS, which takes in the vendor and JMSX prefixes, counts as
				// a header and is left out; the rest go into a new table on each call.
				if(!id.startsWith("JMS_IBM") && !id.startsWith("JMS_SUN") && !id.startsWith("JMSX") && !id.startsWith("JMS") ){
					userProperties.put(id, JSUtils.getValue(properties, id, false));
				}
			}
		}
		return userProperties;
	}
}
