"""Byte layouts that GameCanvas reads from its resource packs.

A pack is a little-endian u16 count N, N u32 absolute offsets (the first is 2 + 4N, the last only
marks the end), then N - 1 entries, each one header byte (0 here) followed by its payload.
"""
import struct


def pack(entries):
    """The bytes of a pack holding the given payloads (bytes), one entry each."""
    count = len(entries) + 1
    offsets = []
    position = 2 + 4 * count
    for payload in entries:
        offsets.append(position)
        position += 1 + len(payload)
    offsets.append(position)
    return (struct.pack('<H', count) + b''.join(struct.pack('<I', o) for o in offsets)
            + b''.join(b'\0' + bytes(payload) for payload in entries))


def int_array(values):
    """An int[] in the form readObject reads: type 2, 4-byte values, u16 count."""
    return bytes([0x2A]) + struct.pack('<H', len(values)) + b''.join(struct.pack('<i', v) for v in values)


def short_array(values):
    """A short[] in the form readObject reads: type 1, 2-byte values, u16 count."""
    return bytes([0x19]) + struct.pack('<H', len(values)) + b''.join(struct.pack('<h', v) for v in values)


def text_table(strings):
    """A string table as loadStringArray reads it: one skipped byte, u32 count, count u32
    cumulative end offsets, then the UTF-8 text of all strings."""
    blobs = [s.encode('utf-8') for s in strings]
    ends, end = [], 0
    for blob in blobs:
        end += len(blob)
        ends.append(end)
    return (b'\0' + struct.pack('<I', len(blobs)) + b''.join(struct.pack('<I', e) for e in ends)
            + b''.join(blobs))


def u8(v):
    return struct.pack('<B', v & 0xFF)


def s16(v):
    return struct.pack('<h', v)


def u16(v):
    return struct.pack('<H', v & 0xFFFF)


def s32(v):
    return struct.pack('<i', v)
