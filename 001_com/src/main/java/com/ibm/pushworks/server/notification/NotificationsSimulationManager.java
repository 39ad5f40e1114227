/*
 * Holds the simulation-mode flag and per-platform minimum and maximum delays, set through setters.
 * It hands out a small manager per platform that reports that platform's delay bounds. The
 * managers are inner classes that read the enclosing object's fields on each call, so they return
 * delays set after construction.
 */
package com.ibm.pushworks.server.notification;

import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class NotificationsSimulationManager {

	public static final String BEAN_ID = "notificationsSimulationManager";

	private static final PushWorksLogger logger = new PushWorksLogger(
	        NotificationsSimulationManager.class, BaseLogger.MessagesBundles.CORE);

	private final Random randomGenerator;

	/**
	 * Filled once in the constructor for the A, G, M and W platforms only; any other platform,
	 * such as S, gets null from getMediatorManager.
	 */
	private Map<Platform, MediatorManager> mediatorManagers = new HashMap<Platform, MediatorManager>();

	public abstract class MediatorManager {
		public abstract int getMin();

		public abstract int getMax();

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

	private class WnsManager extends MediatorManager {
		@Override
		public int getMin() {
			return simulationModeMpnsDelayMin;
		}

		@Override
		public int getMax() {
			return simulationModeMpnsDelayMax;
		}
	}

	private boolean simulationMode;

	private int simulationModeGcmDelayMin;
	private int simulationModeGcmDelayMax;
	private int simulationModeApnsDelayMin;
	private int simulationModeApnsDelayMax;
	private int simulationModeMpnsDelayMin;
	private int simulationModeMpnsDelayMax;

	public NotificationsSimulationManager() {
		// Put Managers
		this.randomGenerator = new Random();
		mediatorManagers.put(Platform.A, new ApnsManager());
		mediatorManagers.put(Platform.G, new GcmManager());
		mediatorManagers.put(Platform.M, new MpnsManager());
		mediatorManagers.put(Platform.W, new WnsManager());
	}

	/**
	 * Only turning the mode on is logged; the flag itself is stored either way.
	 */
	public void setSimulationMode(boolean simulationMode) {
		if (simulationMode) {
			logger.debug("setSimulationMode", "Setting simulationMode flag to true, " +
			        "notifications will not be sent to the mediators.");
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
	 * Both bounds are inclusive: min 100 and max 300 give nextInt(201) + 100, a value from 100 to
	 * 300. Equal bounds always return min; if max is below min the bound is not positive and
	 * Random.nextInt throws IllegalArgumentException.
	 */
	public int getRandomDelayTimeout(int min, int max) {
		return randomGenerator.nextInt(max - min + 1) + min;
	}

	public MediatorManager getMediatorManager(Platform type) {
		return mediatorManagers.get(type);
	}
}
