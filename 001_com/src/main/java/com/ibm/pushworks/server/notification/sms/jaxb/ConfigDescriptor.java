package com.ibm.pushworks.server.notification.sms.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds the field directly, so the list is filled from the gateway elements without a setter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigDescriptor", propOrder = {
    "gateway"
})
public class ConfigDescriptor {

    protected List<Gateway> gateway;

    /**
     * Gets the value of the gateway property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the gateway property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGateway().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Gateway }
     * 
     * 
     */
    public List<Gateway> getGateway() {
        // The list is created on first access, so callers never get null even when the XML had no
        // gateway elements.
        if (gateway == null) {
            gateway = new ArrayList<Gateway>();
        }
        return this.gateway;
    }

}
