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


def u8(v): return struct.pack('>B', v & 0xFF)
def i8(v): return struct.pack('>b', v)
def i16(v): return struct.pack('>h', v)
def u16(v): return struct.pack('>H', v)
def i32(v): return struct.pack('>i', v)
def utf(s):
    b = s.encode('utf-8')
    return u16(len(b)) + b


# ---- UI: /da/mtkui.dat (image pack) and /ui.bin (panel frames built of those images) ----
def ui_images():
    sizes = {}
    for i in range(140):
        sizes[i] = (12, 12, 0x808080 + (i * 0x030507) % 0x7F7F7F)
    for d in range(11):
        sizes[40 + d] = (4, 6, 0xFFFFFF)          # small digits and '/'
    for d in range(10):
        sizes[51 + d] = (6, 8, 0xFFF0A0)          # digits
        sizes[104 + d] = (8, 10, 0xFFC040)        # combo digits
    sizes[39] = (6, 10, 0xE0E0E0)                 # scroll bar thumb
    sizes[120] = (170, 200, 0x3A2A1A)             # panel
    sizes[121] = (176, 48, 0x2A2A3A)              # bottom bar, 176 wide
    sizes[122] = (240, 48, 0x2A2A3A)              # bottom bar, 240 wide
    sizes[123] = (20, 22, 0x6080C0)               # hero face
    sizes[124] = (66, 10, 0x101010)               # HP / MP bar frame
    sizes[125] = (16, 16, 0xE0C040)               # skill icon
    sizes[126] = (16, 16, 0x606060)               # locked skill icon
    sizes[127] = (12, 12, 0xE03030)               # HP potion
    sizes[128] = (12, 12, 0x3060E0)               # MP potion
    sizes[129] = (16, 16, 0xFFFFFF)               # cursor
    sizes[130] = (90, 90, 0x202040)               # centre box
    data = u16(len(sizes))
    for i in range(len(sizes)):
        p = png(*sizes[i])
        data += i32(len(p)) + p
    return data


def ui_frames():
    frames = {0: [(123, 0, 0)], 1: [(124, 0, 0)], 2: [(125, 0, 0)], 3: [(125, 0, 0)], 4: [(125, 0, 0)],
              5: [(125, 0, 0)], 25: [(126, 0, 0)], 26: [(126, 0, 0)], 37: [(126, 0, 0)], 38: [(126, 0, 0)],
              18: [(127, 0, 0)], 19: [(128, 0, 0)], 23: [(129, 0, 0)], 31: [(121, 0, 0)], 32: [(122, 0, 0)],
              41: [(130, 0, 0)]}
    for panel in (6, 7, 8, 10, 13, 14, 15, 16, 17, 36, 40):
        frames[panel] = [(120, 0, 0)]
    data = u8(42)
    for f in range(42):
        parts = frames.get(f, [])
        data += u8(len(parts)) + b''.join(u8(i) + i16(x) + i16(y) for i, x, y in parts)
    return data


# ---- animation sets: /ani/<name>.bin ----
def anim_set(frames, anims):
    """frames: (img x, y, w, h, colour, body box 4, attack box 4); anims: list of [(frame, ticks, dx, dy)]."""
    data = u8(len(frames))
    for f in frames:
        data += b''.join(i16(v) for v in f[:4]) + i32(f[4]) + b''.join(i16(v) for v in f[5:])
    data += u8(len(anims))
    for a in anims:
        data += u8(len(a)) + b''.join(u8(fr) + u8(t) + i8(dx) + i8(dy) for fr, t, dx, dy in a)
    return data


BODY = (-12, -40, 24, 40)
NONE = (0, 0, 0, 0)


