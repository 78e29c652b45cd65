#!/usr/bin/env python3
"""A stand-in of the game's server (the real one is not to be had), for trying the online jobs on this machine.

Start it with   python3 stubs/server.py [port]   (default 8021) and run the game with the MIDlet property
AoW-Server-Url: http://127.0.0.1:8021/  (stubs/local.jad, see stubs/README.md).

Connection asks with GET AoW-Server-Url?k=2&e=<entry>&id=<installation id>&b=<build>&l=<licence level>&r=<region>
&t=<tariff variant>, plus m=<map id> (entry 2) and s=<encoded score record> (entry 4). The answer is what
GameScreen.runScript() reads, records [len:4][cmd:1][payload], built from the files in stubs/data/:
  e=1 map list    -> 20: the list title, then per map in data/maps/<id>.txt its id, flag 1, name, description;
                     last the row with id 0, flag 0 that opens the SMS price list (data "prices": name, description, price)
  e=2 map m       -> 21: id, name, size, the bytes of data/maps/<m>.txt (a level file with the custom trailer)
  e=3 news        -> 5: the news; 0: the tariff block, if the game's tariff variant t differs from it;
                     1: the info text and its link (GET /info), last, so that the info screen's entry opens the link
  e=4 score       -> 6: the address of the score table (GET /table?map=m) the decoded record was added to
  e=6 activation  -> 5: the activation text; this server grants no licence (it never sends command 3)
Anything else gets 404 and a record that does not check gets 400, which the game takes as a failed connection.
Map files are plain text like the game's level files: numbers are bytes, "quoted text" is cp1251 bytes,
# starts a comment; their first line is "# name | description". Scores are kept in memory only.
"""
import json
import os
import re
import struct
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
ALPHABET = "Hd2_bcGrVEDRfuzPIWB8NY-qQ6mxLKZj4lOn5yJiMAtsaUXCT9powF1hgS0e3kv7"  # GameScreen.base64Encode
scores = []  # (map, score, name, restarts, installation id)


def text(s, limit=127):  # len:1 + cp1251 chars (the game reads the length as a signed byte)
    b = s.encode("cp1251")[:limit]
    return bytes([len(b)]) + b


def record(cmd, payload):
    return struct.pack(">IB", len(payload) + 1, cmd) + payload


def level_bytes(path):  # the map file's bytes and its first line "# name | description"
    with open(path, encoding="utf-8") as f:
        source = f.read()
    out = bytearray()
    for token in re.findall(r'"[^"]*"|#[^\n]*|\S+', source):
        if token[0] == '"':
            out += token[1:-1].encode("cp1251")
        elif token[0] != "#":
            out.append(int(token) & 0xFF)
    name, _, about = source.split("\n", 1)[0].lstrip("# ").partition("|")
    return bytes(out), name.strip(), about.strip()


def maps():
    found = [int(f[:-4]) for f in os.listdir(os.path.join(DATA, "maps")) if re.fullmatch(r"\d+\.txt", f)]
    return sorted(m for m in found if 0 < m < 128)  # id 0 is the price list, and scores keep the id in a byte


def map_path(m):
    return os.path.join(DATA, "maps", "%d.txt" % m)


def tariffs(block):  # command 0, the layout readStateBlock reads
    out = bytearray([block["tariffVariant"] & 0xFF, len(block["regions"])])
    for region in block["regions"]:
        out += text(region["name"]) + bytes([len(region["slots"])])
        for slot, number, prefix, price, about, flag in region["slots"]:
            out += bytes([slot]) + text(number) + text(prefix) + text(price) + text(about) + bytes([flag])
    for region in block["regions"]:
        b = region["text"].encode("cp1251")
        out += struct.pack(">H", len(b)) + b
    return bytes(out)


def message(title, body):  # command 5: nameText, then the text shown on screen 49
    b = " ".join(body.split()).encode("cp1251")
    return record(5, text(title) + struct.pack(">H", len(b)) + b)


def info(body, link):  # command 1: the text shown on screen 51, then the link its entry -15 opens
    b = " ".join(body.split()).encode("cp1251")[:255]
    return record(1, bytes([len(b)]) + b + text(link, 255))


def decode(s):  # GameScreen.base64Encode backwards: 4 chars give 3 bytes, a last group of n chars n-1 bytes
    out = bytearray()
    for q in range(0, len(s), 4):
        group = s[q:q + 4]
        i = sum(ALPHABET.index(c) << (18 - 6 * k) for k, c in enumerate(group))
        out += bytes((i >> (16 - 8 * k)) & 0xFF for k in range(len(group) - 1))
    return bytes(out)


def score(s, player):  # buildScoreRecord: 0, map, score:4, name len, name, restarts, xor
    try:
        r = decode(s)
    except ValueError:
        return None
    x = 0
    for b in r:
        x ^= b
    if len(r) < 9 or len(r) != 9 + r[6] or x != 0:
        return None
    scores.append((r[1], struct.unpack(">i", r[2:6])[0], r[7:7 + r[6]].decode("cp1251", "replace"), r[7 + r[6]], player))
    return r[1]


def answer(q, host):  # the records for a request of Connection, or None
    with open(os.path.join(DATA, "server.json"), encoding="utf-8") as f:
        data = json.load(f)
    entry = q.get("e") if q.get("k") == "2" else None
    if entry == "1":
        rows = bytearray(text(data["list"]) + bytes([len(maps()) + 1]))
        for m in maps():
            _, name, about = level_bytes(map_path(m))
            rows += struct.pack(">HB", m, 1) + text(name) + text(about) + text("")  # flag 1: can be downloaded
        name, about, price = data["prices"]
        rows += struct.pack(">HB", 0, 0) + text(name) + text(about) + text(price)  # id 0: the SMS price list (screen 59)
        return record(20, bytes(rows))
    if entry == "2" and q.get("m", "").isdigit() and int(q["m"]) in maps():
        m = int(q["m"])
        level, name, _ = level_bytes(map_path(m))
        return record(21, struct.pack(">H", m) + text(name) + struct.pack(">I", len(level)) + level)
    if entry == "3":
        news = message(*data["news"])
        if q.get("t") != str(data["tariffs"]["tariffVariant"]):
            news += record(0, tariffs(data["tariffs"]))
        return news + info(data["info"], "http://%s/info" % host)
    if entry == "4":
        m = score(q.get("s", ""), q.get("id"))
        return None if m is None else record(6, text("http://%s/table?map=%d" % (host, m), 255))
    if entry == "6":
        return message(*data["activation"])
    return None


class Server(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/table":  # the score table the game opens in the browser
            m = int(q.get("map", "0"))
            rows = sorted((s for s in scores if s[0] == m), key=lambda s: -s[1])
            page = "".join("%d. %s %d\n" % (i + 1, s[2], s[1]) for i, s in enumerate(rows))
            return self.send(page.encode("utf-8"), "text/plain; charset=utf-8")
        if url.path == "/info":  # the page the info screen's link opens
            with open(os.path.join(DATA, "server.json"), encoding="utf-8") as f:
                return self.send(json.load(f)["info"].encode("utf-8"), "text/plain; charset=utf-8")
        body = answer(q, self.headers.get("Host") or "%s:%d" % self.server.server_address)
        if body is None:
            return self.send_error(404 if q.get("e") != "4" else 400)
        self.send(body, "application/octet-stream")

    def send(self, body, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8021
    print("stand-in server on http://127.0.0.1:%d/, data in %s" % (port, DATA))
    HTTPServer(("127.0.0.1", port), Server).serve_forever()
