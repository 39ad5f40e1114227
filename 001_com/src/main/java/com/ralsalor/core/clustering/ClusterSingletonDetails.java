/*
 * JPA entity for a cluster singleton row in CLUSTER_SINGLETONS, keyed by the ID column, which is
 * its only persisted field. The transient fields carry the document id, revision, platform version
 * and entity type for the Cloudant store. A record passes validate only when its id is set, and
 * getIndexFields derives the index names from the IndexFields enum.
 */
package com.ralsalor.core.clustering;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import com.ralsalor.common.constants.WlPlatformVersion;
import com.ralsalor.gadgets.bean.ValidatableEntity;

/**
 * The record of a singleton of the cluster, kept in the database (or in Cloudant) under its id.
 */
@Entity
@Table(name = "CLUSTER_SINGLETONS")
@NamedQueries({
	@NamedQuery(name = "ClusterSingletonDetails.getAll", query = "SELECT s FROM ClusterSingletonDetails s")
})
public class ClusterSingletonDetails implements ValidatableEntity {

	public enum IndexFields {
		id
	}

	@Id
	@Basic(optional = false)
	@Column(name = "ID", nullable = false)
	private String id;

	@Transient
	private String _id;
	// A non-null revision is what alreadyExistsOnCloudant reads as the record already existing
	// there.
	@Transient
	private String _rev;
	// Captured when the object is constructed, not when it is stored.
	@Transient
	private String wlPlatformVersion = WlPlatformVersion.getInstance().getVersion().toString();
	@Transient
	private String mfpEntityType = ClusterSingletonDetails.class.getSimpleName();

	public ClusterSingletonDetails() {
	}

	public ClusterSingletonDetails(String id) {
		this.id = id;
	}

	public String getSingletonId() {
		return id;
	}

	/** Whether the record was read from Cloudant, which gave it a revision. */
	public boolean alreadyExistsOnCloudant() {
		return _rev != null;
	}

	public void validate() {
		if (id == null) {
			throw new IllegalArgumentException("Field 'id' cannot be null");
		}
	}

	// Built from the enum constant names, so this currently yields ["id"], and each constant added
	// to IndexFields adds an index field.
	public static List<String> getIndexFields() {
		List<String> fields = new ArrayList<String>();
		for (IndexFields field : IndexFields.values()) {
			fields.add(field.name());
		}
		return fields;
	}
}
