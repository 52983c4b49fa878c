package de.renritia.liveticker;

/**
 * The listener to notify about the result of sending a score.
 */
public interface ContactListener {
    /**
     * The data has been sent successfully.
     */
    void onSuccess();

    /**
     * The data sent was invalid.
     */
    void onInvalid();

    /**
     * User is not authorized to send the data.
     */
    void onUnauthorized();

    /**
     * The data could not be sent, there was an error.
     *
     * @param code    The code of the error response.
     * @param message The message of the error response.
     */
    void onError(int code, String message);
}
