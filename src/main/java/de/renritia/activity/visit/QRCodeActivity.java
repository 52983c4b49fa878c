/*
 * Scans a club's QR code for checking in at a game (zxing-android-embedded's capture screen). A
 * club's code carries one URI with the five values of a visit:
 * tustengern://visit?g=<groupId>&l=<leagueId>&m=<gameId>&b=<blockId>&t=<token>
 */
package de.renritia.activity.visit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.CaptureActivity;

import de.renritia.core.DataCache;
import de.renritia.model.Game;
import de.tustengern.app.R;

import java.util.Arrays;
import java.util.List;

public class QRCodeActivity extends CaptureActivity {

	public static final String CODE_SCHEME = "tustengern";
	public static final String CODE_HOST = "visit";

	static final String EXTRA_GROUP = "groupID";
	static final String EXTRA_LEAGUE = "leagueID";
	static final String EXTRA_GAME = "gameID";
	static final String EXTRA_BLOCK = "blockID";
	static final String EXTRA_TOKEN = "token";
	static final String EXTRA_HOME_TEAM = "homeTeam";
	static final String EXTRA_GUEST_TEAM = "guestTeam";
	static final String EXTRA_DATE = "date";

	/**
	 * Opens the check-in for the game that a scanned club code names; any other code shows a
	 * message.
	 *
	 * @return whether a club code was scanned
	 */
	public static boolean handleActivityResult(Activity activity, int resultCode, Intent data) {
		IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
		if (result == null || result.getContents() == null) {
			return false;
		}
		Uri code = Uri.parse(result.getContents());
		String[] values = { code.isHierarchical() ? code.getQueryParameter("g") : null, code.isHierarchical() ? code.getQueryParameter("l") : null,
				code.isHierarchical() ? code.getQueryParameter("m") : null, code.isHierarchical() ? code.getQueryParameter("b") : null,
				code.isHierarchical() ? code.getQueryParameter("t") : null };
		boolean complete = CODE_SCHEME.equals(code.getScheme()) && CODE_HOST.equals(code.getHost());
		for (String value : values) {
			complete &= value != null;
		}
		if (!complete) {
			Toast.makeText(activity, R.string.visit_game_qrcode_invalid, Toast.LENGTH_LONG).show();
			return false;
		}
		Intent intent = new Intent(activity, VisitGameActivity.class);
		intent.setAction(VisitGameActivity.ACTION_VISIT);
		intent.putExtra(EXTRA_GROUP, values[0]);
		intent.putExtra(EXTRA_LEAGUE, values[1]);
		intent.putExtra(EXTRA_GAME, values[2]);
		intent.putExtra(EXTRA_BLOCK, values[3]);
		intent.putExtra(EXTRA_TOKEN, values[4]);
		Game game = findGame(values[1], values[2]);
		if (game != null) {
			intent.putExtra(EXTRA_HOME_TEAM, game.homeTeam.name);
			intent.putExtra(EXTRA_GUEST_TEAM, game.guestTeam.name);
			intent.putExtra(EXTRA_DATE, game.date + " " + game.time);
		}
		activity.startActivity(intent);
		return true;
	}

	/**
	 * The game among the loaded schedule and results, for its teams and date.
	 */
	private static Game findGame(String leagueId, String gameId) {
		DataCache cache = DataCache.getInstance();
		if (cache.selection == null) {
			return null;
		}
		for (List<Game> games : Arrays.asList(cache.selection.schedule, cache.selection.results)) {
			for (Game game : games) {
				if (game.league != null && leagueId.equals(game.league.leagueID) && gameId.equals(game.gameID)) {
					return game;
				}
			}
		}
		return null;
	}
}
