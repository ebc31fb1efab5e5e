/*
 * Unit tests for Conteo, run against an order built before each test. Two moves of one product
 * merge into a line expecting 3, and one lot-tracked move gives a line expecting 1. EPCs come from
 * the Etiquetas helpers, which build own-prefix tags for an item and serial or tags with any other
 * prefix. The tests cover how reads are classified, barcode counting and removal, clearing,
 * validation reasons for dispatch, reception, inventory and load modes, the split across moves,
 * and the differences against the order.
 */
package com.cyvono.rfidout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class ConteoTest {

    /**
     * EpcTest and the reads below show propia(1, n), propia(2, n) and propia(3, n) landing on
     * these three codes in order. CAMPERA is not in the order, so it always ends up as a leftover.
     */
    static final String REMERA = "2000000000015", PANTALON = "2000000000022", CAMPERA = "2000000000039";
    private Conteo c;

    /** Remera: moves 11 (2 u.) and 12 (1 u.); Pantalón: move 13 (1 u.), tracked by lot. */
    @Before public void orden() {
        c = new Conteo();
        c.agregarMovimiento(11, 1, "REM-01", "Remera", REMERA, 2, 2);
        c.agregarMovimiento(12, 1, "REM-01", "Remera", REMERA, 1, 1);
        c.agregarMovimiento(13, 2, "PAN-01", "Pantalón", PANTALON, 1, 1);
        // Product 2 is lot-tracked. hayLotes depends on this.
        c.linea(2).tracking = "lot";
    }

    /**
     * An EPC is counted once across the whole order, whatever it was classified as. The lowercase
     * and uppercase forms are the same tag. Own tags of products outside the order are SOBRANTE,
     * grouped under their EAN. Foreign or undecodable tags are AJENO. Empty and null reads are
     * INVALIDO and are not stored.
     */
    @Test public void leerEpcClassifiesEachEpcOnceInTheWholeOrder() {
        String remera = Etiquetas.propia(1, 1), campera = Etiquetas.propia(3, 1);
        String ajena = Etiquetas.sgtin(7791234, 56789, 1);
        assertEquals(Conteo.Res.NUEVO, c.leerEpc(remera.toLowerCase()));
        assertEquals(Conteo.Res.REPETIDO, c.leerEpc(remera));
        assertEquals(Conteo.Res.SOBRANTE, c.leerEpc(campera));
        assertEquals(Conteo.Res.SOBRANTE, c.leerEpc(Etiquetas.propia(3, 2)));
        assertEquals(Conteo.Res.REPETIDO, c.leerEpc(campera));
        assertEquals(Conteo.Res.AJENO, c.leerEpc(ajena));
        // A hex string too short to decode counts as foreign, not invalid.
        assertEquals(Conteo.Res.AJENO, c.leerEpc("E2801160600002"));
        assertEquals(Conteo.Res.REPETIDO, c.leerEpc(ajena));
        assertEquals(Conteo.Res.INVALIDO, c.leerEpc(""));
        assertEquals(Conteo.Res.INVALIDO, c.leerEpc(null));
        assertEquals(1, c.linea(1).contado());
        assertEquals(Collections.singleton(CAMPERA), c.sobrantes.keySet());
        // Two distinct serials of the missing product make 2 leftover units.
        assertEquals(2, c.totalSobrante());
        assertEquals(2, c.ajenos.size());
    }

    /**
     * Barcodes carry no serial, so every scan of the same valid code adds a unit, unlike EPCs.
     * Surrounding spaces are trimmed and a wrong check digit is INVALIDO. restarCodigo takes back
     * one barcode unit of a product and returns false once none are left or the product is
     * unknown.
     */
    @Test public void leerCodigoCountsValidEan13sAndRestarCodigoTakesThemBack() {
        assertEquals(Conteo.Res.NUEVO, c.leerCodigo(" " + REMERA + " "));
        assertEquals(Conteo.Res.NUEVO, c.leerCodigo(REMERA));
        assertEquals(Conteo.Res.SOBRANTE, c.leerCodigo(CAMPERA));
        assertEquals(Conteo.Res.SOBRANTE, c.leerCodigo(CAMPERA));
        assertEquals(Conteo.Res.INVALIDO, c.leerCodigo("2000000000016"));
        assertEquals(Conteo.Res.INVALIDO, c.leerCodigo(null));
        assertEquals(2, c.linea(1).contado());
        assertEquals(2, c.sobrantes.get(CAMPERA).size());
        assertTrue(c.restarCodigo(1));
        assertTrue(c.restarCodigo(1));
        assertFalse(c.restarCodigo(1));
        assertFalse(c.restarCodigo(99));
        c.leerEpc(Etiquetas.propia(2, 1));
        // Units credited by EPC cannot be removed through restarCodigo.
        assertFalse("EPC reads are not barcode units", c.restarCodigo(2));
    }

    /**
     * borrarSobrante drops the leftover entry but keeps the EPC as seen, so reading it again is
     * REPETIDO. reiniciar also forgets the seen EPCs, so the same tags count again.
     */
    @Test public void borrarSobranteKeepsTheEpcReadAndReiniciarForgetsAll() {
        String campera = Etiquetas.propia(3, 1), remera = Etiquetas.propia(1, 1);
        c.leerEpc(campera);
        c.leerEpc(remera);
        c.leerCodigo(PANTALON);
        c.borrarSobrante(CAMPERA);
        assertTrue(c.sobrantes.isEmpty());
        assertEquals(Conteo.Res.REPETIDO, c.leerEpc(campera));
        c.reiniciar();
        assertEquals(0, c.totalContado());
        assertEquals(Conteo.Res.NUEVO, c.leerEpc(remera));
        assertEquals(Conteo.Res.SOBRANTE, c.leerEpc(campera));
    }

    /**
     * Checks run in this order: an empty order, then leftovers (here 1 EPC plus 1 barcode gives
     * 2), then a line whose reserved amount is below its demand, then a count that differs from
     * the demand. With a reserve of 2 and a count of 0, the reserve reason wins.
     */
    @Test public void motivoNoValidarChecksInOrder() {
        assertEquals("La orden no tiene productos", new Conteo().motivoNoValidar());
        c.leerEpc(Etiquetas.propia(3, 1));
        c.leerCodigo(CAMPERA);
        assertEquals("Hay 2 u. que NO están en la orden: sacalas y tocá Reiniciar", c.motivoNoValidar());
        c.borrarSobrante(CAMPERA);
        assertEquals("REM-01: contadas 0 de 3", c.motivoNoValidar());
        c.linea(1).reservado = 2;
        assertEquals("REM-01: el PICK dejó 2 de 3 (revisar en Odoo)", c.motivoNoValidar());
        c.linea(1).reservado = 3;
        for (int i = 1; i <= 4; i++) c.leerEpc(Etiquetas.propia(1, i));
        assertEquals("REM-01: contadas 4 de 3", c.motivoNoValidar());
        c.reiniciar();
        for (int i = 1; i <= 3; i++) c.leerEpc(Etiquetas.propia(1, i));
        c.leerCodigo(PANTALON);
        // 3 Remera EPCs plus 1 Pantalón barcode match the order exactly, so nothing blocks
        // validation.
        assertNull(c.motivoNoValidar());
    }

    /**
     * A reception needs at least one unit and accepts fewer than ordered while ignoring the
     * reserve. It rejects more than ordered: 1 barcode plus 4 EPCs gives 5 against 3. A counted
     * serial-tracked line blocks validation, but a leftover is reported ahead of it.
     */
    @Test public void motivoNoValidarForAReception() {
        c.recepcion = true;
        c.linea(1).reservado = 0;
        assertEquals("Todavía no se leyó nada", c.motivoNoValidar());
        c.leerCodigo(REMERA);
        assertNull("a reception takes less than ordered and ignores the reserved", c.motivoNoValidar());
        for (int i = 1; i <= 4; i++) c.leerEpc(Etiquetas.propia(1, i));
        assertEquals("REM-01: llegaron 5 y se pidieron 3 (corregir la compra en Odoo)", c.motivoNoValidar());
        c.reiniciar();
        c.agregarMovimiento(14, 3, "CAM-01", "Campera", CAMPERA, 1, 0);
        c.linea(3).tracking = "serial";
        c.leerCodigo(CAMPERA);
        assertEquals("CAM-01: tiene número de serie; recibirlo desde Odoo", c.motivoNoValidar());
        c.leerCodigo("2000000000046");
        assertEquals("Hay 1 u. que NO están en la orden: sacalas y tocá Reiniciar", c.motivoNoValidar());
    }

    /**
     * In load mode and inventory mode, counts are not compared with the order. A load still needs
     * something read, and a leftover does not block it.
     */
    @Test public void motivoNoValidarForInventarioAndCarga() {
        Conteo vacio = new Conteo();
        vacio.carga = true;
        assertEquals("Todavía no se leyó nada", vacio.motivoNoValidar());
        vacio.leerCodigo(CAMPERA);
        assertNull(vacio.motivoNoValidar());
        c.inventario = true;
        c.leerCodigo(REMERA);
        assertNull(c.motivoNoValidar());
    }

    /**
     * Earlier moves are capped at their demanded quantity and the last move takes the rest: 4
     * gives {2, 2} and 1 gives {1, 0}. A line added without a move id has no moves to split over,
     * yet keeps its expected quantity.
     */
    @Test public void repartirCapsEarlierMovesAndGivesTheRestToTheLast() {
        Conteo.Linea l = c.linea(1);
        for (int i = 0; i < 4; i++) c.leerCodigo(REMERA);
        assertArrayEquals(new double[]{2, 2}, Conteo.repartir(l), 0);
        c.reiniciar();
        c.leerCodigo(REMERA);
        assertArrayEquals(new double[]{1, 0}, Conteo.repartir(l), 0);
        Conteo sinMoves = new Conteo();
        sinMoves.agregarMovimiento(5, "X", "X", null, 2, 2);
        assertEquals(0, Conteo.repartir(sinMoves.linea(5)).length);
        assertEquals(2, sinMoves.linea(5).esperado, 0);
    }

    /**
     * esParcial holds while any line is short, and is false on an empty order. After 5 Remeras
     * against 3 and 1 leftover, the surplus is 3 and the shortfall is 1 (Pantalón).
     * diferenciaInventario returns those same two numbers for true and false.
     */
    @Test public void differencesAgainstTheOrder() {
        assertFalse(new Conteo().esParcial());
        assertTrue(c.esParcial());
        for (int i = 0; i < 5; i++) c.leerCodigo(REMERA);
        c.leerCodigo(CAMPERA);
        assertTrue("Pantalón is still short", c.esParcial());
        assertEquals(3, c.unidadesDeMas());          // 2 over on Remera + 1 leftover
        assertEquals(1, c.unidadesFaltantes());
        assertEquals(3, c.diferenciaInventario(true));
        assertEquals(1, c.diferenciaInventario(false));
        c.leerCodigo(PANTALON);
        assertFalse(c.esParcial());
        assertEquals(0, c.unidadesFaltantes());
    }

    @Test public void hayLotesOnlyWhenALotLineWasCounted() {
        c.leerCodigo(REMERA);
        assertFalse(c.hayLotes());
        c.leerEpc(Etiquetas.propia(2, 1));
        assertTrue(c.hayLotes());
    }

    /**
     * The result lists only EPCs credited to order lines that are not in epcsEsperados. It stays
     * empty while that set is empty, and a leftover tag is never listed.
     */
    @Test public void epcsNoDespachadosListsCreditedEpcsThatWereNotExpected() {
        String esperado = Etiquetas.propia(1, 1), otro = Etiquetas.propia(1, 2);
        c.leerEpc(esperado);
        c.leerEpc(otro);
        c.leerEpc(Etiquetas.propia(3, 1));
        assertTrue(c.epcsNoDespachados().isEmpty());
        c.epcsEsperados.add(esperado);
        assertEquals(Arrays.asList(otro), c.epcsNoDespachados());
    }
}
