/*
 * Stand-in for the device framework's TctExtMovie, which decodes the GIF movie inside a DRM file.
 * It reads the file through the TctDrmManagerClient stand-in.
 */
package android.graphics;

import android.content.Context;
import android.net.Uri;

import com.ralsalia.drm.TctDrmManagerClient;

import java.io.IOException;
import java.io.InputStream;

public class TctExtMovie {
    public static Movie decodeFromPath(String path) {
        return decode(TctDrmManagerClient.read(path));
    }

    public static Movie decodeFromUri(Uri uri, Context context) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return decode(TctDrmManagerClient.read(in));
        } catch (IOException e) {
            return null;
        }
    }

    private static Movie decode(TctDrmManagerClient.Dcf dcf) {
        byte[] data = TctDrmManagerClient.validData(dcf);
        return data == null ? null : Movie.decodeByteArray(data, 0, data.length);
    }
}
