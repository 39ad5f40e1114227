package com.ralsalor.analytics;

/**
 * Parameters for analytics processing that need
 * persisting throughout a request processing
 * 
 * 
 *
 */
public class AnalyticsThreadParameters{
	
	/**
	 * Holds one instance per thread. Container threads are reused, so the value must be removed
	 * when each request ends.
	 */
	private static ThreadLocal<AnalyticsThreadParameters> currentThreadParams = new ThreadLocal<AnalyticsThreadParameters>();
	
	private String trackingId = null;

	
	/**
	 * Protected so only this package can create parameters and set the tracking id.
	 */
	protected AnalyticsThreadParameters(){}
	
	/**
	 * @param tracking_id the tracking-id for this event
	 */
	protected void setTrackingId(String tracking_id){
		this.trackingId = tracking_id;
	}
	
	/**
	 * @return the currently set tracking-id, for this event
	 */
	public String getTrackingId(){
		return this.trackingId ;
	}
	
	/**
	 * @return get the current <code>AnalyticsThreadParameters</code> parameters instance
	 */
	public static AnalyticsThreadParameters getCurrentInstance(){
		// Returns null on a thread where no request filter has registered parameters.
		return currentThreadParams.get();
	}
	
	/**
	 * @param inst the new <code>AnalyticsThreadParameters</code> to store as the current thread parameters configuration
	 */
	public static void setCurrentInstance(AnalyticsThreadParameters inst ){
		currentThreadParams.set(inst);
	}
	
	/**
	 * cleanup the current parameters
	 */
	public static void destroyCurrentInstance(){
		currentThreadParams.remove();
	}
	
	@Override
	public AnalyticsThreadParameters clone(){
		AnalyticsThreadParameters ret = new AnalyticsThreadParameters();
		ret.trackingId = this.trackingId;
		return ret;
	}
}
