/*
 * Reads, writes and clears consent data held in two preference stores: the app's default
 * preferences, which hold the IABTCF_ keys, and a private store named by GOOGLE_PREFS_NAME, which
 * holds CMP status values. The TcfKey and CmpKey enums fix each key's name and type, and four
 * private extension functions move one key at a time between a store and a JSONObject, in either
 * direction. exportBackup and importBackup run those converters over every enum entry to build or
 * restore a JSON object with "tcf" and "cmp" sections. The getters each read a few keys and return
 * JSON text or a raw string, and every method opens its stores through Utils.activity.
 */
package com.cydevan.beacon.tcfconsent

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import androidx.preference.PreferenceManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Helper class to provide functionalities for inspecting, exporting or importing TCF and CMP SDK data.
 */
@Suppress("SpellCheckingInspection")
object Inspector {

    private const val TAG = "BeaconConsentSDK"
    /**
     * Top-level field names of the backup JSON. exportBackup writes them and importBackup reads
     * them with getJSONObject, which throws if either is missing, so both methods must agree on
     * these names.
     */
    private const val KEY_TCF = "tcf"
    private const val KEY_CMP = "cmp"
    /**
     * Name of the private preference store holding the CMP values. clearData wipes this store
     * completely instead of removing key by key.
     */
    private const val GOOGLE_PREFS_NAME = "__GOOGLE_FUNDING_CHOICE_SDK_INTERNAL__"

    /**
     * Chooses which typed SharedPreferences getter and putter the TcfKey converters use. ARRAY
     * maps to a string set in preferences and to a JSONArray in JSON.
     */
    private enum class DataType {
        STRING, BOOLEAN, INT, LONG, FLOAT, ARRAY
    }

    /**
     * Each entry pairs a preference name with its stored type. The same name is the field name in
     * the backup and getter JSON, so editing a key string changes both the storage lookup and the
     * output format. The type must match how the value was written, because a SharedPreferences
     * getInt on a stored string throws.
     */
    private enum class TcfKey(val key: String, val type: DataType) {
        CMP_SDK_ID("IABTCF_CmpSdkID", DataType.INT),
        CMP_SDK_VERSION("IABTCF_CmpSdkVersion", DataType.INT),
        TCF_VERSION("IABTCF_PolicyVersion", DataType.INT),
        CONSENT_STRING("IABTCF_TCString", DataType.STRING),
        GDPR_STATUS("IABTCF_gdprApplies", DataType.INT),
        PURPOSE_ONE_TREATMENT("IABTCF_PurposeOneTreatment", DataType.INT),
        SPECIAL_FEATURES("IABTCF_SpecialFeaturesOptIns", DataType.STRING),
        PUBLISHER_COUNTRY("IABTCF_PublisherCC", DataType.STRING),
        PUBLISHER_CONSENTS("IABTCF_PublisherConsent", DataType.STRING),
        PUBLISHER_INTERESTS("IABTCF_PublisherLegitimateInterests", DataType.STRING),
        PUBLISHER_CUSTOM_CONSENTS("IABTCF_PublisherCustomPurposesConsents", DataType.STRING),
        PUBLISHER_CUSTOM_INTERESTS("IABTCF_PublisherCustomPurposesLegitimateInterests", DataType.STRING),
        PURPOSE_CONSENTS("IABTCF_PurposeConsents", DataType.STRING),
        PURPOSE_INTERESTS("IABTCF_PurposeLegitimateInterests", DataType.STRING),
        VENDOR_CONSENTS("IABTCF_VendorConsents", DataType.STRING),
        VENDOR_INTERESTS("IABTCF_VendorLegitimateInterests", DataType.STRING),
        UI_STANDARD_TEXT("IABTCF_UseNonStandardTexts", DataType.INT),
        EXT_GOOGLE_NONSTANDARD_STACKS("IABTCF_UseNonStandardStacks", DataType.INT),
        EXT_GOOGLE_IDFA_FLOW("IABTCF_idfaFlowControl", DataType.INT),
        EXT_GOOGLE_RECORD_UID("IABTCF_UserConsentRecordId", DataType.STRING),
        EXT_GOOGLE_ADDITIONAL_CONSENTS("IABTCF_AddtlConsent", DataType.STRING),
        EXT_GOOGLE_FIREBASE_CONSENT_MODE("IABTCF_EnableAdvertiserConsentMode", DataType.INT)
    }

