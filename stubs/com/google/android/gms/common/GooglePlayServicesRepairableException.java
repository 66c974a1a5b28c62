/* Stand-in for Google Play services' exception of the same name (a device service). */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    /**
     * Play services' constructor also takes a status code and an Intent.
     */
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
