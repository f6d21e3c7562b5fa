/*
 * Runs as a single-use thread: run opens the source, and readTags chooses between the ID3v2 and
 * ID3v1 paths. The parsed TrackDetails or a failure is delivered to the listener from this worker
 * thread. readId3v2 walks the frames and hands each to take, which routes the text through text,
 * comment and genre; small byte helpers decode sizes, encodings and unsynchronisation. cancel sets
 * a volatile flag that is checked before every report and interrupts the thread, and the ID3v1
 * scan turns that interrupt into an exception.
 */
package com.brirenex.lgunedannauralkp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads a track's bytes (a local file or an http URL) on its own worker thread and takes its
 * details from its tags: the ID3v2 text frames, or the ID3v1 tag when there is no ID3v2 tag.
 * A failure goes to {@link ResultListener#onError} with its code, then every outcome goes to
 * {@link ResultListener#onResult}. A cancelled fetch reports nothing.
 */
final class TrackInfoFetcher extends Thread {

    /** The track could not be opened or read. */
    static final int ERROR_UNREACHABLE = -1;

    /** The track's bytes end inside the tag they announce. */
    static final int ERROR_UNREADABLE = -3;

    interface ResultListener {

        void onResult(ProbeResult result);

        void onError(String message, int code);
    }

    /** The ID3v1 genres, by number. */
    private static final String[] GENRES = {
        "Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz",
        "Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno",
        "Industrial", "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno",
        "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance", "Classical",
        "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise", "AlternRock",
        "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock",
        "Ethnic", "Gothic", "Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk",
        "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40",
        "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave",
        "Psychadelic", "Rave", "Showtunes", "Trailer", "Lo-Fi", "Tribal", "Acid Punk",
        "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock",
    };

    private static final int ID3V1_SIZE = 128;

    private final String source;
    private final ResultListener listener;
    private volatile boolean cancelled;

    /** Fetches the details of the track at source, a file path or an http(s) URL. */
    TrackInfoFetcher(final String source, final ResultListener listener) {
        super("TrackInfoFetcher");
        this.source = source;
        this.listener = listener;
    }

    /** Stops the fetch; it reports nothing afterwards. */
    void cancel() {
        cancelled = true;
        // The interrupt lets the ID3v1 scan stop early; the cancelled flag alone already
        // suppresses every report.
        interrupt();
    }

    @Override
    public void run() {
        final TrackDetails details;
        try (InputStream in = open(source)) {
            details = readTags(in);
        } catch (EOFException e) {
            fail(source + ": " + e.getMessage(), ERROR_UNREADABLE);
            return;
        } catch (IOException e) {
            // Covers open failures, read errors and the InterruptedIOException raised by a cancel;
            // fail stays silent for a cancel because cancelled is already set.
            fail(source + ": " + e, ERROR_UNREACHABLE);
            return;
        }
        // details is null here when the track has no tags; that counts as a success with no
        // details, not a failure.
        if (!cancelled) {
            listener.onResult(new ProbeResult(details, false));
        }
    }

    private void fail(final String message, final int code) {
        if (!cancelled) {
            // onError comes first, so the listener sees the message before the failed result.
            listener.onError(message, code);
            listener.onResult(new ProbeResult(null, true));
        }
    }

    private static InputStream open(final String source) throws IOException {
        if (source.startsWith("http://") || source.startsWith("https://")) {
            return new BufferedInputStream(new URL(source).openStream());
        }
        return new BufferedInputStream(new FileInputStream(source));
    }

    /**
     * The details of the tags in a track's bytes: its ID3v2 tag, else its ID3v1 tag (its last
     * 128 bytes); null when it has neither.
     *
     * @throws EOFException when the bytes end inside the ID3v2 tag they announce
     */
    static TrackDetails readTags(final InputStream in) throws IOException {
        final byte[] header = new byte[10];
        final int got = read(in, header, header.length);
        // An ID3v2 header is 10 bytes starting with "ID3". A shorter stream or different leading
        // bytes fall through to the ID3v1 scan, keeping the bytes already read.
        if (got == header.length && header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            return readId3v2(in, header);
        }
        // No ID3v2 tag: keep the last 128 bytes.
        final byte[] tail = new byte[ID3V1_SIZE];
        // The bytes already read count toward the tail; got can be below 10 for a tiny file.
        System.arraycopy(header, 0, tail, 0, got);
        int kept = got;
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            // Checked once per chunk; the interrupt from cancel becomes an exception that run
            // handles as a silent failure.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException();
            }
            // A chunk of at least 128 bytes holds the whole tail by itself, so only its last 128
            // bytes are kept.
            if (n >= ID3V1_SIZE) {
                System.arraycopy(buffer, n - ID3V1_SIZE, tail, 0, ID3V1_SIZE);
                kept = ID3V1_SIZE;
            } else {
                // Otherwise the newest kept bytes shift left and the chunk is appended. Example:
                // kept 100 and n 50 give keep 78, so tail[22..100) moves to the front, the 50 new
                // bytes follow, and kept becomes 128.
                final int keep = Math.min(kept, ID3V1_SIZE - n);
                System.arraycopy(tail, kept - keep, tail, 0, keep);
                System.arraycopy(buffer, 0, tail, keep, n);
                kept = keep + n;
            }
        }
        // A stream shorter than 128 bytes cannot hold an ID3v1 tag, so it yields null.
        return kept == ID3V1_SIZE ? readId3v1(tail) : null;
    }

    /** Reads up to length bytes; returns how many there were. */
    private static int read(final InputStream in, final byte[] into, final int length)
            throws IOException {
        // Loops because one read may return fewer bytes than requested; the result is below length
        // only when read reports no more bytes.
        int done = 0;
        int n;
        while (done < length && (n = in.read(into, done, length - done)) > 0) {
            done += n;
        }
        return done;
    }

    private static TrackDetails readId3v2(final InputStream in, final byte[] header)
            throws IOException {
        // Byte 3 is the major version, byte 5 holds the flags, and bytes 6 to 9 hold the syncsafe
        // size of the tag after this header.
        final int version = header[3];
        final int flags = header[5];
        final int size = syncsafe(header, 6);
        byte[] tag = new byte[size];
        // A tag that announces more bytes than the stream holds means a truncated file, which is
        // reported as ERROR_UNREADABLE.
        if (read(in, tag, size) < size) {
            throw new EOFException("the ID3v2 tag ends early");
        }
        // Flag 0x80 marks unsynchronisation. Before version 4 it applies to the whole tag; version
        // 4 undoes it per frame further below.
        if ((flags & 0x80) != 0 && version < 4) {
            tag = resynchronise(tag);
        }
        int pos = 0;
        // Flag 0x40 marks an extended header, which is skipped. Its version 3 size omits its own 4
        // size bytes, while the version 4 syncsafe size includes them.
        if ((flags & 0x40) != 0 && version == 3) {
            pos = 4 + int32(tag, 0);
        } else if ((flags & 0x40) != 0 && version == 4) {
            pos = syncsafe(tag, 0);
        }
        // Version 2 frame headers are a 3-byte id and a 3-byte size; versions 3 and 4 use a 4-byte
        // id, a 4-byte size and 2 flag bytes.
        final int idLength = version == 2 ? 3 : 4;
        final int headerLength = version == 2 ? 6 : 10;
        final TrackDetails details = new TrackDetails();
        // A zero byte where an id should start marks padding, which ends the frame list, as does
        // too little room for another header.
        while (pos + headerLength <= tag.length && tag[pos] != 0) {
            final String id = new String(tag, pos, idLength, StandardCharsets.ISO_8859_1);
            final int frameSize = version == 2 ? int24(tag, pos + 3)
                    : version == 3 ? int32(tag, pos + 4) : syncsafe(tag, pos + 4);
            final int format = version == 2 ? 0 : tag[pos + 9];
            pos += headerLength;
            // A version 3 size with its top bit set reads as negative from int32, so negative
            // sizes are rejected along with oversized ones.
            if (frameSize < 0 || frameSize > tag.length - pos) {
                throw new EOFException("frame " + id + " runs past the end of the tag");
            }
            byte[] body = Arrays.copyOfRange(tag, pos, pos + frameSize);
            pos += frameSize;
            // && binds before ||, so each version is tested only against its own flag bits.
            if (version == 4 && (format & 0x0C) != 0 || version == 3 && (format & 0xC0) != 0) {
                continue; // compressed or encrypted
            }
            if (version == 4 && (format & 0x02) != 0) {
                body = resynchronise(body);
            }
            // Format flag 0x01 means a 4-byte data length comes before the content; Math.min keeps
            // a body shorter than 4 bytes from throwing.
            if (version == 4 && (format & 0x01) != 0) {
                body = Arrays.copyOfRange(body, Math.min(4, body.length), body.length);
            }
            take(details, id, body);
        }
        return details;
    }

    /** Puts a frame's text into its field; frames of no field are passed over. */
    private static void take(final TrackDetails details, final String id, final byte[] body) {
        // Version 2 three-letter ids and version 3 and 4 ids fill the same fields; a repeated
        // frame overwrites the earlier value.
        switch (id) {
            case "TIT2": case "TT2":
                details.title = text(body);
                break;
            case "TPE1": case "TP1":
                details.artist = text(body);
                break;
            case "TALB": case "TAL":
                details.album = text(body);
                break;
            case "TYER": case "TYE": case "TDRC":
                final String year = text(body);
                // Keeps the year from a longer date, so a TDRC value of "2004-05-06" gives "2004".
                details.year = year.length() > 4 ? year.substring(0, 4) : year;
                break;
            case "TCON": case "TCO":
                details.genre = genre(text(body));
                break;
            case "COMM": case "COM":
                details.description = comment(body);
                break;
            default:
                break;
        }
    }

    /** A text frame's first string. */
    private static String text(final byte[] body) {
        // The first byte is the encoding, and the text runs to the first terminator. Example:
        // bytes 00 'A' 'b' 00 'C' give "Ab".
        return body.length == 0 ? "" : string(body, body[0], 1, end(body, body[0], 1));
    }

    /** A comment frame's text: after its encoding, language and short description. */
    private static String comment(final byte[] body) {
        if (body.length < 4) {
            return "";
        }
        final int encoding = body[0];
        final int descriptionEnd = end(body, encoding, 4);
        // Skips the description's terminator, which is one byte or two for UTF-16. min keeps start
        // inside the body when no text follows, which gives "".
        final int start = Math.min(body.length, descriptionEnd + (wide(encoding) ? 2 : 1));
        return string(body, encoding, start, end(body, encoding, start));
    }

    /** A genre by name, or by its ID3v1 number: "17", "(17)", "(17)Rock". */
    private static String genre(final String value) {
        String number = value;
        // Examples: "(17)Rock" returns "Rock"; "(17)" leaves "17", which gives GENRES[17], "Rock";
        // "Jazz" is returned as is.
        if (value.startsWith("(") && value.indexOf(')') > 1) {
            final String refined = value.substring(value.indexOf(')') + 1);
            if (!refined.isEmpty()) {
                return refined;
            }
            number = value.substring(1, value.indexOf(')'));
        }
        // Only one to three digits are accepted, so parseInt cannot overflow; a number beyond the
        // table gives "" from genre(int).
        if (number.matches("[0-9]{1,3}")) {
            return genre(Integer.parseInt(number));
        }
        return value;
    }

    private static String genre(final int number) {
        // number is never negative here, because callers pass a parsed digit string or a byte
        // masked with 0xFF.
        return number < GENRES.length ? GENRES[number] : "";
    }

    private static boolean wide(final int encoding) {
        return encoding == 1 || encoding == 2;
    }

    /** Where the string from start ends: at its terminator or the end of the body. */
    private static int end(final byte[] body, final int encoding, final int start) {
        if (wide(encoding)) {
            // Steps through aligned pairs from start, so a zero byte inside one character is not
            // mistaken for a terminator.
            for (int i = start; i + 1 < body.length; i += 2) {
                if (body[i] == 0 && body[i + 1] == 0) {
                    return i;
                }
            }
            // With no terminator, a trailing odd byte is dropped. Example: start 1 and length 6
            // give 6 - (5 % 2) = 5.
            return body.length - (body.length - start) % 2;
        }
        for (int i = start; i < body.length; i++) {
            if (body[i] == 0) {
                return i;
            }
        }
        return body.length;
    }

    private static String string(final byte[] body, final int encoding, final int start,
            final int end) {
        // Any encoding byte other than 1, 2 or 3 is read as ISO-8859-1; UTF_16 takes its byte
        // order from the BOM.
        final Charset charset = encoding == 1 ? StandardCharsets.UTF_16
                : encoding == 2 ? StandardCharsets.UTF_16BE
                : encoding == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        return start >= end ? "" : new String(body, start, end - start, charset);
    }

    private static TrackDetails readId3v1(final byte[] tag) {
        // After "TAG" come title, artist and album of 30 bytes each at 3, 33 and 63, then the year
        // of 4 bytes at 93, the comment of 30 bytes at 97, and the genre byte at 127.
        if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
            return null;
        }
        final TrackDetails details = new TrackDetails();
        details.title = latin1(tag, 3, 30);
        details.artist = latin1(tag, 33, 30);
        details.album = latin1(tag, 63, 30);
        details.year = latin1(tag, 93, 4);
        details.description = latin1(tag, 97, 30);
        // & 0xFF turns the signed byte into a value from 0 to 255, so the index is never negative.
        details.genre = genre(tag[127] & 0xFF);
        return details;
    }

    /** A fixed-width ID3v1 field: up to its first NUL, without trailing spaces. */
    private static String latin1(final byte[] tag, final int start, final int width) {
        int end = start;
        while (end < start + width && tag[end] != 0) {
            end++;
        }
        return new String(tag, start, end - start, StandardCharsets.ISO_8859_1).trim();
    }

    /** Undoes unsynchronisation: each 0xFF 0x00 becomes 0xFF. */
    private static byte[] resynchronise(final byte[] bytes) {
        // Example: FF 00 E0 becomes FF E0; an FF at the very end is kept.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            out.write(bytes[i]);
            if (bytes[i] == (byte) 0xFF && i + 1 < bytes.length && bytes[i + 1] == 0) {
                i++;
            }
        }
        return out.toByteArray();
    }

    private static int syncsafe(final byte[] b, final int at) {
        // Each byte gives 7 bits, big-endian. Example: 00 00 02 01 gives 2 << 7 | 1 = 257.
        return (b[at] & 0x7F) << 21 | (b[at + 1] & 0x7F) << 14 | (b[at + 2] & 0x7F) << 7
                | b[at + 3] & 0x7F;
    }

    private static int int32(final byte[] b, final int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8
                | b[at + 3] & 0xFF;
    }

    private static int int24(final byte[] b, final int at) {
        return (b[at] & 0xFF) << 16 | (b[at + 1] & 0xFF) << 8 | b[at + 2] & 0xFF;
    }
}