    /**
     * cmpKey is the name inside the CMP store and storeKey is the field name in the backup JSON.
     * They differ for OPTIONS_STATUS and STORED_KEYS, so converters must use cmpKey for
     * preferences and storeKey for JSON.
     */
    private enum class CmpKey(val cmpKey: String, val storeKey: String) {
        CONSENT_STATUS("consent_status", "consent_status"),
        /**
         * Held in preferences as the text "REQUIRED" or "NOT_REQUIRED", but written to backups as
         * 1 or 2.
         */
        OPTIONS_STATUS("privacy_options_requirement_status", "options_status"),
        STORED_INFO("stored_info", "stored_info"),
        STORED_KEYS("written_values", "stored_keys")
    }

    /**
     * Import a backup in JSON format of TCF consent data.
     *
     * @param json String containing backup data in JSON format.
     */
    @JvmStatic
    fun importBackup(json: String) {
        if (Log.isEnabled) android.util.Log.i(TAG, "Importing TCF consent backup from JSON data.")
        // When both flags are on, the complete backup, including the TC string, goes to the debug
        // log.
        if (Log.isEnabled && Utils.isDebug) android.util.Log.d(TAG, "JSON backup data: $json")
        val prefs = PreferenceManager.getDefaultSharedPreferences(Utils.activity)
        val cmpPrefs = Utils.activity.getSharedPreferences(GOOGLE_PREFS_NAME, Context.MODE_PRIVATE)
        // Any failure ends in the catch below and is only logged, with no signal to the caller.
        // This includes invalid JSON and a missing "tcf" or "cmp" object.
        try {
            with(JSONObject(json)) {

                // TCF and CMP SDKs data.
                getJSONObject(KEY_TCF).also {
                    with(prefs.edit()) {
                        // Keys that are absent or JSON-null in the backup are skipped and keep
                        // their current preference value, so an import merges over existing data
                        // instead of replacing it.
                        TcfKey.entries.forEach { key -> it.fromJsonToPref(key, this) }
                        apply()
                    }
                }
                // The TCF edit has already been applied when this runs. A backup with a valid
                // "tcf" object but no "cmp" object therefore restores the TCF keys and then throws
                // here, leaving a partial import.
                getJSONObject(KEY_CMP).also {
                    with(cmpPrefs.edit()) {
                        CmpKey.entries.forEach { key -> it.fromJsonToPref(key, this) }
                        apply()
                    }
                }

                if (Log.isEnabled && Utils.isDebug) android.util.Log.d(TAG, "Successfully imported TCF consent backup from JSON data.")
            }
        } catch (e: Throwable) {
            // Logged whether or not Log.isEnabled is set, unlike every other message here.
            android.util.Log.e(TAG, "Failed to import TCF consent backup from JSON data.", e)
        }
    }

    /**
     * Export a backup in JSON format of TCF consent data.
     *
     * @return String containing backup data in JSON format.
     */
    @JvmStatic
    fun exportBackup(): String {
        if (Log.isEnabled) android.util.Log.i(TAG, "Exporting backup of TCF consent as JSON data.")
        val prefs = PreferenceManager.getDefaultSharedPreferences(Utils.activity)
        val cmpPrefs = Utils.activity.getSharedPreferences(GOOGLE_PREFS_NAME, Context.MODE_PRIVATE)
        // Keys missing from a store are left out rather than written as null, so a device with no
        // stored consent exports {"tcf":{},"cmp":{}}.
        val json = JSONObject().apply {

            // TCF and CMP SDKs data.
            put(KEY_TCF, JSONObject().also {
                TcfKey.entries.forEach { key -> prefs.fromPrefToJson(key, it) }
            })
            put(KEY_CMP, JSONObject().also {
                // Only the CMP keys listed in CmpKey are exported, although clearData wipes the
                // whole CMP store.
                CmpKey.entries.forEach { key -> cmpPrefs.fromPrefToJson(key, it) }
            })
        }.toString()

        if (Log.isEnabled && Utils.isDebug) android.util.Log.d(TAG, "Exported backup of TCF consent as JSON data: $json.")
        return json
    }

