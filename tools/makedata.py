#!/usr/bin/env python3
"""Makes the game's data files in src/main/resources from the tables in this file.

Run from the repository root:  python3 tools/makedata.py

Writes /Languages.bin, /idx.all, /bin.all, /Levels.bin, /blank.png and /mark.png. All numbers are
big-endian, as java.io.DataInputStream reads them; the reader of each part is named where it is
written. Positions in the tables are world pixels. The game keeps world positions in 12-bit fixed
point (PX units a pixel); unit entries and trigger areas hold "map points", the screen points that
the level projection turns back into those world positions.
"""
import math
import os
import struct
import zlib

OUT = 'src/main/resources'
PX = 4096                       # world units per pixel
TURN = 411776                   # a full turn in 16.16 radians
PROJECTION = (988430, 247815, -350022, 699809)   # CampaignCanvas.levelCodes[0..3]


def i8(v): return struct.pack('>b', v)
def u8(v): return struct.pack('>B', v)
def i16(v): return struct.pack('>h', v)
def u16(v): return struct.pack('>H', v)
def i32(v): return struct.pack('>i', v)
def flag(v): return u8(1 if v else 0)
def utf(text): data = text.encode('utf-8'); return u16(len(data)) + data
def shorts(values): return i16(len(values)) + b''.join(i16(v) for v in values)
def ints(values): return b''.join(i32(v) for v in values)


def map_point(x, y):
    """The screen point that CampaignCanvas.unprojectX/Y turn into world pixel (x, y)."""
    wx, wy = x * PX, y * PX
    return (round((wx * PROJECTION[0] + wy * PROJECTION[2]) / 2 ** 32),
            round((wx * PROJECTION[1] + wy * PROJECTION[3]) / 2 ** 32))


# ---------------------------------------------------------------------------------------------
# Strings (loadLanguages, getString). Fixed ids are the ones the code asks for; the content
# below takes ids from 100 on through text().
STRINGS = {
    0: 'Outpost Nine', 1: 'English',
    # soft-key labels
    3: 'OK', 4: 'Close', 5: 'Retry', 6: 'More', 7: 'Clear', 8: 'Yes', 9: 'No', 10: 'Back',
    12: 'Menu', 14: 'Change', 15: 'Next',
    # menu entries
    16: 'Exit', 17: 'Resume', 18: 'Options', 19: 'Main menu', 20: 'Back',
    21: 'Sound: on', 22: 'Sound: off', 23: 'Manual aim: on', 24: 'Manual aim: off',
    25: 'High detail: on', 26: 'High detail: off',
    27: 'Help', 28: 'About', 29: 'Play', 30: 'Continue', 31: 'New game', 32: 'Restart level',
    33: 'Retry from checkpoint', 34: 'High scores', 35: 'Select level',
    37: 'Quit', 38: 'Exit', 39: 'Restart', 40: 'Player name', 41: 'Objective',
    43: 'Easy', 44: 'Hard', 45: 'More games',
    # text screens ({0} in 47 takes the MIDlet version)
    46: 'Move with the arrow keys or 2, 4, 6 and 8. Hold fire (5) to shoot: '
        'the shot goes to the nearest enemy in sight. # changes the weapon, * the target. '
        'Walk over an item to pick it up.\n\n'
        'Strike round: move the cursor to a hole with the arrow keys and strike with fire '
        'while the power is high. A target left standing shoots back and costs a life.\n\n'
        'Pickups: green heals, yellow boxes refill the rifle, grenades and rockets, cyan '
        'fills the shield, which takes part of every hit. A disk counts as a found item.\n\n'
        'Checkpoints: a message tells when one is reached. After a defeat, Retry starts '
        'the level again from the last checkpoint.\n\n'
        'The right soft key opens the game menu: resume, options, objective, restart or '
        'quit. Up and down page through this text.',
    47: 'Outpost Nine\nVersion {0}\n\nA small action game.\nAll art is placeholder.\n\n'
        'Your progress, name, options and high scores are kept on the phone.\n\n'
        'Level select and the full game are unlocked by a purchase message.',
    48: 'All levels complete! Your total score:',
    49: 'Are you sure?', 50: 'Exit the game?', 51: 'Overwrite the saved game?',
    52: 'Restart the level?', 53: 'Quit to the main menu?', 54: 'Clear the high scores?',
    57: 'Game menu', 60: 'PLAYER',
    # level result (state 1) and level failed (state 2)
    75: 'Level complete', 76: 'Level failed',
    77: 'Objective', 78: 'Secret', 79: 'Done', 80: 'Missed', 81: 'Time', 82: 'Targets down',
    83: 'Items', 84: 'Items', 85: 'Full-power strikes', 86: 'Data found', 87: 'Damage taken',
    88: 'Score', 89: 'Total score',
    90: 'Checkpoint reached', 91: 'Objective updated', 92: 'Secret found!',
    152: 'Paused. Press fire to go on.',
}


