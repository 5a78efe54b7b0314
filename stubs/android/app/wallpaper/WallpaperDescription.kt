// Test-only placeholder for the API 36 framework class android.app.wallpaper.WallpaperDescription.
// Robolectric 4.18.1's ShadowWallpaperManager names it in its method signatures, so under SDK 35
// WallpaperManager fails to load (NoClassDefFoundError) unless the class can be found.
package android.app.wallpaper

class WallpaperDescription
