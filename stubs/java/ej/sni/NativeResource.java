/*
 * Stand-in for MicroEJ's SNI native resource, which no registry serves.
 */
package ej.sni;

/**
 * A native resource registered to the simulator.
 */
public class NativeResource {

	private final int resourceId;

	/**
	 * Creates a native resource.
	 *
	 * @param resourceId
	 *                   the id of the resource
	 */
	public NativeResource(int resourceId) {
		this.resourceId = resourceId;
	}

	/**
	 * Gets the id of the resource.
	 *
	 * @return the id of the resource
	 */
	public int getResourceId() {
		return this.resourceId;
	}
}
