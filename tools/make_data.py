#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: v.l (strings), cs.i (image pack),
cs.s (sounds), g.dat (maps) and the PNG files that BattleScreen loads by name.
The art is a placeholder: flat one-colour images of the right size; images drawn over
the map are see-through. Run from the project's root: python3 tools/make_data.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png_parts(w, h, rgb, alpha=255):
    """A one-colour indexed PNG, split as FrameAssembler joins it: IHDR, PLTE (+tRNS), IDAT."""
    ihdr = chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    pal = chunk(b'PLTE', bytes(rgb))
    if alpha < 255:
        pal += chunk(b'tRNS', bytes([alpha]))
    idat = chunk(b'IDAT', zlib.compress(b'\0' * ((w + 1) * h)))
    return ihdr, pal, idat


SIGNATURE = b'\x89PNG\r\n\x1a\n'
IEND = chunk(b'IEND', b'')


def png(w, h, rgb, alpha=255):
    return SIGNATURE + b''.join(png_parts(w, h, rgb, alpha)) + IEND


# (width, height, colour, alpha) for frames 0 to 87, in the order BattleScreen and MenuScreen load them
FRAMES = (
    [(16, 16, (60, 150, 40), 255), (16, 16, (110, 100, 50), 255)]          # 0-1 terrain: grass, hills
    + [(16, 16, (200, 170, 110), 255)] * 10                                  # 2-11 roads
    + [(16, 16, (230, 200, 0), 255), (16, 16, (150, 90, 40), 255), (16, 16, (150, 150, 170), 255)]  # 12-14 shrines
    + [(16, 16, (255, 0, 0), 110)] * 2 + [(16, 16, (0, 0, 0), 130)] * 2      # 15-18 banners: hit, death
    + [(16, 16, (255, 60, 60), 140)]                                         # 19 cursor over an enemy
    + [(16, 16, (255, 255, 255), 140), (16, 16, (255, 255, 255), 90)]        # 20-21 map cursor
    + [(16, 16, c, 255) for c in ((220, 180, 0), (200, 140, 0), (200, 40, 40), (40, 80, 200), (40, 200, 200), (140, 60, 160))]  # 22-27 structures
    + [(16, 16, c, 255) for c in ((120, 60, 20), (90, 90, 90), (20, 110, 60), (170, 170, 170), (90, 40, 140), (60, 20, 20))]    # 28-33 dwellings
    + [(16, 16, c, 255) for c in ((70, 70, 70), (150, 120, 90), (30, 160, 90), (190, 190, 210), (110, 60, 200),
                                  (200, 100, 160), (30, 60, 230), (20, 20, 20)) for _ in range(3)]                             # 34-57 units
    + [(8, 8, (40, 90, 255), 255), (8, 8, (230, 40, 40), 255), (8, 8, (40, 200, 40), 255), (8, 8, (240, 240, 0), 255)]          # 58-61 icons
    + [(8, 6, (113, 86, 33), 255)] * 3                                      # 62-64 panel arrows
    + [(8, 8, (40, 90, 255), 255), (8, 8, (230, 40, 40), 255)]              # 65-66 badges
    + [(8, 8, (255, 210, 0), 255)] * 2                                      # 67-68 coins
    + [(16, 16, (30, 100, 30), 255), (16, 16, (120, 120, 120), 255)] + [(16, 16, (80, 130, 60), 255)] * 11  # 69-81 layer 2
    + [(16, 16, (60, 120, 255), 100), (16, 16, (255, 255, 0), 120)]         # 82-83 highlight and path markers
    + [(4, 4, (121, 99, 50), 255), (4, 4, (121, 99, 50), 255)]              # 84-85 panel border tiles
    + [(96, 40, (200, 40, 40), 255), (128, 160, (20, 40, 90), 255)]         # 86 logo, 87 menu background
)


def image_pack():
    headers, palettes, datas, index = [], [], [], []
    def slot(table, part):
        if part not in table:
            table.append(part)
        return table.index(part)
    for w, h, rgb, alpha in FRAMES:
        ihdr, pal, idat = png_parts(w, h, rgb, alpha)
        index.append((slot(headers, ihdr), slot(palettes, pal), slot(datas, idat)))
    out = struct.pack('>h', len(index))
    for parts in index:
        out += struct.pack('>hhh', *parts)
    out += SIGNATURE + struct.pack('>h', len(headers)) + b''.join(headers)
    for table in (palettes, datas):
        out += struct.pack('>h', len(table)) + b''.join(struct.pack('>i', len(p)) + p for p in table)
    return out + IEND


MENU = ['New', 'Continue', 'Game', 'Sound', 'On', 'Off', 'Exit', 'Credits',
        'Move the cursor with the arrows or 2, 4, 6 and 8. Press 5 or fire on a highlighted cell to move the '
        'active unit there, on an enemy to attack it, on a structure to claim it with your Hero, on a dwelling '
        'to recruit and on a shrine to use it. Press 5 on the unit itself to skip it. 0 shows the card of the '
        'unit under the cursor, # opens the game menu. Defeat every enemy unit to win the level.',
        'Help',
        'Castle Siege. A turn-based strategy game. Programming, art and sound: the Castle Siege team.']
PANEL = ['This', 'camp yields', '+', 'gp', 'per', 'turn', 'It', 'stores', 'up to ', '.',
         'Claim the', 'for', '?', 'tower gives', 'to', 'all', 'your units', 'lair lets', '', 'more',
         'unit', 'for', 'hire', 'dwelling houses', 's', 'Hire', 'available', 'Strong', 'against', 'A',
         '', 'and', 'melee', 'ranged', '', 'flyer']