    /**
     * Clear all known TCF and CMP SDKs data on this device.
     */
    @JvmStatic
    fun clearData() {
        if (Log.isEnabled) android.util.Log.i(TAG, "Clearing all known TCF consent data on this device.")
        val prefs = PreferenceManager.getDefaultSharedPreferences(Utils.activity)
        val cmpPrefs = Utils.activity.getSharedPreferences(GOOGLE_PREFS_NAME, Context.MODE_PRIVATE)

        // TCF SDK data.
        with(prefs.edit()) {
            // Only the IABTCF_ keys listed in TcfKey are removed; other entries in the default
            // preferences stay.
            TcfKey.entries.forEach { remove(it.key) }
            apply()
        }

        // CMP SDK data.
        with(cmpPrefs.edit()) {
            // Clears every entry in the CMP store, including entries not listed in CmpKey.
            clear()
            apply()
        }

        if (Log.isEnabled && Utils.isDebug) android.util.Log.d(TAG, "Cleared all known TCF consent data on this device.")
    }

    /**
     * Get data in JSON format about which TCF and CMP SDKs versions are being used.
     *
     * @return String containing version data in JSON format.
     */
    @JvmStatic
    fun getVersionData(): String {
        if (Log.isEnabled) android.util.Log.i(TAG, "Gathering TCF and CMP SDK version data.")
        val prefs = PreferenceManager.getDefaultSharedPreferences(Utils.activity)
        // Any of the three keys that is not stored is omitted, so the result can be "{}". Fields
        // are named by their IABTCF_ preference names.
        val json = JSONObject().apply {
            prefs.fromPrefToJson(TcfKey.TCF_VERSION, this)
            prefs.fromPrefToJson(TcfKey.CMP_SDK_ID, this)
            prefs.fromPrefToJson(TcfKey.CMP_SDK_VERSION, this)
        }.toString()

        if (Log.isEnabled && Utils.isDebug) android.util.Log.d(TAG, "Gathered TCF and CMP SDK version data: $json.")
        return json
    }

    /**
     * Get the status regarding GDPR applicability.
     *
     * @return Boolean where true means applicable.
     */
    @JvmStatic
    fun gdprApplies(): Boolean {
        if (Log.isEnabled) android.util.Log.i(TAG, "Gathering TCF consent GDPR status.")
        // A missing key yields Int.MIN_VALUE. Only a stored 1 counts as applicable; 0, a missing
        // key or any other number returns false.
        val value = PreferenceManager.getDefaultSharedPreferences(Utils.activity).getInt(TcfKey.GDPR_STATUS.key, Int.MIN_VALUE)
        return value == 1
    }

    /**
     * Get the TC string.
     *
     * @return String containing the "TC string", or an empty string if none is stored.
     */
    @JvmStatic
    fun getTcfString() =
        if (Log.isEnabled) android.util.Log.i(TAG, "Gathering TCF consent string.").run {
            // Log.i returns an Int that serves only as the receiver of run, so both branches
            // return the same string. A missing key gives "" through orEmpty.
            PreferenceManager.getDefaultSharedPreferences(Utils.activity).getString(TcfKey.CONSENT_STRING.key, null).orEmpty()
        } else PreferenceManager.getDefaultSharedPreferences(Utils.activity).getString(TcfKey.CONSENT_STRING.key, null).orEmpty()

