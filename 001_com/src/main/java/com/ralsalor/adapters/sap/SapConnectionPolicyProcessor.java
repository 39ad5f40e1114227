/*
 * Turns a backend connection policy into a SapConnectionManager by copying host, client, user,
 * password, system number and pool size from a JCOConnectionPolicy.
 */
package com.ralsalor.adapters.sap;

import com.ralsalor.adapters.notp.sap.schema.JCOConnectionPolicy;
import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;
import com.ralsalor.integration.model.ConnectionManager;
import com.ralsalor.integration.processors.ConnectionPolicyProcessor;

public class SapConnectionPolicyProcessor implements ConnectionPolicyProcessor {

	@Override
	public ConnectionManager getConnectionPolicy(BackendConnectionPolicy bcp) {
		// Any other policy type fails at once with a RuntimeException that names the class found.
		if(!(bcp instanceof JCOConnectionPolicy)){
			throw new RuntimeException("Invalid BackendConnectionPolicy. Expected JCOConnectionPolicy, found "+bcp.getClass().getName()); 
		}
		JCOConnectionPolicy connectionPolicy = (JCOConnectionPolicy)bcp;
		String host = connectionPolicy.getJcoClientAsHost(); 
		String client = connectionPolicy.getJcoClientClient();
		String password = connectionPolicy.getJcoClientPasswd();
		String sysnr =  connectionPolicy.getJcoClientSysnr();
		String user = connectionPolicy.getJcoClientUser();
		String maxConnections = connectionPolicy.getMaxConnections();

		// The constructor takes user before password, which differs from the order of the reads
		// above.
		return new SapConnectionManager(host, client, user, password, sysnr, maxConnections);
	}

}
