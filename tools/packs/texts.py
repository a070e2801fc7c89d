"""Texts, layout pages and tables: the language pack /EN, the layout pages /8, the string file /0
and the maths tables /1.

/EN  entry 1 the labels (GameCanvas.labels, read as labels[id % 1024]); entries 2..10 the dialog
     lines of levels 0..8 (table 2 + levelIndex, opcode 105), from levels.DIALOGS; entry 0 unused.
/8   entries 0..11 the layout pages (decodePage): records of an 8-byte header
     (u8 type, s16 owner, s16 x, s16 y, u8 slot count) and a payload by type.
/0   not a pack: u8 count, then per string u8 length and bytes; no string is read, so count 0.
/1   entry 0 the square-root table (squareRoot), entry 1 the quarter sine table (sine, cotangent).
"""
import math

from levels import DIALOGS
from pack import pack, int_array, text_table, u8, s16

LABEL_COUNT = 346   # the highest index the code reads is 345

LABELS = {
    0: 'Item',
    6: 'Yes',
    7: 'No',
    30: 'Enable sound?',
    31: 'Sound',
    32: 'Music',
    36: 'On',
    37: 'Off',
    38: 'Loading',
    41: 'Exit the game?',
    44: 'Start a new game? The saved game will be lost.',
    48: 'Difficulty',
    49: 'Easy',
    50: 'Normal',
    51: 'Hard',
    62: 'Quit to menu',
    63: 'Level select',
    76: 'New game',
    77: 'Links',
    78: 'Links',
    79: 'Links',
    80: 'Back to links',
    83: 'Settings',
    84: 'Help',
    86: 'About',
    88: 'Exit',
    102: 'Erase progress',
    103: 'Vibration',
    105: 'Erase all progress?',
    106: 'Progress erased.',
    107: 'All levels unlocked!',
    109: 'Paused',
    111: 'Continue',
    112: 'Resume',
    113: 'Restart checkpoint',
    114: 'Quit to the main menu?',
    156: 'A platform game for MIDP 2.0 phones, version %s0. The art, sounds and levels are'
         ' placeholders. Thank you for playing!',
    222: 'Retry',
    223: 'Press FIRE',
    233: 'Play',
    234: 'Notice',
    239: 'Restart from the last checkpoint?',
    264: 'The link page opens next. Press FIRE to go on.',
    284: 'Message',
    292: 'Coins',
    295: 'Retries',
    296: 'Time',
    316: 'Sound: on',
    317: 'Sound: off',
    318: 'Music: on',
    319: 'Music: off',
    323: 'Arrow keys run, UP jumps, FIRE swings. The left soft key pauses the game.',
    325: 'Music',
    326: 'Sound effects',
    327: 'Off',
    344: 'Well done! You have finished every level of version %s0.',
    345: 'Coin',
}
# Level names, shown by level select (levelMenuIds 64..72).
for _level in range(9):
    LABELS[64 + _level] = 'Level %d' % (_level + 1)
# Loading tips, one per level (levelTipIds); %s0 is the MIDlet-Version.
for _level, (_id, _tip) in enumerate(zip(
        (277, 299, 300, 302, 305, 307, 310, 312, 314),
        ('Run with LEFT and RIGHT, jump with UP.',
         'FIRE swings at what stands in front of you. Landing on an enemy works too.',
         'Signs are read with FIRE.',
         'A big one waits at the end. It takes four hits.',
         'Hold FIRE to run on the gauge.',
         'A checkpoint pole keeps your progress: fall, and you start again from it.',
         'Coins count at the top of the screen.',
         'The guard of the gate takes four hits.',
         'The last road. Good luck!'))):
    LABELS[_id] = 'Level %d. %s (Version %%s0)' % (_level + 1, _tip)
# Help pages 1..13 (helpPageIds 328..340); LEFT and RIGHT turn them.
for _page, _text in enumerate((
        'LEFT and RIGHT run.',
        'UP jumps.',
        'FIRE or 5 swings at what stands in front of you. Landing on an enemy works too.',
        'FIRE reads a sign.',
        'The left soft key pauses the game.',
        'In menus UP and DOWN choose, FIRE confirms and the right soft key goes back.',
        'Coins count at the top of the screen and on the results screen.',
        'A checkpoint pole keeps your progress. The pause menu restarts from the last one.',
        'Reach the flag at the end of a level to open the next one.',
        'Bosses take four hits.',
        'On some levels, hold FIRE to run on the gauge.',
        'Level select replays any level you have reached.',
        'Version %s0.')):
    LABELS[328 + _page] = _text


def labels():
    return [LABELS.get(i, '#%d' % i) for i in range(LABEL_COUNT)]


def dialog_table(level):
    # opcode 105 reads lines "<portrait digit><layout digit><text>"; an empty table would load as
    # null, so a level without lines gets a placeholder line
    return text_table(DIALOGS.get(level) or ['00...'])


# Layout page records (decodePage). x, y are header slots 2 and 3.
def header(kind, x, y, slots, owner):
    return u8(kind) + s16(owner) + s16(x) + s16(y) + u8(slots)


