#!/usr/bin/env python3
"""Stand-in for the servers the app calls (ad config, sign-in, feedback, weather). Python 3 standard library only.
Port: the first argument, else $SERVER_PORT, else 8765 (the app's server_url string resource)."""
import itertools
import json
import math
import os
import sys
import time
from datetime import date, datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))


def ad_config(query):
    with open(os.path.join(HERE, 'adconfig.json'), encoding='utf-8') as f:
        return json.load(f)


USERS = {}
IDS = itertools.count(1)


def user(key, name):
    if key not in USERS:
        USERS[key] = {'id': next(IDS), 'username': name, 'vip': 0, 'vipExpireTime': ''}
    return USERS[key]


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


# Weather (realtime + forecast): a plain stand-in whose values follow the latitude and longitude asked.
# A coordinate that cannot exist answers status "failed", as the weather service does.

SKYCONS = ['CLEAR_DAY', 'PARTLY_CLOUDY_DAY', 'CLOUDY', 'LIGHT_RAIN', 'MODERATE_RAIN', 'LIGHT_SNOW', 'FOG', 'LIGHT_HAZE']


def weather_place(query):
    try:
        lat, lng = float(query['lat']), float(query['lng'])
    except (KeyError, ValueError):
        return None
    return (lat, int(abs(lat) * 10 + abs(lng) * 10)) if abs(lat) <= 90 and abs(lng) <= 180 else None


def weather_temp(lat, seed, hour):
    return round(30 - abs(lat) * 0.4 + seed % 5 + 5 * math.sin((hour - 9) * math.pi / 12), 1)


def weather_realtime(query):
    place = weather_place(query)
    if not place:
        return {'status': 'failed', 'error': 'invalid location'}
    lat, seed = place
    aqi = 20 + seed % 230
    uv = max(0, round(10 - abs(lat) / 9))
    return {'status': 'ok', 'server_time': int(time.time()), 'result': {
        'temperature': weather_temp(lat, seed, datetime.now().hour), 'skycon': SKYCONS[(seed + datetime.now().hour // 6) % len(SKYCONS)],
        'humidity': round(0.3 + seed % 60 / 100, 2), 'wind': {'direction': seed * 7 % 360, 'speed': seed % 40 + 0.5},
        'aqi': aqi, 'pm25': round(aqi * 0.6), 'pm10': round(aqi * 0.9), 'so2': 5 + seed % 20, 'no2': 10 + seed % 40,
        'co': round(0.4 + seed % 10 / 10, 1),
        'ultraviolet': {'index': uv, 'desc': ['最弱', '弱', '中等', '强', '很强'][min(4, uv // 2)]}}}


def weather_forecast(query):
    place = weather_place(query)
    if not place:
        return {'status': 'failed', 'error': 'invalid location'}
    lat, seed = place
    today, now = date.today(), datetime.now().replace(minute=0, second=0, microsecond=0)
    half_day = 6 + lat / 30 * math.cos((today.timetuple().tm_yday - 172) * 2 * math.pi / 365)
    daily, hourly = {'temperature': [], 'aqi': [], 'skycon': [], 'astro': []}, {}
    for i in range(5):
        day = (today + timedelta(days=i)).isoformat()
        low, high = weather_temp(lat, seed + i, 3), weather_temp(lat, seed + i, 15)
        aqi = 20 + (seed + i * 13) % 230
        daily['temperature'].append({'date': day, 'min': low, 'max': high, 'avg': round((low + high) / 2, 1)})
        daily['aqi'].append({'date': day, 'min': aqi - 10, 'max': aqi + 10, 'avg': aqi})
        daily['skycon'].append({'date': day, 'value': SKYCONS[(seed + i) % len(SKYCONS)]})
        daily['astro'].append({'date': day, 'sunrise': {'time': '%02d:%02d' % divmod(round((12 - half_day) * 60), 60)},
                               'sunset': {'time': '%02d:%02d' % divmod(round((12 + half_day) * 60), 60)}})
    for t in (now + timedelta(hours=h) for h in range(24)):
        sky = SKYCONS[(seed + t.hour // 6) % len(SKYCONS)]
        for key, value in (('skycon', sky), ('temperature', weather_temp(lat, seed, t.hour)),
                           ('aqi', 20 + (seed + t.hour) % 230), ('visibility', round(5 + seed % 20 + t.hour / 10, 1)),
                           ('humidity', round(0.3 + (seed + t.hour) % 60 / 100, 2)),
                           ('precipitation', 0.5 if 'RAIN' in sky else 0.0)):
            hourly.setdefault(key, []).append({'datetime': t.strftime('%Y-%m-%d %H:%M'), 'value': value})
    rain = any(p['value'] for p in hourly['precipitation'][:2])
    return {'status': 'ok', 'server_time': int(time.time()), 'result': {
        'daily': daily, 'hourly': hourly,
        'forecast_keypoint': '未来两小时有雨，出门记得带伞' if rain else '未来两小时不会下雨，放心出门吧'}}


ROUTES.update({'/weather/realtime': weather_realtime, '/weather/forecast': weather_forecast})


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