def text(t):
    """Adds a content string and returns its id."""
    sid = max([99] + [k for k in STRINGS if k < 152]) + 1
    assert sid < 152, 'content strings would reach the fixed id 152'
    STRINGS[sid] = t
    return sid


# ---------------------------------------------------------------------------------------------
# Graphics (BaseCanvas.readGraphics). Two flat-colour images: /blank.png for everything, and
# /mark.png (light) for the small marks that must stand out on panels (MARKS). Every sprite is a
# region at (0, 0). Sprite: id -> (width, height, anchor x, anchor y); ids not listed are 16x16,
# centred. Sizes matter: Unit clips and the strike round's bars use them.
BLANK, MARK = (240, 320, 0x506070), (160, 32, 0xF0E8C8)
IMAGES = ['/blank.png', '/mark.png'] + ['/blank.png'] * 20   # init prepares images 5 and 21
SPRITE_COUNT = 1128
SPRITES = {
    # units, anchored at their feet
    1: (12, 18, 6, 16), 2: (12, 17, 6, 15), 3: (14, 18, 7, 16),        # player: stand, step, fire
    4: (16, 6, 8, 4), 5: (14, 20, 7, 17),                               # dead, hit
    6: (14, 20, 7, 18), 7: (16, 20, 8, 18),                             # guard, guard firing
    8: (10, 10, 5, 5), 9: (12, 8, 6, 4), 10: (10, 8, 5, 4), 11: (14, 8, 7, 4),   # health, ammo x3
    12: (8, 12, 4, 6), 13: (8, 8, 4, 4),                                # energy cell, data disk
    14: (28, 32, 14, 32), 15: (28, 6, 14, 6), 16: (32, 36, 16, 36), 17: (30, 8, 15, 8),  # round target
    18: (6, 6, 3, 3),                                                   # muzzle flash
    19: (8, 8, 4, 4), 20: (14, 14, 7, 7), 21: (20, 20, 10, 10), 22: (26, 26, 13, 13),  # blast
    23: (4, 4, 2, 2), 24: (6, 6, 3, 3), 25: (8, 8, 4, 4), 26: (10, 10, 5, 5),  # aim marker
    # screens and HUD
    91: (12, 6, 6, 3), 94: (12, 6, 6, 3),                               # page arrows down, up
    346: (40, 14, 20, 7),                                               # timer box
    350: (64, 26, 0, 0), 354: (64, 26, 0, 0), 356: (64, 26, 0, 0), 384: (64, 26, 0, 0),
    357: (72, 20, 72, 0), 385: (72, 20, 72, 0),
    358: (30, 1, 15, -2), 359: (30, 4, 15, 2), 360: (30, 1, 15, -2), 361: (30, 4, 15, 2),
    365: (240, 84, 120, -76),                                           # page / in-game menu box
    366: (54, 6, 0, 0), 367: (70, 8, 0, 4), 368: (2, 10, 1, 5), 373: (12, 12, 6, 6),
    371: (240, 182, 120, 22),                                           # level result panel
    405: (240, 320, 120, 160),                                          # full-screen panel
    413: (160, 1, 80, -2), 414: (160, 4, 80, 2), 415: (3, 14, 0, 7),    # loading bar, menu mark
    # strike round: board, hole frames, pop-up timer, lives, cursor
    1106: (240, 320, 120, 160),
    1107: (44, 14, 22, 4), 1108: (44, 14, 22, 4), 1109: (44, 14, 22, 4), 1110: (44, 14, 22, 4),
    1113: (24, 1, 12, -1), 1114: (24, 3, 12, 1),
    1115: (4, 4, 2, 2), 1116: (10, 10, 5, 5), 1117: (12, 12, 6, 6), 1118: (18, 18, 9, 9),
    # hints next to the cursor, 14 px toward the raised target's hole
    1102: (6, 6, 3, -11), 1103: (6, 6, 17, 3), 1104: (6, 6, -11, 3), 1105: (6, 6, 3, 17),
}
MARKS = set(range(23, 35)) | {91, 94, 359, 361, 396, 397, 398, 399, 414, 415, 1102, 1103, 1104,
                               1105, 1107, 1108, 1109, 1110, 1114, 1116, 1117, 1118}
