# A small web server for the examples: serves the files of this folder on 127.0.0.1:8080,
# answers POST with 200, and prints each request's method, path, headers and content.
import http.server
import sys


class Handler(http.server.SimpleHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_request_details(self, content=b""):
        print(self.command, self.path, dict(self.headers), content.decode(), flush=True)

    def do_GET(self):
        self.log_request_details()
        super().do_GET()

    def do_POST(self):
        content = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        self.log_request_details(content)
        self.send_response(200)
        self.send_header("Content-Length", "3")
        self.end_headers()
        self.wfile.write(b"OK\n")


port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
