/*
 * Reads, stores and deletes gadgets and gadget applications through the JPA template of Spring's
 * JpaDaoSupport, with the instance fetched from the broker's bean factory under BEAN_ID. Gadgets
 * are keyed by unique name and applications by a numeric id. The store methods choose persist or
 * merge by whether that key is already known, and both delete methods merge before removing, so a
 * detached object can be passed in.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.common.type.Environment;
import com.ralsalor.core.util.RssBrokerUtils;

import java.util.List;

import org.springframework.orm.jpa.support.JpaDaoSupport;

/**
 * Data access for the gadgets of the widget service and their applications. An environment that
 * does not support multiple versions is looked up without its version.
 */
public class GadgetDAO extends JpaDaoSupport {

	/**
	 * getInstance looks the DAO up by this string and casts the result, so it has to be the id the
	 * bean factory registers this class under.
	 */
	public static final String BEAN_ID = "widgetGadgetDAO";

	public static GadgetDAO getInstance() {
		return (GadgetDAO) RssBrokerUtils.getBeanFactory().getBean(BEAN_ID);
	}

	@SuppressWarnings("unchecked")
	public List<Gadget> getAllGadgets() {
		return getJpaTemplate().findByNamedQuery(Gadget.QUERY_GET_ALL);
	}

	public Gadget getGadget(String uniqueName) {
		return getJpaTemplate().find(Gadget.class, uniqueName);
	}

	@SuppressWarnings("unchecked")
	public List<GadgetApplication> getAllApplications() {
		return getJpaTemplate().findByNamedQuery(GadgetApplication.QUERY_GET_ALL);
	}

	public GadgetApplication getGadgetApplicationById(Long id) {
		return getJpaTemplate().find(GadgetApplication.class, id);
	}

	@SuppressWarnings("unchecked")
	public GadgetApplication getGadgetApplication(String gadgetName, Environment environment, String version) {
		// Versioned environments filter by gadget, environment id and version; the others ignore
		// the version, as the keys of GadgetApplicationMap do.
		List<GadgetApplication> found = environment.isSupportMultipleVersion()
				? getJpaTemplate().findByNamedQuery(GadgetApplication.QUERY_GET_BY_VERSION, gadgetName, environment.getId(), version)
				: getJpaTemplate().findByNamedQuery(GadgetApplication.QUERY_GET_BY_ENVIRONMENT, gadgetName, environment.getId());
		// Only the first match is returned, and an empty result gives null rather than an
		// exception.
		return found.isEmpty() ? null : found.get(0);
	}

	public void store(Gadget gadget) {
		// A gadget's key is its unique name, so a lookup decides: persist when the name is new,
		// merge when it is already stored.
		if (getGadget(gadget.getUniqueName()) == null) {
			getJpaTemplate().persist(gadget);
		} else {
			getJpaTemplate().merge(gadget);
		}
	}

	public void store(GadgetApplication app) {
		// A null generated id marks an application that has never been stored.
		if (app.getId() == null) {
			getJpaTemplate().persist(app);
		} else {
			getJpaTemplate().merge(app);
		}
	}

	public void delete(Gadget gadget) {
		getJpaTemplate().remove(getJpaTemplate().merge(gadget));
	}

	public void deleteGadgetApplication(GadgetApplication app) {
		getJpaTemplate().remove(getJpaTemplate().merge(app));
	}
}