for n in range(4):              # weapon icons 396..399, left of the ammo count
    SPRITES[396 + n] = (8 + 2 * n, 8 + 2 * n, 56, -4)
for n in range(8):              # HUD arrow 27..34: a dot 28 px from the centre, one per direction
    a = n * 2 * math.pi / 8
    dx = PROJECTION[0] * math.cos(a) + PROJECTION[2] * math.sin(a)
    dy = PROJECTION[1] * math.cos(a) + PROJECTION[3] * math.sin(a)
    d = math.hypot(dx, dy)
    SPRITES[27 + n] = (6, 6, 3 - round(28 * dx / d), 3 - round(28 * dy / d))

# Animations: id -> direction rows of sprite ids; ids not listed show sprite 0.
ANIMATION_COUNT = 106
A_PLAYER, A_WALK, A_FIRE, A_DEAD, A_HIT, A_GUARD, A_GUARD_FIRE = range(7)
A_HEALTH, A_AMMO, A_GRENADES, A_ROCKETS, A_ENERGY, A_DISK = range(7, 13)
A_UP, A_DOWN, A_SHOOT, A_FALLEN, A_MUZZLE, A_BLAST = range(13, 19)
ANIMATIONS = {
    A_PLAYER: [[1]], A_WALK: [[1, 2]], A_FIRE: [[3]], A_DEAD: [[4]], A_HIT: [[5]],
    A_GUARD: [[6]], A_GUARD_FIRE: [[7]],
    A_HEALTH: [[8]], A_AMMO: [[9]], A_GRENADES: [[10]], A_ROCKETS: [[11]], A_ENERGY: [[12]],
    A_DISK: [[13]],
    A_UP: [[14]], A_DOWN: [[15]], A_SHOOT: [[16]], A_FALLEN: [[17]],
    A_MUZZLE: [[18]], A_BLAST: [[19, 20, 21, 22]],
    91: [[19, 20, 21, 22]],                     # strike round hit
    94: [[23, 24, 25, 26]],                     # aim marker over the target (Unit.iconFrames)
    95: [list(range(27, 35))],                  # HUD arrow, one frame per direction
    104: [[6]], 105: [[7]],                     # vehicle turret, firing (no vehicle in the levels)
}

# Palettes (BaseCanvas.readPalettes): one colour each, for the one PLTE entry of blank.png.
# A unit type names its palette; other sprites keep the image colour.
PALETTES = [0x3080FF, 0xE03020, 0xFF7040, 0x20E040, 0xE0C020, 0x40E0E0, 0xE040E0,
            0xC08040, 0xB07850, 0xD0A060]
P_PLAYER, P_GUARD, P_PATROL, P_HEALTH, P_AMMO, P_ENERGY, P_DISK, P_T33, P_T44, P_T67 = range(10)

# ---------------------------------------------------------------------------------------------
# Effect scripts (loadScripts -> ScriptBlock.load); an effect id is a position in this list.
# Layer 4 draws above the units. Ids without an effect are empty blocks (type 7: header only).
E_SPARK, E_BULLET, E_SHELL, E_BLAST, E_ENEMY_BULLET, E_MUZZLE, E_HIT = 0, 1, 2, 3, 4, 5, 33


def dot(color, size, ms): return ints([3, 4, 0]) + u16(ms) + i32(color) + u8(size)
def frames(animation, ms): return ints([0, 4, 0]) + u16(ms) + i32(animation)


EFFECTS = {
    E_SPARK: dot(0xFFFF80, 3, 150),             # bullet impact
    E_BULLET: dot(0xFFFFFF, 2, 100),            # trail = the visible bullet (looped while it flies)
    E_SHELL: dot(0xFF9020, 4, 100),             # grenade / rocket
    E_BLAST: frames(A_BLAST, 400),              # explosion
    E_ENEMY_BULLET: dot(0xFF4040, 3, 100),
    E_MUZZLE: frames(A_MUZZLE, 80),
    E_HIT: dot(0xFF0000, 6, 200),               # a unit with field 7 or the player is hit
}
NO_EFFECT = ints([7, 4, 0]) + u16(1)

