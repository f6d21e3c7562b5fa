/*
 * Builds MP3 byte images by hand, with ID3v2.3 or 2.4 tags, an ID3v1 trailer or neither, and
 * checks what TrackInfoFetcher.readTags extracts, including which tag wins when both are present.
 * The builders nest: text bodies go into frames, frames into a tag, and concat joins tag, audio
 * and trailer. The last test runs a fetcher on the calling thread against a truncated file to see
 * its callbacks.
 */
package com.brirenex.lgunedannauralkp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The tag reader, and how the fetcher reports a track it cannot read. */
public class TrackInfoFetcherTest {

    /** Some MPEG audio frames: an MP3 without tags. */
    static byte[] audio() {
        // Four identical frames, each starting with the same three header bytes; the rest of every
        // frame stays zero.
        final byte[] frames = new byte[4 * 417];
        for (int i = 0; i < frames.length; i += 417) {
            frames[i] = (byte) 0xFF;
            frames[i + 1] = (byte) 0xFB;
            frames[i + 2] = (byte) 0x90;
        }
        return frames;
    }

    static byte[] concat(final byte[]... parts) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (final byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    static byte[] size(final int size, final boolean syncsafe) {
        // Syncsafe sizes carry 7 bits per byte, plain ones 8, big-endian in four bytes; e.g. 200
        // syncsafe gives 0, 0, 1, 72 (200 >> 7 is 1, 200 & 0x7F is 72), plain gives 0, 0, 0, 200.
        final int shift = syncsafe ? 7 : 8;
        final int mask = syncsafe ? 0x7F : 0xFF;
        return new byte[] {(byte) (size >> 3 * shift & mask), (byte) (size >> 2 * shift & mask),
            (byte) (size >> shift & mask), (byte) (size & mask)};
    }

    /** An ID3v2.3 or 2.4 tag of the given frames. */
    static byte[] id3v2(final int version, final byte[]... frames) {
        final byte[] body = concat(frames);
        // Header is the magic, major version, a zero revision and zero flags; the tag size is
        // syncsafe whatever the version.
        return concat(new byte[] {'I', 'D', '3', (byte) version, 0, 0}, size(body.length, true),
                body);
    }

    static byte[] frame(final int version, final String id, final byte[] body) {
        // Frame header: four-character id, body size (syncsafe only in version 4, plain in 2.3),
        // then two zero flag bytes.
        return concat(id.getBytes(StandardCharsets.ISO_8859_1), size(body.length, version == 4),
                new byte[2], body);
    }

    /** A text body: its encoding byte, a byte order mark if given, then the text. */
    static byte[] text(final int encoding, final byte[] bom, final String text,
            final Charset charset) {
        return concat(new byte[] {(byte) encoding}, bom, text.getBytes(charset));
    }

    static byte[] latin1(final String text) {
        return text(0, new byte[0], text, StandardCharsets.ISO_8859_1);
    }

    /** A tagged MP3: an ID3v2.3 tag in ISO-8859-1, its audio, and an ID3v1 tag saying otherwise. */
    static byte[] taggedMp3() {
        // The COMM body after its encoding byte is a language code, an empty description ended by
        // a zero byte, then the text; the trailer's genre 8 and other fields must lose to these
        // frames.
        return concat(id3v2(3,
                frame(3, "TIT2", latin1("Café")),
                frame(3, "TPE1", latin1("The Artist")),
                frame(3, "TALB", latin1("The Album")),
                frame(3, "TYER", latin1("1999")),
                frame(3, "TCON", latin1("(17)")),
                frame(3, "COMM", latin1("eng\0A note"))),
                audio(), id3v1("v1 title", "v1 artist", 8));
    }

    static byte[] id3v1(final String title, final String artist, final int genre) {
        // Fixed fields start at 3, 33, 63, 93 and 97; unused bytes stay zero, and the trailing
        // spaces of the album test that the reader trims padding.
        final byte[] tag = new byte[128];
        System.arraycopy("TAG".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 0, 3);
        put(tag, 3, title);
        put(tag, 33, artist);
        put(tag, 63, "v1 album   ");
        put(tag, 93, "1987");
        put(tag, 97, "v1 comment");
        tag[126] = 7; // ID3v1.1 track number
        tag[127] = (byte) genre;
        return tag;
    }

    private static void put(final byte[] tag, final int at, final String value) {
        final byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, tag, at, bytes.length);
    }

