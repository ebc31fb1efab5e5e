/*
 * Handles the status broadcast from a PackageInstaller session. When the user must confirm, it
 * launches the confirmation activity carried in EXTRA_INTENT. On success it shows a short toast.
 * Any other status shows a long toast with the installer's message when one is present.
 */
package com.cyvono.rfidout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/**
 * Recibe el resultado de la instalación de la actualización. Si hace falta la
 * confirmación del usuario, abre el instalador.
 */
public class InstallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // A missing status reads as -999, which matches neither known status and so lands in the
        // failure branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // The context here is a receiver rather than an activity, so Android requires
                // NEW_TASK to start an activity from it.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { ctx.startActivity(confirm); }
                catch (Exception e) {
                    Toast.makeText(ctx, "No se pudo abrir el instalador: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            Toast.makeText(ctx, "App actualizada", Toast.LENGTH_SHORT).show();
        } else {
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Toast.makeText(ctx, "No se instaló la actualización" + (msg != null ? ": " + msg : ""),
                    Toast.LENGTH_LONG).show();
        }
    }
}
