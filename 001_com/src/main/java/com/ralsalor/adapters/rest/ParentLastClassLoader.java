/*
 * A class loader that searches its own URLs (directories or jar files) before delegating to the
 * parent, with prefix lists that change the order per class or resource. loadClass first reuses
 * classes already defined here, sends names the parent loaded before straight back to it, then
 * tries internalFindClass and only afterwards the parent or the system loader. Class and resource
 * lookups both go through internalFindResource and findResourceInURL, which return a ResourceDEF
 * carrying the URL, manifest, jar entry and bytes used by defineClassFromURL. Prefix lists are
 * filled after construction, and dispose must be the last call because it sets the class and
 * package caches to null.
 */
package com.ralsalor.adapters.rest;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.util.GeneralUtil;

import java.beans.Introspector;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;

/**
 * Prefix lists are matched with String.startsWith, so an entry "com.a" also matches "com.abc.X";
 * include the trailing dot to limit a match to one package.
 */
public class ParentLastClassLoader extends URLClassLoader {

    /**
     * Debug-level logger; every method logs its steps through it under a local sourceMethod label.
     */
    private final RalsalorServerLogger logger=new RalsalorServerLogger(getClass(), RalsalorLogger.MessagesBundles.CORE);
  
    /**
     * Kept here as well as in the superclass so loadClass can call the parent directly; a null
     * value makes loadClass fall back to the system class loader.
     */
    private ClassLoader parentCL;
    /**
     * Prefixes whose classes are still defined by this loader, but from the URL that getResource
     * resolves (see findExtensionClass), which may come from the parent.
     */
    private ArrayList<String> parentPackages;
    /**
     * Prefixes for which this loader never defines a class or finds a resource itself, leaving
     * them to the parent.
     */
    private ArrayList<String> parentOnlyPackages;
    /**
     * The search path in order; the first URL holding a resource wins in internalFindResource.
     */
    private URL[] urls;

    /**
     * Result of a resource lookup: where it was found, the jar manifest if any, the jar entry for
     * signer data, and the bytes already read from a jar so they need not be read again.
     */
    public class ResourceDEF{
        public URL url;
        public Manifest manifest;
        /**
         * Package-private so only this loader reads it, in defineClassFromURL, to get code signers
         * and certificates.
         */
        JarEntry ent;
        public byte[] data = null;
        
        public ResourceDEF(URL url) {
            this.url=url;
        }
        
        public ResourceDEF() {
        }
        
        @Override
        public String toString() {
            return "ResourceDEF [url=" + url + ", manifest=" + manifest + "]";
        }
        
    }
    
    /**
     * Classes defined through the local branch of loadClass; dispose flushes them from the
     * Introspector caches.
     */
    private HashSet<Class<?>> myLoadedClasses=new HashSet<Class<?>>();
    /**
     * Resource name prefixes that must resolve only from this loader's URLs, never from the
     * parent.
     */
    private TreeSet<String> privateResources=new TreeSet<String>();
    /**
     * Packages defined by this loader, keyed by dotted name; getPackage answers only from this
     * map.
     */
    private TreeMap<String, Package> myPackages=new TreeMap<String, Package>();
    /**
     * Names the parent has already supplied, so later loads skip the local search and go straight
     * to the parent.
     */
    private HashSet<String> classesLoadedByParent=new HashSet<String>();
    
    /**
     * Null urls and null parentPackages are both treated as empty arrays, so the loops over them
     * never see null.
     */
    public ParentLastClassLoader(URL[] urls, String[] parentPackages, ClassLoader parentCL) throws ClassNotFoundException {
        super((urls == null) ? new URL[0] : urls, parentCL);
        String sourceMethod = "ParentLastClassLoader";
        if (parentPackages == null) {
            parentPackages = new String[0];
        }
        this.parentCL = parentCL;
        this.parentPackages = new ArrayList<String>(Arrays.asList(parentPackages));        
        parentOnlyPackages =new ArrayList<String>();
        this.urls = (urls == null ? new URL[0] : urls);
        if (logger.isDebugEnabled()) {
            logger.debug(sourceMethod, "Creating: " + getClass() + " instance...");
            for (URL url : this.urls) {
                logger.debug(sourceMethod, "Loading URL: " + url);
            }
            logger.debug(sourceMethod, "Parent class loader is: " + parentCL);
            logger.debug(sourceMethod, "Parent packages: " + parentPackages);
        }
    }
    
