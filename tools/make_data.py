#!/usr/bin/env python3
"""Writes the game's binary data into src/main/resources: the shape tables and track maps that
Angles reads, and blank placeholders for the art, figures and sounds.

Run from the project's root: python3 tools/make_data.py
"""
import math
import struct
import wave
import zlib

OUT = "src/main/resources/"


def arc(cx, cy, r, a0, a1, n, limit=255):
    """n + 1 points from angle a0 to a1 (radians) around (cx, cy), as bytes."""
    pts = []
    for k in range(n + 1):
        a = a0 + (a1 - a0) * k / n
        pts.append((min(limit, max(0, round(cx + r * math.cos(a)))), min(limit, max(0, round(cy + r * math.sin(a))))))
    return pts


def vec(a, s=100):
    return round(s * math.cos(a)), round(s * math.sin(a))


class Shape:
    """Vertices in 0..255 (255 = 73200); walls, kerbs (CF) and edges (BM) are vertex pairs with
    a vector each; curves are points in 0..255 (256 = 73200)."""

    def __init__(self):
        self.vertices, self.walls, self.cf, self.bm, self.curves = [], [], [], [], []

    def polyline(self, table, pts, vectors):
        first = len(self.vertices)
        self.vertices += pts
        # Each segment runs from point k+1 back to point k, so a segment starts where the one
        # listed before it ends (Angles.tryDeflect blends with that neighbour).
        for k in range(len(pts) - 1):
            table.append((first + k + 1, first + k, vectors[k]))

    def bytes(self):
        out = bytearray([len(self.vertices)])
        for x, y in self.vertices:
            out += bytes([x, y])
        out.append(len(self.walls))
        for a, b, _ in self.walls:
            out += bytes([a, b])
        for _, _, v in self.walls:
            out += struct.pack("bb", *v)
        out.append(len(self.curves))
        for c in self.curves:
            out.append(len(c))
            for x, y in c:
                out += bytes([x, y])
        for table in (self.cf, self.bm):
            out.append(len(table))
            for a, b, _ in table:
                out += bytes([a, b])
            for _, _, v in table:
                out += struct.pack("bb", *v)
        return bytes(out)


def straight():
    """Travelled from the bottom edge to the top: walls at x 51 and 204 (0.2 and 0.8 of the
    cell), kerbs at 69 and 186, the edge at 166, lanes at 0.4 and 0.6."""
    s = Shape()
    s.polyline(s.walls, [(51, 0), (51, 255)], [(100, 0)])
    s.polyline(s.walls, [(204, 0), (204, 255)], [(-100, 0)])
    s.polyline(s.cf, [(69, 255), (69, 0)], [(100, 0)])
    s.polyline(s.cf, [(186, 255), (186, 0)], [(-100, 0)])
    s.polyline(s.bm, [(166, 255), (166, 0)], [(-100, 0)])
    for x in (102, 154):
        s.curves.append([(x, 255 - round(255 * k / 7)) for k in range(8)])
    return s


def bend():
    """A quarter ring between radius 51 and 204 about corner (255, 255), from the bottom edge to
    the right one. A right bend runs it that way, and the track follows its inner wall; a left
    bend (a flagged cell) runs it backwards, and the track follows its outer wall. Wall and kerb
    vectors point into the track. The walls' vectors are turned 0.05 rad toward the corner along
    the way they guide, so that the heading that the track gives (Angles.addHitAngles) carries
    the bike a little inward instead of into the outer wall."""
    s = Shape()
    a0, a1 = math.pi, 1.5 * math.pi

    def mids(n, sign, bias=0.0):
        return [vec(a0 + (a1 - a0) * (k + 0.5) / n + bias, 100 * sign) for k in range(n)]

    s.polyline(s.walls, arc(255, 255, 51, a0, a1, 16), mids(16, 1, 0.05))
    s.polyline(s.walls, arc(255, 255, 204, a0, a1, 16), mids(16, -1, -0.05))
    s.polyline(s.cf, arc(255, 255, 69, a0, a1, 3), mids(3, 1))
    s.polyline(s.cf, arc(255, 255, 186, a0, a1, 3), mids(3, -1))
    s.polyline(s.bm, arc(255, 255, 80, a0, a1, 3), mids(3, 1))
    for r in (102, 154):
        s.curves.append(arc(256, 256, r, a0, a1, 7))
    return s


