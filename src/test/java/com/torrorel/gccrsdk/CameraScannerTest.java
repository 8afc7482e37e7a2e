/*
 * Drives the CameraScanner activity under Robolectric with the shadow camera. It covers full scans
 * fed by CameraFrames, the camera permission flow and the flash toggle. It also checks the
 * language-dependent texts, logos and website, camera release on back and on destroy, a camera
 * that fails to open, and the permission helpers. Each test builds its own activity, and
 * hostSettings resets the static HelperClass settings so one test's language or mode cannot leak
 * into the next.
 */
package com.torrorel.gccrsdk;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraScannerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void hostSettings() {
        HelperClass.setLanguage("en");
        HelperClass.setShowLogo(true);
        HelperClass.setGlobalMode(0);
    }

    private CameraScanner start() {
        // The permission is granted before the activity is built, so the activity opens the camera
        // during setup.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(CameraScanner.class).setup().get();
    }

    private View view(CameraScanner scanner, String id) {
        // Ids are looked up by name through the app's R class rather than by constant.
        return scanner.findViewById(HelperClass.getResourceIdByName("id", id));
    }

    @Test
    public void scanSkipsAFailedNumberThenReturnsTheValidOne() throws Exception {
        CameraScanner scanner = start();
        Camera camera = CameraFrames.camera(scanner);

        // This number differs from the valid one below only in its last digit, which breaks the
        // Luhn check. The scan therefore keeps going and sets no result.
        CameraFrames.deliver(camera, CameraFrames.cardFrame(scanner, CameraFrames.digits("6037991234567894")));
        assertFalse(scanner.isFinishing());
        assertNull(shadowOf(scanner).getResultIntent());

        CameraFrames.deliver(camera, CameraFrames.cardFrame(scanner, CameraFrames.digits("6037991234567893")));
        assertTrue(scanner.isFinishing());
        // The result carries code 2, the number grouped 4-4-4-4 and an empty date, since no date
        // was drawn. The camera is released on finishing.
        assertEquals(2, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("6037 9912 3456 7893", result.getStringExtra("pCardNumber"));
        assertEquals("", result.getStringExtra("pDate"));
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void secondPassAcceptsAnyLuhnValidCard() throws Exception {
        // The mode is set before the activity is built, as a host app would do. Mode 1 lets
        // through a 15-digit number that mode 0 refuses.
        HelperClass.setGlobalMode(1);
        CameraScanner scanner = start();
        Camera camera = CameraFrames.camera(scanner);

        CameraFrames.deliver(camera, CameraFrames.cardFrame(scanner, CameraFrames.digits("371449635398431")));
        // Fifteen digits are grouped 4-6-5.
        assertEquals("3714 496353 98431", shadowOf(scanner).getResultIntent().getStringExtra("pCardNumber"));
    }

    @Test
    public void cameraPermissionRefusedFinishesAndGrantedStartsThePreview() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // Built without the permission, the activity asks for CAMERA alone, with request code 101.
        CameraScanner refused = Robolectric.buildActivity(CameraScanner.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(refused).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        // A refusal finishes the screen.
        refused.onRequestPermissionsResult(101, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());

        // This activity is built while the permission is still refused, then the permission is
        // granted before its answer arrives. The grant opens the camera and starts the preview.
        CameraScanner granted = Robolectric.buildActivity(CameraScanner.class).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        granted.onRequestPermissionsResult(101, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(granted.isFinishing());
        assertTrue(shadowOf(CameraFrames.camera(granted)).isPreviewing());
    }

    @Test
    public void flashButtonTurnsTheTorchOnThenOff() throws Exception {
        // The device must report a flash for the button to act.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // A normal permission: a device grants it when the app is installed.
        shadowOf(app).grantPermissions(Manifest.permission.FLASHLIGHT);
        CameraScanner scanner = start();
        Camera camera = CameraFrames.camera(scanner);
        // The flash button is the first child of lowerView.
        View flash = ((ViewGroup) scanner.lowerView).getChildAt(0);

        // Each click flips the flash between torch and off.
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void websiteFollowsTheLanguage() {
        CameraScanner english = start();
        // The about row opens the vendor site, whose address depends on the language.
        view(english, "LinearLayoutAbout").performClick();
        assertEquals("http://vendor.example/", shadowOf(english).getNextStartedActivity().getDataString());

        // Upper-case FA still counts as Persian.
        HelperClass.setLanguage("FA");
        CameraScanner persian = start();
        view(persian, "LinearLayoutAbout").performClick();
        assertEquals("http://vendor-fa.example/", shadowOf(persian).getNextStartedActivity().getDataString());
    }

    @Test
    public void backKeyOrDestroyReleasesTheCamera() throws Exception {
        CameraScanner scanner = start();
        Camera camera = CameraFrames.camera(scanner);
        // The back key alone releases the camera.
        scanner.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(camera).isReleased());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<CameraScanner> left = Robolectric.buildActivity(CameraScanner.class).setup();
        camera = CameraFrames.camera(left.get());
        // Tearing an activity down through pause, stop and destroy also releases its camera.
        left.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    /** A camera held by another app: Camera.open throws. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void busyCameraFinishesTheScreen() {
        // A camera that cannot be opened finishes the screen during setup.
        assertTrue(start().isFinishing());
    }

    @Test
    public void persianScreenShowsTheFaTextsAndTheGLogo() {
        HelperClass.setLanguage("fa");
        CameraScanner scanner = start();
        // Persian swaps in the FA strings and shows the G logo in place of the P logo.
        assertEquals(app.getString(HelperClass.getResourceIdByName("string", "scan_textFA")),
                ((TextView) view(scanner, "txtHint")).getText().toString());
        assertEquals(app.getString(HelperClass.getResourceIdByName("string", "AboutUSFA")),
                ((TextView) view(scanner, "txtAboutUS")).getText().toString());
        assertEquals(View.VISIBLE, view(scanner, "imgLogoG").getVisibility());
        assertEquals(View.GONE, view(scanner, "imgLogoP").getVisibility());

        HelperClass.setShowLogo(false);
        // Turning the logo off hides the about row as INVISIBLE, so the row keeps its space in the
        // layout.
        assertEquals(View.INVISIBLE, view(start(), "LinearLayoutAbout").getVisibility());
    }

    @Test
    public void englishScreenShowsThePLogo() {
        CameraScanner scanner = start();
        assertEquals(app.getString(HelperClass.getResourceIdByName("string", "scan_textEN")),
                ((TextView) view(scanner, "txtHint")).getText().toString());
        assertEquals(View.GONE, view(scanner, "imgLogoG").getVisibility());
        assertEquals(View.VISIBLE, view(scanner, "imgLogoP").getVisibility());
    }

    @Test
    public void permissionHelpersAskOnlyForWhatIsMissing() {
        CameraScanner scanner = start();
        // Camera is already granted, so the helper returns true and asks for nothing.
        assertTrue(scanner.checkPermissionCamera());
        assertNull(shadowOf(scanner).getLastRequestedPermission());

        // Audio is not granted, so the helper returns false and asks with request code 9029.
        assertFalse(scanner.checkPermissionAudio());
        assertEquals(9029, shadowOf(scanner).getLastRequestedPermission().requestCode);

        // Fine location is asked for only once coarse location is held.
        assertFalse(scanner.checkPermissionLocation());
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(scanner).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The helper still returns false with coarse location held, and now asks for fine
        // location.
        assertFalse(scanner.checkPermissionLocation());
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(scanner).getLastRequestedPermission().requestedPermissions);
    }
}