def hero_set():
    frames = [
        (-8, -40, 16, 40, 0x3060E0) + BODY + NONE,                  # 0 stand
        (-8, -40, 16, 40, 0x2050C0) + BODY + NONE,                  # 1 step
        (-8, -40, 30, 40, 0xE0E0FF) + BODY + (8, -34, 30, 22),      # 2 strike
        (-8, -44, 16, 40, 0x4070F0) + BODY + NONE,                  # 3 in the air
        (-30, -50, 60, 50, 0xFFE060) + BODY + (-48, -56, 96, 64),   # 4 skill
        (-30, -50, 60, 50, 0xFFFFFF) + (-12, -40, 24, 1) + (-80, -60, 160, 70),  # 5 skill hit
        (-8, -40, 30, 40, 0xE0E0FF) + BODY + (4, -20, 30, 24),      # 6 strike in the air
    ]
    idle = [(0, 6, 0, 0)]
    anims = [idle] * 56
    anims[0] = idle
    anims[1] = [(1, 2, 4, 0), (0, 2, 4, 0)]
    for a in (2, 3, 11, 12):
        anims[a] = [(0, 1, 1, 0), (2, 1, 2, 0), (0, 3, 0, 0)]
    anims[4] = [(3, 1, 3, dy) for dy in (-14, -12, -10, -8, -6, -4, -2)]
    anims[5] = [(3, 1, 3, 8)]
    anims[37] = [(4, 3, 0, 0)] * 4                      # skill of state 7
    anims[34] = [(4, 3, 0, 0)] * 3                      # skill of state 8, then falls in 15
    anims[15] = [(6, 1, 2, 8)]
    anims[16] = [(4, 3, 0, 0)]
    anims[46] = [(4, 2, 0, 0)] * 6                      # skill of state 9, with its beam
    anims[54] = [(4, 2, 0, 0), (5, 1, 0, 0)] * 3        # skill of state 10, hitting on its marker frames
    anims[17] = idle
    anims[18] = [(3, 1, 0, 8)]
    anims[19] = [(6, 2, 3, 2)] * 2
    anims[20] = [(3, 1, 3, 8)]
    return anim_set(frames, anims)


HERO_STATES = {0: 0, 1: 1, 2: 2, 3: 3, 4: 4, 5: 5, 6: 6, 7: 37, 8: 34, 9: 46, 10: 54, 11: 11, 12: 12, 13: 13,
               14: 14, 15: 15, 16: 16, 17: 17, 18: 18, 19: 19, 20: 20}


def bag_set():
    """Kind 20 ("bao"): dropped goods, map pickups, chests, hint and key icons."""
    frames = [
        (-6, -12, 12, 12, 0xE0A020, -6, -12, 12, 12, 0, 0, 0, 0),    # 0 goods on the ground
        (-10, -20, 20, 20, 0x8B5A2B, -10, -20, 20, 20, 0, 0, 0, 0),  # 1 chest
        (-4, -10, 8, 10, 0xFFFF40, 0, 0, 0, 0, 0, 0, 0, 0),          # 2 hint icon
        (-4, -10, 8, 10, 0x40FF40, 0, 0, 0, 0, 0, 0, 0, 0),          # 3 done icon
        (-5, -10, 10, 10, 0xFFFFFF, 0, 0, 0, 0, 0, 0, 0, 0),         # 4 "press 5" / talk icon
        (0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),                     # 5 nothing
    ]
    goods = [(0, 4, 0, 0)]
    anims = [goods] * 28
    anims[5] = [(1, 4, 0, 0)]
    anims[12] = [(5, 4, 0, 0)]
    anims[14] = [(2, 4, 0, 0), (5, 2, 0, 0)]
    anims[15] = [(3, 4, 0, 0)]
    anims[21] = [(0, 4, 0, 0)]
    anims[23] = [(4, 4, 0, 0), (5, 2, 0, 0)]
    anims[24] = [(4, 4, 0, 0), (5, 4, 0, 0)]
    anims[26] = anims[27] = [(2, 4, 0, 0)]
    return anim_set(frames, anims)


def effect_set():
    """Kind 201 ("tx"): sparks, edge waves, landing dust."""
    frames = [
        (-10, -30, 20, 20, 0xFFFF80, 0, 0, 0, 0, 0, 0, 0, 0),
        (-12, -8, 24, 8, 0xC0C0C0, 0, 0, 0, 0, 0, 0, 0, 0),
        (-8, -16, 16, 16, 0x80E0FF, -8, -16, 16, 16, -8, -16, 16, 16),
        (-6, -6, 12, 12, 0xFF6040, 0, 0, 0, 0, 0, 0, 0, 0),
    ]
    anims = [[(0, 2, 0, 0)] * 3, [(1, 2, 0, 0)] * 3, [(2, 2, 6, 0)] * 3, [(2, 1, 6, 0)], [(3, 3, 0, 0)],
             [(3, 2, 0, 0)] * 2, [(0, 2, 0, 0)] * 2, [(3, 2, 0, 0)], [(3, 2, 0, 0)], [(3, 2, 0, 0)]]
    return anim_set(frames, anims)


