/*
 * Renders an adapter invocation result as a complete HTML page. The page shows the result's JSON
 * in a textarea, preceded by the raw backend XML and the XSL stylesheet when the result's debug
 * info carries them. All inserted text is HTML-escaped. When an XSL is present, a button posts the
 * shown XML and XSL to the dev xslt endpoint and puts the returned text in place of the result
 * area.
 */
package com.ralsalor.server.dev;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.integration.api.InvocationDebugInfo;
import com.ralsalor.server.integration.api.InvocationResult;

import java.io.IOException;

import org.apache.commons.lang3.StringEscapeUtils;

public class InvokeProcedureDisplay {


	private static final RalsalorServerLogger logger = new RalsalorServerLogger(InvokeProcedureDisplay.class,
			RalsalorLogger.MessagesBundles.CORE);

	public static String getMarkup(InvocationResult res, String procedureName) {

		String json = null;

		try {
			boolean usePrettyPrint = true;
			// If pretty-printing throws IOException, the fallback below uses the compact toString
			// form so the page still shows the result.
			json = res.toJSON().serialize(usePrettyPrint);

		} catch (IOException e) {
			json = res.toJSON().toString();
			logger.errorNoExternalization(e, "getMarkup", e.getLocalizedMessage());
		}

		InvocationDebugInfo debugInfo = res.getDebugInfo();
		String rawXml = debugInfo == null ? null : debugInfo.getRawXml();
		String xslFile = debugInfo == null ? null : debugInfo.getXslFileName();
		String xslContent =  debugInfo == null ? null : debugInfo.getXslContent();
		// With an XSL the result textarea gets 50 rows at natural height; without one it gets 20
		// rows, but the CSS and resizeBody stretch it to fill the window.
		int numRows = xslContent == null ? 20 : 50;

		StringBuilder html = new StringBuilder("<!DOCTYPE html>");
		html.append("<html>");
		html.append("<head>");
		html.append("<meta charset=\"UTF-8\" />");
		html.append("<title>Invoke Procedure Result</title>");

		// Loaded by a path relative to this page's URL; the scripts below depend on this jQuery
		// for selection, ajaxError and $.post.
		html.append("<script src=\"../../worklightconsole/js/libs/jquery-1.7.min.js\"></script>");

		html.append("<style>");
		html.append("   textarea {");
		if ( xslContent != null ) {
			html.append("       width: 100%;");
			html.append("   }");
		} else {
			html.append("       width: 100%; height: 100%");
			html.append("   }");
			html.append("       html{height: 100%;} body {min-height: 90%;}");
		}
		html.append("   .textwrapper {");
		html.append("       margin: 5px 0;");
		html.append("       padding: 3px;");
		html.append("   }");
		html.append("</style>");
		html.append("</head>");

		if ( xslContent != null ) {
			html.append("<body onload=\"attachEvent();\">");
		} else {
			html.append("<body onload=\"attachEvent();resizeBody();\" onresize=\"resizeBody();\">");
		}

		// Show Raw XML and XSL file - if exists
		if (rawXml != null) {
			html.append("<div>Raw XML:</div>");
			// run_xslt reads the textarea with the originalXML id, so this id must stay; the same
			// holds for originalXSL below.
			html.append("<textarea rows=\"20\" id=\"originalXML\" >").append(StringEscapeUtils.escapeHtml4(rawXml)).append("</textarea>");
			html.append("<hr />");
			if ( xslContent != null) {
				// Show XSL file name as well
				html.append("<div>XSL (").append(StringEscapeUtils.escapeHtml4(xslFile)).append("):</div>\n");
				html.append("<textarea rows=\"20\" id=\"originalXSL\">").append(StringEscapeUtils.escapeHtml4(xslContent)).append("</textarea>");
				html.append("<hr />");
			}
		}

		// Transformed JSON
		html.append("<div><span id=\"invRes\">Invocation Result ");
		if(procedureName!=null)
		{
			// When procedureName is null the heading leaves out the "of procedure" part.
			html.append("of procedure: '").append(StringEscapeUtils.escapeHtml4(procedureName)).append("'");
		}
		html.append(" from the MobileFirst Server</span>: ");
		if ( xslContent != null) {
			html.append("<input type=\"button\" onclick=\"run_xslt();\" value=\"Run XSL Transformation Locally\"/>");
		}
		html.append("</div>");
		html.append("<div id=\"target\">");
		html.append("<textarea rows=\"").append(numRows).append("\">").append(StringEscapeUtils.escapeHtml4(json)).append("</textarea>");
		html.append("</div>");

		// Functions (e.g. xslt run)
		html.append("<script>");
		// Sets the result container height to the body height minus twice the heading height; the
		// body calls it on load and resize only in the layout without XSL.
		html.append("function resizeBody() {$('#target').css('height', ($('body').height() - 2*$('#invRes').height()));}");
		html.append("function attachEvent() {");
		// Any failed AJAX call on the page, here the XSLT post, replaces the text of the result
		// area with a fixed error message.
		html.append("$('#target').ajaxError(function(e, xhr, ajaxOptions, thrownError){");
		html.append("$(this).text(\"Error: Please ensure that the XML input and XSL transformation are valid and try again.\");");
		html.append("});");
		html.append("}");
		// XSLt function
		html.append("function run_xslt() {");
		html.append("var xml = $('#originalXML').val();");
		html.append("var xsl = $('#originalXSL').val();");
		html.append("");
		// The configured context path is prefixed so the post reaches DevRootServlet's /dev
		// mapping, which routes "/xslt" to XSLTHandler.
		html.append("$.post('" + RalsalorConfiguration.getInstance().getContextPath() + "/dev/xslt',");
		html.append("{'xml':xml,'xsl':xsl},");
		html.append("function(data, textStatus, XMLHttpRequest){");
		html.append("$('#target').empty();");
		// The transformed text goes into a new 25-row textarea through text(), so markup in it is
		// shown literally and not parsed.
		html.append("json = $(\"<textarea></textarea>\");");
		html.append("json.attr(\"rows\",25);");
		html.append("json.text(data);");
		html.append("$('#target').append(json);");
		html.append("$('#invRes').text('Result of Local XSL Transformation');");
		html.append("},'text');");
		html.append("}");
		html.append("</script>");

		html.append("</body>");
		html.append("</html>");

		return html.toString();
	}

}
