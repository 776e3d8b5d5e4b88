/*
 * Stand-in for MicroEJ's simulator HIL engine, which no registry serves. It holds only the members that the natives
 * call: the caller and the natives share one JVM here, so there is no content to refresh.
 */
package com.is2t.hil;

import ej.sni.NativeResource;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the HIL engine of the simulator.
 */
public class HIL {

	private static final HIL INSTANCE = new HIL();

	private final Map<Integer, Closeable> resources = new HashMap<>();
	private int nextResourceId;

	/**
	 * Gets the HIL engine.
	 *
	 * @return the HIL engine
	 */
	public static HIL getInstance() {
		return INSTANCE;
	}

	/**
	 * Refreshes the content of an array from the application: nothing to do here.
	 *
	 * @param array
	 *              the array
	 */
	public void refreshContent(Object array) {
	}

	/**
	 * Refreshes a part of the content of an array from the application: nothing to do here.
	 *
	 * @param array
	 *               the array
	 * @param offset
	 *               the offset of the part
	 * @param length
	 *               the length of the part
	 */
	public void refreshContent(Object array, int offset, int length) {
	}

	/**
	 * Registers a native resource.
	 *
	 * @param closeable
	 *                  closes the resource
	 * @return the registered resource
	 */
	public synchronized NativeResource registerNativeResource(Closeable closeable) {
		int id = this.nextResourceId++;
		this.resources.put(id, closeable);
		return new NativeResource(id);
	}

	/**
	 * Unregisters a native resource.
	 *
	 * @param resourceId
	 *                   the id of the resource
	 */
	public synchronized void unregisterNativeResource(int resourceId) {
		this.resources.remove(resourceId);
	}
}
