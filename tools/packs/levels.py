"""Level packs /11 ... /19 (levels 0..8), the tile sets /9, and DIALOGS for the language pack.

A level pack's entries (all little-endian), as GameCanvas's loader reads them:
  0  the scripts (parseScripts): u8 count; per script u16 id, u8 actions, 2 spare bytes; per
     action u8 kind, a spare byte, a u16 entity id for kinds 2 and 3, u16 block count; per block
     u16 tick, u8 command count, the commands (opcode, payload).
  1  the entity records: u8 type, u16 id, s16 x, s16 y, u8 n, n s16 (Device's record entry:
     animation, status bits, progress bit, variant or text line, patrol range).
  2, 3, 4    layer 0: cells (a tile frame per cell, 0xFF empty), flip flags (none), u16 columns
             and rows; 5, 6, 7 layer 1; 11, 12, 13 layer 3; 14, 15, 16 layer 4 (no level has it).
  8  the collision map (a byte per cell, row-major: 0 free, 1 solid); 10 its columns and rows.
A level is drawn from a map of characters, 30-pixel cells: '#' ground, '=' platform (both solid,
layer 0), '~' scenery (layer 1), and the records standing in their cell: P player, E enemy,
c coin, h heart, K checkpoint, S sign, X exit. Ground tops get grass on layer 3 where the level
has that layer.
"""
from pack import pack, u8, s16, u16
from sprites import block_sprite

# GameCanvas's levelKinds and levelLayerSprites rows: GameCanvas loads layer 0, 1, 3
# or 4 when byte 0, 1, 3 or 4 is not -1, with the /9 tile set in bytes 1, 2, 3 and 4
KINDS = [0, 0, 1, 5, 3, 3, 0, 2, 1]
LAYERS = [[25, 0, 1, 2, -1], [25, 0, 1, 2, -1], [54, 3, 4, -1, -1], [59, 10, -1, -1, -1], [54, 5, 6, -1, -1],
          [54, 5, 6, -1, -1], [70, 7, 8, -1, -1], [70, 7, 8, -1, -1], [54, 3, 4, -1, -1]]
# the colours of the tile sets /9 0..10 (9 is used by no level)
TILE_COLOURS = [0xFF8B5A2B, 0xFF2E6B3A, 0xFF4CAF50, 0xFF707880, 0xFF404858, 0xFFC8A060, 0xFF907040,
                0xFF605070, 0xFF403048, 0xFF808080, 0xFF803030]

PLAYER, EXIT, CHECKPOINT, SIGN, ITEM, ENEMY = 1, 10, 11, 12, 26, 57

# {levelIndex: lines}: "<portrait digit><layout digit><text>"; the start script of level 0 shows
# lines 0-2 as a conversation, and its sign shows line 3 as a page of text.
DIALOGS = {
    0: ['00Here we are. Arrows left and right run, up jumps.',
        '12Fire swings at what stands in front of you. Land on them works too.',
        '00Coins count on the top. The flag at the far end takes us on.',
        '00Signs like this one are read with fire. The pole further on keeps your progress: '
        'fall, and you start again from it.'],
    1: ['00The second path. Mind the walkers.'],
    2: ['00Stone country.'],
    3: ['00The big one waits at the end. Four hits.'],
    4: ['00Hold fire to run on the gauge.'],
    5: ['00Hold fire to run on the gauge.'],
    6: ['00Almost there.'],
    7: ['00The guard of the gate. Four hits.'],
    8: ['00The last road.'],
}