# Projectiles (loadProjectileDefs): damage, speed (world units a second), push, impact effect,
# trail effect, sprite table by direction (-1 none), lifetime ms, unit spawned on hit (-1), unit
# flags it passes (8 = dead), 0 = stops at the first hit.
PR_BULLET, PR_GRENADE, PR_ROCKET, PR_ENEMY = range(4)
PROJECTILES = [
    [10, 200 * PX, 0, E_SPARK, E_BULLET, -1, 1000, -1, 8, 0],
    [40, 100 * PX, 0, E_BLAST, E_SHELL, -1, 1200, -1, 8, 0],
    [60, 160 * PX, 0, E_BLAST, E_SHELL, -1, 1500, -1, 8, 0],
    [8, 120 * PX, 0, E_SPARK, E_ENEMY_BULLET, -1, 1800, -1, 8, 0],
]

# ---------------------------------------------------------------------------------------------
# Unit types (readUnitTypes -> ObjectTemplate.loadStats). States: 1 idle, 2 walking, 3 dead,
# 5 hit, 6 firing back (strike round), 7 firing, 9 weapon change, 11 lowered (strike round).
FIRE = 7


def anim(palette, layer, rows):
    """Field 0: draw palette, draw layer, rows of (state, animation, ms; 0 = endless)."""
    out = i32(0) + i32(palette) + i32(layer) + i16(len(rows))
    for state, animation, ms in rows:
        out += i32(state) + i32(animation) + i32(ms) + i16(-1)
    return out


def circle(radius): return i32(1) + ints([0, radius * PX, 0])           # field 1: round body
def walker(ignore_kinds, ignore_flags, slides):                          # field 2: collisions
    return i32(2) + ints([ignore_kinds, ignore_flags]) + flag(slides)
def player_input(): return i32(3)                                       # field 3: keys drive it
def weapons(rows): return i32(4) + i16(len(rows)) + b''.join(ints(r) for r in rows)
def speed(px_per_s, route): return i32(5) + i32(px_per_s * PX) + flag(route) + i32(0)
def shooter(spread, fire_ms, rest_ms, first_ms, shots):                  # field 7: shoots targets
    return i32(7) + ints([spread, fire_ms, rest_ms, first_ms, shots])
def collectible(): return i32(9)                                        # field 9: item (counters[3])
def aims_at(range_px, angle, kinds):                                     # field 15: target kinds
    return (i32(15) + ints([range_px * PX, angle]) + i16(len(kinds))
            + b''.join(i32(k) + flag(1) for k in kinds))
def round_timer(): return i32(16)                                       # field 16: strike round


def weapon(projectile, refire_ms, reload_ms, clip, reserve, launch=-1):
    """A weaponTable row: aimed (1), keeps its template (-1), projectile, launch effect, head start,
    muzzle 4 px to the side at height 0 (the hit test is a sphere on the ground: a shot higher
    than a unit's radius passes over it), no sound, refire, reload, -, state while firing,
    spread scale, clip, reserve."""
    return [1, -1, projectile, launch, 0, 4 * PX, 0, -1, refire_ms, reload_ms, 0, FIRE, 65536,
            clip, reserve]


K_PLAYER, K_GUARD, K_PATROL, K_DISK = 1, 5, 6, 7
K_HEALTH, K_AMMO, K_ENERGY, K_HELPER, K_GRENADES, K_ROCKETS = 15, 16, 46, 45, 57, 58
PLAYER_ANIMS = [(1, A_PLAYER, 0), (2, A_WALK, 400), (3, A_DEAD, 800), (5, A_HIT, 200),
                (FIRE, A_FIRE, 150), (9, A_WALK, 200)]
GUARD_ANIMS = [(1, A_GUARD, 0), (2, A_GUARD, 0), (3, A_DEAD, 600), (5, A_HIT, 200),
               (FIRE, A_GUARD_FIRE, 150)]
TARGET_ANIMS = [(11, A_DOWN, 0), (1, A_UP, 0), (6, A_SHOOT, 800), (3, A_FALLEN, 400),
                (5, A_UP, 150)]
