/*
 * Activity that shows the camera preview, feeds every preview frame to a CreditCardScanner, and
 * returns the card number and date it reads to the caller. onCreate asks for camera permission
 * when it is missing. With permission, initCamera opens the camera, sets continuous focus, builds
 * the scanner and a CameraPreview, and starts the preview with previewFrameCallback; without it,
 * onRequestPermissionsResult later either initialises or finishes. The scanner reports through
 * onReadOCR, which returns the result. The camera is released on the back key, in onDestroy and in
 * onReadOCR; releaseCamera nulls the field, so repeated calls do nothing.
 */
package com.torrorel.gccrsdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraScanner extends AppCompatActivity implements ReadOCREventListener {
    private Camera camera;
    private CameraPreview cameraPreview;
    /**
     * Tracks the torch state that onclick_flash toggles; initCamera resets it to off.
     */
    private boolean flashOn = false;
    private Activity activity;
    /**
     * Written only in onRequestPermissionsResult.
     */
    private boolean permissionsGranted = false;

    protected LinearLayout focusView;
    protected RelativeLayout wholeView;
    protected LinearLayout upperView;
    protected LinearLayout lowerView;
    private LinearLayout aboutLayout;
    /**
     * Assigned in initCamera before the preview view and frame callback are installed, because
     * onPreviewFrame dereferences it.
     */
    protected CreditCardScanner creditCardScanner;

    private TextView aboutUsText;
    private TextView hintText;
    private ImageView logoGImage;
    private ImageView logoPImage;

    /**
     * Returns null when the camera cannot be opened or no back-facing camera exists. initCamera
     * then finishes the activity.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            // The no-argument open picks the first back-facing camera. Any exception, such as the
            // camera already being in use, is swallowed and leaves c null.
            c = Camera.open();
        } catch (Exception e) {

        }
        return c;
    }

    private void releaseCamera() {

        if (camera != null) {
            // The callback is cleared before release so no further frames reach the scanner.
            // Nulling the field makes later calls skip.
            camera.setPreviewCallback(null);
            camera.release();        // release the camera for other applications
            camera = null;
        }
    }

    /**
     * The layout must already be set, because every view here is looked up with findViewById. pKey
     * is passed through only to HelperClass.getCreditScanner.
     */
    private void initCamera(String pKey) {

        // Portrait lock, matching the 90-degree display orientation that CameraPreview applies.
        setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity = CameraScanner.this;
        flashOn = false;

        focusView = this.findViewById(HelperClass.getResourceIdByName("id", "fucosview"));
        wholeView = this.findViewById(HelperClass.getResourceIdByName("id", "wholeview"));
        upperView = this.findViewById(HelperClass.getResourceIdByName("id", "upperview"));
        lowerView = this.findViewById(HelperClass.getResourceIdByName("id", "lowerView"));

        // Create an instance of Camera
        camera = getCameraInstance();
        if (camera == null) {
            // Finishing without setResult leaves the caller with the default cancelled result.
            finish();
            return;
        }
        Camera.Parameters params = camera.getParameters();
        Camera.Size previewSize = params.getPreviewSize();
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        camera.setParameters(params);

        int previewSizeWidth = previewSize.width;
        int previewSizeHeight = previewSize.height;

        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        creditCardScanner = HelperClass.getCreditScanner(this, camera, pKey);
        // Create our Preview view and set it as the content of our activity.
        cameraPreview = new CameraPreview(CameraScanner.this, camera, previewFrameCallback);
        FrameLayout preview = findViewById(HelperClass.getResourceIdByName("id", "cameraPreview"));
        preview.addView(cameraPreview);


        // CameraPreview sets this same callback again when its surface changes.
        camera.setPreviewCallback(previewFrameCallback);
        camera.startPreview();
    }


    private boolean isPermissionGranted(String strPermission) {
        return ContextCompat.checkSelfPermission(CameraScanner.this, strPermission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only if the permission was already granted when called. The request shows a
     * dialog whose answer arrives later in onRequestPermissionsResult.
     */
    private boolean requestPermission(String permissionType, int permissionCode) {
        if (!(isPermissionGranted(permissionType))) {
            ActivityCompat.requestPermissions(CameraScanner.this, new String[]{permissionType}, permissionCode);
            if (!(isPermissionGranted(permissionType))) {
                return false;
            }
        }
        return true;
    }

    protected boolean checkPermissionAudio() {
        return requestPermission(Manifest.permission.RECORD_AUDIO, 9029);
    }

    protected boolean checkPermissionCamera() {
        return requestPermission(Manifest.permission.CAMERA, 13398);
    }

    protected boolean checkPermissionHardwareId() {
        return requestPermission(Manifest.permission.READ_PHONE_STATE, 22136);

    }

    protected boolean checkPermissionLocation() {
        // Because && short-circuits, fine location is requested only when coarse location is
        // already granted.
        return requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 26505) && requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 26505);

    }

    protected boolean checkPermissionNetwork() {
        return requestPermission(Manifest.permission.INTERNET, 17767);
    }

    protected boolean checkPermissionWriteExternalStorage() {
        return requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4660);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first, since initCamera and the view lookups below read views from this
        // layout.
        setContentView(HelperClass.getResourceIdByName("layout", "camera_scanner"));

        boolean res = true;
        List<String> listPermissionsNeeded = new ArrayList<>();
        listPermissionsNeeded.clear();
        if (!(isPermissionGranted(Manifest.permission.CAMERA))) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }

        if (listPermissionsNeeded.size() > 0) {

            String[] neededPermissions = new String[listPermissionsNeeded.size()];
            for (int i = 0; i < listPermissionsNeeded.size(); i++) {
                neededPermissions[i] = listPermissionsNeeded.get(i);
            }

            ActivityCompat.requestPermissions(CameraScanner.this, neededPermissions, 101);

            // The camera is not started here; onRequestPermissionsResult starts it once the user
            // answers.
            res = false;

        }

        if (res) {

            // The hint, about-text and logo setup below runs only on this path, not after a grant
            // in onRequestPermissionsResult.
            initCamera(HelperClass.getKey());
            aboutLayout = this.findViewById(HelperClass.getResourceIdByName("id", "LinearLayoutAbout"));
            hintText = this.findViewById(HelperClass.getResourceIdByName("id", "txtHint"));
            aboutUsText = this.findViewById(HelperClass.getResourceIdByName("id", "txtAboutUS"));

            if (HelperClass.isPersian()) {
                hintText.setText(HelperClass.getResourceIdByName("string", "scan_textFA"));
                aboutUsText.setText(HelperClass.getResourceIdByName("string", "AboutUSFA"));

            } else {
                hintText.setText(HelperClass.getResourceIdByName("string", "scan_textEN"));
                aboutUsText.setText(HelperClass.getResourceIdByName("string", "AboutUSEN"));
            }

            logoGImage = this.findViewById(HelperClass.getResourceIdByName("id", "imgLogoG"));
            logoPImage = this.findViewById(HelperClass.getResourceIdByName("id", "imgLogoP"));

            // With logos shown, Persian displays imgLogoG and other languages display imgLogoP.
            // The other logo keeps its layout visibility.
            if (!(HelperClass.getShowLogo())) {
                aboutLayout.setVisibility(View.INVISIBLE);
            } else {
                aboutLayout.setVisibility(View.VISIBLE);
                if (HelperClass.isPersian()) {
                    logoGImage.setVisibility(View.VISIBLE);
                } else {
                    logoPImage.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // After release, the default handling finishes the activity, and the release in
            // onDestroy then does nothing.
            releaseCamera();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    @Override
    public void onReadOCR(String cardNumber, String expDate) {

        // The camera is released first so no more frames arrive while finishing. The caller must
        // check for result code 2 and the extras pCardNumber and pDate.
        releaseCamera();
        Intent intent = new Intent();
        intent.putExtra("pCardNumber", cardNumber);
        intent.putExtra("pDate", expDate);
        this.setResult(2, intent);
        finish();

    }

    private boolean hasCameraPermission() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        listPermissionsNeeded.clear();
        if (!(isPermissionGranted(Manifest.permission.CAMERA))) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }

        if (listPermissionsNeeded.size() > 0) {
            return false;
        } else {
            return true;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("Permission", "Callback made");

        switch (requestCode) {
            case 101:

                permissionsGranted = hasCameraPermission();

                break;
            default:
                break;

        }

        // This is checked for every request code, not only 101. Camera granted leads to
        // initCamera; otherwise the activity finishes.
        permissionsGranted = hasCameraPermission();
        if (permissionsGranted) {
            initCamera(HelperClass.getKey());

        } else {
            finish();
        }
    }

    /**
     * Receives each raw preview frame. It passes the heights of upperView and focusView and the
     * global mode to the scanner; an IOException is only printed.
     */
    Camera.PreviewCallback previewFrameCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            long getFPS_Start = System.currentTimeMillis();

            try {
                creditCardScanner.onPreviewFrame(data, camera, upperView.getHeight(), focusView.getHeight(), HelperClass.getGlobalMode());

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Does nothing on devices without a flash. Otherwise it switches between torch and off,
     * whatever the permission request returns.
     */
    public void onclick_flash(View v) {

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {


            requestPermission(Manifest.permission.FLASHLIGHT, 500);

            Camera.Parameters p = camera.getParameters();

            if (flashOn) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                flashOn = false;
            } else {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                flashOn = true;
            }

            camera.setParameters(p);
        }
    }

    public void onclick_website(View v) {
        String webSite;

        // The language code is lower-cased, so "FA" and "fa" both choose the Persian site. The URL
        // opens through an ACTION_VIEW intent.
        if (HelperClass.getLanguage().toLowerCase().compareTo("fa") == 0) {
            webSite = "http://vendor-fa.example/";
        } else {
            webSite = "http://vendor.example/";
        }

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webSite));
        startActivity(browserIntent);


    }
}
