/*
 * Wraps a shared DRM client behind path-based checks for OMA DRM files: scheme detection,
 * forwarding policy, rights status and constraints, metadata, and thumbnail or movie decoding. A
 * static feature flag is read once from a system property and gates every call. When it is off,
 * each method returns a fixed default (false, null, true, the input bitmap, or the unprotected
 * scheme) without touching files or the client. Scheme detection reads the file header directly,
 * while rights, metadata and thumbnail queries go to the client, which lives in a static field set
 * by the first constructor call. Static client-backed methods therefore return their default until
 * some instance has been constructed.
 */
package com.ralsalia.drm.api;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.graphics.TctExtBitmapFactory;
import android.graphics.TctExtMovie;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.ralsalia.drm.TctDrmManagerClient;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Instances carry no state of their own; every field is static, so all instances share one client,
 * one enable flag and one debug switch.
 */
public class TctDrmManager {
    public static final int DRM_SCHEME_NOT_PROTECTED = 0;

    public static final int DRM_SCHEME_OMA1_FL       = 1;

    public static final int DRM_SCHEME_OMA1_CD       = 2;

    public static final int DRM_SCHEME_OMA1_SD       = 3;

    public static final String DRM_MIMETYPE_MESSAGE_STRING =
            "application/vnd.oma.drm.message";

    public static final String DRM_MIMETYPE_RIGHTS_XML_STRING =
            "application/vnd.oma.drm.rights+xml";

    public static final String DRM_MIMETYPE_RIGHTS_WBXML_STRING =
            "application/vnd.oma.drm.rights+wbxml";

    public static final String DRM_MIMETYPE_CONTENT_STRING =
            "application/vnd.oma.drm.content";

    public static final String DRM_MIMETYPE_DCF_STRING =
            "application/vnd.oma.drm.dcf";

    public static final String DRM_MIMETYPE_DD_STRING =
            "application/vnd.oma.dd+xml";

    public static final String NEW_WALLPAPER_DRMPATH = "new_wallpaper_drmpath";

    public static final String CURR_WALLPAPER_DRMPATH = "curr_wallpaper_drmpath";

    public static final String TCT_IS_DRM = "tct_is_drm";
    public static final String TCT_DRM_TYPE = "tct_drm_type";
    public static final String TCT_DRM_RIGHT_TYPE = "tct_drm_right_type";
    public static final String TCT_DRM_VALID = "tct_drm_valid";
    public static final String DRM_TIME_OUT_ACTION = "drm_time_out_action";

    public static final String RIGHTS_ISSUER = "rights_issuer";
    public static final String CONSTRAINT_TYPE = "constraint_type";
    public static final String CONTENT_VENDOR  = "content_vendor";

    public static final int NO_CONSTRAINT       = 0;
    public static final int COUNT_CONSTRAINT    = 1;
    public static final int INTERVAL_CONSTRAINT = 2;
    /**
     * Shares the value 2 with INTERVAL_CONSTRAINT, so a caller comparing against either constant
     * cannot tell an interval constraint from a time constraint.
     */
    public static final int TIMES_CONSTRAINT    = 2;

    public static final int RIGHTS_VALID         = 0;
    public static final int RIGHTS_INVALID       = 1;
    public static final int RIGHTS_EXPIRED       = 2;
    public static final int RIGHTS_NOT_ACQUIRED  = 3;

    /**
     * Set by whichever constructor runs first; later constructors keep that client and ignore
     * their own context.
     */
    private static TctDrmManagerClient mTctDrmClient = null;
    /**
     * Only the static initializer writes this, so the flag stays fixed for the life of the
     * process.
     */
    private static boolean isTctDrmEnable = false;

    private static Map<String, Integer> drmTypeCaches = new HashMap<>(1000);

    /**
     * Size of the header buffer that getDrmType reads; both the FL/CD marker and the SD header
     * fields must sit within these first bytes.
     */
    private static final int DRM_BUFFER_MAX = 500;

    /**
     * Static, so the debug constructor switches verbose logging for every instance and every
     * static call, not just the new object.
     */
    private static boolean DEBUG = false;
    private final static String TAG = "TctDrmManager-API";

    public final static String VERSION = "v1.03";