# ---- /rdataj.bin: records (stats) of the sprites that carry them, loot groups, state tables ----
def rdata(records, groups, rows, columns=32):
    data = b'SEROLE\n' + i16(len(records))
    for n, (kind, code, row, group, values) in enumerate(records):
        data += i32(n) + i8(kind) + i16(code) + i16(row) + i16(group) + i16(len(values))
        data += b''.join(u16(v) for v in values)
    data += i16(len(groups))
    for g in groups:
        data += i16(len(g)) + b''.join(i8(id) + i8(weight) + i8(0) for id, weight in g)
    data += i16(columns) + i16(len(rows))
    for row in rows:
        for c in range(columns):
            anim, flag = row.get(c, (0, 2))
            data += i16(anim) + i16(flag)
    return data


HERO = (0, 200, 0, 0, [100, 100, 50, 50, 10, 10, 5, 5, 5, 5, 5, 5, 100, 50])
# Monsters: (code, kind, tile row, loot group, [0, max HP, attack, defence, experience, 0, timer]).
MONSTERS = [(20, 3, 1, 1, [0, 60, 12, 2, 20, 0, 0]), (21, 3, 1, 1, [0, 80, 14, 3, 25, 0, 0]),
            (22, 3, 1, 1, [0, 90, 16, 4, 30, 0, 0]), (23, 3, 1, 2, [0, 110, 18, 5, 40, 0, 0]),
            (24, 3, 1, 2, [0, 130, 20, 6, 50, 0, 0]), (0, 4, 1, 1, [0, 40, 8, 1, 15, 0, 0]),
            (1, 4, 1, 2, [0, 70, 12, 3, 25, 0, 0]), (8, 1, 1, 1, [0, 50, 10, 2, 20, 0, 0]),
            (11, 3, 1, 1, [0, 30, 10, 1, 10, 0, 0]),
            # the arenas' bosses: their HP counts ten thousand times (GameScreen.initEnemyBar)
            (2, 5, 2, 2, [0, 1, 20, 5, 200, 0, 0]), (3, 5, 2, 2, [0, 1, 24, 6, 300, 0, 0]),
            (1, 6, 2, 2, [0, 1, 28, 7, 400, 0, 0])]
# Loot groups: the first entry is an amount of gold, the others goods ids; each with its weight.
LOOT = [[], [(20, 60), (0, 40)], [(50, 40), (0, 30), (1, 20), (83, 10)]]
MONSTER_STATES = {0: 0, 1: 1, 2: 2, 3: 3, 7: 7, 8: 8, 9: 9, 11: 11, 12: 12, 13: 13, 14: 14}


def records():
    return [HERO] + MONSTERS


def tile_rows():
    # row 2, the bosses: their states' animations start at 20, clear of their arrows' and missiles'
    return [{s: (a, 2) for s, a in HERO_STATES.items()}, {s: (a, 2) for s, a in MONSTER_STATES.items()},
            {s: (a + 20, 2) for s, a in MONSTER_STATES.items()}]


def monster_set(colour):
    body = (-12, -32, 24, 32)
    frames = [(-10, -32, 20, 32, colour) + body + NONE,
              (-10, -30, 20, 30, colour) + body + NONE,
              (-10, -32, 32, 32, colour | 0x404040) + body + (6, -28, 24, 20),
              (-12, -28, 24, 28, colour >> 1) + body + NONE,
              (-14, -10, 28, 10, colour >> 1) + NONE + NONE]
    idle = [(0, 8, 0, 0)]
    anims = [idle] * 15
    anims[1] = [(1, 3, 2, 0), (0, 3, 2, 0)] * 2
    anims[2] = [(0, 3, 0, 0), (2, 3, 1, 0), (0, 2, 0, 0)]
    anims[3] = [(0, 4, 0, 0), (2, 4, 2, 0), (0, 3, 0, 0)]
    anims[7] = [(4, 10, 0, 0)]
    anims[8] = [(0, 4, 0, 0)]
    anims[9] = [(3, 4, 0, 0)]
    anims[13] = [(4, 20, 0, 0)]
    anims[14] = [(3, 4, -2, 0)]
    return anim_set(frames, anims)


