/*
 * Launches the Python script as a child process, blocks until it prints its first line, and takes
 * the server URL from that line; each client it hands out targets that URL, and close destroys the
 * process.
 */
package com.cyvono.rfidout;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Test helper: the Odoo stand-in of stubs/odoo, started on a free loopback port. */
final class OdooStub implements AutoCloseable {
    final Process proceso;
    final String url;

    OdooStub() throws Exception {
        proceso = new ProcessBuilder("python3", "stubs/odoo/odoo_stub.py", "0").redirectErrorStream(true).start();
        String linea = new BufferedReader(new InputStreamReader(proceso.getInputStream())).readLine();
        if (linea == null) throw new IllegalStateException("the Odoo stand-in did not start");
        url = linea.substring(linea.indexOf("http://"));
    }

    OdooClient cliente(String key) { return new OdooClient(url, "demo", "admin", key); }

    @Override public void close() { proceso.destroy(); }
}