    /**
     * Get data in JSON format about purposes and their status.
     *
     * @return String containing purposes data in JSON format.
     */
    @JvmStatic
    fun getPurposesData(): String {
        if (Log.isEnabled) android.util.Log.i(TAG, "Gathering TCF consent purposes data.")
        val prefs = PreferenceManager.getDefaultSharedPreferences(Utils.activity)
        // With purpose consents "1101" and treatment 0 stored, this yields
        // {"IABTCF_PurposeConsents":"1101","IABTCF_PurposeOneTreatment":0}. Keys that are not
        // stored are omitted.
        val json = JSONObject().apply {
            prefs.fromPrefToJson(TcfKey.PURPOSE_CONSENTS, this)
            prefs.fromPrefToJson(TcfKey.PURPOSE_INTERESTS, this)
            prefs.fromPrefToJson(TcfKey.PURPOSE_ONE_TREATMENT, this)
        }.toString()

        if (Log.isEnabled && Utils.isDebug) android.util.Log.d(TAG, "Gathered TCF consent purposes data: $json.")
        return json
    }

    /**
     * Get data in JSON format about the publisher and its status.
     *
     * @return String containing publisher data in JSON format.
     */
    @JvmStatic
    fun getPublisherData(): String {
        if (Log.isEnabled) android.util.Log.i(TAG, "Gathering TCF consent publisher data.")
        val prefs = PreferenceManager.getDefaultSharedPreferences(Utils.activity)
        val json = JSONObject().apply {
            prefs.fromPrefToJson(TcfKey.PUBLISHER_COUNTRY, this)
            prefs.fromPrefToJson(TcfKey.PUBLISHER_CONSENTS, this)
            prefs.fromPrefToJson(TcfKey.PUBLISHER_INTERESTS, this)
            prefs.fromPrefToJson(TcfKey.PUBLISHER_CUSTOM_CONSENTS, this)
            prefs.fromPrefToJson(TcfKey.PUBLISHER_CUSTOM_INTERESTS, this)
        }.toString()

        if (Log.isEnabled && Utils.isDebug) android.util.Log.d(TAG, "Gathered TCF consent publisher data: $json.")
        return json
    }

    /**
     * Get data in JSON format about vendors and their status.
     *
     * @return String containing vendors data in JSON format.
     */
    @JvmStatic
    fun getVendorsData(): String {
        if (Log.isEnabled) android.util.Log.i(TAG, "Gathering TCF consent vendors data.")
        val prefs = PreferenceManager.getDefaultSharedPreferences(Utils.activity)
        val json = JSONObject().apply {
            prefs.fromPrefToJson(TcfKey.VENDOR_CONSENTS, this)
            prefs.fromPrefToJson(TcfKey.VENDOR_INTERESTS, this)
        }.toString()

        if (Log.isEnabled && Utils.isDebug) android.util.Log.d(TAG, "Gathered TCF consent vendors data: $json.")
        return json
    }

    /**
     * Get data in JSON format about vendors that are not TCF-compliant.
     *
     * @return String containing a JSON array of vendor IDs.
     */
    @JvmStatic
    fun getAdditionalConsentsData() =
        if (Log.isEnabled) android.util.Log.i(TAG, "Gathering CMP SDK non-TCF-compliant vendors data.").run {
            // This branch and the else branch below parse identically and differ only in logging,
            // so any change to the parsing must be made in both.
            val prefs = PreferenceManager.getDefaultSharedPreferences(Utils.activity)
            val consents = JSONArray().apply {
                // The stored text is split on '~'. Vendor IDs come from the second piece only when
                // the first piece is exactly "1" or "2" and the second does not start with "dv.".
                // For "2~7.89.x..1023~dv.5", the pieces are ["2","7.89.x..1023","dv.5"] and the
                // result is [7,89,1023]. A missing key gives "", which yields one piece and so
                // "[]".
                prefs.getString(TcfKey.EXT_GOOGLE_ADDITIONAL_CONSENTS.key, null).orEmpty()
                    .split('~').also {
                        if (it.size > 1 && (it[0] == "1" || it[0] == "2") && !it[1].startsWith("dv.")) {
                            // Each dot-separated piece must be non-blank and all digits, so text
                            // and the empty pieces from doubled dots are dropped. The pieces that
                            // remain become ints in their original order, with duplicates kept.
                            it[1].split('.')
                                .filter { it.isNotBlank() && TextUtils.isDigitsOnly(it) }
                                .forEach { put(it.toInt()) }
                        }
                    }
            }.toString()

            if (Log.isEnabled && Utils.isDebug) android.util.Log.d(TAG, "Gathered CMP SDK non-TCF-compliant vendors data: $consents.")
            // Returned as JSON array text such as "[7,89,1023]".
            consents
        } else PreferenceManager.getDefaultSharedPreferences(Utils.activity).let { prefs ->
            JSONArray().apply {
                prefs.getString(TcfKey.EXT_GOOGLE_ADDITIONAL_CONSENTS.key, null).orEmpty()
                    .split('~').also {
                        // Same acceptance rule as the logging branch above.
                        if (it.size > 1 && (it[0] == "1" || it[0] == "2") && !it[1].startsWith("dv.")) {
                            it[1].split('.')
                                .filter { it.isNotBlank() && TextUtils.isDigitsOnly(it) }
                                .forEach { put(it.toInt()) }
                        }
                    }
            }.toString()
        }

