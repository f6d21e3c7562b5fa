#!/usr/bin/env python3
"""Stand-in for the app's audio host: makes the sample tracks its playlist names.

Writes first-light.mp3, harbour-lights.mp3 and night-train.mp3 next to this script: about a
second of silent MPEG-1 Layer III audio each, behind an ID3v2.3 tag with title, artist, album,
year and genre. Serve the folder with `python3 -m http.server 8000 --directory stubs/audio-host`.
"""
import os
import struct

# (file, title, artist, album, year, genre)
TRACKS = [
    ("first-light.mp3", "First Light", "The Sample Host", "Stand-in Sessions", "2020", "Ambient"),
    ("harbour-lights.mp3", "Harbour Lights", "The Sample Host", "Stand-in Sessions", "2020", "Ambient"),
    ("night-train.mp3", "Night Train", "The Sample Host", "Stand-in Sessions", "2020", "Ambient"),
]

# MPEG-1 Layer III, no CRC, 32 kbit/s, 44.1 kHz, no padding, mono, original:
# 144 * 32000 / 44100 = 104 bytes a frame of 1152 samples. All-zero side info and main data
# decode as silence.
FRAME = bytes([0xFF, 0xFB, 0x10, 0xC4]) + bytes(100)
FRAMES = 39  # about one second


def text_frame(frame_id, text):
    """An ID3v2.3 text frame: id, big-endian size, no flags, ISO-8859-1 text."""
    body = b"\x00" + text.encode("latin-1")
    return frame_id.encode("ascii") + struct.pack(">I", len(body)) + b"\x00\x00" + body


def syncsafe(size):
    return bytes([(size >> 21) & 0x7F, (size >> 14) & 0x7F, (size >> 7) & 0x7F, size & 0x7F])


def id3(title, artist, album, year, genre):
    frames = b"".join([
        text_frame("TIT2", title),
        text_frame("TPE1", artist),
        text_frame("TALB", album),
        text_frame("TYER", year),
        text_frame("TCON", genre),
    ])
    return b"ID3\x03\x00\x00" + syncsafe(len(frames)) + frames


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    for name, title, artist, album, year, genre in TRACKS:
        with open(os.path.join(here, name), "wb") as out:
            out.write(id3(title, artist, album, year, genre))
            out.write(FRAME * FRAMES)


if __name__ == "__main__":
    main()
