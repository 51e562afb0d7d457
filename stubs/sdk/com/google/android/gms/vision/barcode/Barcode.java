package com.google.android.gms.vision.barcode;

/**
 * Stand-in for the Play services vision Barcode (play-services-vision), which no package registry
 * serves: the text of one decoded barcode. The format constants are bits of the mask given to
 * BarcodeDetector.Builder.setBarcodeFormats, where 0 means every format.
 */
public class Barcode {

    public static final int CODE_128 = 1;
    public static final int QR_CODE = 256;

    /** The barcode's content as encoded. */
    public String rawValue;
    /** The content in a form for display; for the formats read here the same text. */
    public String displayValue;

    /**
     * This stub keeps only the text, while Play services' Barcode also holds the format and corner
     * points.
     */
    public Barcode(String rawValue, String displayValue) {
        this.rawValue = rawValue;
        this.displayValue = displayValue;
    }
}
