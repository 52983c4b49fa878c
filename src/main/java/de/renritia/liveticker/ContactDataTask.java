/*
 * Posts the user's contact data to a server as a form-encoded request and turns the reply into
 * listener callbacks. sendContactData runs on the background thread and only stores three things
 * in fields: the response code, the JSON "message" and the JSON "data" object. notifyResult runs
 * afterwards on the UI thread, reads those fields and picks one GameEventListener method by the
 * code. The execute parameters fill three URL slots, while the constructor arguments and the
 * stored device UUID form the body.
 */
package de.renritia.liveticker;

import android.os.AsyncTask;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.activity.Application;
import de.renritia.core.AppState;
import de.renritia.model.ContactData;
import de.tustengern.app.R;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An asynchronous task that sends the contact data entered by the user.
 */
public class ContactDataTask extends AsyncTask<String, Void, Void> {

    /**
     * The listener to notify about the result.
     */
    private GameEventListener listener;

    /**
     * The entered contact data.
     */
    private ContactData person;

    /**
     * The key passed in the URL and to the listener.
     */
    private String contactKey;

    /**
     * The token sent with the contact data.
     */
    private String token;

    /**
     * The nickname entered by the user.
     */
    private String nickname;

    /**
     * The number of seats, only sent if positive.
     */
    private int seatCount;

    /**
     * The cached response code.
     */
    private int responseCode;

    /**
     * The cached response message.
     */
    private String serverMessage;

    /**
     * The cached response data.
     */
    private JSONObject responseData;

