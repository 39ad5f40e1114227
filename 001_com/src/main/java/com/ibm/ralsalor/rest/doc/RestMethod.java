package com.ibm.ralsalor.rest.doc;

import com.ibm.ralsalor.rest.doc.annotations.RDAttr;
import com.ibm.ralsalor.rest.doc.annotations.RDBaseURL;
import com.ibm.ralsalor.rest.doc.annotations.RDDescription;
import com.ibm.ralsalor.rest.doc.annotations.RDError;
import com.ibm.ralsalor.rest.doc.annotations.RDErrors;
import com.ibm.ralsalor.rest.doc.annotations.RDFormData;
import com.ibm.ralsalor.rest.doc.annotations.RDFormDataParameters;
import com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam;
import com.ibm.ralsalor.rest.doc.annotations.RDHeaderParams;
import com.ibm.ralsalor.rest.doc.annotations.RDObjectRule;
import com.ibm.ralsalor.rest.doc.annotations.RDPayload;
import com.ibm.ralsalor.rest.doc.annotations.RDQueryParam;
import com.ibm.ralsalor.rest.doc.annotations.RDQueryParamSortAndPage;
import com.ibm.ralsalor.rest.doc.annotations.RDQueryParams;
import com.ibm.ralsalor.rest.doc.annotations.RDResponse;
import com.ibm.ralsalor.rest.doc.annotations.RDResponseTransaction;
import com.ibm.ralsalor.rest.doc.annotations.RDRoles;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;

public class RestMethod {

	/**
	 * Resource path as registered. It may contain {name} placeholders and doubled slashes; the
	 * rendering methods collapse "//" and substitute placeholders from pathParameters.
	 */
	private String path;
	/**
	 * Null when the method carries none of the five verb annotations; string concatenation in the
	 * titles then prints "null".
	 */
	private Verb verb;
	private Method method;
	/**
	 * False after construction and set only by markSupportsHead; when true, titles and the Method
	 * section append ", HEAD" to the verb.
	 */
	private boolean supportsHead;
	private String baseURL = "https://www.example.com/worklightadmin";

	public static final String SAMPLEPVERSION = "7.1.0";

	/**
	 * The five verbs this generator recognizes, with a fixed display rank used for ordering.
	 */
	public static enum Verb {
		GET, PUT, POST, DELETE, HEAD;

		static Verb fromAnnotation(Method m) {
			if (m.getAnnotation(GET.class) != null) {
				return GET;
			}
			if (m.getAnnotation(PUT.class) != null) {
				return PUT;
			}
			if (m.getAnnotation(POST.class) != null) {
				return POST;
			}
			if (m.getAnnotation(DELETE.class) != null) {
				return DELETE;
			}
			if (m.getAnnotation(HEAD.class) != null) {
				return HEAD;
			}
			return null;
		}

		/**
		 * Rank 0 to 4 in declaration order, for sorting methods that share a path. Every constant
		 * has a case; the trailing return exists because Java requires one after a switch with no
		 * default. A null argument throws NullPointerException at the switch.
		 */
		static int sortKeyFromVerb(Verb v) {
			switch (v) {
			case GET:
				return 0;
			case PUT:
				return 1;
			case POST:
				return 2;
			case DELETE:
				return 3;
			case HEAD:
				return 4;
			}
			return 5;
		}
	}

	/**
	 * Leaves baseURL at its field default and supportsHead false; the verb is read from the
	 * method's annotations.
	 */
	RestMethod(Method m, String p) {
		this.path = p;
		this.method = m;
		this.verb = Verb.fromAnnotation(m);
		this.supportsHead = false;
	}

	RestMethod(Method m, String p, String baseURL) {
		this.path = p;
		this.method = m;
		this.verb = Verb.fromAnnotation(m);
		this.supportsHead = false;
		this.baseURL = baseURL;
	}

	/**
	 * Lets a separate HEAD handler be folded into this entry so that it is documented as "GET,
	 * HEAD" rather than as its own page.
	 */
	void markSupportsHead() {
		this.supportsHead = true;
	}

	public String getPath() {
		return this.path;
	}


	/**
	 * For display: braces become entity-escaped angle brackets, and each "//" becomes "/". For
	 * example, "/apps//{id}" gives "/apps/&lt;id&gt;". "///" only shrinks to "//".
	 */
	String getPathSchema() {
		return getPath().replaceAll("\\{", "&lt;").replaceAll("\\}", "&gt;")
				.replaceAll("//", "/");
	}

	/**
	 * Get DITA-marked up path schema
	 */
	String getDitaPathSchema() {
		// Same collapsing of "//" as getPathSchema, but the placeholders become DITA variable
		// markup, for example "/apps/{id}" gives "/apps/<varname>id</varname>".
		return getPath().replaceAll("\\{", "<varname>")
				.replaceAll("\\}", "</varname>").replaceAll("//", "/");
	}

	/**
	 * Convert <code> to <codeph> and </code> to </codeph>
	 */
	String convertToDita(String s) {
		// The patterns contain no regex metacharacters, so replaceAll acts as a plain literal
		// replacement of every occurrence.
		return s.replaceAll("<code>", "<codeph>")
				.replaceAll("</code>", "</codeph>");
	}

	/**
	 * Convert <code> to <parmname> and </code> to </parmname>
	 */
	String convertToDitaInMsgBlock(String s) {
		return s.replaceAll("<code>", "<parmname>").replaceAll("</code>",
				"</parmname>");
	}

	/**
	 * With an RDDescription the annotation title is used, otherwise the display path. For example,
	 * title "Get app" with verb GET and HEAD support gives "Get app (GET, HEAD)", and path
	 * "/apps/{id}" without a description gives "/apps/&lt;id&gt; (GET)".
	 */
	String getTitle() {
		RDDescription desc = method.getAnnotation(RDDescription.class);
		if (desc != null) {
			return desc.title() + " (" + getVerb()
					+ (this.supportsHead ? ", HEAD" : "") + ")";
		} else {
			return getPathSchema()
					+ " ("
					+ getVerb()
					+ (this.supportsHead ? ", HEAD" : "") + ")";
		}
	}

