/*
 * Posts a score as a form-encoded request and reports the outcome through a ContactListener.
 * sendScore runs on the background thread and records the result only in errorCode and
 * errorMessage. The codes are 0 for success, the HTTP code for a non-200 reply, 4 for a 200 whose
 * message is not the expected success text, 1 for a bad URL and 2 for other I/O failures.
 * notifyResult runs afterwards on the UI thread and maps that code to one callback.
 */
package de.renritia.liveticker;

import android.os.AsyncTask;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.activity.Application;
import de.tustengern.app.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An asynchronous task that sends the score entered by the user to the score board server.
 */
public class ScoreTask extends AsyncTask<String, Void, Void> {

    /**
     * The listener to notify about the result.
     */
    protected ContactListener listener;

    /**
     * The cached error code.
     */
    protected int errorCode;

    /**
     * The cached error message.
     */
    protected String errorMessage;

    @Override
    protected Void doInBackground(String... params) {
        return sendScore(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        notifyResult(result);
    }

    /**
     * @param listener The listener to notify about the result.
     */
    public ScoreTask(ContactListener listener) {
        this.listener = listener;
    }

    protected Void sendScore(String... params) {
        try {
            AppLog.debug(this, "doInBackground", "Trying to send score...");
            // Starts as success, so only a failing step below changes the reported outcome.
            errorCode = 0;
            // params[1] is the body's format string. params[2] to [5] are URL-encoded strings, and
            // params[6] to [9] are parsed to integers after encoding; for example "3" stays "3"
            // and gives 3, so these four must be integer text.
            String text = String.format(params[1],
                    AppUtils.urlEncode(params[2]), AppUtils.urlEncode(params[3]),
                    AppUtils.urlEncode(params[4]), AppUtils.urlEncode(params[5]), Integer.parseInt(AppUtils.urlEncode(params[6])),
                    Integer.parseInt(AppUtils.urlEncode(params[7])), Integer.parseInt(AppUtils.urlEncode(params[8])), Integer.parseInt(AppUtils.urlEncode(params[9])));
            AppLog.debug(this, "doInBackground", "POST: "+text);
            // params[0] is the full target URL, and an invalid one is recorded as code 1.
            URL url = new URL(params[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setDoOutput(true);
            // Redirects are not followed, so a 3xx reply is reported with its own code through
            // onError.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "UTF-8");
            connection.setRequestProperty("Content-Length", "" + Integer.toString(text.getBytes().length));
            connection.setUseCaches(false);
            AppLog.debug(this, "doInBackground", "Before sending request");
            DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
            dataOutputStream.writeBytes(text);
            dataOutputStream.flush();
            dataOutputStream.close();
            // check response
            AppLog.debug(this, "doInBackground", "Before receiving response");
            int responseCode = connection.getResponseCode();
            AppLog.debug(this, "doInBackground", "Checking response status: "+responseCode);
            String responseMessage = connection.getResponseMessage();
            AppLog.debug(this, "doInBackground", "Getting response message: "+responseMessage);
            // The code and message have already been read, so disconnecting before the checks
            // loses nothing they need.
            connection.disconnect();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // 200 - data received, score sent
                if (!responseMessage.equals(Application.getInstance().getString(R.string.addscore_url_success_response))) {
                    errorCode = 4;
                    errorMessage = responseMessage;
                    return null;
                }
                AppLog.debug(this, "doInBackground", "Response: "+responseCode+" "+responseMessage);
                AppLog.debug(this, "doInBackground", "Finished sending score...");
            } else {
                // 401, 403 - unauthorized
                // 422 - error in given input
                // everything else is an unexpected error
                errorCode = responseCode;
                errorMessage = responseMessage;
                return null;
            }
        } catch (MalformedURLException e) {
            errorCode = 1;
            errorMessage = e.toString();
        } catch (IOException e) {
            // Covers timeouts and connection failures; the exception text becomes the message.
            errorCode = 2;
            errorMessage = e.toString();
        }
        return null;
    }

    protected void notifyResult(Void result) {
        switch (errorCode) {
            case 0:
                listener.onSuccess();
                break;
            case 401:
            case 403:
                listener.onUnauthorized();
                break;
            case 422:
                listener.onInvalid();
                break;
            // Codes 1, 2 and 4 set by this task arrive here, as does every HTTP code not listed
            // above.
            default:
                listener.onError(errorCode, errorMessage);
                break;
        }
    }
}
