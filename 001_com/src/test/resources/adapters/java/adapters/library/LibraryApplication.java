package adapters.library;

import com.ralsalor.wink.extensions.MFPJAXRSApplication;

/** The adapter's JAX-RS application: the resources of its own package. */
public class LibraryApplication extends MFPJAXRSApplication {
}
