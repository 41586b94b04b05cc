package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {

    private static Hashtable imageCache = new Hashtable();

    public static Image getImage(String imagePath, int flags, int tint) {
        // A leading slash is added so a relative path and an absolute path share one cache entry.
        if (imagePath.charAt(0) != '/') {
            imagePath = new StringBuffer().append("/").append(imagePath).toString();
        }
        // The key includes both ints, but only tint reaches the loader. Calls that differ only
        // in flags get separate cache entries holding the same image.
        String cacheKey = new StringBuffer().append(imagePath).append(":")
                .append(Integer.toHexString(flags)).append(":")
                .append(Integer.toHexString(tint)).toString();
        Image cachedImage = (Image) imageCache.get(cacheKey);
        if (cachedImage == null) {
            cachedImage = GameCanvas.loadImageTinted(imagePath, tint);
            imageCache.put(cacheKey, cachedImage);
        }
        return cachedImage;
    }

    public static void clearCache() {
        imageCache.clear();

    }
}