def boss_set(colour):
    """Kinds 5 and 6, the arenas' bosses (animations 20 on) and what they shoot (6 and 7 flying,
    8 bursting). States 11 and 12 shoot on their marker frames (an attack box one pixel high)."""
    body = (-16, -48, 32, 48)
    frames = [(-16, -48, 32, 48, colour) + body + NONE,
              (-16, -48, 44, 48, colour | 0x404040) + body + (8, -40, 32, 24),
              (-16, -48, 32, 48, colour >> 1) + body + (0, 0, 8, 1),
              (-16, -12, 32, 12, colour >> 1) + NONE + NONE,
              (-3, -12, 6, 12, 0xFFFFFF, 0, 0, 0, 0, -3, -12, 6, 12),
              (-8, -8, 16, 8, 0xFF8000) + NONE + NONE]
    anims = [[(0, 8, 0, 0)]] * 35
    anims[6] = [(4, 2, -4, 4)]
    anims[7] = [(4, 2, 0, 6)] * 8
    anims[8] = [(5, 3, 0, 0)]
    anims[21] = [(0, 4, 1, 0)] * 3
    anims[22] = [(0, 3, 0, 0), (1, 4, 0, 0), (0, 3, 0, 0)]
    anims[23] = anims[22]
    anims[31] = [(0, 6, 0, 0), (2, 1, 0, 0), (0, 6, 0, 0)]
    anims[32] = anims[31]
    anims[33] = [(3, 20, 0, 0)]
    anims[34] = [(0, 4, 0, 0)]
    return anim_set(frames, anims)


def people_set(colour):
    """NPCs and the switches the hero stands at: one standing frame with a body box."""
    return anim_set([(-8, -36, 16, 36, colour, -12, -36, 24, 36) + NONE], [[(0, 8, 0, 0)]] * 16)


def door_set():
    """Kind 17, a barrier that pushes the hero back: closed in animations 1 and 2, open in 0 and 3."""
    closed = (-8, -48, 16, 48, 0x8080A0, -8, -48, 16, 48) + NONE
    opened = (-8, -4, 16, 4, 0x505060) + NONE + NONE
    return anim_set([opened, closed], [[(0, 8, 0, 0)], [(1, 8, 0, 0)], [(1, 8, 0, 0)], [(0, 8, 0, 0)]])


def platform_set():
    """Kind 15, a moving platform: animations 1 and 2 go up and down, 3 and 4 left and right."""
    f = [(-24, -8, 48, 8, 0xA08040, -24, -8, 48, 8) + NONE]
    return anim_set(f, [[(0, 8, 0, 0)], [(0, 1, 0, -1)], [(0, 1, 0, 1)], [(0, 1, -2, 0)], [(0, 1, 2, 0)]])


def thing_set():
    """Kinds 9, 10 and 12: signs, a switch, and a stone that sends waves from the screen's edges
    (animation 2, whose marker frames have a body one pixel high)."""
    sign = (-8, -24, 16, 24, 0xC0A060, -8, -24, 16, 24) + NONE
    switch = (-10, -6, 20, 6, 0xE04040, -10, -6, 20, 6) + NONE
    marker = (-8, -24, 16, 24, 0xFFFFFF, -8, -24, 16, 1) + NONE
    return anim_set([sign, switch, marker], [[(0, 8, 0, 0)], [(1, 8, 0, 0)], [(2, 4, 0, 0), (0, 4, 0, 0)] * 3])


SETS = {'quai': monster_set(0x40A040), 'quai3': monster_set(0xA04040), 'dan': people_set(0xE0C080),
        'dan2': people_set(0xC080E0), 'cua': door_set(), 'be': platform_set(), 'vat': thing_set(),
        'trum': boss_set(0x8040C0)}
