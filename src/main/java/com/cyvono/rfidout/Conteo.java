package com.cyvono.rfidout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Conteo contra la orden: por cada producto cuánto se PIDIÓ (demand), cuánto
 * quedó RESERVADO en la línea (quantity) y cuáles EPCs se leyeron.
 * <p>EPC Cyvono → su producto; EPC no Cyvono → "ajenos"; EPC Cyvono de
 * otro producto → "sobrantes". Cada EPC cuenta una sola vez dentro de la orden.
 */
public final class Conteo {

    /** Línea de la orden para un producto */
    public static final class Linea {
        public final int productId;
        public final String sku;
        public final String nombre;
        public final String barcode;  // barcode del producto (null/vacío si no tiene)
        public double esperado;       // demand (qué se pidió)
        public double reservado;      // quantity de la línea
        // ids de stock.move de esta línea y la cantidad pedida en cada uno
        public final List<Integer> moveIds = new ArrayList<>();
        /**
         * Aligned by index with moveIds; both lists always grow together.
         */
        public final List<Double> moveQty  = new ArrayList<>();
        public final Set<String> epcs = new LinkedHashSet<>();
        /** unidades contadas por código de barras en vez de por EPC */
        public int porCodigo = 0;
        /** tipo de rastreo del producto: "none" | "lot" | "serial" */
        public String tracking = "none";

        public Linea(int productId, String sku, String nombre, String barcode) {
            this.productId = productId;
            this.sku = sku;
            this.nombre = nombre;
            this.barcode = barcode;
        }

        /**
         * Counts both EPC reads and units scanned by barcode.
         */
        public int contado() { return epcs.size() + porCodigo; }
    }

    public enum Res { NUEVO, REPETIDO, SOBRANTE, AJENO, INVALIDO }

    private final Map<Integer, Linea> porProducto = new LinkedHashMap<>();
    // barcode → línea, para resolver el EPC leído
    private final Map<String, Linea> porEan = new LinkedHashMap<>();
    // Sobrantes AGRUPADOS por código del producto: clave = ean13/barcode;
    // valor = EPCs (o ids "COD#n") únicos de ese producto.
    public final Map<String, Set<String>> sobrantes = new LinkedHashMap<>();
    // EPCs no Cyvono (no se cuentan como producto)
    public final Set<String> ajenos = new LinkedHashSet<>();
    // TODOS los EPC ya escaneados en la orden (únicos). Es lo que gobierna
    // "repetido": cada EPC cuenta UNA vez en TODA la orden, sea su producto propio,
    // sobrante o ajeno.
    private final Set<String> todosEpc = new LinkedHashSet<>();
    // códigos de barras sin EPC por código de producto (solo sobrantes) → "COD#n"
    private int codSeq = 0;

    /** true si la orden es una RECEPCIÓN de compras: valida sin exigir el reservado. */
    public boolean recepcion = false;

    /** true si la orden sale de un INVENTARIO de ubicación: cuenta lo que haya,
     *  sin exigir lo esperado. */
    public boolean inventario = false;

    /** true si la orden sale de una CARGA de stock: como el inventario, sin
     *  exigir lo esperado. */
    public boolean carga = false;

    // EPCs esperados en la orden; si está vacío no se comparan las lecturas.
    public final Set<String> epcsEsperados = new LinkedHashSet<>();

    public double sinCodigo = 0.0;

    /** Agrega una línea de la orden: las unidades PEDIDAS (demand), las RESERVADAS
     *  (quantity) y el stock.move (su id y su cantidad pedida, para repartir las lecturas).
     *  Si el producto repite línea, se ACUMULA. */
    public void agregarMovimiento(int moveId, int productId, String sku, String nombre,
                                  String barcode, double pedido, double reservado) {
        Linea l = porProducto.get(productId);
        if (l == null) {
            l = new Linea(productId, sku, nombre, barcode);
            porProducto.put(productId, l);
            // The barcode is registered only when the line is created; later calls for the same
            // product do not change porEan.
            if (barcode != null && !barcode.isEmpty()) porEan.put(barcode, l);
        }
        l.esperado += pedido;
        l.reservado += reservado;
        // Moves with id 0, which is what the overload without moveId passes, still add to demand
        // and reserved but take no part in repartir.
        if (moveId > 0) {
            l.moveIds.add(moveId);
            l.moveQty.add(pedido);
        }
    }

    /** Igual que agregarMovimiento pero sin registrar el move. */
    public void agregarMovimiento(int productId, String sku, String nombre, String barcode,
                                  double pedido, double reservado) {
        agregarMovimiento(0, productId, sku, nombre, barcode, pedido, reservado);
    }

    /**
     * ¿La orden quedó a medias? Hay al menos una línea con menos contado que lo pedido.
     */
    public synchronized boolean esParcial() {
        for (Linea l : porProducto.values()) {
            // The tolerance absorbs rounding in the double demand so that an exact count is not
            // reported as partial.
            if (l.contado() < l.esperado - 0.0001) return true;
        }
        return false;
    }

