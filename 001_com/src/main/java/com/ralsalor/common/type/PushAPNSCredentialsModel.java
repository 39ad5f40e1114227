package com.ralsalor.common.type;

/**
 * The Apple push credentials of an application: the certificate file's name and content, and
 * its password.
 */
public class PushAPNSCredentialsModel {

    private String certificateFileName;
    private String password;
    private ByteArrayWrapper data;

    public String getCertificateFileName() {
        return certificateFileName;
    }

    public void setCertificateFileName(String certificateFileName) {
        this.certificateFileName = certificateFileName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public ByteArrayWrapper getData() {
        return data;
    }

    public void setData(ByteArrayWrapper data) {
        this.data = data;
    }
}
