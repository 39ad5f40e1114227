/*
 * Transaction action that, on commit, enables or disables an existing push environment according
 * to a remote-disable access rule.
 */
package com.ralsalor.twopc.runtime;

import com.ibm.pushworks.server.core.api.PushService;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.ApplicationEnvironmentAccessRule;
import com.ralsalor.common.type.RemoteDisableAction;
import com.ralsalor.core.util.Services;

public class WLPushRemoteDisableAction implements ITransactionAction {
	ApplicationEnvironmentAccessRule accessRule;
	String envId;
	public WLPushRemoteDisableAction(ApplicationEnvironmentAccessRule accessRule, String envId){
		this.accessRule = accessRule;
		this.envId = envId;
	}

	@Override
	public StatusMessage commit() {
		PushService pushService = Services.getPushService();
		if (pushService.environmentExists(envId)){
			// Only a BLOCK rule disables the environment; a null rule or any other action enables
			// it, so clearing the rule re-enables a blocked environment.
			if (accessRule != null && accessRule.getAction() == RemoteDisableAction.BLOCK){
				pushService.updateEnvironment(envId, false);
			} else {
				pushService.updateEnvironment(envId, true);
			}
		}
		// The info message is returned even when the environment does not exist and nothing was
		// updated.
		return StatusMessage.createInfoMessage("Push environment updated");
	}

	@Override
	public StatusMessage rollback() {
		return null;
	}
}
