/*
 * Cloudant design document that also carries the platform version string, captured at
 * construction.
 */
package com.ralsalor.database;

import com.cloudant.client.api.model.DesignDocument;
import com.ralsalor.common.constants.WlPlatformVersion;

public class DesignDocumentMfp extends DesignDocument {

  private String wlPlatformVersion;

  public DesignDocumentMfp() {
    this.wlPlatformVersion = WlPlatformVersion.getInstance().getVersion().toString();
  }

}
