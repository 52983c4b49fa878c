/*
 * Outcomes LiveTickerAdminTask reports for a create request: HTTP 200, 429 or anything else.
 */
package de.renritia.liveticker;

public interface AdminCreateCallback {

	public void onCreated();
	public void onRateLimited();
	public void onCreateError();
}
