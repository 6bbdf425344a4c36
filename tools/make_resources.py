#!/usr/bin/env python3
"""Writes the game's packed resources into src/main/resources from the plain tables below.

Run from the project root:  python3 tools/make_resources.py
Every file is in the LZMA "alone" format with its real size in header bytes 5..12. The art and the
sounds are missing: each sprite frame is a blank placeholder (the outline of its box, drawn by
Sprite) and each sound a MIDI file with no notes. The texts are placeholders that name their index.
Running it again gives the same bytes.
"""
import lzma
import math
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
ALL_LEVELS = 0x3FF  # sub-stage bits for levels 0..9


def stages(*s):
    return sum(1 << i for i in s)


GAME_STAGES = (3, 4, 5, 6, 7, 8, 9)
SHOWN_STAGES = (1, 2) + GAME_STAGES

# ---------------------------------------------------------------------------------------------
# Sprites: index -> frames, animations, stages, palettes.
#   frames: list of boxes (x, y, w, h) about the frame's origin; 'frames' may be a count with a
#   default box; 'anims': list of animations, each a list of (frame, ticks); a count gives
#   animation a = frame a (mod the frame count) for 3 ticks.
# ---------------------------------------------------------------------------------------------
WHITE, YELLOW, CYAN = 0xFFFFFF, 0xFFE040, 0x40E0FF
FONT_CHARS = '0123456789#+-./ACDEHMOTX'