    public TctDrmManager(Context context) {
        if (mTctDrmClient == null) {
            mTctDrmClient = TctDrmManagerClient.getInstance(context);
        }
    }
    /**
     * Same as the single-argument constructor, but it also overwrites the shared debug switch,
     * even when the client was already set.
     */
    public TctDrmManager(Context context, boolean isDebug) {
        if (mTctDrmClient == null) {
            mTctDrmClient = TctDrmManagerClient.getInstance(context);
        }
        DEBUG = isDebug;
    }
    static{
        // The property counts as enabled when it reads "true" in any case or "1"; if it is unset,
        // the defaults "false" and "0" match neither test, so the flag stays false.
        if(SystemProperties.get("feature.tct.drm.enabled", "false").equalsIgnoreCase("true") ||
                SystemProperties.get("feature.tct.drm.enabled", "0").equalsIgnoreCase("1")){
            isTctDrmEnable = true;
        }
    }
    public static boolean isDrmEnabled() {
        LogD(TAG, "isDrmEnabled() == " + isTctDrmEnable);
        return isTctDrmEnable;
    }

    public static boolean getDrmEnabled() {
        LogD(TAG, "getDrmEnabled() == " + isTctDrmEnable);
        return isTctDrmEnable;
    }

    /**
     * True for any of the three protected schemes; an unreadable file yields the unprotected
     * scheme and so false, while a null or empty path throws from getDrmType.
     */
    public boolean isDrm(String path) {
        boolean result = false;
        if(!isTctDrmEnable){
            return result;
        }
        int scheme = getDrmType(path);
        if(scheme == DRM_SCHEME_OMA1_CD || scheme == DRM_SCHEME_OMA1_FL || scheme == DRM_SCHEME_OMA1_SD ) {
            result = true;
        }

        LogD(TAG,"isDrm path=" + path + ",return=" + result);
        return result;
    }

    /**
     * Asks the client instead of reading the header itself, and returns false when no instance has
     * set the client yet.
     */
    public boolean SELinux_isDrm(String path){
        boolean result = false;
        if(!isTctDrmEnable){
            return result;
        }
        if (path == null || TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException(
                                "SELinux_isDrm:your filePath DO NOT be empty or NULL");
        }
        if (mTctDrmClient != null) {
            result = mTctDrmClient.isDrm(path);
        }
        return result;
    }

