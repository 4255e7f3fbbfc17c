/*
 * Robolectric tests for SAPetEditorResourceProvider, which serves files under the SAOriginClient
 * folder read-only through content URIs and renders pack sprites to PNG. writePack builds a tiny
 * pack of four little-endian tables (spradrn.bin maps sprite ids to frames in spr.bin, frames name
 * graphic ids, adrn.bin records locate each graphic in real.bin) plus one palette file. The tests
 * read everything back through the ContentResolver: raw bytes, queried display name and size,
 * refusals, and rendered PNGs decoded with ImageIO into ARGB pixels.
 */
package com.obnevio.stoneage.peteditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PetEditorResourceProviderTest {
    /**
     * Every request URI starts with the provider's authority; pack files are addressed without the
     * data/ folder, the palette with it.
     */
    private static final String BASE = "content://" + SAPetEditorResourceProvider.AUTHORITY + "/";
    /**
     * Six arbitrary palette bytes, expected back byte for byte from the provider.
     */
    private static final byte[] PALETTE = {10, 20, 30, 40, 50, 60};
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Files are written under the external files directory; one test moves this folder to the
     * internal files directory.
     */
    private final File root = new File(app.getExternalFilesDir(null), "SAOriginClient");

    private static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private static byte[] read(InputStream input) throws Exception {
        try (InputStream in = input) {
            return in.readAllBytes();
        }
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Produces a zlib stream with default settings, used for the format 16 and 32 payloads and for
     * the PNG IDAT data.
     */
    private static byte[] deflate(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out, new Deflater())) {
            deflater.write(data);
        }
        return out.toByteArray();
    }

    /**
     * Writes a PNG chunk whose four-byte type field is replaced by the little-endian int code,
     * while the length and the CRC stay big-endian and the CRC is still taken over the ASCII type
     * name and the data; an IHDR chunk with 13 data bytes takes 12 + 13 = 25 bytes.
     */
    private static void chunk(ByteArrayOutputStream out, int code, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.write(ByteBuffer.allocate(12 + data.length).putInt(data.length).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(code).put(data).order(ByteOrder.BIG_ENDIAN).putInt((int) crc.getValue()).array());
    }

    /** A 2 x 2 RGBA PNG, top row first, stored with the pack's chunk codes after its size. */
    private static byte[] repackedPng(int... argb) throws Exception {
        // Two rows of one filter byte (0) plus two 4-byte RGBA pixels each: 2 × (1 + 8) = 18
        // bytes.
        ByteBuffer rows = ByteBuffer.allocate(18);
        for (int i = 0; i < 4; i++) {
            if (i % 2 == 0) {
                rows.put((byte) 0);
            }
            // Rotates ARGB into RGBA byte order: 0xffff0000 << 8 gives 0xff000000, >>> 24 gives
            // 0xff, so the row holds ff 00 00 ff.
            rows.putInt(argb[i] << 8 | argb[i] >>> 24);
        }
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        // Width 2, height 2, bit depth 8 and colour type 6 (RGBA); the last three IHDR bytes stay
        // zero from allocate.
        chunk(chunks, 7, "IHDR", ByteBuffer.allocate(13).putInt(2).putInt(2).put((byte) 8).put((byte) 6).array());
        chunk(chunks, 8, "IDAT", deflate(rows.array()));
        chunk(chunks, 9, "IEND", new byte[0]);
        // The chunks follow a little-endian size that counts its own 4 bytes, with no PNG
        // signature.
        return buffer(4 + chunks.size()).putInt(4 + chunks.size()).put(chunks.toByteArray()).array();
    }

    /** A 2 x 2 graphic: "RD", the format byte, width, height and the size with the header. */
    private static byte[] graphic(int format, byte[] payload) {
        // A 16-byte header before the payload, so a 4-byte payload gives a 20-byte graphic, the
        // real.bin size checked in the first test.
        return buffer(16 + payload.length).put((byte) 'R').put((byte) 'D').put((byte) format).put((byte) 0)
            .putInt(2).putInt(2).putInt(16 + payload.length).put(payload).array();
    }

    /**
     * Writes pack "pack1" whose sprite 100000 + i shows graphics[i] as graphic id 1 + i, and
     * sprite 100099, whose graphic id has no record.
     */
    private void writePack(byte[]... graphics) throws Exception {
        // One sprite more than there are graphics, for sprite 100099 whose frame points at a
        // graphic id with no record.
        int sprites = graphics.length + 1;
        ByteBuffer lookup = buffer(12 * sprites);
        ByteBuffer frames = buffer(22 * sprites);
        ByteBuffer records = buffer(80 * graphics.length);
        ByteArrayOutputStream real = new ByteArrayOutputStream();
        for (int i = 0; i < sprites; i++) {
            // Each 12-byte lookup entry holds the sprite id, that sprite's byte offset in spr.bin
            // and the value 1.
            lookup.putInt(i < graphics.length ? 100000 + i : 100099).putInt(22 * i).putInt(1);
            // Each 22-byte frame holds three ints, the graphic id 1 + i, a short and an int; for
            // the extra sprite the id is graphics.length + 1, which adrn.bin never records.
            frames.putInt(0).putInt(0).putInt(1).putInt(1 + i).putShort((short) 0).putInt(0);
            if (i < graphics.length) {
                // Records are 80 bytes apart; only the first 12 (graphic id, offset in real.bin,
                // length) are written and the rest stay zero.
                records.position(80 * i);
                records.putInt(1 + i).putInt(real.size()).putInt(graphics[i].length);
                real.write(graphics[i]);
            }
        }
        File pack = new File(root, "data/path/pack1");
        write(new File(pack, "spradrn.bin"), lookup.array());
        write(new File(pack, "spr.bin"), frames.array());
        write(new File(pack, "adrn.bin"), records.array());
        write(new File(pack, "real.bin"), real.toByteArray());
        write(new File(root, "data/pal/Palet_1.sap"), PALETTE);
    }

    /**
     * Re-opens the URI up to 100 times, 20 ms apart, until the stream is as long as the size the
     * query reported, since the rendered PNG may not be complete on the first read.
     */
    private byte[] readUntilWritten(Uri uri, long size) throws Exception {
        for (int tries = 0; tries < 100; tries++) {
            byte[] bytes = read(resolver.openInputStream(uri));
            if (bytes.length == size) {
                return bytes;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the provider did not write " + uri);
    }

    /**
     * The query's column 0 holds the display name and column 1 the size, which readUntilWritten
     * waits for.
     */
    private byte[] sprite(int id) throws Exception {
        Uri uri = Uri.parse(BASE + "sprite/pet/" + id + ".png?pack=pack1");
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(id + ".png", cursor.getString(0));
            return readUntilWritten(uri, cursor.getLong(1));
        }
    }

    /** The PNG's pixels as ARGB, top row first, with every transparent pixel as 0. */
    private static int[] pixels(byte[] png) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        int[] argb = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        for (int i = 0; i < argb.length; i++) {
            argb[i] = argb[i] >>> 24 == 0 ? 0 : argb[i];
        }
        return argb;
    }

    /**
     * Pack file names match regardless of case: REAL.BIN is served and reported as real.bin with
     * size 20, the single 16-byte header plus its 4-byte payload.
     */
    @Test
    public void paletteAndPackFilesAreServedReadOnly() throws Exception {
        writePack(graphic(0, new byte[4]));
        Uri palette = Uri.parse(BASE + "data/pal/Palet_1.sap");
        assertArrayEquals(PALETTE, read(resolver.openInputStream(palette)));
        assertEquals("application/octet-stream", resolver.getType(palette));
        try (Cursor cursor = resolver.query(Uri.parse(BASE + "path/pack1/REAL.BIN"), null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("real.bin", cursor.getString(cursor.getColumnIndexOrThrow("_display_name")));
            assertEquals(20, cursor.getLong(cursor.getColumnIndexOrThrow("_size")));
        }
        assertArrayEquals(Files.readAllBytes(new File(root, "data/path/pack1/adrn.bin").toPath()),
            read(resolver.openInputStream(Uri.parse(BASE + "path/pack1/adrn.bin"))));
    }

    /**
     * Each refused path throws FileNotFoundException on open and gives a null cursor: spr.bin
     * replaced by a symlink to a file outside the folder, a pack name with a dot, a parent step,
     * an unknown file name, the palette in lower case, and the palette without data/.
     */
    @Test
    public void refusedRequestsAndWritesChangeNothing() throws Exception {
        writePack(graphic(0, new byte[4]));
        File outside = new File(app.getFilesDir(), "outside.bin");
        write(outside, new byte[] {7});
        File spr = new File(root, "data/path/pack1/spr.bin");
        Files.delete(spr.toPath());
        Files.createSymbolicLink(spr.toPath(), outside.toPath());
        for (String path : new String[] {"path/pack1/spr.bin", "path/pack.1/adrn.bin", "path/../adrn.bin",
            "path/pack1/other.bin", "data/pal/palet_1.sap", "pal/Palet_1.sap"}) {
            Uri uri = Uri.parse(BASE + path);
            assertThrows(path, FileNotFoundException.class, () -> resolver.openInputStream(uri));
            assertNull(path, resolver.query(uri, null, null, null, null));
        }

        Uri palette = Uri.parse(BASE + "data/pal/Palet_1.sap");
        // Every write route is refused (rw open throws, insert gives null, update and delete count
        // 0) and the palette still reads back unchanged.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(palette, "rw"));
        assertNull(resolver.insert(palette, new ContentValues()));
        assertEquals(0, resolver.update(palette, new ContentValues(), null, null));
        assertEquals(0, resolver.delete(palette, null, null));
        assertArrayEquals(PALETTE, read(resolver.openInputStream(palette)));

        // With the folder moved to the internal files directory the palette is still served, and a
        // ".mobile_resource_download_in_progress" file there makes the provider refuse it.
        File internal = new File(app.getFilesDir(), "SAOriginClient");
        assertTrue(root.renameTo(internal));
        assertArrayEquals(PALETTE, read(resolver.openInputStream(palette)));
        write(new File(internal, ".mobile_resource_download_in_progress"), new byte[0]);
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(palette));
    }

    /**
     * Sprites 100000 to 100004 carry graphic formats 0, 1, 16, 32 and 0x40; the expected arrays
     * are the provider's rendering of each, top row first, and the 0x40 one returns the repacked
     * PNG's own four pixels.
     */
    @Test
    public void spritesRenderToPngInEachFormat() throws Exception {
        writePack(
            graphic(0, new byte[] {1, 16, 0, (byte) 240}),
            graphic(1, new byte[] {(byte) 0x82, 17, 0x01, 1, (byte) 0xc1}),
            graphic(16, deflate(buffer(8).putShort((short) 0xf800).putShort((short) 0x07e0)
                .putShort((short) 0x001f).putShort((short) 0).array())),
            graphic(32, deflate(new byte[] {0x30, 0x20, 0x10, -1, 2, 2, 2, -1, 0x40, 0x50, 0x60, 0, 0x40, 0x50, 0x60, -1})),
            graphic(0x40, repackedPng(0xffff0000, 0xff00ff00, 0xff0000ff, 0)));
        assertEquals("image/png", resolver.getType(Uri.parse(BASE + "sprite/pet/100000.png?pack=pack1")));

        assertArrayEquals(new int[] {0, 0xfff5c396, 0xff800000, 0xff1e140a}, pixels(sprite(100000)));
        assertArrayEquals(new int[] {0xff800000, 0, 0xff3c3228, 0xff3c3228}, pixels(sprite(100001)));
        assertArrayEquals(new int[] {0xff0000f8, 0, 0xfff80000, 0xff00fc00}, pixels(sprite(100002)));
        assertArrayEquals(new int[] {0, 0xff605040, 0xff102030, 0}, pixels(sprite(100003)));
        assertArrayEquals(new int[] {0xffff0000, 0xff00ff00, 0xff0000ff, 0}, pixels(sprite(100004)));
    }

    /**
     * Sprite 100050 has no lookup entry and sprite 100099 points at a graphic without a record;
     * both are refused on open and on query.
     */
    @Test
    public void missingFramesAreRefusedAndChangedPacksReRead() throws Exception {
        writePack(graphic(0, new byte[] {1, 1, 1, 1}));
        for (int id : new int[] {100050, 100099}) {
            Uri uri = Uri.parse(BASE + "sprite/ride/" + id + ".png?pack=pack1");
            assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri));
            assertNull(resolver.query(uri, null, null, null, null));
        }
        assertArrayEquals(new int[] {0xff800000, 0xff800000, 0xff800000, 0xff800000}, pixels(sprite(100000)));

        File real = new File(root, "data/path/pack1/real.bin");
        long modified = real.lastModified();
        // The new graphic has the same 20-byte size as the old one, so the later modification
        // time, set 5000 ms ahead, is what distinguishes the changed real.bin, and the next render
        // must use the new bytes.
        write(real, graphic(0, new byte[] {16, 16, 16, 16}));
        real.setLastModified(modified + 5000);
        assertArrayEquals(new int[] {0xff1e140a, 0xff1e140a, 0xff1e140a, 0xff1e140a}, pixels(sprite(100000)));
    }
}
