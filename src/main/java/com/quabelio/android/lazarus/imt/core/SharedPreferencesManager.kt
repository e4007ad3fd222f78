package com.quabelio.android.lazarus.imt.core

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import com.quabelio.android.lazarus.imt.appopenlist.AppOpenListCtrl
import com.google.gson.Gson

object SharedPreferencesManager {

    private val DEBUG_TAG = "SharedPrefManager"

    private val SHAREDPREFERENCES_APP_OPEN_LIST_MODE = "SHAREDPREFERENCES_APP_OPEN_LIST_MODE"
    private val SHAREDPREFERENCES_APP_UNINSTALL_LIST_MODE = "SHAREDPREFERENCES_APP_UNINSTALL_LIST_MODE"
    private val SHAREDPREFERENCES_ELM = "SHAREDPREFERENCES_ELM"
    private val SHAREDPREFERENCES_ELM_PROCESSING = "SHAREDPREFERENCES_ELM_PROCESSING"
    private val SHAREDPREFERENCES_ELM_PROCESSING_ASK_TIME = "SHAREDPREFERENCES_ELM_PROCESSING_ASK_TIME"

    private val SHAREDPREFERENCES_WHITE_LIST = "SHAREDPREFERENCES_WHITE_LIST"
    private val SHAREDPREFERENCES_BLACK_LIST = "SHAREDPREFERENCES_BLACK_LIST"
    private val SHAREDPREFERENCES_UNINSTALL_LIST = "SHAREDPREFERENCES_UNINSTALL_LIST"

    private val SHAREDPREFERENCES_LAST_IS_WHITE_LIST = "SHAREDPREFERENCES_LAST_IS_WHITE_LIST"
    private val SHAREDPREFERENCES_LAST_IS_BLACK_LIST = "SHAREDPREFERENCES_LAST_IS_BLACK_LIST"

    // TUNNEL CHECK
    private val SHAREDPREFERENCES_TUNNELCHECK_SCAN_PERIOD = "SHAREDPREFERENCES_TUNNELCHECK_SCAN_PERIOD"
    private val SHAREDPREFERENCES_TUNNELCHECK_ALLOWED_INVALIDS = "SHAREDPREFERENCES_TUNNELCHECK_ALLOWED_INVALIDS"
    private val SHAREDPREFERENCES_TUNNELCHECK_NUMBER_OF_CHECKS = "SHAREDPREFERENCES_TUNNELCHECK_NUMBER_OF_CHECKS"

    private val SHAREDPREFERENCES_NEXT_CONTROL = "SHAREDPREFERENCES_NEXT_CONTROL"
    private val SHAREDPREFERENCES_NEXT_SCREENSHOT = "SHAREDPREFERENCES_NEXT_SCREENSHOT"

    private val SHAREDPREFERENCES_TUNNEL_HIDE_APPS = "SHAREDPREFERENCES_TUNNEL_HIDE_APPS"

    enum class Page(val tag: String) {
        DEFAULT("Default"),
        APPOPENLIST("AppOpenList"),
        APPUNINSTALL("AppUninstall")
    }

    fun eraseAll() {
        // Clears the default store first, then every page; DEFAULT maps to the same default store,
        // so the loop clears it a second time, which is harmless.
        getSharedPrefPage().edit().clear().commit()
        for (page in Page.values()) {
            erasePage(page)
        }
    }

    fun erasePage(page: Page) {
        Log.d(DEBUG_TAG, "erasePage: " + page.name)
        // commit() writes synchronously, so the page is empty on disk before this returns, unlike
        // the apply() calls elsewhere.
        getSharedPrefPage(page).edit().clear().commit()
    }

    fun saveBoolean(key: String, value: Boolean, page: Page? = null) {
        val f: SharedPreferences.Editor = getSharedPrefPage(page).edit()
        f.putBoolean(key, value)
        f.apply()
    }