    public boolean isFLType(String filePath) {
        if(!isTctDrmEnable){
            return false;
        }
        return getDrmType(filePath) == DRM_SCHEME_OMA1_FL;
    }
    public boolean isCDType(String filePath) {
        if(!isTctDrmEnable){
            return false;
        }
        return getDrmType(filePath) == DRM_SCHEME_OMA1_CD;
    }
    public boolean isSDType(String filePath) {
        if(!isTctDrmEnable){
            return false;
        }
        return getDrmType(filePath) == DRM_SCHEME_OMA1_SD;
    }
    /**
     * Alias for isSDType with different capitalization.
     */
    public boolean isSdType(String filePath) {
        return isSDType(filePath);
    }
    /**
     * Reads up to the first DRM_BUFFER_MAX bytes and classifies the file from its header: FL or CD
     * when the marker is found, otherwise whatever the SD header test reports.
     */
    public static int getDrmType(String filePath) {
        if(!isTctDrmEnable){
            return DRM_SCHEME_NOT_PROTECTED;
        }
        if (filePath == null || TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException(
                                "your filePath DO NOT be empty or NULL");
        }
        int mDrmType = DRM_SCHEME_NOT_PROTECTED;
        byte[] data = new byte[DRM_BUFFER_MAX];
        int count = 0;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            // A failed open or read is swallowed, leaving the buffer zero-filled and count at 0,
            // so neither test below matches and the result is unprotected.
            count = fis.read(data);
        } catch (Exception e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Only the first ten bytes are copied, and the loop below tries start positions 0 through
        // 5, so the four-byte marker must lie within bytes 0 to 8 to count.
        byte[] checkFLCD = new byte[10];
        for (int i = 0; i < checkFLCD.length; i++) {
            checkFLCD[i] = data[i];
        }
        // Look for the "FWLK" marker of FL/CD files in the header
        for (int i = 0; i < checkFLCD.length - 4; i++) {
            if (((checkFLCD[i] ^ 0x46) == 0)
                    && ((checkFLCD[i + 1] ^ 0x57) == 0)
                    && ((checkFLCD[i + 2] ^ 0x4c) == 0)
                    && ((checkFLCD[i + 3] ^ 0x4b) == 0)) {
                // The scheme comes from byte 5 of the header wherever the marker matched: 1 gives
                // CD, 0 gives FL, and any other value leaves the file unprotected here so it falls
                // through to the SD test.
                int sixth_byte = data[5] & 0xff;
                if (sixth_byte == 1) {
                    mDrmType = DRM_SCHEME_OMA1_CD;
                } else if (sixth_byte == 0) {
                    mDrmType = DRM_SCHEME_OMA1_FL;
                }
            }
        }
        if (mDrmType != DRM_SCHEME_NOT_PROTECTED) {
            LogD(TAG,
                    "This file " + filePath
                            + " is DRM file (FL/CD) ,mDrmType=" + mDrmType);
            return mDrmType;
        }
        // count, the number of bytes actually read, bounds the SD header check so it cannot match
        // on unread buffer space.
        mDrmType = getSDDrmScheme(data, 0, count, filePath);
        return mDrmType;
    }
    /**
     * Treats the header as SD when bytes 1 and 2 are both nonzero, the three bytes after the
     * content-type field spell "cid", and the buffer text contains a rights issuer or encryption
     * method header.
     */
    private static int getSDDrmScheme(byte[] data, int offset, int length, String filePath) {
        if(!isTctDrmEnable){
            return DRM_SCHEME_NOT_PROTECTED;
        }
        int mDrmType = DRM_SCHEME_NOT_PROTECTED;
        // The whole buffer is decoded with the platform charset, including any bytes past count,
        // for the header-name searches below.
        String str = new String(data);
        int start_index = 0;
        int cid_length = data[2] & 0xff;
        int ctype_length = data[1] & 0xff;
        if ( cid_length > 0 && ctype_length > 0) {
            // Example: data[1] = 16 and data[2] = 5 give start_index = 18, so bytes 19 to 21 are
            // compared to "cid", and the bound below needs count of at least 22.
            start_index = ctype_length + 2;
        }
        // A zero start_index means one of the two length bytes was zero, so the file is not SD;
        // the bound keeps the three-byte read inside the bytes actually read.
        if (start_index != 0 && start_index + 3 < length) {
            byte cid_byte_array[] = { data[start_index + 1],
                    data[start_index + 2], data[start_index + 3] };
            String cid_str = new String(cid_byte_array);
            if (cid_str.equals("cid")) {
                // "Rights-Issuer" may appear anywhere, but "Encryption-Method" matches only if it
                // does not start at offset 0.
                if (str.indexOf("Rights-Issuer") != -1
                        || str.indexOf("Encryption-Method") > 0) {
                    LogD(TAG, "This file " + filePath
                            + " is DRM SD file . mDrmType=" + mDrmType);
                    mDrmType = DRM_SCHEME_OMA1_SD;
                }
            }
        }
        return mDrmType;
    }
    /**
     * Routes by MIME prefix: video needs a non-null input bitmap and goes to the video
     * thumbnailer, image is decoded at reduced sample size, and audio or application/ogg use the
     * generic thumbnailer; any other or null type returns null. With the feature off the input
     * bitmap is returned unchanged, but a missing client yields null.
     */
    public static Bitmap getDrmThumbnail(Bitmap bitmap, String filePath, String mimeType, int size) {
        if(!isTctDrmEnable){
            return bitmap;
        }
        Bitmap mBitmap = null;
        if (mTctDrmClient == null) {
            LogE(TAG, "Fail to getDrmThumbnail");
            return mBitmap;
        }
        if (bitmap != null && (mimeType != null) && mimeType.startsWith("video")) {
            LogD(TAG,"bitmap=" + bitmap + ",filePath=" + filePath + ",mimeType=" + mimeType
                    + ",size=" + size + ",to getVideoThumbnail(video)");
            mBitmap = mTctDrmClient.getDrmVideoThumbnail(bitmap, filePath, size);
        } else if ((mimeType != null) && mimeType.startsWith("image")) {
            LogD(TAG,"bitmap=" + bitmap + ",filePath=" + filePath + ",mimeType=" + mimeType
                    + ",size=" + size + ",to getDrmRealThumbnail(image)");
            BitmapFactory.Options myOpts = new BitmapFactory.Options();
            // A sample size of 4 decodes at one quarter of each dimension, e.g. a 1600x1200 image
            // is read as 400x300.
            myOpts.inSampleSize = 4;
            mBitmap = mTctDrmClient.getDrmRealThumbnail(filePath, myOpts,size);
        } else if ((mimeType != null) && (mimeType.startsWith("audio") || mimeType.startsWith("application/ogg"))) {
            LogD(TAG,"bitmap=" + bitmap + ",filePath=" + filePath + ",mimeType=" + mimeType
                    + ",size=" + size + ",to getDrmThumbnail(audio)");
            mBitmap = mTctDrmClient.getDrmThumbnail(filePath, size);
        }
        return mBitmap;
    }
    public static Bitmap getDrmThumbnail(String path,int size){
        if(!isTctDrmEnable){
            return null;
        }
        if (mTctDrmClient != null) {
            return mTctDrmClient.getDrmThumbnail(path, size);
        }
        return null;
    }