    /**
     * Adds a prefix to parentPackages, so matching classes take the findExtensionClass route in
     * internalFindClass.
     */
    public void addInternalPackage(String packageName) {
        String sourceMethod = "addInternalPackage";
        logger.debug(sourceMethod, "Adding internal package: " + packageName);
        parentPackages.add(packageName);
    }

    /**
     * Takes effect for the next lookup only; classes already defined here stay defined.
     */
    public void addPackageToParentOnly(String packageName) {
        parentOnlyPackages.add(packageName);
    }

    /**
     * Adds a prefix that getResource, getResources, findResources and internalFindResource treat
     * as private.
     */
    public void addPrivateResource(String resourceName) {
        String sourceMethod = "addPrivateResource";
        logger.debug(sourceMethod, "Adding private resource: " + resourceName);
        privateResources.add(resourceName);
    }

    /**
     * Synchronized on the loader so two threads cannot define the same class twice, which
     * defineClass would reject with a LinkageError.
     */
    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        String sourceMethod="loadClass";
        logger.debug(sourceMethod, "Loading class: " + name + " resolve: " + resolve);
        Class<?> c = findLoadedClass(name);
        if (c == null) {
            logger.debug(sourceMethod, "findLoadedClass(" + name + ") is null");
            try {
                // Once a name is recorded here the local search is never tried for it again, even
                // if a local URL would now hold it.
                if (classesLoadedByParent.contains(name)) {
                    logger.debug(sourceMethod, "realoading " + name + " from parent");
                    c = parentCL.loadClass(name);
                }
                else {
                    // A null result means no local match, or a parent-only prefix; a
                    // ClassNotFoundException from the parent-package route is caught below.
                    c = internalFindClass(name);
                    if (c == null) {
                        logger.debug(sourceMethod, "internalFindClass(" + name + ") is null");
    
                        if (parentCL != null) {
                            logger.debug(sourceMethod, "calling parentCL.loadClass(" + name + ")");
                            c = parentCL.loadClass(name);
                            if (c != null) {
                                classesLoadedByParent.add(name);
                            }
                        }
                        else {
                            logger.debug(sourceMethod, "calling findBootstrapClassOrNull(" + name + ")");
                            // With no parent the system class loader is tried; any failure there
                            // yields null rather than an exception.
                            c = findBootstrapClassOrNull(name);
                        }
                    }
                    else {
                        logger.debug(sourceMethod, "internalFindClass(" + name + ") is not null");
                        myLoadedClasses.add(c);
                    }
                }
            }
            catch (ClassNotFoundException e) {
                logger.debug(e, sourceMethod, "ClassNotFoundException(" + e + ") caught");
            }
            // Classes found at this point are not added to myLoadedClasses, so dispose does not
            // flush them.
            if (c == null) {
                logger.debug(sourceMethod, "calling findClass(" + name + ")");
                c = findClass(name);
            }

        }
        // When resolve is true resolveClass links the class before it is returned.
        if (resolve) {
            logger.debug(sourceMethod, "resolving class (" + c + ")...");
            resolveClass(c);
        }
        logger.debug(sourceMethod, "returnung: " + c);
        return c;
    }

    /**
     * Same search as the local branch of loadClass but turns a null result into
     * ClassNotFoundException, as the ClassLoader contract requires.
     */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        Class<?> cls = internalFindClass(name);
        if (cls == null) {
            throw new ClassNotFoundException(name);
        }
        return cls;
    }

    private Class<?> internalFindClass(String name) throws ClassNotFoundException {
        String sourceMethod="findClass";
        logger.debug(sourceMethod,"findClass(" + name + ")");
        // Parent-only prefixes are checked first, so a name in both lists is left to the parent.
        if (parentOnlyPackages != null) {
            for (String p : parentOnlyPackages) {
                if (name.startsWith(p)) {
                    return null;
                }
            }
        }
        if (parentPackages != null) {
            logger.debug(sourceMethod,"parentPackages is not null");
            for (String p : parentPackages) {
                if (name.startsWith(p)) {
                    logger.debug(sourceMethod,"name: " + name + ", starts with: " + p + " calling findExtensionClass(" + name + ")");
                    return findExtensionClass(name);
                }
            }
        }
        // Example: com.a.B becomes com/a/B.class, the path looked up in each URL.
        String path = name.replace('.', '/').concat(".class");
        
        logger.debug(sourceMethod,"calling internalFindResource(" + path + ")");
        ResourceDEF resDef = internalFindResource(path);
        if (resDef != null) {
            logger.debug(sourceMethod,"calling defineClassFromURL(" + name + "," + resDef + ")");
            return defineClassFromURL(name, resDef);
        }
        logger.debug(sourceMethod,"Class: " + name + " not found, returning null");
        return null;
    }

    /**
     * Loads the bytes, then builds a CodeSource: jar code signers are preferred, then jar
     * certificates, else unsigned; folder resources have no jar entry and are always unsigned.
     */
    private Class<?> defineClassFromURL(String name, ResourceDEF resDef) throws ClassNotFoundException {
        String sourceMethod="defineClassFromURL";
        ByteBuffer byteCode;
        try {
            byteCode = loadResource(resDef);
        }
        catch (IOException e) {
            logger.debug(e, sourceMethod, "caught IOException");
            logger.debug(sourceMethod, "throwing ClassNotFoundException(" + name + "," + e + ")");
            // The IOException is kept as the cause so callers can see why reading failed.
            throw new ClassNotFoundException(name, e);
        }
        CodeSource cs = null;
        CodeSigner[] signers=null;
        Certificate[] certs=null;
        if (resDef.ent != null) {
            signers = resDef.ent.getCodeSigners();
            certs=resDef.ent.getCertificates();
        }
        if (signers != null) {
            cs= new CodeSource(resDef.url, signers);
        }
        else if (certs != null){
            cs=new CodeSource(resDef.url, certs);
        }
        else {
            cs=new CodeSource(resDef.url, (CodeSigner[])null);
        }
        return defineClass(name, byteCode, resDef, cs);
    }
    
    /**
     * Tries the path with a leading slash first, then without; findResourceInURL strips the slash,
     * but the superclass fallback may not.
     */
    private Class<?> findExtensionClass(String name) throws ClassNotFoundException {
        String sourceMethod="findExtensionClass";
        logger.debug(sourceMethod, "called findExtensionClass(" + name + ")");
        String path = name.replace('.', '/') + ".class";
        logger.debug(sourceMethod, "calling getResource(/" + path + ")");
        // getResource can fall back to the parent, so the bytes may come from the parent's URL
        // while the class is still defined by this loader.
        URL url = getResource("/" + path);
        if (url == null) {
            logger.debug(sourceMethod, "getResource(/" + path + ") returned null");
            logger.debug(sourceMethod, "calling getResource(" + path + ")");
            url = getResource(path);
            logger.debug(sourceMethod, "getResource(" + path + ") returned: " + url);
        }
        if (url == null) {
                logger.debug(sourceMethod, "throwing ClassNotFoundException(" + name + ")");
           throw new ClassNotFoundException(name);
        }

        return defineClassFromURL(name, new ResourceDEF(url));
    }

    /**
     * Defines the package before the class so getPackage can return it for the new class.
     */
    private Class<?> defineClass(String name, ByteBuffer byteCode, ResourceDEF resDef, CodeSource cs) {
        String sourceMethod="defineClass";
        logger.debug(sourceMethod, "defineClass(" + name + "," + byteCode + "," + resDef + ")");
        // Example: com.a.B gives package com.a.
        String pname = name.substring(0, name.lastIndexOf('.'));
        
        logger.debug(sourceMethod, "calling definePackageIfNeed(" + resDef + "," + pname + ")");
        definePackageIfNeed(resDef, pname);

        try {
            return defineClass(name, byteCode, cs);
        }
        catch(UnsupportedClassVersionError e) {
            throw new Error("The adapter was built with a later version of Java than is used to run the server.");
        }
    }


    /**
     * Answers only from myPackages, without asking the parent, so packages defined by other
     * loaders are not seen here.
     */
    @Override
    protected Package getPackage(String name) {
        String sourceMethod="getPackage";
        logger.debug(sourceMethod,"getPackage(" + name + ")");
        Package retVal = myPackages.get(name);
        logger.debug(sourceMethod,"retVal=" + retVal);
        return retVal;
    }

    /**
     * The map check keeps definePackage from running twice for the same name, which ClassLoader
     * rejects with IllegalArgumentException.
     */
    private void definePackageIfNeed(ResourceDEF resDef, String pname) {
        String sourceMethod="definePackageIfNeed";
        logger.debug(sourceMethod,"definePackageIfNeed(" + resDef + ")");
        Package pkg = myPackages.get(pname);
        logger.debug(sourceMethod,"pkg = " + pkg);
        if (pkg == null) {
            logger.debug(sourceMethod,"resDef.manifest = " + resDef.manifest);
            if (resDef.manifest != null) {
                // A jar manifest supplies the package's specification and implementation
                // attributes; without one every attribute is null.
                pkg=definePackage(pname, resDef.manifest, null);
            }
            else {
                pkg=definePackage(pname, null, null, null, null, null, null, null);
            }
        }
        logger.debug(sourceMethod,"myPackages.put(" + pname + ", " + pkg + ")");
        myPackages.put(pname, pkg);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        String sourceMethod="getResources";
        logger.debug(sourceMethod,"getResources(" + name + ")");
        if (isPrivateResource(name)) {
            logger.debug(sourceMethod,name + "is private resource");
            return findResources(name);
        }
        logger.debug(sourceMethod,"calling super.getResources(" + name + ")");
        return super.getResources(name);
    }

    
    /**
     * A leading slash is ignored, so "/META-INF/x" matches the private prefix "META-INF/".
     */
    private boolean isPrivateResource(String name) {
        if (name.startsWith("/")) {
            name=name.substring(1);
        }
        for (String privateResource : privateResources) {
            if (name.startsWith(privateResource)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns only the URL of the ResourceDEF found by getResourceInternal.
     */
    @Override
    public URL getResource(String name) {
        String sourceMethod="getResource";
        logger.debug(sourceMethod,"getResource(" + name + ")");
        ResourceDEF def = getResourceInternal(name);
        logger.debug(sourceMethod,"def=" + def);
        return (def == null) ? null : def.url;
    }

    /**
     * Local URLs come first; a private resource returns the local result even when it is null, and
     * anything else falls back to the superclass lookup.
     */
    private ResourceDEF getResourceInternal(String name) {
        String sourceMethod="getResourceInternal";
        logger.debug(sourceMethod,"getResourceInternal(" + name + ")");
        logger.debug(sourceMethod,"calling internalFindResource(" + name + ")");
        ResourceDEF def = internalFindResource(name);
        logger.debug(sourceMethod,"def=" + def);
        
        if (isPrivateResource(name)) {
           logger.debug(sourceMethod, def + " is a private resource. returning it.");
           return def; 
        }
        if (def == null) {
            // The superclass lookup asks the parent and then findResource, which runs
            // internalFindResource again.
            URL superRes = super.getResource(name);
            logger.debug(sourceMethod,"super.getResource(" + name + ")=" + superRes);
            if (superRes == null) {
                logger.debug(sourceMethod,"return null");
                return null;
            }
            logger.debug(sourceMethod,"return new ResourceDEF(" + superRes + ")");
            return new ResourceDEF(superRes);
        }
        logger.debug(sourceMethod,"return " + def);
        return def;
    }

    
    /**
     * Jar resources already carry their bytes; folder and fallback resources are read fully from
     * their URL stream, which is closed even if copying fails.
     */
    private ByteBuffer loadResource(ResourceDEF resDef) throws IOException {
        if (resDef.data != null) {
            return ByteBuffer.wrap(resDef.data);
        }
        InputStream is = resDef.url.openStream();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOUtils.copy(is, baos);

            return  ByteBuffer.wrap(baos.toByteArray());
        }
        finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Catches every Throwable, errors included, and returns null so loadClass can still try
     * findClass.
     */
    private Class<?> findBootstrapClassOrNull(String name) {
        String sourceMethod="findBootstrapClassOrNull";
        try {
            logger.debug(sourceMethod,"findBootstrapClassOrNull(" + name + ")");
            Class<?> retVal = findSystemClass(name);
            logger.debug(sourceMethod, "findSystemClass(" + name + ")="+ retVal);
            return retVal; 
        } catch (Throwable t) {
            logger.debug(t, sourceMethod, "caught Throwable(" + t + ")");
            logger.debug(sourceMethod, "returning null");
            return null;
        }
    }
    /**
     * Collects at most one match per URL, in urls order; an I/O error ends the loop but keeps the
     * matches found so far.
     */
    @Override
    public Enumeration<URL> findResources(String name) throws IOException {
        String sourceMethod="findResources";
        logger.debug(sourceMethod,"findResources(" + name + ")");
        ArrayList<URL> lst=new ArrayList<URL>();
        try {
            for (URL url : urls) {
                logger.debug(sourceMethod,"checking URL: " + url);
                ResourceDEF resDef= findResourceInURL(url, name);
                if ((resDef != null) && (resDef.url != null)) {
                    logger.debug(sourceMethod,"found resoure: " + resDef + " in URL: " + url);
                    lst.add(resDef.url);
                }

            }
        }
        catch (MalformedURLException e) {
            logger.debug(e, sourceMethod, "caught MalformedURLException");
            e.printStackTrace();
            e.getMessage();
        }
        catch (IOException e) {
            logger.debug(e, sourceMethod, "caught IOException");
            e.printStackTrace();
        }
        if (lst.size() > 0) {
            logger.debug(sourceMethod,"lst.size() > 0, returning lst");
            return listToEnumeration(lst);
        }
        // A private resource with no local match yields an empty enumeration instead of reaching
        // the superclass.
        if (isPrivateResource(name)) {
            logger.debug(sourceMethod,"isPrivateResource(" + name + ")=true, returning empty list");
            return listToEnumeration(new ArrayList<URL>());
        }
        // The superclass search runs over the same URLs through URLClassLoader's own lookup.
        Enumeration<URL> retVal = super.findResources(name);
        logger.debug(sourceMethod,"super.findResources(" + name + ")=" + retVal + ", returning it.");
        return retVal;
    }
    
    /**
     * nextElement throws NoSuchElementException past the end, as the wrapped Iterator does.
     */
    private Enumeration<URL> listToEnumeration(ArrayList<URL> lst) {
        final Iterator<URL> iter=lst.iterator();
        return new Enumeration<URL>() {
            @Override
            public boolean hasMoreElements() {
                return iter.hasNext();
            }

            @Override
            public URL nextElement() {
                return iter.next();
            }
        };
    }

    @Override
    public URL findResource(String name) {
        String sourceMethod="findResource";
        logger.debug(sourceMethod,"findResource(" + name + ")");
        ResourceDEF resDef = internalFindResource(name);
        logger.debug(sourceMethod,"internalFindResource(" + name + ")=" + resDef);
        if (resDef != null) {
            logger.debug(sourceMethod,"returning " + resDef.url);
            return resDef.url;
        }
        logger.debug(sourceMethod,"returning null");
        return null;
    }

    private ResourceDEF internalFindResource(String name) {
        String sourceMethod="internalFindResource";
        logger.debug(sourceMethod,"internalFindResource(" + name + ")");
        // Here the prefixes are compared with the resource path as given, so a dotted prefix such
        // as com.a does not match com/a/B.class.
        if (parentOnlyPackages != null) {
            for (String p : parentOnlyPackages) {
                if (name.startsWith(p)) {
                    return null;
                }
            }
        }
        // The first URL holding the name wins; an exception ends the loop and the search continues
        // below.
        try {
            for (URL url : urls) {
                logger.debug(sourceMethod,"checking URL: " + url);
                ResourceDEF resDef = findResourceInURL(url, name);
                logger.debug(sourceMethod,"findResourceInURL(" + url + "," + name + ")=" + resDef);

                if (resDef != null) {
                    logger.debug(sourceMethod,"returning " + resDef);
                    return resDef;
                }
            }
        }
        catch (MalformedURLException e) {
            logger.debug(e, sourceMethod, "MalformedURLException caught");
            e.printStackTrace();
            e.getMessage();
        }
        catch (IOException e) {
            logger.debug(e, sourceMethod, "IOException caught");
            e.printStackTrace();
        }
        if (isPrivateResource(name)) {
            logger.debug(sourceMethod,"isPrivateResource(" + name + ")=true, returning null");
            return null;
        }
        ResourceDEF resDef=new ResourceDEF();
        // Falls back to URLClassLoader's own lookup over the same URLs, returning null when that
        // finds nothing.
        resDef.url=super.findResource(name);
        ResourceDEF retVal = ((resDef.url == null) ? null : resDef);
        logger.debug(sourceMethod,"returning " + retVal);
        return retVal;
    }

    /**
     * A URL with an empty file part is skipped; a directory is checked for a child file, and
     * anything else is opened as a jar, so a file that is not a jar throws an IOException that
     * ends the caller's loop.
     */
    private ResourceDEF findResourceInURL(URL url, String name) throws IOException {
        String sourceMethod="findResourceInURL";
        logger.debug(sourceMethod,"findResourceInURL(" + url + "," + name +")");
        if (name.startsWith("/")) {
            name=name.substring(1);
            logger.debug(sourceMethod,"name=" + name);
        }
        File f;
        logger.debug(sourceMethod,"url.getFile()=" + url.getFile());
        if (url.getFile() != null && url.getFile().length() > 0) {
            f = GeneralUtil.getUrlAsFile(url);   
            logger.debug(sourceMethod,"f.isDirectory()=" + f.isDirectory());
            if (f.isDirectory()) { 
                File resF=new File(f, name);
                if (resF.exists()) {
                    logger.debug(sourceMethod,"resF.exists()=true");
                    ResourceDEF resFromFolder= createResourceDEFFromFolder(f, resF);
                    logger.debug(sourceMethod,"resFromFolder=" + resFromFolder + ", returning it.");
                    return resFromFolder;
                }
            }
            else {// else check for jar file
                logger.debug(sourceMethod,"Assuming that: " + f + " is a Jar file...");
                // The jar is opened and closed on every lookup; nothing stays open between calls.
                JarFile jf = new JarFile(f); 
                try {
                JarEntry ent = jf.getJarEntry(name);
                logger.debug(sourceMethod,"jf.getJarEntry(" + name + ")=" + ent);                        
                if (ent != null) {
                    // The entry bytes are read before the jar is closed in the finally block,
                    // since the stream cannot be read afterwards.
                    ByteArrayOutputStream baos=new ByteArrayOutputStream();
                    InputStream is = jf.getInputStream(ent);
                    IOUtils.copy(is, baos);
                    IOUtils.closeQuietly(is);
                    ResourceDEF resFromJar= createResourceDEFFromJar(jf, url, name, ent, baos.toByteArray());
                    logger.debug(sourceMethod, "resFromJar=" + resFromJar + ", returning it.");
                    return resFromJar;
                }
                }
                finally {
                    jf.close();
                }
            }
        }
        logger.debug(sourceMethod,"returning null");
        return null;
    }
    
    /**
     * Example: file:/x/lib.jar and com/a/B.class give jar:file:/x/lib.jar!/com/a/B.class.
     */
    private ResourceDEF createResourceDEFFromJar(JarFile jf, URL url, String name, JarEntry jarEntry, byte[] data) throws IOException{
        String sourceMethod="createResourceDEFFromJar";
        logger.debug(sourceMethod,"createResourceDEFFromJar(" + jf + "," + url + "," + name + ")");
        ResourceDEF retVal=new ResourceDEF();
        retVal.url=new URL("jar:" + url.toString() + "!/" + name);
        // May be null when the jar has no manifest; definePackageIfNeed then uses null attributes.
        retVal.manifest=jf.getManifest();
        retVal.ent=jarEntry;
        retVal.data=data;
        logger.debug(sourceMethod, "returning: " + retVal);
        return retVal;
    }

    /**
     * The URL is the file's own file: URL; the manifest comes from findManifestInFolder.
     */
    private ResourceDEF createResourceDEFFromFolder(File folder, File resF) throws MalformedURLException {
        String sourceMethod="createResourceDEFFromFolder";
        logger.debug(sourceMethod, "createResourceDEFFromFolder(" + folder + "," + resF+ ")");
        ResourceDEF retVal=new ResourceDEF();
        retVal.url=resF.toURI().toURL();
        retVal.manifest=findManifestInFolder(folder);
        logger.debug(sourceMethod, "returning: " + retVal);
        return retVal;
    }

    /**
     * Returns null for any folder, so folder packages are always defined with null attributes.
     */
    private Manifest findManifestInFolder(File f) {
        return null;
    }
    
    /**
     * Sets the caches to null after clearing them, so any later class definition or getPackage
     * call on this loader fails.
     */
    public void dispose() {
        String sourceMethod="dispose";
        logger.debug(sourceMethod, "dispose()");
        for (Class<?> clz : myLoadedClasses) {
            Introspector.flushFromCaches(clz);            
        }
        myLoadedClasses.clear();
        myLoadedClasses=null;
        myPackages.clear();
        myPackages=null;
    }

    /**
     * A sorted set drops names found in more than one URL and returns them in name order.
     */
    public Set<String> scanPackage(String packageToScan) {
        TreeSet<String> classNamesSet=new TreeSet<String>();
        for (URL url : urls) {
            scanPackageInURL(classNamesSet, packageToScan, url);
        }
        return classNamesSet;
    }

    /**
     * A jar that cannot be opened is logged and skipped, so one bad URL does not stop the scan.
     */
    private void scanPackageInURL(TreeSet<String> classNamesSet, String packageToScan, URL url) {
        String sourceMethod="scanPackageInURL";
        if (url.getFile() != null && url.getFile().length() > 0) {
            File f = GeneralUtil.getUrlAsFile(url);
            if (f.isDirectory()) { 
                scanPackageInDirectory(classNamesSet, f, "", packageToScan);
            }
            else {// else check for jar file 
                JarFile jarFile=null;
                try {
                    jarFile= new JarFile(f);                
                }
                catch(Throwable e) {
                    logger.debug(sourceMethod,"Cannot load jar (for package scanning): " + f.getAbsolutePath());
                }
                if (jarFile != null) {
                    try {
                        scanPackageInJar(classNamesSet, jarFile, packageToScan);
                    }
                    finally {
                        try {
                            jarFile.close();
                        }
                        catch (IOException e) {
                            logger.debug(sourceMethod,"Cannot close jar (for package scanning): " + f.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: entry com/a/B.class becomes com.a.B.class, then com.a.B; inner classes such as
     * com.a.B$C are included too.
     */
    private void scanPackageInJar(TreeSet<String> classNamesSet, JarFile jarFile, String packageToScan) {
        for (Enumeration<JarEntry> entries=jarFile.entries(); entries.hasMoreElements();) {
            JarEntry ent=entries.nextElement();
            String entName=ent.getName();
            if (!entName.endsWith(".class")) {
                continue;
            }
            entName=entName.replace('/', '.');
            if (entName.startsWith(packageToScan)) {
                entName=entName.substring(0, entName.lastIndexOf('.'));
                classNamesSet.add(entName);
            }
        }
    }

    /**
     * The root call passes an empty prefix; each subdirectory adds its name, so dir/com/a/B.class
     * yields com.a.B.
     */
    private void scanPackageInDirectory(TreeSet<String> classNamesSet, File dir, String packagePrefix, String packageToScan) {
        if (packagePrefix.length() > 0) {
            packagePrefix = packagePrefix+".";
        }
        for (String file : dir.list()) {
            File f=new File(dir, file);
            if (f.isFile()) {
                String fname = f.getName();
                if (fname.toLowerCase().endsWith(".class")) {
                    // Cuts at the first dot, so A.class gives A.
                    fname = fname.substring(0,	fname.indexOf('.'));// remove extension
                    String className = packagePrefix + fname;
                    if (className.startsWith(packageToScan)) {
                        classNamesSet.add(className);
                    }
                }
            }
            else {
                scanPackageInDirectory(classNamesSet, f, packagePrefix+f.getName(), packageToScan);
            }
        }
    }
}