    /**
     * Get the CMP SDK non-TCF-compliant vendors string.
     *
     * @return String containing the additional consents string.
     */
    @JvmStatic
    fun getAdditionalConsentsString() =
        if (Log.isEnabled) android.util.Log.i(TAG, "Gathering CMP SDK non-TCF-compliant vendors string.").run {
            // Returns the stored text unparsed, or "" when the key is missing.
            PreferenceManager.getDefaultSharedPreferences(Utils.activity).getString(TcfKey.EXT_GOOGLE_ADDITIONAL_CONSENTS.key, null).orEmpty()
        } else PreferenceManager.getDefaultSharedPreferences(Utils.activity).getString(TcfKey.EXT_GOOGLE_ADDITIONAL_CONSENTS.key, null).orEmpty()

    /**
     * Get the CMP SDK consent record ID.
     *
     * @return String containing the consent record ID.
     */
    @JvmStatic
    fun getRecordUid() =
        if (Log.isEnabled) android.util.Log.i(TAG, "Gathering CMP SDK consent record ID.").run {
            // Returns "" when no record ID is stored.
            PreferenceManager.getDefaultSharedPreferences(Utils.activity).getString(TcfKey.EXT_GOOGLE_RECORD_UID.key, null).orEmpty()
        } else PreferenceManager.getDefaultSharedPreferences(Utils.activity).getString(TcfKey.EXT_GOOGLE_RECORD_UID.key, null).orEmpty()

    /**
     * Copies one TCF key into the JSON only when the preference exists, so the Int.MIN_VALUE and
     * other fallback defaults are not read back for a missing key.
     */
    private fun SharedPreferences.fromPrefToJson(key: TcfKey, to: JSONObject) {
        if (!contains(key.key)) return
        when (key.type) {
            DataType.STRING -> to.putOpt(key.key, getString(key.key, null))
            DataType.BOOLEAN -> to.putOpt(key.key, getBoolean(key.key, false))
            DataType.INT -> to.putOpt(key.key, getInt(key.key, Int.MIN_VALUE))
            DataType.LONG -> to.putOpt(key.key, getLong(key.key, Long.MIN_VALUE))
            DataType.FLOAT -> to.putOpt(key.key, getFloat(key.key, Float.MIN_VALUE))
            // A string set becomes a JSONArray with null elements removed. Set iteration order is
            // not defined, so array order can differ between exports.
            DataType.ARRAY -> to.putOpt(key.key, JSONArray(getStringSet(key.key, null)?.filterNotNull()))
        }
    }

