/*
 * Builds a one-screen form in code where the user enters Odoo connection settings and an order
 * name. It loads that order's moves and products from Odoo into a Conteo, counts units against it
 * with RFID reads or barcode scans, and then confirms the order back in Odoo. Every network call
 * runs on a background thread through enOdoo. Each result is posted to the UI thread, which
 * replaces the client, picking id, order name and Conteo together. The RFID reader opens in
 * onCreate and closes in onDestroy. Settings are saved on each pause and restored on create.
 */
package com.cyvono.rfidout;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Pantalla principal: datos de Odoo, la orden a cargar, el estado del módulo RFID,
 * el conteo contra la orden y la confirmación en Odoo.
 */
public class MainActivity extends Activity {

    /**
     * Preference keys, in the same index order as the odoo fields, the hint array in onCreate and
     * the value array in cargar. Index 3 is the API key, which onCreate masks. Reordering this
     * array would mismatch those arrays.
     */
    private static final String[] CLAVES = {"url", "db", "usuario", "apikey"};

    private final Rfid rfid = new Rfid();
    private SharedPreferences prefs;
    private final EditText[] odoo = new EditText[CLAVES.length];
    private EditText orden;
    private Button botonRfid;
    private TextView estado, lineas, motivo;

    private OdooClient cliente;
    /**
     * Read by the UI thread and by callbacks that capture it. It is replaced as a whole after each
     * successful load, so readers see either the old count or the new one and never a half-built
     * one.
     */
    private volatile Conteo conteo;
    private int pickingId;
    private String nombreOrden;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = getSharedPreferences("odoo", MODE_PRIVATE);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        String[] pistas = {"URL de Odoo", "Base de datos", "Usuario", "API key"};
        for (int i = 0; i < CLAVES.length; i++) {
            odoo[i] = campo(col, pistas[i]);
            odoo[i].setText(prefs.getString(CLAVES[i], ""));
        }
        // Masks the field for CLAVES[3], the API key.
        odoo[3].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        orden = campo(col, "Orden (ej. WH/OUT/00012)");
        boton(col, "Cargar orden").setOnClickListener(v -> cargar());
        estado = texto(col);
        botonRfid = boton(col, "Leer RFID");
        botonRfid.setOnClickListener(v -> alternarRfid());
        boton(col, "Código de barras").setOnClickListener(v -> escanear());
        boton(col, "Reiniciar").setOnClickListener(v -> {
            if (conteo != null) { conteo.reiniciar(); mostrar(); }
        });
        boton(col, "Confirmar en Odoo").setOnClickListener(v -> confirmar());
        motivo = texto(col);
        lineas = texto(col);
        ScrollView sv = new ScrollView(this);
        sv.addView(col);
        setContentView(sv);