SPRITES = {3: 'quai3', 4: 'quai', 1: 'quai', 8: 'dan', 18: 'dan2', 19: 'dan2', 17: 'cua', 15: 'be', 9: 'vat',
           10: 'vat', 12: 'vat', 5: 'trum', 6: 'trum'}
CELLS = {'.': 0, '#': 1, '/': 2, '=': 3, '\\': 4, '!': 6, '|': 55}


def grid(cols, rows, ground=25, extra=()):
    """A map of air with solid ground from row `ground` down; extra: (row, first col, last col, code)."""
    g = [['.'] * cols for _ in range(rows)]
    for r in range(ground, rows):
        g[r] = ['#'] * cols
    for r, c0, c1, ch in extra:
        for c in range(c0, c1 + 1):
            g[r][c] = ch
    return g


def map_file(g, exits, sprites=(), objects=((), (), ()), background=0x304870):
    cols, rows = len(g[0]), len(g)
    data = u16(cols) + u16(rows) + i32(background)
    data += bytes(CELLS[ch] for row in g for ch in row)
    data += u8(len(sprites)) + b''.join(i16(k) + utf(n) for k, n in sprites)
    data += u8(len(exits)) + b''.join(b''.join(i16(v) for v in e) for e in exits)
    for layer in objects:
        data += u8(len(layer))
        for x, y, kind, code, aux, flip, slot, target, anim, value in layer:
            data += i16(x) + i16(y) + i16(kind) + i8(code) + i8(aux) + u8(flip) + i8(slot) + i8(target) + i8(anim) + i16(value)
    return data


def npc(x, npc_id, kind=8, y=399):
    return (x, y, kind, 0, 0, 0, 0, 0, 0, npc_id)


def item(x, value, slot, state=11, y=399):
    """A map pickup (kind 20): state 11 a quest item, 4 gold, 0/1 potions; slot is its unlock flag."""
    return (x, y, 20, 0, 0, 0, slot, 0, state, value)


def monster(x, kind, code, flip=1):
    return (x, 399, kind, code, 0, flip, 0, 0, 0, 0)


def thing(x, kind, anim, value, y=399, aux=0):
    """A map object of layer 0: a chest (kind 20, animation 5, aux the pickup it opens into), a
    switch (12), a barrier (17, value 100 for the one switches open, 300 and 301 for an ambush's),
    a platform (15), a sign (10), a wave stone (9)."""
    return (x, y, kind, 0, aux, 0, 0, 0, anim, value)


def barriers(left, right):
    """The two barriers an ambush closes (values 300 and 301), open until it starts."""
    return [thing(left, 17, 0, 300), thing(right, 17, 0, 301)]


# The maps, left to right: exit 0 on a map's left edge leads to exit 1 of the map before it.
CHAIN = [58, 0, 2, 3, 5, 12, 14, 22, 27, 31, 33, 34, 35, 39, 43, 44, 51, 54]