	/**
	 * Every character that is not an ASCII letter becomes '-', including digits, spaces and
	 * parentheses. For example, "Get app (GET)" becomes "Get-app--GET-". Two methods with equal
	 * titles and verbs therefore get the same id.
	 */
	String getDitaReferenceId() {
		StringBuffer buf = new StringBuffer(getTitle());
		for (int i = 0; i < buf.length(); i++) {
			char c = buf.charAt(i);
			if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z')) {
				/* Ok */
			} else {
				buf.setCharAt(i, '-');
			}
		}
		return buf.toString();
	}

	/**
	 * Builds "r_restapi_" + title (or display path) + "_" + verb, turns every non-letter into '_',
	 * lowercases it and adds ".dita". For example, title "Get app" with GET gives
	 * "r_restapi_get_app_get.dita". Unlike getTitle, the HEAD marker is not part of the name.
	 */
	public String getDitaFileName() {
		RDDescription desc = method.getAnnotation(RDDescription.class);
		StringBuffer buf = new StringBuffer("r_restapi_");
		if (desc != null) {
			buf.append(desc.title());
			buf.append("_");
			buf.append(getVerb());
		} else {
			buf.append(getPathSchema());
			buf.append("_");
			buf.append(getVerb());
		}
		for (int i = 0; i < buf.length(); i++) {
			char c = buf.charAt(i);
			if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z')) {
				/* Ok */
			} else {
				buf.setCharAt(i, '_');
			}
		}
		return buf.toString().toLowerCase(Locale.US) + ".dita";
	}

	public Verb getVerb() {
		return this.verb;
	}

	/**
	 * Only RDDescription counts. Both full renderers return an empty string when this is false,
	 * although the short table row still lists the method.
	 */
	public boolean isDocumented() {
		return method.getAnnotation(RDDescription.class) != null;
	}

	public String[] getConsumes() {
		ArrayList<String> cs = new ArrayList<String>();
		boolean containsMultiPart = false;

		javax.ws.rs.Consumes c = method
				.getAnnotation(javax.ws.rs.Consumes.class);
		if (c != null) {
			String[] csa = c.value();
			for (String s : csa) {
				if ("multipart/form-data".equals(s)) {
					containsMultiPart = true;
				}
			}
		}

		RDPayload payload = method.getAnnotation(RDPayload.class);
		if (payload != null && !containsMultiPart) {
			boolean xml = payload.supportXML();
			boolean json = payload.supportJSON();
			if (json) {
				cs.add("application/json");
			}
			if (xml) {
				cs.add("application/xml");
				cs.add("text/xml");
			}
		}
		// The contains check keeps a type that both RDPayload and @Consumes name from being listed
		// twice, and it keeps the payload-derived ones first.
		if (c != null) {
			String[] csa = c.value();
			for (String s : csa) {
				if (!cs.contains(s)) {
					cs.add(s);
				}
			}
		}
		String[] ret = cs.toArray(new String[0]);
		return ret;
	}

	public String[] getProduces() {
		javax.ws.rs.Produces p = method
				.getAnnotation(javax.ws.rs.Produces.class);
		if (p == null) {
			return new String[0];
		} else {
			return p.value();
		}
	}

	/**
	 * Null when there is no RDPayload, which is how both renderers decide whether to emit a
	 * payload section. The last constructor argument is null because a payload has no support
	 * classes, unlike a response.
	 */
	PayloadOrResponseGrammar getPayloadGrammar() {
		RDPayload payload = method.getAnnotation(RDPayload.class);
		if (payload == null) {
			return null;
		}
		boolean xml = payload.supportXML();
		boolean json = payload.supportJSON();
		PayloadOrResponseGrammar grammar = new PayloadOrResponseGrammar(
				payload.descr(), payload.xmlroot(), xml, json, null);
		RDObjectRule[] rules = payload.grammar();
		grammar.addRules(rules);
		return grammar;
	}

	PayloadOrResponseGrammar getResponseGrammar() {
		boolean xml = true;
		boolean json = true;
		javax.ws.rs.Produces ps = method
				.getAnnotation(javax.ws.rs.Produces.class);
		if (ps != null) {
			xml = false;
			json = false;
			for (String s : ps.value()) {
				if ("application/json".equals(s)) {
					json = true;
				}
				if ("application/xml".equals(s)) {
					xml = true;
				}
				if ("text/xml".equals(s)) {
					xml = true;
				}
			}
		}
		RDResponse response = method.getAnnotation(RDResponse.class);
		if (response != null) {
			PayloadOrResponseGrammar grammar = new PayloadOrResponseGrammar(
					response.descr(), response.xmlroot(), xml, json,
					response.supportClass());
			RDObjectRule[] rules = response.grammar();
			grammar.addRules(rules);
			return grammar;
		}

		// The transaction grammar needs the helper class, which is looked up by name at run time;
		// the build fails with a RuntimeException when it cannot be loaded.
		RDResponseTransaction tresponse = method
				.getAnnotation(RDResponseTransaction.class);
		if (tresponse != null) {
			if (getTransactionJSONHelperClass() == null) {
				throw new RuntimeException(
						"Cannot use @RDResponseTransaction since TransactionJSONHelper.class is not found.");
			}
			PayloadOrResponseGrammar grammar = new PayloadOrResponseGrammar(
					tresponse.descr(), tresponse.xmlroot(), xml, json,
					new Class<?>[] { getTransactionJSONHelperClass() });
			grammar.addTransactionRules(tresponse);
			return grammar;
		}
		return null;
	}

	/**
	 * Appends a JSON sample for obj by recursing into referenced rules through gram. handled holds
	 * the rule names on the current recursion path only: each is added before descending and
	 * removed afterwards. That way a rule may appear in sibling branches but never nested inside
	 * itself. Callers seed it with the empty name.
	 */
	void generateJSONSample(HashSet<String> handled, PayloadOrResponseObject obj,
			String indent, StringBuffer buf, PayloadOrResponseGrammar gram) {
		buf.append("{\n");
		String myindent = indent + "  ";
		Iterator<Entry<String, PayloadOrResponseObject.Attr>> iter = obj
				.attributes();
		while (iter.hasNext()) {
			Entry<String, PayloadOrResponseObject.Attr> e = iter.next();
			RDAttr p = e.getValue().attr;
			// An attribute whose sample value is "@HIDE@" is left out of the JSON and XML samples,
			// but generatePayloadOrResponseDescription still lists it.
			if ("@HIDE@".equals(p.sampleval())) {
				continue;
			}
			buf.append(myindent);
			buf.append("\"");
			buf.append(e.getKey());
			buf.append("\" : ");
			switch (e.getValue().type) {
			// BASIC sample values are inserted verbatim with no quotes, so numbers and booleans
			// appear as JSON literals.
			case BASIC:
				buf.append(p.sampleval());
				break;
			case STRING:
				buf.append("\"");
				buf.append(p.sampleval());
				buf.append("\"");
				break;
			// The sample is a comma-separated list, and each item is quoted except "..." which
			// stays bare. The list stays on one line when the raw sample is under 60 characters or
			// has at most one item. For example, "a,b,..." gives [ "a", "b", ... ]. Items are not
			// trimmed, so "a, b" yields " b".
			case STRINGARRAYFULLSPEC: {
				String[] samples = parseStringArrayFullSpec(p.sampleval());
				boolean oneLine = p.sampleval().length() < 60
						|| samples.length <= 1;
				buf.append("[ ");
				boolean first = true;
				for (String sample : samples) {
					if (!first) {
						buf.append(", ");
					}
					if (!oneLine) {
						buf.append("\n  " + myindent);
					}
					if ("...".equals(sample)) {
						buf.append("...");
					} else {
						buf.append("\"");
						buf.append(sample);
						buf.append("\"");
					}
					first = false;
				}
				if (oneLine) {
					buf.append(" ]");
				} else {
					buf.append("\n" + myindent + "]");
				}
			}
				break;
			// STRINGARRAY shows a single quoted sample value followed by an ellipsis element to
			// suggest repetition.
			case STRINGARRAY:
				buf.append("[ \"");
				buf.append(p.sampleval());
				buf.append("\", ... ]");
				break;
			// The referenced rule is rendered inline as a nested object, one indent deeper. A
			// missing reference, a reference already on the recursion path and an unknown rule
			// name each abort with a RuntimeException naming the key.
			case OBJECT: {
				String ref = p.reference();
				if (ref == null || ref.length() == 0) {
					throw new RuntimeException(
							"Object rule without reference. Maybe this rule should not be in the 'o' section? Key: "
									+ e.getKey());
				}
				if (handled.contains(ref)) {
					throw new RuntimeException("Cyclic rule. Response object: "
							+ ref + " Key: " + e.getKey());
				}
				PayloadOrResponseObject child = gram.getRule(ref);
				if (child == null) {
					throw new RuntimeException(
							"Missing rule for response object '" + ref + "'");
				}
				handled.add(ref);
				generateJSONSample(handled, child, myindent, buf, gram);
				handled.remove(ref);
			}
				break;
			// Shows one element of the referenced rule indented inside the brackets, then "..." to
			// indicate further elements. The same reference checks as for OBJECT apply.
			case ARRAY: {
				String ref = p.reference();
				if (ref == null || ref.length() == 0) {
					throw new RuntimeException(
							"Array rule without reference. Maybe this rule should not be in the 'a' section? Key: "
									+ e.getKey());
				}
				if (handled.contains(ref)) {
					throw new RuntimeException("Cyclic rule. Response object: "
							+ ref + " Key: " + e.getKey());
				}
				PayloadOrResponseObject child = gram.getRule(ref);
				if (child == null) {
					throw new RuntimeException(
							"Missing rule for response object '" + ref + "'");
				}
				buf.append("[\n");
				buf.append(myindent + "  ");
				handled.add(ref);
				generateJSONSample(handled, child, myindent + "  ", buf, gram);
				handled.remove(ref);
				buf.append(",\n");
				buf.append(myindent + "  ");
				buf.append("...\n");
				buf.append(myindent);
				buf.append("]");
			}
				break;
			default:
				break;
			}
			// Every printed attribute, including the last, is followed by ",\n".
			buf.append(",\n");
		}
		buf.append(indent);
		buf.append("}");
	}

	/**
	 * Appends an escaped XML sample, so the output can be embedded in HTML pre blocks or DITA
	 * codeblocks. It makes three passes over the attributes. The first counts simple values and
	 * notes any nested content. The second writes BASIC and STRING values as XML attributes of the
	 * element. The third writes arrays and objects as child elements. The element is self-closing
	 * only when it has no nested content.
	 */
	void generatedXMLSample(HashSet<String> handled,
			PayloadOrResponseObject obj, String xml, String indent,
			StringBuffer buf, PayloadOrResponseGrammar gram) {
		buf.append("&lt;" + xml);
		String myindent = indent + "  ";
		boolean hasObjects = false;
		int numSimpleAttributes = 0;
		Iterator<Entry<String, PayloadOrResponseObject.Attr>> iter = obj
				.attributes();
		while (iter.hasNext()) {
			Entry<String, PayloadOrResponseObject.Attr> e = iter.next();
			RDAttr p = e.getValue().attr;
			if ("@HIDE@".equals(p.sampleval())) {
				continue;
			}
			switch (e.getValue().type) {
			case BASIC:
			case STRING:
				++numSimpleAttributes;
				break;
			case ARRAY:
			case STRINGARRAY:
			case STRINGARRAYFULLSPEC:
			case OBJECT:
				hasObjects = true;
				break;
			}
		}
		// Second pass: a single simple attribute stays on the tag line; with two or more, each
		// goes on its own line at the deeper indent.
		iter = obj.attributes();
		while (iter.hasNext()) {
			Entry<String, PayloadOrResponseObject.Attr> e = iter.next();
			RDAttr p = e.getValue().attr;
			if ("@HIDE@".equals(p.sampleval())) {
				continue;
			}
			switch (e.getValue().type) {
			case BASIC:
			case STRING:
				if (numSimpleAttributes == 1) {
					buf.append(" ");
				} else {
					buf.append("\n");
					buf.append(myindent);
				}
				buf.append(e.getKey());
				buf.append("=\"");
				buf.append(p.sampleval());
				buf.append("\"");
				break;
			default:
				break;
			}
		}
		// The decision from the first pass determines both this tag end and whether a closing tag
		// is written at the bottom.
		if (hasObjects) {
			buf.append("&gt;\n");
		} else {
			buf.append("/&gt;\n");
		}
		// Third pass: child elements. There is no empty-reference check here as in the JSON
		// sample. Because callers seed handled with the empty name, an empty reference is reported
		// as "Cyclic rule".
		iter = obj.attributes();
		while (iter.hasNext()) {
			Entry<String, PayloadOrResponseObject.Attr> e = iter.next();
			RDAttr p = e.getValue().attr;
			if ("@HIDE@".equals(p.sampleval())) {
				continue;
			}
			switch (e.getValue().type) {
			// An array becomes a wrapper element named by xmlKeyFilter.pluralKey, holding one
			// sample child element named by singularKey and then a "..." line.
			case ARRAY: {
				String ref = p.reference();
				if (handled.contains(ref)) {
					throw new RuntimeException("Cyclic rule. Response object: "
							+ ref + " Key: " + e.getKey());
				}
				PayloadOrResponseObject child = gram.getRule(ref);
				if (child == null) {
					throw new RuntimeException(
							"Missing rule for response object '" + ref + "'");
				}
				String skey = xmlKeyFilter.singularKey(e.getKey());
				String pkey = xmlKeyFilter.pluralKey(e.getKey());
				buf.append(myindent);
				buf.append("&lt;" + pkey + "&gt;\n");
				buf.append(myindent + "  ");
				handled.add(ref);
				generatedXMLSample(handled, child, skey, myindent + "  ", buf,
						gram);
				handled.remove(ref);
				buf.append(myindent + "  ");
				buf.append("...\n");
				buf.append(myindent);
				buf.append("&lt;/" + pkey + "&gt;\n");
			}
				break;
			// A string array is written as the wrapper element with one item element holding the
			// raw sample value, followed by "...".
			case STRINGARRAY: {
				String skey = xmlKeyFilter.singularKey(e.getKey());
				String pkey = xmlKeyFilter.pluralKey(e.getKey());
				buf.append(myindent);
				buf.append("&lt;" + pkey + "&gt;\n");
				buf.append(myindent + "  ");
				buf.append("&lt;" + skey + "&gt;");
				buf.append(e.getValue().attr.sampleval());
				buf.append("&lt;/" + skey + "&gt;\n");
				buf.append(myindent + "  ");
				buf.append("...\n");

				buf.append(myindent);
				buf.append("&lt;/" + pkey + "&gt;\n");
			}
				break;
			// Each comma-separated sample becomes its own item element, and a "..." item is
			// written as a bare ellipsis line.
			case STRINGARRAYFULLSPEC: {
				String skey = xmlKeyFilter.singularKey(e.getKey());
				String pkey = xmlKeyFilter.pluralKey(e.getKey());
				String[] samples = parseStringArrayFullSpec(e.getValue().attr
						.sampleval());
				buf.append(myindent);
				buf.append("&lt;" + pkey + "&gt;\n");
				for (String sample : samples) {
					if ("...".equals(sample)) {
						buf.append(myindent + "  ");
						buf.append("...\n");
					} else {
						buf.append(myindent + "  ");
						buf.append("&lt;" + skey + "&gt;");
						buf.append(sample);
						buf.append("&lt;/" + skey + "&gt;\n");
					}
				}
				buf.append(myindent);
				buf.append("&lt;/" + pkey + "&gt;\n");
			}
				break;
			// A nested object becomes a child element named after the attribute key. The indent is
			// appended here because the recursive call writes its opening tag without one.
			case OBJECT: {
				String ref = p.reference();
				if (handled.contains(ref)) {
					throw new RuntimeException("Cyclic rule. Response object: "
							+ ref + " Key: " + e.getKey());
				}
				PayloadOrResponseObject child = gram.getRule(ref);
				if (child == null) {
					throw new RuntimeException(
							"Missing rule for response object '" + ref + "'");
				}
				buf.append(myindent);
				handled.add(ref);
				generatedXMLSample(handled, child, e.getKey(), myindent, buf,
						gram);
				handled.remove(ref);
			}
				break;
			default:
				break;
			}
		}
		// Only elements opened without a self-closing slash need an explicit end tag.
		if (hasObjects) {
			buf.append(indent);
			buf.append("&lt;/" + xml + "&gt;\n");
		}
	}

	/**
	 * String.split drops trailing empty strings, so "a,b," gives ["a","b"], while an empty sample
	 * gives one empty item. A null sample throws NullPointerException.
	 */
	private static String[] parseStringArrayFullSpec(String s) {
		String[] res = s.split(",");
		if (res == null) {
			return new String[] { s };
		}
		return res;
	}

	/**
	 * Writes a definition list of obj's attributes, then for each referenced rule, sorted by name,
	 * a heading and a nested description. handled tracks the current recursion path for cycle
	 * detection. allHandled collects every rule already described in this call tree, so a rule
	 * referenced from several places is described once. Rules without attributes are skipped.
	 * useDita selects parml/plentry markup instead of dl/dt/dd.
	 */
	void generatePayloadOrResponseDescription(HashSet<String> handled,
			HashSet<String> allHandled, PayloadOrResponseObject obj,
			StringBuffer buf, PayloadOrResponseGrammar gram, boolean useDita) {
		if (useDita) {
			buf.append("<parml>\n");
		} else {
			buf.append("<dl>\n");
		}
		TreeSet<String> references = new TreeSet<String>();
		Iterator<Entry<String, PayloadOrResponseObject.Attr>> iter = obj
				.attributes();
		while (iter.hasNext()) {
			Entry<String, PayloadOrResponseObject.Attr> e = iter.next();
			if (useDita) {
				buf.append("<plentry><pt>");
			} else {
				buf.append("  <dt><b>");
			}
			buf.append("" + e.getKey());
			if (useDita) {
				buf.append("</pt>\n");
			} else {
				buf.append("</b></dt>\n");
			}
			if (useDita) {
				buf.append("<pd>");
			} else {
				buf.append("  <dd>");
			}
			if (useDita) {
				buf.append(convertToDita(e.getValue().attr.descr()));
			} else {
				buf.append(e.getValue().attr.descr());
			}
			if (useDita) {
				buf.append("</pd></plentry>\n");
			} else {
				buf.append("</dd>\n");
			}
			// Only non-empty references are collected. The TreeSet both removes duplicates and
			// fixes the order in which sub-objects are described.
			if (e.getValue().attr.reference().length() > 0) {
				references.add(e.getValue().attr.reference());
			}
		}
		if (useDita) {
			buf.append("</parml>\n");
		} else {
			buf.append("</dl>\n\n");
		}

		String refintro = "<em>";
		String refend = "</em>";
		if (useDita) {
			refintro = "<varname>";
			refend = "</varname>";
		}
		// The cycle and missing-rule checks run before the allHandled skip, so a bad reference
		// fails even when the same name was already described elsewhere.
		for (String ref : references) {
			if (handled.contains(ref)) {
				throw new RuntimeException("Cyclic rule. Response object: "
						+ ref);
			}
			PayloadOrResponseObject child = gram.getRule(ref);
			if (child == null) {
				throw new RuntimeException(
						"Missing rule for response object '" + ref + "'");
			}
			if (allHandled.contains(ref) || !child.hasAttributes()) {
				continue;
			}
			buf.append("<p>The " + refintro + ref + refend
					+ " has the following properties:</p>");
			handled.add(ref);
			allHandled.add(ref);
			generatePayloadOrResponseDescription(handled, allHandled, child,
					buf, gram, useDita);
			handled.remove(ref);
		}
	}

	/**
	 * One summary row: path, verb, consumes, produces, documented flag, declaring class and method
	 * name. Empty media-type cells get &nbsp; so the cell still renders.
	 */
	public String toHTMLShortTableRow(String indent) {
		StringBuffer buf = new StringBuffer();
		buf.append(indent);
		buf.append("<tr>\n");
		buf.append(indent);
		buf.append("  <td nowrap=\"nowrap\">");
		buf.append(getPath());
		buf.append("</td>\n");

		buf.append(indent);
		buf.append("  <td>");
		buf.append(getVerb());
		buf.append("</td>\n");

		buf.append(indent);
		buf.append("  <td nowrap=\"nowrap\">");
		String[] cs = getConsumes();
		for (int i = 0; i < cs.length; ++i) {
			if (i > 0) {
				buf.append("<br/>");
			}
			buf.append(cs[i]);
		}
		if (cs.length == 0) {
			buf.append("&nbsp;");
		}
		buf.append("</td>\n");

		buf.append("  <td nowrap=\"nowrap\">");
		String[] ps = getProduces();
		for (int i = 0; i < ps.length; ++i) {
			if (i > 0) {
				buf.append("<br/>");
			}
			buf.append(ps[i]);
		}
		if (ps.length == 0) {
			buf.append("&nbsp;");
		}
		buf.append("</td>\n");

		buf.append(indent);
		buf.append("  <td>");
		buf.append(isDocumented() ? "yes" : "&nbsp;");
		buf.append("</td>\n");
		buf.append(indent);
		buf.append("  <td>");
		buf.append(method.getDeclaringClass().getSimpleName());
		buf.append("</td>\n");
		buf.append(indent);
		buf.append("  <td>");
		buf.append(method.getName());
		buf.append("</td>\n");

		buf.append(indent);
		buf.append("</tr>\n");
		return buf.toString();
	}

	private static Class<?> transactionJSONHelperClass = null;

	/**
	 * The class is looked up once and cached in the static field. When the lookup fails, the field
	 * stays null, so later calls try again.
	 */
	private Class<?> getTransactionJSONHelperClass() {
		if (transactionJSONHelperClass == null) {
			try {
				transactionJSONHelperClass = Class
						.forName("com.ibm.ralsalor.admin.json.TransactionJSONHelper");
			} catch (ClassNotFoundException e) {
				transactionJSONHelperClass = null;
			}
		}
		return transactionJSONHelperClass;

	}

	/**
	 * title and subtitle are element names used to wrap the page heading and each section heading.
	 * The page is built in a fixed order: description, roles, form data, method, path and example
	 * URL, path, query and header parameters, consumes, produces, payload, response, errors.
	 * Returns an empty string for an undocumented method.
	 */
	public String toDocumentedHTML(String title, String subtitle) {
		if (!isDocumented()) {
			return "";
		}

		// Maps each parameter name to {description, sample value}. The TreeMap keeps both the
		// example query string and the parameter list in key order.
		TreeMap<String,String[]> queryParams = new TreeMap<String, String[]>();

		RDQueryParams params = method.getAnnotation(RDQueryParams.class);
		if (params != null) {
			for (RDQueryParam p : params.value()) {
				queryParams.put(p.key(), new String[] { p.descr(),
						p.sampleval() });
			}
		}

		// The sort-and-page annotation adds generated parameters through put, so they replace any
		// RDQueryParam with the same name.
		RDQueryParamSortAndPage sap = method.getAnnotation(RDQueryParamSortAndPage.class);
		if (sap != null) {
			String[] sortKeys = sap.sortkeys();
			boolean supportOffset = sap.supportOffset();
			boolean supportBookmark = sap.supportBookmark();
			if (supportOffset) {
				queryParams
						.put("offset",
								new String[] {
										"The offset from "
												+ "the beginning of the list if only a "
												+ "part of the list (a page) should "
												+ "be returned.",
										"0" });
			}
			// The bookmark description mentions that offset is ignored only when offset is also
			// supported.
			if (supportBookmark) {
				if (supportOffset) {
					queryParams
							.put("bookmark",
									new String[] {
											"The bookmark for the page "
													+ "if only a part of the list (a page) "
													+ "should be returned. "
													+ "If a bookmark is specified, the "
													+ "offset parameter is ignored.",
											"ABC" });
				} else {
					queryParams
							.put("bookmark",
									new String[] {
											"The bookmark for the page "
													+ "if only a part of the list (a page) "
													+ "should be returned.",
											"ABC" });
				}
			}
			// pageSize is added whenever the sort-and-page annotation is present, independent of
			// its offset and bookmark flags.
			queryParams
					.put("pageSize",
							new String[] {
									"The number of elements if only a part "
											+ "of the list (a page) should be returned."
											+ " The default value is 100.",
									"100" });
			// The first sort key is both the documented default and the sample value. For example,
			// keys {"name","id"} list <code>name</code>, <code>id</code> with default name, and
			// the example URL gets orderBy=name.
			if (sortKeys.length > 0) {
				String desc = "The sort mode. By default, the elements are sorted in increasing order."
						+ "\n If the sort mode starts with - (minus sign), the elements are sorted in decreasing order.\n"
						+ " Possible sort modes are: \n";
				for (int i = 0; i < sortKeys.length; ++i) {
					if (i > 0) {
						desc += ", ";
					}
					desc += "<code>" + sortKeys[i] + "</code>";
				}
				desc += ". \nThe default sort mode is <code>" + sortKeys[0]
						+ "</code>.";
				queryParams.put("orderBy", new String[] { desc, sortKeys[0] });
			}
		}

		RDDescription desc = method.getAnnotation(RDDescription.class);
		StringBuffer buf = new StringBuffer();

		buf.append("<" + title + ">\n");
		buf.append(getTitle() + "\n");
		buf.append("</" + title + ">\n\n");

		if (desc != null) {
			buf.append("<" + subtitle + ">\n");
			buf.append("Description\n");
			buf.append("</" + subtitle + ">\n");
			if (desc.shortdescr().length() > 0) {
				buf.append("<p>");
				buf.append(desc.shortdescr());
				buf.append("</p>\n");
			}
			if (desc.descr().length() > 0) {
				// The text is wrapped in a paragraph unless it already starts with a lowercase or
				// uppercase paragraph tag. Other leading markup is still wrapped.
				if (desc.descr().startsWith("<p>")
						|| desc.descr().startsWith("<P>")) {
					buf.append(desc.descr());
				} else {
					buf.append("<p>");
					buf.append(desc.descr());
					buf.append("</p>");
				}
			}
			if (desc.note().length() > 0) {
				buf.append("\n\n");
				buf.append("<" + subtitle + ">\n");
				buf.append("Note\n");
				buf.append("</" + subtitle + ">\n");
				if (desc.note().startsWith("<p>")
						|| desc.note().startsWith("<P>")) {
					buf.append(desc.note());
				} else {
					buf.append("<p>");
					buf.append(desc.note());
					buf.append("</p>");
				}
			}
			buf.append("\n\n");
		}

		RDRoles roles = method.getAnnotation(RDRoles.class);
		if (roles != null) {
			buf.append("<" + subtitle + ">\n");
			buf.append("Roles\n");
			buf.append("</" + subtitle + ">\n");
			buf.append("Users in the following roles are authorized to perform this operation:\n");

			buf.append("<blockquote>\n");
			boolean first = true;
			String[] rs = roles.value();
			// Roles are sorted alphabetically before being joined with commas.
			Arrays.sort(rs);
			for (String s : rs) {
				if (!first) {
					buf.append(", ");
				}
				first = false;
				buf.append(s);
			}
			buf.append("</blockquote>\n\n");

		}
		
		RDFormDataParameters formDataParameters = method
				.getAnnotation(RDFormDataParameters.class);
		if(formDataParameters != null){
			buf.append("<" + subtitle + ">\n");
			buf.append("Form-data Parameters\n");
			buf.append("</" + subtitle + ">\n");
			RDFormData[] formDataParameter = formDataParameters.value();
			buf.append("<dl>\n");
			for (RDFormData formData : formDataParameter) {
				buf.append("  <dt><b>");
				buf.append("" + formData.key());
				buf.append("</b></dt>\n");
				buf.append("  <dd>(");
				buf.append(formData.type());
				buf.append(")\n");
				buf.append(formData.descr());
				buf.append("</dd>\n");
			}
			buf.append("</dl>\n\n");
		}

		buf.append("<" + subtitle + ">\n");
		buf.append("Method\n");
		buf.append("</" + subtitle + ">\n");
		buf.append(getVerb() + (this.supportsHead ? ", HEAD" : ""));
		buf.append("\n\n");

		buf.append("<" + subtitle + ">\n");
		buf.append("Path\n");
		buf.append("</" + subtitle + ">\n");
		buf.append("<p><b>" + getPathSchema() + "</b></p>");
		
		// The base path from RDBaseURL is prepended only to the example URL. The Path Parameters
		// section below uses the bare path.
		String basePath = getBasePath();
		buf.append("\n");
		String path = basePath+getPath().replaceAll("//", "/");

		buf.append("<p>Example:</p>\n");
		buf.append("<p><code>");
		// Only the first occurrence of each placeholder is replaced. For example, row {"{id}",
		// "id", "The id", "myapp"} turns "/apps/{id}" into "/apps/myapp". A placeholder used twice
		// leaves a brace behind and triggers the exception below.
		for (String[] pp : pathParameters) {
			int i = baseURL.indexOf(pp[0]);
			if (i >= 0) {
				baseURL = baseURL.substring(0, i) + pp[3]
						+ baseURL.substring(i + pp[0].length());
			}
		}
		// Any "{" still present means a placeholder with no pathParameters row, and rendering
		// stops with a RuntimeException.
		if (baseURL.contains("{")) {
			throw new RuntimeException("Unknown path parameter " + baseURL);
		}
		buf.append(baseURL);
		for (String[] pp : pathParameters) {
			int i = path.indexOf(pp[0]);
			if (i >= 0) {
				path = path.substring(0, i) + pp[3]
						+ path.substring(i + pp[0].length());
			}
		}
		if (path.contains("{")) {
			throw new RuntimeException("Unknown path parameter " + path);
		}
		buf.append(path);
		boolean first = true;
		// TreeMap iteration puts the query string in key order. With sort and page support it
		// reads ?bookmark=ABC&amp;offset=0&amp;orderBy=&lt;first key&gt;&amp;pageSize=100.
		for (Entry<String, String[]> qp : queryParams.entrySet()) {
			if (first) {
				buf.append("?");
			} else {
				buf.append("&amp;");
			}
			first = false;
			buf.append(qp.getKey());
			buf.append("=");
			buf.append(qp.getValue()[1]);
		}
		buf.append("</code>");
		buf.append("</p>");
		buf.append("\n\n");

		// Lists the rows of pathParameters whose placeholder occurs in the path, in table order
		// rather than path order.
		path = getPath().replaceAll("//", "/");
		if (path.contains("{")) {
			buf.append("<" + subtitle + ">\n");
			buf.append("Path Parameters\n");
			buf.append("</" + subtitle + ">\n");
			buf.append("<dl>\n");
			for (String[] pp : pathParameters) {
				if (path.contains(pp[0])) {
					buf.append("  <dt><b>");
					buf.append(pp[1]);
					buf.append("</b></dt>\n");
					buf.append("  <dd>");
					buf.append(pp[2]);
					buf.append("</dd>\n");
				}
			}
			buf.append("</dl>\n\n");
		}

		if (queryParams.size() > 0) {
			buf.append("<" + subtitle + ">\n");
			buf.append("Query Parameters\n");
			buf.append("</" + subtitle + ">\n");
			buf.append("Query parameters are optional.");
			buf.append("<dl>\n");
			for (Entry<String, String[]> qp : queryParams.entrySet()) {
				buf.append("  <dt><b>");
				buf.append(qp.getKey());
				buf.append("</b></dt>\n");
				buf.append("  <dd>");
				buf.append(qp.getValue()[0]);
				buf.append("</dd>\n");
			}
			buf.append("</dl>\n\n");
		}
		
		// Each value is {description, "true" or "false" for optional, default}. For example,
		// optional "X-Foo" with description "Foo" and default "1" renders "(Optional) Foo.
		// Default:1". A mandatory header gets the fixed sentence instead, and an optional one with
		// an empty default gets nothing after the period.
		TreeMap<String,String[]> headerTreeMap = getHeaderParams();
		if (headerTreeMap.size() > 0) {
			buf.append("<" + subtitle + ">\n");
			buf.append("Header Parameters\n");
			buf.append("</" + subtitle + ">\n");
			buf.append("<dl>\n");
			for (Entry<String, String[]> qp : headerTreeMap.entrySet()) {
				buf.append("  <dt><b>");
				buf.append(qp.getKey());
				buf.append("</b></dt>\n");
				buf.append("  <dd>");
				buf.append((qp.getValue()[1].equals("true") ? "(Optional) " : "")
						+ qp.getValue()[0]
						+ ". "
						+ ("true".equals(qp.getValue()[1]) ?
							(!qp.getValue()[2].isEmpty() ? "Default:"+qp.getValue()[2] : "")
						:"This parameter has to be mandatorily set."));
				buf.append("</dd>\n");
			}
			buf.append("</dl>\n\n");
		}

		// The section appears only when @Consumes is present, but it lists getConsumes, which can
		// also include the payload-derived JSON and XML types.
		javax.ws.rs.Consumes cs = method
				.getAnnotation(javax.ws.rs.Consumes.class);
		if (cs != null) {
			buf.append("<" + subtitle + ">\n");
			buf.append("Consumes\n");
			buf.append("</" + subtitle + ">\n");

			String[] css = getConsumes();
			first = true;
			for (String s : css) {
				if (!first) {
					buf.append(", ");
				}
				first = false;
				buf.append(s);
			}

			buf.append("\n\n");
		}

		javax.ws.rs.Produces ps = method
				.getAnnotation(javax.ws.rs.Produces.class);
		if (ps != null) {
			buf.append("<" + subtitle + ">\n");
			buf.append("Produces\n");
			buf.append("</" + subtitle + ">\n");

			first = true;
			for (String s : ps.value()) {
				if (!first) {
					buf.append(", ");
				}
				first = false;
				buf.append(s);
			}

			buf.append("\n\n");
		}

		// Each sample or description pass gets a fresh handled set seeded with the empty name, so
		// state from one pass cannot leak into the next.
		PayloadOrResponseGrammar gram = getPayloadGrammar();
		if (gram != null) {
			buf.append("<" + subtitle + ">\n");
			buf.append("Payload input\n");
			buf.append("</" + subtitle + ">\n");

			if (gram.getDescription() != null) {
				buf.append(gram.getDescription());
			}

			if (gram.isJSONSupported()) {
				buf.append("\n<p>JSON Example:</p>\n");
				buf.append("<pre>");
				HashSet<String> handled = new HashSet<String>();
				handled.add("");
				generateJSONSample(handled, gram.getMainRule(), "", buf, gram);
				buf.append("</pre>\n\n");
			}
			if (gram.isXMLSupported()) {
				buf.append("\n<p>XML Example:</p>\n");
				buf.append("<pre>");
				buf.append("&lt;?xml version=\"1.0\" encoding=\"UTF-8\"?&gt;\n");
				HashSet<String> handled = new HashSet<String>();
				handled.add("");
				generatedXMLSample(handled, gram.getMainRule(),
						gram.getXMLRoot(), "", buf, gram);
				buf.append("</pre>\n\n");
			}
			// Payload properties are listed only when the main rule exists and has attributes. The
			// response block below checks only the format flags.
			if (gram.isJSONSupported() || gram.isXMLSupported()) {
				PayloadOrResponseObject mainRule = gram.getMainRule();
				if (mainRule != null && mainRule.hasAttributes()) {
					buf.append("<" + subtitle + ">\n");
					buf.append("Payload Properties\n");
					buf.append("</" + subtitle + ">\n");
					buf.append("The payload has the following properties:");
					HashSet<String> handled = new HashSet<String>();
					handled.add("");
					generatePayloadOrResponseDescription(handled,
							new HashSet<String>(), mainRule, buf, gram, false);
					buf.append("\n\n");
				}
			}
		}

		gram = getResponseGrammar();
		if (gram != null) {
			buf.append("<" + subtitle + ">\n");
			buf.append("Response\n");
			buf.append("</" + subtitle + ">\n");

			if (gram.getDescription() != null) {
				buf.append(gram.getDescription());
			}

			if (gram.isJSONSupported()) {
				buf.append("\n<p>JSON Example:</p>\n");
				buf.append("<pre>");
				HashSet<String> handled = new HashSet<String>();
				handled.add("");
				generateJSONSample(handled, gram.getMainRule(), "", buf, gram);
				buf.append("</pre>\n\n");
			}
			if (gram.isXMLSupported()) {
				buf.append("\n<p>XML Example:</p>\n");
				buf.append("<pre>");
				buf.append("&lt;?xml version=\"1.0\" encoding=\"UTF-8\"?&gt;\n");
				HashSet<String> handled = new HashSet<String>();
				handled.add("");
				generatedXMLSample(handled, gram.getMainRule(),
						gram.getXMLRoot(), "", buf, gram);
				buf.append("</pre>\n\n");
			}
			if (gram.isJSONSupported() || gram.isXMLSupported()) {
				buf.append("<" + subtitle + ">\n");
				buf.append("Response Properties\n");
				buf.append("</" + subtitle + ">\n");
				buf.append("The response has the following properties:");
				HashSet<String> handled = new HashSet<String>();
				handled.add("");
				generatePayloadOrResponseDescription(handled,
						new HashSet<String>(), gram.getMainRule(), buf, gram,
						false);
				buf.append("\n\n");
			}

		}

		RDErrors errors = method.getAnnotation(RDErrors.class);
		if (errors != null) {
			buf.append("<" + subtitle + ">\n");
			buf.append("Errors\n");
			buf.append("</" + subtitle + ">\n");
			RDError[] errs = errors.value();
			// The comparator subtracts the codes, which orders them ascending as long as the
			// difference fits in an int, as it does for HTTP status codes.
			Arrays.sort(errs, new Comparator<RDError>() {
				@Override
				public int compare(RDError o1, RDError o2) {
					return o1.code() - o2.code();
				}
			});
			buf.append("<dl>\n");
			for (RDError err : errs) {
				buf.append("  <dt><b>");
				buf.append("" + err.code());
				buf.append("</b></dt>\n");
				buf.append("  <dd>");
				buf.append(err.descr());
				buf.append("</dd>\n");
			}
			buf.append("</dl>\n\n");
		}

		buf.append("\n\n\n");
		return buf.toString();
	}

	/**
	 * Returns null when the tags in s are balanced or s is null, and otherwise a message
	 * describing the first problem. It scans each "<...>" pair, skips self-closing tags and
	 * "<?...?>" instructions, pushes opening tag names, and pops on closing tags, requiring an
	 * exact match. For example, "<p><b>x</b></p>" gives null, while "<p><b></p>" gives "Expect
	 * </b> but found </p>. Context: <b></p>". Plain '<' characters in text are treated as tags.
	 */
	public String checkXML(String s) {
		if (s == null) {
			return null;
		}
		Stack<String> tags = new Stack<String>();
		Stack<Integer> tagStart = new Stack<Integer>();

		int start = -1;
		int end = -1;
		int i = 0;
		int n = s.length();
		for (;;) {
			i = s.indexOf('<', i);
			if (i < 0) {
				break;
			}
			start = i + 1;
			if (start >= n) {
				return "Unfinished < at " + s.substring(start - 1);
			}
			i = s.indexOf('>', start);
			if (i < 0) {
				return "Unfinished < at " + s.substring(start - 1);
			}
			end = i;
			// The character before '>' identifies a self-closing tag, and the one after '<'
			// identifies a processing instruction; neither affects the stack.
			if (s.charAt(i - 1) == '/' || s.charAt(start) == '?') {
				/* <xxxx/> or <?xxx ?> */
				continue;
			}
			if (s.charAt(start) == '/') {
				String tag = s.substring(start + 1, end);
				if (tags.isEmpty()) {
					return "Unexpected </" + tag + "> at " + s.substring(start - 1);
				}
				String expected = tags.pop();
				// tagStart parallels tags, holding the index of each opening '<', so a mismatch
				// message can quote the text from the unmatched opening tag onward.
				int expectedStart = tagStart.pop();
				if (!tag.equals(expected)) {
					return "Expect </" + expected + "> but found </" + tag
							+ ">. Context: " + s.substring(expectedStart);
				}

				continue;
			}
			// The tag name ends at the first space before '>', so "<a href='x'>" pushes "a". Tabs
			// and newlines do not end the name.
			i = s.indexOf(' ', start);
			if (i >= 0 && i < end) {
				end = i;
			}
			tags.push(s.substring(start, end));
			tagStart.push(new Integer(start - 1));
			// Scanning resumes from the end of the tag name, and the next indexOf for '<' skips
			// over the rest of the tag.
			i = end;
		}
		// The remaining names are popped innermost first, so "<a><b>" reports "Unclosed tags: b
		// a".
		if (tags.size() > 0) {
			String err = "Unclosed tags:";
			while (!tags.isEmpty()) {
				err += " " + tags.pop();
			}
			return err;
		}
		return null;
	}	
	
	/**
	 * An empty string when RDBaseURL is absent, so callers can concatenate it unconditionally.
	 */
	private String getBasePath() {
		RDBaseURL baseAnnotation = method.getAnnotation(RDBaseURL.class);
		if (baseAnnotation == null) {
			return "";
		}
		return baseAnnotation.basePath();
	}

	/**
	 * Builds the {description, optional flag as "true" or "false", default} triples used by both
	 * renderers, keyed and sorted by header name. A repeated key keeps the last entry.
	 */
	private TreeMap<String, String[]> getHeaderParams() {
		TreeMap<String, String[]> headerParams = new TreeMap<String, String[]>();
		RDHeaderParams params = method.getAnnotation(RDHeaderParams.class);
		if (params != null) {
			for (RDHeaderParam p : params.values()) {
				headerParams.put(p.key(), new String[]{p.descr(), String.valueOf(p.optional()), p.defaultVal()});
			}
		}
		return headerParams;
	}
	
	/**
	 * Generate a DITA reference file for this REST method
	 */
	public String toDocumentedDita() {
		if (!isDocumented()) {
			return "";
		}

		TreeMap<String,String[]> queryParams = new TreeMap<String, String[]>();

		RDQueryParams params = method.getAnnotation(RDQueryParams.class);
		if (params != null) {
			for (RDQueryParam p : params.value()) {
				queryParams.put(p.key(), new String[] { p.descr(),
						p.sampleval() });
			}
		}

		RDQueryParamSortAndPage sap = method.getAnnotation(RDQueryParamSortAndPage.class);
		if (sap != null) {
			String[] sortKeys = sap.sortkeys();
			boolean supportOffset = sap.supportOffset();
			boolean supportBookmark = sap.supportBookmark();
			if (supportOffset) {
				queryParams
						.put("offset",
								new String[] {
										"The offset from "
												+ "the beginning of the list if only a "
												+ "part of the list (a page) should "
												+ "be returned.",
										"0" });
			}
			if (supportBookmark) {
				if (supportOffset) {
					queryParams
							.put("bookmark",
									new String[] {
											"The bookmark for the page "
													+ "if only a part of the list (a page) "
													+ "should be returned. "
													+ "If a bookmark is specified, the "
													+ "offset parameter is ignored.",
											"ABC" });
				} else {
					queryParams
							.put("bookmark",
									new String[] {
											"The bookmark for the page "
													+ "if only a part of the list (a page) "
													+ "should be returned.",
											"ABC" });
				}
			}
			queryParams
					.put("pageSize",
							new String[] {
									"The number of elements if only a part "
											+ "of the list (a page) should be returned."
											+ " The default value is 100.",
									"100" });
			if (sortKeys.length > 0) {
				String desc = "The sort mode. By default, the elements are sorted in increasing order."
						+ " If the sort mode starts with - (minus sign), the elements are sorted in decreasing order."
						+ " Possible sort modes are: ";
				for (int i = 0; i < sortKeys.length; ++i) {
					if (i > 0) {
						desc += ", ";
					}
					desc += sortKeys[i];
				}
				desc += ". The default sort mode is: "
						+ sortKeys[0] + ".";
				queryParams.put("orderBy", new String[] { desc, sortKeys[0] });
			}
		}

		RDDescription desc = method.getAnnotation(RDDescription.class);
		StringBuffer buf = new StringBuffer();

		// The reference id comes from the title with non-letters turned into '-', so it matches
		// the scheme used by getDitaReferenceId.
		buf.append("<reference id=\"" + getDitaReferenceId()
				+ "\" xml:lang=\"en-us\">\n");
		buf.append("<title>\n");
		buf.append(getTitle() + "\n");
		buf.append("</title>\n\n");

		// Tracks whether the body element has been opened, so that it is opened at most once and
		// closed at the end only if it was opened. The check before the Method section opens it
		// whenever nothing earlier did.
		boolean haveRefBody = false;

		if (desc != null) {
			// The short description is written before the body is opened, because in a DITA topic
			// it precedes the body.
			if (desc.shortdescr().length() > 0) {
				buf.append("<shortdesc>");
				buf.append(convertToDita(desc.shortdescr()));
				buf.append("</shortdesc>\n");
			}
			if (!haveRefBody) {
				buf.append("<refbody>\n");
				haveRefBody = true;
			}
			if (desc.descr().length() > 0) {
				buf.append("<section>\n");
				buf.append("<title>Description</title>\n");
				if (desc.descr().startsWith("<p>")
						|| desc.descr().startsWith("<P>")) {
					buf.append(convertToDita(desc.descr()));
				} else {
					buf.append("<p>");
					buf.append(convertToDita(desc.descr()));
					buf.append("</p>");
				}
				buf.append("</section>\n\n");
			}
			if (desc.note().length() > 0) {
				buf.append("<section>\n");
				buf.append("<title>Note</title>\n");
				if (desc.note().startsWith("<p>")
						|| desc.note().startsWith("<P>")) {
					buf.append(convertToDita(desc.note()));
				} else {
					buf.append("<p>");
					buf.append(convertToDita(desc.note()));
					buf.append("</p>");
				}
				buf.append("</section>\n\n");
			}
		}

		RDRoles roles = method.getAnnotation(RDRoles.class);
		if (roles != null) {
			if (!haveRefBody) {
				buf.append("<refbody\n");
				haveRefBody = true;
			}
			buf.append("<section>\n");
			buf.append("<title>Roles</title>\n");
			buf.append("<p>Users in the following roles are authorized to perform this operation:</p>\n");
			buf.append("<ul>\n");
			String[] rs = roles.value();
			Arrays.sort(rs);
			for (String s : rs) {
				buf.append("<li><parmname>");
				buf.append(s);
				buf.append("</parmname></li>\n");
			}
			buf.append("</ul>\n");
			buf.append("</section>\n\n");

		}

		if (!haveRefBody) {
			buf.append("<refbody\n");
			haveRefBody = true;
		}
		buf.append("<section>\n");
				buf.append("<title>\n");
		buf.append("Method\n");
		buf.append("</title>\n");
		buf.append("<p><codeph>");
		buf.append(getVerb() + (this.supportsHead ? ", HEAD" : ""));
		buf.append("</codeph></p>\n");
		buf.append("</section>\n");

		buf.append("\n\n");

		buf.append("<section>\n");
		buf.append("<title>Path</title>\n");
		buf.append("<p>" + getDitaPathSchema() + "</p>\n");
		buf.append("</section>\n\n");

		buf.append("<example>\n");
		buf.append("<title>Example</title>\n");
		buf.append("<codeblock outputclass=\"prettyprint\">");
		String path = getPath().replaceAll("//", "/");
		// A null or blank base URL falls back to the default prefix.
		if (baseURL == null || baseURL.trim().length() <= 0) {
			buf.append("https://www.example.com/worklightadmin");
		} else {
			buf.append(baseURL);
		}
		// Placeholders are substituted only in this local copy of the path; baseURL is appended
		// unchanged.
		for (String[] pp : pathParameters) {
			int i = path.indexOf(pp[0]);
			if (i >= 0) {
				path = path.substring(0, i) + pp[3]
						+ path.substring(i + pp[0].length());
			}
		}
		if (path.contains("{")) {
			throw new RuntimeException("Unknown path parameter " + path);
		}
		buf.append(path);
		boolean first = true;
		for (Entry<String, String[]> qp : queryParams.entrySet()) {
			if (first) {
				buf.append("?");
			} else {
				buf.append("&amp;");
			}
			first = false;
			buf.append(qp.getKey());
			buf.append("=");
			buf.append(qp.getValue()[1]);
		}
		buf.append("</codeblock>\n");
		buf.append("</example>\n\n");


		// Here the base path is included, so a placeholder that appears only in RDBaseURL still
		// produces a Path Parameters section.
		String basePath = getBasePath();
		path = basePath+getPath().replaceAll("//", "/");
		if (path.contains("{")) {
			buf.append("<section>\n");
			buf.append("<title>Path Parameters</title>\n");
			buf.append("<parml>\n");
			for (String[] pp : pathParameters) {
				if (path.contains(pp[0])) {
					buf.append("<plentry><pt>");
					buf.append(pp[1]);
					buf.append("</pt>\n");
					buf.append("<pd>");
					buf.append(convertToDita(pp[2]));
					buf.append("</pd></plentry>\n");
				}
			}
			buf.append("</parml>");
			buf.append("</section>\n\n");
		}

		if (queryParams.size() > 0) {
			buf.append("<section>\n");
			buf.append("<title>Query Parameters</title>\n");
			buf.append("<p>Query parameters are optional.</p>");
			buf.append("<parml>\n");
			for (Entry<String, String[]> qp : queryParams.entrySet()) {
				buf.append("<plentry><pt>");
				buf.append(qp.getKey());
				buf.append("</pt>\n");
				buf.append("<pd>");
				buf.append(convertToDita(qp.getValue()[0]));
				buf.append("</pd></plentry>\n");
			}
			buf.append("</parml>");
			buf.append("</section>\n\n");
		}
		
		TreeMap<String,String[]> headerParams = getHeaderParams();		
		if (headerParams.size() > 0) {
			buf.append("<section>\n");
			buf.append("<title>Header Parameters</title>\n");
			buf.append("<p>Some header parameters are optional.</p>");
			buf.append("<parml>\n");
			for (Entry<String, String[]> qp : headerParams.entrySet()) {
				buf.append("<plentry><pt>");
				buf.append(qp.getKey());
				buf.append("</pt>\n");
				buf.append("<pd>");
				buf.append((qp.getValue()[1].equals("true") ? "(Optional) " : "")
						+ qp.getValue()[0]
						+ ". "
						+ ("true".equals(qp.getValue()[1]) ?
							(!qp.getValue()[2].isEmpty() ? "Default:"+qp.getValue()[2] : "")
						:"This parameter has to be mandatorily set."));
				buf.append("</pd></plentry>\n");
			}
			buf.append("</parml>");
			buf.append("</section>\n\n");
		}
		

		javax.ws.rs.Consumes cs = method
				.getAnnotation(javax.ws.rs.Consumes.class);
		if (cs != null) {
			buf.append("<section>\n");
			buf.append("<title>Consumes</title>\n");
			buf.append("<p>\n");

			String[] css = getConsumes();
			first = true;
			for (String s : css) {
				if (!first) {
					buf.append(", ");
				}
				first = false;
				buf.append(convertToDita(s));
			}

			buf.append("</p>\n");
			buf.append("</section>\n\n");
		}

		javax.ws.rs.Produces ps = method
				.getAnnotation(javax.ws.rs.Produces.class);
		if (ps != null) {
			buf.append("<section>\n");
			buf.append("<title>Produces</title>\n");
			buf.append("<p>\n");

			first = true;
			for (String s : ps.value()) {
				if (!first) {
					buf.append(", ");
				}
				first = false;
				buf.append(convertToDita(s));
			}

			buf.append("</p>\n");
			buf.append("</section>\n\n");
		}
		
		RDFormDataParameters rdFormDataParameters = method
				.getAnnotation(RDFormDataParameters.class);
		if(rdFormDataParameters != null){
			buf.append("<section>\n");
			buf.append("<title>Form-data Parameters</title>\n");
			buf.append("<parml>\n");
			RDFormData[] formDataParameters = rdFormDataParameters.value();
			for (RDFormData formDataParameter: formDataParameters) {
				buf.append("<plentry><pt>");
				buf.append("" + formDataParameter.key());
				buf.append("</pt>\n");
				buf.append("<pd>(");
				buf.append(formDataParameter.type());
				buf.append(")\n");
				buf.append(formDataParameter.descr());
				buf.append("</pd></plentry>\n");
			}
			buf.append("</parml>");
			buf.append("</section>\n\n");
		}

		// The payload description stays inside its section, and the JSON and XML samples follow as
		// separate example elements, so each can carry its own title.
		PayloadOrResponseGrammar gram = getPayloadGrammar();
		if (gram != null) {
			buf.append("<section>\n");
			buf.append("<title>Payload</title>\n");

			if (gram.getDescription() != null) {
				buf.append("<p>\n");
				buf.append(gram.getDescription());
				buf.append("</p>\n");
			}
			buf.append("</section>\n");

			if (gram.isJSONSupported()) {
				buf.append("<example><title>JSON Example</title>\n");
				buf.append("<codeblock outputclass=\"prettyprint\">");
				HashSet<String> handled = new HashSet<String>();
				handled.add("");
				generateJSONSample(handled, gram.getMainRule(), "", buf, gram);
				buf.append("</codeblock></example>\n\n");
			}
			if (gram.isXMLSupported()) {
				buf.append("<example><title>XML Example</title>\n");
				buf.append("<codeblock outputclass=\"prettyprint\">");
				buf.append("&lt;?xml version=\"1.0\" encoding=\"UTF-8\"?&gt;\n");
				HashSet<String> handled = new HashSet<String>();
				handled.add("");
				generatedXMLSample(handled, gram.getMainRule(),
						gram.getXMLRoot(), "", buf, gram);
				buf.append("</codeblock></example>\n\n");
			}
			if (gram.isJSONSupported() || gram.isXMLSupported()) {
				PayloadOrResponseObject mainRule = gram.getMainRule();
				if (mainRule != null && mainRule.hasAttributes()) {
					buf.append("<section>\n");
					buf.append("<title>Payload Properties</title>\n");
					buf.append("The payload has the following properties:");
					HashSet<String> handled = new HashSet<String>();
					handled.add("");
					generatePayloadOrResponseDescription(handled,
							new HashSet<String>(), mainRule, buf, gram, true);
					buf.append("</section>\n\n");
				}
			}
		}

		gram = getResponseGrammar();
		if (gram != null) {
			buf.append("<section>\n");
			buf.append("<title>Response</title>\n");

			if (gram.getDescription() != null) {
				buf.append("<p>\n");
				buf.append(gram.getDescription());
				buf.append("</p>\n");
			}
			buf.append("</section>\n");

			if (gram.isJSONSupported()) {
				buf.append("<example><title>JSON Example</title>\n");
				buf.append("<codeblock outputclass=\"prettyprint\">");
				HashSet<String> handled = new HashSet<String>();
				handled.add("");
				generateJSONSample(handled, gram.getMainRule(), "", buf, gram);
				buf.append("</codeblock></example>\n\n");
			}
			if (gram.isXMLSupported()) {
				buf.append("<example><title>XML Example</title>\n");
				buf.append("<codeblock outputclass=\"prettyprint\">");
				buf.append("&lt;?xml version=\"1.0\" encoding=\"UTF-8\"?&gt;\n");
				HashSet<String> handled = new HashSet<String>();
				handled.add("");
				generatedXMLSample(handled, gram.getMainRule(),
						gram.getXMLRoot(), "", buf, gram);
				buf.append("</codeblock></example>\n\n");
			}
			if (gram.isJSONSupported() || gram.isXMLSupported()) {
				buf.append("<section>\n");
				buf.append("<title>Response Properties</title>\n");
				buf.append("<p>The response has the following properties:</p>");
				HashSet<String> handled = new HashSet<String>();
				handled.add("");
				generatePayloadOrResponseDescription(handled,
						new HashSet<String>(), gram.getMainRule(), buf, gram,
						true);
				buf.append("</section>\n\n");
			}
		}

		// Each error becomes a msgnum/msgblock pair, sorted by code. Code markup in the
		// description is turned into parmname, because codeph is not used inside message blocks
		// here.
		RDErrors errors = method.getAnnotation(RDErrors.class);
		if (errors != null) {
			buf.append("<section>\n");
			buf.append("<title>Errors</title>\n");
			RDError[] errs = errors.value();
			Arrays.sort(errs, new Comparator<RDError>() {
				@Override
				public int compare(RDError o1, RDError o2) {
					return o1.code() - o2.code();
				}
			});
			for (RDError err : errs) {
				buf.append("<msgnum>");
				buf.append("" + err.code());
				buf.append("</msgnum>\n");
				buf.append("<msgblock>");
				buf.append(convertToDitaInMsgBlock(err.descr()));
				buf.append("</msgblock>\n");
			}
			buf.append("</section>\n\n");
		}

		if (haveRefBody) {
			buf.append("</refbody>");
		}
		buf.append("</reference>");
		buf.append("\n\n\n");
		return buf.toString();
	}

	/**
	 * Rows read by both renderers. Index 0 is the placeholder text matched in paths, 1 the name
	 * shown as the term, 2 the description, and 3 the sample value substituted into example URLs.
	 * Because it is static, every instance shares it, and it must be non-null before either full
	 * renderer runs, since both iterate it.
	 */
	static String[][] pathParameters;
	/**
	 * Used only by generatedXMLSample, through pluralKey and singularKey, to name array wrapper
	 * and item elements. It must be set before any XML sample containing arrays is generated.
	 */
	static XMLKeyFilter xmlKeyFilter;
}
