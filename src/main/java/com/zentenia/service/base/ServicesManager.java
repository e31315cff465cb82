package com.zentenia.service.base;

import java.util.ArrayList;
import java.util.List;

/**
 * The queue of services whose presets processImage applies, and the service that the OK/Cancel
 * panel acts on.
 */
public class ServicesManager {

	private static ServicesManager instance;
	private static final List<IService> servicesQueue = new ArrayList<IService>();
	private IService currentService;

	public static ServicesManager instance() {
		if (instance == null) {
			instance = new ServicesManager();
		}
		return instance;
	}

	public static List<IService> getServicesQueue() {
		return servicesQueue;
	}

	public void addToQueue(IService service) {
		servicesQueue.add(service);
	}

	public void setCurrentService(IService service) {
		currentService = service;
	}

	public IService getCurrentService() {
		return currentService;
	}
}
