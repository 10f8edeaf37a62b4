/*
 * Stand-in for the device framework's TctExtBitmapFactory, which decodes the image inside a DRM
 * file without using up its rights. It reads the file through the TctDrmManagerClient stand-in.
 */
package android.graphics;

import com.ralsalia.drm.TctDrmManagerClient;

public class TctExtBitmapFactory {
    public static Bitmap getDrmThumbnailNotConsume(String path, BitmapFactory.Options options) {
        byte[] data = TctDrmManagerClient.validData(TctDrmManagerClient.read(path));
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static Bitmap getDrmThumbnailNotConsumeIn(String path, BitmapFactory.Options options) {
        return getDrmThumbnailNotConsume(path, options);
    }
}
