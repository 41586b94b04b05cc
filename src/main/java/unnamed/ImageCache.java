package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {

    private static Hashtable imageCache = new Hashtable();

    public static Image getImage(String imagePath, int value, int value2) {
        // A leading slash is added so a relative path and an absolute path share one cache entry.
        if (imagePath.charAt(0) != '/') {
            imagePath = new StringBuffer().append("/").append(imagePath).toString();
        }
        // The key includes both ints, but only value2 reaches the loader. Calls that differ only
        // in value get separate cache entries holding the same image.
        String cacheKey = new StringBuffer().append(imagePath).append(":")
                .append(Integer.toHexString(value)).append(":")
                .append(Integer.toHexString(value2)).toString();
        Image cachedImage = (Image) imageCache.get(cacheKey);
        if (cachedImage == null) {
            cachedImage = GameCanvas.loadImageTinted(imagePath, value2);
            imageCache.put(cacheKey, cachedImage);
        }
        return cachedImage;
    }

    public static void clearCache() {
        imageCache.clear();

    }
}
