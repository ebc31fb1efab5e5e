/*
 * Tests OdooClient against an OdooStub server. It covers the uid returned by login, the refusal of
 * a wrong key, Odoo faults and HTTP errors both turned into OdooException with a readable message,
 * searchRead with a domain, an ordering and a limit, plain read, and a write made through execute.
 */
package com.cyvono.rfidout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OdooClientTest {

    private static OdooStub odoo;

    @BeforeClass public static void arrancar() throws Exception { odoo = new OdooStub(); }

    @AfterClass public static void parar() { odoo.close(); }

    @Test public void loginReturnsTheUidAndAWrongKeyIsRefused() throws Exception {
        assertEquals(2, odoo.cliente("clave-demo").login());
        // A refused login raises OdooException whose message names user, key and database as the
        // possible causes.
        Exception e = assertThrows(OdooClient.OdooException.class, () -> odoo.cliente("otra").login());
        assertEquals("Usuario o API key incorrectos (o base de datos equivocada)", e.getMessage());
    }

    @Test public void odooErrorsAndHttpErrorsBecomeOdooException() {
        OdooClient c = odoo.cliente("clave-demo");
        Exception e = assertThrows(OdooClient.OdooException.class,
                () -> c.execute("res.partner", "search_read", new JSONArray().put(new JSONArray()), null));
        assertEquals("The method 'res.partner.search_read' does not exist", e.getMessage());
        // An extra path on the base URL gets a 404 from the server, which the client reports as an
        // OdooException.
        OdooClient sinRuta = new OdooClient(odoo.url + "/nada/", "demo", "admin", "clave-demo");
        e = assertThrows(OdooClient.OdooException.class, sinRuta::login);
        assertEquals("HTTP 404 de Odoo", e.getMessage());
    }

    @Test public void searchReadReadAndWrite() throws Exception {
        OdooClient c = odoo.cliente("clave-demo");
        // The two conditions filter together. "id desc" with limit 2 returns moves 3 then 2. Each
        // record holds the requested fields plus id, and the many2one comes back as [id, name].
        JSONArray moves = c.searchRead("stock.move",
                OdooClient.domain(OdooClient.cond("picking_id", "=", 1), OdooClient.cond("product_id", "in", new JSONArray().put(1).put(2))),
                new String[]{"product_id", "product_uom_qty"}, "id desc", 2);
        assertEquals("[{\"id\":3,\"product_id\":[2,\"Pantalón\"],\"product_uom_qty\":1},"
                + "{\"id\":2,\"product_id\":[1,\"Remera\"],\"product_uom_qty\":1}]", moves.toString());
        JSONArray prods = c.read("product.product", new JSONArray().put(3), new String[]{"barcode", "tracking"});
        assertEquals("[{\"id\":3,\"barcode\":\"2000000000039\",\"tracking\":\"serial\"}]", prods.toString());
        // The write returns true, and reading it back shows that fractional quantities such as 1.5
        // are kept.
        assertEquals(true, c.execute("stock.move", "write",
                new JSONArray().put(new JSONArray().put(4)).put(new JSONObject().put("quantity", 1.5)), null));
        JSONArray leido = c.read("stock.move", new JSONArray().put(4), new String[]{"quantity"});
        assertEquals(1.5, leido.getJSONObject(0).getDouble("quantity"), 0);
    }
}
