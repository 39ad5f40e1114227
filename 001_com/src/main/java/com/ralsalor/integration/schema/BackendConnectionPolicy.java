package com.ralsalor.integration.schema;

import com.ralsalor.adapters.cachinglayer.schema.CachingLayerPolicyType;
import com.ralsalor.adapters.ci.schema.CIHTTPConnectionPolicyType;
import com.ralsalor.adapters.http.schema.HTTPConnectionPolicyType;
import com.ralsalor.adapters.jmx.schema.JMSConnectionPolicyType;
import com.ralsalor.adapters.ldap.schema.LDAPConnectionPolicy;
import com.ralsalor.adapters.nwgateway.schema.NWGatewayHTTPConnectionPolicyType;
import com.ralsalor.adapters.sap.schema.JCOConnectionPolicy;
import com.ralsalor.adapters.sql.schema.SQLConnectionPolicy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the BackendConnectionPolicy complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BackendConnectionPolicy")
@XmlSeeAlso({ NullConnectionPolicyType.class,
              HTTPConnectionPolicyType.class,
              LDAPConnectionPolicy.class,
              CIHTTPConnectionPolicyType.class,
              NWGatewayHTTPConnectionPolicyType.class,
              JMSConnectionPolicyType.class,
              SQLConnectionPolicy.class,
              CachingLayerPolicyType.class,
              JCOConnectionPolicy.class
              // ADD:PICK-UP: Add extra backends (if any)
})
public abstract class BackendConnectionPolicy {

}
