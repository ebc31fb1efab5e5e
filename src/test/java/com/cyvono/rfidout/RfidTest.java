package com.cyvono.rfidout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

public class RfidTest {

    private final Rfid rfid = new Rfid();

    /**
     * Runs after each test, closing the reader and clearing both properties so a power cap or tag
     * file never carries into the next test.
     */
    @After public void limpiar() {
        rfid.cerrar();
        System.clearProperty("uhf.maxPower");
        System.clearProperty("uhf.tags");
    }

    @Test public void abrirTries33ThenFallsBackTo30() {
        assertTrue(rfid.abrir());
        assertEquals("RFID listo · 33 dBm · FCC", rfid.estado());
        rfid.cerrar();
        assertEquals("cerrado", rfid.estado());
        assertFalse(rfid.conectado());
        System.setProperty("uhf.maxPower", "30");
        assertTrue(rfid.abrir());
        assertEquals("RFID listo · 30 dBm · FCC", rfid.estado());
    }

    @Test public void abrirFailsWhenNoPowerIsAccepted() {
        // 20 is below 30 as well, so the lower power is refused too.
        System.setProperty("uhf.maxPower", "20");
        assertFalse(rfid.abrir());
        assertEquals("no se pudo configurar la potencia (MT_CMD_FAILED_ERR)", rfid.estado());
        assertFalse(rfid.conectado());
    }

    @Test public void tagsOfTheFileReachTheListenerAsHexUntilParar() throws Exception {
        File tags = File.createTempFile("tags", ".txt");
        tags.deleteOnExit();
        String a = Etiquetas.propia(1, 1), b = Etiquetas.propia(2, 1);
        // The first EPC is written lowercase and a blank line separates the two; the listener must
        // still get both exactly as propia returned them, in file order.
        Files.write(tags.toPath(), Arrays.asList(a.toLowerCase(), "", b));
        System.setProperty("uhf.tags", tags.getPath());
        List<String> leidos = new CopyOnWriteArrayList<>();
        rfid.abrir();
        rfid.empezar((epc, rssi) -> leidos.add(epc));
        assertTrue(rfid.leyendo());
        // Waits at most 200 passes of 10 ms, about two seconds, for two tags.
        for (int i = 0; i < 200 && leidos.size() < 2; i++) Thread.sleep(10);
        rfid.parar();
        assertFalse(rfid.leyendo());
        assertEquals(Arrays.asList(a, b), leidos.subList(0, 2));
        // After parar the count must hold steady for 100 ms, proving no more listener calls
        // arrive.
        int n = leidos.size();
        Thread.sleep(100);
        assertEquals(n, leidos.size());
    }
}
