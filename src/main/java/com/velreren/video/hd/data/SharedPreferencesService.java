/*
 * Reads and writes app settings, download limits and the signed-in user's details through three
 * private SharedPreferences files: qy_settings, qiyi_download_limit and qiyi_user. Each accessor
 * fetches its file from the stored Context on every call and saves with commit, which writes to
 * disk before returning. Getters fall back to fixed defaults when a key has never been written.
 */
package com.velreren.video.hd.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.velreren.video.hd.meta.User;

public class SharedPreferencesService {
    /**
     * Only getSharedPreferences is called on it, always with MODE_PRIVATE.
     */
    private Context context;
    private static final String QIYI_SETTINGS = "qy_settings";
    private static final String QIYI_DOWNLOAD_LIMIT = "qiyi_download_limit";
    private static final String QIYI_USER="qiyi_user";

    public SharedPreferencesService(Context context) {
        this.context = context;
    }

    /**
     * Writes a "user" marker set to true beside the account fields. getUser relies on that marker,
     * not on the fields, to decide whether a user is stored. A null user fails with
     * NullPointerException at the first getter call.
     */
    public void setUser(User user) {
        SharedPreferences sp = context.getSharedPreferences(QIYI_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("user",true);
        editor.putString("account",user.getAcount());
        editor.putBoolean("activation",user.isActivation());
        editor.putString("auth",user.getAuth());
        editor.putBoolean("vip",user.isVip());
        editor.putString("deadline",user.getDeadLine());
        editor.commit();
    }

    public User getUser() {
    	User user=null;
        SharedPreferences sp = context.getSharedPreferences(QIYI_USER, Context.MODE_PRIVATE);
        // Without the marker, as on first run or after logoutUser, the method returns null instead
        // of a User built from defaults.
        Boolean isUser=sp.getBoolean("user",false);
        if(isUser){
        	String account=sp.getString("account", null);
        	boolean activation=sp.getBoolean("activation",false);
        	String auth=sp.getString("auth", null);
        	boolean vip=sp.getBoolean("vip",false);
        	String deadLine=sp.getString("deadline", null);
        	user=new User(account, activation, auth, vip, deadLine);
        }
        return user;
    }
    
    public void logoutUser(){
        SharedPreferences sp = context.getSharedPreferences(QIYI_USER, Context.MODE_PRIVATE);
        // Clearing the whole qiyi_user file removes the marker too, so the next getUser returns
        // null.
        sp.edit().clear().commit();
    }
    
    public boolean isPlaySkipTip() {
        SharedPreferences sp = context.getSharedPreferences(QIYI_SETTINGS, Context.MODE_PRIVATE);
        // Reads true until false has been saved.
        boolean skipTip = sp.getBoolean("skiptip", true);
        return skipTip;
    }

    public void setPlaySkipTip(boolean skipTip) {
        SharedPreferences sp = context.getSharedPreferences(QIYI_SETTINGS, Context.MODE_PRIVATE);
        sp.edit().putBoolean("skiptip", skipTip).commit();
    }

    public void setDownloadPermitTip(boolean permit) {
        SharedPreferences pref = context.getSharedPreferences(QIYI_SETTINGS, Context.MODE_PRIVATE);
        pref.edit().putBoolean("download_net_permit", permit).commit();
    }

    public boolean isDownloadPermitTip() {
        SharedPreferences pref = context.getSharedPreferences(QIYI_SETTINGS, Context.MODE_PRIVATE);
        // Reads false until a value has been saved.
        boolean permit = pref.getBoolean("download_net_permit", false);
        return permit;
    }

    public void setPlaySkip(boolean skip) {
        SharedPreferences sp = context.getSharedPreferences(QIYI_SETTINGS, Context.MODE_PRIVATE);
        // Also records skip_operate as true. This lets isPlaySkipOperate tell an explicit choice
        // of false from the default false that isPlaySkip returns when nothing was saved.
        sp.edit().putBoolean("skip", skip).putBoolean("skip_operate", true)
                .commit();
    }

    public boolean isPlaySkip() {
        SharedPreferences sp = context.getSharedPreferences(QIYI_SETTINGS, Context.MODE_PRIVATE);
        boolean skip = sp.getBoolean("skip", false);
        return skip;
    }

    public boolean isPlaySkipOperate() {
        SharedPreferences sp = context.getSharedPreferences(QIYI_SETTINGS, Context.MODE_PRIVATE);
        boolean skip = sp.getBoolean("skip_operate", false);
        return skip;
    }

    public int getPlayNetTip() {
        SharedPreferences pref = context.getSharedPreferences(QIYI_SETTINGS, Context.MODE_PRIVATE);
        // Returns 1 when nothing has been saved.
        int netPlayTip = pref.getInt("net_play_tip", 1);
        return netPlayTip;
    }

    public void setPlayNetTip(int playType) {
        SharedPreferences pref = context.getSharedPreferences(QIYI_SETTINGS, Context.MODE_PRIVATE);
        pref.edit().putInt("net_play_tip", playType).commit();
    }

    public boolean isHistoryRecordTip() {
        SharedPreferences pref = context.getSharedPreferences(QIYI_SETTINGS, Context.MODE_PRIVATE);
        // Reads true until false has been saved.
        boolean tip = pref.getBoolean("history_record_tip", true);
        return tip;
    }

    public void setHistoryRecordTip(boolean tip) {
        SharedPreferences sp = context.getSharedPreferences(QIYI_SETTINGS, Context.MODE_PRIVATE);
        sp.edit().putBoolean("history_record_tip", tip).commit();
    }

    public boolean isCreateShortCutTip() {
        SharedPreferences pref = context.getSharedPreferences(QIYI_SETTINGS, Context.MODE_PRIVATE);
        // Reads true until false has been saved.
        boolean createShortCutTip = pref.getBoolean("create_shortcut_tip", true);
        return createShortCutTip;
    }

    public void setCreateShortCutTip(boolean createShortCutTip) {
        SharedPreferences pref = context.getSharedPreferences(QIYI_SETTINGS, Context.MODE_PRIVATE);
        pref.edit().putBoolean("create_shortcut_tip", createShortCutTip).commit();
    }

    public String getDate() {
        SharedPreferences pref = context.getSharedPreferences(QIYI_DOWNLOAD_LIMIT, Context.MODE_PRIVATE);
        // Returns an empty string when no date has been saved; setDate stores the value as given,
        // with no format check.
        return pref.getString("date", "");
    }

    public void setDate(String date) {
        SharedPreferences pref = context.getSharedPreferences(QIYI_DOWNLOAD_LIMIT, Context.MODE_PRIVATE);
        pref.edit().putString("date", date).commit();
    }

    public int getDownloadDefaultLimit() {
        SharedPreferences pref = context.getSharedPreferences(QIYI_DOWNLOAD_LIMIT, Context.MODE_PRIVATE);
        // All three limits read 0 until set; for example, getDownloadVipLimit() returns 0 on a
        // fresh install.
        return pref.getInt("default_limit", 0);
    }

    public void setDownloadDefaultLimit(int defaultLimit) {
        SharedPreferences pref = context.getSharedPreferences(QIYI_DOWNLOAD_LIMIT, Context.MODE_PRIVATE);
        pref.edit().putInt("default_limit", defaultLimit).commit();
    }

    public int getDownloadUserLimit() {
        SharedPreferences pref = context.getSharedPreferences(QIYI_DOWNLOAD_LIMIT, Context.MODE_PRIVATE);
        return pref.getInt("user_limit", 0);
    }

    public void setDownloadUserLimit(int userLimit) {
        SharedPreferences pref = context.getSharedPreferences(QIYI_DOWNLOAD_LIMIT, Context.MODE_PRIVATE);
        pref.edit().putInt("user_limit", userLimit).commit();
    }

    public int getDownloadVipLimit() {
        SharedPreferences sp = context.getSharedPreferences(QIYI_DOWNLOAD_LIMIT, Context.MODE_PRIVATE);
        return sp.getInt("vip_limit", 0);
    }

    public void setDownloadVipLimit(int vipLimit) {
        SharedPreferences pref = context.getSharedPreferences(QIYI_DOWNLOAD_LIMIT, Context.MODE_PRIVATE);
        pref.edit().putInt("vip_limit", vipLimit).commit();

    }
}
