/*
 * Robolectric tests that send PackageInstaller status broadcasts to InstallReceiver and check the
 * toast it shows or the activity it starts, for each kind of status.
 */
package com.cyvono.rfidout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void estado(int status, Intent extras) {
        // setClass turns the intent into an explicit broadcast to InstallReceiver. Idling the main
        // looper makes the receiver run before the caller asserts anything.
        app.sendBroadcast(extras.setClass(app, InstallReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * On failure the installer's message is appended after a colon when present. Without a message
     * only the base text is shown.
     */
    @Test public void successAndFailureAreToasted() {
        estado(PackageInstaller.STATUS_SUCCESS, new Intent());
        assertEquals("App actualizada", ShadowToast.getTextOfLatestToast());
        estado(PackageInstaller.STATUS_FAILURE,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_VERSION_DOWNGRADE"));
        assertEquals("No se instaló la actualización: INSTALL_FAILED_VERSION_DOWNGRADE", ShadowToast.getTextOfLatestToast());
        estado(PackageInstaller.STATUS_FAILURE_ABORTED, new Intent());
        assertEquals("No se instaló la actualización", ShadowToast.getTextOfLatestToast());
    }

    /**
     * For a pending user action, the receiver starts the intent carried in EXTRA_INTENT with
     * FLAG_ACTIVITY_NEW_TASK, which a start from a non-activity context needs. Without that extra,
     * nothing is started.
     */
    @Test public void pendingUserActionOpensTheInstallersConfirmation() {
        Intent confirmar = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        estado(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, confirmar));
        Intent abierto = shadowOf(app).getNextStartedActivity();
        assertEquals(confirmar.getAction(), abierto.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, abierto.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        estado(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
