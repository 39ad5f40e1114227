package com.ibm.pushworks.server.rest.resources;

import com.ibm.ralsalor.rest.doc.annotations.RDBaseURL;

import javax.ws.rs.Path;

/**
 * Subresource locator methods for all the Push REST APP resource
 */
@RDBaseURL(baseURL="https://example.com:443/myproject/imfpush/v1")
@Path("/")
public class PushResourceRouter extends Resource
{
  @Path("apps/{applicationId}/devices")
  public DeviceResource getDeviceResouce() {
    // Created with new, so the container does not inject into it. The router's pushService is
    // handed over by hand before returning.
    DeviceResource dr = new DeviceResource();
    dr.setPushService(this.pushService);
    return dr;
  }
  
  @Path("apps/{applicationId}/messages")
  public MessageResource geMessageResouce() {
    MessageResource mr = new MessageResource();
    mr.setPushService(this.pushService);
    
    return mr;
  }
  
  @Path("apps/{applicationId}/tags")
  public TagResource getTagResource() {
    TagResource tr = new TagResource();
    tr.setPushService(this.pushService);
    return tr;
  }
  
  
  @Path("apps/{applicationId}/subscriptions")
  public SubscriptionResource getSubscriptionResource() {
    SubscriptionResource sr = new SubscriptionResource();
    sr.setPushService(this.pushService);
    return sr;
  }
  
  /**
   * Catches the other paths, whose methods start with apps/{applicationId}. JAX-RS prefers the
   * locators above for devices, messages, tags and subscriptions because their templates have more
   * literal characters.
   */
  @Path("/")
  public ApplicationResource getApplicationResource() {
    ApplicationResource ar = new ApplicationResource();
    ar.setPushService(this.pushService);
    return ar;
  }


}
