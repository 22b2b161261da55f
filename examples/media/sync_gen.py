# Makes the sync-player example media: sync1.png, sync3.png (a digit on a colour) and sync2.mp4 (3 s, needs ffmpeg).
import struct, subprocess, zlib
FONT = {'1': ["010", "110", "010", "010", "111"], '3': ["111", "001", "111", "001", "111"]}
def png(path, bg, digit, w=320, h=180, s=20):
    ox, oy = (w - 3 * s) // 2, (h - 5 * s) // 2
    def px(x, y):
        on = 0 <= x - ox < 3 * s and 0 <= y - oy < 5 * s and FONT[digit][(y - oy) // s][(x - ox) // s] == '1'
        return (255, 255, 255) if on else bg
    raw = b''.join(b'\x00' + bytes(c for x in range(w) for c in px(x, y)) for y in range(h))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    open(path, 'wb').write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                           + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
png('sync1.png', (200, 40, 40), '1')
png('sync3.png', (40, 60, 200), '3')
subprocess.run(['ffmpeg', '-loglevel', 'error', '-y', '-f', 'lavfi', '-i',
                "color=c=0x28a028:s=160x90:d=3:r=10,drawtext=text='2':fontsize=60:fontcolor=white:x=(w-tw)/2:y=(h-th)/2",
                '-c:v', 'libx264', '-pix_fmt', 'yuv420p', '-g', '30', 'sync2.mp4'], check=True)
