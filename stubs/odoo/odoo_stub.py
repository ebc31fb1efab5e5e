"""Stand-in for an Odoo server (a server that can't be had here): JSON-RPC at /jsonrpc with the
services common (authenticate) and object (execute_kw) over the records of seed.json, kept in
memory. Only what the app calls: search_read, read and write on stock.picking, stock.move and
product.product, and button_validate on stock.picking.

Run: python3 stubs/odoo/odoo_stub.py [port]   (127.0.0.1, default port 8069; 0 takes a free one)
"""
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")
# many2one fields: model -> field -> related model
MANY2ONE = {"stock.move": {"picking_id": "stock.picking", "product_id": "product.product"}}


class OdooError(Exception):
    def __init__(self, message, name="odoo.exceptions.UserError"):
        super().__init__(message)
        self.name = name


class Odoo:
    def __init__(self, seed):
        self.db = seed["db"]
        self.users = seed["users"]
        self.records = {model: {r["id"]: dict(r) for r in rows} for model, rows in seed["records"].items()}
        self.lock = threading.Lock()

    def authenticate(self, db, login, key, _context=None):
        for u in self.users:
            if db == self.db and u["login"] == login and u["key"] == key:
                return u["id"]
        return False

    def execute_kw(self, db, uid, key, model, method, args, kwargs=None):
        if not any(db == self.db and u["id"] == uid and u["key"] == key for u in self.users):
            raise OdooError("Access Denied", "odoo.exceptions.AccessDenied")
        kwargs = kwargs or {}
        with self.lock:
            if model in self.records and method in ("search_read", "read", "write"):
                return getattr(self, method)(model, *args, **kwargs)
            if model == "stock.picking" and method == "button_validate":
                return self.button_validate(*args)
        raise OdooError("The method '%s.%s' does not exist" % (model, method), "builtins.AttributeError")

    def value(self, model, record, field):
        v = record.get(field, False)
        related = MANY2ONE.get(model, {}).get(field)
        if related and v:
            return [v, self.records[related][v]["name"]]
        return v

    def matches(self, record, domain):
        for field, op, value in domain:
            v = record.get(field, False)
            if op == "=":
                ok = v == value
            elif op == "in":
                ok = v in value
            else:
                raise OdooError("Invalid operator %r" % op, "builtins.ValueError")
            if not ok:
                return False
        return True

    def output(self, model, rows, fields):
        fields = fields or sorted({f for r in rows for f in r})
        return [dict({"id": r["id"]}, **{f: self.value(model, r, f) for f in fields}) for r in rows]

    def search_read(self, model, domain, fields=None, order=None, limit=None):
        rows = [r for r in self.records[model].values() if self.matches(r, domain)]
        for part in reversed((order or "id").split(",")):
            words = part.split()
            rows.sort(key=lambda r: r.get(words[0]), reverse=len(words) > 1 and words[1].lower() == "desc")
        return self.output(model, rows[:limit] if limit else rows, fields)

    def browse(self, model, ids):
        missing = [i for i in ids if i not in self.records[model]]
        if missing:
            raise OdooError("Record does not exist or has been deleted. (Record: %s(%s))" % (model, missing[0]),
                            "odoo.exceptions.MissingError")
        return [self.records[model][i] for i in ids]

    def read(self, model, ids, fields=None):
        return self.output(model, self.browse(model, ids), fields)

    def write(self, model, ids, values):
        for r in self.browse(model, ids):
            r.update(values)
        return True

    def button_validate(self, ids):
        for picking in self.browse("stock.picking", ids):
            picking["state"] = "done"
            for move in self.records["stock.move"].values():
                if move["picking_id"] == picking["id"]:
                    move["state"] = "done"
        return True


class Handler(BaseHTTPRequestHandler):
    odoo = None

    def do_POST(self):
        if self.path != "/jsonrpc":
            self.send_error(404)
            return
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            params = req["params"]
            service = {"common": ("authenticate",), "object": ("execute_kw",)}.get(params["service"], ())
            if params["method"] not in service:
                raise OdooError("No such service method: %s.%s" % (params["service"], params["method"]))
            answer = {"result": getattr(self.odoo, params["method"])(*params["args"])}
        except (ValueError, KeyError, TypeError) as e:
            self.send_error(400, str(e))
            return
        except OdooError as e:
            answer = {"error": {"code": 200, "message": "Odoo Server Error",
                                "data": {"name": e.name, "message": str(e)}}}
        body = json.dumps(dict(answer, jsonrpc="2.0", id=req.get("id"))).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


def main():
    with open(SEED, encoding="utf-8") as f:
        Handler.odoo = Odoo(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8069), Handler)
    print("Odoo stand-in on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
