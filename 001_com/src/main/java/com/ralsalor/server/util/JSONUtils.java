package com.ralsalor.server.util;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.common.util.HttpUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletResponse;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class JSONUtils {

    public static void sendJSONObject(HttpServletResponse resp, JSONObject json) throws IOException {
        sendJSON(resp, json.toString());
    }

    public static void sendJSON(HttpServletResponse resp, String json) throws UnsupportedEncodingException, IOException {
        resp.setContentType("application/json; charset=UTF-8");
        HttpUtil.stampWithCacheHeaders(resp);
        PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
        String secureJson = "/*-secure-\n" + json + "*/";
        resp.setBufferSize(secureJson.getBytes("UTF-8").length);
        resp.setContentLength(secureJson.getBytes("UTF-8").length);
        out.write(secureJson);
        out.flush();
        // Closing the stream completes the body, so nothing more can be written to this response
        // afterwards.
        out.close();
    }

    public static void appendJSONToWriter(HttpServletResponse resp, String json) throws UnsupportedEncodingException, IOException {
        // Unlike sendJSON, this sets no content length and leaves the writer open so other output
        // may follow; a committed response has already sent its headers, so the content type and
        // cache headers could not be applied.
        if (resp.isCommitted()) {
            throw new RuntimeException("Response is already committed, cannot append aditional info to response");
        }
        resp.setContentType("application/json; charset=UTF-8");
        HttpUtil.stampWithCacheHeaders(resp);
        PrintWriter out = resp.getWriter();
        String secureJson = "/*-secure-\n" + json + "*/";
        out.append(secureJson);
    }

    public static Object getValue(Scriptable src, String name, boolean isMandatory) throws RuntimeException {
        // Looks up only the object's own property and never its prototypes.
        return getValue(src, name, false, isMandatory);
    }

    public static Object getValue(Scriptable src, String name, boolean traversePrototypeChain, boolean isMandatory)
            throws RuntimeException {
        Scriptable start = src;

        // walks up the prototype chain while the property is not found
        while (start != null) {
            Object res = start.get(name, start);

            if (res instanceof CharSequence) {
                return ((CharSequence) res).toString();
            } else if ((res != null) && (res != Scriptable.NOT_FOUND) && (res != Undefined.instance)) {
                return res;
            }
            // A property that exists but holds null or undefined also stops the walk, so
            // prototypes are searched only when the name is absent.
            if (res != Scriptable.NOT_FOUND || !traversePrototypeChain) {
                break;
            }
            start = start.getPrototype();
        }

        if (isMandatory) {
            // The message includes the whole source object as formatted JSON, which helps locate
            // the missing field.
            String message = "Mandatory field '" + name + "' not found.\n" + JSObjectConverter.toFormattedJSONString(src);
            throw new RuntimeException(message);
        }
        return null;
    }

}
