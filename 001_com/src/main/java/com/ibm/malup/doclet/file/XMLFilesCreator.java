/*
 * Generates the files of an Eclipse help plug-in that wraps javadoc output: table-of-contents XML,
 * plugin.xml, the bundle manifest, build and project descriptors, plugin.properties and two
 * scripts that rebuild the javadoc. createXMLNavigation is the entry point; it sorts the
 * configured packages and then calls the create methods. Each create method builds one file's text
 * in a StringBuffer and hands it to writeNav or writeMETAINF, which write it under
 * config.outputDir. All methods read shared state from the TOCDocletConfig given to the
 * constructor and from the baseRef prefix computed from it. TOC files refer to one another by
 * name, so the names built in createPackageToc, createPlugin, createBuildProperties,
 * createEclipsePlugin and createExtensionToc must stay in step.
 */
package com.ibm.malup.doclet.file;

import com.ibm.malup.doclet.config.TOCDocletConfig;
import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.PackageDoc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class XMLFilesCreator implements IFilesCreator {

	/**
	 * Line separator of the running platform, used for the line breaks in the generated files, so
	 * they get that platform's line endings.
	 */
	public static final String lineSep = System.getProperty("line.separator");

	/**
	 * Suffix added to a package name to form the anchor id that a package TOC declares and its
	 * subpackages link to; for example "a.b" gives "a.b.packages".
	 */
	protected static final String packageAnchor = ".packages";
	/**
	 * Base name of the TOC that top-level package TOCs link into; with navfileExt it becomes
	 * "primary.plugin.toc.xml", and build.properties lists that name under bin.includes.
	 */
	protected static final String topLinkFile = "primary.plugin.toc";
	/**
	 * Anchor prefix for top-level packages: joined with packageAnchor it gives "java.packages" in
	 * their link_to.
	 */
	protected static final String topLinkID = "java";
	/**
	 * Extension added after ".toc" to each package TOC name, so package "a.b" gets the file
	 * "a.b.toc.xml".
	 */
	protected static final String navfileExt = ".xml";
	/**
	 * Subdirectory of outputDir that writeMETAINF creates and writes the manifest into.
	 */
	protected static final String navMapInf = "META-INF";

	/**
	 * Settings read by every create method; the constructor sets them once.
	 */
	protected TOCDocletConfig config = null;

	/**
	 * Prefix placed before "topics/" in help hrefs; it is empty when no navBaseRef is configured
	 * and otherwise ends in "/".
	 */
	protected String baseRef = "";

	public String maplisttopfile = topLinkFile;

	/**
	 * config must be assigned before calcBaseReff runs, because calcBaseReff reads the field
	 * rather than its parameter.
	 */
	public XMLFilesCreator(TOCDocletConfig cfg){
		config = cfg;
		baseRef = calcBaseReff(cfg);
	}

	/**
	 * Normalises navBaseRef so that hrefs can append "topics/" directly. For example, "docs" gives
	 * "docs/", "docs/" stays "docs/", and "" gives "", so hrefs then start with "topics/".
	 */
	protected String calcBaseReff(TOCDocletConfig cfg){
		StringBuffer sb = new StringBuffer();
		if ( false == config.navBaseRef.equals("")){
			sb.append(config.navBaseRef);
			if (false == config.navBaseRef.endsWith("/")){
				sb.append("/");
			}
		}
		return sb.toString();
	}

	/**
	 * Appends one topic line for a class, unless the config reports the class as undocumented. For
	 * example, class Foo in package a.b with baseRef "docs/" gets the href "docs/topics/a/b/Foo"
	 * followed by HFILE_EXT; the dots in the package name become slashes to match the javadoc
	 * directory layout.
	 */
	protected void createClassNav(StringBuffer sb, ClassDoc cd){
		if (config.isUndocumented(cd)){
			return;
		}
		sb.append("         <topic label=\"");
		sb.append(cd.name());
		sb.append("\" href=\"");
		sb.append(baseRef);
		sb.append("topics");
		sb.append("/");
		sb.append(cd.containingPackage().name().replace('.', '/'));
		sb.append("/");
		sb.append(cd.typeName() + TOCDocletConfig.HFILE_EXT);
		sb.append("\"/>");
		sb.append(lineSep);
	}

	/**
	 * Builds the top TOC written to config.navFile: an Overview topic holding one link per
	 * top-level package TOC. It relies on pkgs being sorted, so that each package's subpackages
	 * follow it directly.
	 */
	protected boolean createJavaDocXml(List pkgs){
		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");		sb.append(lineSep);
		sb.append("<?NLS TYPE=\"org.eclipse.help.toc\"?>");			sb.append(lineSep);
		sb.append(lineSep);
		sb.append("<!-- ========================================================== -->");								sb.append(lineSep);
		sb.append("<!-- Licensed Materials - Property of Examplesoft               -->");								sb.append(lineSep);
	    sb.append("<!-- (c) Copyright Examplesoft 2004, 2005, 2006. All Rights Reserved.   -->");	sb.append(lineSep);
		sb.append("<!-- ========================================================== -->");								sb.append(lineSep);
		sb.append(lineSep);
		// link_to is added only when anchorTo is set; it attaches this TOC under another TOC's
		// anchor instead of leaving it standing alone.
		sb.append("<toc");			sb.append(" label=\"");		sb.append(config.docTitle);		sb.append("\"");
		if ( config.anchorTo != null && config.anchorTo != ""){
			sb.append(" link_to=\""+config.anchorTo+"\"");

		}
		sb.append(">");				sb.append(lineSep);
			sb.append("   <topic label=\"Overview\" href=\"");
	      // The Overview href joins navDocFile and the overview page with File.separator, so on a
	      // platform whose separator is a backslash the href contains a backslash.
	      sb.append(baseRef+ config.navDocFile + File.separator + XMLFilesCreator.OVERVIEW_FILENAME+ TOCDocletConfig.HFILE_EXT);
			sb.append("\">");				sb.append(lineSep);

			String pkgtop = null;
			ListIterator li = pkgs.listIterator();
			while (li.hasNext()) {
			    PackageDoc pd = (PackageDoc) li.next();
			    String pkgname = pd.name();
			// Check to see if this is a subpackage if so skip
			if ( pkgtop != null ){
				if (pkgname.startsWith(pkgtop)){
					continue;
				}
			}

			sb.append("        <link toc=\"");	sb.append(pkgname);
			sb.append(".toc");
			sb.append(navfileExt);
			sb.append("\"/>");						sb.append(lineSep);
			// Set only for a package that was linked, so pkgtop always names the most recent
			// top-level package.
			pkgtop = pkgname+".";
		}
		PackageDoc pd = null;
		String pkgname = null;
		pkgtop = null;
		sb.append("   </topic>");					sb.append(lineSep);
		sb.append("</toc>");						sb.append(lineSep);

		return writeNav( config.navFile , sb.toString());
	}

	/**
	 * Writes one package TOC file. A top-level package links into the primary TOC's
	 * "java.packages" anchor; any other package links into its parent's TOC, found by cutting the
	 * name at the last dot. For example, "a.b.c" gets link_to "a.b.toc.xml#a.b.packages", while a
	 * top-level "a" gets "../primary.plugin.toc.xml#java.packages".
	 */
	protected boolean createPackageTocXML(PackageDoc pd, String pkgname, String pkgfilename, boolean istop) {
		// Compute parts of href and link
		  int lastsep = pkgname.lastIndexOf(".");
		  // Empty for a name without a dot; it is used only when istop is false.
		  String pkgparent = lastsep < 0 ? "" : pkgname.substring(0,lastsep);

		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append(lineSep);
		sb.append("<?NLS TYPE=\"org.eclipse.help.toc\"?>");
		sb.append(lineSep);
		sb.append(lineSep);
		sb.append("<!-- ========================================================== -->");
		sb.append(lineSep);
		sb.append("<!-- Licensed Materials - Property of Examplesoft               -->");
		sb.append(lineSep);
	    sb.append("<!-- (c) Copyright Examplesoft 2004, 2005, 2006. All Rights Reserved.   -->");
		sb.append(lineSep);
		sb.append("<!-- ========================================================== -->");
		sb.append(lineSep);
		sb.append(lineSep);
		sb.append("<toc");
		sb.append(" label=\"");		sb.append(pkgname);
		sb.append(" Package\"");
		sb.append(" link_to=\"");	 			if (istop){sb.append("../");sb.append(topLinkFile);
			sb.append(navfileExt);}
		else {sb.append(pkgparent);
			sb.append(".toc");
			sb.append(navfileExt);}
		sb.append("#");
		if (istop){sb.append(topLinkID);}
		else {sb.append(pkgparent);}
		sb.append(packageAnchor);
		sb.append("\"");
		sb.append(">");
		sb.append(lineSep);
		sb.append("  <topic label=\"");			sb.append(pkgname);	sb.append(" Package");
		sb.append("\"");
		sb.append(" href=\"");					sb.append(baseRef+"topics/"+pkgname.replace('.', '/') + "/" + PKG_FILENAME+ TOCDocletConfig.HFILE_EXT);
		sb.append("\">");						sb.append(lineSep);
		// Anchor into which subpackage TOCs are inserted under this topic, because their link_to
		// names this package plus packageAnchor.
		sb.append("           <anchor id=\"");
		sb.append(pkgname);
		sb.append(packageAnchor);
		sb.append("\"/>");
		sb.append(lineSep);
			// Copies the arrays into LinkedLists because lists from Arrays.asList cannot remove
			// elements; classes named in config.classes are left out of this package's TOC.
			List exiL = new LinkedList(Arrays.asList(pd.allClasses()));
			List remL = new LinkedList(Arrays.asList(config.classes));

			ListIterator eList = exiL.listIterator();

			// For each class of the package, the loop searches the remaining config classes. On a
			// match both entries are removed, so one config class excludes at most one class, and
			// the labeled continue skips createClassNav for that class. Null entries in
			// config.classes are passed over.
			Lclose: while (eList.hasNext()) {
				ListIterator rList = remL.listIterator();
				ClassDoc licls = (ClassDoc)eList.next();
				while(rList.hasNext()){
					ClassDoc liallcls = (ClassDoc)rList.next();
					if (null== liallcls)
						continue;

					if ( licls.equals(liallcls)){
						System.out.println("remove class: " + liallcls);
						eList.remove();
						rList.remove();
						continue Lclose;
					}
				}
				createClassNav(sb, licls);

			}

		sb.append("  </topic>");						sb.append(lineSep);
		sb.append("</toc>");						sb.append(lineSep);

		return writeNav( pkgfilename, sb.toString());
	}

	/**
	 * Writes one TOC per package in pkgs order, marking the first package of each new prefix as
	 * top-level, as createJavaDocXml does. It stops at the first failed write and returns false;
	 * it returns true when every write succeeds or the list is empty. For example, the packages
	 * "a", "a.b" and "c" give istop true, false and true.
	 */
	protected boolean createPackageToc(List pkgs) {
		String pkgname, pkgfilename, pkgtop;
		pkgtop = null;
		boolean result = true;
		ListIterator li = pkgs.listIterator();
		while (result && li.hasNext()) {
		  PackageDoc pd = (PackageDoc) li.next();
		  pkgname = pd.name();
		  pkgfilename =  pkgname + ".toc" +navfileExt;
		  boolean istop = false;
			if ( pkgtop == null || !pkgname.startsWith(pkgtop)){
				istop = true;
				pkgtop = pkgname+".";
			}

		  result = createPackageTocXML(pd, pkgname, pkgfilename, istop);
		}
		return result;
	}

	/**
	 * Writes plugin.properties with the Plugin.name and Plugin.providerName values. The manifest's
	 * %Plugin.name and %Plugin.providerName keys resolve to these values through
	 * "Bundle-Localization: plugin".
	 */
	protected boolean createPluginProperties() {
		StringBuffer sb = new StringBuffer();
		sb.append(" ###############################################################################"+lineSep);
		sb.append("# Copyright (c) 2006 Examplesoft and others."+lineSep);
		sb.append("# All rights reserved. This program and the accompanying materials"+lineSep);
		sb.append("# are made available under the terms of the Eclipse Public License v1.0"+lineSep);
		sb.append("# which accompanies this distribution, and is available at"+lineSep);
		sb.append("# http://www.eclipse.org/legal/epl-v10.html"+lineSep);
		sb.append("# "+lineSep);
		sb.append("# Contributors:"+lineSep);
		sb.append("# Examplesoft - initial API and implementation"+lineSep);
		sb.append(" ###############################################################################"+lineSep);
		sb.append("# NLS_MESSAGEFORMAT_VAR"+lineSep);
	    sb.append("# ==============================================================================");
	    sb.append(lineSep);
	    sb.append("# Online Help - Translation Instruction: section to be translated");
	    sb.append(lineSep);
	    sb.append("# =============================================================================");
	    sb.append(lineSep);
	    sb.append("Plugin.name = ");
	    sb.append(config.docTitle);
	    sb.append(lineSep);
	    sb.append("Plugin.providerName = ");
	    sb.append(config.providerName);
	    sb.append(lineSep);
	    return writeNav("plugin.properties", sb.toString() );
	  }


	/**
	 * The symbolic name and version come from config, and the bundle activator is pluginID plus
	 * ".DocPlugin". The text goes through writeMETAINF, so it lands in META-INF/MANIFEST.MF under
	 * outputDir.
	 */
	protected boolean createPluginManifest(){
		StringBuffer sb = new StringBuffer();
		sb.append("Manifest-Version: 1.0");
		sb.append(lineSep);
		sb.append("Bundle-ManifestVersion: 2");
		sb.append(lineSep);
		sb.append("Bundle-Name: %Plugin.name");
		sb.append(lineSep);
		sb.append("Bundle-Vendor: %Plugin.providerName");
		sb.append(lineSep);
		sb.append("Bundle-SymbolicName: ");
		sb.append(config.pluginID);
		sb.append("; singleton:=true ");
		sb.append(lineSep);
		sb.append("Bundle-Version: ");
		sb.append(config.version);
		sb.append(lineSep);
		sb.append("Bundle-Activator: ");
		sb.append(config.pluginID);
		sb.append(".DocPlugin");
		sb.append(lineSep);
		sb.append("Bundle-Localization: plugin");
		sb.append(lineSep);
		sb.append("Require-Bundle: org.eclipse.ui,");
		sb.append(lineSep);
		sb.append(" org.eclipse.core.runtime");
		sb.append(lineSep);
		sb.append("Eclipse-AutoStart: true");
		sb.append(lineSep);
		return writeMETAINF("MANIFEST.MF", sb.toString());

	}

	/**
	 * Each entry ends with ",\" so that the properties value continues on the next line; doc.zip
	 * comes last without it, which ends the list. One package TOC file name is listed per package,
	 * matching the names createPackageToc writes.
	 */
	protected boolean createBuildProperties( List pkgs ) {
		StringBuffer sb = new StringBuffer();

		sb.append("source.. = src/"+lineSep);
		sb.append("output.. = bin/"+lineSep);
		sb.append("bin.includes = META-INF/," + "\\" +lineSep);
		sb.append("               src/," + "\\" +lineSep);
		sb.append("               .project," + "\\" +lineSep);
		sb.append("               plugin.xml," + "\\" +lineSep);
		sb.append("               "+topLinkFile+".xml," + "\\" +lineSep);

		ListIterator li = pkgs.listIterator();
		while (li.hasNext()) {
		  PackageDoc pd = (PackageDoc) li.next();
		  sb.append("               "+pd.name());
			sb.append(".toc");
			sb.append(navfileExt);
		  sb.append(",");
		  sb.append( "\\" +lineSep);

		}
		sb.append("               plugin.properties,"+ "\\" +lineSep);
		sb.append("               doc.zip");
		sb.append(lineSep);
		return writeNav("build.properties", sb.toString() );
	}

	/**
	 * Writes buildJavaDoc.xml, an Ant javadoc target. A package that contains a class from
	 * config.classes is left out of packagenames. Instead, each such class adds the other classes
	 * of its package to sourcefiles, as paths under config.sourcepath. For example, with config
	 * class a.b.X and package a.b holding X and Y, packagenames omits a.b and sourcefiles lists
	 * sourcepath/a/b/Y.java.
	 */
	protected boolean createPluginAntFile( List pkgs ) {
	    StringBuffer sb= new StringBuffer();
	    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+lineSep+
	      "  <project default=\"javadoc\">"+lineSep+
	      "    <target name=\"javadoc\">"+lineSep+
	      "        <javadoc "+lineSep+
	      "               access=\"public\" "+lineSep+
	      "               author=\"true\" "+lineSep+
	      "               destdir=\"doc\" "+lineSep+
	      "               nodeprecated=\"false\" "+lineSep+
	      "               nodeprecatedlist=\"false\" "+lineSep+
	      "               noindex=\"false\" "+lineSep+
	      "               nonavbar=\"false\" "+lineSep+
	      "               notree=\"false\" "+lineSep+
	      "               packagenames=\"");
			List exiL = new LinkedList(pkgs);
			List reqL = new LinkedList(Arrays.asList(config.classes));

			ListIterator eList = exiL.listIterator();
			// Matches each package to the first remaining config class inside it; both entries are
			// removed, and the labeled continue skips appending the package name. Each package
			// name that is kept is followed by a comma.
			Lpackclose: while (eList.hasNext()) {
				ListIterator rList = reqL.listIterator();
				PackageDoc lipk = (PackageDoc) eList.next();
				while(rList.hasNext()){
					ClassDoc liallcls = (ClassDoc)rList.next();
					PackageDoc liallpk = liallcls.containingPackage();
					if (null== liallpk)
						continue;

					if ( lipk.equals(liallpk)){
						eList.remove();
						rList.remove();
						continue Lpackclose;
					}
				}
				sb.append(lipk.name());

				sb.append(",");
	      }

	    sb.append("\" ");

	    List remL = new LinkedList(Arrays.asList(config.classes));
			ListIterator rList = remL.listIterator();
			if (null != remL){
		      sb.append(lineSep+
		      "               sourcefiles=\"");
		      // files counts the paths already written, so commas are placed only between entries.
		      int cnt = 0;
		      int files = 0;
			  while(rList.hasNext()){
				  cnt++;
				  ClassDoc liallcls = (ClassDoc)rList.next();
					PackageDoc liallpk = liallcls.containingPackage();
					List listpack = new LinkedList(Arrays.asList(new PackageDoc[] {liallpk}));

					{
						ClassDoc[] listallcls = liallpk.allClasses();
				    	for (int i = 0; i< listallcls.length;i++){
				      		ClassDoc cd = (ClassDoc) listallcls[i];
							// This is a reference comparison, so only the configured class object
							// itself is left out.
							if ( cd != liallcls ){
				    			  if (files++ > 0){
				    				  sb.append(",");
								  }
				    			  sb.append(config.sourcepath+"/"+cd.qualifiedTypeName().replace('.', '/') + ".java");
							}
				    	}
					}
	      	}
			}
	      sb.append("\" "+lineSep+
	      "               source=\"1.5\""+lineSep+
	      "               sourcepath=\"src\" "+lineSep+
	      "               splitindex=\"true\" "+lineSep+
	      "               use=\"true\" "+lineSep+
	      "               version=\"true\"/>"+lineSep+
	      "   </target>"+lineSep+
	      "</project>");
	    return writeNav( "buildJavaDoc.xml", sb.toString() );
	  }

	  /**
	   * Writes buildJavaDoc.bat, a one-line javadoc command run from the plug-in directory, so
	   * sourcepath is taken relative to its parent through "../". Every package name, then every
	   * non-null config class, is appended followed by a space. Output goes to "topics", the
	   * directory that the TOC hrefs point into.
	   */
	  protected boolean createPluginBatFile( List pkgs ) {

	    StringBuffer sb= new StringBuffer();
	    sb.append(new StringBuffer("javadoc -sourcepath ../")
	      .append(config.sourcepath)
	      .append(" ")
	      .append("-d topics ")
	      .append("-doctitle \"")
	      .append(config.docTitle)
	      .append("\" ")
	      .append("-overview ")
	      .append(config.overviewFilename)
	      .append(" ")
	      .toString());

		ListIterator li = pkgs.listIterator();
	    while ( li.hasNext() ) {
	      PackageDoc pd = (PackageDoc) li.next();
	      sb.append( pd.name() );
	      sb.append (" ");
	    }
	    {
		List remL = new LinkedList(Arrays.asList(config.classes));
			ListIterator rList = remL.listIterator();
			if (null != remL){
			  int count = 0;
			  while(rList.hasNext()){
				  ClassDoc liallcls = (ClassDoc)rList.next();
				  if (null != liallcls){
					  // start after package names
					  if(++count == 0)
						  sb.append(" ");
					  sb.append(liallcls);
					  if(count>0)
						  sb.append(" ");
				  }
		      }
	    }

    }
	    return writeNav( "buildJavaDoc.bat" , sb.toString() );
	}


	/**
	 * Writes the .project descriptor named by pluginID. The PDE manifest and schema builders and
	 * the plug-in nature are always present; use11Format adds the Java builder and the Java
	 * nature.
	 */
	protected boolean createPluginProject() {

	    StringBuffer sb= new StringBuffer();
	    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+lineSep);
	    sb.append("<projectDescription>"+lineSep);
	      sb.append("     <name>"+config.pluginID+"</name>"+lineSep);
	      sb.append("     <comment></comment>"+lineSep);
	      sb.append("     <projects>"+lineSep);
	      sb.append("     </projects>"+lineSep);
	      sb.append("     <buildSpec>"+lineSep);
	      
	      if (config.use11Format){
	      sb.append("         <buildCommand>"+lineSep);
	      sb.append("             <name>org.eclipse.jdt.core.javabuilder</name>"+lineSep);
	      sb.append("             <arguments>"+lineSep);
	      sb.append("             </arguments>"+lineSep);
	      sb.append("         </buildCommand>"+lineSep);
	      }
	      
	      sb.append("         <buildCommand>"+lineSep);
	      sb.append("             <name>org.eclipse.pde.ManifestBuilder</name>"+lineSep);
	      sb.append("             <arguments>"+lineSep);
	      sb.append("             </arguments>"+lineSep);
	      sb.append("         </buildCommand>"+lineSep);
	      sb.append("         <buildCommand>"+lineSep);
	      sb.append("             <name>org.eclipse.pde.SchemaBuilder</name>"+lineSep);
	      sb.append("             <arguments>"+lineSep);
	      sb.append("             </arguments>"+lineSep);
	      sb.append("         </buildCommand>"+lineSep);
	      sb.append("     </buildSpec>"+lineSep);
	      sb.append("     <natures>"+lineSep);
	      sb.append("     <nature>org.eclipse.pde.PluginNature</nature>"+lineSep);
	      
	      if (config.use11Format)
	       sb.append("     <nature>org.eclipse.jdt.core.javanature</nature>"+lineSep);
	      
	      sb.append("     </natures>"+lineSep);
	      sb.append("</projectDescription>");
	    return writeNav( ".project", sb.toString() );
	  }



	/**
	 * Writes the plugin.xml for the multi-TOC layout: one toc element for config.navFile, then one
	 * for each package TOC. primary="true" is set only when no anchorTo is given, because an
	 * anchored TOC is shown under another TOC rather than at the top.
	 */
	protected boolean createPlugin( List pkgs ) {
		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");		sb.append(lineSep);
		sb.append("<?eclipse version=\"3.0\"?>");					sb.append(lineSep);
		sb.append("<!-- ================createPlugin(List pkgs)================== -->");	sb.append(lineSep);
		sb.append(lineSep);
		sb.append("<!-- ========================================================== -->");			sb.append(lineSep);
		sb.append("<!-- This plug-in declares an online help                       -->");			sb.append(lineSep);
		sb.append("<!--  contribution for Examplesoft Modeling Studio.             -->");			sb.append(lineSep);
		sb.append("<!--  Licensed Materials - Property of Examplesoft              -->");			sb.append(lineSep);
		sb.append("<!-- (c) Copyright Examplesoft 2006. All Rights Reserved.       -->");			sb.append(lineSep);
		sb.append("<!-- ========================================================== -->");			sb.append(lineSep);

		// The count written here is config.packages.length, taken before any filtering.
		sb.append("<!-- ================= List of Packages = " + config.packages.length + " =================== -->");			sb.append(lineSep);

		sb.append("<plugin");
		sb.append(">");
			sb.append(lineSep);
			sb.append(lineSep);
		sb.append("  <extension point=\"org.eclipse.help.toc\">");
			sb.append(lineSep);sb.append(lineSep);
		sb.append("    <toc");						sb.append(" file=\"");			sb.append(config.navFile);	sb.append("\"");
		if (config.anchorTo == null || config.anchorTo == ""){
			sb.append(" primary=\"true\"");
		}
		sb.append("/>");				sb.append(lineSep);

		sb.append(lineSep);
		ListIterator li = pkgs.listIterator();
		while (li.hasNext()) {
		  PackageDoc pd = (PackageDoc) li.next();
			  sb.append("    <toc");
			sb.append(" file=\"");			sb.append(pd.name());
			sb.append(".toc");
			sb.append(navfileExt);
			sb.append("\"");
			sb.append("/>");				sb.append(lineSep);
		}
		sb.append(lineSep);

		sb.append("  </extension>");				sb.append(lineSep);
		sb.append(lineSep);
		sb.append("</plugin>");						sb.append(lineSep);

		return writeNav( config.EclipsePluginFile , sb.toString());
	}

	/**
	 * Writes the plugin.xml for the single-TOC layout, naming pluginID plus navEclipseFile as its
	 * only TOC. createExtensionToc writes that same file name, so the two must change together.
	 */
	protected boolean createEclipsePlugin( List pkgs ) {
		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");		sb.append(lineSep);
		sb.append("<?eclipse version=\"3.0\"?>");					sb.append(lineSep);
		sb.append("<!-- ===========createEclipsePlugin(List pkgs)================= -->");	sb.append(lineSep);

		sb.append(lineSep);

		sb.append("<!-- ========================================================== -->");			sb.append(lineSep);
		sb.append("<!-- This plug-in declares an online help                       -->");			sb.append(lineSep);
		sb.append("<!--  contribution for Examplesoft Modeling Studio.             -->");			sb.append(lineSep);
		sb.append("<!--  Licensed Materials - Property of Examplesoft              -->");			sb.append(lineSep);
		sb.append("<!-- (c) Copyright Examplesoft 2006. All Rights Reserved.       -->");			sb.append(lineSep);
		sb.append("<!-- ========================================================== -->");			sb.append(lineSep);
		sb.append(lineSep);
		sb.append("<plugin");										sb.append(lineSep);
		sb.append("    name = \"%Plugin.name\"");					sb.append(lineSep);
		sb.append("    id = \"");		sb.append(config.pluginID);		sb.append("\"");
		sb.append(lineSep);
		sb.append("    version = \"");	sb.append(config.version);	sb.append("\"");
		sb.append(lineSep);
		sb.append("    provider-name = \"%Plugin.providerName\"");	sb.append(">");
		sb.append(lineSep);
		sb.append(lineSep);

		sb.append("  <extension point=\"org.eclipse.help.toc\">"); 	sb.append(lineSep);

		sb.append("    <toc file=\"");		sb.append(config.pluginID+config.navEclipseFile);	sb.append("\"");
		if (config.anchorTo == null || config.anchorTo == ""){
			sb.append(" primary=\"true\"");
		}
		sb.append("/>");									sb.append(lineSep);
		sb.append("  </extension>");						sb.append(lineSep);
		sb.append(lineSep);
		sb.append("</plugin>");			sb.append(lineSep);

		return writeNav( config.EclipsePluginFile , sb.toString());

	}


	/**
	 * Has the same link structure as createJavaDocXml, but its Overview href has no baseRef and no
	 * navDocFile, and it writes the same config.navFile.
	 */
	protected boolean createEclipseToc(List pkgs) {
		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");		sb.append(lineSep);
		sb.append("<?NLS TYPE=\"org.eclipse.help.toc\"?>");			sb.append(lineSep);
		sb.append("<!-- ==============createEclipseToc(List pkgs)================= -->");
		sb.append(lineSep);
		sb.append(lineSep);

		sb.append("<toc");			sb.append(" label=\"");		sb.append(config.docTitle);	sb.append("\"");
		if ( config.anchorTo != null && config.anchorTo != ""){
			sb.append(" link_to=\""+config.anchorTo+"\"");
		}
		sb.append(">");				sb.append(lineSep);

		sb.append("   <topic label=\"Overview\" href=\"");
		sb.append("topics/");
		sb.append(OVERVIEW_FILENAME + TOCDocletConfig.HFILE_EXT);
		sb.append("\">");				sb.append(lineSep);

		String pkgtop = null;
		ListIterator li = pkgs.listIterator();
		while (li.hasNext()) {
		    PackageDoc pd = (PackageDoc) li.next();
		    String pkgname = pd.name();
			// Check to see if this is a subpackage if so skip
			if ( pkgtop != null ){
				if (pkgname.startsWith(pkgtop)){
					continue;
				}
			}

			sb.append("        <link toc=\"");	sb.append(pkgname);
			sb.append(".toc");
			sb.append(navfileExt);
			sb.append("\"/>");						sb.append(lineSep);
			pkgtop = pkgname+".";
		}
		PackageDoc pd = null;
		String pkgname = null;
		pkgtop = null;
		sb.append("</topic>");

		sb.append("</toc>");						sb.append(lineSep);

		return writeNav( config.navFile , sb.toString());

	}

	/**
	 * Creates the extension.toc link file to be included in the plugin.xml
	 * @param pkgs the packages to list
	 * @return true if the file was written
	 */
	protected boolean createExtensionToc( List pkgs) {
		ListIterator	navli		= pkgs.listIterator();
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append(lineSep);
		sb.append("<!--============createExtensionToc(List pkgs)============-->");
		sb.append(lineSep);
		sb.append("<?NLS TYPE=\"org.eclipse.help.toc\"?>");
		sb.append(lineSep);

		sb.append(lineSep);
		sb.append("<toc");			sb.append(" label=\"");		sb.append(config.docTitle);	sb.append("\"");
		if ( config.anchorTo != null && config.anchorTo != ""){
			sb.append(" link_to=\""+config.anchorTo+"\"");
		}
		sb.append(">");				sb.append(lineSep);

		sb.append("   <topic label=\"Overview\" href=\"");
		// This Overview href starts with baseRef, unlike the one in createEclipseToc.
		sb.append(baseRef+ "topics/"+OVERVIEW_FILENAME + TOCDocletConfig.HFILE_EXT );	sb.append("\">");				sb.append(lineSep);

		// Each package becomes a nested topic that holds its types in the order interfaces,
		// ordinary classes, exceptions, errors; createClassNav skips the undocumented ones.
		while(navli.hasNext()){
			PackageDoc pd = (PackageDoc)navli.next();
			sb.append("      <topic label=\"");	sb.append(pd.name());	sb.append(" Package\" href=\"");
			sb.append(baseRef + "topics/" + pd.name().replace('.', '/') + "/" + PKG_FILENAME + TOCDocletConfig.HFILE_EXT);	sb.append("\">");
			sb.append(lineSep);

			List listcl = Arrays.asList(pd.ordinaryClasses());
			List listin = Arrays.asList(pd.interfaces());
			List listex = Arrays.asList(pd.exceptions());
			List lister = Arrays.asList(pd.errors());

			ListIterator	li		= listcl.listIterator();
			ListIterator	lii		= listin.listIterator();
			ListIterator	liex	= listex.listIterator();
			ListIterator	lier	= lister.listIterator();

			while( lii.hasNext()){
				createClassNav(sb, (ClassDoc) lii.next() );
			}

			while( li.hasNext()){
				createClassNav(sb, (ClassDoc) li.next() );
			}
			while( liex.hasNext()){
				createClassNav(sb, (ClassDoc) liex.next() );
			}
			while(lier.hasNext()){
				createClassNav(sb, (ClassDoc) lier.next() );
			}

			sb.append("      </topic>");	sb.append(lineSep);
		}

		PackageDoc pd = null;
		String pkgname = null;

		sb.append("   </topic>");	sb.append(lineSep);
		sb.append("</toc>");	sb.append(lineSep);
		return writeNav( config.pluginID+config.navEclipseFile , sb.toString());

	}

	/**
	 * Entry point. Sorting the Arrays.asList view also reorders config.packages itself, because
	 * that list writes through to the array. Several packages without subordinateTOC give the
	 * per-package layout; a single package, or subordinateTOC, gives one TOC that lists all
	 * packages inline.
	 */
	public boolean createXMLNavigation() {
	    List pkgs = Arrays.asList( this.config.packages );
	    Collections.sort( pkgs );
	    if (!config.subordinateTOC && config.packages.length > 1) {
	    	// The return values in both branches are not checked. createJavaDocXml and
	    	// createEclipseToc both write config.navFile, so the file left on disk is the one that
	    	// createEclipseToc writes.
	    	createPackageToc(pkgs);
	    	createJavaDocXml( pkgs );
	    	createEclipseToc( pkgs );
	    	createPlugin(pkgs);
	    } else {
	    	createEclipsePlugin( pkgs );
	    	createExtensionToc( pkgs );
	    }
	    // && short-circuits, so the first of these six calls that fails skips the rest and makes
	    // the result false.
	    boolean result = createPluginManifest()
	    		&& createBuildProperties( pkgs )
	    		&& createPluginProject()
	    		&& createPluginBatFile( pkgs )
	    		&& createPluginAntFile(pkgs)
	    		&& createPluginProperties();
	    pkgs = null;
		return result;
	}

	/**
	 * Writes contents to outputDir/filename, replacing any existing file. It returns true only
	 * after the text is written and the writer closed; on failure it prints the error through
	 * config and returns false.
	 */
	public boolean writeNav(String filename, String contents){
		boolean result = false;
		OutputStream out = null;
		try {
			// OutputStreamWriter without a charset encodes with the platform default. A
			// FileNotFoundException or any other IOException is reported and returns false.
			out = new FileOutputStream(config.outputDir + File.separator + filename) ;
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
			bw.write(contents);
			bw.close();
			// The stream is closed again in finally; closing an already closed FileOutputStream
			// has no effect, and any error from it is ignored.
			try {
				out.close();
			}catch(IOException ioe){};
			result = true;
		} catch (FileNotFoundException fnf){
			config.printError("Unable to create navigation file "+filename+ ": "+ fnf.getMessage());
		} catch (IOException ioe){
			config.printError("Unable to write navigation file "+filename+ ": "+ ioe.getMessage());
		} finally {
			if (out != null){
				try {
					out.close();
				}catch(IOException ioe){};
			}
		}

		return result;
	}

	/**
	 * Creates outputDir/META-INF when needed and writes the contents there under the fixed name
	 * MANIFEST.MF; filename appears only in the error messages.
	 */
	public boolean writeMETAINF(String filename, String contents){
		boolean result = false;
		File dir = new File(config.outputDir + File.separator + navMapInf);
		OutputStream out = null;
		try {
			// The boolean from mkdirs is not checked; if the directory cannot be made, opening the
			// stream throws FileNotFoundException, which is reported below.
			dir.mkdirs();
			out = new FileOutputStream(config.outputDir + File.separator + navMapInf+ File.separator + "MANIFEST.MF") ;
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
			bw.write(contents);
			bw.close();
			try {
				out.close();
			}catch(IOException ioe){};
			result = true;
		} catch (FileNotFoundException fnf){
			config.printError("Unable to create plugin META-INF directory "+filename+ ": "+ fnf.getMessage());
		} catch (IOException ioe){
			config.printError("Unable to create plugin META-INF directory "+filename+ ": "+ ioe.getMessage());
		} finally {
			if (out != null){
				try {
					out.close();
				}catch(IOException ioe){};
			}
		}
		return result;
	}
	/**
	 * Page names without an extension; TOCDocletConfig.HFILE_EXT is appended wherever they are
	 * used to build an href.
	 */
	public static final String OVERVIEW_FILENAME = "overview-summary";
	public static final String PKG_FILENAME = "package-summary";
}
