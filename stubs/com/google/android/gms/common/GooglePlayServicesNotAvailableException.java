/* Stand-in for Google Play services' exception of the same name (a device service). */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    /**
     * Takes a message here; the Play services class takes an int error code.
     */
    public GooglePlayServicesNotAvailableException(String message) {
        super(message);
    }
}