        // The reader is opened once per activity, and its status text appears at once so the user
        // knows whether RFID is usable before loading.
        rfid.abrir();
        estado.setText(rfid.estado());
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences.Editor e = prefs.edit();
        // Saves on every pause, not only after a successful load, so typed settings survive a
        // restart even when loading failed.
        for (int i = 0; i < CLAVES.length; i++) e.putString(CLAVES[i], odoo[i].getText().toString());
        e.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        rfid.cerrar();
    }

    private EditText campo(LinearLayout col, String pista) {
        EditText e = new EditText(this);
        e.setHint(pista);
        e.setSingleLine();
        col.addView(e);
        return e;
    }

    private Button boton(LinearLayout col, String rotulo) {
        Button b = new Button(this);
        b.setText(rotulo);
        col.addView(b);
        return b;
    }

    private TextView texto(LinearLayout col) {
        TextView t = new TextView(this);
        t.setTextSize(16f);
        col.addView(t);
        return t;
    }

    // ── carga de la orden ────────────────────────────────────────────────────
    private void cargar() {
        final String[] v = new String[CLAVES.length];
        for (int i = 0; i < v.length; i++) v[i] = odoo[i].getText().toString().trim();
        final String nombre = orden.getText().toString().trim();
        // Trimming first means whitespace-only values count as empty. This check runs before any
        // thread or network call starts.
        if (v[0].isEmpty() || v[1].isEmpty() || v[2].isEmpty() || v[3].isEmpty() || nombre.isEmpty()) {
            motivo.setText("Completá URL, base, usuario, API key y la orden");
            return;
        }
        motivo.setText("Cargando " + nombre + "…");
        enOdoo(() -> {
            // A fresh client is built for each load and published only in the UI-thread block
            // below. If the load fails, the previous order, client and count stay in place.
            OdooClient c = new OdooClient(v[0], v[1], v[2], v[3]);
            // Limit 1: when several pickings share the name, only the first match is used.
            JSONArray p = c.searchRead("stock.picking",
                    OdooClient.domain(OdooClient.cond("name", "=", nombre)),
                    new String[]{"id", "name", "picking_type_code"}, null, 1);
            if (p.length() == 0) { avisar("No existe la orden " + nombre + " en Odoo"); return; }
            JSONObject picking = p.getJSONObject(0);
            int id = picking.getInt("id");
            // Moves are sorted by id. Their order decides how Conteo.repartir later spreads a
            // line's count, with earlier moves capped and the last taking the rest.
            JSONArray moves = c.searchRead("stock.move",
                    OdooClient.domain(OdooClient.cond("picking_id", "=", id)),
                    new String[]{"id", "product_id", "product_uom_qty", "quantity"}, "id", 0);
            JSONArray ids = new JSONArray();
            for (int i = 0; i < moves.length(); i++)
                ids.put(moves.getJSONObject(i).getJSONArray("product_id").getInt(0));
            JSONArray prods = c.read("product.product", ids,
                    new String[]{"default_code", "name", "barcode", "tracking"});
            // Indexing by id lets each move find its product whatever order read returns them in.
            Map<Integer, JSONObject> porId = new HashMap<>();
            for (int i = 0; i < prods.length(); i++)
                porId.put(prods.getJSONObject(i).getInt("id"), prods.getJSONObject(i));
            Conteo nuevo = new Conteo();
            for (int i = 0; i < moves.length(); i++) {
                JSONObject m = moves.getJSONObject(i);
                int pid = m.getJSONArray("product_id").getInt(0);
                JSONObject prod = porId.get(pid);
                // Moves of the same product accumulate into one line keyed by product id. In
                // ConteoTest, two moves with 2 and 1 units make one line expecting 3. The last two
                // arguments are the demanded quantity and the quantity already on the move, which
                // Conteo keeps as the reserved amount.
                nuevo.agregarMovimiento(m.getInt("id"), pid, cadena(prod, "default_code"),
                        cadena(prod, "name"), cadena(prod, "barcode"),
                        m.getDouble("product_uom_qty"), m.getDouble("quantity"));
                String tracking = cadena(prod, "tracking");
                // A non-string tracking value, such as false, leaves the line's default unchanged.
                if (tracking != null) nuevo.linea(pid).tracking = tracking;
            }
            // optString gives "" when the code is missing, so any picking that is not "incoming"
            // is treated as a dispatch.
            nuevo.recepcion = "incoming".equals(picking.optString("picking_type_code"));
            runOnUiThread(() -> {
                // All four fields are set together on the UI thread, so confirmar always sends the
                // client, id and name that match the count on screen.
                cliente = c; pickingId = id; nombreOrden = picking.optString("name", nombre);
                conteo = nuevo;
                mostrar();
            });
        });
    }

    /** Odoo manda false en los campos vacíos. */
    private static String cadena(JSONObject o, String k) {
        // opt returns null for a missing key, so both a missing field and a false value come back
        // as null.
        Object v = o.opt(k);
        return v instanceof String ? (String) v : null;
    }

    /**
     * Posts to the UI thread because it is called from the worker thread in enOdoo.
     */
    private void avisar(String texto) { runOnUiThread(() -> motivo.setText(texto)); }

    private interface Tarea { void correr() throws Exception; }

    /** Corre la tarea fuera del hilo de la UI (Android no deja usar la red ahí) y muestra sus errores. */
    private void enOdoo(Tarea t) {
        new Thread(() -> {
            try {
                t.correr();
            } catch (OdooClient.OdooException e) {
                avisar(e.getMessage());
            } catch (Exception e) {
                avisar("No se pudo hablar con Odoo: " + e.getMessage());
            }
        }).start();
    }

    // ── conteo ───────────────────────────────────────────────────────────────
    private void alternarRfid() {
        // The same button both starts and stops reading. The label tells the user which action
        // comes next.
        if (rfid.leyendo()) {
            rfid.parar();
            botonRfid.setText("Leer RFID");
            return;
        }
        // Reading counts into the order that was loaded when it started. A later load does not
        // redirect these callbacks.
        final Conteo c = conteo;
        if (c == null) { motivo.setText("Primero cargá una orden"); return; }
        // The callback runs off the UI thread, on the reader's thread as the comment in mostrar
        // notes, so redraws are posted with runOnUiThread.
        rfid.empezar((epc, rssi) -> {
            // Las relecturas no cambian nada: no se redibuja por ellas.
            if (c.leerEpc(epc) != Conteo.Res.REPETIDO) runOnUiThread(this::mostrar);
        });
        // When empezar did not start reading, the reader's status becomes the reason shown to the
        // user.
        if (rfid.leyendo()) botonRfid.setText("Parar RFID");
        else motivo.setText(rfid.estado());
    }

    private void escanear() {
        final Conteo c = conteo;
        if (c == null) { motivo.setText("Primero cargá una orden"); return; }
        // The listener is a static field that ScanActivity reads. It is set before that activity
        // starts and returns the message to show for each code. It calls mostrar, which touches
        // views, so it must run on the UI thread. Example: a third scan of a line expecting 3
        // returns "✔ REM-01: 3 de 3".
        ScanActivity.listener = codigo -> {
            Conteo.Res r = c.leerCodigo(codigo);
            mostrar();
            if (r == Conteo.Res.INVALIDO) return "✖ " + codigo + ": no es un EAN-13 válido";
            if (r == Conteo.Res.SOBRANTE) return "✖ " + codigo + " no está en la orden: sacalo";
            // Reached for every result except INVALIDO and SOBRANTE, so the code belongs to a line
            // of the order.
            Conteo.Linea l = c.lineaPorEan(codigo);
            return "✔ " + l.sku + ": " + l.contado() + " de " + Conteo.fmt(l.esperado);
        };
        startActivity(new Intent(this, ScanActivity.class));
    }

    private void mostrar() {
        Conteo c = conteo;
        if (c == null) return;
        StringBuilder s = new StringBuilder(nombreOrden + (c.recepcion ? " (recepción)" : "") + "\n");
        String m;
        // Locks the count so lines, leftovers, foreign tags and the validation reason all come
        // from one consistent snapshot.
        synchronized (c) {  // el hilo del RFID suma lecturas mientras tanto
            for (Conteo.Linea l : c.lineas()) {
                s.append(l.sku).append(" ").append(l.nombre).append(": ")
                        .append(l.contado()).append(" de ").append(Conteo.fmt(l.esperado)).append('\n');
            }
            for (Map.Entry<String, Set<String>> e : c.sobrantes.entrySet())
                s.append("Sobrante ").append(e.getKey()).append(": ").append(e.getValue().size()).append(" u.\n");
            if (!c.ajenos.isEmpty()) s.append("Etiquetas ajenas: ").append(c.ajenos.size()).append('\n');
            m = c.motivoNoValidar();
        }
        lineas.setText(s.toString());
        // A null reason means motivoNoValidar found nothing blocking the order.
        motivo.setText(m != null ? m : "✔ Lista para confirmar");
    }

    // ── confirmación ─────────────────────────────────────────────────────────
    private void confirmar() {
        final Conteo c = conteo;
        if (c == null) { motivo.setText("Primero cargá una orden"); return; }
        // The same rule as the on-screen reason is checked again, so a stale "ready" text cannot
        // push an order that is not ready.
        String m = c.motivoNoValidar();
        if (m != null) { motivo.setText(m); return; }
        // These are copied on the UI thread before the worker starts, so a load that finishes
        // meanwhile cannot change which picking is written.
        final OdooClient cl = cliente;
        final int id = pickingId;
        final String nombre = nombreOrden;
        motivo.setText("Confirmando " + nombre + "…");
        enOdoo(() -> {
            for (Conteo.Linea l : c.lineas()) {
                // Splits the line's count across its moves in moveIds order. With moves of 2 and 1
                // units, 4 counted gives {2, 2} and 1 counted gives {1, 0}. Each share is written
                // to the move at the same index.
                double[] q = Conteo.repartir(l);
                for (int i = 0; i < q.length; i++) {
                    cl.execute("stock.move", "write", new JSONArray()
                            .put(new JSONArray().put(l.moveIds.get(i)))
                            .put(new JSONObject().put("quantity", q[i])), null);
                }
            }
            // Validation is sent only after every move write has returned. If a write throws, the
            // picking is not validated and the error is shown, but earlier writes stay in Odoo.
            cl.execute("stock.picking", "button_validate",
                    new JSONArray().put(new JSONArray().put(id)), null);
            avisar("✔ " + nombre + " confirmada en Odoo");
        });
    }
}
