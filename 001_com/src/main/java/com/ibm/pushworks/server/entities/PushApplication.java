/*
 * Maps a PUSH_APPS row to a generated ID and an APP_NAME that the table keeps unique, plus lazily
 * loaded environments and tags that cascade all operations. The named queries fetch every
 * application or one by name. Jackson reads fields directly and ignores getters and setters.
 */
package com.ibm.pushworks.server.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "PUSH_APPS", uniqueConstraints = { @UniqueConstraint(columnNames="APP_NAME")})
@NamedQueries({
	@NamedQuery(name=PushApplication.QUERY_GET_ALL_APPLICATIONS, query="SELECT a FROM PushApplication a"),
	@NamedQuery(name=PushApplication.QUERY_GET_BY_APPLICATION_ID, query="SELECT a FROM PushApplication a WHERE a.name = :name")
})
@JsonAutoDetect(fieldVisibility=Visibility.ANY,getterVisibility=Visibility.NONE,setterVisibility =Visibility.NONE)
public class PushApplication extends PushResource {
	//Query names
	public static final String QUERY_GET_ALL_APPLICATIONS = "PushApplication.getAll";
	// The query behind this name filters on the name field through the :name parameter, so the
	// unique APP_NAME lets at most one row match.
	public static final String QUERY_GET_BY_APPLICATION_ID = "PushApplication.getById";

	private static final long serialVersionUID = 1431534487798246500L;
	
	@Id
	@GeneratedValue
	@Column(name = "ID", nullable = false)
	private Long id;
	
	/**
	 * unique
	 */
	@Column(name = "APP_NAME", nullable = false)
	private String name;
	
	// mappedBy makes the application field of PushEnvironment own the link, and the list loads on
	// first access.
	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "application")
	private List<PushEnvironment> environments;

	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "application")
	private List<PushTag> tags;
	
	// Jackson's ANY field visibility writes this constant into the JSON output.
	private final String mfpEntityType = "PushApplication";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return String.format("PushApplication [name=%s]", getName());
	}
}
