/*
 * Reads, saves and deletes AppVersionAccessData rows through Spring's JPA template. The lookup by
 * application passes its gadget, environment and version to the three-part lookup, and deleting by
 * application looks the rule up first.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.api.AppVersionAccessService;

import java.util.List;

import org.springframework.orm.jpa.support.JpaDaoSupport;

/**
 * Keeps the application version access rules in the database.
 */
public class AppVersionAccessServiceBean extends JpaDaoSupport implements AppVersionAccessService {

	@Override
	public AppVersionAccessData getAppVersionAccessData(GadgetApplication app) {
		return getAppVersionAccessData(app.getGadget(), app.getEnvironment(), app.getVersion());
	}

	@Override
	@SuppressWarnings("unchecked")
	public AppVersionAccessData getAppVersionAccessData(Gadget gadget, Environment environment, String version) {
		List<AppVersionAccessData> found = getJpaTemplate().findByNamedQuery(AppVersionAccessData.QUERY_GET,
				gadget.getUniqueName(), environment.getId(), version);
		// Returns the first matching rule, or null when the gadget has no rule for that
		// environment and version.
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public void storeAppVersionAccessData(AppVersionAccessData data) {
		if (data.getId() == null) {
			getJpaTemplate().persist(data);
		} else {
			getJpaTemplate().merge(data);
		}
	}

	@Override
	public void deleteAppVersionAccessData(AppVersionAccessData data) {
		// JPA's remove needs a managed entity, so the possibly detached data is merged first and
		// the managed copy is removed.
		getJpaTemplate().remove(getJpaTemplate().merge(data));
	}

	@Override
	public void deleteAppVersionAccessDataFor(GadgetApplication app) {
		AppVersionAccessData data = getAppVersionAccessData(app);
		if (data != null) {
			deleteAppVersionAccessData(data);
		}
	}
}
