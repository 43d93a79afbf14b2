/*
 * Stand-in for Google Play services' exception of the same name (an ad service that can't be had
 * here). AdSupport only catches it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