    static TrackDetails read(final byte[] track) throws IOException {
        return TrackInfoFetcher.readTags(new ByteArrayInputStream(track));
    }

    static void assertDetails(final TrackDetails details, final String... expected) {
        assertEquals(Arrays.asList(expected), Arrays.asList(details.title, details.artist,
                details.album, details.year, details.genre, details.description));
    }

    @Test
    public void readsId3v23Latin1FramesBeforeAnyId3v1Tag() throws IOException {
        // Genre "(17)" is expected as "Rock" and the COMM text as the description, with ID3v2
        // values chosen over the ID3v1 trailer.
        assertDetails(read(taggedMp3()),
                "Café", "The Artist", "The Album", "1999", "Rock", "A note");
    }

    @Test
    public void readsId3v24Utf16FramesWithEitherByteOrderMark() throws IOException {
        final String title = "Ünïcödé title, so long that its frame's size takes two syncsafe bytes";
        final byte[] tag = id3v2(4,
                frame(4, "TIT2", text(1, new byte[] {(byte) 0xFF, (byte) 0xFE}, title + "\0",
                        StandardCharsets.UTF_16LE)),
                frame(4, "TPE1", text(1, new byte[] {(byte) 0xFE, (byte) 0xFF}, "Ärtist",
                        StandardCharsets.UTF_16BE)),
                frame(4, "TDRC", latin1("2004-05-01")),
                frame(4, "TCON", text(1, new byte[] {(byte) 0xFF, (byte) 0xFE}, "Jazz",
                        StandardCharsets.UTF_16LE)));
        // The title body is the encoding byte, two BOM bytes and two bytes per UTF-16 unit, so its
        // syncsafe size needs a second nonzero byte.
        assertTrue(title.length() * 2 > 127);
        // The title's terminator must be dropped, TDRC's date cut to its year, and absent frames
        // read as empty strings.
        assertDetails(read(concat(tag, audio())), title, "Ärtist", "", "2004", "Jazz", "");
    }

    @Test
    public void fallsBackToId3v1WithoutAnId3v2Tag() throws IOException {
        assertDetails(read(concat(audio(), id3v1("v1 title", "v1 artist", 8))),
                "v1 title", "v1 artist", "v1 album", "1987", "Jazz", "v1 comment");
        // Without either tag readTags returns null rather than empty details.
        assertNull("no tags, no details", read(audio()));
    }

    @Test
    public void reportsATagCutShortAsUnreadableData() throws IOException {
        final File file = File.createTempFile("cut", ".mp3");
        file.deleteOnExit();
        final byte[] tagged = taggedMp3();
        // Forty bytes hold the tag header and only part of its frames, so the declared tag size
        // runs past the end of the file.
        Files.write(file.toPath(), Arrays.copyOf(tagged, 40));
        final List<Object> heard = new ArrayList<>();
        new TrackInfoFetcher(file.getPath(), new TrackInfoFetcher.ResultListener() {
            @Override
            public void onResult(final ProbeResult result) {
                heard.add(result.failed);
                heard.add(result.details);
            }

            @Override
            public void onError(final String message, final int code) {
                heard.add(code);
                heard.add(message.startsWith(file.getPath()));
            }
        }).run();
        // run() was called directly, so both callbacks happened on this thread: onError first,
        // with ERROR_UNREADABLE and a message led by the path, then onResult with failed set and
        // no details.
        assertEquals(Arrays.asList(TrackInfoFetcher.ERROR_UNREADABLE, true, true, null), heard);
    }
}
