/*
 * Reports server health for GET requests as an XML document, which an XSL stylesheet turns into
 * the final response. doGet reads the optional app and adapter parameters. testResources then
 * builds a vitality root that holds a server entry, one entry for each requested adapter or
 * application saying whether it is deployed, and a build-version entry. If anything fails while
 * building, the document is replaced by one carrying only a server entry with error status. The
 * stylesheet is the last match found across the platform bundles, and the public host name is
 * resolved once in init and reused on every request.
 */
package com.ralsalor.gadgets.serving;

import com.ralsalor.applications.api.ApplicationManagementService;
import com.ralsalor.applications.bean.RalsalorApplicationRuntime;
import com.ralsalor.common.constants.WlPlatformVersion;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.Services;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.services.api.AdapterManager;
import com.ralsalor.server.bundle.api.RalsalorBundles;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.util.ProjectLocal;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

public class VitalityServlet extends HttpServlet
{	
  private static final RalsalorServerLogger logger = 
    new RalsalorServerLogger(VitalityServlet.class, RalsalorLogger.MessagesBundles.CORE);

  private static final long serialVersionUID = 7289296865463106662L;

  /**
   * Filled once in init and written without escaping into the host attribute of the root element.
   */
  private String cachedRalsalorHostname = null;
	
  // Status values
  public static final String OK    = "ok";
  public static final String ERROR = "error";
		
  // XML elements and attributes
  public static final String XML_HEADER       = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
  public static final String SERVER           = "server";
  public static final String XML_ROOT_ELEMENT = "vitality";
  public static final String SERVER_IS_RUNNING = "Server is running";
  public static final String ADAPTER          = "adapter";
  public static final String APPLICATION          = "application";
  public static final String PSERVER          = "pserver";
  public static final String BUILD_VERSION    = "build";

  /**
   * SimpleDateFormat keeps mutable state and is not thread-safe, so this shared instance is used
   * only under its own lock in timeAsString.
   */
  private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

  //
  // Debug support: 
  //    set System property ibm.ralsalor.debugHTTPServletRequest
  //    and provide values with -D parameters:
  //        -Dibm.ralsalor.debugHTTPServletRequest=true
  //
  private static boolean  debug = (System.getProperty("ibm.ralsalor.debugHTTPServletRequest") != null);

  @Override
  public void init(ServletConfig servletConfig) throws ServletException {
    super.init(servletConfig);

    ServletContext context = servletConfig.getServletContext();
    // Tells whether this call set the thread-local project, so that only a value set here is
    // cleared at the end and one set by a caller is left in place.
    boolean projectLocalIsSetByMe = ProjectLocal.servletInit(context);
    
    if (cachedRalsalorHostname == null) {
      cachedRalsalorHostname = GadgetUtils.getProps().getPublicRalsaLorHostname();
    }
    
    //
    // Clear the thread-local project if it was set here.
    //
    if (projectLocalIsSetByMe) {
      ProjectLocal.unset();
    }
  }

  protected void service(HttpServletRequest req, HttpServletResponse resp)
  throws ServletException, IOException
{
  logger.entering("service");
  try 
  {		
    long startTime = 0;
    if (debug) {
      startTime = System.currentTimeMillis();
    }
    // HttpServlet.service dispatches by HTTP method, so only GET reaches doGet here, and other
    // methods get the base class default handling.
    super.service(req, resp);
    if (debug) {
      long stopTime = System.currentTimeMillis();
      // Timing happens only when the debug system property exists, whatever its value, and the
      // elapsed time goes to standard error.
      System.err.println("VitalyServlet: Time for service: "+(stopTime - startTime)+"ms");
    }
  } finally {
    logger.exiting("service");
  }
}

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
	logger.entering("doGet");  
    // The content type is set before any body bytes are written, because headers cannot change
    // once the response is committed.
    resp.setContentType("text/xml");
		
