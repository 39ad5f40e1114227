package com.ibm.pushworks.server.core;

import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.notification.Dispatcher;

public class PushServiceUtils {

	/**
	 * Estimates how long sending to the given number of devices takes, based on
	 * an assumed throughput (requests per second) for the platform.
	 */
	public static long getDelayTimeoutInMilliSecs(Dispatcher dispatcher,  Platform apnsPlatform, int totalDevices){
		// Read for every platform, though it is only used in case A.
		int apnsMaxConnections = dispatcher.getMediator(Platform.A).getMaxConnections();		
		Double requestPerSeconds = 350d;
		switch (apnsPlatform){
		case A:
			switch(apnsMaxConnections){
			case 1: 
				requestPerSeconds = 12500d; break;
			case 2: 
				requestPerSeconds = 20000d; break;
			default: 
				requestPerSeconds = 22500d; break;	
			};
			break;
		case G:
			requestPerSeconds = 50000d; break;	
		default:
			break;
		
		}
		
		// Double division. For example, 25000 devices on A with one connection give
		// 25000/12500*1000 = 2000 ms. Other platforms assume 350 per second, and zero devices give
		// 0.
		double totalMilliSecondsForTimeout = (totalDevices/requestPerSeconds)*1000;
		
		return (long)Math.ceil(totalMilliSecondsForTimeout);
		
	}
	
	
}
