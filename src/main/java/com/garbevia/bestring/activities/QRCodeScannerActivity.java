/*
 * Shows a live camera preview on a SurfaceView and passes its frames to a QR reader until one
 * decodes. Three things must all be in place before the camera opens: the surface exists
 * (surfaceCreated), the decode thread exists (onResume) and the camera permission is held.
 * startCamera is called from each of those places and returns early until the last one arrives.
 * onPause and surfaceDestroyed release the camera, and onPause also ends the decode thread. A
 * frame goes from onPreviewFrame to the decode thread and, if it holds a code, back to the UI
 * thread through deliverResult, which ends the screen once.
 */
package com.garbevia.bestring.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garbevia.bestring.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Scans a QR code with the device's camera (the platform camera API; no camera library is used)
 * and zxing's QR reader. The first code read is returned with RESULT_OK and its text in the extra
 * BARCODE_RAW_VALUE; going back, a refused camera permission or a device without a camera returns
 * RESULT_CANCELED. Preview frames are decoded one at a time on a background thread.
 */
public class QRCodeScannerActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = QRCodeScannerActivity.class.getName();

    /**
     * Result key under which the caller reads the scanned text.
     */
    private static final String EXTRA_BARCODE_RAW_VALUE = "com.garbevia.bestring.extra.BARCODE_RAW_VALUE";
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 201;

    private final QRCodeReader reader = new QRCodeReader();
    /**
     * Filled once in buildScreen, then only read by the decode thread.
     */
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    private SurfaceView previewView;
    private TextView hintView;
    private Camera camera;
    /**
     * Preview size in pixels, read from the camera parameters each time the camera starts; every
     * frame is parsed with it.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * True between surfaceCreated and surfaceDestroyed. startCamera needs it because
     * setPreviewDisplay needs a live surface.
     */
    private boolean surfaceReady;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    /**
     * Set on the camera callback thread and cleared on the decode thread, hence volatile. It keeps
     * at most one frame queued or being decoded.
     */
    private volatile boolean decoding;
    /**
     * Written only on the UI thread. It stops new frames from being decoded and stops a second
     * setResult once a code has been returned.
     */
    private boolean resultDelivered;
    /**
     * Set when the user refuses the camera. It stays set for this instance, so later onResume
     * calls do not ask again.
     */
    private boolean cameraPermissionDenied;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_qr_code_scanner;
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.app_bar_back_only;
    }

    @Override
    protected void buildScreen() {
        screenTitle.setText(R.string.qr_scanner_title);
        previewView = findViewById(R.id.camera_preview);
        hintView = findViewById(R.id.scanner_hint);
        previewView.getHolder().addCallback(this);
        // TRY_HARDER makes the reader spend more time per frame; frames that arrive meanwhile are
        // skipped by onPreviewFrame.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        // Only the hint changes here; onResume checks the count again and skips the thread and
        // camera setup.
        if (Camera.getNumberOfCameras() == 0) {
            hintView.setText(R.string.qr_scanner_no_camera);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Camera.getNumberOfCameras() == 0) {
            return;
        }
        // A new thread each time the screen comes to the front, matched by quitSafely in onPause.
        decodeThread = new HandlerThread("QRCodeDecoder");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else if (!cameraPermissionDenied) {
            // Asked once per visit: after a refusal the screen only says why it cannot scan.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onPause() {
        stopCamera();
        if (decodeThread != null) {
            // quitSafely still runs a decode that was already posted, so a code found just before
            // the pause can still reach deliverResult.
            decodeThread.quitSafely();
            decodeThread = null;
            decodeHandler = null;
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base screen treats any other answer as the storage permission of an app update.
        if (requestCode != REQUEST_CODE_CAMERA_PERMISSION) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty grantResults, as happens when the request is interrupted, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // If the surface has not been created yet, startCamera returns and surfaceCreated
            // opens the camera later.
            startCamera();
        } else {
            cameraPermissionDenied = true;
            hintView.setText(R.string.qr_scanner_permission_denied);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // With the flag cleared, startCamera will not reopen the camera until a new surface is
        // created.
        surfaceReady = false;
        stopCamera();
    }

    /**
     * Opens the back camera (or the first one) once the preview surface exists, the permission is
     * granted and the screen is in front.
     */
    private void startCamera() {
        // The camera != null test also keeps the camera from being opened twice, since a second
        // Camera.open on a held camera fails.
        if (camera != null || !surfaceReady || decodeHandler == null
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Falls back to camera 0 when no camera faces back, for example on a device with only a
        // front camera.
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        // Read again for the chosen id, because when the loop ends without a match, info holds the
        // last camera's data rather than camera 0's.
        Camera.getCameraInfo(cameraId, info);
        try {
            camera = Camera.open(cameraId);
            // Rotates only what is shown on screen; the frames handed to onPreviewFrame stay in
            // the sensor's own orientation.
            camera.setDisplayOrientation(getDisplayOrientation(info));
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is used only when the device lists it; otherwise the default focus
            // mode stays.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // The size is read back rather than set, so decode uses exactly the dimensions the
            // frames have.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            camera.setPreviewDisplay(previewView.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to start the camera", e);
            stopCamera();
            hintView.setText(R.string.qr_scanner_no_camera);
        }
    }

    private void stopCamera() {
        if (camera != null) {
            // The callback is removed before stopping, so no frame reaches onPreviewFrame from a
            // camera that is being released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Null marks the camera as closed. This lets startCamera open it again and makes
            // repeated stopCamera calls do nothing.
            camera = null;
        }
    }

    /**
     * Rotation that shows the camera image upright on the current screen orientation.
     */
    private int getDisplayOrientation(Camera.CameraInfo info) {
        int degrees;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera image is mirrored, so the rotation is added and then reversed.
            // Example: sensor orientation 270 with display rotation 90 gives (270+90)%360 = 0,
            // then (360-0)%360 = 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // For the back camera, subtract the display rotation. Example: sensor 90 with rotation 0
        // gives 90; with rotation 90 it gives (90-90+360)%360 = 0.
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // A frame that arrives while the previous one is still being decoded is skipped.
        if (decoding || resultDelivered || decodeHandler == null) {
            return;
        }
        decoding = true;
        // The size is copied when the frame arrives, so the decode uses the dimensions that frame
        // was taken with.
        final int width = previewWidth;
        final int height = previewHeight;
        decodeHandler.post(() -> {
            String text = decode(data, width, height);
            // Cleared before delivering so the next frame can queue. After a result is delivered,
            // resultDelivered blocks further frames anyway.
            decoding = false;
            if (text != null) {
                // deliverResult changes the activity's state and ends it, so it runs on the UI
                // thread.
                runOnUiThread(() -> deliverResult(text));
            }
        });
    }

    /**
     * Text of the QR code in a preview frame (NV21, the camera's default preview format), or null
     * when the frame holds none that can be read.
     */
    String decode(byte[] frame, int width, int height) {
        // Uses the first width*height bytes, which in NV21 are the luminance plane. The crop is
        // the whole frame, and the image is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (NotFoundException | ChecksumException | FormatException e) {
            return null;
        } finally {
            // Reset in finally so that no state from this frame carries into the next decode.
            reader.reset();
        }
    }

    private void deliverResult(String text) {
        // Guards against a second decoded frame whose result is already queued on the UI thread,
        // and against a screen that is already closing.
        if (resultDelivered || isFinishing()) {
            return;
        }
        resultDelivered = true;
        Intent data = new Intent();
        data.putExtra(EXTRA_BARCODE_RAW_VALUE, text);
        setResult(RESULT_OK, data);
        finish();
    }
}
