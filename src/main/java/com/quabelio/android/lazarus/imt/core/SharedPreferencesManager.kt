/*
 * Stores the app's settings in Android SharedPreferences through one singleton object. Most
 * accessors read or write one fixed key in the default preferences file, and each getter gives its
 * own fallback when the key is absent. saveBoolean, getBoolean and the erase methods go through
 * getSharedPrefPage instead, which maps a Page either to that default file or to a separate
 * private file named by the page's tag. Most setters use apply, which queues the disk write and
 * returns at once, while eraseAll, erasePage and setElmActive use commit, which writes before
 * returning. Every call takes ApplicationController.instance as the Context.
 */
package com.quabelio.android.lazarus.imt.core

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import com.quabelio.android.lazarus.imt.appopenlist.AppOpenListCtrl
import com.google.gson.Gson

object SharedPreferencesManager {

    private val DEBUG_TAG = "SharedPrefManager"

    /**
     * The app open list mode is stored as the enum ordinal, an Int, not as the constant's name.
     */
    private val SHAREDPREFERENCES_APP_OPEN_LIST_MODE = "SHAREDPREFERENCES_APP_OPEN_LIST_MODE"
    private val SHAREDPREFERENCES_APP_UNINSTALL_LIST_MODE = "SHAREDPREFERENCES_APP_UNINSTALL_LIST_MODE"
    private val SHAREDPREFERENCES_ELM = "SHAREDPREFERENCES_ELM"
    private val SHAREDPREFERENCES_ELM_PROCESSING = "SHAREDPREFERENCES_ELM_PROCESSING"
    private val SHAREDPREFERENCES_ELM_PROCESSING_ASK_TIME = "SHAREDPREFERENCES_ELM_PROCESSING_ASK_TIME"

    /**
     * These three keys hold free-form strings, and their getters fall back to "{}" when nothing
     * has been saved.
     */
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

    /**
     * For APPOPENLIST and APPUNINSTALL, tag is the preferences file name. DEFAULT is routed to the
     * default preferences file, so its tag is never used as a file name.
     */
    enum class Page(val tag: String) {
        DEFAULT("Default"),
        APPOPENLIST("AppOpenList"),
        APPUNINSTALL("AppUninstall")
    }

    /**
     * Clears the default file first and then every Page's file, using commit so all clears finish
     * before returning. The loop also reaches DEFAULT, which maps to the default file cleared just
     * before.
     */
    fun eraseAll() {
        getSharedPrefPage().edit().clear().commit()
        for (page in Page.values()) {
            erasePage(page)
        }
    }

    /**
     * Removes every key in the page's file, not only keys written through saveBoolean, and blocks
     * until the write is done.
     */
    fun erasePage(page: Page) {
        Log.d(DEBUG_TAG, "erasePage: " + page.name)
        getSharedPrefPage(page).edit().clear().commit()
    }

    /**
     * A null page writes to the default file, the same as Page.DEFAULT.
     */
    fun saveBoolean(key: String, value: Boolean, page: Page? = null) {
        val editor: SharedPreferences.Editor = getSharedPrefPage(page).edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    /**
     * The contains check lets callers tell "never saved" apart from a stored false. For an absent
     * key with no default, this returns null; for a stored false, it returns false. The false
     * passed to prefs.getBoolean is never used, because the key is known to exist on that branch.
     */
    fun getBoolean(key: String, default: Boolean? = null, page: Page? = null): Boolean? {
        val prefs = getSharedPrefPage(page)
        if (prefs.contains(key)) {
            return prefs.getBoolean(key, false)
        } else
            return default
    }

    /**
     * A null page or Page.DEFAULT gives the default preferences. Any other page opens a private
     * file named by its tag, so APPOPENLIST opens "AppOpenList".
     */
    private fun getSharedPrefPage(page: Page? = null): SharedPreferences {
        return if (page == null || page == Page.DEFAULT) {
            PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance)
        } else {
            ApplicationController.instance.getSharedPreferences(page.tag, Context.MODE_PRIVATE)
        }
    }

    // GET / SET
    fun getAppOpenListMode(): AppOpenListCtrl.Mode {
        // The stored Int indexes Mode.values(), and an absent key gives INACTIVE. Because of this,
        // reordering Mode's constants changes the meaning of values already saved. A stored index
        // outside the array throws rather than falling back.
        return AppOpenListCtrl.Mode.values()[PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getInt(SHAREDPREFERENCES_APP_OPEN_LIST_MODE, AppOpenListCtrl.Mode.INACTIVE.ordinal)]
    }