    /**
     * Forwarding is allowed for unprotected and SD files and refused for FL and CD; with the
     * feature off everything may be forwarded.
     */
    public static boolean isAllowForward(String filePath) {
        if(!isTctDrmEnable){
            return true;
        }
        int mDrmType = getDrmType(filePath);
        boolean canForward = false;
        if (mDrmType == DRM_SCHEME_NOT_PROTECTED
                || mDrmType == DRM_SCHEME_OMA1_SD) {
            canForward = true;
        }
        LogD(TAG,"filePath=" + filePath + ",isAllowForward=" + canForward);
        return canForward;
    }
    /**
     * With the feature off rights are reported valid, but with it on and no client set the result
     * is false.
     */
    public boolean isRightValid(String filePath) {
        if(!isTctDrmEnable){
            return true;
        }
        if (mTctDrmClient != null) {
            boolean isRightValid = mTctDrmClient.isRightValid(filePath);
            LogD(TAG,"filepath="+filePath+",isRightValid="+isRightValid);
            return isRightValid;
        }
        return false;
    }

    public static ContentValues getMetadata(String path) {
        if(!isTctDrmEnable){
            return null;
        }
        if (mTctDrmClient != null) {
            return mTctDrmClient.getMetadata(path);
        }
        return null;
    }
    public static ContentValues getConstraints(String path, int action) {
        if(!isTctDrmEnable){
            return null;
        }
        if (mTctDrmClient != null) {
            return mTctDrmClient.getConstraints(path, action);
        }
        return null;
    }
    public static String getSDRightsIssuer(String filePath) {
        if(!isTctDrmEnable){
            return null;
        }
        if (mTctDrmClient != null) {
            return mTctDrmClient.getSdRightsIssuer(filePath);
        }
        return null;
    }
    /**
     * Throws for any path that is not SD when the feature is on. Otherwise it returns the trimmed
     * vendor value from the client metadata, or an empty string when the feature is off, metadata
     * is unavailable or the key is absent.
     */
    public static String getSDVendor(String filePath) {
        String sdVendorUrl = "";
        if(!isTctDrmEnable){
            return sdVendorUrl;
        }
        if (getDrmType(filePath) != TctDrmManager.DRM_SCHEME_OMA1_SD) {
            throw new IllegalArgumentException(
                    " getSdVendor filePath should be Sd filePath");
        }
        ContentValues contentValue = getMetadata(filePath);

        if (contentValue != null) {
            sdVendorUrl = contentValue.getAsString(CONTENT_VENDOR);
        }
        return sdVendorUrl == null ? "" : sdVendorUrl.trim();
    }

