"""Sprite and font packs: /3 /4 /6 /7 /20 /21 (and the builder the level module uses for /9).

A sprite payload is what Sprite.load reads (all little-endian):
  u8 flags (bit 0 font, bits 1-2 font size 0 small / 1 medium / 2 large, bit 3 bold),
  u8 palette count P,
  u16 module count, per module: u16 width, u16 height, P x u32 ARGB colour (one per palette);
      a module is a blank placeholder rectangle,
  u16 frame count, per frame: u8 part count, per part: u16 module, s16 x, s16 y (offset of the
      module's top-left corner from the point the frame is drawn at),
  u16 animation count, per animation: u8 step count, per step: u16 frame, u8 duration (ticks).
A font has one module whose colour per palette is its text colour (palettes 0 normal, 3 selected,
4 disabled, 5 special); its text is drawn with a system Font.

Anchors: the character sprites of /6 are drawn from their bottom centre (feet), the menu cursor
(28) from its centre, the HUD and UI frames and block_sprite frames from their top-left corner.
"""
import struct
import zlib

from pack import pack, short_array, u8, s16, u16

FONT, SMALL, MEDIUM, LARGE, BOLD = 1, 0, 2, 4, 8


def sprite(modules, frames, anims, palettes=1, flags=0):
    """Payload of a sprite. modules: [(w, h, argb or [argb per palette])];
    frames: [[(module, x, y), ...]]; anims: [[(frame, duration), ...]]."""
    out = [u8(flags), u8(palettes), u16(len(modules))]
    for w, h, colours in modules:
        if isinstance(colours, int):
            colours = [colours] * palettes
        out.append(u16(w) + u16(h) + b''.join(struct.pack('<I', c & 0xFFFFFFFF) for c in colours))
    out.append(u16(len(frames)))
    for parts in frames:
        out.append(u8(len(parts)))
        for module, x, y in parts:
            out.append(u16(module) + s16(x) + s16(y))
    out.append(u16(len(anims)))
    for steps in anims:
        out.append(u8(len(steps)))
        for frame, duration in steps:
            out.append(u16(frame) + u8(duration))
    return b''.join(out)


def cycle(frames, anims, duration=4):
    """Animations that each cycle two frames: animation i shows frames i and i + 1."""
    return [[(i % frames, duration), ((i + 1) % frames, duration)] for i in range(anims)]


def block_sprite(w, h, frames=64, anims=64, color=0xFF808080):
    """A plain sprite: every frame is one w x h block whose TOP-LEFT corner is at the point the
    frame is drawn at (drawFrame(g, f, x, y, ...) fills x .. x+w-1, y .. y+h-1); animation i
    cycles frames i and i + 1."""
    return sprite([(w, h, color)], [[(0, 0, 0)]] * frames, cycle(frames, anims))


def lighter(argb):
    """The colour halfway to white, same alpha."""
    return (argb & 0xFF000000) | (((argb & 0xFEFEFE) >> 1) + 0x7F7F7F)


def box(x, y, w, h, fill, edge, first):
    """Modules and parts of a filled box with a 2-pixel border; module numbers start at first."""
    modules = [(w, h, fill), (w, 2, edge), (2, h, edge)]
    parts = [(first, x, y), (first + 1, x, y), (first + 1, x, y + h - 2),
             (first + 2, x, y), (first + 2, x + w - 2, y)]
    return modules, parts


# Colours of the /6 placeholders, picked by sprite id so neighbours differ.
HUES = [0xFFC05050, 0xFF50A050, 0xFF5070C0, 0xFFC0A040, 0xFF9050B0, 0xFF40A0A0, 0xFFC07030,
        0xFF808080]


