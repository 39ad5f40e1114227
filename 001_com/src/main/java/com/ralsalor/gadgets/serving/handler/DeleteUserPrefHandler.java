/*
 * Deletes one stored user preference of the current user for the gadget's application environment,
 * keyed by the "userprefkey" request parameter. The lookup and the deletion run together inside a
 * transaction with REQUIRED propagation, and the reply is a bare 200 with no body.
 */
package com.ralsalor.gadgets.serving.handler;

import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.bean.UserPref;
import com.ralsalor.gadgets.bean.dao.IUserPrefDAO;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeleteUserPrefHandler extends APIMethodHandler {
	
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo info) throws ServletException, IOException {
		logGadgetActivity(info, "deleteuserprefs");
		
		final RalsalorApplicationEnvironmentRuntime appEnv = GadgetUtils.getApplicationEnvironmentFrom(info);
		final String upKey = req.getParameter("userprefkey");

		// The user ID is read inside the transaction action; a key not found among the user's
		// preferences makes the action do nothing, and the reply is still 200.
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				String userId = GadgetUtils.getAuthService().getUserRealmIdentity().name;
				IUserPrefDAO userPrefsDao = (IUserPrefDAO) RssBrokerUtils.getBeanFactory().getBean("userPrefDAO");
				Map<String, UserPref> userPrefs = userPrefsDao.getUserPrefs(appEnv.getUniqueName(), userId);
				if(userPrefs.containsKey(upKey)) {
					UserPref up = userPrefs.get(upKey);
					userPrefsDao.deleteUserPref(up);
				}
				
				return null;
			}
		});
		
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.flushBuffer();
	}
	
}
