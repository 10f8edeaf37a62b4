/*
 * Stand-in for the device's DRM framework client, which talks to its DRM engine. It reads the OMA
 * DRM file itself (the layout is in README.md), keeps the data in the clear and takes the rights
 * from the file's own headers, where the device keeps them in its rights database.
 */
package com.ralsalia.drm;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.drm.DrmStore;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses the whole file on every call, with nothing cached and no count ever lowered: a file
 * starting with FWLK takes scheme 1 or 2 from byte 5, and one whose first byte is 1 takes scheme 3
 * and needs a cid: URI. Two 7-bit varints then give the header and data lengths. Header keys are
 * lowercased with hyphens made underscores. status compares the start, end and count headers with
 * the current time in seconds. A scheme 3 file with no count, start, end or interval header counts
 * as not acquired. Any parse error or overrun yields null.
 */
public class TctDrmManagerClient {
    /** A DRM file as read: its scheme, its headers (keys as getMetadata gives them) and its data. */
    public static class Dcf {
        int scheme;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] data;

        long number(String key) {
            return Long.parseLong(headers.get(key).trim());
        }
    }

    private static TctDrmManagerClient sInstance;

    public static synchronized TctDrmManagerClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TctDrmManagerClient();
        }
        return sInstance;
    }

    /** Reads the file at path; null when it is missing, unreadable or not DRM. */
    public static Dcf read(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return read(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads a DRM file from in, which it leaves open; null when it is unreadable or not DRM. */
    public static Dcf read(InputStream in) {
        try {
            byte[] b = in.readAllBytes();
            Dcf dcf = new Dcf();
            int p;
            if (b.length > 6 && new String(b, 0, 4, StandardCharsets.ISO_8859_1).equals("FWLK")) {
                if (b[5] != 0 && b[5] != 1) {
                    return null;
                }
                dcf.scheme = b[5] == 0 ? 1 : 2;
                p = 6;
            } else if (b.length > 3 && b[0] == 1) {
                dcf.scheme = 3;
                p = 1;
            } else {
                return null;
            }
            int typeLength = b[p] & 0xff;
            int uriLength = b[p + 1] & 0xff;
            p += 2 + typeLength;
            String uri = new String(b, p, uriLength, StandardCharsets.ISO_8859_1);
            if (dcf.scheme == 3 && !uri.startsWith("cid:")) {
                return null;
            }
            p += uriLength;
            int[] lengths = new int[2];
            for (int i = 0; i < 2; i++) {
                int v;
                do {
                    v = b[p++] & 0xff;
                    lengths[i] = (lengths[i] << 7) | (v & 0x7f);
                } while ((v & 0x80) != 0);
            }
            if (p + lengths[0] + lengths[1] > b.length) {
                return null;
            }
            for (String line : new String(b, p, lengths[0], StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    dcf.headers.put(line.substring(0, colon).trim().toLowerCase().replace('-', '_'),
                            line.substring(colon + 1).stripLeading());
                }
            }
            p += lengths[0];
            dcf.data = Arrays.copyOfRange(b, p, p + lengths[1]);
            return dcf;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The android.drm.DrmStore.RightsStatus of a file as read; a file that isn't DRM is valid. */
    public static int status(Dcf dcf) {
        if (dcf == null) {
            return DrmStore.RightsStatus.RIGHTS_VALID;
        }
        Map<String, String> h = dcf.headers;
        long now = System.currentTimeMillis() / 1000;
        if (dcf.scheme == 3 && !h.containsKey("count") && !h.containsKey("start")
                && !h.containsKey("end") && !h.containsKey("interval")) {
            return DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED;
        }
        if (h.containsKey("start") && now < dcf.number("start")) {
            return DrmStore.RightsStatus.RIGHTS_INVALID;
        }
        if ((h.containsKey("count") && dcf.number("count") <= 0)
                || (h.containsKey("end") && now > dcf.number("end"))) {
            return DrmStore.RightsStatus.RIGHTS_EXPIRED;
        }
        return DrmStore.RightsStatus.RIGHTS_VALID;
    }

    /** The data of a DRM file whose rights are valid, else null. */
    public static byte[] validData(Dcf dcf) {
        return dcf != null && status(dcf) == DrmStore.RightsStatus.RIGHTS_VALID ? dcf.data : null;
    }

    public boolean isDrm(String path) {
        return read(path) != null;
    }

    public int getDrmScheme(String path) {
        Dcf dcf = read(path);
        return dcf == null ? 0 : dcf.scheme;
    }

    public ContentValues getMetadata(String path) {
        Dcf dcf = read(path);
        if (dcf == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> header : dcf.headers.entrySet()) {
            values.put(header.getKey(), header.getValue());
        }
        return values;
    }

    public String getSdRightsIssuer(String path) {
        Dcf dcf = read(path);
        return dcf == null ? null : dcf.headers.get("rights_issuer");
    }

    public void activateContent(Context context, String path) {
        String issuer = getSdRightsIssuer(path);
        if (issuer != null) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(issuer))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public boolean isRightValid(String path) {
        return status(read(path)) == DrmStore.RightsStatus.RIGHTS_VALID;
    }

    public int checkRightsStatus(FileDescriptor fd) {
        return status(read(new FileInputStream(fd)));
    }

    private boolean has(String path, String... keys) {
        Dcf dcf = read(path);
        for (String key : keys) {
            if (dcf != null && dcf.headers.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasCountConstraint(String path) {
        return has(path, "count");
    }

    public boolean hasIntervalConstraint(String path) {
        return has(path, "interval");
    }

    public boolean hasTimeConstraint(String path) {
        return has(path, "start", "end");
    }

    /** The same constraints stand for every action. */
    public ContentValues getConstraints(String path, int action) {
        Dcf dcf = read(path);
        if (dcf == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        String[][] columns = {
                {"count", DrmStore.ConstraintsColumns.REMAINING_REPEAT_COUNT},
                {"start", DrmStore.ConstraintsColumns.LICENSE_START_TIME},
                {"end", DrmStore.ConstraintsColumns.LICENSE_EXPIRY_TIME},
                {"interval", DrmStore.ConstraintsColumns.LICENSE_AVAILABLE_TIME}};
        for (String[] column : columns) {
            if (dcf.headers.containsKey(column[0])) {
                values.put(column[1], dcf.number(column[0]));
            }
        }
        return values;
    }

    public Bitmap getDrmRealThumbnail(String path, BitmapFactory.Options options, int size) {
        byte[] data = validData(read(path));
        return data == null ? null : ThumbnailUtils.extractThumbnail(
                BitmapFactory.decodeByteArray(data, 0, data.length, options), size, size);
    }

    public Bitmap getDrmThumbnail(String path, int size) {
        return getDrmRealThumbnail(path, null, size);
    }

    public Bitmap getDrmVideoThumbnail(Bitmap bitmap, String path, int size) {
        return validData(read(path)) == null ? null
                : ThumbnailUtils.extractThumbnail(bitmap, size, size);
    }
}
