#!/usr/bin/env python3
# Makes the uhdimage example media: uhd1..3.png (3840x2160 stills) and uhd1..3.mp4 (each the same still
# pre-encoded as a one-frame H.264 video, the playlist's "videoUrl"). Run from examples/media: python3 uhd_make.py
import struct
import zlib

W, H = 3840, 2160
COLOURS = [(150, 30, 30), (30, 120, 50), (30, 60, 150)]
# seven-segment digits: a b c d e f g
SEGS = {1: "bc", 2: "abged", 3: "abgcd"}


def segment_boxes(digit, w, h):
    """Boxes (x0, y0, x1, y1) of the white segments of a digit centred in a w x h picture."""
    dh = h * 6 // 10
    dw = dh // 2
    t = max(1, dh // 8)
    x0, y0 = (w - dw) // 2, (h - dh) // 2
    mid = y0 + (dh - t) // 2
    boxes = {
        "a": (x0, y0, x0 + dw, y0 + t), "g": (x0, mid, x0 + dw, mid + t), "d": (x0, y0 + dh - t, x0 + dw, y0 + dh),
        "f": (x0, y0, x0 + t, mid + t), "b": (x0 + dw - t, y0, x0 + dw, mid + t),
        "e": (x0, mid, x0 + t, y0 + dh), "c": (x0 + dw - t, mid, x0 + dw, y0 + dh),
    }
    return [boxes[s] for s in SEGS[digit]]


def pixel_rows(digit, bg, w, h):
    """Yields each row as a list of RGB tuples (cheap: rows are built from runs)."""
    boxes = segment_boxes(digit, w, h)
    cache = {}
    for y in range(h):
        spans = tuple(sorted((b[0], b[2]) for b in boxes if b[1] <= y < b[3]))
        if spans not in cache:
            row = [bg] * w
            for a, b in spans:
                row[a:b] = [(255, 255, 255)] * (b - a)
            cache[spans] = row
        yield cache[spans]


def png(path, digit, bg):
    raw = bytearray()
    rows = {}
    for row in pixel_rows(digit, bg, W, H):
        key = id(row)
        if key not in rows:
            rows[key] = b"\0" + bytes(c for p in row for c in p)
        raw += rows[key]

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", W, H, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


class Bits:
    def __init__(self):
        self.bits = []

    def u(self, n, v):
        self.bits += [(v >> (n - 1 - i)) & 1 for i in range(n)]

    def ue(self, v):
        v += 1
        n = v.bit_length()
        self.u(n - 1, 0)
        self.u(n, v)

    def se(self, v):
        self.ue(2 * v - 1 if v > 0 else -2 * v)

    def align(self):
        while len(self.bits) % 8:
            self.bits.append(0)

    def raw(self, data):
        for byte in data:
            self.u(8, byte)

    def trailing(self):
        self.u(1, 1)
        self.align()

    def bytes(self):
        return bytes(int("".join(map(str, self.bits[i:i + 8])), 2) for i in range(0, len(self.bits), 8))


def nal(ref_idc, kind, rbsp):
    out = bytearray([(ref_idc << 5) | kind])
    zeros = 0
    for b in rbsp:  # emulation prevention
        if zeros >= 2 and b <= 3:
            out.append(3)
            zeros = 0
        out.append(b)
        zeros = zeros + 1 if b == 0 else 0
    return bytes(out)


# one-frame video: 64x36 shown (64x48 coded, cropped), H.264 Baseline, I_PCM macroblocks
VW, VH, MBW, MBH = 64, 36, 4, 3


def h264(digit, bg):
    s = Bits()
    s.u(8, 66); s.u(8, 0xC0); s.u(8, 30)          # profile Baseline (constrained), level 3.0
    s.ue(0); s.ue(0); s.ue(2); s.ue(1); s.u(1, 0)  # sps id, log2_max_frame_num-4, poc type 2, 1 ref, no gaps
    s.ue(MBW - 1); s.ue(MBH - 1); s.u(1, 1); s.u(1, 1)  # size in MBs, frame_mbs_only, direct_8x8
    s.u(1, 1); s.ue(0); s.ue(0); s.ue(0); s.ue((MBH * 16 - VH) // 2)  # crop bottom
    s.u(1, 0); s.trailing()
    sps = nal(3, 7, s.bytes())
    p = Bits()
    p.ue(0); p.ue(0); p.u(1, 0); p.u(1, 0); p.ue(0); p.ue(0); p.ue(0); p.u(1, 0); p.u(2, 0)
    p.se(0); p.se(0); p.se(0); p.u(1, 1); p.u(1, 0); p.u(1, 0); p.trailing()
    pps = nal(3, 8, p.bytes())
    rgb = list(pixel_rows(digit, bg, VW, VH))
    rgb += [rgb[-1]] * (MBH * 16 - VH)

    def yuv(c):
        r, g, b = c
        return (max(1, min(254, round(16 + 0.257 * r + 0.504 * g + 0.098 * b))),
                max(1, min(254, round(128 - 0.148 * r - 0.291 * g + 0.439 * b))),
                max(1, min(254, round(128 + 0.439 * r - 0.368 * g - 0.071 * b))))

    sl = Bits()
    sl.ue(0); sl.ue(7); sl.ue(0); sl.u(4, 0); sl.ue(0)  # first mb, I slice, pps, frame_num, idr_pic_id
    sl.u(1, 0); sl.u(1, 0); sl.se(0); sl.ue(1)          # ref pic marking, qp delta, no deblocking
    for my in range(MBH):
        for mx in range(MBW):
            sl.ue(25)  # I_PCM
            sl.align()
            block = [[yuv(rgb[my * 16 + y][mx * 16 + x]) for x in range(16)] for y in range(16)]
            sl.raw(block[y][x][0] for y in range(16) for x in range(16))
            for k in (1, 2):
                sl.raw(block[2 * y][2 * x][k] for y in range(8) for x in range(8))
    sl.trailing()
    return sps, pps, nal(3, 5, sl.bytes())


def box(kind, *parts):
    data = b"".join(parts)
    return struct.pack(">I", 8 + len(data)) + kind + data


def mp4(path, digit, bg):
    sps, pps, idr = h264(digit, bg)
    sample = struct.pack(">I", len(idr)) + idr
    avcc = box(b"avcC", bytes([1, sps[1], sps[2], sps[3], 0xFF, 0xE1]), struct.pack(">H", len(sps)), sps,
               b"\x01", struct.pack(">H", len(pps)), pps)
    avc1 = box(b"avc1", b"\0" * 6, struct.pack(">H", 1), b"\0" * 16, struct.pack(">HH", VW, VH),
               struct.pack(">II", 0x480000, 0x480000), b"\0" * 4, struct.pack(">H", 1), b"\0" * 32,
               struct.pack(">Hh", 0x18, -1), avcc)
    full = lambda kind, *parts: box(kind, b"\0\0\0\0", *parts)
    matrix = struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
    ftyp = box(b"ftyp", b"isom", struct.pack(">I", 512), b"isomiso2avc1mp41")

    def moov(offset):
        stbl = box(b"stbl", full(b"stsd", struct.pack(">I", 1), avc1),
                   full(b"stts", struct.pack(">III", 1, 1, 1000)),
                   full(b"stss", struct.pack(">II", 1, 1)),
                   full(b"stsc", struct.pack(">IIII", 1, 1, 1, 1)),
                   full(b"stsz", struct.pack(">III", 0, 1, len(sample))),
                   full(b"stco", struct.pack(">II", 1, offset)))
        minf = box(b"minf", box(b"vmhd", b"\0\0\0\1", b"\0" * 8),
                   box(b"dinf", full(b"dref", struct.pack(">I", 1), box(b"url ", b"\0\0\0\1"))), stbl)
        mdia = box(b"mdia", full(b"mdhd", struct.pack(">IIIIHH", 0, 0, 1000, 1000, 0x55C4, 0)),
                   full(b"hdlr", b"\0" * 4, b"vide", b"\0" * 12, b"VideoHandler\0"), minf)
        tkhd = box(b"tkhd", b"\0\0\0\3", struct.pack(">IIIII", 0, 0, 1, 0, 1000), b"\0" * 8,
                   struct.pack(">hhhH", 0, 0, 0, 0), matrix, struct.pack(">II", VW << 16, VH << 16))
        mvhd = full(b"mvhd", struct.pack(">IIII", 0, 0, 1000, 1000), struct.pack(">IH", 0x10000, 0x100),
                    b"\0" * 10, matrix, b"\0" * 24, struct.pack(">I", 2))
        return box(b"moov", mvhd, box(b"trak", tkhd, mdia))

    offset = len(ftyp) + len(moov(0)) + 8
    with open(path, "wb") as f:
        f.write(ftyp + moov(offset) + box(b"mdat", sample))


if __name__ == "__main__":
    for i, bg in enumerate(COLOURS, 1):
        png("uhd%d.png" % i, i, bg)
        mp4("uhd%d.mp4" % i, i, bg)