def track(width, height, cells, bends, left_bends):
    """cells: (col, row, tile, rotation) in race order; the first is the start and finish."""
    grid = bytearray(width * height)
    for col, row, tile, rot in cells:
        grid[row * width + col] = rot << 6 | tile
    out = bytearray([width, height]) + grid
    out += struct.pack(">h", len(cells))
    for col, row, _, _ in cells:
        out += struct.pack(">h", row * width + col)
    # Angles.isReversed(i) looks for i - 1 among the flags.
    out += bytes([len(left_bends)] + [i - 1 for i in left_bends])
    # Kinds: 1 a bend whose edges hold the bike, 2 a bend to drift into, 4 the finish cell.
    kinds = [(3 if i in bends else 0) | (4 if i == 0 else 0) for i in range(len(cells))]
    out += bytes([len(kinds)] + kinds)
    for i in range(len(cells)):
        # Target speed in percent of the fastest bike, then the step (replaced on load).
        out += struct.pack(">ii", 75 if i in bends else 100, 19)
    return bytes(out)


def png(name, w, h):
    raw = b"".join(b"\0" + b"\x40\x40\x40\xff" * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
    data += chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")
    open(OUT + name + ".png", "wb").write(data)


def tone(name, freq, ms):
    with wave.open(OUT + name, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(8000)
        w.writeframes(bytes(128 + round(60 * math.sin(2 * math.pi * freq * i / 8000)) for i in range(8 * ms)))


def midi(name, notes):
    events = bytearray()
    for n in notes:
        events += bytes([0, 0x90, n, 100, 0x60, 0x80, n, 0])
    events += bytes([0, 0xFF, 0x2F, 0])
    data = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(events)) + events
    open(OUT + name, "wb").write(data)


def main():
    s = straight().bytes()
    for name in ("r3", "r1", "r2", "r22", "r32"):
        open(OUT + name + ".c", "wb").write(s)
    for name in ("c1", "c2"):
        open(OUT + name + ".c", "wb").write(bend().bytes())
    # Tile 1 is a straight, 2 and 4 bends. Rotation r turns the tile r quarter turns clockwise.
    open(OUT + "track0.map", "wb").write(track(4, 3, [
        (0, 0, 2, 0), (1, 0, 1, 1), (2, 0, 1, 1), (3, 0, 2, 1), (3, 1, 1, 2),
        (3, 2, 2, 2), (2, 2, 1, 3), (1, 2, 1, 3), (0, 2, 2, 3), (0, 1, 1, 0)], [0, 3, 5, 8], []))
    open(OUT + "track1.map", "wb").write(track(5, 3, [
        (0, 0, 2, 0), (1, 0, 1, 1), (2, 0, 2, 1), (2, 1, 4, 3), (3, 1, 1, 1), (4, 1, 2, 1),
        (4, 2, 2, 2), (3, 2, 1, 3), (2, 2, 1, 3), (1, 2, 1, 3), (0, 2, 2, 3), (0, 1, 1, 0)],
        [0, 2, 3, 5, 6, 10], [3]))
    for name, w, h in (("footer", 176, 20), ("header", 176, 40), ("cursor", 176, 2), ("splash", 176, 120),
                       ("back", 176, 60), ("track0", 128, 64), ("track1", 128, 64)):
        png(name, w, h)
    for i in range(6):
        png("rider%d" % i, 116, 80)
    for name in ("tile", "bike", "rider"):
        open(OUT + name + ".mbac", "wb").write(b"MB" + bytes(14))
    open(OUT + "action.mtra", "wb").write(bytes([1, 0, 9]))
    open(OUT + "texture.bmp", "wb").write(b"BM" + struct.pack("<IHHI", 58, 0, 0, 54) + struct.pack(
        "<IiiHHIIiiII", 40, 1, 1, 1, 24, 0, 4, 2835, 2835, 0, 0) + bytes(4))
    # The game's sounds are MIDI: the host's WAV player reports no state and closes itself
    # after one play. The WAV is for the tests of SoundManager.
    midi("title.mid", [60, 64, 67, 72])
    midi("start.mid", [84, 84, 96])
    midi("crash.mid", [36, 31])
    midi("finish.mid", [72, 67, 72, 76])
    tone("../../test/resources/tone.wav", 880, 250)


main()
