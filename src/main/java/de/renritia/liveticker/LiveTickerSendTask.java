/*
 * Uploads live ticker events for one game, each as a form-encoded POST to the live ticker URL. It
 * records the result in the event itself: its status and, from a numeric reply, its server
 * eventId. Events whose active flag is set become deletion requests that need that ID, while the
 * others post the full event. Events are sent one after another in the task's background thread,
 * and afterwards the activity is told through onActionsUploaded, or through onUploadCancelled when
 * the task is cancelled.
 */
package de.renritia.liveticker;

import android.os.AsyncTask;
import android.text.TextUtils;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.activity.Application;
import de.renritia.activity.LiveTickerActivity;
import de.renritia.core.AppState;
import de.renritia.model.Game;
import de.renritia.model.TickerEvent;
import de.tustengern.app.R;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LiveTickerSendTask extends AsyncTask<TickerEvent, Void, Void> {
	
	private Game game;
	
	private LiveTickerActivity activity;
	
	public LiveTickerSendTask(LiveTickerActivity a, Game g) {
		this.activity = a;
		this.game = g;
	}
	
	protected Void sendActions(TickerEvent...params) {
		// Events already being sent or already sent are skipped, so passing the same list again
		// sends only those in other states, such as STATUS_ERROR.
		for(TickerEvent te : params) {
			switch(te.status) {
			case STATUS_SENDING:
			case STATUS_SENT:
				continue;
			default:
				sendAction(te);
			}
		}

		return null;
	}

	private void sendAction(TickerEvent te) {
		try {
			AppLog.debug(this, "doInBackground", "Trying to send live ticker action, forDeletion: " + te.active + "...");
			
			// Marked before anything else; the paths below replace it with STATUS_ERROR or
			// STATUS_SENT.
			te.status = TickerEvent.Status.STATUS_SENDING;
			String urlTail;
			// The active flag selects the kind of request: true builds a deletion by eventId,
			// false posts the event.
			boolean isDeletion = te.active;
			
			if(isDeletion) {
				// Without a server ID there is nothing to delete yet, so the event is reported and
				// marked as failed, to be tried again once its ID has come.
				if(te.eventId == 0) {
					Application.reportException(new Exception("Could not find ID for live ticker action while deleting! League: " + game.league.leagueID + ", game: " + game.gameNo + ", timestamp: " + te.timestamp));
					te.status = TickerEvent.Status.STATUS_ERROR;
					return;
				}

				urlTail = String.format(activity.getString(R.string.live_ticker_url_deletion), new Object[] {
						AppUtils.urlEncode(AppState.uuid), te.eventId
				});
			} else {
				// Lineup entries are joined with "|"; like the other text fields, lineup and player
				// are URL encoded.
				String lineupData = AppUtils.urlEncode(te.lineup != null ? TextUtils.join("|", te.lineup) : "");
				String playerData = AppUtils.urlEncode(te.player != null ? te.player.name : "");
				// Enum values travel as their ordinal, and the numeric fields are formatted
				// without encoding.
				urlTail = String.format(activity.getString(R.string.live_ticker_url_post), new Object[] {
						AppUtils.urlEncode(AppState.uuid), AppUtils.urlEncode(game.league.leagueID), AppUtils.urlEncode(game.gameNo), te.type.ordinal(), AppUtils.urlEncode(te.teamName != null ? te.teamName : ""), te.time, te.period, te.homeScore, te.awayScore, te.timestamp, playerData, lineupData, AppUtils.urlEncode(te.extraText != null ? te.extraText : "") 
				});
			}

			AppLog.debug(this, "doInBackground", "POST: " + urlTail);

			String clientPath = String.format(activity.getString(R.string.liveticker_url), new Object[] {
					"tustengern"
			});

			URL url = new URL(clientPath);

			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			// Writing a body turns the request into a POST. Redirects are not followed, so a 3xx
			// answer ends up as STATUS_ERROR.
			connection.setDoOutput(true);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("charset", "UTF-8");
			// The body is sent as UTF-8, and its length is counted in the same bytes.
			connection.setRequestProperty("Content-Length", "" + Integer.toString(urlTail.getBytes("UTF-8").length));
			connection.setUseCaches(false);

			AppLog.debug(this, "doInBackground", "Before sending request");

			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.write(urlTail.getBytes("UTF-8"));
			wr.flush();
			wr.close();

			AppLog.debug(this, "doInBackground", "Before checking response status");

			int responseCode = connection.getResponseCode();
			String responseMessage = connection.getResponseMessage();

			AppLog.debug(this, "doInBackground", "Received response code: " + responseCode + " - message: " + responseMessage);

			InputStream in;
			// Replies of 400 and above are read from the error stream so their text can still be
			// logged.
			if(connection.getResponseCode() >= 400)
				in = connection.getErrorStream();
			else
				in = connection.getInputStream();

			BufferedInputStream input = new BufferedInputStream(in);
			InputStreamReader reader = new InputStreamReader(input, "UTF-8");
			StringWriter writer = new StringWriter();
			char[] buf = new char[10240];
			int len = 0;
			// Reads the reply in chunks of up to 10240 chars until the reader reports the end of
			// the stream.
			while ((len = reader.read(buf)) > 0) {
				writer.write(buf, 0, len);
			}
			String responseData = writer.toString();

			AppLog.debug(this, "doInBackground", "Received response data: " + responseData);
			writer.close();
			reader.close();

			try {
				// The reply must be exactly a decimal ID; for example, "1234" sets eventId to
				// 1234. Any other text, even with trailing whitespace, leaves eventId unchanged.
				int id = Integer.valueOf(responseData);
				te.eventId = id;
			} catch (NumberFormatException nfe) {}

			connection.disconnect();

			// Only a 200 counts as success. A post is still marked STATUS_ERROR if the event's
			// active flag has become true since isDeletion was read from it.
			if(responseCode != 200)
				te.status = TickerEvent.Status.STATUS_ERROR;
			else if(!isDeletion && te.active) {
				te.status = TickerEvent.Status.STATUS_ERROR;
			} else {
				te.status = TickerEvent.Status.STATUS_SENT;
			}

			AppLog.debug(this, "doInBackground", "Response: " + responseCode + ", id: " + te.eventId);
			AppLog.debug(this, "doInBackground", "Finished sending live ticker action...");
		} catch (MalformedURLException e) {
			// An exception while sending marks the event STATUS_ERROR, so a later call that
			// includes it sends it again.
			te.status = TickerEvent.Status.STATUS_ERROR;
		} catch (IOException e) {
			te.status = TickerEvent.Status.STATUS_ERROR;
			e.printStackTrace();
		}
	}
	
	@Override
	protected Void doInBackground(TickerEvent... params) {
		return sendActions(params);
	}
	
	protected void onSendFinished(Void result) {
		activity.onActionsUploaded();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		onSendFinished(result);
	}
	
	@Override
	protected void onCancelled() {
		activity.onUploadCancelled();
	}
}
