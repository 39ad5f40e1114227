package com.ibm.pushworks.server.notification.sms.jaxb;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One SMS gateway entry. The id and hostname attributes are required; the other attributes get
 * defaults in their getters when absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "gateway", propOrder = {
    "parameter"
})
public class Gateway {

    protected List<Parameter> parameter;
    // Declared as an XML ID, so each gateway id must be unique within the document. Surrounding
    // and repeated whitespace is collapsed on read.
    @XmlAttribute(name = "id", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;
    @XmlAttribute(name = "toParamName")
    protected String toParamName;
    @XmlAttribute(name = "textParamName")
    protected String textParamName;
    @XmlAttribute(name = "fromParamName")
    protected String fromParamName;
    @XmlAttribute(name = "hostname", required = true)
    protected String hostname;
    @XmlAttribute(name = "port")
    protected BigInteger port;
    @XmlAttribute(name = "programName")
    protected String programName;

    /**
     * Gets the value of the parameter property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the parameter property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getParameter().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Parameter }
     * 
     * 
     */
    public List<Parameter> getParameter() {
        // The list is created on first access, so a gateway with no parameter elements yields an
        // empty list rather than null.
        if (parameter == null) {
            parameter = new ArrayList<Parameter>();
        }
        return this.parameter;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the toParamName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getToParamName() {
        // Null falls back to "to". An empty string that was set explicitly is returned as is.
        if (toParamName == null) {
            return "to";
        } else {
            return toParamName;
        }
    }

    /**
     * Sets the value of the toParamName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setToParamName(String value) {
        this.toParamName = value;
    }

    /**
     * Gets the value of the textParamName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTextParamName() {
        // Null falls back to "text". An empty string that was set explicitly is returned as is.
        if (textParamName == null) {
            return "text";
        } else {
            return textParamName;
        }
    }

    /**
     * Sets the value of the textParamName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTextParamName(String value) {
        this.textParamName = value;
    }

    /**
     * Gets the value of the fromParamName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFromParamName() {
        // Null falls back to "from". An empty string that was set explicitly is returned as is.
        if (fromParamName == null) {
            return "from";
        } else {
            return fromParamName;
        }
    }

    /**
     * Sets the value of the fromParamName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFromParamName(String value) {
        this.fromParamName = value;
    }

    /**
     * Gets the value of the hostname property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHostname() {
        // There is no default here. SMSSender rejects a null or blank hostname before sending.
        return hostname;
    }

    /**
     * Sets the value of the hostname property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHostname(String value) {
        this.hostname = value;
    }

    /**
     * Gets the value of the port property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getPort() {
        // Null falls back to a new BigInteger of 80. No range check is made here.
        if (port == null) {
            return new BigInteger("80");
        } else {
            return port;
        }
    }

    /**
     * Sets the value of the port property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setPort(BigInteger value) {
        this.port = value;
    }

    /**
     * Gets the value of the programName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProgramName() {
        // There is no default, so this may return null. SMSSender adds a leading "/" when it is
        // missing.
        return programName;
    }

    /**
     * Sets the value of the programName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProgramName(String value) {
        this.programName = value;
    }

}
