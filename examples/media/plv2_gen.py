# Makes the example media of examples/playlistv2.txt: python3 plv2_gen.py (PNGs); the 6 s clip with
# ffmpeg -f lavfi -i testsrc=size=160x90:rate=10:duration=6 -c:v libx264 -pix_fmt yuv420p -profile:v baseline -crf 40 -movflags +faststart plv2_b.mp4
import zlib, struct
def png(path, w, h, fn):
    raw = b''.join(b'\x00' + bytes(c for x in range(w) for c in fn(x, y)) for y in range(h))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    open(path, 'wb').write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                           + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
# A: blue with a white diagonal band; C: green and yellow squares
png('plv2_a.png', 160, 90, lambda x, y: (255, 255, 255) if abs(x - 16 * y // 9) < 12 else (30, 60, 200))
png('plv2_c.png', 160, 90, lambda x, y: (40, 170, 60) if (x // 20 + y // 20) % 2 else (230, 210, 40))