    /**
     * Reads one TCF key from a backup into the editor. An absent or JSON-null field leaves the
     * preference unchanged. A value that cannot be read as the key's type removes the preference
     * instead: "IABTCF_gdprApplies":"yes" deletes that entry, while "1" is coerced by org.json to
     * the int 1.
     */
    private fun JSONObject.fromJsonToPref(key: TcfKey, to: SharedPreferences.Editor) {
        if (has(key.key).not() || isNull(key.key)) return
        when (key.type) {
            // getString turns numbers and booleans into their text, so a value of 5 is stored as
            // the string "5".
            DataType.STRING -> to.putString(key.key, runCatching { getString(key.key) }.getOrNull())
            DataType.BOOLEAN -> runCatching { getBoolean(key.key) }.getOrNull()?.let { to.putBoolean(key.key, it) } ?: to.remove(key.key)
            DataType.INT -> runCatching { getInt(key.key) }.getOrNull()?.let { to.putInt(key.key, it) } ?: to.remove(key.key)
            DataType.LONG -> runCatching { getLong(key.key) }.getOrNull()?.let { to.putLong(key.key, it) } ?: to.remove(key.key)
            // JSON has no float type, so the number is read as a double and narrowed to Float,
            // which can lose precision.
            DataType.FLOAT -> runCatching { getDouble(key.key) }.getOrNull()?.let { to.putFloat(key.key, it.toFloat()) } ?: to.remove(key.key)
            DataType.ARRAY -> {
                // Elements whose getString call fails are dropped and duplicates collapse in the
                // set. An empty result removes the preference instead of storing an empty set.
                val values = runCatching { getJSONArray(key.key)?.let { array -> List(array.length()) { runCatching { array.getString(it) }.getOrNull() } } }.getOrNull().orEmpty().filterNotNull().toSet()
                if (values.isNotEmpty()) to.putStringSet(key.key, values) else to.remove(key.key)
            }
        }
    }

    /**
     * Reads the CMP store by cmpKey and writes into the JSON under storeKey. A missing preference
     * adds nothing.
     */
    private fun SharedPreferences.fromPrefToJson(key: CmpKey, to: JSONObject) {
        if (!contains(key.cmpKey)) return
        when (key) {
            CmpKey.CONSENT_STATUS -> to.putOpt(key.storeKey, getInt(key.cmpKey, Int.MIN_VALUE))
            // The stored text becomes a number: "NOT_REQUIRED" gives 2 and "REQUIRED" gives 1. Any
            // other text is not exported, so a later importBackup leaves that preference as it is.
            CmpKey.OPTIONS_STATUS -> when (getString(key.cmpKey, null)) {
                "NOT_REQUIRED" -> to.putOpt(key.storeKey, 2)
                "REQUIRED" -> to.putOpt(key.storeKey, 1)
                else -> null
            }
            else -> to.putOpt(key.storeKey, JSONArray(getStringSet(key.cmpKey, null)?.filterNotNull()))
        }
    }

    /**
     * Reads the backup by storeKey and writes the store under cmpKey. A missing or JSON-null field
     * leaves the preference untouched, while a consent_status that cannot be read as an int
     * removes it.
     */
    private fun JSONObject.fromJsonToPref(key: CmpKey, to: SharedPreferences.Editor) {
        if (has(key.storeKey).not() || isNull(key.storeKey)) return
        when (key) {
            CmpKey.CONSENT_STATUS -> runCatching { getInt(key.storeKey) }.getOrNull()?.let { to.putInt(key.cmpKey, it) } ?: to.remove(key.cmpKey)
            // Only 1 and 2 are mapped back to text. Any other number, or a non-numeric value,
            // leaves the existing preference unchanged rather than removing it, unlike
            // consent_status.
            CmpKey.OPTIONS_STATUS -> when (runCatching { getInt(key.storeKey) }.getOrNull()) {
                1 -> to.putString(key.cmpKey, "REQUIRED")
                2 -> to.putString(key.cmpKey, "NOT_REQUIRED")
                else -> null
            }
            else -> {
                // Serves both stored_info and stored_keys. Elements whose getString call fails are
                // dropped, and an empty array removes the preference.
                val values = runCatching { getJSONArray(key.storeKey)?.let { array -> List(array.length()) { runCatching { array.getString(it) }.getOrNull() } } }.getOrNull().orEmpty().filterNotNull().toSet()
                if (values.isNotEmpty()) to.putStringSet(key.cmpKey, values) else to.remove(key.cmpKey)
            }
        }
    }
}
