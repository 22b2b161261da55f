# Makes the media of examples/playlist.txt and examples/offline.txt (run here: python3 playlist_gen.py; the clip needs ffmpeg).
import json, math, struct, subprocess, wave, zlib

def png(name, w, h, fn):
    raw = b''.join(b'\x00' + b''.join(bytes(fn(x, y)) for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    open(name, 'wb').write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                           + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

png('playlist_a.png', 320, 180, lambda x, y: (200, 40, 40) if ((x + y) // 20) % 2 else (240, 200, 60))
png('playlist_b.png', 320, 180, lambda x, y: (40, 80, 200) if ((x - y) // 20) % 2 else (60, 200, 120))
bars = lambda n: lambda x, y: (30, 30, 30) if 20 <= x < 160 and any(40 + 60 * i <= y < 60 + 60 * i for i in range(n)) else (250, 250, 250)
png('playlist_doc_p1.png', 180, 240, bars(1))
png('playlist_doc_p2.png', 180, 240, bars(2))
# the document index lists its pages out of order; the player sorts them by index
json.dump({"title": "playlist example", "pages": [{"name": "playlist_doc_p2.png", "index": 1},
                                                  {"name": "playlist_doc_p1.png", "index": 0}]}, open('playlist_doc.json', 'w'))
w = wave.open('playlist_live.wav', 'wb')
w.setnchannels(1); w.setsampwidth(2); w.setframerate(8000)
w.writeframes(b''.join(struct.pack('<h', int(8000 * math.sin(2 * math.pi * 660 * i / 8000))) for i in range(8000)))
w.close()
subprocess.run(['ffmpeg', '-v', 'error', '-y', '-f', 'lavfi', '-i', 'testsrc=size=160x90:rate=10', '-t', '1.5', '-c:v', 'libx264',
                '-pix_fmt', 'yuv420p', '-crf', '35', '-movflags', '+faststart', 'playlist_clip.mp4'], check=True)