def world():
    """map id: (columns, extra cells, objects of layer 0, monsters of layer 1)."""
    return {
        # the opening, and the end; a ledge under the hero's first place (313, 223). West of the
        # town, a training ground: from the right, potions, gold, a chest of gold, a sign, a wave
        # stone, a switch and the barrier it opens, then monsters between fences and a platform
        # that goes to and fro between turn marks above them
        58: (40, [(14, 16, 22, '#'), (24, 3, 3, '|'), (24, 20, 20, '|'), (22, 4, 4, '!'), (22, 17, 17, '!')],
             [item(600, 1, 0, state=1), item(580, 0, 0, state=0), item(556, 100, 0, state=4), thing(520, 20, 5, 200, aux=4),
              thing(484, 10, 0, 44), thing(452, 9, 2, 45), thing(420, 12, 1, 0), thing(392, 17, 1, 100),
              thing(160, 15, 3, 60, y=360)],
             [monster(120, 4, 0), monster(240, 4, 0)]),
        # the town. From the left: a platform over the way in, a slope up to a step and its ledge, a
        # wall; the ledges the return scenes put the hero on, (944,271) and (1024..1216,207)
        0: (80, [(22, 1, 4, '='), (24, 8, 8, '/'), (24, 9, 12, '#'), (23, 20, 21, '#'), (24, 20, 21, '#'),
                 (17, 57, 61, '#'), (13, 63, 77, '=')],
            [npc(70, 10), npc(175, 11, y=383), npc(250, 47), item(272, 1000, 2, state=4), npc(296, 19),
             npc(420, 12), npc(560, 25, kind=19), npc(640, 30, kind=18), npc(690, 31, kind=18),
             npc(740, 32, kind=18), npc(944, 26, kind=18, y=271), npc(1040, 27, kind=18, y=207),
             npc(1120, 28, kind=18, y=207), npc(1200, 29, kind=18, y=207)], []),
        # the first quests after the gate: monsters, charms, a traveller
        2: (48, [(21, 20, 26, '=')], [npc(60, 24), npc(300, 13), item(710, 91, 0), item(750, 91, 1)],
            [monster(520, 4, 0), monster(620, 4, 0)]),
        3: (60, [(20, 36, 50, '=')], [npc(120, 17)] + barriers(520, 840), []),
        # NPC 20 sends the hero on to map 31: east of the gate, as that map is
        5: (48, [(20, 10, 16, '=')], [npc(150, 40, kind=18), npc(300, 16), npc(400, 20)],
            [monster(520, 3, 20), monster(620, 3, 20)]),
        12: (48, [(15, 24, 30, '#')], [npc(150, 41, kind=18), npc(260, 14)], []),
        14: (48, [], [npc(120, 18)] + barriers(320, 660), []),
        22: (48, [(20, 10, 16, '=')], [npc(120, 23)] + barriers(330, 760), []),
        27: (48, [], [npc(400, 33)], []),
        31: (48, [(24, 2, 6, '#'), (18, 37, 43, '#')], [npc(150, 42, kind=18), npc(300, 21), npc(420, 34)],
             [monster(520, 3, 21), monster(600, 3, 21), monster(680, 3, 21)]),
        33: (48, [], [npc(200, 35), item(500, 92, 5)], []),
        34: (48, [], [npc(200, 36)], []),
        35: (48, [], [npc(200, 15), npc(300, 37)], [monster(560, 3, 23), monster(660, 3, 23)]),
        39: (48, [], [npc(200, 38)] + barriers(330, 760), []),
        43: (48, [], [npc(200, 39)] + barriers(330, 760), []),
        44: (48, [(22, 18, 46, '=')], [npc(200, 48), npc(250, 49)] + barriers(300, 740), []),
        51: (48, [], [npc(200, 50), npc(260, 51)] + barriers(330, 760), []),
        54: (48, [], [npc(150, 43, kind=18), npc(260, 44), npc(360, 45), npc(460, 46)], []),
    }


# Maps whose ambushes stand on a floor one row lower (feet at y 415).
GROUND = {22: 26, 39: 26, 43: 26, 51: 26}
# The kinds GameScreen spawns on a map besides the map's own: its ambush, quest 19's pair on map 27.
SPAWNED = {3: [3], 14: [3], 22: [3], 27: [3], 39: [3, 4], 43: [4], 44: [1], 51: [3]}


ARENAS = [(59, (5, 2)), (65, (5, 3)), (71, (6, 1))]    # first map of each series, its boss (kind, code)


def arenas():
    """Six maps a series, entered at exit 1 of the first (on its left); exits lead on to exit 0 of
    the next, and back to an exit 1, which the arena ignores. The last holds the boss."""
    m = {}
    for first, (kind, code) in ARENAS:
        for n in range(6):
            mid = first + n
            forward = (mid + 1, 0) if n < 5 else (-1, -1)
            if n == 0:
                exits = [(21, 23, 3, 0, 2) + forward, (21, 0, 3, 0, 3) + (0, 1)]
            else:
                exits = [(21, 0, 3, 0, 3) + (mid - 1, 1), (21, 23, 3, 0, 2) + forward]
            things, monsters = [], [monster(200, 4, 0), monster(300, 3, 11)]
            if n == 5:
                monsters = [(300, 399, kind, code, 0, 1, 0, 0, 0, 0)]
            kinds = sorted({o[2] for o in things + monsters})
            m[mid] = map_file(grid(24, 30), exits, [(k, SPRITES[k]) for k in kinds], (things, monsters, ()),
                              background=0x482830)
    return m


