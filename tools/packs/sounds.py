"""The sound pack /2: entry id is the sound of that id (0..43, GameCanvas.soundNames), each a
Standard MIDI File that Actor plays as "audio/midi". Entry 35 also goes to Actor.loadData.

Every sound is silent: a format-0 file with one track that holds only its end-of-track event.
"""
import struct

from pack import pack

SOUNDS = 44

# Header chunk: format 0, one track, 96 ticks per quarter note; then the track: at delta time 0
# the meta event end of track (FF 2F 00).
SILENT_MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
               + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00')


def packs():
    return {'2': pack([SILENT_MIDI] * SOUNDS)}