    /**
     * EPCs escaneados que NO están entre los esperados de la orden. Vacío si no se
     * pasaron esperados.
     */
    public synchronized List<String> epcsNoDespachados() {
        List<String> r = new ArrayList<>();
        if (epcsEsperados.isEmpty()) return r;
        // Only EPCs credited to lines are checked; sobrantes and ajenos never appear here.
        for (Linea l : porProducto.values()) {
            for (String e : l.epcs) {
                if (!epcsEsperados.contains(e)) r.add(e);
            }
        }
        return r;
    }

    /** Reparte lo contado de la línea entre sus moves: cada uno se cubre solo hasta
     *  su cantidad pedida y lo que sobra va al último. Devuelve la cantidad por move
     *  (alineado con l.moveIds). */
    public static double[] repartir(Linea l) {
        // With no registered moves this returns an empty array and nothing is assigned.
        int n = l.moveIds.size();
        double[] d = new double[n];
        double left = l.contado();
        for (int i = 0; i < n; i++) {
            boolean ultima = i == n - 1;
            // Earlier moves are capped at their own ordered quantity and the last one absorbs the
            // rest, including any excess. With moveQty [3, 2] and 7 counted the result is [3, 4];
            // with 2 counted it is [2, 0].
            double take = ultima ? left
                    : Math.min(left, l.moveQty.get(i));
            d[i] = Math.max(0, take);
            left -= d[i];
        }
        return d;
    }

    /** Unidades que se contaron DE MÁS: los sobrantes más lo contado sobre lo pedido. */
    public synchronized int unidadesDeMas() {
        int n = totalSobrante();
        for (Linea l : porProducto.values()) {
            // Sobrantes are added on top. With 5 ordered and 7 counted this line adds 2.
            if (l.contado() > l.esperado) n += (int) Math.round(l.contado() - l.esperado);
        }
        return n;
    }

    /** Unidades en que se contó DE MENOS respecto de lo pedido. */
    public synchronized int unidadesFaltantes() {
        int n = 0;
        for (Linea l : porProducto.values()) {
            if (l.contado() < l.esperado) n += (int) Math.round(l.esperado - l.contado());
        }
        return n;
    }

    /** Unidades a AJUSTAR en un inventario: con sobra=true las contadas de más
     *  (incluidos los sobrantes), con sobra=false las contadas de menos. */
    public synchronized int diferenciaInventario(boolean sobra) {
        int n = 0;
        for (Linea l : porProducto.values()) {
            // A positive d is excess and a negative d is shortage. With 5 ordered and 3 counted, d
            // = -2, which adds 2 only when sobra is false.
            int d = (int) Math.round(l.contado() - l.esperado);
            if (sobra ? d > 0 : d < 0) n += Math.abs(d);
        }
        if (sobra) n += totalSobrante();   // unidades que no están en la orden
        return n;
    }

    /** ¿Alguna línea con rastreo por lote tiene unidades contadas? */
    public synchronized boolean hayLotes() {
        for (Linea l : porProducto.values()) {
            if (l.contado() > 0 && "lot".equals(l.tracking)) return true;
        }
        return false;
    }

    public List<Linea> lineas() { return new ArrayList<>(porProducto.values()); }

    public Linea lineaDeEan(String ean) { return porEan.get(ean); }

    public Linea linea(int productId) { return porProducto.get(productId); }

    /** Registra un EPC leído. */
    public synchronized Res leerEpc(String epc) {
        if (epc == null || epc.isEmpty()) return Res.INVALIDO;
        // Case is normalized so "3a0f" and "3A0F" are the same EPC for the repeat check and in
        // every set.
        String e = epc.toUpperCase();
        if (todosEpc.contains(e)) return Res.REPETIDO;   // ya contado en la orden
        // The EPC is marked as read before it is classified, so a second read of an EPC that went
        // to ajenos or sobrantes also returns REPETIDO. Only reiniciar clears this set;
        // borrarSobrante does not, so rereading a discarded sobrante is still REPETIDO.
        todosEpc.add(e);
        Epc.Sgtin s = Epc.decode(e);
        if (!Epc.isCyvono(s)) { ajenos.add(e); return Res.AJENO; }
        Linea l = porEan.get(s.ean13);
        if (l == null) {
            Set<String> set = sobrantes.get(s.ean13);
            if (set == null) { set = new LinkedHashSet<>(); sobrantes.put(s.ean13, set); }
            set.add(e);                        // dedup por EPC dentro del grupo
            return Res.SOBRANTE;
        }
        l.epcs.add(e);
        return Res.NUEVO;
    }

    /** La línea cuyo barcode coincide exactamente, o null. */
    public synchronized Linea lineaPorEan(String codigo) {
        if (codigo == null) return null;
        // Unlike lineaDeEan, the code is trimmed before lookup.
        return porEan.get(codigo.trim());
    }

