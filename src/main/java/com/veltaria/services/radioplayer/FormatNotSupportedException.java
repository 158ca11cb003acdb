/*
 * Thrown by IRadioPlayer.setUrl for a stream it cannot play.
 */
package com.veltaria.services.radioplayer;

public class FormatNotSupportedException extends Exception {
    public FormatNotSupportedException(String message) {
        super(message);
    }
}
