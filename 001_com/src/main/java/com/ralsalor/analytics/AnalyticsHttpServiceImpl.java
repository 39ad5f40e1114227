/*
 * Collects analytics events from three sendAnalyticsData overloads into a shared concurrent queue.
 * When the queue reaches the packet size, it drains the queue into a batch that a thread pool
 * posts to the configured forward URL as a newline-delimited bulk body. getInstance fetches the
 * Spring bean and runs init if the bean is not yet initialized. init reads configuration, builds
 * the executor and per-type metadata lines, creates the queue and, when a forward URL is set, an
 * HTTP client, using WebSphere's SSL configuration when that server's classes are present. Each
 * forwarded element becomes a metadata line naming its event type, followed by a JSON document
 * wrapping the event, optional client data and a datetime stamp.
 */
package com.ralsalor.analytics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.json.java.JSONObject;
import com.ibm.websphere.ssl.JSSEHelper;
import com.ralsalor.analytics.api.AnalyticsHttpService;
import com.ralsalor.common.util.HttpUtil;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.BeanFactory;

public class AnalyticsHttpServiceImpl implements AnalyticsHttpService {

	private static final Logger logger = Logger.getLogger(AnalyticsHttpServiceImpl.class.getName());

	protected static final String ANALYTICS_DATA_URL = "wl.analytics.url";
	protected static final String ANALYTICS_CONSOLE_URL = "wl.analytics.console.url";
	protected static final String ANALYTICS_USERNAME = "wl.analytics.username";
	protected static final String ANALYTICS_PASSWORD = "wl.analytics.password";

	/**
	 * Read into queueSize, which caps how many batches can wait in the executor's work queue.
	 */
	protected static final String ANALYTICS_QUEUE_SIZE = "wl.analytics.queues";
	/**
	 * Read into packetSize, the number of queued events that triggers a send.
	 */
	protected static final String ANALYTICS_PACKET_SIZE = "wl.analytics.queue.size";
	
	/**
	 * Sections used to bundle together different events
	 */
	protected static final String RALSALOR_DATA = "ralsalor_data";
	/**
	 * Key under which client data that parses to a JSON object is stored in a bulk document.
	 */
	protected static final String TEALEAF = "tealeaf_data";
	
	protected static final String APP_ACTIVITIES = "app_activities";
	protected static final String NOTIFICATION_ACTIVITIES = "notification_activities";
	protected static final String SERVER_LOGS = "server_logs";
	protected static final String CLIENT_SESSIONS = "client_sessions";
	protected static final String CLIENT_LOGS = "client_logs";
	
	public static final String EVENT_TYPE = "app_activities";
	
	/**
	 * Maps each event type to its bulk metadata line, for example app_activities to
	 * {"create":{"_type":"app_activities"}}; filled by createBulkMetaData and read by forwarder
	 * threads.
	 */
	private HashMap<String, String> bulkMetaData = null;
	
	private static final int THREAD_IDLE_TIME = 20; 		// seconds
	private static final int DEFAULT_NUM_QUEUES = 20; 		// max number of push data calls to be queued up at once
	
	private static final int DEFAULT_QUEUE_SIZE = 10; 		// number of pieces of data in a queue before it is sent
	private static final int MIN_THREADS = 10; 				// min number of threads to handle queued up push data calls
	private static final int MAX_THREADS = 30; 				// max number of threads to handle queued up push data calls
	
	/**
	 * Bounded work queue of the executor; when it is full and all MAX_THREADS threads are busy,
	 * execute throws RejectedExecutionException and performSend drops that batch.
	 */
	protected BlockingQueue<Runnable> threadQueue = null;
	protected ThreadPoolExecutor ex = null;
	
	protected HttpClient httpClient = null;
	/**
	 * Lock-free queue shared by caller threads and performSend; holds JSONObject, byte[] or
	 * Object[] pair elements until a send drains them.
	 */
	protected Queue<Object> dataQueue;
	