# kind, parent kind (-1 none, else an earlier one), health, unit flags, traits, fields.
# Unit flags: 0x800 the player, 0x8000 the pickup comes back 15 s after all of its kind are taken.
# Traits: 0x40 always kept active, 0x10 counted by "units removed" triggers, 0x80 counts as a
# target down, 4 its entries carry a route.
UNIT_TYPES = [
    (K_PLAYER, -1, 100, 0x800, 0x40, [
        anim(P_PLAYER, 3, PLAYER_ANIMS), circle(6), walker(0, 8, True), player_input(),
        weapons([weapon(PR_BULLET, 300, 1000, 10, 990, E_MUZZLE),   # 0 pistol
                 weapon(PR_BULLET, 120, 1200, 30, 90, E_MUZZLE),    # 1 rifle: ammo box (16)
                 weapon(PR_GRENADE, 800, 800, 1, 6),                # 2 grenades: box (57)
                 weapon(PR_ROCKET, 1000, 1000, 1, 4)]),             # 3 rockets: box (58)
        speed(60, False), aims_at(200, TURN // 2, [K_GUARD, K_PATROL])]),
    (K_GUARD, -1, 40, 0, 0x90, [
        anim(P_GUARD, 3, GUARD_ANIMS), circle(7),
        weapons([weapon(PR_ENEMY, 500, 800, 3, 30000, E_MUZZLE)]),
        shooter(6881, 1200, 1500, 800, 1), aims_at(180, TURN // 2, [K_PLAYER])]),
    (K_PATROL, K_GUARD, 40, 0, 0x94, [anim(P_PATROL, 3, GUARD_ANIMS), speed(30, True)]),
    (K_DISK, -1, 0, 0, 0, [anim(P_DISK, 2, [(1, A_DISK, 0)]), collectible()]),
    (K_HEALTH, -1, 25, 0x8000, 0, [anim(P_HEALTH, 2, [(1, A_HEALTH, 0)])]),    # heals its health
    # supplies 16, 57, 58 add their health to the reserve of weapon row 1, 2, 3 (addSupply);
    # they are taken only while that reserve is below full
    (K_AMMO, -1, 30, 0, 0, [anim(P_AMMO, 2, [(1, A_AMMO, 0)])]),
    (K_GRENADES, -1, 3, 0, 0, [anim(P_AMMO, 2, [(1, A_GRENADES, 0)])]),
    (K_ROCKETS, -1, 2, 0, 0, [anim(P_AMMO, 2, [(1, A_ROCKETS, 0)])]),
    (K_ENERGY, -1, 0, 0, 0, [anim(P_ENERGY, 2, [(1, A_ENERGY, 0)])]),         # fills the shield
    (K_HELPER, -1, 1, 0, 0, []),                # made at each level start (Unit.initHelper)
    (33, -1, 60, 0, 0, [anim(P_T33, 1, TARGET_ANIMS), round_timer()]),        # strike round targets
    (44, 33, 60, 0, 0, [anim(P_T44, 1, TARGET_ANIMS)]),
    (67, 33, 60, 0, 0, [anim(P_T67, 1, TARGET_ANIMS)]),
]
# Per state (ObjectTemplate.loadTable): animation mode (0 loop, 1 hold, 2 stop on the last frame)
# and the unit flags it carries. States not listed loop and carry none.
STATE_TABLE = [(3, 2, 0), (5, 2, 0), (6, 2, 0), (FIRE, 2, 0), (9, 2, 0)]

# ---------------------------------------------------------------------------------------------
# Text table (readTextTable): item text pages that state 0 shows. Titles by index (index 1 is
# shown only with manual aim on); pages by item code: (title index, text).
TITLES = [text('Depot log'), text('Aiming tip'), text('Data terminal'), text('Training')]
PAGES = {
    1: [(0, text('Day 12. The guard in the east room shoots at anything that moves. '
                 'The door switch you stand on opens the way east.')),
        (1, text('Manual aim is on: shots go where you face, not to the nearest enemy.')),
        (0, text('The exit pad is behind the second door in the east room. '
                 'That door opens when the guard is down.'))],
    2: [(3, text('Targets rise from four holes. Move the cursor to the raised one and strike '
                 'with fire when the power is high. Four misses and the round is lost.'))],
    17: [(2, text('You copied the terminal data. Every terminal adds to your score.'))],
}

# ---------------------------------------------------------------------------------------------
# Level unit entries (loadEntries / readUnit). The position in this list is the entry id, which
# is also the unit's uid. (kind, world x, y, direction 0..7 in 45 degree steps, camera weight,
# route: (point type, x, y) after the start; type 2 loops back to the start).
ENTRIES = [
    (K_PLAYER, 40, 40, 0, 1, None),             # 0  The Depot: player
    (K_HEALTH, 80, 150, 0, 0, None),            # 1
    (K_AMMO, 150, 150, 0, 0, None),             # 2
    (K_GRENADES, 170, 110, 0, 0, None),         # 3
    (K_ROCKETS, 60, 110, 0, 0, None),           # 4
    (K_ENERGY, 100, 20, 0, 0, None),            # 5
    (K_DISK, 180, 180, 0, 0, None),             # 6
    (K_GUARD, 350, 60, 4, 0, None),             # 7  guard, facing west
    (K_PATROL, 260, 100, 0, 0, [(1, 380, 100), (2, 260, 100)]),   # 8  reinforcement, patrols
    (K_HEALTH, 280, 170, 0, 0, None),           # 9
    (K_PLAYER, 0, 0, 0, 1, None),               # 10 Training Yard: player
]

# ---------------------------------------------------------------------------------------------
# Levels.bin entries (start()): the head (readLevel: background colour, the step of unit
# collision sweeps in world units, the fall speed of type-41 sprites), the map
# (AudioPlayer.readMap), then the triggers (readTriggers).
STEP = 8 * PX                   # no more than the thinnest wall plus the smallest unit diameter
# Map part: (id, kind, layer, solid, on, x, y, width, height) in world pixels.
# Kinds: 0 ground, 1 wall, 2 door, 3 crate, 4 pit, 7 decoration. Solid: 3 blocks everything,
# 2 only walking units (shots and sight pass), 0 nothing.
def wall(x, y, w, h): return (2, 1, 1, 3, 1, x, y, w, h)
def pad(area): return (5, 7, 1, 0, 1) + area


# Areas (x, y, width, height) in world pixels; trigger sizes are stored in 2-pixel steps.
SWITCH, TRAINING, ROOM_B, TERMINAL, SECRET, EXIT = \
    (10, 160, 30, 30), (160, 10, 30, 30), (220, 0, 40, 200), (250, 10, 20, 20), \
    (370, 170, 24, 24), (414, 84, 30, 30)
EXIT2, EXIT2_CENTRE = (66, -14, 28, 28), (80, 0)

MAP1 = [
    (1, 0, 0, 0, 1, 0, 0, 450, 200),            # floor of both rooms
    wall(-10, -10, 470, 10), wall(-10, 200, 470, 10), wall(-10, 0, 10, 200), wall(450, 0, 10, 200),
    wall(200, 0, 10, 80), wall(200, 120, 10, 80),          # wall between the rooms
    (10, 2, 1, 3, 1, 200, 80, 10, 40),                     # door 10: opened by the switch
    wall(400, 0, 10, 84), wall(400, 114, 10, 86),          # wall before the exit
    (11, 2, 1, 3, 1, 400, 84, 10, 30),                     # door 11: opened when the guard is down
    (3, 3, 1, 3, 1, 110, 60, 20, 20),                      # crate
    (4, 4, 1, 2, 1, 330, 140, 30, 30),                     # pit
    pad(SWITCH), pad(TRAINING), pad(TERMINAL), pad(EXIT),
]
MAP2 = [
    (1, 0, 0, 0, 1, -300, -300, 600, 600),      # ground under the whole view
    wall(-40, -40, 80, 8), wall(-40, 32, 80, 8), wall(-40, -32, 8, 64), wall(32, -32, 8, 64),
    wall(56, -24, 48, 6), wall(56, 18, 48, 6), wall(56, -18, 6, 36), wall(98, -18, 6, 36),
    pad(EXIT2),                                 # closed box: the player is moved in after the round
]


# Trigger conditions
def on_load(): return i8(1)
def on_command(command, arg, value=0): return i8(2) + u8(command) + i32(arg) + i32(value)
def on_removed(*entries): return i8(3) + u8(len(entries)) + bytes(entries)
def on_flags(mask): return i8(6) + i32(mask)
def on_area(condition, area, unit):
    x, y = map_point(area[0], area[1])
    # the last byte is a unit uid the area ignores: 254, none
    return i8(condition) + i16(x) + i16(y) + u8(area[2] // 2) + u8(area[3] // 2) + u8(unit) + u8(254)
def on_enter(area, unit): return on_area(4, area, unit)
def on_leave(area, unit): return on_area(5, area, unit)


# Trigger actions
def finish(won): return i8(1) + i8(won)
def open_door(part_id): return i8(3) + i8(part_id)
def spawn(*entries): return i8(5) + u8(len(entries)) + bytes(entries)
def show_page(code): return i8(7) + u8(code)
def command(cmd, arg=0, value=0, delay=-1, unit=255):
    """Action 11: after delay ms (-1 now), a canvas command (unit 255) or unit.setStat."""
    return i8(11) + i32(delay) + u8(unit) + u8(cmd) + i32(arg) + i32(value)
def point_to(trigger): return i8(20) + u8(trigger)
def set_flags(mask): return i8(24) + i32(mask) + i8(1)
def say(string, delay=-1): return command(10, string, 0, delay)   # delay 0: after the loading dialog


# Trigger lists: (condition, actions); a trigger fires once, its index is its place in the list.
# Canvas commands used: 8 cooldown (slot, ms; its end is command 5 with the slot), 10 message,
# 14 (to a unit) move it to a map point, 30 strike round (difficulty, board), 34 checkpoint,
# 36 secret, 37 data terminal. Timed commands count down only while nothing covers the level
# (loading dialog, page, menu, strike round).
T_SWITCH, T_EXIT = 1, 6
TRIGGERS1 = [
    (on_load(), [spawn(0, 1, 2, 3, 4, 5, 6, 7, 9), say(text('Find the switch to open the door.'), 0),
                 say(text('Hint: # changes the weapon.'), 6000), command(8, 0, 30000),
                 point_to(T_SWITCH)]),
    (on_enter(SWITCH, 0), [open_door(10), show_page(1), point_to(T_EXIT)]),           # 1
    (on_command(4, 1), [say(text('The door is open.'))]),                             # 2 page closed
    (on_enter(ROOM_B, 0), [command(34, 1), say(text('A guard watches this room.'))]), # 3
    (on_removed(7), [set_flags(1)]),                                                  # 4
    (on_flags(1), [open_door(11), say(text('Guard down. The exit is open.'))]),       # 5
    (on_enter(EXIT, 0), [finish(1)]),                                                 # 6
    (on_enter(TERMINAL, 0), [command(37)]),                                           # 7
    (on_enter(SECRET, 0), [command(36)]),                                             # 8
    (on_command(5, 0), [spawn(8), say(text('Reinforcements are coming!'))]),          # 9
    (on_enter(TRAINING, 0), [say(text('Training: strike round!')), command(30, 0, 0, 1000)]),
    (on_leave(SWITCH, 0), [say(text('Now go east through the door.'))]),              # 11
]
TRIGGERS2 = [
    (on_load(), [spawn(10), show_page(2), say(text('Get ready to strike!'), 0), command(30, 0, 0, 1500),
                 command(14, *map_point(*EXIT2_CENTRE), delay=4000, unit=10)]),
    (on_enter(EXIT2, 10), [finish(1)]),
]

# Levels, in play order (readLevels): type (1 = screen 42, 0 = screen 41), title, description,
# map colours (0 outdoor, 1 indoor), images prepared for it, the player's weapon order; and its
# Levels.bin entry (the level's own position): background colour, map, triggers.
LEVELS = [
    dict(type=1, title=text('The Depot'),
         description=text('Open the door, get past the guard and reach the exit pad in the east room.'),
         colours=1, images=[0], weapons=[0, 1, 2, 3], background=0x000000, map=MAP1, triggers=TRIGGERS1),
    dict(type=0, title=text('Training Yard'),
         description=text('Strike the targets as they rise. Four misses and you are out.'),
         colours=0, images=[0], weapons=[0], background=0x283018, map=MAP2, triggers=TRIGGERS2),
]
# Difficulty rows (getDifficultyValue), one per difficulty entry (43 easy, 44 hard), 16.16 where
# scaled: player health, health pickup, shield (x1000), guard health, vehicle health, strike
# round pop-up ms, refire time, seize rate, unused.
DIFFICULTY = [
    [65536, 65536, 3277, 65536, 65536, 3000, 65536, 65536, 0],
    [49152, 45875, 1967, 98304, 98304, 2200, 65536, 65536, 0],
]


# ---------------------------------------------------------------------------------------------
def languages():
    table = [STRINGS.get(n, '') for n in range(max(STRINGS) + 1)]
    return i16(1) + i32(0) + i16(len(table)) + b''.join(utf(t) for t in table)


def index():
    return i16(len(IMAGES)) + b''.join(utf(name) for name in IMAGES)


def bin_all():
    out = i16(len(PALETTES)) + b''.join(i16(1) + i32(c) for c in PALETTES)
    out += i16(SPRITE_COUNT)
    for n in range(SPRITE_COUNT):
        w, h, ax, ay = SPRITES.get(n, (16, 16, 8, 8))
        out += i16(1 if n in MARKS else 0) + i16(0) + i16(0) + i16(w) + i16(h) + i16(ax) + i16(ay)
    out += i16(ANIMATION_COUNT)
    for n in range(ANIMATION_COUNT):
        rows = ANIMATIONS.get(n, [[0]])
        out += i16(len(rows)) + b''.join(shorts(r) for r in rows)
    out += i16(len(LEVELS))
    for n, level in enumerate(LEVELS):         # the int after the entry number is not read
        out += ints([level['type'], level['title'], level['description'], level['colours'], n, 0])
        out += i16(len(level['images'])) + ints(level['images'])
        out += i16(len(level['weapons'])) + ints(level['weapons'])
    out += i16(len(DIFFICULTY)) + b''.join(ints(row) for row in DIFFICULTY)
    out += i16(len(TITLES)) + b''.join(i32(n) + i16(0) + i32(t) for n, t in enumerate(TITLES))
    out += i16(len(PAGES))
    for code, lines in PAGES.items():
        out += i8(code) + i16(len(lines)) + b''.join(ints(line) for line in lines)
    out += i16(len(UNIT_TYPES))
    for kind, parent, health, unit_flags, traits, fields in UNIT_TYPES:
        out += ints([kind, parent]) + i16(health) + ints([unit_flags, traits])
        out += i16(len(fields)) + b''.join(fields)
    out += i16(len(STATE_TABLE)) + b''.join(ints(row) for row in STATE_TABLE)
    out += i16(E_HIT + 1) + b''.join(EFFECTS.get(n, NO_EFFECT) for n in range(E_HIT + 1))
    out += i16(len(PROJECTILES)) + b''.join(ints(p) for p in PROJECTILES)
    out += u8(len(ENTRIES))
    traits = {t[0]: t[4] for t in UNIT_TYPES}
    for kind, x, y, direction, weight, route in ENTRIES:
        entry = u8(kind) + i16(map_point(x, y)[0]) + i16(map_point(x, y)[1]) + u8(direction)
        entry += i8(weight) + i32(0) + i32(0)
        if traits[kind] & 4:
            entry += i8(1) + i8(0) + i8(len(route))     # one record: tag 0, a route
            for point, px, py in route:
                entry += i8(point) + i16(map_point(px, py)[0]) + i16(map_point(px, py)[1]) + i32(0)
        out += u8(len(entry)) + entry
    return out + i16(0)


def levels_bin():
    entries = []
    for level in LEVELS:
        out = ints([level['background'], STEP, STEP, 0]) + i16(len(level['map']))
        for part_id, kind, layer, solid, on, x, y, w, h in level['map']:
            out += i32(part_id) + i8(kind) + i8(layer) + i8(solid) + i8(on)
            out += ints([x * PX, y * PX, w * PX, h * PX])
        out += u8(len(level['triggers']))
        for condition, actions in level['triggers']:
            out += condition + i16(len(actions)) + b''.join(actions)
        entries.append(out)
    offset, table = 4 * len(entries), b''
    for e in entries:
        table += i32(offset)
        offset += len(e)
    return table + b''.join(entries)


def png(width, height, rgb):
    """An indexed-colour PNG of one flat colour: its PLTE has one entry, which palettes replace."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    pixels = (b'\0' * (width + 1)) * height     # filter byte 0, then colour index 0
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', struct.pack('>I', rgb)[1:]) + chunk(b'IDAT', zlib.compress(pixels, 9))
            + chunk(b'IEND', b''))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, data in [('Languages.bin', languages()), ('idx.all', index()), ('bin.all', bin_all()),
                       ('Levels.bin', levels_bin()), ('blank.png', png(*BLANK)), ('mark.png', png(*MARK))]:
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-14s %6d bytes' % (name, len(data)))
