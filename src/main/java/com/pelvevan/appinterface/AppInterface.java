/*
 * Declares three callbacks, one taking a route id, for implementers.
 */
package com.pelvevan.appinterface;

public interface AppInterface {
	public void setRouteId(String routeId);
	public void connectSuccess();
	public void setNewPassword();
}
