/*
 * Presence standing for a failure, holding the exception behind it. It describes itself as offline
 * unless a subclass overrides getDescriptionResId.
 */
package com.belribex.cti.service.presence;

import android.util.Log;

import com.belribex.R;

public class ErrorPresence extends Presence {
    protected Exception exception;

    //---------------------------------------------------------------------------------------|| CONSTRUCTORS

    public ErrorPresence(Exception exception) {
        this.exception = exception;
    }

    protected ErrorPresence(String exceptionText) {
        this.exception = new Exception(exceptionText);
    }

    /**
     * Returns the exception's text, a newline, then its full stack trace as Android's Log renders
     * it.
     */
    public String getReason() {
        return this.getException() + "\n" + Log.getStackTraceString(exception);
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public int getDescriptionResId() {
        return R.string.presence_offline;
    }

    @Override
    public String toString() {
        // Reads the message and class directly, so exception must not be null here.
        return "ErrorPresence{" +
                "exception=" + exception.getMessage() + "(" + exception.getClass().toString() + ")" +
                '}';
    }
}
