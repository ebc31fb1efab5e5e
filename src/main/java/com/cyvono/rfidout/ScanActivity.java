package com.cyvono.rfidout;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Escaneo CONTINUO de etiquetas de código de barras (ZXing).
 *
 *  - abre la cámara trasera y queda escaneando en bucle,
 *  - cada código detectado se entrega al listener estático, que devuelve
 *    el texto a mostrar en pantalla,
 *  - un pitido por lectura y una línea roja de apuntado en el centro.
 *
 * Toca «TERMINAR» (barra verde abajo) para cerrar. Los formatos aceptados
 * se definen en onCreate().
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface Listener { String onCodigo(String s); } // devuelve el texto a mostrar
    /**
     * The listener is static and is set from outside before launch. It is called on the UI thread.
     * When it is null, the raw code is shown.
     */
    static Listener listener;

    private static final int PEDIR_CAMARA = 7;
    private static final long PAUSA_MS = 1200; // anti-relectura del mismo código

    private SurfaceHolder holder;
    private boolean superficieLista = false;
    private Camera cam;
    private int ancho, alto;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private Handler worker;
    private HandlerThread hilo;
    private volatile boolean decodificando = false;

    private final MultiFormatReader reader = new MultiFormatReader();
    private ToneGenerator tono;
    private TextView msg, contador;

    private String ultimo = null; // último código entregado (anti-duplicado)
    private long ultimoMs = 0;    // momento del último frame con el código visible
    private long ultimoAceptado = 0; // momento en que se aceptó (entregó) el último
    // Para contar VARIAS etiquetas IGUALES hay que SACAR la cámara de la
    // etiqueta y volver a apuntarla. Mientras el celular esté fijo ahí
    // adelante, el código sigue "visible" y NO se re-lee (no infla el conteo).
    private boolean huboHueco = true;
    private int leidos = 0;

    // En modo AUTO la cámara enfoca solo cuando se le pide: se pide al abrir y de nuevo
    // 2 s después de cada enfoque, mientras siga abierta la misma cámara.
    private final Runnable enfocar = new Runnable() {
        @Override public void run() {
            try { cam.autoFocus((ok, c) -> { if (c == cam) ui.postDelayed(this, 2000); }); } catch (Exception ignorar) {}
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // QUÉ formatos escanear. TRY_HARDER hace una búsqueda más exhaustiva.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        List<BarcodeFormat> fmts = Arrays.asList(
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                BarcodeFormat.UPC_A, BarcodeFormat.CODE_128
        );
        hints.put(DecodeHintType.POSSIBLE_FORMATS, fmts);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);

        // If the tone generator cannot be created, tono stays null and scanning continues
        // silently.
        try { tono = new ToneGenerator(AudioManager.STREAM_MUSIC, 90); } catch (Throwable ignorar) {}

        // Fondo oscuro, visor grande, barra verde abajo
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        SurfaceView sv = new SurfaceView(this);
        root.addView(sv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Línea de apuntado (en el centro del visor)
        View linea = new View(this);
        linea.setBackgroundColor(Color.argb(140, 255, 0, 0));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.CENTER);
        lp.leftMargin = dp(24); lp.rightMargin = dp(24);
        root.addView(linea, lp);

        // Franja superior con la instrucción + contador
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setBackgroundColor(Color.argb(190, 0, 0, 0));
        top.setPadding(dp(16), dp(16), dp(16), dp(16));
        msg = new TextView(this);
        msg.setTextColor(Color.WHITE); msg.setTextSize(20f);
        msg.setTypeface(null, Typeface.BOLD);
        msg.setText("Apuntá a la etiqueta (código horizontal, sobre la línea roja)");
        top.addView(msg);
        contador = new TextView(this);
        contador.setTextColor(Color.LTGRAY); contador.setTextSize(14f);
        contador.setText("Para la siguiente unidad del mismo artículo: sacá la cámara de la etiqueta y volvé a apuntar.");
        top.addView(contador);
        root.addView(top, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // Barra verde de «TERMINAR»
        Button terminar = new Button(this);
        terminar.setText("✔ TERMINAR");
        terminar.setTextSize(18f);
        terminar.setTextColor(Color.WHITE);
        terminar.setBackgroundColor(Color.rgb(46, 125, 50));
        terminar.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(64), Gravity.BOTTOM);
        blp.setMargins(dp(16), dp(16), dp(16), dp(24));
        root.addView(terminar, blp);

        setContentView(root);

        holder = sv.getHolder();
        holder.addCallback(this);
    }

    // ── ciclo de vida ──────────────────────────────────────────────────────
    @Override
    protected void onResume() {
        super.onResume();
        // A new decode thread is created on every resume, because onPause quits it.
        hilo = new HandlerThread("decodificar");
        hilo.start();
        worker = new Handler(hilo.getLooper());

        if (checkSelfPermission(android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, PEDIR_CAMARA);
        } else if (superficieLista) {
            abrirCamara();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is closed before the thread quits, so no new frames are posted to a dead
        // worker.
        cerrarCamara();
        if (hilo != null) { hilo.quitSafely(); hilo = null; worker = null; }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tono != null) tono.release();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        if (req != PEDIR_CAMARA) return;
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
            // If the surface does not exist yet, surfaceCreated opens the camera once it appears.
            if (superficieLista) abrirCamara();
        } else {
            msg.setText("Sin permiso de cámara. Activalo en Ajustes › Apps › App Ejemplo › Permisos.");
        }
    }

    // ── SurfaceHolder.Callback ───────────────────────────────────────────────
    @Override public void surfaceCreated(SurfaceHolder h) {
        superficieLista = true;
        if (checkSelfPermission(android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) abrirCamara();
    }
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int he) {}
    @Override public void surfaceDestroyed(SurfaceHolder h) {
        superficieLista = false;
        cerrarCamara();
    }

    // ── cámara ─────────────────────────────────────────────────────────────
    private void abrirCamara() {
        if (cam != null) return;
        try {
            // Trasera (atrás) y orientación
            int id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { id = i; break; }
            }
            // If no back camera exists, id stays 0. Refilling info here makes its orientation
            // belong to the camera actually opened.
            Camera.getCameraInfo(id, info);
            cam = Camera.open(id);

            // Resolución no enorme (suficiente para ZXing, menos CPU)
            Camera.Parameters p = cam.getParameters();
            Camera.Size mejor = null;
            for (Camera.Size s : p.getSupportedPreviewSizes()) {
                // The largest preview size up to 1920x1080 pixels is chosen. If none qualifies,
                // the camera's default is kept.
                if (s.width * s.height <= 2_073_600 /* ~2MP */ &&
                        (mejor == null || s.width * s.height > mejor.width * mejor.height)) mejor = s;
            }
            if (mejor != null) p.setPreviewSize(mejor.width, mejor.height);
            List<String> foc = p.getSupportedFocusModes();
            if (foc != null && foc.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            else if (foc != null && foc.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            cam.setParameters(p);

            // The size is read back from the camera, because the decode buffer dimensions must
            // match what it really delivers.
            Camera.Size real = cam.getParameters().getPreviewSize();
            ancho = real.width; alto = real.height;

            // Only the on-screen preview is rotated, and frames keep the sensor orientation. That
            // is why decodificar also tries a 90° turn.
            cam.setDisplayOrientation(info.orientation); // preview vertical (solo visual)
            cam.setPreviewDisplay(holder);
            cam.setPreviewCallback(this);
            cam.startPreview();
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(p.getFocusMode())) enfocar.run();
        } catch (Exception e) {
            msg.setText("No se pudo abrir la cámara: " + e.getMessage());
            cerrarCamara();
        }
    }

    private void cerrarCamara() {
        if (cam == null) return;
        ui.removeCallbacks(enfocar);
        try { cam.setPreviewCallback(null); cam.stopPreview(); } catch (Exception ignorar) {}
        try { cam.release(); } catch (Exception ignorar) {}
        cam = null;
    }

    // ── frames → ZXing ───────────────────────────────────────────────────────
    @Override
    public void onPreviewFrame(byte[] data, Camera c) {
        // Only one frame is decoded at a time, and frames arriving meanwhile are dropped. The flag
        // is volatile because it is set here and cleared on the worker thread.
        if (decodificando || worker == null) return;
        decodificando = true;
        // The size is copied now so the queued decode uses the size that matched this frame, even
        // if the camera is reopened later.
        final int w = ancho, h = alto;
        worker.post(() -> {
            String codigo = decodificar(data, w, h);
            decodificando = false;
            if (codigo == null) {
                // Se fue la etiqueta de cuadro (abrió el hueco). Si el código
                // estuvo visible y después se ausentó, al próximo ya es otra
                // unidad → relectura permitida.
                if (ultimo != null && System.currentTimeMillis() - ultimoMs > 400) huboHueco = true;
                return;
            }
            long ahora = System.currentTimeMillis();
            boolean mismo = codigo.equals(ultimo);
            // Es la MISMA etiqueta que ya está en pantalla (la cámara sigue
            // fija ahí, sin hueco para sacarla) → NO contar de nuevo. Solo se
            // re-lee después de sacar/volver a apuntar + esperar la pausa.
            if (mismo && (!huboHueco || ahora - ultimoAceptado <= PAUSA_MS)) {
                // Refreshing ultimoMs on every suppressed frame makes the 400 ms gap count from
                // the last sighting, not from acceptance.
                ultimoMs = ahora; // sigue visible: NO es una apertura
                return;
            }
            ultimo = codigo; ultimoMs = ahora; ultimoAceptado = ahora;
            huboHueco = false;
            ui.post(() -> entregar(codigo));
        });
    }

    private void entregar(String codigo) {
        // Every delivered code counts, including ones the listener marks with "✖".
        leidos++;
        String texto = listener != null ? listener.onCodigo(codigo) : codigo;
        // A listener reply starting with "✖" gets the long error tone and red text. A null reply
        // shows the raw code with the normal tone.
        boolean error = texto != null && texto.startsWith("✖");
        if (tono != null) {
            try { tono.startTone(error ? ToneGenerator.TONE_SUP_ERROR : ToneGenerator.TONE_PROP_ACK,
                    error ? 400 : 120); } catch (Throwable ignorar) {}
        }
        msg.setText(texto != null ? texto : codigo);
        msg.setTextColor(error ? Color.rgb(255, 120, 120) : Color.rgb(140, 255, 140));
        contador.setText("Lecturas en esta tanda: " + leidos + "  ·  última: " + codigo);
    }

    /** Intenta decodificar tal cual y, si no, rotada 90°. */
    private String decodificar(byte[] data, int w, int h) {
        Result r = probar(data, w, h);
        if (r == null) { // rotada 90° (etiqueta vertical)
            // Only the first w*h bytes (the luminance plane) are rotated. Pixel (x,y) goes to row
            // x, column h-1-y, which is a clockwise turn. With w=4, h=2, pixel (0,0) lands at
            // index 1.
            byte[] rot = new byte[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    rot[x * h + (h - y - 1)] = data[y * w + x];
            // Width and height swap after the rotation.
            r = probar(rot, h, w);
        }
        return r == null ? null : r.getText();
    }

    private Result probar(byte[] data, int w, int h) {
        try {
            // This is a centred crop, in integer arithmetic. At 1920x1080 it is 1728x648, starting
            // at (96,216).
            int ew = w * 9 / 10, eh = h * 6 / 10; // recuadro central
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(
                    data, w, h, (w - ew) / 2, (h - eh) / 2, ew, eh, false);
            BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(src));
            return reader.decodeWithState(bmp);
        } catch (Exception e) {
            return null;
        } finally {
            // The reader keeps the hints set in onCreate between calls. Resetting clears
            // per-decode state so each frame starts fresh.
            reader.reset();
        }
    }

    /**
     * Converts dp to pixels, rounded. At density 2.0, dp(24) is 48 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
