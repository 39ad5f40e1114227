/*
 * Points at the thumbnail.png file in a gadget's folder under the resources root.
 */
package com.ralsalor.applications.resources;

public class ApplicationThumbnailResource extends ApplicationGenericResource {

    public ApplicationThumbnailResource(String gadgetUniqueName) {
        super(gadgetUniqueName, "thumbnail.png");
    }
    
}
