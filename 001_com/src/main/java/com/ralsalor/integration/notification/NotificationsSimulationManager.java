/*
 * Keeps the simulation-mode flag and per-mediator minimum and maximum delays, and draws random
 * delays between them. Each manager in the map is an inner class that reads the outer instance's
 * delay fields at call time, so delays set after construction are still seen through
 * getMediatorManager. Only Apple, Google and Microsoft get managers, so any other type, such as
 * SMS, gets null.
 */
package com.ralsalor.integration.notification;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * This class handles the simulation mode for push notifications. In simulation mode, notifications
 * are not actually sent to the mediators. Each mediator has a configurable minimum and maximum delay.
 *
 */
public class NotificationsSimulationManager {
	public static final String BEAN_ID = "notificationsSimulationManager";
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(NotificationsSimulationManager.class, RalsalorLogger.MessagesBundles.CORE);
	
	private final Random randomGenerator;
	private Map<MediatorType, MediatorManager> mediatorManagers = new HashMap<MediatorType, NotificationsSimulationManager.MediatorManager>();
	
	private boolean simulationMode;
	private int simulationModeGcmDelayMin;
	private int simulationModeGcmDelayMax;
	private int simulationModeApnsDelayMin;
	private int simulationModeApnsDelayMax;
	private int simulationModeMpnsDelayMin;
	private int simulationModeMpnsDelayMax;
	
	public NotificationsSimulationManager() {
		this.randomGenerator = new Random();
		
		// Managers are created once here, and their bounds stay at zero until the matching setters
		// run.
		mediatorManagers.put(MediatorType.Apple, new ApnsManager());
		mediatorManagers.put(MediatorType.Google, new GcmManager());
		mediatorManagers.put(MediatorType.Microsoft, new MpnsManager());
	}
	
	public void setSimulationMode(boolean simulationMode) {
		if (simulationMode) {
			logger.debug("setSimulationMode", "Setting simulationMode flag to true, notifications will not be sent to the mediators.");
		}
		
		this.simulationMode = simulationMode;
	}
	
	public void setSimulationModeGcmDelayMin(int timeout) {
		simulationModeGcmDelayMin = timeout;
	}
	
	public void setSimulationModeGcmDelayMax(int timeout) {
		simulationModeGcmDelayMax = timeout;
	}
	
	public void setSimulationModeApnsDelayMin(int timeout) {
		simulationModeApnsDelayMin = timeout;
	}
	
	public void setSimulationModeApnsDelayMax(int timeout) {
		simulationModeApnsDelayMax = timeout;
	}
	
	public void setSimulationModeMpnsDelayMin(int timeout) {
		simulationModeMpnsDelayMin = timeout;
	}
	
	public void setSimulationModeMpnsDelayMax(int timeout) {
		simulationModeMpnsDelayMax = timeout;
	}
	
	public boolean isSimulationMode() {
		return simulationMode;
	}
	
	/**
	 * Returns a uniform value from min to max inclusive. For min 100 and max 300, nextInt(201)
	 * gives 0 to 200, which the shift moves to 100 to 300. If max is below min, the bound is zero
	 * or negative and nextInt throws IllegalArgumentException.
	 */
	public int getRandomDelayTimeout(int min, int max) {
		return randomGenerator.nextInt((max - min) + 1) + min;
	}
	
	/**
	 * Exposes one mediator's configured delay range, so callers can pass getMin and getMax to
	 * getRandomDelayTimeout.
	 */
	public abstract class MediatorManager {
		public abstract int getMin();
		public abstract int getMax();
	}
	
	private class ApnsManager extends MediatorManager {
		@Override
		public int getMin() {
			return simulationModeApnsDelayMin;
		}

		@Override
		public int getMax() {
			return simulationModeApnsDelayMax;
		}
	}
	
	private class GcmManager extends MediatorManager {
		@Override
		public int getMin() {
			return simulationModeGcmDelayMin;
		}

		@Override
		public int getMax() {
			return simulationModeGcmDelayMax;
		}
	}
	
	private class MpnsManager extends MediatorManager {
		@Override
		public int getMin() {
			return simulationModeMpnsDelayMin;
		}

		@Override
		public int getMax() {
			return simulationModeMpnsDelayMax;
		}
	}
	
	public MediatorManager getMediatorManager(MediatorType type) {
		return mediatorManagers.get(type);
	}
}
