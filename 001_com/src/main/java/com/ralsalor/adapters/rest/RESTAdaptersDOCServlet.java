package com.ralsalor.adapters.rest;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.wink.json4j.JSONArray;

/**
 * This class is called in order to create an apiDoc dump in json format
 */
public class RESTAdaptersDOCServlet extends RESTAdaptersServlet {

    final static RalsalorServerLogger logger=new RalsalorServerLogger(RESTAdaptersDOCServlet.class, RalsalorLogger.MessagesBundles.CORE);
    
    private static final long serialVersionUID = 1L;

    @Override
    protected void doService(HttpServletRequest req, HttpServletResponse resp, Adapter adapterInstance) throws ServletException, IOException {
        /* server must be in development mode */
        if (!RalsalorConfiguration.getInstance().isDevelopementMode()) {
            throw new ServletException("This endpoint works only on development mode");
        }
        
        // Any method other than GET is rejected with a ServletException.
        if (!req.getMethod().equals("GET")) {
            throw new ServletException("Unsupported method: " + req.getMethod() + " for api docs");
        }

        resp.addHeader("Content-Type", "application/json");
        ServletOutputStream os=resp.getOutputStream();
        // The doc comes from the adapter's JAX-RS sandbox as a JSON array.
        JSONArray apiDoc=adapterInstance.getJAXRSSandbox().getApiDocJSON();                     
        // The JSON text is encoded as UTF-8, whatever the platform default charset is; the
        // Content-Type header above names no charset.
        os.write(apiDoc.toString().getBytes("UTF-8"));
        os.flush();
        // Closing the stream completes the response.
        os.close();
    }
}
