/*
 * Keeps one Profile in a process-wide singleton, loading it eagerly from JSON in private
 * preferences when the class loads and writing it back synchronously on each set and on onDestroy.
 */
package com.quabelio.android.lazarus.imt.profiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quabelio.android.lazarus.imt.core.ApplicationController;
import com.google.gson.Gson;

public class ProfileManager {

    private static final String DEBUG_TAG = ProfileManager.class.getSimpleName();
    private static final ProfileManager ourInstance = new ProfileManager();
    private Profile profile;

    public static ProfileManager getInstance() {
        return ourInstance;
    }

    /**
     * When no profile entry is stored, the default makes oldVal empty and profile stays null.
     */
    private ProfileManager() {
        String oldVal = ApplicationController.Companion.getInstance().getSharedPreferences(
                DEBUG_TAG, Context.MODE_PRIVATE).getString("profile", "");
        Log.d(DEBUG_TAG, "saved: " + !oldVal.isEmpty());
        if (!oldVal.isEmpty()) {
            profile = new Gson().fromJson(oldVal, Profile.class);
        }
    }

    public Profile getProfile() {
        return profile;
    }

    public Profile setProfile(Profile profile) {
        this.profile = profile;
        return save();
    }

    /**
     * Gson writes a null profile as the JSON text null, which reads back as null; commit blocks
     * until written, so a main-thread caller waits on storage.
     */
    Profile save() {
        SharedPreferences.Editor editor = ApplicationController.Companion.getInstance().getSharedPreferences(
                DEBUG_TAG, Context.MODE_PRIVATE).edit();
        editor.putString("profile", new Gson().toJson(profile));
        Log.d(DEBUG_TAG, "save: " + (profile == null ? null : profile.getKey()));
        editor.commit();
        return profile;
    }

    public void onDestroy() {
        save();
    }
}
