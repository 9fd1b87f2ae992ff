/*
 * Checks Inspector's consent helpers against two preference stores: the default shared
 * preferences, which hold the IAB TCF keys, and the named store opened below. Each test starts the
 * game's activity as at launch and writes values with commit so they are stored before Inspector
 * reads them. It then asserts on Inspector's results or on the stores' contents.
 */
package com.cydevan.beacon.tcfconsent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class InspectorTest {

    private SharedPreferences tcf;
    private SharedPreferences cmp;

    @Before
    public void startGame() {
        Robolectric.buildActivity(AppActivity.class).setup();
        // Log's switch is an object that outlives each test, and one test turns it on, so it is
        // reset here.
        Log.INSTANCE.setEnabled(false);
        tcf = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        cmp = RuntimeEnvironment.getApplication()
                .getSharedPreferences("__GOOGLE_FUNDING_CHOICE_SDK_INTERNAL__", Context.MODE_PRIVATE);
    }

    @Test
    public void backupGivesBackBothSectionsAfterClearing() {
        tcf.edit().putInt("IABTCF_CmpSdkID", 300).putString("IABTCF_TCString", "CPtest").commit();
        cmp.edit().putInt("consent_status", 3).putString("privacy_options_requirement_status", "REQUIRED")
                .putStringSet("stored_info", Set.of("a", "b")).putStringSet("written_values", Set.of("c")).commit();
        Map<String, ?> tcfValues = tcf.getAll();
        Map<String, ?> cmpValues = cmp.getAll();

        String backup = Inspector.exportBackup();
        Inspector.clearData();
        assertTrue(tcf.getAll().isEmpty());
        assertTrue(cmp.getAll().isEmpty());

        // Both stores are expected back with the same keys, values and types as the snapshots
        // taken before export.
        Inspector.importBackup(backup);
        assertEquals(tcfValues, tcf.getAll());
        assertEquals(cmpValues, cmp.getAll());
    }

    @Test
    public void malformedBackupChangesNothing() {
        tcf.edit().putString("IABTCF_TCString", "CPtest").commit();
        // Truncated JSON: importBackup is expected to return without throwing and to write
        // nothing.
        Inspector.importBackup("{\"tcf\": {");
        assertEquals(Map.of("IABTCF_TCString", "CPtest"), tcf.getAll());
    }

    @Test
    public void readersReturnWhatIsStoredUnderTheIabNames() throws Exception {
        tcf.edit().putInt("IABTCF_CmpSdkID", 300).putInt("IABTCF_CmpSdkVersion", 2).putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_TCString", "CPtest").putString("IABTCF_PurposeConsents", "1101")
                .putString("IABTCF_PublisherCC", "DE").putString("IABTCF_VendorConsents", "0110")
                .putString("IABTCF_UserConsentRecordId", "uid-1").commit();

        JSONObject versions = new JSONObject(Inspector.getVersionData());
        assertEquals(300, versions.getInt("IABTCF_CmpSdkID"));
        assertEquals(2, versions.getInt("IABTCF_CmpSdkVersion"));
        // The stored int 1 is expected to read as true.
        assertTrue(Inspector.gdprApplies());
        assertEquals("CPtest", Inspector.getTcfString());
        assertEquals("1101", new JSONObject(Inspector.getPurposesData()).getString("IABTCF_PurposeConsents"));
        assertEquals("DE", new JSONObject(Inspector.getPublisherData()).getString("IABTCF_PublisherCC"));
        assertEquals("0110", new JSONObject(Inspector.getVendorsData()).getString("IABTCF_VendorConsents"));
        assertEquals("uid-1", Inspector.getRecordUid());
    }

    @Test
    public void additionalConsentsListTheVendorIdsOfVersionsOneAndTwoOnly() {
        // Both of the reader's branches, without log output and with it.
        for (boolean logging : new boolean[] {false, true}) {
            Log.INSTANCE.setEnabled(logging);
            // The part after the first ~ holds the dot-separated vendor ids 1, 35 and 41, and the
            // dv part after the second ~ is not expected in the list.
            tcf.edit().putString("IABTCF_AddtlConsent", "2~1.35.41~dv.9.10").commit();
            assertEquals("[1,35,41]", Inspector.getAdditionalConsentsData());
            assertEquals("2~1.35.41~dv.9.10", Inspector.getAdditionalConsentsString());
            tcf.edit().putString("IABTCF_AddtlConsent", "3~5.6").commit();
            // A version prefix of 3 is expected to give an empty list.
            assertEquals("[]", Inspector.getAdditionalConsentsData());
        }
    }
}
