/*
 * Finds and shows album cover textures for a music player running in the Minecraft client. Known
 * album keys map to packaged textures. Other songs get their cover from embedded tags through
 * JAudioTagger, falling back to a raw ID3v2 APIC frame scan; the bytes are converted to PNG,
 * decoded into a NativeImage and registered as a DynamicTexture. There are two paths:
 * getArtForSong gives each song path its own cached identifier, while loadForSong and
 * loadManualArt replace the single texture under ALBUM_ART_ID and update hasArt and the size. File
 * reading and decoding run on a single-thread executor, and texture registration and clearing are
 * posted to the client thread with Minecraft.execute.
 */
package com.pelnotra;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton: the constructor is private and callers reach the one instance through getInstance.
 */
public class AlbumArtManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("musicplayer");
    private static final AlbumArtManager INSTANCE = new AlbumArtManager();
    // Dynamic texture holding the currently loaded album art
    public static final Identifier ALBUM_ART_ID = Identifier.fromNamespaceAndPath(
            "musicplayer", "album_art/current");

    /**
     * The path has no ".png" suffix, because registerTexture adds it when it opens the resource
     * and registers the texture under this bare identifier.
     */
    public static final Identifier DEFAULT_ALBUM_ART = Identifier.fromNamespaceAndPath(
            "musicplayer", "textures/music/albums/cover_fallback");

    /**
     * Only loadForSong checks this set, against a lower-cased extension; getArtForSong tries any
     * path.
     */
    private static final Set<String> SUPPORTED_EXTENSIONS =
        Set.of("mp3", "flac", "ogg", "m4a", "aac");

    /**
     * Filled by the static block at the end, and read-only after that; an album key maps to a
     * texture path without the ".png" suffix.
     */
    private static final Map<String, Identifier> BUILT_IN_ART = new HashMap<>();

    /**
     * Returns null for a null or unknown key instead of the default cover, so callers can tell the
     * two cases apart.
     */
    public static Identifier getBuiltInArt(String albumKey) {
        return albumKey != null ? BUILT_IN_ART.get(albumKey) : null;
    }

    // ---- Per-song dynamic art (embedded metadata, all formats) ----
    private final Map<String, Identifier> songArtCache = new HashMap<>();
    /**
     * A concurrent set, because the executor task removes entries while the calling thread adds
     * them.
     */
    private final Set<String> pendingProcessing = ConcurrentHashMap.newKeySet();
    /**
     * Each newly scheduled path takes the next number, so identifiers run song_0, song_1 and so
     * on.
     */
    private int songArtCounter = 0;

    /**
     * Returns an identifier at once; the real image is bound to it later, after the executor task
     * decodes it. A built-in key wins over the path, and a null or empty path gives the default
     * cover.
     */
    public Identifier getArtForSong(String path, String builtInId) {
        if (builtInId != null) {
            Identifier builtin = BUILT_IN_ART.get(builtInId);
            if (builtin != null) return builtin;
        }
        if (path == null || path.isEmpty()) return DEFAULT_ALBUM_ART;

        // Cache entries are never removed, so each path is scheduled at most once and later calls
        // return the same identifier.
        Identifier cached = songArtCache.get(path);
        if (cached != null) return cached;

        // If the path is already marked in progress, it gets a pending_ identifier built from the
        // current counter without advancing it, and that identifier is cached for the path.
        if (!pendingProcessing.add(path)) {
            Identifier pid = Identifier.fromNamespaceAndPath("musicplayer", "album_art/pending_" + songArtCounter);
            songArtCache.put(path, pid);
            return pid;
        }
        // Post-increment: the first song scheduled gets song_0 and the counter becomes 1.
        Identifier id = Identifier.fromNamespaceAndPath("musicplayer", "album_art/song_" + (songArtCounter++));
        songArtCache.put(path, id);

        // Registers a 1x1 blank texture so the identifier resolves to something before the cover
        // arrives; any failure here is ignored.
        try {
            Minecraft mc = Minecraft.getInstance();
            NativeImage blank = new NativeImage(1, 1, false);
            DynamicTexture blankTex = new DynamicTexture(() -> id.toString(), blank);
            mc.getTextureManager().register(id, blankTex);
            blankTex.upload();
        } catch (Exception ignored) {}

        // For a missing file no task is submitted, so the identifier keeps the blank placeholder.
        File songFile = new File(path);
        if (songFile.exists()) {
            executor.submit(() -> {
                try {
                    // The marker is cleared as soon as the task starts, before the file is read.
                    pendingProcessing.remove(path);
                    AudioFile audioFile = AudioFileIO.read(songFile);
                    if (audioFile.getTag() != null) {
                        Artwork artwork = audioFile.getTag().getFirstArtwork();
                        // Artwork read by JAudioTagger is preferred, and the return skips the raw
                        // APIC scan; empty data falls through to it.
                        if (artwork != null && artwork.getBinaryData() != null && artwork.getBinaryData().length > 0) {
                            uploadSongArt(id, artwork.getBinaryData(), path);
                            return;
                        }
                    }
                    // A null result means no ID3v2 APIC frame was found, and the placeholder stays
                    // in place.
                    byte[] fallbackData = extractAPIC(songFile);
                    if (fallbackData != null) {
                        uploadSongArt(id, fallbackData, path);
                    }
                } catch (Exception e) {
                    LOGGER.error("Failed to load art for song: {}", path, e);
                }
            });
        }
        return id;
    }

    /**
     * hasArt, artWidth, artHeight and currentTexture belong only to the ALBUM_ART_ID path;
     * uploadImageBytes and clear write them.
     */
    private boolean hasArt = false;
    private int artWidth = 0;
    private int artHeight = 0;
    private DynamicTexture currentTexture;
    /**
     * One worker thread runs tasks one at a time in the order submitted, so a later load or clear
     * always lands after earlier ones.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private AlbumArtManager() {}

    public static AlbumArtManager getInstance() {
        return INSTANCE;
    }

    /**
     * Needs the client's resource manager. The local set keeps each identifier from being loaded
     * twice in one call.
     */
    public void init() {
        Minecraft mc = Minecraft.getInstance();
        Set<Identifier> loaded = new HashSet<>();
        // Pre-load all built-in art textures
        for (Identifier id : BUILT_IN_ART.values()) {
            registerTexture(id, mc, loaded);
        }
        // Also register the fallback cover
        registerTexture(DEFAULT_ALBUM_ART, mc, loaded);
    }

    /**
     * For example textures/music/albums/minecraft is read from textures/music/albums/minecraft.png
     * and registered under the path without the suffix. A missing or undecodable resource is
     * silently skipped, leaving that identifier unregistered.
     */
    private void registerTexture(Identifier id, Minecraft mc, Set<Identifier> loaded) {
        if (!loaded.add(id)) return; // skip duplicates
        try {
            Identifier pngId = Identifier.fromNamespaceAndPath(
                    id.getNamespace(), id.getPath() + ".png");
            try (var is = mc.getResourceManager().open(pngId)) {
                byte[] bytes = readAllBytes(is);
                // An empty resource is not registered.
                if (bytes.length > 0) {
                    var img = NativeImage.read(new ByteArrayInputStream(bytes));
                    var tex = new DynamicTexture(() -> id.toString(), img);
                    mc.getTextureManager().register(id, tex);
                    tex.upload();
                }
            }
        } catch (Exception ignored) {}
    }

    public boolean hasArt() {
        return hasArt;
    }

    public int getArtWidth() {
        return artWidth;
    }

    public int getArtHeight() {
        return artHeight;
    }

    /**
     * Try to load album art from the given song file.
     * Uses embedded metadata for any supported format; falls back to no cover if not found.
     */
    public void loadForSong(File songFile) {
        // A null file clears at once on the calling thread, unlike the other paths, which clear
        // through clearOnMain.
        if (songFile == null) {
            clear();
            return;
        }

        // For example "Track.MP3" becomes "track.mp3", dot is 5 and the extension checked is
        // "mp3".
        String fileName = songFile.getName().toLowerCase();
        int dot = fileName.lastIndexOf('.');
        // The extension is compared in lower case. A name without a dot or with an unlisted
        // extension clears the current art, queued behind earlier loads so none of them
        // uploads its art afterwards.
        if (dot < 0 || !SUPPORTED_EXTENSIONS.contains(fileName.substring(dot + 1))) {
            LOGGER.debug("Skipping album art for unsupported format: {}", fileName);
            executor.submit(this::clearOnMain);
            return;
        }

        LOGGER.debug("Loading album art for: {} (format: {})", fileName, fileName.substring(dot + 1));
        // On the worker thread, tag artwork is tried first, then the raw APIC scan, and if both
        // fail the art is cleared. Any exception also clears, so old art never stays for a new
        // song.
        executor.submit(() -> {
            try {
                AudioFile audioFile = AudioFileIO.read(songFile);
                Tag tag = audioFile.getTag();
                // The encoding type is used only in log messages.
                String encoding = audioFile.getAudioHeader() != null
                        ? audioFile.getAudioHeader().getEncodingType() : "unknown";

                if (tag != null) {
                    LOGGER.debug("Tag detected for: {} (encoding: {})", fileName, encoding);
                    Artwork artwork = tag.getFirstArtwork();
                    if (artwork != null) {
                        String mime = artwork.getMimeType();
                        byte[] data = artwork.getBinaryData();
                        int size = data != null ? data.length : 0;
                        LOGGER.debug("JAudioTagger artwork: {} ({} bytes, mime={})",
                                fileName, size, mime != null ? mime : "null");
                        if (data != null && data.length > 0) {
                            uploadImageBytes(data, fileName);
                            return;
                        }
                    }
                    LOGGER.debug("No artwork via JAudioTagger for: {}", fileName);
                } else {
                    LOGGER.debug("No tag detected for: {} (encoding: {})", fileName, encoding);
                }

                // Fallback to raw APIC extraction (for formats where JAudioTagger fails)
                byte[] rawImage = extractAPIC(songFile);
                // The first four bytes are logged as hex, or as "short" when fewer than four were
                // found.
                if (rawImage != null) {
                    String fmt = rawImage.length >= 4
                            ? String.format("0x%02X%02X%02X%02X",
                            rawImage[0], rawImage[1], rawImage[2], rawImage[3])
                            : "short";
                    LOGGER.debug("Fallback APIC found ({} bytes, magic={}) for: {}",
                            rawImage.length, fmt, fileName);
                    uploadImageBytes(rawImage, fileName);
                } else {
                    LOGGER.debug("No album art found for: {}", fileName);
                    clearOnMain();
                }
            } catch (Exception e) {
                LOGGER.error("Failed to load album art for: {}", fileName, e);
                clearOnMain();
            }
        });
    }

    /**
     * Load album art from a manually chosen image file.
     */
    public void loadManualArt(File artFile) {
        // A null file clears at once, the same as in loadForSong.
        if (artFile == null) {
            clear();
            return;
        }
        String fileName = artFile.getName();
        LOGGER.debug("Loading manual album art from: {}", fileName);
        // The whole file is read into memory. uploadImageBytes rejects bytes that start with no
        // known image signature and clears the art.
        executor.submit(() -> {
            try (FileInputStream in = new FileInputStream(artFile)) {
                byte[] data = readAllBytes(in);
                uploadImageBytes(data, fileName);
            } catch (Exception e) {
                LOGGER.error("Failed to load manual album art from: {}", fileName, e);
                clearOnMain();
            }
        });
    }

    /**
     * Same steps as uploadImageBytes, but for a per-song identifier. Each failure returns silently
     * and leaves the blank placeholder, and hasArt and the size are never touched.
     */
    private void uploadSongArt(Identifier texId, byte[] imageData, String fileName) {
        if (!isValidImageFormat(imageData)) { return; }
        byte[] pngData;
        try { pngData = ensurePng(imageData); } catch (Exception e) { return; }
        NativeImage image;
        try {
            // Decoding happens on the worker thread; only the texture creation and upload are
            // posted to the client thread.
            image = NativeImage.read(new ByteArrayInputStream(pngData));
        } catch (Exception e) { return; }
        // Registering under texId replaces the placeholder registered in getArtForSong. The image
        // is closed here only if creating or registering the texture throws.
        Minecraft.getInstance().execute(() -> {
            try {
                DynamicTexture tex = new DynamicTexture(() -> texId.toString(), image);
                Minecraft.getInstance().getTextureManager().register(texId, tex);
                tex.upload();
            } catch (Exception e) { image.close(); }
        });
    }

    /**
     * A quick signature check before any decoding: PNG, JPEG, WebP (which needs 12 bytes), BMP or
     * GIF. For example, data starting FF D8 FF passes as JPEG, and anything under 4 bytes fails.
     */
    private static boolean isValidImageFormat(byte[] data) {
        if (data == null || data.length < 4) return false;
        // PNG: 89 50 4E 47
        if (data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') return true;
        // JPEG: FF D8 FF
        if (data[0] == (byte) 0xFF && data[1] == (byte) 0xD8 && data[2] == (byte) 0xFF) return true;
        // WebP: RIFF + WEBP
        if (data.length >= 12 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F'
                && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P') return true;
        // BMP: BM
        if (data[0] == 'B' && data[1] == 'M') return true;
        // GIF: GIF
        if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F') return true;
        return false;
    }

    /**
     * Data with the full 8-byte PNG signature is returned as is; any other format is decoded with
     * ImageIO and re-encoded, so NativeImage.read always gets PNG bytes.
     */
    private static byte[] ensurePng(byte[] data) throws IOException {
        if (data.length >= 8 && data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G'
                && data[4] == 0x0D && data[5] == 0x0A && data[6] == 0x1A && data[7] == 0x0A) {
            return data;
        }
        BufferedImage bi = ImageIO.read(new ByteArrayInputStream(data));
        // ImageIO.read returns null when no reader accepts the data; turning that into an
        // IOException sends it to the callers' catch blocks.
        if (bi == null) throw new IOException("ImageIO could not decode image");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(bi, "PNG", baos);
        return baos.toByteArray();
    }

    /**
     * Every failed step posts a clear, so a bad cover never leaves the previous song's art on
     * screen.
     */
    private void uploadImageBytes(byte[] imageData, String fileName) {
        if (!isValidImageFormat(imageData)) {
            LOGGER.warn("Album art has invalid image format for: {}", fileName);
            clearOnMain();
            return;
        }

        LOGGER.debug("Converting/decoding album art ({} bytes) for: {}", imageData.length, fileName);
        byte[] pngData;
        try {
            pngData = ensurePng(imageData);
        } catch (Exception e) {
            LOGGER.error("Failed to convert album art to PNG for: {}", fileName, e);
            clearOnMain();
            return;
        }
        NativeImage image;
        try {
            image = NativeImage.read(new ByteArrayInputStream(pngData));
        } catch (Exception e) {
            LOGGER.error("Failed to decode album art image for: {}", fileName, e);
            clearOnMain();
            return;
        }

        // The width and height are set on the worker thread, before the texture exists on the
        // client thread.
        artWidth = image.getWidth();
        artHeight = image.getHeight();
        LOGGER.debug("Decoded {}x{} album art for: {}", artWidth, artHeight, fileName);
        // On the client thread the old texture is closed before its replacement is registered
        // under the same ALBUM_ART_ID, and hasArt is set only after the upload succeeds.
        Minecraft.getInstance().execute(() -> {
            try {
                if (currentTexture != null) {
                    currentTexture.close();
                }
                currentTexture = new DynamicTexture(() -> ALBUM_ART_ID.toString(), image);
                Minecraft.getInstance().getTextureManager().register(ALBUM_ART_ID, currentTexture);
                currentTexture.upload();
                hasArt = true;
                LOGGER.debug("Album art uploaded: {}x{}, registered as {}", artWidth, artHeight, ALBUM_ART_ID);
            } catch (Exception e) {
                LOGGER.error("Failed to upload album art texture for: {}", fileName, e);
                image.close();
                hasArt = false;
            }
        });
    }

    /**
     * Closes a texture, so it must run on the client thread; worker code reaches it through
     * clearOnMain.
     */
    public void clear() {
        if (currentTexture != null) {
            currentTexture.close();
            currentTexture = null;
        }
        hasArt = false;
        artWidth = 0;
        artHeight = 0;
    }

    private void clearOnMain() {
        Minecraft.getInstance().execute(this::clear);
    }

    // ---- Raw APIC extraction ----

    private byte[] extractAPIC(File file) throws IOException {
        // Only a tag at the very start of the file is read, so a file that does not begin with
        // "ID3", such as a FLAC stream, returns null.
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[10];
            if (raf.read(header) != 10) return null;
            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') return null;

            // The major version byte, for example 3 for ID3v2.3 or 4 for ID3v2.4.
            int version = header[3];
            LOGGER.debug("ID3v2.{} tag found for APIC fallback", version);

            // A syncsafe size: each byte adds 7 bits. Bytes 00 00 02 01 give (2 << 7) | 1 = 257.
            // The size excludes the 10-byte header, so the tag body is read straight after it.
            int tagSize = ((header[6] & 0x7F) << 21) | ((header[7] & 0x7F) << 14) |
                    ((header[8] & 0x7F) << 7) | (header[9] & 0x7F);
            if (tagSize <= 0) return null;

            byte[] tagData = new byte[tagSize];
            // A short read, for example from a truncated file, gives null.
            if (raf.read(tagData) != tagSize) return null;
            LOGGER.debug("ID3 tag size: {} bytes", tagSize);
            return findAPIC(tagData, version);
        }
    }

    /**
     * Walks 10-byte frame headers: a 4-character identifier, 4 size bytes, then 2 flag bytes. Size
     * bytes 00 00 01 00 mean 128 in v2.4 (syncsafe) and 256 in v2.3 (plain big-endian).
     */
    private byte[] findAPIC(byte[] tagData, int version) {
        int offset = 0;
        boolean v4 = version >= 4;

        while (offset + 10 <= tagData.length) {
            // A zero byte where an identifier should start marks padding, so the walk stops.
            if (tagData[offset] == 0) break;
            String frameId = new String(tagData, offset, 4, StandardCharsets.ISO_8859_1);
            int frameSize;
            if (v4) {
                frameSize = ((tagData[offset + 4] & 0x7F) << 21) |
                        ((tagData[offset + 5] & 0x7F) << 14) |
                        ((tagData[offset + 6] & 0x7F) << 7) |
                        (tagData[offset + 7] & 0x7F);
            } else {
                frameSize = ((tagData[offset + 4] & 0xFF) << 24) |
                        ((tagData[offset + 5] & 0xFF) << 16) |
                        ((tagData[offset + 6] & 0xFF) << 8) |
                        (tagData[offset + 7] & 0xFF);
            }
            offset += 10;

            // Only the first APIC frame is used, and its result is returned even when it is null.
            if (frameId.equals("APIC")) {
                LOGGER.debug("APIC frame: {} bytes (ID3v2.{})", frameSize, version);
                byte[] apicData = parseAPIC(tagData, offset, frameSize);
                if (apicData != null) {
                    String fmt = apicData.length >= 4
                            ? String.format("0x%02X%02X%02X%02X",
                            apicData[0], apicData[1], apicData[2], apicData[3])
                            : "short";
                    LOGGER.debug("APIC extracted: {} bytes (magic={})", apicData.length, fmt);
                }
                return apicData;
            }
            offset += frameSize;
        }
        return null;
    }

    /**
     * APIC body layout: an encoding byte, a MIME string ending in a zero byte, one picture-type
     * byte, a description ending in its terminator, then the image bytes up to the frame end.
     */
    private byte[] parseAPIC(byte[] data, int offset, int size) {
        if (size <= 0 || offset + size > data.length) return null;

        int encoding = data[offset] & 0xFF;
        int pos = offset + 1;

        int mimeEnd = findNull(data, pos, offset + size);
        if (mimeEnd < 0) return null;
        pos = mimeEnd + 1;

        // The picture-type byte is skipped without checking its value.
        pos += 1; // skip picture type

        int descEnd;
        // ID3v2 encodings 1 and 2 are UTF-16, which ends text with two zero bytes; other encodings
        // end it with one.
        if (encoding == 1 || encoding == 2) {
            descEnd = findDoubleNull(data, pos, offset + size);
            // With no terminator, pos moves to the frame end, so imgSize becomes 0 and null is
            // returned.
            if (descEnd < 0) pos = offset + size;
            else pos = descEnd + 2;
        } else {
            descEnd = findNull(data, pos, offset + size);
            if (descEnd < 0) pos = offset + size;
            else pos = descEnd + 1;
        }

        // Example: offset 0, size 20, encoding 0, "image/png" ending at 10, type at 11, an empty
        // description ending at 12, so pos is 13 and the image is 7 bytes.
        int imgSize = (offset + size) - pos;
        if (imgSize <= 0) return null;

        byte[] imgData = new byte[imgSize];
        System.arraycopy(data, pos, imgData, 0, imgSize);
        return imgData;
    }

    /**
     * Returns the index of the first zero byte in the range from start up to but not including
     * end, or -1.
     */
    private int findNull(byte[] data, int start, int end) {
        for (int i = start; i < end; i++) {
            if (data[i] == 0) return i;
        }
        return -1;
    }

    private int findDoubleNull(byte[] data, int start, int end) {
        // The loop stops one byte early so that data[i + 1] stays inside the range. UTF-16 units
        // are two bytes, so only pairs on a unit boundary are checked.
        for (int i = start; i < end - 1; i += 2) {
            if (data[i] == 0 && data[i + 1] == 0) return i;
        }
        return -1;
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1; the caller closes the stream.
     */
    private byte[] readAllBytes(InputStream is) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] tmp = new byte[4096];
        int r;
        while ((r = is.read(tmp)) != -1) buf.write(tmp, 0, r);
        return buf.toByteArray();
    }

    // Static pre-load of built-in album art identifiers
    static {
        // Runs when the class is initialised. Three album keys share the same cover_fallback path
        // as DEFAULT_ALBUM_ART.
        String ns = "musicplayer";
        BUILT_IN_ART.put("minecraft", Identifier.fromNamespaceAndPath(ns, "textures/music/albums/minecraft"));
        BUILT_IN_ART.put("minecraft_volume_alpha", Identifier.fromNamespaceAndPath(ns, "textures/music/albums/minecraft_volume_alpha"));
        BUILT_IN_ART.put("minecraft_volume_beta", Identifier.fromNamespaceAndPath(ns, "textures/music/albums/minecraft_volume_beta"));
        BUILT_IN_ART.put("minecraft_nether_update", Identifier.fromNamespaceAndPath(ns, "textures/music/albums/nether"));
        BUILT_IN_ART.put("minecraft_the_end", Identifier.fromNamespaceAndPath(ns, "textures/music/albums/the_end"));
        BUILT_IN_ART.put("minecraft_caves_and_cliffs", Identifier.fromNamespaceAndPath(ns, "textures/music/albums/caves_cliffs"));
        BUILT_IN_ART.put("minecraft_the_wild_update", Identifier.fromNamespaceAndPath(ns, "textures/music/albums/wild_update"));
        BUILT_IN_ART.put("minecraft_trails_and_tales", Identifier.fromNamespaceAndPath(ns, "textures/music/albums/cover_fallback"));
        BUILT_IN_ART.put("minecraft_tricky_trials", Identifier.fromNamespaceAndPath(ns, "textures/music/albums/cover_fallback"));
        BUILT_IN_ART.put("minecraft_the_garden_awakens", Identifier.fromNamespaceAndPath(ns, "textures/music/albums/cover_fallback"));
        BUILT_IN_ART.put("minecraft_music_discs", Identifier.fromNamespaceAndPath(ns, "textures/music/albums/music_discs"));
    }
}