def maps():
    m = arenas()
    w = world()
    for n, mid in enumerate(CHAIN):
        cols, extra, things, monsters = w[mid]
        ground = GROUND.get(mid, 25)
        left = (CHAIN[n - 1], 1) if n > 0 else (-1, -1)
        right = (CHAIN[n + 1], 0) if n + 1 < len(CHAIN) else (-1, -1)
        exits = [(ground - 4, 0, 3, 0, 3) + left, (ground - 4, cols - 1, 3, 0, 2) + right]
        kinds = sorted({o[2] for o in things + monsters if o[2] in SPRITES} | set(SPAWNED.get(mid, [])))
        m[mid] = map_file(grid(cols, 30, ground, extra), exits, [(k, SPRITES[k]) for k in kinds],
                          (things, monsters, ()))
    return m


MISSIONS = [  # id, type (0 kill, 1 collect, 2 talk, 3 reach), title, description, entries (id, goal, extra)
    (7, 3, 'Phía đông', 'Hãy đi đến vùng đất phía đông.', [(2, 10, 24)]),
    (8, 0, 'Diệt quái', 'Diệt 2 quái vật.', [(4, 2, 0)]),
    (11, 1, 'Tìm bùa', 'Nhặt 2 lá bùa.', [(91, 2, 0)]),
    (13, 2, 'Lữ khách', 'Hãy nói chuyện với người lữ khách.', [(13, 1, 0)]),
    (17, 2, 'Ẩn sĩ', 'Hãy nói chuyện với ẩn sĩ.', [(14, 1, 0)]),
    (19, 0, 'Phục kích', 'Diệt 2 quái vật phục kích.', [(3, 2, 0)]),
    (20, 3, 'Vách đá', 'Hãy lên vách đá.', [(31, 40, 17)]),
    (21, 2, 'Người canh', 'Hãy nói chuyện với người canh.', [(21, 1, 0)]),
    (22, 0, 'Diệt quái', 'Diệt 3 quái vật.', [(3, 3, 0)]),
    (23, 1, 'Tìm ngọc', 'Nhặt viên ngọc.', [(92, 1, 0)]),
    (24, 3, 'Đền cổ', 'Hãy đến đền cổ.', [(35, 2, 24)]),
    (25, 2, 'Hiền nhân', 'Hãy nói chuyện với hiền nhân.', [(15, 1, 0)]),
    (26, 0, 'Trận cuối', 'Diệt 2 quái vật.', [(3, 2, 0)]),
]


def missions():
    data = u8(len(MISSIONS))
    for qid, kind, title, text, entries in MISSIONS:
        data += u8(qid) + u8(kind) + utf(title) + utf(text) + utf('quest') + utf(str(qid))
        data += u8(len(entries)) + b''.join(i16(a) + i16(b) + i16(c) for a, b, c in entries)
    return data


if __name__ == '__main__':
    out('da/mtkui.dat', ui_images())
    out('ui.bin', ui_frames())
    out('ani/hero.bin', hero_set())
    out('ani/bao.bin', bag_set())
    out('ani/tx.bin', effect_set())
    out('rdataj.bin', rdata(records(), LOOT, tile_rows()))
    for name, data in SETS.items():
        out('ani/%s.bin' % name, data)
    for mid, data in maps().items():
        out('map/m%d.bin' % mid, data)
    out('mission.dat', missions())


# ---- /goods.bin: the goods table ----
GOODS_COLUMNS = 17            # 1 name, 2 description, 4 pickup state, 5 category, 7-12 stats,
TEXT_COLUMNS = (1, 2)         # 13 grade, 14 next id, 15 price, 16 required level
SKILL_TEXTS = [  # the skill descriptions GameScreen holds (itemNames 3 to 6)
    "# C1 sáng khẩn cấp: # C0 phí đến trước mặt kẻ thù và địch đẩy lùi.",
    "# C1 Blade of Light: # C0 đưa ra từ cả hai phía của sóng lưỡi.",
    "# C1 ánh sáng của hy vọng: # C0 cầu nguyện sáng, việc điều trị của chính nó.",
    "# C1 Light bí tích rửa tội: # C0 qua cú sốc lớn radio đầy đủ, không chỉ thiệt hại đối phương, "
    "hoặc bạn có thể điều trị cho mình.",
]


