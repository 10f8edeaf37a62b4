/*
 * Robolectric tests of TctDrmManager that build OMA DRM files byte by byte in a temporary folder
 * and check what its instance and static methods report about type, forwarding, rights,
 * constraints, metadata, activation, thumbnails, bitmaps and movies. setUp turns the feature
 * property on, builds a fresh manager and encodes a plain GIF. drm wraps that GIF with chosen
 * headers, and write stores any bytes as a new file. Rights follow those headers, with times given
 * in epoch seconds.
 */
package com.ralsalia.drm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.drm.DrmStore;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.net.Uri;
import android.os.SystemProperties;
import android.util.Log;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TctDrmManagerTest {
    /**
     * Epoch seconds, the unit the stub client compares Start and End headers in; it is taken once
     * when the class loads, so tests offset it by an hour to stay clear of the clock moving on.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;

    /**
     * Every file that drm or write makes goes into this JUnit folder, which is removed after each
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application context;
    private TctDrmManager manager;
    /**
     * A 300×200 GIF; the widths and heights asserted in bitmapsAndMovies come from it.
     */
    private byte[] gif;

    @Before
    public void setUp() throws IOException {
        // Set before the constructor runs so every test starts with the feature enabled.
        SystemProperties.set("feature.tct.drm.enabled", "true");
        context = RuntimeEnvironment.getApplication();
        manager = new TctDrmManager(context);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO encodes an all-black image of that size; ShadowMovie later reads the size back
        // from the GIF header.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "gif", out);
        gif = out.toByteArray();
    }

    /** Writes a file of the given scheme (FWLK with subformat scheme - 1 for FL and CD). */
    private String drm(int scheme, String headers, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An SD file starts with a single version byte 1 and no FWLK prefix; the stub client tells
        // the two forms apart by these first bytes.
        if (scheme == TctDrmManager.DRM_SCHEME_OMA1_SD) {
            out.write(1);
        } else {
            out.write(new byte[] {'F', 'W', 'L', 'K', 1, (byte) (scheme - 1)});
        }
        String type = "image/gif";
        // Only SD gets a content URI, and it must start with cid: or the stub client rejects the
        // file.
        String uri = scheme == TctDrmManager.DRM_SCHEME_OMA1_SD ? "cid:a@b" : "";
        byte[] head = headers.getBytes();
        // Type and URI lengths take one byte each, so both must stay under 256 characters.
        out.write(type.length());
        out.write(uri.length());
        out.write((type + uri).getBytes());
        // Header and data lengths are written as base-128 numbers, high group first, with bit 0x80
        // on every byte but the last; zero groups above the highest set one are skipped. Example:
        // 300 gives 300 >> 7 = 2, written as 0x82, then 300 & 0x7f = 44, written as 0x2C. The stub
        // client reads this back as (2 << 7) | 44 = 300.
        for (int length : new int[] {head.length, data.length}) {
            for (int shift = 28; shift > 0; shift -= 7) {
                if (length >> shift != 0) {
                    out.write(0x80 | (length >> shift) & 0x7f);
                }
            }
            out.write(length & 0x7f);
        }
        out.write(head);
        out.write(data);
        return write(out.toByteArray());
    }

    private String write(byte[] bytes) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }

    @Test
    public void featureSwitchReadsPropertyAndDisablesEveryCall() throws IOException {
        assertTrue(TctDrmManager.isDrmEnabled());
        assertTrue(TctDrmManager.getDrmEnabled());
        String expired = drm(TctDrmManager.DRM_SCHEME_OMA1_FL, "Count: 0\r\n", gif);
        // Turns the static switch off through reflection; with it off, every call treats even this
        // expired FL file as unprotected, forwardable and valid, with no metadata.
        ReflectionHelpers.setStaticField(TctDrmManager.class, "isTctDrmEnable", false);
        try {
            assertFalse(manager.isDrm(expired));
            assertEquals(TctDrmManager.DRM_SCHEME_NOT_PROTECTED, TctDrmManager.getDrmType(expired));
            assertTrue(TctDrmManager.isAllowForward(expired));
            assertTrue(manager.isRightValid(expired));
            assertEquals(TctDrmManager.RIGHTS_VALID, TctDrmManager.checkRightsStatus(expired, 0));
            assertNull(TctDrmManager.getMetadata(expired));
        } finally {
            // Restored in finally so a failing assertion still leaves the switch on.
            ReflectionHelpers.setStaticField(TctDrmManager.class, "isTctDrmEnable", true);
        }
    }

    @Test
    public void detectsTypeInProcessAndThroughClient() throws IOException {
        String ri = "Rights-Issuer: http://localhost/buy\r\n";
        // FL, CD and SD files with a rights issuer, a plain GIF, and an SD file with no headers;
        // the expected schemes show getDrmType reporting that last one as unprotected.
        String[] paths = {drm(1, ri, gif), drm(2, ri, gif), drm(3, ri, gif), write(gif), drm(3, "", gif)};
        int[] schemes = {1, 2, 3, 0, 0};
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            int scheme = schemes[i];
            assertEquals(path, scheme, TctDrmManager.getDrmType(path));
            assertEquals(scheme != 0, manager.isDrm(path));
            assertEquals(scheme == 1, manager.isFLType(path));
            assertEquals(scheme == 2, manager.isCDType(path));
            assertEquals(scheme == 3, manager.isSDType(path));
            // Only unprotected and SD files may be forwarded.
            assertEquals(scheme == 0 || scheme == 3, TctDrmManager.isAllowForward(path));
            // The headerless SD file is left out of the getDrmScheme and SELinux_isDrm checks.
            if (i < 4) {
                assertEquals(scheme, TctDrmManager.getDrmScheme(path));
                assertEquals(scheme != 0, manager.SELinux_isDrm(path));
            }
        }
        byte[] other = Files.readAllBytes(new File(paths[0]).toPath());
        // Byte 5 is the FWLK subformat; the stub client accepts only 0 and 1, so 2 makes the file
        // read as not DRM.
        other[5] = 2;
        String otherSubformat = write(other);
        assertEquals(0, TctDrmManager.getDrmType(otherSubformat));
        assertFalse(manager.SELinux_isDrm(otherSubformat));
        // An empty path is rejected with IllegalArgumentException rather than reported as
        // unprotected.
        assertThrows(IllegalArgumentException.class, () -> TctDrmManager.getDrmType(""));
        assertThrows(IllegalArgumentException.class, () -> manager.SELinux_isDrm(""));
    }

    @Test
    public void staticHelpersWithoutClient() throws IOException {
        String plain = write(gif);
        // With the static client cleared, the static helpers still report a plain file as
        // unprotected and valid.
        ReflectionHelpers.setStaticField(TctDrmManager.class, "mTctDrmClient", null);
        assertEquals(TctDrmManager.DRM_SCHEME_NOT_PROTECTED, TctDrmManager.getDrmScheme(plain));
        assertEquals(TctDrmManager.RIGHTS_VALID, TctDrmManager.checkRightsStatus(plain, 0));
    }

    @Test
    public void debugConstructorLogsDebugLines() {
        // The two-argument constructor turns debug logging on, so the first entry under
        // TctDrmManager-API must be at DEBUG level.
        new TctDrmManager(context, true);
        try {
            TctDrmManager.isDrmEnabled();
            assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("TctDrmManager-API").get(0).type);
        } finally {
            // Rebuilt with debug off in finally, so logging is turned back down even if the
            // assertion fails.
            new TctDrmManager(context, false);
        }
    }

    @Test
    public void rightsStatusFollowsHeaders() throws IOException {
        // Traced through the stub client's status on SD files: Count 2 is valid; a Rights-Issuer
        // with no count, start, end or interval is not acquired; a Start an hour ahead is invalid;
        // Count 0 and an End an hour ago are expired. Only the first passes isRightValid.
        String[] headers = {"Count: 2\r\n", "Rights-Issuer: http://localhost/buy\r\n",
                "Start: " + (NOW + 3600) + "\r\n", "Count: 0\r\n", "End: " + (NOW - 3600) + "\r\n"};
        int[] statuses = {TctDrmManager.RIGHTS_VALID, TctDrmManager.RIGHTS_NOT_ACQUIRED,
                TctDrmManager.RIGHTS_INVALID, TctDrmManager.RIGHTS_EXPIRED, TctDrmManager.RIGHTS_EXPIRED};
        for (int i = 0; i < headers.length; i++) {
            String path = drm(TctDrmManager.DRM_SCHEME_OMA1_SD, headers[i], gif);
            assertEquals(headers[i], statuses[i], TctDrmManager.checkRightsStatus(path, 0));
            assertEquals(i == 0, manager.isRightValid(path));
        }
        // A plain GIF reads as not DRM, and such a file counts as valid.
        assertEquals(TctDrmManager.RIGHTS_VALID, TctDrmManager.checkRightsStatus(write(gif), 0));
    }

    @Test
    public void rightTypesAndConstraints() throws IOException {
        // With both Interval and Count present, checkRightTypes reports the count constraint.
        String both = drm(1, "Interval: 60\r\nCount: 3\r\n", gif);
        assertEquals(TctDrmManager.COUNT_CONSTRAINT, TctDrmManager.checkRightTypes(both));
        assertTrue(manager.hasCountConstraint(both));
        String interval = drm(1, "Interval: 60\r\n", gif);
        assertEquals(TctDrmManager.TIMES_CONSTRAINT, TctDrmManager.checkRightTypes(interval));
        assertFalse(manager.hasCountConstraint(interval));
        // Start and End give TIMES_CONSTRAINT, like Interval; getConstraints passes their numbers
        // through unchanged and leaves out the columns of absent headers.
        String time = drm(1, "Start: 10\r\nEnd: " + (NOW + 60) + "\r\n", gif);
        assertEquals(TctDrmManager.TIMES_CONSTRAINT, TctDrmManager.checkRightTypes(time));
        assertEquals(TctDrmManager.NO_CONSTRAINT, TctDrmManager.checkRightTypes(drm(1, "", gif)));
        ContentValues constraints = TctDrmManager.getConstraints(time, 0);
        assertEquals(10L, (long) constraints.getAsLong(DrmStore.ConstraintsColumns.LICENSE_START_TIME));
        assertEquals(NOW + 60, (long) constraints.getAsLong(DrmStore.ConstraintsColumns.LICENSE_EXPIRY_TIME));
        assertFalse(constraints.containsKey(DrmStore.ConstraintsColumns.REMAINING_REPEAT_COUNT));
        assertEquals(3L, (long) TctDrmManager.getConstraints(both, 0)
                .getAsLong(DrmStore.ConstraintsColumns.REMAINING_REPEAT_COUNT));
    }

    @Test
    public void metadataAndActivation() throws IOException {
        // Content-Vendor carries two trailing spaces and the stub strips only leading space from
        // header values, so getSDVendor returning Acme shows that it trims the rest. Header names
        // become lower case with underscores, hence the count key.
        String sd = drm(3, "Rights-Issuer: http://localhost/buy\r\nContent-Vendor: Acme  \r\nCount: 1\r\n", gif);
        ContentValues metadata = TctDrmManager.getMetadata(sd);
        assertEquals("http://localhost/buy", metadata.getAsString(TctDrmManager.RIGHTS_ISSUER));
        assertEquals("1", metadata.getAsString("count"));
        assertEquals("http://localhost/buy", TctDrmManager.getSDRightsIssuer(sd));
        assertEquals("Acme", TctDrmManager.getSDVendor(sd));
        String fl = drm(1, "Content-Vendor: Acme\r\n", gif);
        // Vendor lookup is for SD files only: an FL file throws, and an SD file without the header
        // gives an empty string.
        assertThrows(IllegalArgumentException.class, () -> TctDrmManager.getSDVendor(fl));
        assertEquals("", TctDrmManager.getSDVendor(drm(3, "Rights-Issuer: http://localhost/buy\r\n", gif)));

        // Activation opens the rights issuer URL as an ACTION_VIEW activity, read back from
        // Robolectric's record of started activities.
        manager.activateContent(context, sd);
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://localhost/buy"), intent.getData());
    }

    @Test
    public void thumbnailsByMimeTypeAndRights() throws IOException {
        String valid = drm(2, "Count: 1\r\n", gif);
        Bitmap frame = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // Image, video and audio types each give a 64×64 square from the valid file; text/plain
        // and expired rights give null.
        for (String mime : new String[] {"image/gif", "video/mp4", "audio/mpeg"}) {
            Bitmap thumbnail = TctDrmManager.getDrmThumbnail(frame, valid, mime, 64);
            assertEquals(mime, 64, thumbnail.getWidth());
            assertEquals(mime, 64, thumbnail.getHeight());
        }
        assertNull(TctDrmManager.getDrmThumbnail(frame, valid, "text/plain", 64));
        String expired = drm(2, "Count: 0\r\n", gif);
        assertNull(TctDrmManager.getDrmThumbnail(frame, expired, "image/gif", 64));
    }

    @Test
    public void bitmapsAndMovies() throws IOException {
        String valid = drm(2, "Count: 1\r\n", gif);
        String expired = drm(2, "Count: 0\r\n", gif);
        // The decoded bitmap keeps the GIF's 300×200 size; expired rights give null from both
        // bitmap methods.
        assertEquals(300, manager.getDrmBitmap(valid).getWidth());
        assertEquals(200, manager.getDrmBitmap2(valid).getHeight());
        assertNull(manager.getDrmBitmap(expired));
        assertNull(manager.getDrmBitmap2(expired));
        assertThrows(IllegalArgumentException.class, () -> manager.getDrmBitmap(""));

        // Movies decode both by path and by file Uri, and ShadowMovie takes their size from the
        // GIF header.
        Movie movie = TctDrmManager.getMovie(valid);
        assertEquals(300, movie.width());
        assertEquals(200, movie.height());
        movie = TctDrmManager.getMovie(Uri.fromFile(new File(valid)), context);
        assertEquals(300, movie.width());
        assertEquals(200, movie.height());
    }
}
