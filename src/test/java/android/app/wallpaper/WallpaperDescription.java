package android.app.wallpaper;

/**
 * Test shim: Robolectric 4.18.1's wallpaper shadow names this class of a later Android, which the
 * SDK 35 jar lacks, so WallpaperManager could not load under it. Nothing uses it at SDK 35.
 */
public final class WallpaperDescription {
}
