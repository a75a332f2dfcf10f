package com.lanvedex.play.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.lanvedex.play.MainActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Small app-wide helpers, reached through the process-wide instance.
 */
public class Util {

    public static Util instance = null;

    public static Util getInstance() {
        if (instance == null) {
            instance = new Util();
        }
        return instance;
    }

    public boolean isGPServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Starts MainActivity as a fresh task, which clears the old one. When the caller passed an
     * Activity it is finished too. The process then ends, so the new one reads settings and
     * folders afresh (a restore replaces the settings files under the loaded ones).
     */
    public void restartApp(Context context) {
        if (context == null)
            return;
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Without a view to anchor the snackbar, the text is shown as a toast.
     */
    public void showFastSnackBar(String text, View view, Context context) {
        if (view != null) {
            Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_SHORT);
            if (MainActivity.colors != null)
                snackbar.getView().setBackgroundColor(MainActivity.colors[0]); // snackbar background
            snackbar.show();
        } else if (context != null) {
            toast(context, text);
        }
    }

    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null)
                for (File child : children)
                    deleteRecursive(child);
        }
        //noinspection ResultOfMethodCallIgnored
        fileOrDirectory.delete();
    }

    public void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * The names of the sub-folders of path, sorted, without a trailing "/". The first entry is
     * always "..", which the folder chooser uses to go up.
     */
    public ArrayList<String> dirList(String path) {
        ArrayList<String> dirs = new ArrayList<>();
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory())
                    dirs.add(file.getName());
            }
        }
        Collections.sort(dirs, String.CASE_INSENSITIVE_ORDER);
        dirs.add(0, "..");
        return dirs;
    }

    /**
     * One column per 150 dp of screen width, at least 2 and at most 6.
     */
    public int getGridColumnSizeFromWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = (int) (dm.widthPixels / activity.getResources().getDisplayMetrics().density / 150);
        if (width < 2)
            width = 2;
        else if (width > 6)
            width = 6;
        return width;
    }
}
