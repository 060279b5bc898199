/*
 * Stand-in for Google Vision's BarcodeDetector (play-services-vision, not served here): decodes
 * the QR codes of a frame with zxing core (com.google.zxing). Only QR_CODE is supported; with
 * other formats requested and QR_CODE not among them, nothing is detected.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.Collections;

public class BarcodeDetector extends Detector<Barcode> {
    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        if (formats != Barcode.ALL_FORMATS && (formats & Barcode.QR_CODE) == 0) return found;
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(frame.getWidth(), frame.getHeight(), frame.getArgb())));
        try {
            Result[] results = new QRCodeMultiReader().decodeMultiple(bitmap, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            for (int i = 0; i < results.length; i++) found.append(i, new Barcode(Barcode.QR_CODE, results[i].getText(), results[i].getText()));
        } catch (NotFoundException e) {
            // no QR code in this frame
        }
        return found;
    }

    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
