/*
 * Sends one live ticker admin request, either a create request or a status check, chosen by the
 * constructor. It maps the HTTP response code to the matching callback on the main thread. The
 * request is a plain GET of the formatted URL, and its body is never read; only the status code
 * matters. Errors are swallowed, so the callback still fires, with a code of 0 when no response
 * arrived.
 */
package de.renritia.liveticker;

import android.os.AsyncTask;

import de.renritia.AppUtils;
import de.renritia.activity.Application;
import de.renritia.core.AppState;
import de.renritia.AppLog;
import de.tustengern.app.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LiveTickerAdminTask extends AsyncTask<String, Void, Void> {
	public enum RequestType { TYPE_CREATE, TYPE_CHECK_STATUS	};

	/**
	 * Set by the constructor; only the callback for this type is non-null.
	 */
	private RequestType requestType;

	private AdminStatusCallback statusCallback;

	private AdminCreateCallback createCallback;

	/**
	 * Stays 0 when no response code was received, which leads to onCreateError or onUnknownStatus.
	 */
	private int responseCode;

	public LiveTickerAdminTask(AdminCreateCallback callback) {
		this.createCallback = callback;
		this.requestType = RequestType.TYPE_CREATE;
	}

	public LiveTickerAdminTask(AdminStatusCallback callback) {
		this.statusCallback = callback;
		this.requestType = RequestType.TYPE_CHECK_STATUS;
	}

	protected Void sendRequest(String...params) {
		try {
			AppLog.debug(this, "doInBackground", "Trying to create/check live ticker admin request...");

			String urlTail;
			URL url;

			if(requestType == RequestType.TYPE_CREATE) {
				// A create request needs two parameters, params[0] and params[1], which are URL
				// encoded together with AppState.uuid into the query.
				urlTail = String.format(Application.getInstance().getString(R.string.live_ticker_url_request), new Object[] {
						AppUtils.urlEncode(AppState.uuid), AppUtils.urlEncode(params[0]), AppUtils.urlEncode(params[1])
				});

				url = new URL(String.format(Application.getInstance().getString(R.string.liveticker_url), new Object[] {
						"tustengern"
				}) + "?" + urlTail);
			}
			else {
				urlTail = String.format(Application.getInstance().getString(R.string.live_ticker_url_status), new Object[] {
						AppUtils.urlEncode(AppState.uuid)
				});

				url = new URL(String.format(Application.getInstance().getString(R.string.liveticker_url), new Object[] {
						"tustengern"
				}) + "?" + urlTail);
			}

			AppLog.debug(this, "doInBackground", "URL: " + url.toString());

			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(10000);

			// getResponseCode sends the request. Only a connect timeout is set, so reading the
			// reply has no time limit of its own.
			responseCode = connection.getResponseCode();
			String responseMessage = connection.getResponseMessage();

			AppLog.debug(this, "doInBackground", "Received response code: " + responseCode + " - message: " + responseMessage);

			connection.disconnect();

			AppLog.debug(this, "doInBackground", "Response: " + responseCode);
			AppLog.debug(this, "doInBackground", "Finished sending live ticker admin request...");

			// short pause before the callbacks are notified
			Thread.sleep(750);
		} catch (InterruptedException | MalformedURLException e) {

		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected Void doInBackground(String... params) {
		return sendRequest(params);
	}

	protected void notifyResult(Void aVoid) {
		switch (requestType) {
		// For example, a create answered with 429 calls onRateLimited, and a status check answered
		// with 202 calls onPending; an interrupted pause after the response still keeps the real
		// code.
		case TYPE_CREATE:
			if(responseCode == 200)
				createCallback.onCreated();
			else if(responseCode == 429)
				createCallback.onRateLimited();
			else
				createCallback.onCreateError();

			break;
		case TYPE_CHECK_STATUS:
			if(responseCode == 200)
				statusCallback.onActive();
			else if(responseCode == 202)
				statusCallback.onPending();
			else if(responseCode == 403)
				statusCallback.onForbidden();
			else if(responseCode == 404)
				statusCallback.onNotFound();
			else
				statusCallback.onUnknownStatus();

			break;
		}
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		notifyResult(aVoid);
	}
}
