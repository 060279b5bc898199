/*
 * Stand-in for Google Vision's Barcode (play-services-vision, not served here): a decoded code's
 * format and text, in the public fields that callers read.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int ALL_FORMATS = 0;
    public static final int QR_CODE = 256;

    public final int format;
    public final String rawValue;
    public final String displayValue;

    public Barcode(int format, String rawValue, String displayValue) {
        this.format = format;
        this.rawValue = rawValue;
        this.displayValue = displayValue;
    }
}