MAPS = {
    0: ['........................................',
        '........................................',
        '........................................',
        '........................................',
        '..............c.c.......................',
        '.............=====......................',
        '.................................e......',
        '......~~.................~~.....====....',
        '.....~~~~...............................',
        '.P...S...c.c....K.......E..c.......h..X.'],
    1: ['....................................',
        '....................................',
        '....................................',
        '....................................',
        '..........c.c.c.....................',
        '.........=======....................',
        '.....~~..............c..............',
        '....~~~~............===.......~~....',
        '...................................X',
        '.P.....c..E.......K.......E...c.....'],
    2: ['....................................',
        '....................................',
        '....................................',
        '....................................',
        '....................................',
        '..............ccc...................',
        '.............=====......~~..........',
        '....~~..................~~..........',
        '.......................====.........',
        '.P.....E.......K........c......E...X'],
    3: ['........................',
        '........................',
        '........................',
        '........................',
        '........................',
        '........................',
        '.........====...........',
        '........................',
        '........................',
        '.P......................'],
    4: ['................................................',
        '................................................',
        '................................................',
        '................................................',
        '................................................',
        '................................................',
        '................................................',
        '.....................~~.........................',
        '...........==.......~~~~.............==.........',
        '.P....c.c.......c.c.....K.E....c.c.c.......h...X'],
    5: ['................................................',
        '................................................',
        '................................................',
        '................................................',
        '................................................',
        '................................................',
        '..................c.c...........................',
        '.................=====..........~~..............',
        '...............................~~~~.............',
        '.P....c.c.....E.........K....c.c.....E.........X'],
    6: ['....................................',
        '....................................',
        '....................................',
        '....................................',
        '....................................',
        '...........c.c......................',
        '..........=====.........~~..........',
        '......~~................~~..........',
        '.....~~~~..........====.............',
        '.P......E........K.......c..E.....hX'],
    7: ['........................',
        '........................',
        '........................',
        '........................',
        '........................',
        '........................',
        '.........====...........',
        '........................',
        '........................',
        '.P......................'],
    8: ['....................................',
        '....................................',
        '....................................',
        '....................................',
        '....................................',
        '...........ccc......................',
        '..........=====.........~~..........',
        '........................~~..........',
        '...................====.............',
        '.P......E........K.......c.....E...X'],
}

# the start scripts: level 0's opens the conversation (opcode 105, lines 0..2 of its table) on
# its ninth tick; the others have nothing to do yet
START = {0: [(8, [bytes([105, 0, 0]) + u16(0) + u16(2)])]}


def script(sid, blocks):
    """A script of one part of kind 0 (no entity) whose blocks are [(tick, [command bytes])]."""
    out = [u16(sid), u8(1), b'\0\0', u8(0), b'\0', u16(len(blocks))]
    for tick, commands in blocks:
        out.append(u16(tick) + u8(len(commands)) + b''.join(commands))
    return b''.join(out)


def record(kind, rid, col, row, values):
    """An entity standing in cell (col, row): its foot point is the cell's bottom centre."""
    return (u8(kind) + u16(rid) + s16(col * 30 + 15) + s16((row + 1) * 30) + u8(len(values))
            + b''.join(s16(v) for v in values))


def level(index):
    columns = len(MAPS[index][0])
    rows = MAPS[index] + ['#' * columns] * 2
    kind = KINDS[index]
    size = s16(columns) + s16(len(rows))
    cells = dict((n, bytearray(b'\xff' * (columns * len(rows)))) for n in (0, 1, 3))
    collision = bytearray(columns * len(rows))
    records = []
    rid = 1
    for y, line in enumerate(rows):
        for x, c in enumerate(line):
            i = y * columns + x
            if c in '#=':
                cells[0][i] = 0 if c == '#' else 1
                collision[i] = 1
                if y > 0 and rows[y - 1][x] not in '#=':
                    cells[3][i] = 0
            elif c == '~':
                cells[1][i] = 0
            elif c != '.':
                # animation, status bits, progress bit, then the kind's own values
                if c == 'P':
                    rec = (PLAYER, [0, 0, 0])
                elif c == 'X':
                    rec = (EXIT, [0, 0, 0])
                elif c == 'K':
                    rec = (CHECKPOINT, [0, 0, 0])
                elif c == 'S':
                    rec = (SIGN, [0, 0, 0, 3])
                elif c in 'ch':
                    rec = (ITEM, [0 if c == 'c' else 8, 0, 0, 0 if c == 'c' else 1])
                else:
                    # walkers: sprite 0 (animation 15) where the level has it, else sprite 10
                    sprite_zero = kind in (0, 1)
                    rec = (ENEMY, [15 if sprite_zero else 0, 0, 0, 0 if sprite_zero else 1, 45])
                records.append(record(rec[0], rid, x, y, rec[1]))
                rid += 1
    empty = b''
    layer = {}
    for n in (0, 1, 3):
        layer[n] = [bytes(cells[n]), empty, size] if LAYERS[index][n] != -1 else [empty] * 3
    blocks = START.get(index, [(0, [])])
    entries = ([u8(1) + script(0, blocks), b''.join(records)] + layer[0] + layer[1]
               + [bytes(collision), empty, size] + layer[3] + [empty] * 3)
    return pack(entries)


def packs():
    out = {'9': pack([block_sprite(30, 30, frames=4, anims=4, color=c) for c in TILE_COLOURS])}
    for index in range(9):
        out[str(11 + index)] = level(index)
    return out