def box(w, h):
    """A box with its origin at the bottom centre."""
    return (-(w // 2), -h, w, h)


def font(glyph_w, glyph_h):
    return dict(frames=[(0, 0, glyph_w, glyph_h)] * len(FONT_CHARS), anims=0, stages=SHOWN_STAGES,
                colours=[WHITE, YELLOW, CYAN], char_height=glyph_h, line_spacing=1,
                glyphs=[(c, i) for i, c in enumerate(FONT_CHARS)])


def sprite(frames, anims, stage_list, colour=0x808080, default=(-8, -16, 16, 16), **over):
    boxes = [default] * frames if isinstance(frames, int) else list(frames)
    for f, b in over.get('boxes', {}).items():
        boxes[f] = b
    return dict(frames=boxes, anims=anims, stages=stage_list, colours=[colour])


SPRITES = {
    0: sprite(8, 6, (2,), 0xC08040),
    1: font(6, 9),
    2: font(5, 7),
    3: sprite(4, 0, SHOWN_STAGES, 0xFFFFFF, (0, 0, 10, 8)),
    4: sprite(5, 0, SHOWN_STAGES, 0xA0A0FF, boxes={2: (-90, -40, 180, 80), 3: (0, 0, 208, 20), 4: (-100, -15, 200, 30)}),
    5: sprite(1, 0, (1,), 0xFF8000, (-40, -30, 80, 60)),
    6: sprite(2, 0, (1,), 0xFF4080, (0, 0, 120, 60)),
    7: sprite(3, 5, (1,), 0x80FF80, boxes={2: (-100, 0, 200, 30)}),
    8: sprite(6, [[(a + 1, 3)] for a in range(5)], SHOWN_STAGES, 0x4080FF, (-4, -4, 8, 8), boxes={0: (0, 0, 33, 204)}),
    9: sprite(4, 0, SHOWN_STAGES, 0x606060, boxes={0: (0, 0, 225, 204), 1: (0, 0, 208, 8), 2: (0, 0, 8, 8), 3: (0, 0, 208, 20)}),
    10: sprite(1, 2, (1,), 0x40A040, (0, 0, 208, 204)),
    11: sprite(2, 0, (1,), 0x40A0A0),
    # Map: anims 2/3 cursor on an open/locked slot, 4 a slot appears (once), 5 a new slot; 6 the menu's "new"
    # icon; stars (29) under the slot, record stars (30) 7 wide. Frames 0..6 and 33..39 get their boxes on the
    # slots below MAP_SLOTS.
    12: sprite(40, [[(0, 3)], [(1, 3)], [(18, 3)], [(19, 3)], [(20, 2), (21, 2), (22, 2)], [(22, 3), (23, 3)], [(28, 3)]],
               SHOWN_STAGES, 0xE0E000, boxes={29: (0, 12, 7, 7), 30: (0, -4, 7, 7), 18: (-14, -14, 28, 28), 19: (-6, -6, 12, 12),
                                              20: (-3, -3, 6, 6), 21: (-6, -6, 12, 12), 22: (-9, -9, 18, 18), 23: (-12, -12, 24, 24)}),
    13: sprite(1, 0, ()),
    14: sprite(52, 18, (3,), 0xFF0000),
    15: sprite(20, 6, (3,), 0x00FF00, boxes={0: (-104, -102, 208, 204)}),
    16: sprite(8, 7, (2, 3), 0xFF00FF),
    17: sprite(8, 4, (2, 3), 0x00FFFF),
    18: sprite(8, 4, (3,), 0x00FFFF),
    19: sprite(8, 5, (3,), 0x00FFFF),
    20: sprite(16, 15, (3,), 0xFFFF00),
    21: sprite(4, 1, (4,), 0x80FF00, boxes={0: (0, 0, 12, 12)}),
    22: sprite(16, 16, (4,), 0xFF8080),
    23: sprite(32, 30, (4,), 0x80FF80),
    24: sprite(32, 30, (4,), 0xFF4040),
    25: sprite(20, 5, (4,), 0xFFFFFF),
    26: sprite(4, 0, (4, 7), 0xFFFFFF),
    27: sprite(40, 36, (5,), 0xFFFF00),
    28: sprite(44, 19, (5,), 0xFF80FF),
    29: sprite(30, 30, (5,), 0xFF0000),
    30: sprite(30, 30, (5,), 0x00FF00),
    31: sprite(30, 30, (5,), 0x0000FF),
    32: sprite(16, 0, (5,), 0x404040, (0, 0, 16, 16)),
    33: sprite(16, 0, (5,), 0x808080, (0, 0, 16, 16)),
    34: sprite(75, 24, (6,), 0xFFFF00),
    35: sprite(40, 40, (6,), 0xFF8000),
    # Runner: frames 0/1 the backdrop, 3/4 the two 28x7 HUD icons (animations 0/1); frame 6 the typing game's strip.
    36: sprite(7, [[(3, 3)], [(4, 3)], [(2, 3)]], (6, 9), 0x808080,
               boxes={0: (0, 0, 208, 208), 1: (0, 0, 208, 208), 3: (0, 0, 28, 7), 4: (0, 0, 28, 7), 6: (0, 0, 402, 154)}),
    37: sprite(8, 8, (7,), 0x0000FF, (-22, -8, 44, 8)),
    38: sprite(130, 68, (7,), 0xFF8000, boxes={0: (-8, -2, 16, 2), 1: (-8, -2, 16, 2)}),
    39: sprite(1, 0, (7,), 0x404040, (0, 0, 208, 204)),
    # A pad's box is its player's head, 31..48 px above its origin: a settled pad stands 13 px
    # up, so a falling ball (16 px tall) meets it from height 61 down to 28, where it is lost.
    40: sprite(132, 132, (8,), 0x00FF00, (-12, -48, 24, 17)),
    # The ball, its shadow, the throws left and the runner are red: the pads game draws on white.
    41: sprite(16, 10, (8,), 0xFF0000),
    42: sprite(7, 7, (8,), 0x8080FF),
    43: sprite(127, 50, (9,), 0xFFFF00),
    44: sprite(121, 64, (9,), 0xFF0000),
    45: sprite(1, 1, (0,), 0xFFFFFF, (-50, -20, 100, 40)),
}
# The splash plays for 2 seconds.
SPRITES[45]['anims'] = [[(0, 20)]]


def sprite_bytes(sp):
    boxes = sp['frames']
    anims = sp['anims']
    if isinstance(anims, int):
        anims = [[(a % len(boxes), 3)] for a in range(anims)]
    out = bytearray(struct.pack('>b', len(sp['colours'])))
    for c in sp['colours']:
        out += struct.pack('>i', c)
    out += struct.pack('>h', len(boxes))
    for b in boxes:
        out += struct.pack('>hhhh', *b)
    out += struct.pack('>h', len(anims))
    for a in anims:
        out += struct.pack('>b', len(a))
        for frame, ticks in a:
            out += struct.pack('>hb', frame, ticks)
    glyphs = sp.get('glyphs', [])
    out += struct.pack('>bbh', sp.get('char_height', 0), sp.get('line_spacing', 0), len(glyphs))
    for c, f in glyphs:
        out += struct.pack('>Hh', ord(c), f)
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# Sounds: 11 pages, each a MIDI file with no notes.
# ---------------------------------------------------------------------------------------------
SILENT_MIDI = b'MThd' + struct.pack('>ihhh', 6, 0, 1, 96) + b'MTrk' + struct.pack('>i', 4) + b'\x00\xff\x2f\x00'


# ---------------------------------------------------------------------------------------------
# levelData pages (CONFIG type 3)
# ---------------------------------------------------------------------------------------------
def cos_table():
    return b''.join(struct.pack('>h', int(round(math.cos(math.radians(d)) * 4096))) for d in range(91))


# Map: 7 slots of x, y, then the neighbour + 1 up, down, left, right.
MAP_SLOTS = [(40, 70), (80, 70), (120, 70), (160, 70), (60, 140), (100, 140), (140, 140)]
MAP_LINKS = [  # up, down, left, right (slot numbers)
    (0, 4, 0, 1), (1, 4, 0, 2), (2, 5, 1, 3), (3, 6, 2, 3), (0, 4, 4, 5), (2, 5, 4, 6), (3, 6, 5, 6)]


# The map draws the open-slot frames 0..6 and the cleared marks 33..39 of sprites[12] at 0,0.
for _s, (_x, _y) in enumerate(MAP_SLOTS):
    SPRITES[12]['frames'][_s] = (_x - 10, _y - 10, 20, 20)
    SPRITES[12]['frames'][33 + _s] = (_x - 4, _y - 4, 8, 8)


def map_page():
    out = bytearray()
    for (x, y), links in zip(MAP_SLOTS, MAP_LINKS):
        out += bytes([x, y] + [n + 1 for n in links])
    return bytes(out)


def rows(values, count):
    """The same row repeated for each level."""
    return bytes(b & 0xFF for b in values) * count


RHYTHM_ROW = [1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 0, 0, 1, 2, 1, 0, 20, 5, 20]
TRACK_ROW = [20, 1, 10, 20, 2, 16, 3, 4, 0, 20, 40, 4, 40, 1, 2, 1, 2, 4, 3, 2, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1]
# One corridor (row 1, cols 1..7, walls all around): item at col 1, player start col 2, pellets cols 3..6, both enemy
# spawn points col 7 (a slime, speed 2). The item first, then right, wins; right at once meets the slime.
MAZE_ROW = [7, 1, 7, 1, -1, -1, -1, -1, -1, -1, -1, -1, 2, 5, 0, 2, -1, 0, -1, 0, -1, 0,
            -1, -1, -1, -1, -1, -1, -1, -1, 0, 1, 1, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 0, 2, 1]
RUNNER_ROW = [10, 2, 3]
# Breakout: bricks of 100 take 50 a hit; the second hit breaks one and leaves the rubble (frames 0, 1 of sprite 38).
BREAKOUT_ROW = [2, 6, 1, 2, 2, 2, 2, 2, 2, 2, 50]
# Pads: new pads come from the plus of pads 1, 3, 4, 5, 7 (the arrow keys and fire; pickPadToAdd's
# mask 0xba), so the round starts on pads 3, 4, 5 and grows to all five after hits 2 and 3.
PADS_ROW = [5, 5, 3, 5, 2, 1, 60, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0]

TYPING_ROW = [20, 50, 20, 2, 2, 2, 2, 15, 3, 2]

LEVEL_DATA = [
    cos_table(),
    b'\x00',
    map_page(),
    rows(RHYTHM_ROW, 9),
    rows(TRACK_ROW, 10) + bytes([2, 1]),
    rows(MAZE_ROW, 9) + bytes([2, 1, 20, 20]),
    rows(RUNNER_ROW, 10) + bytes([10, 1, 10]),
    rows(BREAKOUT_ROW + [0], 9) + bytes([20, 20]),
    rows(PADS_ROW, 10),
    rows(TYPING_ROW, 10),
]
LEVEL_DATA_STAGES = [(4, 7, 8), (), (1,), (3,), (4,), (5,), (6,), (7,), (8,), (9,)]


# ---------------------------------------------------------------------------------------------
# levelTables pages (CONFIG type 4): lists of byte rows; noteCharts pages (type 5): int lists.
# ---------------------------------------------------------------------------------------------
def maze_page():
    cols, rows_ = 13, 12  # 208 x 192: the map fills the view down to the HUD strip
    front = [-1 if r == 1 and 1 <= c <= 7 else 0 for r in range(rows_) for c in range(cols)]
    back = [-1] * (cols * rows_)
    return [bytes([16, 16, cols, rows_]) + bytes(b & 0xFF for b in front),
            bytes([16, 16, cols, rows_]) + bytes(b & 0xFF for b in back)]


# Runner: five hurdles (type 0) against five lives, so a round with no jump is lost; the first stands
# 162 px ahead of the player, then one every 147 px. At speed 10 (RUNNER_ROW[0]) a jump clears
# 80 px and a key must come when the hurdle is 17..63 px ahead.
def runner_page():
    return [bytes(4) + bytes([0, 0, 0, 0, 0]), bytes(4) + bytes([30, 20, 20, 20, 20]), bytes(4) + bytes([0, 0, 0, 0, 0])]


def runner_endless_page():
    return [bytes(4) + bytes([0, 1]), bytes(4) + bytes([1, 1]), bytes(4) + bytes([2, 2]),
            bytes(4) + bytes([10, 10]), bytes(4) + bytes([10, 10])]


def breakout_page():
    cols, rows_ = 3, 1
    return [bytes([0, 0, cols, rows_]) + bytes([1] * (cols * rows_))]


LEVEL_TABLES = [maze_page() for _ in range(9)] + [runner_page() for _ in range(9)] + [runner_endless_page()] + \
    [breakout_page() for _ in range(9)]
LEVEL_TABLE_STAGES = [(5, i) for i in range(9)] + [(6, i) for i in range(9)] + [(6, 9)] + [(7, i) for i in range(9)]

RHYTHM_CHART = [1000, 0, 10, 2000, 1, 10, 3000, 2, 10, 4000, 3, 180, 5000, 0, 10, 6000, 1, 10, 7000, 2, 10]
LEVEL_FLAGS = [RHYTHM_CHART for _ in range(9)]


def table_bytes(page):
    out = bytearray(struct.pack('>b', len(page)))
    for row in page:
        out += struct.pack('>H', len(row)) + row
    return bytes(out)


def ints_bytes(values):
    return struct.pack('<H', len(values)) + b''.join(struct.pack('<i', v) for v in values)


# ---------------------------------------------------------------------------------------------
# TEXTS: 194 placeholders; 73, the last string the credits join, keeps the version mark they replace.
# ---------------------------------------------------------------------------------------------
def texts():
    out = bytearray()
    for i in range(194):
        s = 'T%d' % i + (' X.X.X' if i == 73 else '')
        out += struct.pack('>H', len(s)) + s.encode('utf-8')
    return bytes(out)


def pack(data):
    packed = bytearray(lzma.compress(data, format=lzma.FORMAT_ALONE))
    packed[5:13] = struct.pack('<q', len(data))
    return bytes(packed)


def main():
    files = []    # (name, data)
    entries = []  # (type, stage bits, file index | sub-stage bits << 16, offset)

    def add(name, data, kind, stage_bits, levels=ALL_LEVELS, extra_palettes=0):
        files.append((name, data))
        entries.append((kind, stage_bits, len(files) - 1 | levels << 16, 0))
        for _ in range(extra_palettes):
            entries.append((1, stage_bits, len(files) - 1 | levels << 16, 0))

    for i in range(46):
        sp = SPRITES[i]
        add('s%d' % i, sprite_bytes(sp), 0, stages(*sp['stages']), extra_palettes=len(sp['colours']) - 1)
    for i in range(11):
        add('m%d' % i, SILENT_MIDI, 2, stages(1))
    for i, data in enumerate(LEVEL_DATA):
        add('d%d' % i, data, 3, stages(*LEVEL_DATA_STAGES[i]))
    for i, page in enumerate(LEVEL_TABLES):
        stage, level = LEVEL_TABLE_STAGES[i]
        add('t%d' % i, table_bytes(page), 4, stages(stage), 1 << level)
    for i, chart in enumerate(LEVEL_FLAGS):
        add('f%d' % i, ints_bytes(chart), 5, stages(3), 1 << i)

    config = bytearray(struct.pack('>b', len(files)))
    for name, _ in files:
        config += struct.pack('>H', len(name)) + name.encode()
    for _, data in files:
        config += struct.pack('>i', len(data))
    config += struct.pack('>h', len(entries))
    for e in entries:
        config += struct.pack('>iiii', *e)

    os.makedirs(OUT, exist_ok=True)
    for name, data in files + [('CONFIG', bytes(config)), ('TEXTS', texts())]:
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(pack(data))


if __name__ == '__main__':
    main()
