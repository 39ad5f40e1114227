package com.ralsalor.adapters.notp.ci.schema;

import com.ralsalor.adapters.notp.http.schema.HTTPConnectionPolicyType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The backend of a Cast Iron adapter: an HTTP connection to the Cast Iron server, whose procedures run
 * through the CastIron invoker unless the descriptor names another.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CIHTTPConnectionPolicyType")
public class CIHTTPConnectionPolicyType extends HTTPConnectionPolicyType {

	@Override
	public String getProcedureInvokerClass() {
		return procedureInvokerClass == null ? "com.ralsalor.adapters.ci.CastIron" : procedureInvokerClass;
	}
}
