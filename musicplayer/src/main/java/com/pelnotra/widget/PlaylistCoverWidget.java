/*
 * Draws a square playlist cover. If the playlist names a custom image file, that image is used;
 * otherwise a 2x2 grid is built from the art of its first four songs and padded with the default
 * art. Drawing goes through the static renderCover, which the widget's render hook calls with its
 * own playlist and size, so other code can draw covers without an instance. Loaded images are
 * registered with the texture manager under musicplayer identifiers. The custom cover's id is
 * stored on the Playlist, and the four grid ids stay in a weak-keyed static map until
 * invalidateCover removes them.
 */
package com.pelnotra.widget;

import com.mojang.blaze3d.platform.NativeImage;
import com.pelnotra.AlbumArtManager;
import com.pelnotra.Playlist;
import com.pelnotra.SongInfo;
import com.pelnotra.VanillaMusicPlayer;
import com.pelnotra.VanillaTrack;
import com.pelnotra.player.SoundtrackRegistry;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class PlaylistCoverWidget extends AbstractWidget {

    // Static lookup: SoundtrackRegistry track id → cover key ("" when the track is unknown)
    private static final Map<String, String> VANILLA_ALBUM_KEY_CACHE = new HashMap<>();

    // Weak-keyed per-playlist composite cache so cached art IDs are freed when playlist is GC'd
    private static final Map<Playlist, List<Identifier>> compositeCoverCache = new WeakHashMap<>();

    /**
     * May be null, in which case nothing is drawn.
     */
    private Playlist playlist;
    private final int coverSize;

    public PlaylistCoverWidget(int x, int y, int size, Playlist playlist) {
        // Width and height are both the given size, so the cover is always square.
        super(x, y, size, size, Component.literal(""));
        this.playlist = playlist;
        this.coverSize = size;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Static cover render, usable without a widget instance.
     */
    public static void renderCover(GuiGraphicsExtractor graphics, Playlist playlist, int x, int y, int size) {
        // A null playlist draws nothing.
        if (playlist == null) return;

        AlbumArtManager artMan = AlbumArtManager.getInstance();

        // 1. Custom cover override
        String coverPath = playlist.getCustomCoverPath();
        // A non-empty custom path always takes precedence; if it fails to load, the default art is
        // drawn and the song grid is not tried.
        if (coverPath != null && !coverPath.isEmpty()) {
            // Use playlist-stored cached Identifier to avoid re-registering every frame
            Identifier cachedId = playlist.getCachedCoverId();
            // A failed load leaves null stored on the playlist, so loading is attempted again on
            // the next frame.
            if (cachedId == null) {
                cachedId = loadCustomCoverStatic(coverPath, playlist);
                playlist.setCachedCoverId(cachedId);
            }
            Identifier id = (cachedId != null) ? cachedId : AlbumArtManager.DEFAULT_ALBUM_ART;
            // UV 0..1 maps the whole texture onto the square.
            graphics.blit(id, x, y, x + size, y + size, 0, 1, 0, 1);
            return;
        }

        // 2. Check composite cover art cache (invalidated on playlist change)
        List<Identifier> cachedArtIds = compositeCoverCache.get(playlist);
        // A cached grid is reused until invalidateCover runs or the Playlist is collected, so song
        // changes appear only after invalidation.
        if (cachedArtIds != null) {
            int half = size / 2;
            for (int i = 0; i < 4; i++) {
                // Quadrant order: i 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right; for
                // size 64, half = 32. An odd size loses a pixel, e.g. 65 gives a 64 px grid.
                int cx = x + (i % 2) * half, cy = y + (i / 2) * half;
                graphics.blit(cachedArtIds.get(i), cx, cy, cx + half, cy + half, 0, 1, 0, 1);
            }
            return;
        }

        // 3. Gather up to 4 cover art IDs and cache for next frame
        List<Identifier> artIds = new ArrayList<>();
        // Each song with a non-null path adds exactly one id, so the grid shows the first four
        // such songs in playlist order.
        for (SongInfo song : playlist.getSongs()) {
            if (artIds.size() >= 4) break;
            String path = song.getPath();
            if (path == null) continue;

            if (song.getSource() == SongInfo.SourceType.VANILLA) {
                // A vanilla track with no key or no built-in art continues to the local lookup
                // below.
                String albumKey = findVanillaAlbumKeyStatic(path);
                if (albumKey != null) {
                    Identifier builtIn = AlbumArtManager.getBuiltInArt(albumKey);
                    if (builtIn != null) {
                        artIds.add(builtIn);
                        continue;
                    }
                }
            }

            // Local: get cached art, fallback to synchronous JAudioTagger extract
            Identifier artId = artMan.getArtForSong(path, null);
            // AlbumArtManager art is accepted unless it is the default or its path starts with
            // album_art/song_; those cases go on to the extension check.
            if (artId != null && !artId.equals(AlbumArtManager.DEFAULT_ALBUM_ART)
                    && !(artId.getPath().startsWith("album_art/song_"))) {
                artIds.add(artId);
                continue;
            }
            // Files without one of these three extensions get the default art without being
            // opened.
            if (!(path.endsWith(".mp3") || path.endsWith(".wav") || path.endsWith(".flac"))) {
                artIds.add(AlbumArtManager.DEFAULT_ALBUM_ART);
                continue;
            }
            // Tags are read on the calling thread, but only while building a grid that is not
            // cached yet.
            artId = tryLoadSongArtSync(path, artMan);
            if (artId != null && !artId.equals(AlbumArtManager.DEFAULT_ALBUM_ART)) {
                artIds.add(artId);
                continue;
            }
            artIds.add(AlbumArtManager.DEFAULT_ALBUM_ART);
        }
        while (artIds.size() < 4) artIds.add(AlbumArtManager.DEFAULT_ALBUM_ART);
        compositeCoverCache.put(playlist, artIds);

        // 4. Composite 2x2
        int half = size / 2;
        for (int i = 0; i < 4; i++) {
            int cx = x + (i % 2) * half, cy = y + (i / 2) * half;
            graphics.blit(artIds.get(i), cx, cy, cx + half, cy + half, 0, 1, 0, 1);
        }
    }

    /** Invalidate cached cover art for a playlist (call when songs added/removed). */
    public static void invalidateCover(Playlist playlist) {
        compositeCoverCache.remove(playlist);
    }

    /** Synchronous JAudioTagger cover extract. */
    private static Identifier tryLoadSongArtSync(String path, AlbumArtManager artMan) {
        try {
            org.jaudiotagger.audio.AudioFile af = org.jaudiotagger.audio.AudioFileIO.read(new java.io.File(path));
            if (af.getTag() == null) return null;
            org.jaudiotagger.tag.images.Artwork artwork = af.getTag().getFirstArtwork();
            if (artwork == null || artwork.getBinaryData() == null || artwork.getBinaryData().length <= 0) return null;
            byte[] data = artwork.getBinaryData();
            if (!isValidImage(data)) return null;
            byte[] pngData = toPng(data);
            if (pngData == null) return null;
            NativeImage image = NativeImage.read(new ByteArrayInputStream(pngData));
            if (image == null) return null;
            // The texture id is derived from the absolute value of the path's hash, so loading the
            // same path again reuses the same id.
            Identifier id = Identifier.fromNamespaceAndPath("musicplayer", "cover_sync/" + Math.abs(path.hashCode()));
            DynamicTexture tex = new DynamicTexture(() -> id.toString(), image);
            Minecraft.getInstance().getTextureManager().register(id, tex);
            tex.upload();
            return id;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Accepts data whose leading bytes match one of two fixed signatures, one four bytes long and
     * one three; anything shorter than four bytes is rejected.
     */
    private static boolean isValidImage(byte[] data) {
        if (data == null || data.length < 4) return false;
        if (data[0] == (byte) 0x89 && data[1] == 0x50 && data[2] == 0x4E && data[3] == 0x47) return true;
        if (data[0] == (byte) 0xFF && data[1] == (byte) 0xD8 && data[2] == (byte) 0xFF) return true;
        return false;
    }

    private static byte[] toPng(byte[] data) {
        try {
            // Data with the first signature and at least 8 bytes is returned unchanged; anything
            // else is decoded by ImageIO and re-encoded as PNG, or gives null if ImageIO cannot
            // decode it.
            if (data.length >= 8 && data[0] == (byte) 0x89 && data[1] == 0x50 && data[2] == 0x4E && data[3] == 0x47)
                return data;
            java.awt.image.BufferedImage bi = javax.imageio.ImageIO.read(new ByteArrayInputStream(data));
            if (bi == null) return null;
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(bi, "PNG", baos);
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The id comes from the playlist name's hash, so a later load for the same name reuses it.
     * Only files starting with the four-byte signature are accepted, and any failure gives null.
     */
    private static Identifier loadCustomCoverStatic(String path, Playlist playlist) {
        java.io.File file = new java.io.File(path);
        if (!file.exists()) return null;
        Identifier id = Identifier.fromNamespaceAndPath("musicplayer", "playlist_cover/" + Math.abs(playlist.getName().hashCode()));
        try {
            byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
            if (data == null || data.length < 4) return null;
            if (!(data[0] == (byte)0x89 && data[1] == 0x50 && data[2] == 0x4E && data[3] == 0x47)) return null;
            NativeImage image = NativeImage.read(new ByteArrayInputStream(data));
            DynamicTexture tex = new DynamicTexture(() -> id.toString(), image);
            Minecraft.getInstance().getTextureManager().register(id, tex);
            tex.upload();
            return id;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Linear scan of VanillaMusicPlayer's tracks by id, memoised in the static map; misses are
     * memoised too, so the scan runs once per id.
     */
    private static String findVanillaAlbumKeyStatic(String trackId) {
        String cached = VANILLA_ALBUM_KEY_CACHE.get(trackId);
        if (cached != null) return cached;
        for (VanillaTrack vt : VanillaMusicPlayer.getInstance().getTracks()) {
            if (vt.id().equals(trackId)) {
                VANILLA_ALBUM_KEY_CACHE.put(trackId, vt.coverKey());
                return vt.coverKey();
            }
        }
        VANILLA_ALBUM_KEY_CACHE.put(trackId, "");
        return null;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Rendering is delegated entirely to the static path, using this widget's position and
        // coverSize.
        renderCover(graphics, playlist, getX(), getY(), coverSize);
    }

    /**
     * Shares the static cache with findVanillaAlbumKeyStatic but scans SoundtrackRegistry, so
     * whichever method first sees an id decides the cached value.
     */
    private String findVanillaAlbumKey(String trackId) {
        String cached = VANILLA_ALBUM_KEY_CACHE.get(trackId);
        if (cached != null) return cached;
        for (VanillaTrack vt : SoundtrackRegistry.getInstance().getAllTracks()) {
            if (vt.id().equals(trackId)) {
                VANILLA_ALBUM_KEY_CACHE.put(trackId, vt.coverKey());
                return vt.coverKey();
            }
        }
        VANILLA_ALBUM_KEY_CACHE.put(trackId, "");
        return null;
    }

    /**
     * Reads the name of this widget's playlist, so it needs playlist to be non-null; otherwise it
     * behaves like loadCustomCoverStatic.
     */
    private Identifier loadCustomCover(String path) {
        java.io.File file = new java.io.File(path);
        if (!file.exists()) return null;

        Identifier id = Identifier.fromNamespaceAndPath("musicplayer",
            "playlist_cover/" + Math.abs(playlist.getName().hashCode()));

        try {
            byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
            if (data == null || data.length < 4) return null;
            // Only load PNG
            if (!(data[0] == (byte)0x89 && data[1] == 0x50 && data[2] == 0x4E && data[3] == 0x47)) return null;

            NativeImage image = NativeImage.read(new ByteArrayInputStream(data));
            DynamicTexture tex = new DynamicTexture(() -> id.toString(), image);
            Minecraft.getInstance().getTextureManager().register(id, tex);
            tex.upload();
            return id;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Contributes no narration, matching the empty message passed to the constructor.
     */
    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}
    /**
     * Always returns false, so clicks on the cover are never consumed.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }
}