    /**
     * Only the ordinal is persisted. Gson is used here only to build the log text.
     */
    fun setAppOpenListMode(value: AppOpenListCtrl.Mode) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setAppOpenListMode... " + Gson().toJson(value))
        editor.putInt(SHAREDPREFERENCES_APP_OPEN_LIST_MODE, value.ordinal)
        editor.apply()
    }

    /**
     * Gives false when the key has never been written.
     */
    fun getAppUninstallListEnabled(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getBoolean(SHAREDPREFERENCES_APP_UNINSTALL_LIST_MODE, false)
    }

    fun setAppUninstallListEnabled(value: Boolean) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setAppUninstallListMode... " + Gson().toJson(value))
        editor.putBoolean(SHAREDPREFERENCES_APP_UNINSTALL_LIST_MODE, value)
        editor.apply()
    }

    fun isElmActive(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getBoolean(SHAREDPREFERENCES_ELM, false)
    }

    /**
     * Uses commit rather than apply, so the flag is on disk before this method returns, unlike the
     * other setters.
     */
    fun setElmActive(value: Boolean) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setElm... " + Gson().toJson(value))
        editor.putBoolean(SHAREDPREFERENCES_ELM, value)
        editor.commit()
    }

    /**
     * Gives false when the key has never been written.
     */
    fun isElmAsking(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getBoolean(SHAREDPREFERENCES_ELM_PROCESSING, false)
    }

    fun setElmAsking(value: Boolean) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setElmProcessing... " + value)
        editor.putBoolean(SHAREDPREFERENCES_ELM_PROCESSING, value)
        editor.apply()
    }

    fun getTunnelHideApps(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getBoolean(SHAREDPREFERENCES_TUNNEL_HIDE_APPS, false)
    }

    fun setTunnelHideApps(value: Boolean) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setTunnelHideApps... " + value)
        editor.putBoolean(SHAREDPREFERENCES_TUNNEL_HIDE_APPS, value)
        editor.apply()
    }

    fun getLastIsWhiteList(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getBoolean(SHAREDPREFERENCES_LAST_IS_WHITE_LIST, false)
    }

    fun setLastIsWhiteList(value: Boolean) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        editor.putBoolean(SHAREDPREFERENCES_LAST_IS_WHITE_LIST, value)
        editor.apply()
    }

    fun getLastIsBlackList(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getBoolean(SHAREDPREFERENCES_LAST_IS_BLACK_LIST, false)
    }

    fun setLastIsBlackList(value: Boolean) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        editor.putBoolean(SHAREDPREFERENCES_LAST_IS_BLACK_LIST, value)
        editor.apply()
    }

    /**
     * Gives 0 when no ask time has been stored.
     */
    fun getElmAskTime(): Long {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getLong(SHAREDPREFERENCES_ELM_PROCESSING_ASK_TIME, 0)
    }

    fun setElmAskTime(value: Long) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setElmProcessingAskTime... " + value)
        editor.putLong(SHAREDPREFERENCES_ELM_PROCESSING_ASK_TIME, value)
        editor.apply()
    }

    /**
     * Gives "{}" when the key is absent. Passing null to setWhiteList removes the key, so a later
     * read also gives "{}".
     */
    fun getWhiteList(): String? {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getString(SHAREDPREFERENCES_WHITE_LIST, "{}")
    }

    /**
     * The whole string value, which may be long, is written to the debug log.
     */
    fun setWhiteList(value: String?) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setWhiteList... " + value)
        editor.putString(SHAREDPREFERENCES_WHITE_LIST, value)
        editor.apply()
    }

    /**
     * Falls back to "{}" in the same way as getWhiteList.
     */
    fun getBlackList(): String? {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getString(SHAREDPREFERENCES_BLACK_LIST, "{}")
    }

    fun setBlackList(value: String?) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setBlackList... " + value)
        editor.putString(SHAREDPREFERENCES_BLACK_LIST, value)
        editor.apply()
    }

    /**
     * Reads the string stored by setUninstallDisabledList, or "{}" when absent.
     */
    fun getUninstallDisabledList(): String? {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getString(SHAREDPREFERENCES_UNINSTALL_LIST, "{}")
    }

    /**
     * The key name is SHAREDPREFERENCES_UNINSTALL_LIST, which differs from the uninstall mode key
     * used by setAppUninstallListEnabled.
     */
    fun setUninstallDisabledList(value: String?) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setUninstallList... " + value)
        editor.putString(SHAREDPREFERENCES_UNINSTALL_LIST, value)
        editor.apply()
    }

    /**
     * Gives 15 when no scan period has been saved.
     */
    fun getScanPeriod(): Long {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getLong(SHAREDPREFERENCES_TUNNELCHECK_SCAN_PERIOD, 15)
    }

    fun setScanPeriod(value: Long) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setScanPeriod... " + Gson().toJson(value))
        editor.putLong(SHAREDPREFERENCES_TUNNELCHECK_SCAN_PERIOD, value)
        editor.apply()
    }

    /**
     * Gives 2 when nothing has been saved.
     */
    fun getAllowedInvalids(): Int {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getInt(SHAREDPREFERENCES_TUNNELCHECK_ALLOWED_INVALIDS, 2)
    }

    fun setAllowedInvalids(value: Int) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setAllowedInvalids... " + Gson().toJson(value))
        editor.putInt(SHAREDPREFERENCES_TUNNELCHECK_ALLOWED_INVALIDS, value)
        editor.apply()
    }

    /**
     * Gives 3 when nothing has been saved.
     */
    fun getNumberOfChecks(): Int {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getInt(SHAREDPREFERENCES_TUNNELCHECK_NUMBER_OF_CHECKS, 3)
    }

    fun setNumberOfChecks(value: Int) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setNumberOfChecks... " + Gson().toJson(value))
        editor.putInt(SHAREDPREFERENCES_TUNNELCHECK_NUMBER_OF_CHECKS, value)
        editor.apply()
    }

    /**
     * Gives 30 when nothing has been saved.
     */
    fun getNextControl(): Long {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getLong(SHAREDPREFERENCES_NEXT_CONTROL, 30L)
    }

    fun setNextControl(value: Long) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setNextControl... " + Gson().toJson(value))
        editor.putLong(SHAREDPREFERENCES_NEXT_CONTROL, value)
        editor.apply()
    }

    /**
     * Gives 60 when nothing has been saved.
     */
    fun getNextScreenshot(): Long {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).getLong(SHAREDPREFERENCES_NEXT_SCREENSHOT, 60L)
    }

    /**
     * Writes SHAREDPREFERENCES_NEXT_SCREENSHOT, the key that getNextScreenshot reads.
     */
    fun setNextScreenshot(value: Long) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ApplicationController.instance).edit()
        Log.d(DEBUG_TAG, "setNextControl... " + Gson().toJson(value))
        editor.putLong(SHAREDPREFERENCES_NEXT_SCREENSHOT, value)
        editor.apply()
    }
}
