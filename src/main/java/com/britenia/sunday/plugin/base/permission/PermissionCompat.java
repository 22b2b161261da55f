/*
 * Requests Android runtime permissions for an activity and reports the outcome through a callback.
 * requestPermissions marks each permission as asked in a private SharedPreferences file and asks
 * the system only for those not yet granted. When none are missing, it calls the granted callback
 * at once. The activity must forward its onRequestPermissionsResult here; results are acted on
 * only after a system request was made and when the code matches. needShowSettingGrantPage uses
 * the stored record to tell a first request from a later one that the system no longer prompts
 * for.
 */
package com.britenia.sunday.plugin.base.permission;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.britenia.sunday.plugin.base.Collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class PermissionCompat {

    private final Activity activity;
    private final OnRequestPermissionsResultCallback callback;
    private int requestCode;
    /**
     * The most recent request, used when a result carries no permissions.
     */
    private String[] permissions;

    /**
     * Set only after a system request is made and never cleared, so later results with the same
     * code are still handled.
     */
    private AtomicBoolean requested = new AtomicBoolean(false);

    public PermissionCompat(Activity activity, OnRequestPermissionsResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
        // A random code in the range 0 to 65535 lets onRequestPermissionsResult ignore results
        // that belong to other requests on the same activity.
        this.requestCode = new Random().nextInt(65536);
    }

    /**
     * True when the permission has no stored true entry, meaning requestPermissions was never
     * called with it in this app's data.
     */
    private static boolean isFirstRequestPermission(Activity activity, String permission) {

        SharedPreferences preferences = activity.getSharedPreferences("PermissionCompat", Context.MODE_PRIVATE);
        return !preferences.getBoolean(permission, false);
    }

    /**
     * commit() writes synchronously, so a needShowSettingGrantPage call right afterwards already
     * sees the record.
     */
    private static void updateRequestPermissionRecord(Activity activity, String permission) {
        SharedPreferences preferences = activity.getSharedPreferences("PermissionCompat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(permission, true);
        editor.commit();
    }

    /**
     * Example: asking for A and B while A is already granted sends only B to the system; if both
     * are granted, onRequestPermissionsGranted runs immediately and no system request is made.
     */
    public void requestPermissions(String... permissions) {
        this.permissions = permissions;
        int length = permissions.length;

        List<String> needRequestPermissions = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            String permission = permissions[i];
            // The record is written before the grant check, so already granted permissions are
            // marked as asked too.
            updateRequestPermissionRecord(activity, permission);
            int grantResult = ContextCompat.checkSelfPermission(activity, permission);
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissions.add(permission);
            }
        }
        if (Collections.isEmpty(needRequestPermissions)) {
            callback.onRequestPermissionsGranted();
            return;
        }
        String[] pms = needRequestPermissions.toArray(new String[needRequestPermissions.size()]);
        ActivityCompat.requestPermissions(activity, pms, requestCode);
        requested.set(true);

    }

    /**
     * Must be called from the activity's own onRequestPermissionsResult.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (!requested.get()) {
            return;
        }
        if (requestCode != this.requestCode) {
            return;
        }

        // Grant state is read again from the system for the permissions in the result (or the
        // requested ones when the result is empty), rather than taken from grantResults.
        List<String> deniedPermissions = getDeniedPermissions(activity, permissions.length == 0 ? this.permissions : permissions);
        if (Collections.isEmpty(deniedPermissions)) {
            int[] results = new int[this.permissions.length];
            for (int i = 0; i < this.permissions.length; i++) {
                results[i] = PackageManager.PERMISSION_GRANTED;
            }
            callback.onRequestPermissionsGranted();
        } else {
            String[] pms = deniedPermissions.toArray(new String[deniedPermissions.size()]);
            callback.onRequestPermissionsDenied(pms);
        }
    }

    /**
     * 判断是否需要弹出跳转授权页面授权提示框
     */
    public boolean needShowSettingGrantPage(String permission) {
        //首次来源用户直接返回false
        if (isFirstRequestPermission(activity, permission)) {
            return false;
        }
        // True only when the permission was asked before, is still denied, and the system says no
        // rationale should be shown, as after the user has chosen not to be asked again.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
            // 没有权限
            return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        } else {
            // 有权限
            return false;
        }
    }

    /**
     * Returns an empty list for a null context or no permissions, which callers treat as all
     * granted.
     */
    private static List<String> getDeniedPermissions(Context context, String... permissions) {
        List<String> deniedList = new ArrayList<>();
        if (context == null || permissions == null || permissions.length == 0)
            return deniedList;
        for (String permission : permissions) {
            int grantResult = ContextCompat.checkSelfPermission(context, permission);
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permission);
            }
        }
        return deniedList;
    }

    /**
     * The denied call receives only the permissions that were still not granted after the
     * re-check.
     */
    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsGranted();

        void onRequestPermissionsDenied(String[] permissions);
    }

}
