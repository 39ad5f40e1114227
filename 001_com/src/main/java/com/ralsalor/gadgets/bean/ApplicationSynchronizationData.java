/*
 * JPA entity pairing a deployable key with the bytes of its .wlapp file and their hash.
 * GadgetApplication.getDeployableHash finds it through ClusterSynchronizationDAO by the
 * application's unique name. The id annotation sits on a getter, so JPA uses property access and
 * reads and writes every column through the getters and setters.
 */
package com.ralsalor.gadgets.bean;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.apache.commons.io.FileUtils;

/**
 * JPA entity with one stored application deployable (.wlapp) per deployableKey, in the form of
 * AdapterSynchronizationData. The time of the last change made to the application through the
 * console is kept beside it.
 */
@Entity
@Table(name = "APP_SYNC_DATA",
    uniqueConstraints = {@UniqueConstraint(columnNames = {"deployableKey"})})
@NamedQueries({
    // The unique constraint on deployableKey allows one row per key, so this query returns at most
    // one row.
    @NamedQuery(name = ApplicationSynchronizationData.QUERY_GET_BY_DEPLOYABLE_KEY,
        query = "SELECT a FROM ApplicationSynchronizationData a WHERE a.deployableKey = ?1"),
    @NamedQuery(name = ApplicationSynchronizationData.QUERY_GET_ALL, query = "SELECT a FROM ApplicationSynchronizationData a")})
public class ApplicationSynchronizationData {

	public static final String QUERY_GET_BY_DEPLOYABLE_KEY = "ApplicationSynchronizationData.getByKey";
	public static final String QUERY_GET_ALL = "ApplicationSynchronizationData.getAll";

    protected Long id;

    protected String deployableKey;

    protected String deployableHash;

    // The whole deployable is held in memory as one array.
    protected byte[] deployable;

    protected Date lastUpdateTime;

    public ApplicationSynchronizationData() {
    }

    // Reads the entire file into memory and stamps the current time. The hash is taken as handed
    // in and not compared with the bytes, and a read failure throws IOException before the
    // deployable and time are set.
    public ApplicationSynchronizationData(String key, String deployableHash, File deployableFile) throws IOException {
        this.deployableKey = key;
        this.deployableHash = deployableHash;
        this.deployable = FileUtils.readFileToByteArray(deployableFile);
        this.lastUpdateTime = new Date();
    }

    @Id
    @GeneratedValue
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Basic(optional = false)
    @Column(nullable = false)
    public String getDeployableKey() {
        return deployableKey;
    }

    public void setDeployableKey(String name) {
        this.deployableKey = name;
    }

    @Basic(optional = false)
    @Column(nullable = false)
    public String getDeployableHash() {
        return deployableHash;
    }

    public void setDeployableHash(String hash) {
        this.deployableHash = hash;
    }

    // Lazy fetch is only a hint to the JPA provider; when it is honoured, loading a row for its
    // key or hash need not read the bytes.
    @Lob
    @Basic(fetch = FetchType.LAZY, optional = false)
    @Column(length = Integer.MAX_VALUE, nullable = false)
    public byte[] getDeployable() {
        return deployable;
    }

    public void setDeployable(byte[] deployable) {
        this.deployable = deployable;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    @Override
    public String toString() {
        // Leaves out the deployable bytes; MessageFormat groups the id by the default locale, so
        // id 12345 prints as 12,345 in an English locale.
        return MessageFormat.format("ApplicationSynchronizationData [id={0}, deployableKey={1}, deployableHash={2}]", getId(), getDeployableKey(),
            getDeployableHash());
    }
}
