package com.ralsalor.adapters.sap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.AdapterDeployment;

/**
 * A deployed SAP adapter's procedure calls a function through SapConnectionManager (its pool of
 * technical connections) and SAPProcedure, on the SAP connector's stand-in, whose functions answer their
 * import parameters as export parameters.
 */
public class SapAdapterTest {

	@Test
	public void aProcedureCallsAnSapFunctionWithItsImports() throws Exception {
		AdapterDeployment.deploy("sap", 0);
		JSONObject result = AdapterDeployment.invoke("SAPCustomers", "getCustomer", "[\"0000001\",\"Walldorf\"]");
		assertTrue(result.toString(), Boolean.TRUE.equals(result.get("isSuccessful")));
		assertEquals("0000001", result.get("CUSTOMERNO"));
		assertEquals("Walldorf", ((JSONObject) result.get("PI_ADDRESS")).get("CITY"));
	}

	@After
	public void undeploy() throws Exception {
		AdapterDeployment.undeploy("SAPCustomers");
	}
}
