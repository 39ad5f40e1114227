package com.ralsalor.common.type;

/**
 * One skin of a deployed application environment: its name, the checksum and unpacked size of its
 * web resources, the checksum of the skin deployed before it, and the zip of its changes since
 * then (for direct update).
 */
public class SkinDeploymentData {

    private String skinName;
    private Long checksum;
    private Long previousDeployChecksum;
    private Long unpackedSize;
    private byte[] deltaZipBlob;

    public String getSkinName() {
        return skinName;
    }

    public void setSkinName(String skinName) {
        this.skinName = skinName;
    }

    public Long getChecksum() {
        return checksum;
    }

    public void setChecksum(Long checksum) {
        this.checksum = checksum;
    }

    public Long getPreviousDeployChecksum() {
        return previousDeployChecksum;
    }

    public void setPreviousDeployChecksum(Long previousDeployChecksum) {
        this.previousDeployChecksum = previousDeployChecksum;
    }

    public Long getUnpackedSize() {
        return unpackedSize;
    }

    public void setUnpackedSize(Long unpackedSize) {
        this.unpackedSize = unpackedSize;
    }

    public byte[] getDeltaZipBlob() {
        return deltaZipBlob;
    }

    public void setDeltaZipBlob(byte[] deltaZipBlob) {
        this.deltaZipBlob = deltaZipBlob;
    }
}
