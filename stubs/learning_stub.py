#!/usr/bin/env python3
"""Stand-in for the learning.example server, for tests and runs on this machine only.

HTTPS on 127.0.0.1:443 with the self-signed certificate that serve.sh makes in the run folder
(the first argument). A session is any request whose Cookie header holds a non-empty `session`.
  GET  /dashboard/teacher/api/bell/native-schedule: the run folder's schedule.json, with
       ok, version and timezone added and server_epoch_ms from this machine's clock; 401 without
       a session, 404 while there is no schedule file.
  POST /dashboard/teacher/api/music/play-start: appends the session, event_id and track_id or
       url of the JSON body as one line to play-starts.jsonl in the run folder; 401 without a session.
"""
import http.server
import json
import os
import ssl
import sys
import time

RUN = sys.argv[1]
SCHEDULE = "/dashboard/teacher/api/bell/native-schedule"
PLAY_START = "/dashboard/teacher/api/music/play-start"


def session(headers):
    for pair in (headers.get("Cookie") or "").split(";"):
        name, _, value = pair.strip().partition("=")
        if name == "session" and value:
            return value
    return None


class Handler(http.server.BaseHTTPRequestHandler):
    def answer(self, status, body=None):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path != SCHEDULE:
            return self.answer(404)
        if not session(self.headers):
            return self.answer(401)
        try:
            with open(os.path.join(RUN, "schedule.json")) as file:
                plan = json.load(file)
        except FileNotFoundError:
            return self.answer(404)
        plan.update(ok=True, version=1, timezone="Asia/Seoul", server_epoch_ms=int(time.time() * 1000))
        self.answer(200, plan)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.path != PLAY_START:
            return self.answer(404)
        user = session(self.headers)
        if not user:
            return self.answer(401)
        event = json.loads(body)
        record = {"session": user, "event_id": event.get("event_id")}
        for key in ("track_id", "url"):
            if key in event:
                record[key] = event[key]
        with open(os.path.join(RUN, "play-starts.jsonl"), "a") as file:
            file.write(json.dumps(record) + "\n")
        self.answer(200, {"ok": True})


server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(os.path.join(RUN, "cert.pem"), os.path.join(RUN, "key.pem"))
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
