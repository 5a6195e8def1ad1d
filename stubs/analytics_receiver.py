#!/usr/bin/env python3
"""Stand-in for the analytics server, which can't be had here. It listens on this machine,
un-gzips each upload that TWXPlatformNewAnalyticsProvider.dispatch() posts, prints its events
(one JSON object per line) and answers 200, which lets the provider delete that batch.

Run: python3 stubs/analytics_receiver.py [port]   (port 8765 by default)
The host points TWXReaderSettings.analyticsUrl at http://127.0.0.1:<port>/analytics."""
import gzip
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Receiver(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        if self.headers.get('Content-Encoding') == 'gzip':
            body = gzip.decompress(body)
        events = [json.loads(line) for line in body.decode('utf-8').splitlines() if line]
        for event in events:
            print(json.dumps(event, sort_keys=True), flush=True)
        print(f'{self.path}: received {len(events)} events', flush=True)
        self.send_response(200)
        self.send_header('Content-Length', '0')
        self.end_headers()


port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
print(f'analytics receiver on http://127.0.0.1:{port}/analytics', flush=True)
HTTPServer(('127.0.0.1', port), Receiver).serve_forever()