	protected RalsalorConfiguration config = null;
	
	protected String analyticsForwardUrl = null;
	protected String analyticsConsoleUrl = null;
	protected String analyticsUsername = null;
	protected String analyticsPassword = null;
	
	/**
	 * Base64 of "username:password"; stays null when either value is missing, and then no
	 * Authorization header is sent.
	 */
	protected String encodedCredentials = null;
	
	protected int queueSize = DEFAULT_NUM_QUEUES;
	protected int packetSize = DEFAULT_QUEUE_SIZE;
	/**
	 * Set by init on success and also after a WebSphere SSL failure; cleared by shutdown.
	 */
	private boolean initialized = false;
	/**
	 * Gates every send; true only when the forward URL is non-empty and parses as a URL.
	 */
	private boolean analyticsEnabled = false;
	
	/**
	 * Instances come from the bean factory in getInstance, not from direct construction.
	 */
	protected AnalyticsHttpServiceImpl() {
	}
	
	/**
	 * Returns null when no bean factory is available or anything fails; when init fails, the
	 * failure is logged and the bean is returned with analytics disabled.
	 */
	public static synchronized AnalyticsHttpServiceImpl getInstance() {
		// initializes the bean on first access
		AnalyticsHttpServiceImpl res = null;

		try{
			BeanFactory factory = RssBrokerUtils.getBeanFactoryOrNull();
			if (factory != null) {
				// If the bean is not this class, the cast throws before res is assigned, so the
				// catch below leaves res null and null is returned.
				res = (AnalyticsHttpServiceImpl) factory.getBean("analyticsHttpService");
				if (res != null && !res.initialized) {
					res.init();
				}
			}
		}catch(Exception e){
			// res is non-null here only when the failure came from init, so the bean is still
			// returned but with sends turned off.
			if (res != null) {
				res.analyticsEnabled = false;
			}
			logger.warning("Analytics initialization failed; analytics data will not be forwarded: " + e);
		}
		
		return res;
	}
	