    try
    {
      String appNam = req.getParameter("app");
      String adapterName = req.getParameter("adapter");

      // An absent parameter is null and skips its entry, so a bare request yields only the server
      // and build entries.
      String result = testResources(appNam, adapterName);
      resp.getOutputStream().write(result.getBytes("UTF-8"));
      resp.getOutputStream().flush();
      resp.getOutputStream().close();		
    }
    catch (TransformerException e)
    {
      // A transformation failure is only logged, which leaves the response with its content type
      // but no body.
      logger.error(e, "doGet", Messages.logger.vitalityBrowser);
    } finally {
      logger.exiting("doGet");
    }
  }
	
  //============================================================================		
  //-- Private methods
  //============================================================================		
		
  //----------------------------------------------------------------------------
  //  Construct XML with resources status elements
  //----------------------------------------------------------------------------
  private String testResources(String appName, String adapterName) throws TransformerException 
  {
    logger.entering("testResources");
    try
    {
      // One timestamp is taken up front and shared by every entry, so all entries in a report show
      // the same time.
      long now = System.currentTimeMillis();
      StringBuilder buf = new StringBuilder(XML_HEADER);
			
      // <vitality host='...'>
      //		<server .../>
      //		<adapter ... />
      //		<application ... />
      //		<build ... />
      // </vitality>

      try
      {
        // If this call throws, like any call in this block, the fallback document in the catch is
        // produced instead.
        RalsalorConfiguration.getInstance();

        // Start building the XML document. Add the testing server host name
        //----------------------------------------------------------
        buf.append("<").append(XML_ROOT_ELEMENT).append(" host='").append(cachedRalsalorHostname).append("'>");

        // Main server 
        //----------------------------------------------------------
        appendElement(buf, SERVER, "RalsaLor", OK, SERVER_IS_RUNNING, now);

        // Resources (i.e. adapters, applications)
        //----------------------------------------------------------
        if (adapterName != null) {
          AdapterManager adapterMgr = (AdapterManager) RssBrokerUtils.getBeanFactory().getBean("adapterManager");
          Adapter adapter = adapterMgr.getAdapter(adapterName);
          // A null lookup result marks the adapter as not deployed, with status error.
          String status = adapter == null ? ERROR : OK;
          String description = "Adapter '" + adapterName + "' is " + ( adapter == null ? "not" : "") + " deployed";
          appendElement(buf, ADAPTER, adapterName, status, description,  now );			
        }
				
        if (appName != null){
          String status;
          String description;

          ApplicationManagementService applicationsManagement = Services.getApplicationManagementService();

          // A lookup that throws is reported the same way as one that returns null, so an unknown
          // application does not turn the whole report into the server-error fallback.
          try {
            RalsalorApplicationRuntime app = applicationsManagement.getApplication(appName);
            if (app != null) {
              status = OK;
              description = "Application '" + appName + "' is deployed";
            } else {
              status = ERROR;
              description = "Application '" + appName + "' is not deployed";
            }
          } catch (Exception e) {
            status = ERROR;
            description = "Application '" + appName + "' is not deployed";
          }
          appendElement(buf, APPLICATION, appName, status, description,  now );			
        }

        //   
        // Append a <build> element that will display the Ralsalor build version
        //----------------------------------------------------------
        appendElement(buf, BUILD_VERSION, "Server build number", OK, WlPlatformVersion.getInstance().getVersion().toString(), now);

        // Close global vitality element
        buf.append("</" + XML_ROOT_ELEMENT + ">");

      } catch (Exception e) {

        // Start building the XML document. Add the testing server host name
        buf = new StringBuilder(XML_HEADER);
        // Starting from a fresh buffer drops any elements appended before the failure, so the
        // document holds only the root and a single error server entry.
        buf.append("<").append(XML_ROOT_ELEMENT).append(" host='").append(cachedRalsalorHostname).append("'>");

        // Main server 
        //----------------------------------------------------------
        appendElement(buf, SERVER, "RalsaLor", ERROR, "Server was not started properly.", now);	

        // Close global vitality element
        buf.append("</" + XML_ROOT_ELEMENT + ">");

        // The cause is logged only at debug level, and the response carries just the generic
        // server error entry.
        logger.debug(e, "testResources", "Failed handling vitality browser request exception: " + e.getLocalizedMessage());
      }

      // Both names are searched in every bundle and a later match replaces an earlier one, so any
      // conf/vitality.xsl found wins over vitality.xsl.
      InputStream xsl = getLastResource( "vitality.xsl", "conf/vitality.xsl" );
      try {
        return formatOutput( buf, xsl );
      } finally {
        // The stream is closed even when the transformation throws, because getLastResource hands
        // ownership of the returned stream to the caller.
        closeQuietly( xsl );
      }
    }
    finally
    {
      logger.exiting("testResources");
    }
  }
	
  private InputStream getLastResource(String... names) {
    logger.entering("getLastResource");
    try
    {
      // Holds the latest match so far; each replaced stream is closed so that only the returned
      // one stays open, and null is returned when no bundle has either name.
      InputStream lastIs = null;

      for( String name : names ) {
        Collection<InputStream> ins = RalsalorBundles.getInstance().lookupInBundles( name );

        for( InputStream is : ins ) {
          closeQuietly( lastIs );
          lastIs = is;
        }
      }

      return lastIs;
    }
    finally
    {
      logger.exiting("getLastResource");
    }
  }
	
  private static String timeAsString( long millis ) {
    synchronized (timeFormatter) {
      // The pattern gives millisecond precision and a numeric zone offset such as +0000, in the
      // JVM default time zone.
      return timeFormatter.format( new Date(millis) );
    }
  }

  private static void closeQuietly( InputStream is ) {
    if (is != null) {
      try {
        // Close failures are swallowed, so cleanup inside finally blocks cannot mask the original
        // exception or result.
        is.close();
      } catch (IOException e) {
        // ignored
      }
    }
  }
	
  //----------------------------------------------------------------------------		
  //  Formats and returns the output as an XML/XSLT transformation
  //----------------------------------------------------------------------------		
  private String formatOutput( StringBuilder xml, InputStream xsl ) throws TransformerException {
    logger.entering("formatOutput");
    try {
      // The stylesheet is compiled from the stream and the XML is parsed from the in-memory
      // string; a new factory and transformer are created on each call, so no transformer is
      // shared between threads.
      Source xslSource = new StreamSource(xsl);
      Source xmlSource = new SAXSource(new InputSource(new StringReader(xml.toString())));
      
      TransformerFactory factory = TransformerFactory.newInstance();
      Transformer transformer = factory.newTransformer(xslSource);
      StringWriter out = new StringWriter();

      transformer.transform(xmlSource, new StreamResult(out));

      // The whole transformed text is returned as a string, which doGet then encodes as UTF-8.
      return out.getBuffer().toString();
    } finally {
      logger.exiting("formatOutput");
    }
  }
	
  //----------------------------------------------------------------------------		
  //  Escapes XML special characters in a value; null stays null
  //----------------------------------------------------------------------------		
  private static String escapeXml( String value ) {
    // A null is returned unchanged, so StringBuilder.append then writes the text "null". For
    // example, a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;.
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length());
    // Every character other than the five listed is copied unchanged; escaping the apostrophe
    // matters because appendElement quotes attributes with single quotes.
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&':  sb.append("&amp;");  break;
        case '<':  sb.append("&lt;");   break;
        case '>':  sb.append("&gt;");   break;
        case '\'': sb.append("&apos;"); break;
        case '"':  sb.append("&quot;"); break;
        default:   sb.append(c);
      }
    }
    return sb.toString();
  }
	
  //----------------------------------------------------------------------------		
  //  Append <elementName name='...' status='...' timeString='yyyy-MM-dd'T'HH:mm:ss.SSSZ' timeMillis='...'>
  //             <description>...</description>
  //         </elementName>
  //----------------------------------------------------------------------------
  private StringBuilder appendElement(StringBuilder buf, String elementName, String name, String status, String description, long millis )	{
    // For name A&B, status ok, description d and millis 42, this appends <tag name='A&amp;B'
    // status='ok' timeString='…' timeMillis='42'><description>d</description></tag>. The time
    // string is not escaped, since the formatter emits only digits, T and the signs - : . +. The
    // same buffer is returned for chaining.
    return buf.append("<").append(elementName)
    .append(" name='").append(escapeXml(name)).append("' status='").append(escapeXml(status))
    .append("' timeString='").append(timeAsString(millis))
    .append("' timeMillis='").append(millis).append("'>")
    .append("<description>").append(escapeXml(description)).append("</description>")
    .append("</").append(elementName).append(">");
  }
}