    public void activateContent(Context context,String filepath) {
        if(!isTctDrmEnable){
            return ;
        }
        if (mTctDrmClient != null) {
            mTctDrmClient.activateContent(context, filepath);
        }
    }
    /**
     * Checks constraints in a fixed order, count first, then interval, then time, and reports only
     * the first one found; interval and time both map to the value 2.
     */
    public static int checkRightTypes(String filePath) {
        int localRightType = NO_CONSTRAINT;
        if(!isTctDrmEnable){
            return localRightType;
        }
        if (mTctDrmClient != null) {
            if(mTctDrmClient.hasCountConstraint(filePath)) {
                localRightType = COUNT_CONSTRAINT;
            }else if(mTctDrmClient.hasIntervalConstraint(filePath)){
                localRightType = TIMES_CONSTRAINT;
            }else if(mTctDrmClient.hasTimeConstraint(filePath)){
                localRightType = TIMES_CONSTRAINT;
            }
        }
        return localRightType;
    }
    /**
     * Opens the file read-only and passes its descriptor to the client. A missing or unopenable
     * file is only logged, which leaves the status at RIGHTS_VALID, and so does a missing client.
     */
    public static int checkRightsStatus(String path,int action) {
        int mRightStatus = RIGHTS_VALID;
        if(!isTctDrmEnable){
            return mRightStatus;
        }
        ParcelFileDescriptor pfd = null;
        File mFile = null;
        if (path == null || TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException(
                    "your filePath DO NOT be empty or NULL");
        }
        mFile = new File(path);
        if (!mFile.exists()) {
            LogE(TAG, path + ",NOT found please check");
        }
        try {
            pfd = ParcelFileDescriptor.open(mFile,
                                            ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (pfd != null) {
            FileDescriptor fd = pfd.getFileDescriptor();
            if(fd != null && mTctDrmClient != null){
                LogD(TAG,"checkRightsStatus,path="+path+",fd ="+fd);
                mRightStatus = mTctDrmClient.checkRightsStatus(fd);
            }
            // Closing the ParcelFileDescriptor also closes fd, so the client call above must
            // finish with the descriptor before this point.
            try {
                pfd.close();
                pfd = null;
                fd = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LogD(TAG,"checkRightsStatus path="+path+",mRightStatus="+mRightStatus);
        return mRightStatus;
    }
    public static Bitmap getDrmVideoThumbnail(Bitmap bitmap, String filePath,int size) {
        if(!isTctDrmEnable){
            return null;
        }
        if (mTctDrmClient != null) {
            return mTctDrmClient.getDrmVideoThumbnail(bitmap, filePath, size);
        }
        return null;
    }
    public static Bitmap getDrmRealThumbnail(String filePath, BitmapFactory.Options options,int size) {
        if(!isTctDrmEnable){
            return null;
        }
        if (mTctDrmClient != null) {
            return mTctDrmClient.getDrmRealThumbnail(filePath, options, size);
        }
        return null;
    }
    /**
     * Unlike getDrmType, the scheme comes from the client rather than from reading the header
     * here.
     */
    public static int getDrmScheme(String filePath) {
        if(!isTctDrmEnable){
            return DRM_SCHEME_NOT_PROTECTED;
        }
        if (mTctDrmClient != null) {
            return mTctDrmClient.getDrmScheme(filePath);
        }
        return DRM_SCHEME_NOT_PROTECTED;
    }
    /**
     * Unlike the static wrappers, there is no client null check here; it relies on the client set
     * at construction.
     */
    public boolean hasCountConstraint(String filePath) {
        if(!isTctDrmEnable){
            return false;
        }
        if (filePath == null || TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException(
                    "your filePath DO NOT be empty or NULL");
        }
        return mTctDrmClient.hasCountConstraint(filePath);
    }
    /**
     * Decoding goes through the extended movie class; with the feature off null is returned, so
     * callers get no movie from this path.
     */
    public static Movie getMovie(Uri uri,Context context) {
        Movie mMovie = null;
        if(!isTctDrmEnable){
            return mMovie;
        }
        mMovie = TctExtMovie.decodeFromUri(uri,context);
        LogD(TAG,"getMovie uri=" + uri + ",context="+context+",mMovie="+mMovie);
        return mMovie;
    }
    public static Movie getMovie(String path) {
        Movie mMovie = null;
        if(!isTctDrmEnable){
            return mMovie;
        }
        mMovie = TctExtMovie.decodeFromPath(path);
        LogD(TAG,"getMovie path=" + path+",mMovie="+mMovie);
        return mMovie;
    }
    /**
     * Null or empty paths throw only when the feature is on; when it is off null is returned
     * without the path being checked.
     */
    public Bitmap getDrmBitmap(String path){
        Bitmap ret = null;
        if(!isTctDrmEnable){
            return ret;
        }
        if (path == null || TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException(
                    "your filePath DO NOT be empty or NULL");
        }
        ret = TctExtBitmapFactory.getDrmThumbnailNotConsume(path,null);
        return ret;
    }
    /**
     * Same checks as getDrmBitmap; only the factory method called differs.
     */
    public Bitmap getDrmBitmap2(String path){
        Bitmap ret = null;
        if(!isTctDrmEnable){
            return ret;
        }
        if (path == null || TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException(
                                    "your filePath DO NOT be empty or NULL");
        }
        ret = TctExtBitmapFactory.getDrmThumbnailNotConsumeIn(path, null);
        return ret;
    }
    /**
     * Debug and info logging are suppressed unless the shared debug switch is set, while LogE
     * below always logs.
     */
    private static void LogD(final String TAG, final String message) {
        if (DEBUG)
            Log.d(TAG, message);
    }
    private static void LogI(final String TAG, final String message) {
        if (DEBUG)
            Log.i(TAG, message);
    }
    private static void LogE(final String TAG, final String message) {
        Log.e(TAG, message);
    }
}
