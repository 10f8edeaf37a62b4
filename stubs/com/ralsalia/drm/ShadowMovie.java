/*
 * Robolectric shadow of android.graphics.Movie, standing in for the device's GIF decoder, which
 * Robolectric lacks. It reads only the GIF's logical screen size. Named under shadows= in
 * src/test/resources/robolectric.properties.
 */
package com.ralsalia.drm;

import android.graphics.Movie;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;

@Implements(Movie.class)
public class ShadowMovie {
    private int width;
    private int height;

    @Implementation
    protected static Movie decodeByteArray(byte[] data, int offset, int length) {
        if (length < 10 || !new String(data, offset, 4, StandardCharsets.ISO_8859_1).equals("GIF8")) {
            return null;
        }
        Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
        ShadowMovie shadow = Shadow.extract(movie);
        shadow.width = (data[offset + 6] & 0xff) | (data[offset + 7] & 0xff) << 8;
        shadow.height = (data[offset + 8] & 0xff) | (data[offset + 9] & 0xff) << 8;
        return movie;
    }

    @Implementation
    protected int width() {
        return width;
    }

    @Implementation
    protected int height() {
        return height;
    }
}
