/*
 * Encodes the "data" string extra as a square QR bitmap with ZXing and shows it, with a back
 * button that closes the screen. createQRCode maps the module matrix to black and white pixels. On
 * any encoding failure it returns null, which leaves the image empty.
 */
package com.lorleto.smartlock.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorleto.smartlock.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the QR code of the "data" extra (the Wi-Fi setup payload) for the lock's camera to read.
 */
public class QRCode extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        findViewById(R.id.qrBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Converts 240 density-independent pixels to real pixels, for example 480 on a density-2
        // screen. The result is both the matrix size and the bitmap size.
        int size = (int) (240 * getResources().getDisplayMetrics().density);
        ((ImageView) findViewById(R.id.qrImage)).setImageBitmap(createQRCode(getIntent().getStringExtra("data"), size));
    }

    private Bitmap createQRCode(String data, int size) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            // UTF-8 lets non-ASCII text be encoded; a margin of 1 keeps a one-module quiet zone.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Row-major fill: pixel (x, y) goes to y * size + x. With size 480, x 3 and y
                    // 2, that is index 963.
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            Log.e("QRCode", "encode", e);
            return null;
        }
    }
}