    /**
     * Suma 1 por CÓDIGO DE BARRAS: si el código coincide con una línea, la acredita a
     * esa línea. Si no, va a sobrantes agrupada por ese código. Lo que no es un EAN-13
     * válido se rechaza.
     */
    public synchronized Res leerCodigo(String codigo) {
        if (codigo == null) return Res.INVALIDO;
        String c = codigo.trim();
        // SOLO un EAN-13 válido se cuenta por código
        if (!Epc.isValidEan13(c)) return Res.INVALIDO;
        Linea l = porEan.get(c);
        if (l == null) {  // sobrante sin EPC: agrupo por código con id sintético único
            Set<String> set = sobrantes.get(c);
            if (set == null) { set = new LinkedHashSet<>(); sobrantes.put(c, set); }
            // Each barcode read gets a fresh "COD#n" id, so repeated scans of the same code add
            // units to the group instead of being deduplicated like EPCs.
            set.add("COD#" + (++codSeq));
            return Res.SOBRANTE;
        }
        l.porCodigo++;
        return Res.NUEVO;
    }

    /**
     * Descuenta una unidad contada por código en la línea del producto.
     * Devuelve false si no había ninguna para descontar.
     */
    public synchronized boolean restarCodigo(int productId) {
        Linea l = porProducto.get(productId);
        // Only barcode units can be taken back here; EPC reads are removed only by reiniciar.
        if (l == null || l.porCodigo <= 0) return false;
        l.porCodigo--;
        return true;
    }

    /** Descarta UN grupo de sobrantes (por su código de producto/ean). */
    public synchronized void borrarSobrante(String key) {
        sobrantes.remove(key);
    }

    public synchronized void reiniciar() {
        for (Linea l : porProducto.values()) { l.epcs.clear(); l.porCodigo = 0; }
        sobrantes.clear();
        ajenos.clear();
        // Clearing this set lets every EPC count again after a restart.
        todosEpc.clear();
        codSeq = 0;
    }

    /** Total de unidades pedidas. */
    public double totalEsperado() {
        double t = 0;
        for (Linea l : porProducto.values()) t += l.esperado;
        return t;
    }

    public int totalContado() {
        int t = 0;
        for (Linea l : porProducto.values()) t += l.contado();
        return t;
    }

    public int totalSobrante() {
        int t = 0;
        for (Set<String> e : sobrantes.values()) t += e.size();
        return t;
    }

    /**
     * Por QUÉ todavía no se puede confirmar, listo para el cartel (null = se
     * puede).
     */
    public synchronized String motivoNoValidar() {
        // inventario/carga: cuenta lo que haya; basta con haber leído algo
        if (inventario || carga) {
            // For inventory and load orders, an empty order or leftover sobrantes do not block;
            // only having read nothing does.
            return (totalContado() + totalSobrante() == 0) ? "Todavía no se leyó nada" : null;
        }
        // Order matters: an empty order is reported before sobrantes, and sobrantes block every
        // non-inventory order, including receptions.
        if (porProducto.isEmpty()) return "La orden no tiene productos";
        // Sobrantes (incluye códigos sin EPC): antes de confirmar hay que sacarlos
        if (!sobrantes.isEmpty()) {
            return "Hay " + totalSobrante() + " u. que NO están en la orden: "
                    + "sacalas y tocá Reiniciar";
        }
        // A reception accepts fewer units than ordered and ignores the reserved quantity; only
        // excess or counted serial-tracked units block it.
        if (recepcion) {
            if (totalContado() == 0) return "Todavía no se leyó nada";
            for (Linea l : porProducto.values()) {
                if (l.contado() > l.esperado + 0.0001) {
                    return l.sku + ": llegaron " + l.contado() + " y se pidieron "
                            + fmt(l.esperado) + " (corregir la compra en Odoo)";
                }
                if (l.contado() > 0 && "serial".equals(l.tracking)) {
                    return l.sku + ": tiene número de serie; recibirlo desde Odoo";
                }
            }
            return null;
        }
        // Lo reservado tiene que coincidir con lo pedido, y lo contado también.
        for (Linea l : porProducto.values()) {
            // Reserved is checked before counted, so a line with a short reservation shows that
            // message even when the count is also off.
            if (Math.abs(l.reservado - l.esperado) > 0.0001) {
                return l.sku + ": el PICK dejó " + fmt(l.reservado) + " de "
                        + fmt(l.esperado) + " (revisar en Odoo)";
            }
            if (Math.abs(l.contado() - l.esperado) > 0.0001) {
                return l.sku + ": contadas " + l.contado() + " de " + fmt(l.esperado);
            }
        }
        return null;
    }

    public synchronized List<String> epcsLeidos() {
        List<String> out = new ArrayList<>();
        for (Linea l : porProducto.values()) out.addAll(l.epcs);
        return out;
    }

    /** "6" no "6.0". */
    public static String fmt(double d) {
        // 6.0 is printed as "6", while 2.5 stays "2.5".
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }
}
