/*
 * Scans one QR code with the camera and hands it back to the activity that started this one.
 * Frames from the CameraSource go to a BarcodeDetector limited to QR codes, and its processor
 * posts the first code to the UI thread, which sets the result and finishes. The camera starts
 * only when the preview surface exists and camera permission is held. Either surfaceCreated or the
 * permission reply can be the one that completes those conditions, so both call StartCamera.
 * Leaving without a code, after a refused permission or a camera failure, finishes with the
 * default canceled result.
 */
package com.melrilin.miclubonline.barcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.melrilin.miclubonline.R;

import java.io.IOException;

/**
 * QR scanner: a camera preview fed to a Mobile Vision BarcodeDetector. The first code found is
 * returned to the caller under "Barcode" with CommonStatusCodes.SUCCESS.
 */
public class BarcodeCaptureActivity extends Activity implements SurfaceHolder.Callback {
    static final int REQUEST_CAMERA_PERMISSION = 2;

    private CameraSource cameraSource;
    private SurfaceHolder surfaceHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_capture);

        BarcodeDetector detector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        // receiveDetections runs off the UI thread, so the result and finish are posted with
        // runOnUiThread.
        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Frames with no code are ignored; when a frame holds several codes, only the one
                // at index 0 is returned.
                if (barcodes.size() > 0) {
                    final Barcode barcode = barcodes.valueAt(0);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent data = new Intent();
                            data.putExtra("Barcode", barcode);
                            setResult(CommonStatusCodes.SUCCESS, data);
                            finish();
                        }
                    });
                }
            }
        });
        cameraSource = new CameraSource.Builder(this, detector).setAutoFocusEnabled(true).build();

        SurfaceView preview = findViewById(R.id.preview);
        preview.getHolder().addCallback(this);

        // When the permission is missing the camera waits for onRequestPermissionsResult;
        // otherwise surfaceCreated starts it.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    /**
     * Starts the camera once the surface exists and the permission is granted.
     */
    private void StartCamera() {
        // Returns quietly when either condition is missing, since the other callback calls again
        // once its part is ready.
        if (surfaceHolder == null || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            cameraSource.start(surfaceHolder);
        } catch (IOException e) {
            Log.d("BarcodeCapture", "" + e);
            // Closes with no result set, so the caller gets a canceled result.
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CAMERA_PERMISSION) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            StartCamera();
        } else {
            // A refused camera permission ends the scan with no result.
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        StartCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder makes a later StartCamera wait for a new surface; stop only halts
        // the camera, so it can start again.
        surfaceHolder = null;
        cameraSource.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // release frees the camera source for good, unlike the stop in surfaceDestroyed.
        cameraSource.release();
    }
}
