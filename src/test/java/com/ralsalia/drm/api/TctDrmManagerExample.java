/*
 * Prints, for each path in the comma-separated files system property, the DRM type, forward
 * permission, rights status, right types and metadata that the static TctDrmManager queries
 * report, after turning the feature property on and constructing a manager.
 */
package com.ralsalia.drm.api;

import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Run as: mvn -q test -Dtest=TctDrmManagerExample -Dfiles=PATH,PATH */
@RunWith(RobolectricTestRunner.class)
public class TctDrmManagerExample {
    @Test
    public void printFiles() {
        // The device's part: the feature switch, read once when TctDrmManager loads.
        SystemProperties.set("feature.tct.drm.enabled", "true");
        new TctDrmManager(RuntimeEnvironment.getApplication());
        // With files unset, the empty default splits into one empty path, for which the test class
        // expects getDrmType to throw IllegalArgumentException.
        for (String path : System.getProperty("files", "").split(",")) {
            System.out.println(path + ": type=" + TctDrmManager.getDrmType(path)
                    + " forward=" + TctDrmManager.isAllowForward(path)
                    + " rights=" + TctDrmManager.checkRightsStatus(path, 0)
                    + " rightTypes=" + TctDrmManager.checkRightTypes(path)
                    + " metadata=" + TctDrmManager.getMetadata(path));
        }
    }
}
