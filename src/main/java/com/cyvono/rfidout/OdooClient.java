/*
 * Talks to an Odoo server over JSON-RPC at the base URL plus "/jsonrpc". call wraps a service,
 * method and args in a 2.0 envelope with an increasing id and posts it. It throws OdooException on
 * HTTP errors or an "error" member and otherwise returns "result". login authenticates through the
 * common service and stores the uid. execute logs in first when the uid is still 0, then calls
 * execute_kw with db, uid and key; searchRead and read build on execute. cond and domain assemble
 * the nested arrays Odoo expects as search filters.
 */
package com.cyvono.rfidout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OdooClient {

    public static final class OdooException extends Exception {
        public OdooException(String m) { super(m); }
    }

    private final String url, db, login, key;
    /**
     * A uid of 0 means not yet authenticated. reqId gives each request its own JSON-RPC id.
     */
    private int uid = 0, reqId = 1;

    public OdooClient(String url, String db, String login, String key) {
        String u = url.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        this.url = u; this.db = db.trim(); this.login = login.trim(); this.key = key.trim();
    }

    /** JSON-RPC crudo. Devuelve la clave "result" o lanza OdooException con el mensaje de Odoo. */
    private synchronized Object call(String service, String method, JSONArray args) throws Exception {
        JSONObject params = new JSONObject();
        params.put("service", service); params.put("method", method); params.put("args", args);
        JSONObject payload = new JSONObject();
        payload.put("jsonrpc", "2.0"); payload.put("method", "call");
        payload.put("params", params); payload.put("id", reqId++);

        HttpURLConnection c = (HttpURLConnection) new URL(url + "/jsonrpc").openConnection();
        // A connect longer than 15 s or a read longer than 60 s throws an I/O exception straight
        // out of call.
        c.setConnectTimeout(15000); c.setReadTimeout(60000);
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");

        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        OutputStream os = c.getOutputStream(); os.write(body); os.close();

        int code = c.getResponseCode();
        // For status 400 or above the error stream is read instead, and it may be null, which the
        // loop and close guard against.
        InputStream in = (code >= 400) ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while (in != null && (n = in.read(buf)) > 0) bo.write(buf, 0, n);
        if (in != null) in.close();
        c.disconnect();
        String text = bo.toString("UTF-8");

        // En error de HTTP la respuesta no se interpreta como JSON.
        if (code >= 400) throw new OdooException("HTTP " + code + " de Odoo");
        JSONObject res = new JSONObject(text);
        if (res.has("error")) {
            JSONObject err = res.getJSONObject("error");
            String msg = err.optString("message", "Error de Odoo");
            JSONObject data = err.optJSONObject("data");
            // The message inside "data" is preferred over the top-level message when both exist.
            if (data != null && data.has("message")) msg = data.getString("message");
            throw new OdooException(msg);
        }
        // opt gives null when the response has no "result" key.
        return res.opt("result");
    }

    /** Autentica y guarda el uid. Lanza OdooException si no se obtiene un uid positivo. */
    public int login() throws Exception {
        Object r = call("common", "authenticate",
                new JSONArray().put(db).put(login).put(key).put(new JSONObject()));
        // Any result that is not a positive Integer, such as a false from bad credentials, counts
        // as a failed login.
        if (r instanceof Integer && ((Integer) r) > 0) {
            uid = (Integer) r;
            return uid;
        }
        throw new OdooException("Usuario o API key incorrectos (o base de datos equivocada)");
    }

    /** Llama a execute_kw sobre el modelo indicado; autentica antes si hace falta. */
    public Object execute(String model, String method, JSONArray args, JSONObject kwargs) throws Exception {
        // A failed login throws here, so execute_kw is never sent with a uid of 0.
        if (uid == 0) login();
        JSONArray a = new JSONArray().put(db).put(uid).put(key).put(model).put(method).put(args);
        // A null kwargs is replaced by an empty object, so the call always passes both args and
        // kwargs.
        a.put(kwargs != null ? kwargs : new JSONObject());
        return call("object", "execute_kw", a);
    }

    public JSONArray searchRead(String model, JSONArray domain, String[] fields, String order, int limit) throws Exception {
        JSONObject kw = new JSONObject();
        JSONArray f = new JSONArray();
        for (String s : fields) f.put(s);
        kw.put("fields", f);
        if (order != null) kw.put("order", order);
        // A limit of zero or less leaves the key out, so the server returns every matching record.
        if (limit > 0) kw.put("limit", limit);
        // The domain is wrapped as the single positional argument. The cast throws
        // ClassCastException if the result is not an array.
        return (JSONArray) execute(model, "search_read", new JSONArray().put(domain), kw);
    }

    public JSONArray read(String model, JSONArray ids, String[] fields) throws Exception {
        JSONArray f = new JSONArray();
        for (String s : fields) f.put(s);
        return (JSONArray) execute(model, "read", new JSONArray().put(ids), new JSONObject().put("fields", f));
    }

    // ── Constructores de dominio ───────────────────────────────────────────────
    public static JSONArray cond(String field, String op, Object value) {
        // For example, cond("name", "=", "x") gives ["name","=","x"], and domain places several of
        // these side by side in one array.
        return new JSONArray().put(field).put(op).put(value);
    }
    public static JSONArray domain(JSONArray... cond) {
        JSONArray d = new JSONArray(); for (JSONArray c : cond) d.put(c); return d;
    }
}
