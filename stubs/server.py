#!/usr/bin/env python3
"""Stand-in for the servers the app calls (ad config; later sign-in, feedback, weather). Python 3 standard library only.
Port: the first argument, else $SERVER_PORT, else 8765 (the app's server_url string resource)."""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))


def ad_config(query):
    with open(os.path.join(HERE, 'adconfig.json'), encoding='utf-8') as f:
        return json.load(f)


ROUTES = {'/ytkapplicaton/anYouHuachizi': ad_config}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if self.command == 'POST':
            body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode()
            query.update(json.loads(body) if 'json' in self.headers.get('Content-Type', '') else
                         {k: v[0] for k, v in parse_qs(body).items()})
        route = ROUTES.get(url.path)
        status, answer = (200, route(query)) if route else (404, {'code': 404, 'msg': 'not found'})
        data = json.dumps(answer, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_POST = do_GET

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get('SERVER_PORT', 8765))
    ThreadingHTTPServer(('localhost', port), Handler).serve_forever()
