#!/usr/bin/env python3
"""Stand-in for the servers the app calls (ad config, sign-in, feedback; later weather). Python 3 standard library only.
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


USERS = {}


def user(key, name):
    return USERS.setdefault(key, {'id': len(USERS) + 1, 'username': name, 'vip': 0, 'vipExpireTime': ''})


def login(query):
    if not query.get('mobile') or not query.get('password'):
        return {'code': 1, 'msg': 'mobile and password are required'}
    return {'code': 0, 'data': user(query['mobile'], query['mobile'])}


def other_login(query):
    if not query.get('openid'):
        return {'code': 1, 'msg': 'openid is required'}
    return {'code': 0, 'data': user(query.get('logintype', '') + ':' + query['openid'], '')}


def delete_user(query):
    if not query.get('mobile'):
        return 400, {'code': 400, 'msg': 'mobile is required'}
    removed = USERS.pop(query['mobile'], None)
    return {'code': 0, 'data': removed} if removed else {'code': 1, 'msg': 'no such user'}


def feedback(query):
    return {'code': 0} if query.get('content') else {'code': 1, 'msg': 'content is required'}


ROUTES = {'/ytkapplicaton/anYouHuachizi': ad_config, '/user/login': login, '/user/otherLogin': other_login,
          '/user/delete': delete_user, '/feedback': feedback}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if self.command == 'POST':
            body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode()
            query.update(json.loads(body) if 'json' in self.headers.get('Content-Type', '') else
                         {k: v[0] for k, v in parse_qs(body).items()})
        route = ROUTES.get(url.path)
        answer = route(query) if route else (404, {'code': 404, 'msg': 'not found'})
        status, answer = answer if isinstance(answer, tuple) else (200, answer)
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