OPTIONS = ['Close', 'Sound On', 'Sound Off', 'Main menu', 'Quit']
NAMES = ['Rogue', '', 'Elf', 'Soldier', 'Knight', 'Mage', 'Beholder', 'Hero', 'Dark']


def strings():
    series, table = [MENU, PANEL, OPTIONS, NAMES], []
    out = struct.pack('>h', len(series))
    for texts in series:
        out += struct.pack('>h', len(texts))
        for text in texts:
            out += struct.pack('>h', len(table))
            table.append(text)
    return out + struct.pack('>h', len(table)) + b''.join(utf(t) for t in table)


def midi(note):
    track = bytes([0, 0x90, note, 100, 0x60, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def sounds():
    tracks = [midi(60 + n) for n in range(7)]
    return bytes([len(tracks)]) + b''.join(struct.pack('>i', len(t)) for t in tracks) + b''.join(tracks)


# layer 0: terrain; layer 1: roads 0-9, structures 10-15, dwellings 16-21, shrines 22-24; layer 2: 13 objects
LAYERS = [
    ('Terrain', [('Land', [(100, 'Grass'), (120, 'Hills')])]),
    ('Sites', [('Roads', [(0, 'Road')] * 10),
               ('Structures', [(0, n) for n in ('Gold mine', 'Sawmill', 'Armoury', 'Fort', 'Stables', 'Tower')]),
               ('Dwellings', [(0, n) for n in ('Hideout', 'Barracks', 'Grove', 'Castle', 'Academy', 'Lair')]),
               ('Shrines', [(0, 'Hidden cache'), (0, 'Road sign'), (0, "Sage's stone")])]),
    ('Objects', [('Nature', [(20, 'Tree'), (-1, 'Rock')] + [(0, 'Flowers')] * 11)]),
]
# map keys: terrain '.' grass 'h' hills; sites 'R' road, 'X' crossing, '0'-'5' structures, 'a'-'f' dwellings,
# 'C' cache, 's' road sign, 'g' sage's stone; objects 't' tree 'r' rock
SITE = dict({'R': 1, '-': 0, 'X': 2, 'C': 22, 's': 23, 'g': 24},
            **{str(n): 10 + n for n in range(6)}, **{'abcdef'[n]: 16 + n for n in range(6)})
LEVELS = [
    dict(name='Level 1', text='The border',
         terrain=['........', '........', '.hh.....', 'h.......', '........',
                  '........', '........', '........', '........', '........'],
         sites=['...R....', '...R..1.', '...R....', '...R..e.', '2.gR....',
                '---X--s-', '.C.R..3.', '...R....', '.C.R.a..', '...R..C.'],
         objects=['tt......', '........', '.......t', '.r......', '........',
                  '........', '........', '........', '........', 't......t'],
         events=[([(7, 3), (6, 3)], 'Scouts report: the Dark Hero waits to the north. '
                  'Find the hidden caches and claim structures for gold and strength!')],
         enemy=[(7, 1, 3), (0, 2, 4)],
         player=[(6, 8, 3), (3, 7, 2), (2, 9, 4)]),
    dict(name='Level 2', text="The Dark Hero's keep",
         terrain=['hh......', '........', '........', '........', '........',
                  '........', '........', '........', '........', 'h.......'],
         sites=['....R...', '.0..R...', '....R.5.', '----X---', '.b..R...',
                '....R.d.', '.C..R...', '..4.R.C.', '....R...', '....R...'],
         objects=['......tt', '........', '........', '........', '.......r',
                  '........', '........', '........', 't......t', '........'],
         events=[([(6, 4), (5, 4)], "The Dark Hero's last stand! Defeat his army to complete Castle Siege.")],
         enemy=[(7, 0, 4), (1, 1, 5)],
         player=[(6, 8, 4), (3, 8, 3), (4, 9, 5)]),
]


def game_data():
    defs = b''
    for name, groups in LAYERS:
        defs += utf(name) + bytes([len(groups)])
        for gname, tiles in groups:
            defs += b'\0\0' + utf(gname) + bytes([len(tiles)])
            for cost, tname in tiles:
                defs += struct.pack('>b', cost) + utf(tname)
    levels = []
    for lv in LEVELS:
        out = utf(lv['name']) + utf(lv['text']) + bytes([10, 8])
        for rows, codes in ((lv['terrain'], {'.': 0, 'h': 1}), (lv['sites'], SITE), (lv['objects'], {'t': 0, 'r': 1})):
            for row in rows:
                out += struct.pack('>8b', *[codes.get(ch, -1) for ch in row])
        out += bytes([len(lv['events'])])
        for cells, text in lv['events']:
            out += bytes([len(cells)]) + b''.join(bytes(c) for c in cells) + utf(text)
        for side in (lv['enemy'], lv['player']):
            out += bytes([len(side)]) + b''.join(bytes([t, 0, r, c]) for t, r, c in side)
        levels.append(out)
    header = 2 + 2 * len(LAYERS) + 2 * len(levels)
    offsets, pos = [], header + len(defs)
    for out in levels:
        offsets.append(pos)
        pos += len(out)
    return (bytes([len(LAYERS), len(levels)]) + struct.pack('>%dh' % len(LAYERS), *[header] * len(LAYERS))
            + struct.pack('>%dh' % len(levels), *offsets) + defs + b''.join(levels))


def main():
    files = {'v.l': strings(), 'cs.i': image_pack(), 'cs.s': sounds(), 'g.dat': game_data(),
             'arrow_green_up.png': png(8, 6, (40, 200, 40))}
    for unit in ('rogue', 'soldier', 'elf', 'knight', 'mage', 'beholder', 'hero', 'darkhero'):
        for n in range(3):
            files['unit_%s_flipped_%d.png' % (unit, n)] = png(16, 16, (200, 200, 200))
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
