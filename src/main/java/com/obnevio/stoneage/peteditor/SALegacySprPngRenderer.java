/*
 * Renders one sprite frame of a pack to PNG bytes. The image id is matched in the 12-byte lookup
 * entries of spradrn.bin, and the best-ranked entry of its frame list in spr.bin gives a graphic
 * id. That id is found in the 80-byte record table of adrn.bin, and the record's byte range is
 * read from real.bin and decoded. Decoding covers a PNG rebuilt from stored chunks, deflated 8, 16
 * or 32-bit pixels, and raw or run-length palette indexes. Both entry methods are synchronized, so
 * the LRU pack cache and the palette cache are touched by one thread at a time.
 */
package com.obnevio.stoneage.peteditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

final class SALegacySprPngRenderer {
    /**
     * Each index file may be at most 64 MiB.
     */
    private static final int MAX_INDEX_BYTES = 64 * 1024 * 1024;
    /**
     * Caps the graphic record size, the inflated output and width*height*4.
     */
    private static final int MAX_GRAPHIC_BYTES = 64 * 1024 * 1024;
    /**
     * The largest square, 4096x4096, needs exactly 64 MiB at 4 bytes per pixel, which still passes
     * the check against MAX_GRAPHIC_BYTES.
     */
    private static final int MAX_BITMAP_DIMENSION = 4096;
    private static final int MAX_PALETTE_BYTES = 1024 * 1024;
    private static final int MAX_CACHED_PACKS = 6;
    /**
     * Letters, digits and underscores only, so a pack name can hold no separator or dot.
     */
    private static final Pattern namePattern = Pattern.compile("[A-Za-z0-9_]{1,64}");

