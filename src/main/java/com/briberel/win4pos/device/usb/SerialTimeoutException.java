/*
 * Reports a serial timeout as an InterruptedIOException carrying only a message.
 */
package com.briberel.win4pos.device.usb;

import java.io.InterruptedIOException;

public class SerialTimeoutException extends InterruptedIOException {

    public SerialTimeoutException(String message) {
        super(message);
    }
}