def goods():
    rows = [{} for _ in range(226)]

    def row(i, name, text='', v=None):
        rows[i].update(v or {})
        rows[i][1] = name
        rows[i][2] = text or name
    for lv in range(5):                                 # potions and their skill levels
        row(2 * lv, 'Bình máu', 'Hồi %d%% máu' % (30 + 10 * lv), v={4: 0, 7: 30 + 10 * lv, 13: lv,
            14: 2 * lv + 2 if lv < 4 else 2 * lv, 15: 1000 * (lv + 1)})
        row(2 * lv + 1, 'Bình phép', 'Hồi %d%% phép' % (30 + 10 * lv), v={4: 1, 8: 30 + 10 * lv, 13: lv,
            14: 2 * lv + 3 if lv < 4 else 2 * lv + 1, 15: 1000 * (lv + 1)})
    for s, (name, stat) in enumerate([('Kiếm', 9), ('Giáp', 10), ('Mũ', 7), ('Giày', 11), ('Nhẫn', 12)]):
        for grade in range(11):
            i = 10 + 11 * s + grade
            row(i, '%s +%d' % (name, grade), v={stat: 5 * (grade + 1), 13: grade, 14: i + 1 if grade < 10 else i,
                15: 200 * (grade + 1), 16: 3 * grade})
    for a in range(20):                                 # achievements: stat goods, then names
        row(83 + a, 'Huy hiệu %d' % (a + 1), 'Máu +%d' % (5 * (a + 1)), v={5: 1, 7: 5 * (a + 1), 4: 2})
        row(103 + a, 'Thành tựu %d' % (a + 1), v={5: 2})
    for i, name in enumerate(['Lên 10 cấp', '8000 vàng', 'Gấp đôi kinh nghiệm', 'Gấp ba vàng', '99 bình thuốc',
                              'Thanh kiếm huyền thoại', 'Bộ giáp']):    # the shop's offers 0 to 6
        row(129 + i, name, v={5: 4})
    row(155, 'Hồi phục', v={5: 4})
    for line in range(4):                               # the four skill lines, levels 0 to 5
        for lv in range(6):
            row(156 + 6 * line + lv, 'Kỹ năng %d' % (line + 1), SKILL_TEXTS[line], v={9: 50 + 5 * lv, 10: 5 + lv})
    data = u16(len(rows)) + u8(GOODS_COLUMNS)
    data += bytes(1 if c in TEXT_COLUMNS else 0 for c in range(GOODS_COLUMNS))
    for r in rows:
        for c in range(GOODS_COLUMNS):
            data += utf(r.get(c, '')) if c in TEXT_COLUMNS else i32(r.get(c, 0))
    return data


# ---- the purchase screen's tables: what each offer is, and the SMS tariffs by phone model ----
def sms_text(text):
    b = text.encode('utf-8')
    return struct.pack('<H', len(b)) + b


OFFERS = [('Mở khóa trò chơi', 2), ('Tiếp tục hành trình', 1), ('Hồi sinh', 1), ('Lên 10 cấp', 1), ('8000 vàng', 1),
          ('Gấp đôi kinh nghiệm', 1), ('Gấp ba vàng', 1), ('99 bình thuốc', 1), ('Thanh kiếm huyền thoại', 1),
          ('Bộ giáp', 1), ('Hồi phục', 1)]
TARIFFS = [('N7610', 0, '8038', 'GAME', 15)]


def sms_items():
    return u8(len(OFFERS)) + b''.join(sms_text(name) + u8(millions) + u8(1) for name, millions in OFFERS)


def sms_payments():
    data = struct.pack('<H', len(TARIFFS)) + u8(len(TARIFFS))
    for model, key, code, keyword, price in TARIFFS:
        data += sms_text(model) + u8(key) + sms_text(code) + sms_text(keyword) + u8(price)
    return data


if __name__ == '__main__':
    out('sms/items.bin', sms_items())
    out('sms/payment.bin', sms_payments())
    out('goods.bin', goods())