    /**
     * Returns null rather than false when the key is absent and no default is given, so callers
     * can tell "never set" from "set to false".
     */
    fun getBoolean(key: String, default: Boolean? = null, page: Page? = null): Boolean? {
        val p = getSharedPrefPage(page)
        if (p.contains(key)) {
            // The false fallback is never used because contains() was checked first; a missing key
            // returns the caller's default instead, which may be null.
            return p.getBoolean(key, false)
        } else
            return default
    }

    /**
     * A null page and Page.DEFAULT both resolve to the app's default preferences, so keys written
     * through the dedicated getters and through saveBoolean with no page share one namespace.
     */
    private fun getSharedPrefPage(page: Page? = null): SharedPreferences {
        return if (page == null || page == Page.DEFAULT) {
            PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance)
        } else {
            // Each non-default page is a separate private file named by its tag, so renaming a tag
            // orphans the data already saved under the old name.
            ApplicationController.instance.getSharedPreferences(page.tag, Context.MODE_PRIVATE)
        }
    }

    // GET / SET
    fun getAppOpenListMode(): AppOpenListCtrl.Mode {
        // The mode is stored by ordinal, so reordering or removing AppOpenListCtrl.Mode constants
        // changes what saved values mean; a stored ordinal past the end of values() throws
        // ArrayIndexOutOfBoundsException here.
        return AppOpenListCtrl.Mode.values()[PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getInt(SHAREDPREFERENCES_APP_OPEN_LIST_MODE, AppOpenListCtrl.Mode.INACTIVE.ordinal)]
    }

    fun setAppOpenListMode(value: AppOpenListCtrl.Mode) {
        val f = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        // Gson is used only to render the value for the log line; the stored form is the ordinal.
        Log.d(DEBUG_TAG, "setAppOpenListMode... " + Gson().toJson(value))
        // Written as an Int ordinal to match the read in getAppOpenListMode; a Boolean or String
        // here would make getInt throw ClassCastException.
        f.putInt(SHAREDPREFERENCES_APP_OPEN_LIST_MODE, value.ordinal)
        f.apply()
    }

    fun getAppUninstallListEnabled(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getBoolean(SHAREDPREFERENCES_APP_UNINSTALL_LIST_MODE, false)
    }

    fun setAppUninstallListEnabled(value: Boolean) {
        val f = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setAppUninstallListMode... " + Gson().toJson(value))
        f.putBoolean(SHAREDPREFERENCES_APP_UNINSTALL_LIST_MODE, value)
        f.apply()
    }

    fun isElmActive(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getBoolean(SHAREDPREFERENCES_ELM, false)
    }

    fun setElmActive(value: Boolean) {
        val f = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setElm... " + Gson().toJson(value))
        f.putBoolean(SHAREDPREFERENCES_ELM, value)
        // This setter uses commit() instead of apply(), so the flag is on disk before the call
        // returns; switching to apply() would let a process kill right after lose the change.
        f.commit()
    }

    fun isElmAsking(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getBoolean(SHAREDPREFERENCES_ELM_PROCESSING, false)
    }

    fun setElmAsking(value: Boolean) {
        val f = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setElmProcessing... " + value)
        f.putBoolean(SHAREDPREFERENCES_ELM_PROCESSING, value)
        f.apply()
    }

    fun getTunnelHideApps(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getBoolean(SHAREDPREFERENCES_TUNNEL_HIDE_APPS, false)
    }

    fun setTunnelHideApps(value: Boolean) {
        val f = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setTunnelHideApps... " + value)
        f.putBoolean(SHAREDPREFERENCES_TUNNEL_HIDE_APPS, value)
        f.apply()
    }

    fun getLastIsWhiteList(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getBoolean(SHAREDPREFERENCES_LAST_IS_WHITE_LIST, false)
    }

    fun setLastIsWhiteList(value: Boolean) {
        val f = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        f.putBoolean(SHAREDPREFERENCES_LAST_IS_WHITE_LIST, value)
        f.apply()
    }

    fun getLastIsBlackList(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getBoolean(SHAREDPREFERENCES_LAST_IS_BLACK_LIST, false)
    }

    fun setLastIsBlackList(value: Boolean) {
        val f = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        f.putBoolean(SHAREDPREFERENCES_LAST_IS_BLACK_LIST, value)
        f.apply()
    }

    fun getElmAskTime(): Long {
        // 0 means no ask time has been recorded.
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getLong(SHAREDPREFERENCES_ELM_PROCESSING_ASK_TIME, 0)
    }

    fun setElmAskTime(value: Long) {
        val f = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setElmProcessingAskTime... " + value)
        f.putLong(SHAREDPREFERENCES_ELM_PROCESSING_ASK_TIME, value)
        f.apply()
    }

    fun getWhiteList(): String? {
        // When nothing is stored the result is the text "{}", so callers parsing it as JSON get an
        // empty object rather than null; it can still be null if null was saved.
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getString(SHAREDPREFERENCES_WHITE_LIST, "{}")
    }

    fun setWhiteList(value: String?) {
        val f = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setWhiteList... " + value)
        // Passing null removes the key, so the next read falls back to "{}".
        f.putString(SHAREDPREFERENCES_WHITE_LIST, value)
        f.apply()
    }

    fun getBlackList(): String? {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getString(SHAREDPREFERENCES_BLACK_LIST, "{}")
    }

    fun setBlackList(value: String?) {
        val f = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setBlackList... " + value)
        f.putString(SHAREDPREFERENCES_BLACK_LIST, value)
        f.apply()
    }

    fun getUninstallDisabledList(): String? {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getString(SHAREDPREFERENCES_UNINSTALL_LIST, "{}")
    }

    fun setUninstallDisabledList(value: String?) {
        val f = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setUninstallList... " + value)
        f.putString(SHAREDPREFERENCES_UNINSTALL_LIST, value)
        f.apply()
    }

    fun getScanPeriod(): Long {
        // With no stored value this returns 15; the unit is not fixed here and depends on the
        // caller.
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getLong(SHAREDPREFERENCES_TUNNELCHECK_SCAN_PERIOD, 15)
    }

    fun setScanPeriod(value: Long) {
        val f = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setScanPeriod... " + Gson().toJson(value))
        f.putLong(SHAREDPREFERENCES_TUNNELCHECK_SCAN_PERIOD, value)
        f.apply()
    }

    fun getAllowedInvalids(): Int {
        // Defaults to 2 allowed invalids out of getNumberOfChecks(), which defaults to 3; nothing
        // here checks that allowed stays below the number of checks.
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getInt(SHAREDPREFERENCES_TUNNELCHECK_ALLOWED_INVALIDS, 2)
    }

    fun setAllowedInvalids(value: Int) {
        val f = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setAllowedInvalids... " + Gson().toJson(value))
        f.putInt(SHAREDPREFERENCES_TUNNELCHECK_ALLOWED_INVALIDS, value)
        f.apply()
    }

    fun getNumberOfChecks(): Int {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getInt(SHAREDPREFERENCES_TUNNELCHECK_NUMBER_OF_CHECKS, 3)
    }

    fun setNumberOfChecks(value: Int) {
        val f = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setNumberOfChecks... " + Gson().toJson(value))
        f.putInt(SHAREDPREFERENCES_TUNNELCHECK_NUMBER_OF_CHECKS, value)
        f.apply()
    }

    fun getNextControl(): Long {
        // Falls back to 30 when unset; getNextScreenshot falls back to 60 under its own key.
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getLong(SHAREDPREFERENCES_NEXT_CONTROL, 30L)
    }

    fun setNextControl(value: Long) {
        val f = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setNextControl... " + Gson().toJson(value))
        f.putLong(SHAREDPREFERENCES_NEXT_CONTROL, value)
        f.apply()
    }

    fun getNextScreenshot(): Long {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getLong(SHAREDPREFERENCES_NEXT_SCREENSHOT, 60L)
    }

    fun setNextScreenshot(value: Long) {
        val f = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        // The log text names setNextControl, but the value is written under the screenshot key.
        Log.d(DEBUG_TAG, "setNextControl... " + Gson().toJson(value))
        f.putLong(SHAREDPREFERENCES_NEXT_SCREENSHOT, value)
        f.apply()
    }
}