def character(w, h, color, frames=64, anims=64, extra=()):
    """An entity sprite: frames alternate two w x h blocks (the second lighter) drawn from their
    bottom centre; animation i cycles frames i and i + 1. extra modules follow modules 0 and 1."""
    modules = [(w, h, color), (w, h, lighter(color))] + list(extra)
    parts = [[(f % 2, -(w // 2), -h)] for f in range(frames)]
    return sprite(modules, parts, cycle(frames, anims))


def hud_sprite_15():
    """HUD sprite 15: panels (animations 4 mounted, 8 special, 9 normal, 21 level kind 3, frames
    50-53), gauge back and fill (animations 17, 18 at 345, 15), the conversation box (frame 8,
    drawn at 0, 26) and the portraits (animations 0-3 and 5-7, two frames each from frame 24,
    drawn from their bottom centre)."""
    modules, frames = [(30, 30, 0xFF808080)], [[(0, 0, 0)] for _ in range(64)]
    panel_colours = [0xFF506080, 0xFF806040, 0xFF405070, 0xFF407050]
    for i, colour in enumerate(panel_colours):
        m, parts = box(0, 0, 300, 44, 0xB0000000, colour, len(modules))
        modules += m
        frames[50 + i] = parts
    modules += [(30, 30, 0xFF303030), (30, 30, 0xFF40C0F0)]
    frames[17] = [(len(modules) - 2, 0, 0)]
    frames[18] = [(len(modules) - 1, 0, 0)]
    m, parts = box(50, 0, 540, 104, 0xC0101830, 0xFFA0B0D0, len(modules))
    modules += m
    frames[8] = parts
    for k in range(8):
        colour = HUES[k]
        modules += [(60, 90, colour), (60, 90, lighter(colour))]
        frames[24 + 2 * k] = [(len(modules) - 2, -30, -90)]
        frames[25 + 2 * k] = [(len(modules) - 1, -30, -90)]
    anims = cycle(64, 64)
    for k in (0, 1, 2, 3, 5, 6, 7):
        anims[k] = [(24 + 2 * k, 6), (25 + 2 * k, 6)]
    for a, f in ((9, 52), (4, 50), (8, 51), (21, 53), (17, 17), (18, 18)):
        anims[a] = [(f, 4)]
    return sprite(modules, frames, anims)


def hud_sprite_16():
    """HUD sprite 16: the conversation box (animation 37 at 0, 26), the HUD back layer (animations
    22 and 39 at 0, 0), the HUD number's place (the last frame of animation 12: x = width + 243,
    y = (top + height) / 2 - 15), the hurt border (animations 23 and 40, a step per hurt level
    0-3) and the underline of the paged text (frame 15)."""
    modules, frames = [(30, 30, 0xFF808080)], [[(0, 0, 0)] for _ in range(64)]
    m, parts = box(50, 0, 540, 104, 0xC0101830, 0xFFA0B0D0, len(modules))
    modules += m
    frames[37] = parts
    modules += [(300, 44, 0x60000000), (300, 44, 0x50000000), (20, 30, 0xFFE0C040),
                (640, 6, 0xFFE02020), (6, 360, 0xFFE02020), (360, 3, 0xFFA0A0A0)]
    n = len(modules)
    frames[56] = [(n - 6, 0, 0)]
    frames[57] = [(n - 5, 0, 0)]
    frames[59] = [(n - 4, 240, 20)]
    frames[60] = [(n - 3, 0, 0), (n - 3, 0, 354), (n - 2, 0, 0), (n - 2, 634, 0)]
    frames[15] = [(n - 1, 0, 0)]
    anims = cycle(64, 64)
    anims[37] = [(37, 4)]
    anims[22] = anims[39] = [(56, 8), (57, 8)]
    anims[12] = [(59, 4)]
    anims[23] = anims[40] = [(60, 2)] * 4
    return sprite(modules, frames, anims)


def touch_pad():
    """Sprite 67: the touch pad, drawn with drawCell: module 19 at rest, 20..28 keys 1..9 held."""
    modules = [(30, 30, 0xFF808080)] * 19 + [(90, 90, 0x80404040)] + [(90, 90, 0xA080A0C0)] * 9
    return sprite(modules, [[(0, -15, -30)]] * 64, cycle(64, 64))


def cursor():
    """Sprite 28: the menu cursor and the loading bar's runner, drawn from its centre."""
    modules = [(24, 24, 0xFFF0C020), (24, 24, 0xFFFFE080)]
    frames = [[(f % 2, -12, -12 - 2 * (f % 2))] for f in range(64)]
    return sprite(modules, frames, cycle(64, 64))


def cell_sprites():
    """Pack /6: cell sprites 0..86 by id (tile sets and fonts come from /9 and /21)."""
    entries = []
    for i in range(87):
        if i == 0:
            entries.append(character(30, 60, 0xFF4060E0))
        elif i == 15:
            entries.append(hud_sprite_15())
        elif i == 16:
            entries.append(hud_sprite_16())
        elif i == 28:
            entries.append(cursor())
        elif i == 67:
            entries.append(touch_pad())
        else:
            entries.append(character(30, 30, HUES[i % len(HUES)]))
    return pack(entries)


UI_PALETTES = 8


def ui_colours(argb):
    """A UI colour in each of the 8 palettes: 3 highlighted, 4 greyed, 5 special, the rest as is."""
    grey = (argb >> 16 & 255) * 0x010101
    return [argb, argb, argb, lighter(argb), (argb & 0xFF000000) | grey, argb ^ 0x00400040,
            argb, argb]


def ui_sprite(special):
    """A UI sprite of /7: frame f is a 40 x 40 box from its top-left corner unless `special`
    (a dict frame -> [(x, y, w, h, fill, edge)]) gives it boxes."""
    modules = [(40, 40, ui_colours(0xFF506070))]
    frames = [[(0, 0, 0)] for _ in range(64)]
    for f, boxes in special.items():
        frames[f] = []
        for x, y, w, h, fill, edge in boxes:
            first = len(modules)
            m, parts = box(x, y, w, h, fill, edge, first)
            modules += [(mw, mh, ui_colours(c)) for mw, mh, c in m]
            frames[f] += parts
    return sprite(modules, frames, cycle(64, 64), palettes=UI_PALETTES)


def ui_sprites():
    """Pack /7: sprites[0] (frames 10, 11 the top and bottom edges over the menu backdrop),
    sprites[1] (frames 3 and 4 the menu row box plain / selected, 250 x 36 from the top-left;
    frame 32 the popup box, 440 x 200 around the drawing point) and sprites[2] (frame 3 the
    loading bar at 10, 330, 620 x 10, drawn at 0, 0)."""
    edge = 0xFF8090A0
    return pack([
        ui_sprite({10: [(0, 0, 640, 3, edge, edge)], 11: [(0, 357, 640, 3, edge, edge)]}),
        ui_sprite({3: [(0, 0, 250, 36, 0xA0203048, 0xFF6080A0)],
                   4: [(0, 0, 250, 36, 0xC0405080, 0xFFFFD040)],
                   32: [(-220, -100, 440, 200, 0xE0102030, 0xFFC0C0C0)]}),
        ui_sprite({3: [(10, 330, 620, 10, 0xFF40C040, 0xFF208020)]}),
    ])


# Text colours by palette, 0x0RGB: normal, FPS, plain grey, selected, disabled, special, warning.
TEXT_COLOURS = [0xFFF, 0xFF0, 0xCCC, 0xFD4, 0x888, 0x6DF, 0xF66]


def font(flags):
    """A font: one empty module whose colour per palette is the text colour of TEXT_COLOURS."""
    colours = [0xFF000000 | (c >> 8 & 15) * 0x110000 | (c >> 4 & 15) * 0x1100 | (c & 15) * 0x11
               for c in TEXT_COLOURS]
    return sprite([(0, 0, colours)], [], [], palettes=len(colours), flags=FONT | flags)


def fonts():
    """Pack /21: 0 the main font (cell 77), 1 the results font (78), 2 the colour table that
    Sprite.setColorTable reads (0x0RGB per palette), 3 the small font (76)."""
    return pack([font(LARGE | BOLD), font(LARGE | BOLD), short_array(TEXT_COLOURS), font(MEDIUM)])


def splash():
    """Pack /3: 0 the logo, a boxed title drawn from its centre; 1 the splash picture, drawn
    stretched over the whole screen."""
    m, parts = box(-130, -50, 260, 100, 0xFF203050, 0xFFE0E0E0, 0)
    logo = sprite(m + [(200, 12, 0xFFE0B040)], [parts + [(len(m), -100, -6)]], [[(0, 4)]])
    picture = sprite([(64, 36, 0xFF103040), (48, 8, 0xFF40A0C0), (20, 20, 0xFF80C0E0)],
                     [[(0, 0, 0), (1, 8, 14), (2, 22, 4)]], [[(0, 4)]])
    return pack([logo, picture])


def png(w, h, rgba):
    """A w x h RGBA PNG; rgba(x, y) gives each pixel as (r, g, b, a)."""
    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF))
    rows = b''.join(b'\0' + b''.join(bytes(rgba(x, y)) for x in range(w)) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def link_icon():
    """Pack /4: 0 the link entry's icon, a 16 x 16 ringed square."""
    def pixel(x, y):
        edge = x in (0, 15) or y in (0, 15)
        return (240, 200, 64, 255) if edge else (48, 96, 160, 255)
    return pack([png(16, 16, pixel)])


def packs():
    return {'3': splash(), '4': link_icon(), '6': cell_sprites(), '7': ui_sprites(),
            '20': pack([]), '21': fonts()}
