/*
 * Runs ScanActivity under Robolectric with a shadow rear camera, reaching into its view tree and
 * its private camera field to drive it. One test builds an EAN-13 preview frame with ZXing and
 * feeds it to the preview callback, then checks that the static listener gets the digits and that
 * its reply appears as the on-screen message. Another limits the camera to auto focus and checks a
 * focus request before and after a completed focus. A third delivers a denied camera permission
 * result and checks the message text.
 */
package com.cyvono.rfidout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    /**
     * Set in abrir; stays null if the activity was never built, which cerrar checks before tearing
     * it down.
     */
    private ActivityController<ScanActivity> ctl;

    /**
     * The listener is static, so it is reset here or a later test would still see this test's
     * lambda.
     */
    @After public void cerrar() {
        ScanActivity.listener = null;
        if (ctl != null) ctl.pause().stop().destroy();
    }

    /**
     * Registers camera 0 as back-facing before the activity is built, then calls surfaceCreated by
     * hand with the holder of the root's first child, the SurfaceView.
     */
    private ScanActivity abrir() {
        Camera.CameraInfo trasera = new Camera.CameraInfo();
        trasera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, trasera);
        ctl = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity a = ctl.get();
        SurfaceView visor = (SurfaceView) raiz(a).getChildAt(0);
        a.surfaceCreated(visor.getHolder());
        return a;
    }

    /**
     * Reads the private field cam by reflection to reach the Camera the activity opened.
     */
    private static Camera camara(ScanActivity a) throws Exception {
        Field f = ScanActivity.class.getDeclaredField("cam");
        f.setAccessible(true);
        return (Camera) f.get(a);
    }

    private static ViewGroup raiz(ScanActivity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Depends on layout order: the message is the first child of the root's third child, so
     * reordering those views breaks this lookup and raiz.
     */
    private static TextView mensaje(ScanActivity a) {
        return (TextView) ((ViewGroup) raiz(a).getChildAt(2)).getChildAt(0);
    }

    /** A luminance frame of the camera's preview size with the barcode in its middle. */
    private static byte[] cuadro(String ean, int w, int h) {
        // Asks for a barcode 70% of the width by 30% of the height; a 640x480 preview asks for
        // 448x144.
        BitMatrix m = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, w * 7 / 10, h * 3 / 10);
        // w*h*3/2 is the size of a YUV 4:2:0 frame; all bytes start white (255) and only the
        // luminance plane, the first w*h bytes, is drawn on.
        byte[] y = new byte[w * h * 3 / 2];
        Arrays.fill(y, (byte) 255);
        // Offsets that centre the matrix; each set module becomes a black (0) byte at row y0+j,
        // column x0+i.
        int x0 = (w - m.getWidth()) / 2, y0 = (h - m.getHeight()) / 2;
        for (int j = 0; j < m.getHeight(); j++)
            for (int i = 0; i < m.getWidth(); i++)
                if (m.get(i, j)) y[(y0 + j) * w + x0 + i] = 0;
        return y;
    }

    @Test public void aFrameWithAnEan13ReachesTheListenerAndItsReplyIsShown() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        StringBuilder leidos = new StringBuilder();
        // Records the code it gets; its return value is the text the screen is expected to show.
        ScanActivity.listener = codigo -> { leidos.append(codigo); return "✖ " + codigo + " no está en la orden"; };
        ScanActivity a = abrir();
        Camera cam = camara(a);
        Camera.Size size = cam.getParameters().getPreviewSize();
        shadowOf(cam).invokePreviewCallback(cuadro("2000000000039", size.width, size.height));
        // Waits up to about five seconds, idling the main looper each pass so posted work runs,
        // until the listener has been called.
        for (int i = 0; i < 500 && leidos.length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("2000000000039", leidos.toString());
        assertEquals("✖ 2000000000039 no está en la orden", mensaje(a).getText().toString());
    }

    @Test public void aCameraWithOnlyAutoFocusIsAskedToFocusAndAgainAfterEachFocus() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Opens camera 0 first only to restrict its focus modes to auto, then releases it so the
        // activity can open it; the test relies on the shadow keeping that setting.
        Camera previa = Camera.open(0);
        shadowOf(previa.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        previa.release();
        ScanActivity a = abrir();
        Camera cam = camara(a);
        assertTrue(shadowOf(cam).hasRequestedAutoFocus());
        // Reports a successful focus, then advances the main looper three seconds; the next
        // assertion expects focus to have been requested again.
        shadowOf(cam).invokeAutoFocusCallback(true, cam);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(cam).hasRequestedAutoFocus());
    }

    @Test public void withoutCameraPermissionTheScreenSaysSo() {
        // No permission is granted in this test; the denial is then delivered by hand with request
        // code 7.
        ScanActivity a = abrir();
        a.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(mensaje(a).getText().toString().startsWith("Sin permiso de cámara"));
    }
}