    private final File root;
    /**
     * Access-ordered (third argument true), so get moves an entry to the end and putting a seventh
     * pack evicts the least recently used one.
     */
    private final LinkedHashMap<String, PackIndex> packCache = new LinkedHashMap<String, PackIndex>(8, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, PackIndex> eldest) {
            return size() > MAX_CACHED_PACKS;
        }
    };
    /**
     * Built once and kept until the download marker is seen; it is not rebuilt when Palet_1.sap
     * changes.
     */
    private int[] paletteCache;

    SALegacySprPngRenderer(File gameRoot) throws IOException {
        // The canonical root is the prefix that every resolved pack, resource and palette path is
        // checked against.
        root = gameRoot.getCanonicalFile();
    }

    /**
     * Throws IOException for each failure (bad pack name, unknown frame, bad record, decode or
     * encode failure) rather than returning null.
     */
    synchronized byte[] renderPng(int imageId, String packName) throws IOException {
        checkNotUpdating();
        File pack = resolvePackDir(packName);
        PackIndex index = loadPackIndex(pack, packName);
        int graphicId = findGraphicId(index, imageId);
        // findGraphicId returns 0 when no lookup entry or usable frame entry exists.
        if (graphicId <= 0) throw new IOException("SPR frame was not found: " + imageId);
        GraphicRecord record = findGraphicRecord(index.recordTable, graphicId);
        // Fewer than 16 bytes cannot hold the header that decodeBitmap reads.
        if (record == null || record.size < 16 || record.size > MAX_GRAPHIC_BYTES) {
            throw new IOException("SPR bitmap record was not found: " + graphicId);
        }
        byte[] graphic = readBitmapBytes(resolveResource(pack, "real.bin"), record.offset, record.size);
        Bitmap bitmap = decodeBitmap(graphic, record);
        if (bitmap == null) throw new IOException("SPR bitmap decode failed: " + imageId);
        // The finally frees the bitmap's pixel memory whether compress succeeds, fails or throws.
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("SPR PNG encode failed: " + imageId);
            return output.toByteArray();
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Joins length and modification time of the four pack files and the palette, e.g.
     * "10:5;20:6;30:7;40:8;50:9", so a change in any of them gives a different string; a missing
     * file throws from resolveResource.
     */
    synchronized String getPackVersion(String packName) throws IOException {
        checkNotUpdating();
        File pack = resolvePackDir(packName);
        File palette = paletteFile();
        StringBuilder version = new StringBuilder();
        for (String name : new String[]{"adrn.bin", "real.bin", "spr.bin", "spradrn.bin"}) {
            File resource = resolveResource(pack, name);
            version.append(resource.length()).append(':').append(resource.lastModified()).append(';');
        }
        version.append(palette.length()).append(':').append(palette.lastModified());
        return version.toString();
    }

    /**
     * Clearing both caches here makes the first call after the marker disappears reload everything
     * from disk.
     */
    private void checkNotUpdating() throws IOException {
        if (new File(root, ".mobile_resource_download_in_progress").isFile()) {
            packCache.clear();
            paletteCache = null;
            throw new IOException("Game resources are currently being downloaded or replaced");
        }
    }

    /**
     * The stamp is recomputed on every call, even on a cache hit, so replaced index files are
     * reloaded; the key is lower-cased, so "Foo" and "foo" share one entry.
     */
    private PackIndex loadPackIndex(File pack, String packName) throws IOException {
        String key = packName.toLowerCase(Locale.ROOT);
        PackIndex cached = packCache.get(key);
        String stamp = indexStamp(pack);
        if (cached != null && stamp.equals(cached.stamp)) return cached;
        PackIndex loaded = new PackIndex(
            readFileLimited(resolveResource(pack, "spradrn.bin"), MAX_INDEX_BYTES),
            readFileLimited(resolveResource(pack, "spr.bin"), MAX_INDEX_BYTES),
            readFileLimited(resolveResource(pack, "adrn.bin"), MAX_INDEX_BYTES),
            stamp);
        packCache.put(key, loaded);
        return loaded;
    }

    /**
     * Prefers root/data/path when it exists, otherwise root/path; the pack must canonically
     * resolve to a directory strictly below root.
     */
    private File resolvePackDir(String packName) throws IOException {
        if (packName == null || !namePattern.matcher(packName).matches()) throw new IOException("Invalid SPR pack name");
        File data = new File(new File(root, "data"), "path");
        File base = data.isDirectory() ? data : new File(root, "path");
        File pack = new File(base, packName);
        if (!isUnderRootDir(pack)) throw new IOException("SPR pack was not found: " + packName);
        return pack.getCanonicalFile();
    }

    /**
     * Looks in root/data/pal first, then root/pal; either file must canonically lie below root.
     */
    private File paletteFile() throws IOException {
        File data = new File(new File(new File(root, "data"), "pal"), "Palet_1.sap");
        if (isUnderRootFile(data)) return data;
        File fallback = new File(new File(root, "pal"), "Palet_1.sap");
        if (!isUnderRootFile(fallback)) throw new IOException("Palet_1.sap was not found");
        return fallback;
    }

    private boolean isUnderRootDir(File file) throws IOException {
        File canonical = file.getCanonicalFile();
        // Appending the separator keeps "/game" from matching "/gamex/..." and excludes root
        // itself.
        return canonical.getPath().startsWith(root.getPath() + File.separator) && canonical.isDirectory();
    }

    private boolean isUnderRootFile(File file) throws IOException {
        File canonical = file.getCanonicalFile();
        return canonical.getPath().startsWith(root.getPath() + File.separator) && canonical.isFile();
    }

    private File resolveResource(File pack, String name) throws IOException {
        // Canonicalizing first means a symbolic link inside the pack is judged by where it really
        // points.
        File candidate = new File(pack, name).getCanonicalFile();
        if (!candidate.getPath().startsWith(root.getPath() + File.separator) || !candidate.isFile()) {
            throw new IOException("Unsafe or missing game resource: " + name);
        }
        return candidate;
    }

    /**
     * Builds "length:mtime;" for the three index files; a missing file throws before any of them
     * is read.
     */
    private static String indexStamp(File pack) throws IOException {
        StringBuilder stamp = new StringBuilder();
        for (String name : new String[]{"adrn.bin", "spr.bin", "spradrn.bin"}) {
            File file = new File(pack, name);
            if (!file.isFile()) throw new IOException("Missing SPR index file: " + name);
            stamp.append(file.length()).append(':').append(file.lastModified()).append(';');
        }
        return stamp.toString();
    }

    private static byte[] readFileLimited(File file, int max) throws IOException {
        // The length is checked up front and again while reading, because the file can grow in
        // between; the presize cast cannot overflow since length is at most max here.
        if (file.length() > max) throw new IOException("SPR index exceeds safe size");
        try (FileInputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream((int) file.length())) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (output.size() + read > max) throw new IOException("SPR index exceeds safe size");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * A lookup entry has a uint32 image id at 0, a uint32 offset into frameData at 4 and a uint16
     * count at 8; the first matching entry wins. Each frameData entry is a 12-byte header followed
     * by unitCount units of 10 bytes, so a header at 0 with 2 units puts the next header at 0 + 12
     * + 20 = 32.
     */
    private static int findGraphicId(PackIndex index, int imageId) {
        int offset = -1;
        for (int pos = 0; pos + 12 <= index.frameLookup.length; pos += 12) {
            if ((int) readUnsignedInt(index.frameLookup, pos) == imageId) { offset = pos; break; }
        }
        if (offset < 0) return 0;
        long listOffset = readUnsignedInt(index.frameLookup, offset + 4);
        int listCount = readUnsignedShort(index.frameLookup, offset + 8);
        if (listOffset > Integer.MAX_VALUE || listCount <= 0) return 0;
        int pos = (int) listOffset;
        int bestQuality = -1;
        int bestGraphic = 0;
        for (int i = 0; i < listCount && pos + 12 <= index.frameData.length; i++) {
            int frameWidth = readUnsignedShort(index.frameData, pos);
            int frameHeight = readUnsignedShort(index.frameData, pos + 2);
            long unitCount = readUnsignedInt(index.frameData, pos + 8);
            long unitsBytes = unitCount * 10L;
            // The walk stops at the first malformed entry, keeping whatever was best so far;
            // unitCount of at least 1 also guarantees the id read at pos + 12 stays inside the
            // array.
            if (unitCount <= 0 || unitsBytes > Integer.MAX_VALUE || pos + 12 + unitsBytes > index.frameData.length) break;
            // Ranks the entries; the first entry with the highest rank supplies the graphic id
            int quality = (frameWidth != 0 || frameHeight != 3) ? (frameHeight != 3 ? (frameWidth == 0 ? 2 : 1) : 3) : 4;
            // Strict greater-than keeps the earliest entry among equal ranks.
            if (quality > bestQuality) {
                bestQuality = quality;
                bestGraphic = (int) readUnsignedInt(index.frameData, pos + 12);
            }
            pos = (int) (pos + 12 + unitsBytes);
        }
        return bestGraphic;
    }

    /**
     * Records are 80 bytes with a uint32 id at offset 0; trailing bytes short of a full record are
     * ignored. With ids 5, 9, 12 and target 9, the first middle is index 1 at offset 80, which
     * matches.
     */
    private static GraphicRecord findGraphicRecord(byte[] table, int graphicId) {
        int count = table.length / 80;
        int low = 0;
        int high = count - 1;
        // Masking compares ids as unsigned, matching readUnsignedInt.
        long target = graphicId & 0xffffffffL;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            int offset = middle * 80;
            long current = readUnsignedInt(table, offset);
            if (current == target) return readGraphicRecord(table, offset);
            if (current < target) low = middle + 1;
            else high = middle - 1;
        }
        // Table may be unsorted: fall back to a linear scan
        for (int offset = 0; offset + 80 <= table.length; offset += 80) {
            if (readUnsignedInt(table, offset) == target) return readGraphicRecord(table, offset);
        }
        return null;
    }

    /**
     * Fields are little-endian: data offset at 4, size at 8 and fallback width and height at 20
     * and 24; a size above Integer.MAX_VALUE yields null, which renderPng reports as a missing
     * record.
     */
    private static GraphicRecord readGraphicRecord(byte[] table, int offset) {
        long size = readUnsignedInt(table, offset + 8);
        if (size > Integer.MAX_VALUE) return null;
        return new GraphicRecord(
            readUnsignedInt(table, offset + 4),
            (int) size,
            (int) readUnsignedInt(table, offset + 20),
            (int) readUnsignedInt(table, offset + 24));
    }

    private static byte[] readBitmapBytes(File file, long offset, int size) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            // The range is checked against the real file length before allocating, so a record
            // pointing past the end fails with no read.
            if (offset < 0 || size < 0 || offset + size > input.length()) {
                throw new IOException("SPR bitmap range is outside real.bin");
            }
            byte[] graphic = new byte[size];
            input.seek(offset);
            input.readFully(graphic);
            return graphic;
        }
    }

    /**
     * The header is 'R', 'D', a mode byte at 2, then little-endian width, height and total size at
     * 4, 8 and 12, where the total counts the 16 header bytes. Returns null for any rejected
     * input, which renderPng turns into an IOException.
     */
    private Bitmap decodeBitmap(byte[] bytes, GraphicRecord record) throws IOException {
        if (bytes.length < 16 || bytes[0] != 'R' || bytes[1] != 'D') return null;
        int format = bytes[2] & 0xff;
        int flags = bytes[2] & 0xff;
        int width = readInt(bytes, 4);
        int height = readInt(bytes, 8);
        int payloadSize = Math.min(readInt(bytes, 12), bytes.length);
        // Zero or negative header dimensions fall back to the values in the adrn.bin record.
        if (width <= 0) width = record.width;
        if (height <= 0) height = record.height;
        if (width <= 0 || height <= 0 || width > MAX_BITMAP_DIMENSION || height > MAX_BITMAP_DIMENSION
            || payloadSize <= 16 || (long) width * height * 4L > MAX_GRAPHIC_BYTES) {
            return null;
        }
        // The low 6 bits choose the depth: 0x40 gives an embedded PNG, 0x08, 0x10 and 0x20 give
        // deflated pixels, 0 gives raw indexes, and any other value gives run-length indexes.
        int bitDepth = flags & 0x3f;
        if (bitDepth == 0 && (flags & 0x40) != 0) {
            byte[] png = rebuildPng(bytes, 16, payloadSize - 16);
            if (png == null) return null;
            // Embedded PNGs are returned as decoded, without the row flip below.
            return BitmapFactory.decodeByteArray(png, 0, png.length);
        }
        int pixelCount = width * height;
        // Pixels that the data does not reach stay 0, i.e. fully transparent.
        int[] storedPixels = new int[pixelCount];
        if (bitDepth == 8 || bitDepth == 16 || bitDepth == 32) {
            // Only 32-bit data accepts a stream that ends early but produced output.
            byte[] decoded = inflateAny(bytes, 16, payloadSize - 16, bitDepth == 32);
            if (decoded == null) return null;
            if (bitDepth == 8) {
                applyPalette(decoded, storedPixels, Math.min(pixelCount, decoded.length));
            } else if (bitDepth == 16) {
                int limit = Math.min(pixelCount, decoded.length / 2);
                for (int i = 0; i < limit; i++) {
                    int value = (decoded[i * 2] & 0xff) | ((decoded[i * 2 + 1] & 0xff) << 8);
                    // Little-endian RGB565 is widened by shifting each channel up; 0xF800 becomes
                    // 0xFFF80000, and 0 stays transparent.
                    storedPixels[i] = value == 0 ? 0 : (0xff000000 | ((value >> 11) & 0x1f) << 19 | ((value >> 5) & 0x3f) << 10 | (value & 0x1f) << 3);
                }
            } else {
                int limit = Math.min(pixelCount, decoded.length / 4);
                for (int i = 0; i < limit; i++) {
                    int blue = decoded[i * 4] & 0xff;
                    int green = decoded[i * 4 + 1] & 0xff;
                    int red = decoded[i * 4 + 2] & 0xff;
                    int alpha = decoded[i * 4 + 3] & 0xff;
                    // Pixels are stored B, G, R, A; bytes 02 01 02 FF become transparent because
                    // every channel is below 3.
                    storedPixels[i] = alpha == 0 || (red < 3 && green < 3 && blue < 3) ? 0 : ((alpha << 24) | (red << 16) | (green << 8) | blue);
                }
            }
        } else {
            byte[] indexes = new byte[pixelCount];
            if (format == 0) {
                System.arraycopy(bytes, 16, indexes, 0, Math.min(pixelCount, payloadSize - 16));
            } else {
                decodeRle(bytes, 16, payloadSize - 16, indexes);
            }
            applyPalette(indexes, storedPixels, pixelCount);
        }
        // Rows are stored bottom-up; flip them
        int[] argb = new int[pixelCount];
        // With height 3, stored row 0 lands in output row 2 and row 2 in row 0.
        for (int y = 0; y < height; y++) System.arraycopy(storedPixels, y * width, argb, (height - 1 - y) * width, width);
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private void applyPalette(byte[] indexes, int[] pixels, int limit) throws IOException {
        int[] palette = getPalette();
        // Masking keeps every index within 0..255, so the 256-entry palette is never overrun.
        for (int i = 0; i < limit; i++) pixels[i] = palette[indexes[i] & 0xff];
    }

    /**
     * Entries 0–15 and 240–255 come from the fixed tables, and 16–239 from up to 224 three-byte
     * triples in Palet_1.sap; a short file leaves the missing middle entries 0, i.e. transparent.
     */
    private int[] getPalette() throws IOException {
        if (paletteCache != null) return paletteCache;
        byte[] palData = readFileLimited(paletteFile(), MAX_PALETTE_BYTES);
        int[] palette = new int[256];
        // Entry 0 stays fully transparent
        int[] fixed = {0x00000000, 0xff800000, 0xff008000, 0xff808000, 0xff000080, 0xff800080, 0xff008080,
            0xffc0c0c0, 0xffc0dcc0, 0xffa6caf0, 0xffde0000, 0xffff5f00, 0xffffffa0, 0xff005fd2, 0xff50d2ff, 0xff28e128};
        for (int i = 0; i < 16; i++) palette[i] = fixed[i];
        for (int i = 0; i < Math.min(224, palData.length / 3); i++) {
            int r = palData[i * 3] & 0xff;
            int g = palData[i * 3 + 1] & 0xff;
            int b = palData[i * 3 + 2] & 0xff;
            // The first byte of each triple goes into the low byte of the ARGB value and the third
            // into the red byte.
            palette[16 + i] = 0xff000000 | (b << 16) | (g << 8) | r;
        }
        int[] machine = {0xf5c396, 0xe1a05f, 0xc37d46, 0x9b551e, 0x464137, 0x28231e, 0xfffbf0,
            0xa0a0a4, 0x808080, 0xff0000, 0x00ff00, 0xffff00, 0x0000ff, 0xff00ff, 0x00ffff, 0xffffff};
        for (int i = 0; i < 16; i++) palette[240 + i] = 0xff000000 | machine[i];
        // Entry 168 is forced to opaque black after the file values are loaded.
        palette[168] = 0xff000000;
        paletteCache = palette;
        return palette;
    }

    /**
     * Decoding stops when either source or target runs out, so unwritten target bytes stay 0. For
     * example, 0x83 0x07 writes 0x07 three times, and 0x02 0xAA 0xBB copies AA BB.
     */
    private static void decodeRle(byte[] source, int start, int length, byte[] target) {
        int sourceEnd = Math.min(source.length, start + length);
        int input = start;
        int output = 0;
        while (input < sourceEnd && output < target.length) {
            int control = source[input++] & 0xff;
            if ((control & 0x80) != 0) {
                // Run: one repeated byte (or zero when bit 0x40 is set)
                byte repeated = 0;
                // A run without bit 0x40 reads its value byte before any count bytes.
                if ((control & 0x40) == 0 && input < sourceEnd) repeated = source[input++];
                Count count = readCount(control, source, input, sourceEnd);
                input = count.next;
                for (int i = 0; i < count.length && output < target.length; i++) target[output++] = repeated;
            } else {
                // Literal: copy the following bytes as they are
                Count count = readCount(control, source, input, sourceEnd);
                input = count.next;
                // A literal longer than the remaining source or target is cut to what both allow.
                int copy = Math.min(count.length, Math.min(sourceEnd - input, target.length - output));
                System.arraycopy(source, input, target, output, copy);
                output += copy;
                input += copy;
            }
        }
    }

    /**
     * Bit 0x20 gives a 20-bit count from the low nibble and two big-endian bytes; bit 0x10 gives a
     * 12-bit count from the nibble and one byte, so 0x12 0x34 yields 0x234 = 564; otherwise the
     * nibble alone is the count. Truncated input returns length 0 with next at end, which ends the
     * decode loop.
     */
    private static Count readCount(int control, byte[] source, int offset, int end) {
        if ((control & 0x20) != 0) {
            if (offset + 1 >= end) return new Count(0, end);
            return new Count(((control & 0x0f) << 16) | ((source[offset] & 0xff) << 8) | (source[offset + 1] & 0xff), offset + 2);
        }
        if ((control & 0x10) != 0) {
            if (offset >= end) return new Count(0, end);
            return new Count(((control & 0x0f) << 8) | (source[offset] & 0xff), offset + 1);
        }
        return new Count(control & 0x0f, offset);
    }

    /**
     * The stored form starts with a little-endian total that must equal the payload size or that
     * size plus 16. Chunks follow as a big-endian length, a 4-byte code in place of the type, then
     * data and CRC copied unchanged. A 100-byte payload must declare 100 or 116.
     */
    private static byte[] rebuildPng(byte[] source, int start, int size) {
        if (size < 16 || start < 0 || start + size > source.length) return null;
        int limit = start + size;
        int declared = readInt(source, start);
        if (declared != 16 + size && declared != size) return null;
        try {
            int input = start + 4;
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                // The standard PNG file signature precedes the rebuilt chunks.
                output.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
                boolean header = false;
                boolean data = false;
                while (true) {
                    if (input + 12 > limit) return null;
                    long dataSize = readIntBigEndian(source, input);
                    if (dataSize < 0 || input + 12L + dataSize > limit) return null;
                    byte[] type = chunkType(readInt(source, input + 4), (int) dataSize);
                    if (type == null) return null;
                    if (type[0] == 'I' && type[1] == 'H') header = true;
                    if (type[0] == 'I' && type[1] == 'D') data = true;
                    output.write(source, input, 4);
                    output.write(type);
                    output.write(source, input + 8, (int) dataSize + 4);
                    int next = (int) (input + 12L + dataSize);
                    boolean done = type[0] == 'I' && type[1] == 'E';
                    input = next;
                    if (done) break;
                }
                // The IEND chunk must end exactly at the payload end, and an IHDR and an IDAT must
                // both have been seen.
                if (input != limit || !header || !data) return null;
                return output.toByteArray();
            }
        } catch (IOException ignored) {
            return null;
        }
    }

    // Maps the stored chunk code back to its PNG chunk type
    private static byte[] chunkType(int code, int size) {
        // Several codes map to one type, code 20 depends on the chunk size, and any other code
        // makes rebuildPng give up.
        switch (code) {
            case 7: return fourCc("IHDR");
            case 3: case 8: case 12: return fourCc("IDAT");
            case 9: case 13: return fourCc("IEND");
            case 20: return size == 0 ? fourCc("IEND") : fourCc("pHYs");
            case 34: return fourCc("pHYs");
            case 31: return fourCc("gAMA");
            case 38: return fourCc("sRGB");
            case 37: return fourCc("iTXt");
            default: return null;
        }
    }

    private static byte[] fourCc(String value) {
        return new byte[]{(byte) value.charAt(0), (byte) value.charAt(1), (byte) value.charAt(2), (byte) value.charAt(3)};
    }

    /**
     * Tries a zlib-wrapped stream, then raw deflate, then raw deflate skipping the first 2 bytes
     * and leaving out the last 4.
     */
    private static byte[] inflateAny(byte[] source, int offset, int length, boolean expectData) {
        byte[] data = inflate(source, offset, length, false, expectData);
        if (data == null) data = inflate(source, offset, length, true, expectData);
        if (data == null && length > 6) data = inflate(source, offset + 2, length - 6, true, expectData);
        return data;
    }

    private static byte[] inflate(byte[] source, int offset, int length, boolean noWrap, boolean requireData) {
        Inflater inflater = new Inflater(noWrap);
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            inflater.setInput(source, offset, length);
            byte[] buffer = new byte[32768];
            // Breaking on a zero count stops the loop when the inflater makes no progress for a
            // reason other than needing input.
            while (!inflater.finished() && !inflater.needsInput()) {
                int count = inflater.inflate(buffer);
                if (count == 0) break;
                output.write(buffer, 0, count);
                // Output beyond 64 MiB is rejected as soon as it is reached, not after inflating
                // everything.
                if (output.size() > MAX_GRAPHIC_BYTES) return null;
            }
            // A finished stream is always accepted; an unfinished one only when requireData is set
            // and some output exists.
            if (inflater.finished() || (requireData && inflater.needsInput() && output.size() > 0)) return output.toByteArray();
            return null;
        } catch (IOException | DataFormatException ignored) {
            return null;
        } finally {
            // Releases the inflater's native memory on every path.
            inflater.end();
        }
    }

    /**
     * Signed little-endian read; bytes FF FF FF FF give -1, so such a width or height counts as
     * not set.
     */
    private static int readInt(byte[] data, int offset) {
        return (int) readUnsignedInt(data, offset);
    }

    /**
     * Chunk lengths with the top bit set come out negative and are rejected by the dataSize < 0
     * check.
     */
    private static int readIntBigEndian(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
            | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    private static int readUnsignedShort(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    private static long readUnsignedInt(byte[] data, int offset) {
        return (data[offset] & 0xffL) | ((data[offset + 1] & 0xffL) << 8)
            | ((data[offset + 2] & 0xffL) << 16) | ((data[offset + 3] & 0xffL) << 24);
    }

    /**
     * Byte range of one graphic in real.bin plus the dimensions used when the graphic header gives
     * none.
     */
    private static final class GraphicRecord {
        final long offset;
        final int size;
        final int width;
        final int height;

        GraphicRecord(long offset, int size, int width, int height) {
            this.offset = offset;
            this.size = size;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Contents of spradrn.bin, spr.bin and adrn.bin, and the stamp they were read under.
     */
    private static final class PackIndex {
        final byte[] frameLookup;
        final byte[] frameData;
        final byte[] recordTable;
        final String stamp;

        PackIndex(byte[] frameLookup, byte[] frameData, byte[] recordTable, String stamp) {
            this.frameLookup = frameLookup;
            this.frameData = frameData;
            this.recordTable = recordTable;
            this.stamp = stamp;
        }
    }

    /**
     * Length of a run or literal and the source position just after its count bytes.
     */
    private static final class Count {
        final int length;
        final int next;

        Count(int length, int next) {
            this.length = length;
            this.next = next;
        }
    }
}