	private void init() throws Exception{
		// config is set by getServerProperties, so this body runs only while config is still null.
		if (config == null) {

			// Must run first: initializeThreadPool sizes its queue from queueSize and init reads
			// analyticsForwardUrl, both set here.
			getServerProperties();
			initializeThreadPool();
			createBulkMetaData();

			dataQueue = new ConcurrentLinkedQueue<Object>();
			// Begin re-usable HTTP client
			if(isWAS() && analyticsForwardUrl != null && !analyticsForwardUrl.isEmpty()){
				// On WebSphere, use the server's SSL configuration
				try {
					URL url = new URL(analyticsForwardUrl);
					
					// URL.getPort() is -1 when the URL has no explicit port, so the protocol's
					// default port is used instead.
					SSLContext sslContext = getSSLContext(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
		
					if(sslContext == null){
						throw new Exception("WebSphere SSL Context could not be initialized");
					}
					
					SSLConnectionSocketFactory sslConnectionFactory = new SSLConnectionSocketFactory(sslContext);
					HttpClientBuilder httpBuilder = HttpClients.custom();
					RequestConfig.Builder configBuilder = RequestConfig.custom();
					configBuilder.setCircularRedirectsAllowed(true);
					configBuilder.setCookieSpec(CookieSpecs.BEST_MATCH);
					// Connection attempts time out after 5000 ms, and reads that wait longer than
					// 1000 ms for data also time out.
					configBuilder.setConnectTimeout(new Integer(5000));
					configBuilder.setSocketTimeout(new Integer(1000));
					httpBuilder.setDefaultRequestConfig(configBuilder.build());
					httpClient = httpBuilder.setSSLSocketFactory(sslConnectionFactory).build();
					
				} catch (Exception e) {
					// mark as initialized so the setup is not retried on every access
					initialized = true;
					// Propagates to getInstance, which logs the failure and sets analyticsEnabled
					// to false.
					throw e;
				}
			}else{
				if (analyticsForwardUrl != null && !analyticsForwardUrl.isEmpty()){
					URL url = new URL(analyticsForwardUrl);
					httpClient = HttpUtil.createHttpClient(MAX_THREADS, CookieSpecs.BEST_MATCH, true, 5000, 1000, url.getHost(), url.getPort());
				}
			}
			
			// A missing forward URL leaves httpClient null, but isUrlValid has then already set
			// analyticsEnabled to false, so no forwarder is created.
			initialized = true;
		}
	}
	
	private void createBulkMetaData(){
	    bulkMetaData = new HashMap<String, String>();
	    
	    // Covers the five event types that getEventTypeMetaData can return; TEALEAF is a document
	    // key, not an event type.
	    String eventTypes[] = {APP_ACTIVITIES, NOTIFICATION_ACTIVITIES, CLIENT_SESSIONS, SERVER_LOGS, CLIENT_LOGS};
	    
	    for(int i = 0; i<eventTypes.length;i++){
		    JSONObject bulkMetaDataObj = new JSONObject();
		    JSONObject bulkCreateObject = new JSONObject();
		    bulkCreateObject.put("_type", eventTypes[i]);
		    bulkMetaDataObj.put("create", bulkCreateObject);
		    
		    bulkMetaData.put(eventTypes[i], bulkMetaDataObj.toString());
		}
	      
	}
	
	private void getServerProperties() {
        config = RalsalorConfiguration.getInstance();
        analyticsForwardUrl = config.getString(ANALYTICS_DATA_URL);
        analyticsConsoleUrl = config.getString(ANALYTICS_CONSOLE_URL);
        
        analyticsUsername = config.getString(ANALYTICS_USERNAME);
        analyticsPassword = config.getString(ANALYTICS_PASSWORD);
        
        // The header value is built only when both values are set; the "ralsalor" default below
        // is assigned afterwards, so it never reaches the Authorization header.
        if((analyticsUsername != null) && (analyticsPassword != null)) {
        	String credentials = analyticsUsername + ":" + analyticsPassword;
        	// getBytes uses the platform default charset, so non-ASCII credentials depend on the
        	// JVM's encoding.
        	encodedCredentials = Base64.encodeBase64String(credentials.getBytes());
        }
        else{
        	logger.warning("Username and/or password for analytics has not been set. Analytics will not be forwarded unless security has been " +
        			"manually disabled in the Analytics console.");
        }
        
        if(analyticsUsername == null){
        	analyticsUsername = "ralsalor";
        }
        
        try{
        	// A missing or unparsable property is ignored and leaves the default: 20 for queueSize
        	// and 10 for packetSize.
        	queueSize = config.getIntProperty(ANALYTICS_QUEUE_SIZE);
        }catch(Exception e){}
        
        try{
        	packetSize = config.getIntProperty(ANALYTICS_PACKET_SIZE);
        }catch(Exception e){}
        
        if( !isUrlValid(analyticsForwardUrl)) {
        	analyticsEnabled = false;
        	logger.fine("Analytics is disabled; data will not be forwarded to IWAP because " + ANALYTICS_DATA_URL + " property is not set.");
        }else{
        	analyticsEnabled = true;
        	logger.fine("Analytics is enabled.  Configuration is as such:");
        	logger.fine("    " + ANALYTICS_DATA_URL + " property set to " + analyticsForwardUrl);
        	logger.fine("    " + ANALYTICS_USERNAME + " property set to " + analyticsUsername);
        	logger.fine("    " + ANALYTICS_PASSWORD + " property set to " + (analyticsPassword != null ? "********" : null));
        	logger.fine("    " + ANALYTICS_QUEUE_SIZE + " property set to " + queueSize);
        	logger.fine("    " + ANALYTICS_PACKET_SIZE + " property set to " + packetSize);
        }
    }
	
	/**
	 * Returns false for null, empty or unparsable input; for example, "analytics/data" has no
	 * scheme and fails.
	 */
	private static boolean isUrlValid(String checkUrl) {
        boolean valid = true;
        if (checkUrl != null && !checkUrl.isEmpty()) {
            try {
                // test to see if the url is valid.
                new URL(checkUrl);
            } catch (MalformedURLException e) {
                valid = false;
            }
        } else {
            valid = false;
        }
        return valid;
    }
	
	private void initializeThreadPool() {
		// ArrayBlockingQueue rejects a capacity below 1, so a configured queue count of 0 makes
		// init throw IllegalArgumentException.
		threadQueue = new ArrayBlockingQueue<Runnable>(queueSize);
        // Up to 10 core threads take batches directly. Further batches wait in threadQueue, and
        // extra threads, up to 30, start only once that queue is full. Idle extra threads end
        // after 20 seconds.
        ex = new ThreadPoolExecutor(MIN_THREADS, MAX_THREADS, THREAD_IDLE_TIME, TimeUnit.SECONDS, threadQueue, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable);
                // Daemon threads keep the JVM from waiting on pending forwards at exit.
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY);
                return thread;
            }
        });
	}
	
	public void sendAnalyticsData(JSONObject obj, byte[] data) {
		if(analyticsEnabled){
			// The pair keeps the event and its raw client bytes together, so that
			// processNextQueueElement and getEventTypeMetaData treat them as one element.
			dataQueue.add(new Object[]{obj, data});
			performSendIfPacketSizeReached();
		}	
	}

	public void sendAnalyticsData(JSONObject obj) {
		if(analyticsEnabled){
			dataQueue.add(obj);
			performSendIfPacketSizeReached();
		}
	}

	public void sendAnalyticsData(byte[] gzippedData) {
		if(analyticsEnabled){
			// Stays compressed in the queue; the forwarder unzips it with
			// HttpUtil.unzipGzippedData.
			dataQueue.add(gzippedData);
			performSendIfPacketSizeReached();
		}	
	}

	protected synchronized void performSend() {
		
		try {
			if(analyticsEnabled){
				ArrayList<Object> dataList = new ArrayList<Object>();
				// Snapshotting the size bounds the drain, so elements added by other threads
				// during the loop wait for the next send instead of extending this batch.
				int size = dataQueue.size();
				for(int i = 0; i< size ; i++){
					Object obj = dataQueue.poll();
					if(obj == null){ break; }
					dataList.add(obj);
				}
				AnalyticsForwarder forwarder = new AnalyticsForwarder(dataList);
				// Returns at once; building and posting the body happen on a pool thread.
				ex.execute(forwarder);
			}
		} catch (RejectedExecutionException rejected) {
			// the executor queue is full; the batch is dropped
		} catch (Exception ex) {
		}
	}
	
	protected synchronized void performSendIfPacketSizeReached(){
		// With packetSize 10, the add that makes the tenth queued element triggers a drain of
		// everything queued at that moment.
		if(dataQueue.size() >= packetSize){
			performSend();
		}
	}
	
	/**
	 * Flushes a partial batch below the packet size; an empty queue submits nothing.
	 */
	public synchronized void performSendIfDataInQueue(){
		int size = dataQueue.size();
		if(size > 0){
			performSend();
		}
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public void shutdown() {
		// Interrupts running forwarders and discards batches waiting in threadQueue; events still
		// in dataQueue are not sent.
		ex.shutdownNow();
		HttpClientUtils.closeQuietly(httpClient);

		initialized = false;
	}
	
	/**
	 * Reads the outer instance's httpClient, analyticsForwardUrl, encodedCredentials and
	 * bulkMetaData, which init must have set.
	 */
	protected class AnalyticsForwarder implements Runnable {
		ArrayList<Object> dataList;

		public AnalyticsForwarder() {
		}

		public AnalyticsForwarder(ArrayList<Object> dataList) {
			this.dataList = dataList;
		}

		@Override
		public void run() {
			// The body holds one pair of lines per element, metadata then document, each ending in
			// a newline, for example {"create":{"_type":"server_logs"}} followed by the event's
			// document.
			StringBuilder bulkString = new StringBuilder();
			
			for(int i = 0; i< dataList.size();i++){
				String dataString = processNextQueueElement(dataList.get(i));
				String metaData = getEventTypeMetaData(dataList.get(i));
				bulkString.append(metaData + "\n" + dataString + "\n");
			}
			
			// Send
			try {
				HttpPost post = HttpUtil.createPost(analyticsForwardUrl, null);
				sendDataToURL(httpClient, post, bulkString.toString());
			} catch (IOException ex) {
				logger.warning("Analytics data could not be forwarded to " + analyticsForwardUrl + ": " + ex);
			}

		}
		
		protected String processNextQueueElement(Object obj) {
			// An unknown type or an Object[] shorter than 2 yields "", which leaves an empty
			// document line after its metadata line.
			String dataString = "";
			if(obj instanceof JSONObject){
				dataString = processDataFor2020((JSONObject) obj, null);
			}
			else if (obj instanceof byte[]) {
				byte[] byteData = HttpUtil.unzipGzippedData((byte[])obj);
				dataString = processDataFor2020(null, byteData);
				
			}else if(obj instanceof Object[]){
				Object[] array = (Object[]) obj;
				
				if (array.length >= 2) {
					// Relies on the pair order set by sendAnalyticsData: the JSONObject first,
					// then the bytes.
					dataString = processDataFor2020((JSONObject) array[0], (byte[]) array[1]);
				}			
			}
			return dataString;
		}
		
		/**
		 * Builds the bulk document for one event: the Ralsalor data, the optional
		 * client data (a Tealeaf object or client logs) and a datetime stamp.
		 */
		protected String processDataFor2020(JSONObject obj, byte[] data){
			JsonObject allData = new JsonObject();
			
			// Local wall-clock time for the datetime field, separate from the epoch-millisecond
			// timestamp inside the Ralsalor data.
			String timeStamp = new SimpleDateFormat("MM/dd/yy HH:mm:ss:SSS").format(Calendar.getInstance().getTime());
			
			if(data != null) {	
				String stringData = new String(data);
			    JsonElement jsonData = new JsonParser().parse(stringData);
			    
			    // an object is Tealeaf data, anything else is client logs
			    if(jsonData.isJsonObject()){
			    	allData.add(TEALEAF, jsonData);
			    }else{
			    	allData.add(CLIENT_LOGS, jsonData);
			    }
			}
			
			if(obj == null) {
				obj = new JSONObject();
			}
			
			// This writes into the queued JSONObject itself, so the caller's object gains the key
			// too.
			if(!obj.containsKey("timestamp")){
				obj.put("timestamp", System.currentTimeMillis());
			}

			if(obj.containsKey("subscriptionProperties") && obj.containsKey("applicationName")){
				try{
					String appName = (String) obj.get("applicationName");
					// For example, "shop-mobile-2.1" gives gadgetName "shop" and gadgetVersion
					// "2.1", while "shop-mobile" gives only gadgetName "shop". A non-string name
					// throws inside the try and is ignored.
					String[] appDetails = appName.split("-");
					// now add in gadgetName and potentially version.
					obj.put("gadgetName", appDetails[0]);
					if (appDetails.length > 2) {
						obj.put("gadgetVersion", appDetails[2]);
					}
				}catch(Exception e){}
			}
			
				
			// Re-parses the serialized IBM JSON object so that it can be nested inside the Gson
			// document.
			JsonObject gsonObj = new JsonParser().parse(obj.toString()).getAsJsonObject();
			allData.add(RALSALOR_DATA, gsonObj);
						
			allData.addProperty("datetime", timeStamp);
	
			return allData.toString();
		}
		
		protected String getEventTypeMetaData(Object obj) {
			if(obj instanceof JSONObject){
				JSONObject data = (JSONObject) obj;
				// "log" is checked before "subscriptionProperties", so an event with both keys is
				// filed as a server log.
				if(data.containsKey("log")){
					return bulkMetaData.get(SERVER_LOGS);
				}

				if(data.containsKey("subscriptionProperties")){
					return bulkMetaData.get(NOTIFICATION_ACTIVITIES);
				}

			}else if (obj instanceof byte[] || obj instanceof Object[]) {
				try{
					// A byte[] fails this cast and is caught, so gzipped data always falls through
					// to client_sessions.
					Object[] array = (Object[]) obj;
					JSONObject data = (JSONObject) array[0];
					// then we have client logs
					if(data.containsKey("deviceId")){
						return bulkMetaData.get(CLIENT_LOGS);
					}
				} catch(Exception e){}
				
				return bulkMetaData.get(CLIENT_SESSIONS);
			}

			// Reached for a JSONObject with neither key and for any other element type.
			return bulkMetaData.get(APP_ACTIVITIES);
		}

		protected void sendDataToURL(HttpClient client, HttpPost post, String dataToSend) throws IOException {
			HttpResponse response = null;
			post.setEntity(new StringEntity(dataToSend, "utf-8"));

			// Set headers for the POST
			post.setHeader("Content-Encoding", "application/json");
			// Sends the body as JSON; the entity itself is encoded as UTF-8.
			post.setHeader("Content-Type", "application/json");
			
			if(encodedCredentials != null) {
		    	post.setHeader("Authorization", "Basic " + encodedCredentials);
		    }
			
			try {
				// A connection failure throws IOException, which run logs; the batch is not
				// retried.
				response = client.execute(post);
			}
			finally {
				if (response != null) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						System.out.println(AnalyticsHttpService.class.getName() + ".sendDataToURL target server response code: " + response.getStatusLine().getStatusCode());
						// Consuming the entity releases the connection so the client can reuse it.
						EntityUtils.consumeQuietly(entity);
					}
				}
			}
		}
	}
	
	/**
	 * Taken from the console URL property; null when that property is unset.
	 */
	public String getAnalyticsUrl() {
		// Returns the Analytics Console URL
		return analyticsConsoleUrl;
	}
	
	/**
	 * Detects WebSphere by whether one of its configuration service classes can be loaded.
	 */
	private static boolean isWAS() {
		
		
		try {
			Class.forName("com.ibm.websphere.management.configservice.ConfigService");
		}
		catch (ClassNotFoundException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns null when any step fails; init turns that null into an exception.
	 */
	public static SSLContext getSSLContext(String host, int port) {
		SSLContext context = null;
		JSSEHelper jsseHelper = null;
		try {
			jsseHelper = JSSEHelper.getInstance();
			Map<String, String> connectionInfo = new HashMap<String, String>();
			connectionInfo.put("com.ibm.ssl.direction", "outbound");
			connectionInfo.put("com.ibm.ssl.remoteHost", host);
			connectionInfo.put("com.ibm.ssl.remotePort", Integer.toString(port));
			connectionInfo.put("com.ibm.ssl.endPointName", "HTTP");
			
			// Grab the properties for this connection
			Properties sslProps = new Properties();
			// Selects the server's outbound SSL configuration for the given host and port.
			sslProps = jsseHelper.getProperties(null, connectionInfo, null);
			
			// Set the props on the threadlocal as getSSLContext only grabs the props from the threadlocal
		    jsseHelper.setSSLPropertiesOnThread(sslProps);
		    
		    // Get the context for this connection
		    context = jsseHelper.getSSLContext(connectionInfo, sslProps);
		    
		    return context;
		    
		}
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			// clean up threadlocal, it accumulates props
			jsseHelper.setSSLPropertiesOnThread(null);
		}
		return null;
	}
}