def outline(page, x, y, w, h, rgb):
    """201: a rectangle outline in RGB."""
    return header(201, x, y, 7, page) + s16(w) + s16(h) + u8(rgb >> 16) + u8(rgb >> 8) + u8(rgb) + u8(0) + u8(0)


def fill(page, x, y, w, h, argb):
    """202: a filled rectangle; alpha 255 fills solid, a lower alpha blends."""
    return (header(202, x, y, 8, page) + s16(w) + s16(h)
            + u8(argb >> 24) + u8(argb >> 16) + u8(argb >> 8) + u8(argb) + u8(0) + u8(0))


def arc(page, x, y, w, h, start, angle, rgb):
    """209: a filled arc, opaque (a lower alpha would turn it grey)."""
    return (header(209, x, y, 10, page) + s16(w) + s16(h) + s16(start) + s16(angle)
            + u8(255) + u8(rgb >> 16) + u8(rgb >> 8) + u8(rgb) + u8(0) + u8(0))


def element(page, x, y, sprite, frame):
    """205: sprites[sprite] frame `frame` drawn at x, y, with no slide (slots 14..16 are 0)."""
    return header(205, x, y, 13, page) + u8(sprite) + u8(frame) + bytes(6) + bytes(10)


def template(style):
    """205 as a list row template (page 3, read by buildSlots): slot 5 the sprite and 6 the
    animation of the row's icon actor, 7 the animation the chosen row plays, 13 the label font
    (1 = the main font) and 14 the label style: 1 plain, 2 disabled, any other value selected (the
    cursor points at it)."""
    return header(205, 0, 0, 13, 3) + u8(1) + u8(0) + u8(0) + bytes(5) + s16(1) + s16(style) + bytes(6)


# The list area. Each row is a box of sprites[1] frame 3 (frame 4 when selected), 250 x 36 from its
# top-left corner, drawn 30 pixels left of the label; 390 is where drawMenuEntry clips a scrolling
# label. The hit rectangles start 30 left of LIST_X and are LIST_W wide, like the boxes.
LIST_X, LIST_Y, LIST_W, LIST_H = 390, 52, 250, 306
VISIBLE_ROWS = 9   # the longest menu (level select) has 9 entries, so no menu scrolls


def list_header(page, row_height, gap):
    """206: the list header buildSlots reads: area, visible rows, row height and gap, rows aligned
    left and in the middle of the area, labels centred vertically in their rows."""
    return (header(206, LIST_X, LIST_Y, 10, page) + u8(0) + s16(LIST_W) + s16(LIST_H)
            + u8(VISIBLE_ROWS) + u8(row_height) + u8(gap) + u8(0) + u8(1) + u8(0) + u8(1))


BACKDROP = 0xFF102040
BAND = 0xFF203868


def pages():
    return [
        # 0 the title picture: sky, sun, hills and ground behind the title's actors
        fill(0, 0, 0, 640, 360, 0xFF203870) + fill(0, 0, 120, 640, 120, 0xFF4060A0)
        + arc(0, 440, 60, 120, 120, 0, 360, 0xF0C040)
        + arc(0, -80, 180, 420, 200, 0, 180, 0x306030) + arc(0, 280, 200, 480, 160, 0, 180, 0x407040)
        + fill(0, 0, 260, 640, 100, 0xFF284020),
        b'',
        # 2 the pause and in-game settings list (level select draws it too, with its page 8 rows)
        list_header(2, 36, 6),
        # 3 the row templates: plain, selected, disabled
        template(1) + template(0) + template(2),
        # 4 the on/off list (stage 13 draws it with drawMenu)
        list_header(4, 36, 6),
        b'',
        # 6 record 0: the panel behind the results rows (x 355..560, y 112..195): the popup
        # box, sprites[1] frame 32, 440 x 200 around the point
        element(6, 420, 150, 1, 32),
        b'',
        # 8 the menus: 9 rows of 34 fill the area, so the boxes share their 2-pixel edges
        list_header(8, 34, 0),
        # 9 over the game behind the pause menu: a band behind the title
        fill(9, 0, 0, 640, 60, 0xC0000000),
        # 10 the loading screen of a level: a panel behind the tip
        fill(10, 20, 20, 600, 187, BACKDROP) + outline(10, 20, 20, 599, 186, 0x4060A0),
        # 11 the menu backdrop: a band behind the title, a line under it
        fill(11, 0, 0, 640, 360, BACKDROP) + fill(11, 0, 0, 640, 56, BAND) + fill(11, 0, 56, 640, 2, 0xFF6080C0),
    ]


def maths():
    # squareRoot() is an integer square root through table[i] = round(16 * sqrt(i))
    roots = [int(math.floor(16 * math.sqrt(i) + 0.5)) for i in range(256)]
    # sine() reads a quarter turn, angles 0..64 of 256 per turn, scaled by 256 like the game's
    # other fixed-point values (cotangent returns cot * 256)
    sines = [int(math.floor(256 * math.sin(math.pi / 2 * a / 64) + 0.5)) for a in range(65)]
    return [int_array(roots), int_array(sines)]


def packs():
    return {
        'EN': pack([text_table([]), text_table(labels())] + [dialog_table(level) for level in range(9)]),
        '8': pack(pages()),
        '0': bytes([0]),
        '1': pack(maths()),
    }
