/*
 * Walks an MP3's ID3v2 header, optional extended header and frame list, all held in one byte
 * array, and decodes four known text frames into a ParsedTrackInfo. parse reads the 10-byte header
 * and then the whole tag, whose size comes from header bytes 6 to 9. It undoes unsynchronisation
 * where the version calls for it and steps frame by frame using each frame's size. A malformed or
 * unsupported part ends parsing early, keeping whatever fields were already filled, while an
 * IOException from the stream is passed up.
 */
package com.ixtero.aghani.halaturk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the title, artist, album and genre from the ID3v2.2, v2.3 or v2.4 tag at the start of an
 * MP3 file. Also holds the stream reading helper the Track info loaders share.
 */
final class TrackInfoParser {
    /**
     * Text encodings by the number in a text frame's first byte.
     */
    private static final String[] ENCODINGS = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};

    /**
     * Reads the tag from the start of the stream. A stream without an ID3v2 tag gives empty fields.
     */
    ParsedTrackInfo parse(InputStream in) throws IOException {
        ParsedTrackInfo info = new ParsedTrackInfo(this);
        byte[] header = new byte[10];
        // A stream that is too short or lacks the ID3 marker gives the empty info rather than an
        // error.
        if (read(in, header) < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return info;
        }
        int version = header[3];
        int flags = header[5];
        // In v2.2 flag 0x40 marks a compressed tag, which has no defined format.
        if (version < 2 || version > 4 || version == 2 && (flags & 0x40) != 0) {
            return info;
        }
        // end counts the bytes actually read, which can be fewer than the declared size on a short
        // stream, so the frame loop is bounded by end and not by tag.length.
        byte[] tag = new byte[syncsafe(header, 6)];
        int end = read(in, tag);
        // Flag 0x80: unsynchronised, for the whole tag before v2.4 and for every frame in v2.4.
        if (version < 4 && (flags & 0x80) != 0) {
            tag = resynchronise(tag, 0, end);
            end = tag.length;
        }
        int pos = 0;
        // Example: a v2.3 extended header whose size field is 6 puts the first frame at 4 + 6 =
        // 10.
        if (version > 2 && (flags & 0x40) != 0) {
            // The extended header's size counts itself in v2.4 but not in v2.3.
            pos = version == 3 ? 4 + bigEndian(tag, 0, 4) : syncsafe(tag, 0);
        }
        int headerSize = version == 2 ? 6 : 10;
        // Frames run until the padding (zero bytes) or the end of the tag.
        while (pos + headerSize <= end && tag[pos] != 0) {
            String id = new String(tag, pos, version == 2 ? 3 : 4, "ISO-8859-1");
            // v2.3 sizes use all 32 bits, so one with the top bit set comes out negative and is
            // caught just below.
            int size = version == 2 ? bigEndian(tag, pos + 3, 3)
                    : version == 3 ? bigEndian(tag, pos + 4, 4) : syncsafe(tag, pos + 4);
            int start = pos + headerSize;
            // pos moves past the frame before any skip, so every continue below already points at
            // the next frame.
            pos = start + size;
            if (size < 0 || pos > end) {
                break;
            }
            // Frame format flags. v2.3: compressed 0x80, encrypted 0x40, group byte 0x20. v2.4:
            // group byte 0x40, compressed 0x08, encrypted 0x04, unsynchronised 0x02, data length
            // 0x01. Compressed and encrypted frames are skipped.
            int format = version == 2 ? 0 : tag[start - 1];
            if (id.charAt(0) != 'T' || (format & (version == 3 ? 0xC0 : 0x0C)) != 0) {
                continue;
            }
            if ((format & (version == 3 ? 0x20 : 0x40)) != 0) {
                start++;
            }
            byte[] data = tag;
            int dataEnd = pos;
            if (version == 4) {
                if ((format & 0x01) != 0) {
                    // The four-byte data length indicator is stepped over; the frame header's size
                    // already bounds the data.
                    start += 4;
                }
                if ((flags & 0x80) != 0 || (format & 0x02) != 0) {
                    // The resynchronised copy starts at index 0, so start and dataEnd are reset to
                    // match it.
                    data = resynchronise(tag, start, pos);
                    start = 0;
                    dataEnd = data.length;
                }
            }
            // Skips an empty frame or an encoding byte outside 0 to 3; a byte above 127 reads as
            // negative here.
            if (start >= dataEnd || data[start] < 0 || data[start] >= ENCODINGS.length) {
                continue;
            }
            // The id is recorded before the switch, so tags lists every decodable text frame,
            // including ones mapped to no field.
            info.tags.add(id);
            String text = new String(data, start + 1, dataEnd - start - 1, ENCODINGS[data[start]]);
            // A terminator ends the first value; v2.4 also puts one between values.
            int terminator = text.indexOf('\0');
            if (terminator >= 0) {
                text = text.substring(0, terminator);
            }
            switch (id) {
                case "TT2":
                case "TIT2":
                    info.title = text;
                    break;
                case "TP1":
                case "TPE1":
                    info.artist = text;
                    break;
                case "TAL":
                case "TALB":
                    info.album = text;
                    break;
                case "TCO":
                case "TCON":
                    info.genre = text;
                    break;
                default:
                    break;
            }
        }
        return info;
    }

    /**
     * A 28-bit number stored as four bytes of seven bits each.
     */
    private static int syncsafe(byte[] data, int offset) {
        // Example: bytes 00 00 02 01 give 2 << 7 | 1 = 257, since the top bit of each byte is
        // dropped.
        return (data[offset] & 0x7F) << 21 | (data[offset + 1] & 0x7F) << 14
                | (data[offset + 2] & 0x7F) << 7 | data[offset + 3] & 0x7F;
    }

    private static int bigEndian(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = offset; i < offset + length; i++) {
            // Masking with 0xFF stops a byte above 127 from sign-extending into the higher bits.
            value = value << 8 | data[i] & 0xFF;
        }
        return value;
    }

    /**
     * Undoes unsynchronisation: drops each 0x00 that follows 0xFF.
     */
    private static byte[] resynchronise(byte[] data, int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(to - from);
        for (int i = from; i < to; i++) {
            // The first byte of the range is always kept, since its predecessor lies outside the
            // range.
            if (i == from || data[i] != 0 || data[i - 1] != (byte) 0xFF) {
                out.write(data[i]);
            }
        }
        return out.toByteArray();
    }

    /**
     * Reads until the buffer is full or the stream ends, and returns the number of bytes read.
     */
    static int read(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        int count;
        while (total < buffer.length && (count = in.read(buffer, total, buffer.length - total)) > 0) {
            total += count;
        }
        return total;
    }
}
