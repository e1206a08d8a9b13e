#!/usr/bin/env python3
"""Data generator for GloftCCUN: writes a minimal data set for the game (texts, UI tables, events,
global entries, sprites and fonts, the first location with its interrogation and lab, sounds) into
src/main/resources/.

Rerun from the project root:  python3 tools/gendata.py   (standard library only, deterministic)

Layout: /i0 = BE int 354 + one group byte per id (text chunks 0..61 = group 1, rest 0);
/i1../i7 = BE int 0; /r<id> = raw bytes of id 0..353 (unused ids are empty files).
Tables are big-endian; A(w) = int rows + rows*w shorts, T(w) = int count + count*A(w)
(GameCanvas.readShortArray: new short[stream.readInt() * width]). Sprites are little-endian
(BitmapFont.load). tN in the tables below = text id 0x0200+N (chunk 2, part N).
"""
import os
import re
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
N = 365


def t(n):
    return 0x200 + n


# ---------------------------------------------------------------- table notation helpers
def val(tok):
    if re.fullmatch(r't\d+', tok):
        return t(int(tok[1:]))
    return int(tok, 0)


def rows(text):
    """One row per non-empty line; '#' starts a comment, '|' is only a visual separator."""
    out = []
    for line in text.strip('\n').split('\n'):
        line = line.split('#')[0].replace('|', ' ').split()
        if line:
            out.append([val(x) for x in line])
    return out


def flat(text):
    return [v for r in rows(text) for v in r]


def sh(vals):
    return b''.join(struct.pack('>H', v & 0xFFFF) for v in vals)


