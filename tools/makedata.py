#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: blank flat-coloured placeholder art and
the tables the game reads. Run from anywhere: python3 tools/makedata.py"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def out(name, data):
    path = os.path.join(ROOT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(width, height, rgb):
    """A PNG of one flat colour."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    row = b'\0' + bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255]) * width
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


# Menu art (GameUtil.loadImage turns "img/x" into "/img/x.dat").
MENU = {'menu': (240, 320, 0x203050), 'main': (160, 48, 0xC0A040), 'j': (12, 18, 0xE0E0E0),
        '0': (96, 24, 0x5080C0), '1': (96, 24, 0x50A060), 'more': (96, 24, 0xA05080),
        '3': (96, 24, 0x8060C0), '4': (96, 24, 0xC08040), '5': (96, 24, 0x40A0A0),
        '6': (96, 24, 0xA04040), 'main2': (240, 320, 0x102030), 'music0': (120, 32, 0x40C040),
        'music1': (120, 32, 0xC04040), 'splash': (120, 60, 0xF0F0F0)}

if __name__ == '__main__':
    for name, (w, h, c) in MENU.items():
        out('img/%s.dat' % name, png(w, h, c))
