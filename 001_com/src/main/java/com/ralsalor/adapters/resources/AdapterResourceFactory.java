/*
 * Spring-wired factory that holds the sandbox factory and login configuration service each
 * AdapterResource needs, so callers supply only the archive bytes.
 */
package com.ralsalor.adapters.resources;

import com.ralsalor.adapters.rest.JAXRSSandboxFactory;
import com.ralsalor.core.auth.impl.LoginConfigurationServiceBean;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class AdapterResourceFactory {

	private JAXRSSandboxFactory JAXRSSandboxFac;
	
	private LoginConfigurationServiceBean logCfgSvc;
	
	@Autowired
	public AdapterResourceFactory(JAXRSSandboxFactory JAXRSSandboxFac, LoginConfigurationServiceBean logCfgSvc) {
		this.JAXRSSandboxFac = JAXRSSandboxFac; 
		this.logCfgSvc = logCfgSvc;
	}
	
	public AdapterResource createAdapterResource(byte[] adapterData) throws IOException {
		// Each call hashes the given bytes through the AdapterResource constructor.
		return new AdapterResource(adapterData, JAXRSSandboxFac, logCfgSvc);
	}
}