def A(w, vals):
    assert len(vals) % w == 0, (w, vals)
    return struct.pack('>i', len(vals) // w) + sh(vals)


def T(w, rowlist):
    return struct.pack('>i', len(rowlist)) + b''.join(A(w, r) for r in rowlist)


def IA(vals):
    return struct.pack('>i', len(vals)) + b''.join(struct.pack('>i', v) for v in vals)


def IT(rowlist):
    return struct.pack('>i', len(rowlist)) + b''.join(IA(r) for r in rowlist)


def I(v):
    return struct.pack('>i', v)


# ---------------------------------------------------------------- texts
DESIGN_TEXTS = """
1 Continue|2 New game|3 Options|4 Help|5 About|6 Credits|7 Exit|8 Resume|9 Leave|10 Notebook
11 People|12 Save|13 Skip scene|14 Main menu|15 Easy|16 Hard|17 Normal|18 Expert|19 Yes|20 No
21 Evidence|22 Give up|23 Go to location 1|24 Go to map|25 Stay|26 Travel?|27 Quit to menu?
28 Paused|29 Overwrite save?|30 Quit game?|32 Select|33 Back|34 Menu|35 Next|36 Examine|37 OK
38 Start|39 Continue|40 Press 5|41 /|42 :|43 Hard: the clock is running|44 Score|45 Clues
46 Time|47 Rank|49 Sound|50 Hints|51 Tips|52 Choose difficulty|53 Thanks for playing|54 Game over
55 Office|70 Door|71 Desk|72 Safe|73 It needs a code|74 Window|75 Shelf|76 Stain|77 Witness
78 Dial|79 A letter lies here.|80 It is signed J.|81 It opens!|82 All found|83 A number dial.
84 You use the item.|85 A theft at the office.|86 This clue is linked.|87 Penalty!
88 Letter|89 Found on the desk|90 A signed letter|91 Ink on the edge|92 Stain|93 Found on the shelf
94 A dark stain|95 It is still wet|96 Key|97 Lamp|98 Brush|99 The office case|100 Find the thief.
101 The witness did it|102 Clues|103 People|104 Statements|105 Result|106 Nobody|107 Ann Smith
108 Age 34|109 Clerk|110 At home|111 The night|112 The safe|113 Where were you?
114 Who knows the code?|115 I was at home.|116 Well... not all night.|117 Only the boss.
118 Arrows move the hand, 5 examines. Star opens the people, hash the notebook, the right softkey the menu. Find the clues, ask the witness, then accuse.|119 Help 1|120 Find clues, then accuse.|121 Help 2
122 A small test build.|123 About|124 Ann was out that night.|135 Monday, 9 am
125 Lab|126 Compare|127 Same print?|128 Match|129 No match|130 Remember both prints.
131 Think: same print?|132 Print of A|133 Print of B|134 From the file|136 Compare it in the lab?
137 Analysed|138 You go over the analysis again.
"""

# ids fixed by the code (the literal text ids in GameCanvas): placeholders with a meaning
FIXED_TEXTS = {
    0x1503: 'More games', 0x1506: 'Help', 0x150A: 'Options', 0x1705: 'Off', 0x170A: 'On',
    0x1709: 'About', 0x1B01: 'Level 1', 0x1B04: 'Loading', 0x1D0C: 'Clues', 0x1348: 'Code 1234',
    0x2009: 'Game saved', 0x200A: 'Options saved', 0x2F02: 'New evidence!',
    0x3D00: 'Version X.        ',
    # the bottom-left corner's label and the list titles of state 3 (kind 0, 1, 2, other)
    0x230F: 'Notebook', 0x1D03: 'People', 0x1D0E: 'Evidence', 0x1D18: 'Evidence', 0x1D01: 'Case',
    # centre labels: the case page's conclusion, dialogs with a menu, the city map, an analysed item
    0x1D19: 'Accuse', 0x1D14: 'Select', 0x1D06: 'Go', 0x1D0A: 'Review',
    # item cards: an analysed item's lines, the kind of item codes 11521/11522, a found item's status
    0x2D00: 'Analysed', 0x2D0E: 'Report on file', 0x2D01: 'Document', 0x2D02: 'Trace', 0x2D0B: 'Not analysed yet',
}
FIXED_TEXTS.update({0x1A00 + i: s for i, s in enumerate(
    ['Locked', 'Age:', 'Job:', 'Alibi:', 'Note', 'Origin:', 'Details:', 'Nothing to use'])})
FIXED_TEXTS.update({0x1D00 + i: 'Action %d' % i for i in range(1, 0x19) if 0x1D00 + i not in FIXED_TEXTS})
FIXED_TEXTS[0x1D00] = 'Use'  # the evidence list's select label for an item of type 4
FIXED_TEXTS.update({0x1E07 + i: 'Rank %d' % (i + 1) for i in range(4)})
FIXED_TEXTS.update({0x1E0B + i: s for i, s in enumerate(
    ['No clock, no penalty', 'The clock runs', 'Some time limit', 'Tight time limit'])})
FIXED_TEXTS.update({0x2109 + i: ('Wrong' if i % 2 else 'Try again') for i in range(0x17)})
# lab results (GameCanvas.advanceProgress): wrong answer, match, correct, no match at all, retry
FIXED_TEXTS.update({8457: 'Wrong answer', 8461: 'The prints match!', 8465: 'Correct',
                    8478: 'No print matches', 8479: 'Try again'})
FIXED_TEXTS.update({0x2D00 + i: 'Evidence %d' % i for i in range(0x0F) if 0x2D00 + i not in FIXED_TEXTS})
FIXED_TEXTS.update({0x2F03 + i: 'Notice %d' % (i + 1) for i in range(9)})
FIXED_TEXTS.update({0x3400 + i: 'Tip %d' % (i if i < 8 else i - 1) for i in list(range(1, 8)) + list(range(9, 16))})
FIXED_TEXTS.update({0x381A + i: s for i, s in enumerate(['Hmm...', 'I see.', 'Go on.', 'Really?', 'And then?'])})
FIXED_TEXTS.update({0x3D01 + i: 'Credits page %d' % (i + 2) for i in range(0x11)})
FIXED_TEXTS[0x3D11] = 'The end'


def texts():
    tx = dict(FIXED_TEXTS)
    for item in DESIGN_TEXTS.replace('\n', '|').split('|'):
        if item.strip():
            num, s = item.strip().split(' ', 1)
            tx[t(int(num))] = s
    for i in range(1, 14):
        tx.setdefault(t(56 + i), 'Event %d' % i)
    tx[t(56)] = 'City map'
    return tx


def chunk(parts):
    out = bytearray([len(parts)])
    for p in parts:
        out += bytes([len(p)]) if len(p) < 255 else b'\xff' + struct.pack('>H', len(p))
        out += p
    return bytes(out)


# ---------------------------------------------------------------- sprites (BitmapFont.load)
def le(v):
    return struct.pack('<H', v & 0xFFFF)


def sprite(images, modules, frames, afs, anims, palettes, fmt=0x5602):
    """images [(w,h,pix)], modules [(img,dx,dy,fl)], frames [(count,first,(x,y,w,h))],
    afs [(frame,dur,dx,dy,fl)], anims [(count,firstAF)], palettes [[ARGB4444...]]"""
    o = bytearray(6) + le(len(images))
    for w, h, _ in images:
        o += bytes([w, h])
    o += le(len(modules))
    for m in modules:
        o += struct.pack('<BbbB', *m)
    o += le(len(frames))
    for c, first, _ in frames:
        o += bytes([c, 0]) + le(first)
    for _, _, b in frames:
        o += struct.pack('<bbBB', *b)
    o += le(len(afs))
    for a in afs:
        o += struct.pack('<BBbbB', *a)
    o += le(len(anims))
    for c, first in anims:
        o += bytes([c, 0]) + le(first)
    if images:
        assert len(palettes) <= 16
        o += le(0x4444) + bytes([len(palettes), len(palettes[0]) & 0xFF])
        for p in palettes:
            o += b''.join(le(c) for c in p)
        o += le(fmt)
        for w, h, pix in images:
            assert len(pix) == w * h
            o += le(len(pix)) + pix
    return bytes(o)


COLOURS = [0xFF00, 0xF0F0, 0xF00F, 0xFFF0, 0xFF0F, 0xF0FF, 0xFFFF, 0xF888,
           0xFF80, 0xF8F0, 0xF08F, 0xFF88, 0xF8FF, 0xFC40, 0xF4C4, 0xF44C]


def generic(sid, logo=False):
    """A generic sprite: 1 solid 8x8 image, 1 module, 128 one-module frames, 128 one-frame animations.
    The logo (62) is allocated with variant 3 and event 260 (GameCanvas.handleSplashState): the end
    of its 1-frame animation 0 queues event 4 by itself (updateSprite case 3), no AF flag needed;
    its frame only lasts longer so the splash is visible."""
    pals = [[0x0000, COLOURS[(sid + i) % 16]] for i in range(16)]
    afs = [(i, 30 if (logo and i == 0) else 1, 0, 0, 0) for i in range(128)]
    return sprite([(8, 8, b'\x01' * 64)], [(0, 0, 0, 0)],
                  [(1, 0, (0, 0, 8, 8))] * 128, afs, [(1, i) for i in range(128)], pals)


# 5x7 font, '!'..'~': 5 column bytes each (bit 0 = top row); empty side columns are trimmed
FONT5X7 = """
00005F0000 0007000700 147F147F14 242A7F2A12 2313086462 3649552250 0005030000 001C224100
0041221C00 082A1C2A08 08083E0808 0050300000 0808080808 0060600000 2010080402 3E5149453E
00427F4000 4261514946 2141454B31 1814127F10 2745454539 3C4A494930 0171090503 3649494936
064949291E 0036360000 0056360000 0008142241 1414141414 4122140800 0201510906 324979413E
7E1111117E 7F49494936 3E41414122 7F4141221C 7F49494941 7F09090101 3E41415132 7F0808087F
00417F4100 2040413F01 7F08142241 7F40404040 7F0204027F 7F0408107F 3E4141413E 7F09090906
3E4151215E 7F09192946 4649494931 01017F0101 3F4040403F 1F2040201F 7F2018207F 6314081463
0304780403 6151494543 00007F4141 0204081020 41417F0000 0402010204 4040404040 0001020400
2054545478 7F48444438 3844444420 384444487F 3854545418 087E090102 081454543C 7F08040478
00447D4000 2040443D00 007F102844 00417F4000 7C04180478 7C08040478 3844444438 7C14141408
081414187C 7C08040408 4854545420 043F444020 3C4040207C 1C2040201C 3C4030403C 4428102844
0C5050503C 4464544C44 0008364100 00007F0000 0041360800 0804081008
"""


def font(colours):
    images = [(4, 8, bytes(32))]
    for g in FONT5X7.split():
        cols = [int(g[i:i + 2], 16) for i in range(0, 10, 2)]
        while len(cols) > 1 and cols[0] == 0:
            cols.pop(0)
        while len(cols) > 1 and cols[-1] == 0:
            cols.pop()
        w = len(cols)
        images.append((w, 8, bytes((cols[x] >> y) & 1 for y in range(8) for x in range(w))))
    assert len(images) == 95
    return sprite(images, [(i, 0, 0, 0) for i in range(95)], [(95, 0, (0, 0, 5, 8))], [], [],
                  [[0x0000, c] for c in colours])


def digits():
    """Code-lock digits (slot sprite 4 of the location): frame 0 an empty dark box, frame 1 + d
    the digit d on it (GameCanvas.handleCloseupState writes answer + 1 into the record's animation, one frame each)."""
    imgs = [(8, 11, bytes([2]) * 88)]
    for g in FONT5X7.split()[15:25]:
        cols = [int(g[i:i + 2], 16) for i in range(0, 10, 2)]
        imgs.append((5, 8, bytes((cols[x] >> y) & 1 for y in range(8) for x in range(5))))
    mods = [(0, 0, 0, 0)] + [m for d in range(10) for m in ((0, 0, 0, 0), (1 + d, 2, 2, 0))]
    frames = [(1, 0, (0, 0, 8, 11))] + [(2, 1 + 2 * d, (0, 0, 8, 11)) for d in range(10)]
    return sprite(imgs, mods, frames, [(f, 1, 0, 0, 0) for f in range(11)], [(1, f) for f in range(11)],
                  [[0x0000, 0xFFFF, 0xF333]])


def lamp():
    """Search lamp (uiSprites[8]): a 16x16 light hanging below the cursor point, centred on it;
    animations 0 and 1 show it (2 is the credits' one), frame 5 is its hit box (GameCanvas.updateMinigame)."""
    pix = bytes(1 if 20 <= (x - 7.5) ** 2 + (y - 7.5) ** 2 <= 64 else 0 for y in range(16) for x in range(16))
    return sprite([(16, 16, pix)], [(0, -8, 0, 0)], [(1, 0, (-8, 0, 16, 16))] * 6, [(0, 1, 0, 0, 0)],
                  [(1, 0)] * 3, [[0x0000, 0xFFF8]])


def backdrop():
    """Blank placeholder wall of the lab room (slot sprite 4, an object at x 128, y 0): the view
    that the two 64x64 prints (0..128 x 0..64) leave, a 48x128 piece right of them and a 128x64
    piece below them, so the room is drawn edge to edge."""
    return sprite([(48, 128, b'\x01' * 6144), (128, 64, b'\x01' * 8192)], [(0, 0, 0, 0), (1, -128, 64, 0)],
                  [(2, 0, (0, 0, 48, 128))], [(0, 1, 0, 0, 0)], [(1, 0)], [[0x0000, 0xF333]])


def tileset():
    """4 images 16x16 (fill colour 1+i, border colour 5), one module and frame each."""
    imgs = [(16, 16, bytes(5 if x == 0 or y == 0 else 1 + i for y in range(16) for x in range(16)))
            for i in range(4)]
    pals = [[0x0000, 0xF363, 0xF474, 0xF336, 0xF553, 0xF111, 0xF888, 0xFFFF],
            [0x0000, 0xF633, 0xF744, 0xF366, 0xF535, 0xF111, 0xF888, 0xFFFF],
            [0x0000, 0xF336, 0xF447, 0xF633, 0xF355, 0xF111, 0xF888, 0xFFFF],
            [0x0000, 0xF666, 0xF777, 0xF555, 0xF444, 0xF111, 0xF888, 0xFFFF]]
    return sprite(imgs, [(i, 0, 0, 0) for i in range(4)], [(1, i, (0, 0, 16, 16)) for i in range(4)],
                  [], [], pals)


def tilemap(w=22, h=8):
    return struct.pack('>bbi', w, h, 0) + bytes((c + r) % 4 for r in range(h) for c in range(w))


def prints(first):
    """16 print strips 4x4 (GameCanvas.prepareShuffle: strip = screenLayout[1] + slot), all different."""
    strips = [bytes(((k >> (c % 4)) + k * r + c * r) % 4 for r in range(4) for c in range(4)) for k in range(16)]
    assert len(set(strips)) == 16
    return {first + k: struct.pack('>bbi', 4, 4, 0) + strips[k] for k in range(16)}


def midi(note):
    trk = bytes([0x00, 0xC0, 0x00,
                 0x00, 0x90, note, 0x60, 0x30, 0x80, note, 0x40,
                 0x00, 0x90, note + 4, 0x60, 0x30, 0x80, note + 4, 0x40,
                 0x00, 0xFF, 0x2F, 0x00])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


# ---------------------------------------------------------------- entry 69 (UI)
# row 1 (interrogation) repeats its scene's h7/h1: a window's softkeys are set after the state's own
FRAMES = """
2 1 0 | 7 1 0 | 0 0 0 | 0 0 0 | 0 11 0 | 10 1 0 | 2 0 0 | 0 0 0 | 0 0 0 | 0 0 0 | 2 1 0
0 0 0 | 0 0 0 | 0 11 0 | 0 11 0 | 9 0 0 | 8 0 0 | 8 0 0 | 8 14 0 | 0 1 0 | 8 12 0
"""
# E(type,value,flags,x,y,w,h[,parent]) -> 8 shorts, parent -1 unless given (GameCanvas: obj_parent = [+7]:
# the HUD's texts and buttons name the bar as parent, which is redrawn under them; the clock's
# digits, w9, name their own piece of the bar);
# H = E(0,-1,0x1000,0,0,0,0); H*k = k of them
WINDOWS = """
w0  n=4 : E(3,-1,0,2,34,172,140) E(6,0x367,1,3,36,170,38) E(2,-1,8,3,76,170,96,0) E(6,0xFFF,2,3,36,170,38)
w1  n=5 : E(3,-1,0,0,132,176,66) E(2,-1,8,4,148,168,48,0) H H E(0,-1,0xA41,4,134,168,12,0)
w2  n=0 :
w3  n=0 :
w4  n=1 : E(0,t40,0xA41,0,90,176,20)
w5  n=8 : E(7,0x000,0x006,0,0,176,208) E(21,0,0x200,0,8,176,60) E(25,0,0x200,0,70,176,20) E(2,-1,16,20,100,136,90)
          H H E(0,-1,0x1000,20,100,136,90) E(20,76,0x1000,140,0,21,7)
w6  n=1 : E(7,0x000,0x008,0,0,176,208)
w7  n=8 : E(6,0x222,1,0,160,176,38) E(20,0,0x1000,2,164,24,24,0) E(20,0,0x1000,150,164,24,24,0) E(20,4,0x1000,150,164,24,24,0)
          E(20,3,0x1000,2,164,24,24,0) E(20,5,0x1000,80,178,16,16,0) E(20,2,0x1000,80,162,16,8,0) E(0,7436,0x1A00,30,168,116,12,0)
w8  n=15: E(6,0x222,1,0,0,176,32) H H H E(0,-1,0xA00,4,2,110,12,0) H E(1,0,0x100,120,16,16,10,0) E(0,t41,0x200,136,16,6,10,0)
          E(1,0,0,142,16,16,10,0) H H H H H E(0,-1,0xA00,4,16,110,12,0)
w9  n=4 : E(6,0x222,1,120,2,46,10) E(1,0,0x100,120,2,20,10,0) E(0,t42,0x200,140,2,6,10,0) E(1,0,0,146,2,20,10,0)
w10 n=5 : E(6,0xFFF,2,0,0,24,90) H H H E(20,1,0x1000,4,80,16,8)
w11 n=20: E(6,0x000,1,0,0,176,208) E(3,-1,0,8,60,160,140) H H H H E(0,-1,0xA40,12,96,152,36) E(0,-1,0xA40,12,134,152,36) E(0,-1,0xA41,12,66,152,24)
          H H H H H H H E(0,t40,0x1A41,12,182,152,12) E(6,0xFFF,2,27,186,123,5) E(6,0xF00,1,28,187,0,3) E(0,0x1B04,0xA40,12,170,152,10)
w12 n=1 : E(20,2,0,0,0,24,10)
w13 n=11: E(3,-1,0,4,36,168,150) E(0,0x1B01,0xA41,8,38,160,12) H H H H H H E(0,-1,0xA41,8,52,160,14)
          E(2,-1,0,8,70,160,96) E(0,t43,0x1A40,8,168,160,12)
w14 n=31: E(3,-1,0,4,30,168,164) E(0,t44,0xA41,8,34,160,14) E(12,0,0x8A41,8,50,160,14) H H H H H E(0,-1,0xA40,8,68,160,12)
          H*8 E(0,t45,0,8,90,60,10) E(11,0,0,70,90,100,10) H*4 E(0,t46,0,8,110,60,10) E(11,0,0,70,110,100,10)
          H*4 E(0,t47,0,8,130,60,10) E(11,0,0,70,130,100,10)
w15 n=10: E(3,-1,0,2,36,172,150) E(0,t3,0xA41,4,40,168,14) H E(6,0x036,1,4,91,168,9) E(0,t49,0,8,91,90,9)
          E(0,t50,0,8,115,90,9) E(0,t51,0,8,139,90,9) E(0,0x1705,0x200,100,91,70,9) E(0,0x1705,0x200,100,115,70,9) E(0,0x1705,0x200,100,139,70,9)
w16 n=7 : E(3,-1,0,2,36,172,150) H E(0,-1,0xA41,4,40,168,14) H E(20,0,0x1000,4,91,40,11) E(0,-1,0xA40,4,91,168,11) E(5,-1,0x40,4,106,168,36,0)
w17 n=1 : E(0,t53,0xA41,0,90,176,20)
w18 n=5 : E(3,-1,0,2,100,172,58) E(0,-1,0xA41,0,104,64,12) E(6,0x000,1,128,32,48,64) E(0,t125,0xA41,128,58,48,12)
          E(0,-1,0xA41,64,104,64,12)
w19 n=2 : E(3,-1,0,8,60,160,80) E(0,t54,0xA41,12,80,152,40)
w20 n=6 : E(3,-1,0,2,36,172,150) E(0,t52,0xA41,4,40,168,14) E(2,-1,8,8,60,160,60,0) H H E(0,0x1E0B,0xA40,8,130,160,40,0)
"""
H_ELEM = [0, -1, 0x1000, 0, 0, 0, 0, -1]


def windows():
    wins = []
    for line in WINDOWS.strip('\n').split('\n'):
        m = re.match(r'w(\d+)\s+n=(\d+)\s*:(.*)', line)
        if m:
            assert int(m.group(1)) == len(wins)
            wins.append([int(m.group(2)), []])
            line = m.group(3)
        for tok in re.findall(r'E\([^)]*\)|H\*\d+|H', line):
            if tok.startswith('E'):
                e = [val(x) for x in tok[2:-1].split(',')]
                wins[-1][1].append(e + [-1] * (8 - len(e)))
            else:
                wins[-1][1] += [H_ELEM] * (int(tok[2:]) if '*' in tok else 1)
    for n, els in wins:
        assert len(els) == n and all(len(e) == 8 for e in els), (n, els)
    return [[v for e in els for v in e] for _, els in wins]


MSG = '-1 -1 -1 7 0 0 0 0 150 150 -1 0 1'
DIALOGS = """
{M}
t26 -1 -1 6 2568 8 0 0 150 150 7 8 1
t127 -1 -1 6 2568 8 0 0 150 150 8 8 1
{M}
{M}
t10 -1 -1 6 2568 8 0 0 150 150 6 8 1
{M}
{M}
t27 -1 -1 6 2568 8 0 0 150 150 5 8 1
t28 -1 -1 6 2568 8 0 0 150 180 1 8 1
{M}
{M}
t29 -1 -1 6 2568 8 0 0 150 150 4 8 1
t30 -1 -1 6 2568 8 0 0 150 150 3 8 1
t136 -1 -1 6 2568 8 0 0 150 150 9 8 1
""".replace('{M}', MSG)
MENUS = """
1 t1 9 0 | 4 t2 7 0 | 4 5379 17 0 | 4 t3 22 0 | 4 t4 14 0 | 4 t5 15 0 | 4 t6 1 0 | 4 t7 13 0  # m0 main
4 t8 40 0 | 1 t9 9 0 | 1 t10 6 0 | 1 t11 18 0 | 4 t12 37 0 | 4 t3 32 0 | 4 t4 35 0 | 4 t13 38 0x2000 | 4 t14 4 0  # m1
4 t15 39 0 | 4 t16 39 2 | 1 t17 39 1 | 1 t18 39 3           # m2 difficulty
4 t19 10 0 | 4 t20 40 0                                     # m3 quit
4 t19 2 0 | 4 t20 40 0                                      # m4 overwrite
4 t19 36 0 | 4 t20 40 0                                     # m5 to menu
4 t21 0x1000 0x3000 | 4 t137 0x1003 0x3000 | 4 t11 18 0 | 4 t22 0x6001 0x3000  # m6 notebook
4 t23 16 1 | 4 t24 16 0 | 4 t25 40 0                        # m7 travel
4 t128 33 0x2001 | 4 t129 33 0x2000                         # m8 lab: the answer
4 t19 16 15 | 4 t20 40 0                                    # m9 to the lab (event 15)
"""
SOFTKEYS = """
-1 0 | t32 0 | t33 0 | t33 0 | t34 19 | t35 0 | t36 21 | t34 12 | t33 40 | t37 26 | t7 13 | t37 40
t38 3 | t39 29 | t126 31
"""


def e69():
    fr = flat(FRAMES)
    assert len(fr) == 21 * 3
    return (T(3, [fr[i:i + 3] for i in range(0, 63, 3)])
            + T(8, windows()) + A(13, flat(DIALOGS)) + T(4, rows(MENUS)) + A(2, flat(SOFTKEYS)))


# ---------------------------------------------------------------- entry 70 (events)
def e70():
    ev = []
    for r in range(14):
        flags = {1: 0x11, 2: 0x10}.get(r, 0x00 if 3 <= r <= 8 else 0x01)
        ev += [flags, t(56 + r), {1: 0, 2: 3}.get(r, -1)] + ([110, 111] if r == 0 else [101, 102])
        ev += [107 if r == 10 else 103, -1]
    ev += [0x00, t(125), -1, 101, 102, 103, -1] + [0x00, t(125), -1, 95, 96, 112, -1]  # 14, 15 lab
    return (A(7, ev) + T(1, [[0, 1] if r == 1 else [] for r in range(9)]) + T(1, [[]] * 5)
            + A(1, []) + A(1, [0x0005]))


# ---------------------------------------------------------------- global entries 71-76
E71 = """
2 1 t88 t88 t88 11521 t89 t90 t91 0x2003   # i0
2 1 t92 t92 t92 11522 t93 t94 t95 0x2004   # i1
1 1 t132 t132 t132 11522 t134 -1 -1 -1     # i2 file print of A (state 1: never listed)
1 1 t133 t133 t133 11522 t134 -1 -1 -1     # i3 file print of B, same print as the stain
"""
E72_ACTIONS = """
32 1 0        # g0
12 1 0        # g1
30 t87 0x0E00 # g2
32 2 0        # g3: the analysed items
"""
# g4-g41 unused (op 13 of -1 queues nothing); g42 = op 11, the end of a scene: leaving a location
# during a scene queues global action 42 (0x102A, GameCanvas.handleSceneState message 1) for the next one
E72_GLOBAL_42 = [13, -1, 0] * (42 - len(rows(E72_ACTIONS))) + [11, 0, 0]
E73_PEOPLE = """
0 t99 | 0 t100 | 0 -1 | 0 -1 | 0 -1 | 0 t101 | 0 t102 | 0 t103 | 0 t104 | 0 t105   # c0
0 t106                                                                            # c1
0 t106                                                                            # c2
0 t106                                                                            # c3
0 t107 | 0 t108 | 0 t109 | 0 t110 | 0 89 | 0 t124                                  # c4
"""
E73_ACTORS = """
1 0 0 0 0x0000 -1 -1 -1 -1
0 0 0 0 0x0100 -1 -1 -1 -1
0 0 0 0 0x0200 -1 -1 -1 -1
0 0 0 0 0x0300 -1 -1 -1 -1
1 1 1 1 0x0400 -1 106 -1 109
"""
E74 = '1 t96 0 0 | 1 t97 1 0 | 0 t98 2 0'
E75 = """
-1 0 t119 t118 | 20 75 t121 t120
-1 0 t123 t122
"""
# blocks 23-30: objects of locations 0-7 (the map has 24, the others 20: entries 110 and 101)
E76 = '37 1 14 2 14 2 3 5 5 5 5 19 19 0 11 11 11 11 11 11 11 11 0 24 20 20 20 20 20 20 20 0 10 0 0 0 0 0'

# ---------------------------------------------------------------- the location
E101_LAYOUT = '0x000 105 104 16 16 0 88 64 0x442 t55 1 1 4 6 352'
E110_LAYOUT = '0x000 105 104 16 16 0 0 0 0x442 t125 0 0 4 6 -1'
E102_TILES = """
-1 0x101  16 32 32 64 -1      1       t70 -1     # R0 door (map marker of event 1)
-1 0x101  80 80 40 24 -1      0x2001  t71 -1     # R1 desk
 0 0x101 140 60 24 24 -1      5       t72 t73    # R2 safe: tool 0 needed
-1 0x101 200 24 32 32 -1      7       t74 -1     # R3 window: close-up; event-2 marker
-1 0x101 250 60 40 40 -1      8       t75 -1     # R4 shelf: minigame
-1 0x601 300 90 16 16 0x2002  -1      t76 -1     # R5 stain: minigame target only
-1 0x101 320 40 24 48 -1      12      t77 -1     # R6 witness
"""
E103_ACTIONS = """
53 0 0 | 33 1 0 | 30 t79 0 | 5 0 4 | 6 0x0005 1 | 28 4936 6            # a0-a5
30 t81 0xE00 | 2 0 0 | 50 6 9 | 30 t82 0xE00 | 30 t138 0xE00 | 5 1 4      # a6-a11 (a10: an analysed item)
49 4 0 | 30 t83 0xE00 | 30 t84 0xE00 | 31 t80 0 | 9 2 1 | 46 0 0         # a12-a17
18 10 0 | 30 t85 0xE00 | 40 200 60 | 54 5 2 | 17 0 0 | 54 1 0            # a18-a23
44 10 0 | 11 0 0 | 6 0x0001 1 | 48 0 0 | 47 0 0 | 30 t86 0xE00          # a24-a29
21 0 0 | 4 2 0x11 | 5 0 16 | 54 3 0 | 38 t135 0 | 54 2 0               # a30-a35
42 8 0 | 54 6 0 | 15 8 0 | 54 8 0 | 16 8 0                              # a36-a40
0 0x0000 3 | 54 7 0 | 25 0x0000 0x0001 | 29 351 0                       # a41-a43 letter, a44 sound
33 14 0                                                                 # a45 to the lab?
53 1 0 | 53 2 0                                                         # a46-a47 desk rules
8 0x0005 0                                                              # a48 the stain found
"""
E103_GROUPS = """
17 26 16 27 28 18 33 34 19 20 21 22 35 36 37 38 39 40 39 23 24 25   # G0 intro (locks first)
46 47                                    # G1 desk: G5 on the first visit, G6 after it
48 11                                    # G2 stain
14 32                                    # G3 use item
45                                       # G4 use the stain: the lab
15 2 3 4 41 42 43 30 31                  # G5 desk, first (the letter found, shows, then moves up)
15 2 4 41 42 43 30 31                    # G6 desk again: the letter is left as it is
"""

# ---------------------------------------------------------------- the interrogation
# the scene draws the office map behind the witness (nothing else clears the view)
E99_LAYOUT = '0x000 105 104 16 16 0 88 64 0x001 t55 0 0 7 1 -1'
E106_NODES = """
0x0000 0x0401 -1 0  | 0x0000 0x0401 -1 1 | 0x0000 0x0401 -1 2 | 0x0001 0x0101 -1 t111
0x0002 0x0101 -1 t112 | 0x0007 0x0301 -1 t113 | 0x0008 0x0301 -1 t114 | 0x0209 0x0000 t116 t115
0x0102 0x0000 -1 t117 | 0x0001 0x0200 -1 0x2000
"""


# object row 0: the letter in the desk drawer (hidden, slot sprite 2) and its place on the desk
LETTER = [1, 2, 0, 0, 88, 98] + [1, 2, 0, 0, 100, 84]


def entries():
    e = {}
    e[63] = A(1, [84] * 5 + [92] + [84] * 2 + [93, 84])
    e[69] = e69()
    e[70] = e70()
    e[71] = A(10, flat(E71)) + T(1, [[1, 3]])
    e[72] = IT([]) + IT([]) + A(3, flat(E72_ACTIONS) + E72_GLOBAL_42) + T(1, [[0x1002], [0x1001]])
    e[73] = (T(2, rows(E73_PEOPLE)) + A(9, flat(E73_ACTORS))
             + T(1, [[0x0006], [0x0007], [0x0008], [0x0009], []]))
    e[74] = A(4, flat(E74))
    e[75] = T(4, rows(E75))
    sizes = flat(E76)
    assert len(sizes) == 38 and sum(sizes) == 393
    e[76] = A(1, sizes)
    # sceneObjects row 1 records 0-3: the code-lock digits, shown (2) with slot sprite 4, frame 1 (0)
    lock = [v for k in range(4) for v in (2, 4, 1, 0, 52 + 24 * k, 54)]
    e[101] = (sh(flat(E101_LAYOUT)) + A(2, [84, 0, 84, 0, 90, 0, 91, 0, 94, 0]) + A(2, [0, 0])
              + A(5, [40, 30, 96, 60, 87]) + T(6, [LETTER, lock + [0] * 84]))
    # the map (event 0): the location with a second object row, whose records 16-18 are the
    # markers of rebuildLayout (slot sprite 2); its close-up row follows
    e[110] = (sh(flat(E101_LAYOUT)) + A(2, [84, 0, 84, 0, 90, 0, 91, 0]) + A(2, [0, 0, 0, 0])
              + A(5, [40, 30, 96, 60, 87]) + T(6, [[0] * 6, [0] * 96 + [0, 2, 0, 0, 0, 0] * 3, [0] * 24]))
    dials = [[-1, 0x101, 48 + 24 * k, 50, 16, 20, -1, 13, t(78), -1] for k in range(4)]
    e[102] = T(10, [flat(E102_TILES), [v for d in dials for v in d]])
    e[111] = T(10, [flat(E102_TILES), [], [v for d in dials for v in d]])
    # rules: intro while level 0 of fact 1; rule text once the stain is found; a sound once the
    # letter is found with hints on (option bit 4); the desk's visits (op 53) by the level of its
    # fact 5, which the first visit raises to 1
    e[103] = (I(0) + IT([[0x02000001, 0x2000], [0x02000005, 0x2005], [0x02010005, 0x2006]])
              + IT([[0x01040001, 29], [0x01040000, 0x03040000, 44]])
              + A(3, flat(E103_ACTIONS)) + T(1, rows(E103_GROUPS)))
    e[107] = I(0) + IT([]) + IT([]) + A(3, [12, 0, 0]) + T(1, [])
    # the lab (event 15): op 24 picks tile set 115 and strips 156.. for code 11522 over the office
    # map of its layout, no notebook or people hotkeys (a list closed there would start the lab
    # again); a wall around the prints; a door (travel dialog), hint groups 0 (first time) and 1 of
    # updateAnim
    e[95] = (sh(flat(E110_LAYOUT)) + A(2, [84, 0, 84, 0, 90, 0, 91, 0, 97, 0]) + A(2, [0, 0]) + A(5, [])
              + T(6, [[2, 4, 0, 0, 128, 0]]))
    e[96] = T(10, [[-1, 0x101, 0, 0, 128, 64, -1, 0, t(70), -1]])
    e[112] = I(-1) + IT([]) + IT([]) + A(3, [33, 1, 0, 30, t(130), 0xE00, 30, t(131), 0xE00]) + T(1, [[1], [2]])
    e[99] = sh(flat(E99_LAYOUT)) + A(2, [84, 0, 84, 0, 90, 0]) + A(2, []) + A(5, []) + T(6, [])
    e[100] = T(10, [])
    e[106] = A(4, flat(E106_NODES)) + T(1, [[3, 4], [5], [6]])
    e[109] = I(-1) + IT([]) + IT([]) + A(3, [10, 4, 2, 6, 0x0405, 1]) + T(1, [[0, 1]])
    assert len(flat(E101_LAYOUT)) == 15 == len(flat(E99_LAYOUT))
    assert len(flat(E103_ACTIONS)) == 49 * 3 and len(flat(E106_NODES)) == 40
    return e


def main():
    res = {i: b'' for i in range(N)}
    tx = texts()
    for c in range(62):
        parts = []
        for p in range(255):
            s = tx.get(c << 8 | p, 'T%X' % (c << 8 | p))
            assert s.isascii() and '^' not in s and len(s) <= 160, s
            parts.append(s.encode('ascii'))
        res[c] = chunk(parts)
    res.update(entries())
    for sid in (62, 64, 65, 84, 87, 88, 89, 90, 91, 364):
        res[sid] = generic(sid, logo=(sid == 62))
    res[66] = font([0xFFFF, 0xFFF0, 0xF888, 0xFF00])
    res[67] = font([0xFFFF, 0xFFF0, 0xF888, 0xFF00])
    res[68] = font([0xFFF0, 0xFFFF, 0xFF80, 0xF0F0])
    # uiSprites[5]: the softkey strip under the softkey texts (frame 0, 176x9, black)
    res[92] = sprite([(176, 9, b'\x01' * 1584)], [(0, 0, 0, 0)], [(1, 0, (0, 0, 176, 9))], [], [],
                     [[0x0000, 0xF000]] * 4)
    res[94] = digits()
    res[97] = backdrop()
    res[93] = lamp()
    res[104] = tileset()
    res[115] = tileset()
    res.update(prints(156))
    res[105] = tilemap()
    for k, sid in enumerate(range(347, 354)):
        res[sid] = midi(60 + 2 * k)
    os.makedirs(OUT, exist_ok=True)
    files = {'i0': struct.pack('>i', N) + bytes(1 if i < 62 else 0 for i in range(N))}
    files.update({'i%d' % k: struct.pack('>i', 0) for k in range(1, 8)})
    files.update({'r%d' % i: res[i] for i in range(N)})
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    print('%d files, %d bytes -> %s' % (len(files), sum(map(len, files.values())), os.path.normpath(OUT)))


if __name__ == '__main__':
    main()
