package com.garvato.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Moves the page's saved data from the legacy package to this one. The legacy-bridge build
 * exports it into a private file that its MigrationProvider serves at /data; this build reads it
 * from the installed package whose MigrationProvider is signed like this app.
 */
final class AppDataMigration {
    private static final String TAG = "GarvatoMigration";

    private AppDataMigration() {}

    static File internalMigrationFile(Context context) {
        return new File(new File(context.getFilesDir(), "migration"), "legacy_data.json");
    }

    /** Writes to a temporary file and renames it, so the provider never serves half a file. */
    static boolean exportLegacyData(Context context, String json) {
        File file = internalMigrationFile(context);
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        try {
            if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) return false;
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write((json == null ? "{}" : json).getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
            return temp.renameTo(file);
        } catch (Exception exception) {
            Log.w(TAG, "export failed", exception);
            temp.delete();
            return false;
        }
    }

    /** The legacy package's JSON, or null when no package signed like this one serves it. */
    static String importLegacyData(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS);
        for (PackageInfo info : packages) {
            if (info.providers == null || context.getPackageName().equals(info.packageName)) continue;
            if (packageManager.checkSignatures(context.getPackageName(), info.packageName)
                    != PackageManager.SIGNATURE_MATCH) continue;
            for (ProviderInfo provider : info.providers) {
                if (provider.name == null || !provider.name.endsWith(".MigrationProvider")) continue;
                String json = read(context, Uri.parse("content://" + provider.authority.split(";")[0] + "/data"));
                if (json != null) return json;
            }
        }
        return null;
    }

    private static String read(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) out.write(buffer, 0, count);
            return out.toString("UTF-8");
        } catch (Exception exception) {
            Log.w(TAG, "legacy provider refused " + uri, exception);
            return null;
        }
    }
}