    @Override
    protected Void doInBackground(String... params) {
        return sendContactData(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        notifyResult(result);
    }

    /**
     * Creates the task.
     *
     * @param listener  The listener to notify about the result.
     * @param person    The contact data entered by the user.
     * @param eventKey  The key passed in the URL and to the listener.
     * @param token     The token sent with the contact data.
     * @param nickname  The nickname entered by the user.
     * @param seatCount The number of seats, only sent if positive.
     */
    public ContactDataTask(GameEventListener listener, ContactData person, String eventKey, String token, String nickname, int seatCount) {
        this.listener = listener;
        this.person = person;
        this.contactKey = eventKey;
        this.token = token;
        this.nickname = nickname;
        this.seatCount = seatCount;
    }

    protected Void sendContactData(String... params) {
        try {
            AppLog.debug(this, "doInBackground", "Trying to send contact data...");
            // The URL resource is a format string. A fixed name and the encoded contact key fill
            // its first slots, and the three execute parameters are URL-encoded into the last
            // three, so at least three parameters are needed.
            URL url = new URL(String.format(Application.getInstance().getString(R.string.contact_data_url),
                    "tustengern", AppUtils.urlEncode(contactKey),
                    AppUtils.urlEncode(params[0]), AppUtils.urlEncode(params[1]), AppUtils.urlEncode(params[2])));
            AppLog.debug(this, "doInBackground", "URL: "+url.toString());
            // Builds one indexed field per extra person, so two persons give
            // &additional_persons[0][name]=…&additional_persons[1][name]=…. It is passed as the
            // last format argument, so it ends the body.
            StringBuilder additionalPersons = new StringBuilder();
            int n = 0;
            for (ContactData.AdditionalPerson additionalPerson : person.additionalPersons) {
                additionalPersons.append("&additional_persons[");
                additionalPersons.append(n);
                additionalPersons.append("][name]=");
                additionalPersons.append(AppUtils.urlEncode(additionalPerson.name));
                n++;
            }
            // A null token or nickname becomes an empty field, and a seat count of zero or less is
            // sent as an empty field rather than as the number.
            String text = String.format(Application.getInstance().getString(R.string.contact_data_url_post),
                    AppUtils.urlEncode(AppState.uuid),
                    AppUtils.urlEncode(token != null ? token : ""),
                    AppUtils.urlEncode(nickname != null ? nickname : ""),
                    AppUtils.urlEncode(seatCount > 0 ? seatCount + "" : ""),
                    AppUtils.urlEncode(person.name), AppUtils.urlEncode(person.street),
                    AppUtils.urlEncode(person.zip), AppUtils.urlEncode(person.city),
                    AppUtils.urlEncode(person.phone), AppUtils.urlEncode(person.email), additionalPersons.toString());
            AppLog.debug(this, "doInBackground", "POST: "+text);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setDoOutput(true);
            // Redirects are not followed, so a 3xx reply keeps its own code and ends in the
            // generic onMessage branch.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "UTF-8");
            connection.setRequestProperty("Content-Length", "" + text.getBytes().length);
            connection.setUseCaches(false);
            AppLog.debug(this, "doInBackground", "Before sending request");
            DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
            dataOutputStream.writeBytes(text);
            dataOutputStream.flush();
            dataOutputStream.close();
            AppLog.debug(this, "doInBackground", "Before checking response status");
            responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();
            AppLog.debug(this, "doInBackground", "Received response code: "+responseCode+" - message: "+responseMessage);
            // For a code of 400 or above getInputStream throws, so the error stream is read
            // instead. That lets the bodies of 422 and 429 replies reach notifyResult.
            InputStream stream = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(stream);
            InputStreamReader inr = new InputStreamReader(bis, "UTF-8");
            StringWriter writer = new StringWriter();
            char[] chars = new char[10 * 1024];
            int cnt;
            while ((cnt = inr.read(chars)) > 0) writer.write(chars, 0, cnt);
            // This local shadows the field, which is why the parsed object is stored through
            // this.responseData.
            String responseData = writer.toString();
            AppLog.debug(this, "doInBackground", "Received response data: "+responseData);
            // A body that is not JSON, or that lacks "message" or "data", is ignored here. Because
            // the message is read first, a reply with a message but no data keeps the message and
            // leaves responseData null.
            try {
                JSONObject json = new JSONObject(responseData);
                serverMessage = json.getString("message");
                this.responseData = json.getJSONObject("data");
            } catch (Exception ignored) {
            }
            connection.disconnect();
            AppLog.debug(this, "doInBackground", "Finished sending contact data...");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs once on the UI thread after sendContactData. Each branch that needs a status parses
     * serverMessage as an integer, so the message "2" gives status 2. Any parse or JSON failure
     * ends in the catch.
     */
    protected void notifyResult(Void result) {
        // check response
        try {
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // 200 - data received, contact created
                int status = Integer.parseInt(serverMessage);
                // Seats default to an empty array and the expiration to null, so the listener gets
                // both even when data or its keys are absent.
                String[] seats = new String[0];
                Integer expirationDays = null;
                if (responseData != null) {
                    // isNull is true both for a missing key and for an explicit JSON null.
                    if (!responseData.isNull("seats")) {
                        JSONArray seatList = responseData.getJSONArray("seats");
                        seats = new String[seatList.length()];
                        for (int n = 0; n < seatList.length(); n++) {
                            seats[n] = seatList.getString(n);
                        }
                    }
                    if (!responseData.isNull("expiration")) {
                        expirationDays = responseData.getInt("expiration");
                    }
                }
                listener.onGameEventDetailed(person, contactKey, status, seats, expirationDays);
            } else if (responseCode == 422) { // 422 - error in given input
                // Input errors pass only the numeric status, with no seats and no expiration.
                listener.onGameEvent(person, Integer.parseInt(serverMessage));
            } else if (responseCode == 429) { // 429 - too many requests
                Integer expirationDays = null;
                if (responseData != null) {
                    if (!responseData.isNull("expiration")) {
                        expirationDays = responseData.getInt("expiration");
                    }
                }
                // For too many requests the listener gets the numeric status plus the optional
                // expiration days, read the same way as on success.
                listener.onGameEventValue(person, Integer.parseInt(serverMessage), expirationDays);
            } else { // something else - unknown error from server API
                // Any other code, including 0 after a network failure, passes the raw message,
                // which may be null.
                listener.onMessage(contactKey, serverMessage);
            }
        } catch (Exception ex) {
            // invalid or missing response
            listener.onMessage(contactKey, null);
        }
    }
}
