package com.cyvono.rfidout;

import com.handheld.uhfr.UHFRManager;
import com.uhf.api.cls.Reader;

import java.util.List;

/** Ciclo de vida del módulo UHF integrado y el hilo de inventario asíncrono. */
public final class Rfid {

    public interface Listener { void onEpc(String epcHex, int rssi); }

    private UHFRManager mgr;
    private Thread hilo;
    private volatile boolean leyendo = false;
    private String estado = "sin iniciar";

    public String estado() { return estado; }
    public boolean conectado() { return mgr != null; }
    public boolean leyendo() { return leyendo; }

    /** Abre el módulo y lo configura. Seguro de llamar dos veces. */
    public synchronized boolean abrir() {
        // Returns early if the module is already open, so repeated calls do not reopen it.
        if (mgr != null) return true;
        try {
            mgr = UHFRManager.getInstance();
        } catch (Throwable t) {
            mgr = null;
            estado = "módulo RFID no disponible (" + t.getClass().getSimpleName() + ")";
            return false;
        }
        if (mgr == null) { estado = "módulo RFID no disponible"; return false; }

        // Se prueba 33 dBm primero y se baja a 30 si el módulo rechaza la potencia.
        int usada = 33;
        Reader.READER_ERR err = mgr.setPower(usada, usada);
        // If 33 dBm is rejected, 30 dBm is tried; estado reports the power actually set.
        if (err != Reader.READER_ERR.MT_OK_ERR) {
            err = mgr.setPower(30, 30);
            usada = 30;
        }
        if (err != Reader.READER_ERR.MT_OK_ERR) {
            estado = "no se pudo configurar la potencia (" + err + ")";
            // On power failure the module is closed and mgr cleared, so the next abrir starts
            // over.
            try { mgr.close(); } catch (Throwable ignore) {}
            mgr = null;
            return false;
        }
        // Región FCC (Norteamérica).
        Reader.READER_ERR reg = mgr.setRegion(Reader.Region_Conf.RG_NA);
        estado = "RFID listo · " + usada + " dBm · FCC"
                + (reg == Reader.READER_ERR.MT_OK_ERR ? "" : " (región: " + reg + ")");
        return true;
    }

    /** Empieza el inventario asíncrono; cada EPC leído se entrega por el listener en el hilo lector. */
    public synchronized void empezar(final Listener oyente) {
        if (mgr == null || leyendo) return;
        // Set before the thread starts. Being volatile, the loop sees the false written by parar.
        leyendo = true;
        mgr.setGen2session(true);
        mgr.asyncStartReading();
        hilo = new Thread(new Runnable() {
            @Override public void run() {
                while (leyendo) {
                    List<Reader.TAGINFO> tags = null;
                    try { tags = mgr.tagInventoryRealTime(); } catch (Throwable t) {}
                    // A null list or an exception restarts async reading instead of ending the
                    // loop.
                    if (tags == null) {
                        // Si la lectura falla, se reinicia el inventario.
                        try { mgr.asyncStopReading(); mgr.asyncStartReading(); } catch (Throwable ignore) {}
                    } else {
                        for (Reader.TAGINFO t : tags)
                            if (t != null && t.EpcId != null && t.EpcId.length > 0)
                                oyente.onEpc(Epc.toHex(t.EpcId), t.RSSI);
                    }
                    // Pauses 20 ms between polls; an interrupt ends the thread.
                    try { Thread.sleep(20); } catch (InterruptedException e) { return; }
                }
            }
        }, "rfid-inventario");
        hilo.start();
    }

    public synchronized void parar() {
        if (!leyendo) return;
        leyendo = false;
        // Waits at most 800 ms for the loop to see leyendo false before stopping the async read.
        try { if (hilo != null) hilo.join(800); } catch (InterruptedException ignore) {}
        hilo = null;
        try { if (mgr != null) mgr.asyncStopReading(); } catch (Throwable ignore) {}
    }

    public synchronized void cerrar() {
        // Reading is stopped before the module is closed.
        parar();
        if (mgr != null) { try { mgr.close(); } catch (Throwable ignore) {} mgr = null; }
        estado = "cerrado";
    }
}
