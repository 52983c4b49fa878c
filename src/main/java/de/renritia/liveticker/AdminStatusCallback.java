/*
 * Outcomes LiveTickerAdminTask reports for a status check: HTTP 200, 202, 403, 404 or anything
 * else.
 */
package de.renritia.liveticker;

public interface AdminStatusCallback {

	public void onActive();
	public void onPending();
	public void onForbidden();
	public void onNotFound();
	public void onUnknownStatus();
}
