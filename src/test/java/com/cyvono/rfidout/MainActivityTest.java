/*
 * Drives MainActivity the way a user would under Robolectric. It finds widgets by walking the view
 * tree, presses buttons by their label and waits for background work to finish. One OdooStub
 * server serves the whole class. The RFID reader reads its tags from the file named by the
 * uhf.tags system property. Each test launches the activity through the manifest's launcher entry.
 * After each test, every opened activity is torn down, and the property and ScanActivity.listener
 * are cleared so nothing carries over.
 */
package com.cyvono.rfidout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app as a user runs it: from the manifest's launcher, against the Odoo and UHF stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static OdooStub odoo;
    /**
     * Controllers are kept so cerrar can run onPause, which saves settings, and onDestroy, which
     * closes the reader, on every activity the test opened.
     */
    private final List<ActivityController<MainActivity>> abiertas = new ArrayList<>();
    private MainActivity a;

    @BeforeClass public static void arrancar() throws Exception { odoo = new OdooStub(); }

    @AfterClass public static void parar() { odoo.close(); }

    @After public void cerrar() {
        for (ActivityController<MainActivity> c : abiertas) c.pause().stop().destroy();
        System.clearProperty("uhf.tags");
        ScanActivity.listener = null;
    }

    private void iniciar() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch resolves the launcher intent instead of naming the class, so the test also
        // checks that the manifest declares MainActivity as the launcher.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(main, 0);
        main.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
        assertEquals(MainActivity.class.getName(), ri.activityInfo.name);
        abiertas.add(Robolectric.buildActivity(MainActivity.class, main).setup());
        a = abiertas.get(abiertas.size() - 1).get();
    }

    /**
     * A breadth-first walk from the content view. Matching the exact class leaves out subclasses:
     * Button and EditText extend TextView, so the TextView list holds only estado, motivo and
     * lineas, in creation order.
     */
    private <T extends View> List<T> vistas(Class<T> tipo) {
        List<T> r = new ArrayList<>();
        List<View> pila = new ArrayList<>(Arrays.asList(a.findViewById(android.R.id.content)));
        for (int i = 0; i < pila.size(); i++) {
            View v = pila.get(i);
            if (v.getClass() == tipo) r.add(tipo.cast(v));
            if (v instanceof ViewGroup)
                for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) pila.add(((ViewGroup) v).getChildAt(j));
        }
        return r;
    }

    private void tocar(String rotulo) {
        for (Button b : vistas(Button.class)) if (b.getText().toString().equals(rotulo)) { b.performClick(); return; }
        throw new AssertionError("no button " + rotulo);
    }

    /**
     * These indexes follow the order in which onCreate adds the three text views.
     */
    private String estado() { return vistas(TextView.class).get(0).getText().toString(); }
    private String motivo() { return vistas(TextView.class).get(1).getText().toString(); }
    private String lineas() { return vistas(TextView.class).get(2).getText().toString(); }

    private void cargar(String... campos) {
        List<EditText> e = vistas(EditText.class);
        // Fields are filled in on-screen order: URL, database, user, API key, order. Passing fewer
        // values leaves the remaining fields as they were.
        for (int i = 0; i < campos.length; i++) e.get(i).setText(campos[i]);
        tocar("Cargar orden");
        // Loading runs on a background thread, so the test waits until the status no longer starts
        // with the loading text.
        esperar(() -> !motivo().startsWith("Cargando"));
    }

    private static void esperar(BooleanSupplier listo) {
        // Polls up to 1000 times at 10 ms, about 10 seconds in total, and idles the main looper so
        // runOnUiThread posts run. On timeout it returns without failing, and the next assertion
        // reports the problem.
        for (int i = 0; i < 1000 && !listo.getAsBoolean(); i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static JSONObject registro(String model, int id, String... campos) throws Exception {
        // Records are read back through a separate client to check what confirmar wrote.
        return odoo.cliente("clave-demo").read(model, new JSONArray().put(id), campos).getJSONObject(0);
    }

    @Test public void loadCountByRfidAndBarcodeThenConfirm() throws Exception {
        File tags = File.createTempFile("tags", ".txt");
        tags.deleteOnExit();
        // Four tags: two Remera, one Pantalón and one foreign. After reading, Remera shows 2 of 3,
        // Pantalón 1 of 1, and there is 1 foreign tag.
        Files.write(tags.toPath(), Arrays.asList(Etiquetas.propia(1, 1), Etiquetas.propia(1, 2),
                Etiquetas.propia(2, 1), Etiquetas.sgtin(7791234, 56789, 1)));
        System.setProperty("uhf.tags", tags.getPath());
        iniciar();
        assertEquals("RFID listo · 33 dBm · FCC", estado());
        cargar(odoo.url, "demo", "admin", "clave-demo", "WH/OUT/00001");
        assertEquals("WH/OUT/00001\nREM-01 Remera: 0 de 3\nPAN-01 Pantalón: 0 de 1\n", lineas());

        tocar("Leer RFID");
        esperar(() -> lineas().contains("Etiquetas ajenas: 1") && lineas().contains("Remera: 2"));
        tocar("Parar RFID");
        assertEquals("WH/OUT/00001\nREM-01 Remera: 2 de 3\nPAN-01 Pantalón: 1 de 1\nEtiquetas ajenas: 1\n", lineas());
        assertEquals("REM-01: contadas 2 de 3", motivo());
        tocar("Confirmar en Odoo");
        // Confirming while a line is short keeps the reason and starts no request.
        assertEquals("REM-01: contadas 2 de 3", motivo());

        tocar("Código de barras");
        assertEquals(ScanActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("✖ 12345: no es un EAN-13 válido", ScanActivity.listener.onCodigo("12345"));
        // A third Remera added by barcode completes the order, and the status changes to ready.
        assertEquals("✔ REM-01: 3 de 3", ScanActivity.listener.onCodigo("2000000000015"));
        assertEquals("✔ Lista para confirmar", motivo());

        tocar("Confirmar en Odoo");
        esperar(() -> motivo().contains("confirmada"));
        assertEquals("✔ WH/OUT/00001 confirmada en Odoo", motivo());
        assertEquals("done", registro("stock.picking", 1, "state").getString("state"));
        // The two Remera moves get 2 and 1, following the split over their demands.
        assertEquals(2, registro("stock.move", 1, "quantity").getDouble("quantity"), 0);
        assertEquals(1, registro("stock.move", 2, "quantity").getDouble("quantity"), 0);
        assertEquals("done", registro("stock.move", 3, "state").getString("state"));
    }

    /**
     * An empty API key is rejected before any network call. A wrong key shows the Odoo message
     * without a prefix, and an unknown order gets its own message. The settings survive a destroy
     * and a relaunch because onPause saved them.
     */
    @Test public void loadErrorsAreShownAndSettingsAreKeptBetweenStarts() {
        iniciar();
        cargar(odoo.url, "demo", "admin", "", "WH/OUT/00001");
        assertEquals("Completá URL, base, usuario, API key y la orden", motivo());
        cargar(odoo.url, "demo", "admin", "otra");
        assertEquals("Usuario o API key incorrectos (o base de datos equivocada)", motivo());
        cargar(odoo.url, "demo", "admin", "clave-demo", "WH/OUT/99999");
        assertEquals("No existe la orden WH/OUT/99999 en Odoo", motivo());
        abiertas.remove(0).pause().stop().destroy();
        iniciar();
        List<EditText> e = vistas(EditText.class);
        assertEquals(odoo.url, e.get(0).getText().toString());
        assertEquals("clave-demo", e.get(3).getText().toString());
    }

    /**
     * A reception with a counted serial-tracked line is blocked. After Reiniciar, 2 Remera
     * barcodes are enough to confirm. Move 5 gets 2 and move 4 gets 0, since every move is written
     * with its own share, even a zero one.
     */
    @Test public void aReceptionTakesFewerUnitsAndEachMoveGetsItsCount() throws Exception {
        iniciar();
        cargar(odoo.url, "demo", "admin", "clave-demo", "WH/IN/00001");
        assertTrue(lineas().startsWith("WH/IN/00001 (recepción)\nCAM-01 Campera: 0 de 2\n"));
        assertEquals("Todavía no se leyó nada", motivo());
        tocar("Código de barras");
        ScanActivity.listener.onCodigo("2000000000039");
        assertEquals("CAM-01: tiene número de serie; recibirlo desde Odoo", motivo());
        tocar("Reiniciar");
        ScanActivity.listener.onCodigo("2000000000015");
        ScanActivity.listener.onCodigo("2000000000015");
        tocar("Confirmar en Odoo");
        esperar(() -> motivo().contains("confirmada"));
        assertEquals(2, registro("stock.move", 5, "quantity").getDouble("quantity"), 0);
        assertEquals(0, registro("stock.move", 4, "quantity").getDouble("quantity"), 0);
        assertEquals("done", registro("stock.picking", 2, "state").getString("state"));
    }
}
