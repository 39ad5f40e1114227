/*
 * Declares the abstract base type that JAXB binds under the XML type name BackendConnectionPolicy.
 * It has no fields or methods of its own, so only its annotations matter: they tell JAXB how to
 * bind it and which related classes to load with it.
 */
package com.ralsalor.adapters.notp.schema;

import com.ralsalor.adapters.notp.cachinglayer.schema.CachingLayerPolicyType;
import com.ralsalor.adapters.notp.ci.schema.CIHTTPConnectionPolicyType;
import com.ralsalor.adapters.notp.http.schema.HTTPConnectionPolicyType;
import com.ralsalor.adapters.notp.jmx.schema.JMSConnectionPolicyType;
import com.ralsalor.adapters.notp.ldap.schema.LDAPConnectionPolicy;
import com.ralsalor.adapters.notp.node.schema.NodeHTTPConnectionPolicyType;
import com.ralsalor.adapters.notp.nwgateway.schema.NWGatewayHTTPConnectionPolicyType;
import com.ralsalor.adapters.notp.sap.schema.JCOConnectionPolicy;
import com.ralsalor.adapters.notp.sql.schema.SQLConnectionPolicy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BackendConnectionPolicy")
@XmlSeeAlso({NWGatewayHTTPConnectionPolicyType.class, HTTPConnectionPolicyType.class, NullConnectionPolicyType.class, 
	SQLConnectionPolicy.class, LDAPConnectionPolicy.class, CIHTTPConnectionPolicyType.class, CachingLayerPolicyType.class, 
	JCOConnectionPolicy.class, JMSConnectionPolicyType.class, NodeHTTPConnectionPolicyType.class})
public abstract class BackendConnectionPolicy {}
