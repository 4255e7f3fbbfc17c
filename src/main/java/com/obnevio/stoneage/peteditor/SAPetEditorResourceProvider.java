/*
 * Serves read-only game resources to other apps through a content provider: a palette file, SPR
 * pack binaries, and sprites rendered on demand as PNG. Both openFile and query first try to read
 * the URI as a sprite request. A match gets its bytes from loadSpriteBytes, which renders through
 * SALegacySprPngRenderer and keeps results in a small least-recently-used cache. Any other URI
 * goes to resolveFile, which maps it to a file under the installed resource root. That root is
 * looked up again on every request and is refused while a download marker file is present.
 */
package com.obnevio.stoneage.peteditor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class SAPetEditorResourceProvider extends ContentProvider {
    public static final String AUTHORITY = "com.obnevio.stoneage.peteditor.resources";

    /**
     * Pack names are 1 to 64 ASCII letters, digits or underscores, so a pack segment cannot hold a
     * path separator or "..", which keeps the composed path inside the pack folder.
     */
    private static final Pattern packNamePattern = Pattern.compile("[A-Za-z0-9_]{1,64}");
    /**
     * The kind only goes into the cache key; renderPng never receives it.
     */
    private static final Pattern kindPattern = Pattern.compile("(?:pet|character|ride)");

    /**
     * The only file names a "path" URI may request; the requested name is lowercased before
     * comparison, so "ADRN.BIN" matches "adrn.bin".
     */
    private static final String[] sprFileNames = new String[] {
        "adrn.bin",
        "real.bin",
        "spr.bin",
        "spradrn.bin"
    };

    /**
     * Built lazily in loadSpriteBytes and replaced whenever the canonical root path changes; it is
     * only touched inside that synchronized method.
     */
    private SALegacySprPngRenderer renderer;
    /**
     * The third constructor argument true makes iteration follow access order, so each get moves
     * an entry to the newest end, and removeEldestEntry drops the least recently used entry once a
     * put brings the size to 97.
     */
    private final LinkedHashMap<String, byte[]> pngCache = new LinkedHashMap<String, byte[]>(96, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            return size() > 96;
        }
    };
    /**
     * Starts empty, and renderer starts null, so the first sprite request always builds a
     * renderer.
     */
    private String cachedRootPath = "";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r" is refused, including "rw" and "rt".
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("StoneAge resources are read-only");
        }
        // Sprite URIs are checked first; a null result falls through to resolveFile, which throws
        // for any URI that is not one of its file shapes.
        SpriteRequest sprite = parseSpriteRequest(uri);
        if (sprite != null) {
            try {
                return pipeBytes(loadSpriteBytes(sprite));
            } catch (IOException error) {
                // openFile may only declare FileNotFoundException, so rendering and I/O failures
                // are wrapped, with the original kept as the cause.
                FileNotFoundException notFound = new FileNotFoundException(error.getMessage());
                notFound.initCause(error);
                throw notFound;
            }
        }
        File file = resolveFile(uri);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(
        Uri uri,
        String[] projection,
        String selection,
        String[] selectionArgs,
        String sortOrder
    ) {
        try {
            SpriteRequest sprite = parseSpriteRequest(uri);
            if (sprite != null) {
                byte[] bytes = loadSpriteBytes(sprite);
                // One row with display name and size is returned whatever projection the caller
                // passes.
                MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
                // The name is rebuilt from the parsed id, so a request for "000123456.png" parses
                // to 123456 and is listed as "123456.png".
                cursor.addRow(new Object[]{sprite.spriteId + ".png", bytes.length});
                return cursor;
            }
            File file = resolveFile(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (IOException error) {
            // Any failure, including missing resources or a download in progress, yields a null
            // cursor instead of an error.
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // The type is decided from the URI shape alone, so an unknown or unresolvable URI still
        // reports application/octet-stream.
        return parseSpriteRequest(uri) == null ? "application/octet-stream" : "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(
        Uri uri,
        ContentValues values,
        String selection,
        String[] selectionArgs
    ) {
        return 0;
    }

    /**
     * Accepts exactly two shapes, path/<pack>/<spr file> and data/pal/Palet_1.sap; everything else
     * throws.
     */
    private File resolveFile(Uri uri) throws FileNotFoundException {
        if (uri == null || !AUTHORITY.equals(uri.getAuthority())) {
            throw new FileNotFoundException("Unsupported resource authority");
        }
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 3 && "path".equals(segments.get(0))) {
            String pack = segments.get(1);
            String fileName = segments.get(2).toLowerCase(Locale.ROOT);
            if (!packNamePattern.matcher(pack).matches() || !isSprFileName(fileName)) {
                throw new FileNotFoundException("Unsupported SPR pack path");
            }
            File root = resolveResourceRoot();
            // Uses root/data/path when that directory exists, otherwise root/path; only one of the
            // two is ever tried for a given request.
            File packRoot = new File(new File(root, "data"), "path");
            if (!packRoot.isDirectory()) {
                packRoot = new File(root, "path");
            }
            File file = new File(new File(packRoot, pack), fileName);
            // The file must exist as a regular file and its canonical path must lie below the
            // root, so a symbolic link that leads out of the root is rejected.
            if (isFileInside(root, file)) {
                return file;
            }
            throw new FileNotFoundException("SPR pack file was not found");
        }
        if (segments.size() != 3
            || !"data".equals(segments.get(0))
            || !"pal".equals(segments.get(1))
            || !"Palet_1.sap".equals(segments.get(2))) {
            throw new FileNotFoundException("Unsupported StoneAge resource path");
        }
        File root = resolveResourceRoot();
        // The layout under data/ is tried before the older one directly under the root.
        File modern = new File(new File(new File(root, "data"), "pal"), "Palet_1.sap");
        if (isFileInside(root, modern)) {
            return modern;
        }
        File legacy = new File(new File(root, "pal"), "Palet_1.sap");
        if (isFileInside(root, legacy)) {
            return legacy;
        }
        throw new FileNotFoundException("Palet_1.sap was not found");
    }

    private File resolveResourceRoot() throws FileNotFoundException {
        // External app storage is checked before internal storage. The first one holding an
        // SAOriginClient directory wins, and a download marker there fails the call rather than
        // falling back to the other.
        File base = getContext() == null ? null : getContext().getExternalFilesDir(null);
        if (base != null) {
            File resources = new File(base, "SAOriginClient");
            if (resources.isDirectory()) {
                checkNotDownloading(resources);
                return resources;
            }
        }

        base = getContext() == null ? null : getContext().getFilesDir();
        if (base != null) {
            File resources = new File(base, "SAOriginClient");
            if (resources.isDirectory()) {
                checkNotDownloading(resources);
                return resources;
            }
        }

        throw new FileNotFoundException("Game resources are not installed. Start the game and finish its resource setup first.");
    }

    private static boolean isSprFileName(String fileName) {
        for (String sprFileName : sprFileNames) {
            if (sprFileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    private static void checkNotDownloading(File resources) throws FileNotFoundException {
        File marker = new File(resources, ".mobile_resource_download_in_progress");
        if (marker.isFile()) {
            throw new FileNotFoundException("Game resources are currently being downloaded or replaced. Try again after the game finishes.");
        }
    }

    private static boolean isFileInside(File root, File file) {
        try {
            String rootPath = root.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Appending the separator stops a sibling such as "SAOriginClient2" from passing as
            // inside "SAOriginClient".
            return file.isFile() && filePath.startsWith(rootPath + File.separator);
        } catch (IOException error) {
            return false;
        }
    }

    /**
     * Synchronized so concurrent requests share one renderer and cache; as a result, renders run
     * one at a time.
     */
    private synchronized byte[] loadSpriteBytes(SpriteRequest request) throws IOException {
        File root = resolveResourceRoot();
        // The root is resolved on every call, so a download marker that appears after the first
        // render still blocks requests.
        String rootPath = root.getCanonicalPath();
        if (renderer == null || !rootPath.equals(cachedRootPath)) {
            renderer = new SALegacySprPngRenderer(root);
            cachedRootPath = rootPath;
            // The cache is emptied because entries rendered from a different root no longer apply.
            pngCache.clear();
        }
        // The pack version is part of the key, so once the renderer reports a new version, older
        // entries stop matching and age out of the cache.
        String version = renderer.getPackVersion(request.pack);
        // For kind "pet", pack "Base" and id 100123 the key is "pet|base|100123|" followed by the
        // version; "Base" and "base" share an entry, although renderPng receives the pack as
        // given.
        String cacheKey = request.kind
            + '|'
            + request.pack.toLowerCase(Locale.ROOT)
            + '|'
            + request.spriteId
            + '|'
            + version;
        byte[] cached = pngCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        byte[] rendered = renderer.renderPng(request.spriteId, request.pack);
        pngCache.put(cacheKey, rendered);
        return rendered;
    }

    /**
     * Returns the read end of a pipe and writes the bytes on a daemon thread, because a pipe
     * buffer can fill before the reader drains it and writing on the calling thread could block.
     * Write errors, such as the reader closing early, are dropped, and closing the write end marks
     * end of stream.
     */
    private static ParcelFileDescriptor pipeBytes(byte[] bytes) throws IOException {
        final ParcelFileDescriptor[] pipes = ParcelFileDescriptor.createPipe();
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                try (OutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(pipes[1])) {
                    output.write(bytes);
                } catch (IOException ignored) {
                }
            }
        }, "sa-spr-png-provider");
        writer.setDaemon(true);
        writer.start();
        return pipes[0];
    }

    /**
     * Expects sprite/<kind>/<id>.png?pack=<name> and returns null on any mismatch, so callers fall
     * back to file resolution instead of failing.
     */
    private static SpriteRequest parseSpriteRequest(Uri uri) {
        if (uri == null || !AUTHORITY.equals(uri.getAuthority())) {
            return null;
        }
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 3 || !"sprite".equals(segments.get(0))) {
            return null;
        }
        // The kind is lowercased but the file name is not, so "100001.PNG" is not a sprite
        // request.
        String kind = segments.get(1).toLowerCase(Locale.ROOT);
        String fileName = segments.get(2);
        String pack = uri.getQueryParameter("pack");
        if (!kindPattern.matcher(kind).matches()
            || pack == null
            || !packNamePattern.matcher(pack).matches()
            || !fileName.endsWith(".png")) {
            return null;
        }
        try {
            // "100042.png" parses to 100042 and is accepted; "99999.png" is below 100000 and gives
            // null; a number too large for int throws NumberFormatException and also gives null.
            int spriteId = Integer.parseInt(fileName.substring(0, fileName.length() - 4));
            return spriteId >= 100000 ? new SpriteRequest(kind, pack, spriteId) : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Holds the validated kind (lowercased), the pack in its original case, and the sprite id.
     */
    private static final class SpriteRequest {
        final String kind;
        final String pack;
        final int spriteId;

        SpriteRequest(String kind, String pack, int spriteId) {
            this.kind = kind;
            this.pack = pack;
            this.spriteId = spriteId;
        }
    }
}
