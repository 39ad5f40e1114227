/*
 * JPA entity holding an adapter deployable as a binary large object, together with its hash and a
 * key that the table keeps unique. The named queries fetch one row by key or every row. One
 * constructor reads a file, hashing it and loading its whole content into memory; the other takes
 * hash and bytes directly. Mapping annotations sit on the getters, so the provider reads and
 * writes the fields through them. getDeployableAsFile hands the stored bytes and key to
 * SynchronizationDataHelper to get a file with the ".adapter" suffix.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.common.util.GeneralUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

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
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.apache.commons.io.FileUtils;

@Entity
@Table(name = "ADAPTER_SYNC_DATA",
    uniqueConstraints = {@UniqueConstraint(columnNames = {"deployableKey"})})
@NamedQueries({
    // The key is bound as positional parameter 1; the unique constraint allows at most one row per
    // key.
    @NamedQuery(name = AdapterSynchronizationData.QUERY_GET_BY_DEPLOYABLE_KEY,
        query = "SELECT a FROM AdapterSynchronizationData a WHERE a.deployableKey = ?1"),
    @NamedQuery(name = AdapterSynchronizationData.QUERY_GET_ALL, query = "SELECT a FROM AdapterSynchronizationData a")})
public class AdapterSynchronizationData {

	public static final String QUERY_GET_BY_DEPLOYABLE_KEY = "AdapterSynchronizationData.getByKey";
	public static final String QUERY_GET_ALL = "AdapterSynchronizationData.getAll";

    protected Long id;

    protected String deployableKey;
    
    protected String deployableHash;

    protected byte[] deployable;
    
    public AdapterSynchronizationData() {
    }

    // IOException from hashing or reading the file propagates, and no object is made.
    public AdapterSynchronizationData(String key, File deployableFile) throws IOException {
        this(key, GeneralUtil.calculateFileHash(deployableFile), FileUtils.readFileToByteArray(deployableFile));
    }

    public AdapterSynchronizationData(String key, String deployableHash, byte[] data) {
        this.deployableKey = key;
        this.deployableHash = deployableHash;
        this.deployable = data;
    }

    // Generated by the provider when the row is persisted; null on a new object.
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
    
    // Requests lazy loading so that listing rows need not pull the byte content; the length bound
    // lets the column hold content of any size.
    @Lob
    @Basic(fetch = FetchType.LAZY, optional = false)
    @Column(length = Integer.MAX_VALUE, nullable = false)
    public byte[] getDeployable() {
        return deployable;
    }

    public void setDeployable(byte[] deployable) {
        this.deployable = deployable;
    }


    // Marked transient so the provider does not treat this getter as a persistent property.
    @Transient
    public File getDeployableAsFile() throws IOException {
        return SynchronizationDataHelper.getDeployableAsFile(getDeployable(), getDeployableKey(), ".adapter");
    }

    // Leaves out the byte content, which may be large.
    @Override
    public String toString() {
        return MessageFormat.format("AdapterSynchronizationData [id={0}, deployableKey={1}, deployableHash={2}]", getId(), getDeployableKey(), 
            getDeployableHash());
    }
}
