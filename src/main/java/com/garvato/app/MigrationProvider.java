/*
 * Serves one migration file for reading to apps that share this app's signing certificate. Only
 * openFile returns data: it checks that the request is read-only and for the path "/data", then
 * checks the caller's signature, then looks up the file and returns a read-only descriptor. query
 * returns no cursor and every write method throws, so no other route exposes data. The provider
 * keeps no state of its own and resolves the context and file on each request.
 */
package com.garvato.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;

/** Read-only migration data provider, restricted to callers signed with the same certificate. */
public class MigrationProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // No setup is needed here because the file and the signature check are resolved on each
        // openFile call.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Returning null gives callers no cursor at all, so openFile is the only way to read the
        // data.
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // The same type is reported for any uri, even one that openFile would reject.
        return "application/json";
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        throw new UnsupportedOperationException("Migration provider is read-only");
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Migration provider is read-only");
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Migration provider is read-only");
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode)
            throws FileNotFoundException {
        // The request shape is checked before the signature. A mode such as "rw" or "w", or a path
        // such as "/data/x", fails with FileNotFoundException instead of SecurityException.
        if (!"r".equals(mode) || uri == null || !"/data".equals(uri.getPath())) {
            throw new FileNotFoundException("Unsupported migration request");
        }
        // The caller is checked before the file lookup, so a rejected caller gets a
        // SecurityException and cannot tell whether the file exists.
        enforceSameSignature();
        File file = AppDataMigration.internalMigrationFile(getContext());
        // A missing path or a path that is a directory is treated as not ready yet.
        if (file == null || !file.isFile()) {
            Log.w("GarvatoMigration", "provider migration file missing");
            throw new FileNotFoundException("Migration data is not ready");
        }
        Log.i("GarvatoMigration", "provider serving bytes=" + file.length()
            + " callerUid=" + Binder.getCallingUid());
        // The caller reads the bytes straight from this descriptor, and the mode prevents writes
        // through it.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The check passes when the binder caller has this app's own uid. Otherwise it passes only if
     * some package under the caller's uid matches this package's signature. In every other case it
     * throws SecurityException.
     */
    private void enforceSameSignature() {
        Context context = getContext();
        if (context == null) throw new SecurityException("Missing provider context");
        int callingUid = Binder.getCallingUid();
        // Calls made from this app's own process skip the package lookup.
        if (callingUid == Process.myUid()) return;
        PackageManager packageManager = context.getPackageManager();
        String[] callingPackages = packageManager.getPackagesForUid(callingUid);
        // A uid with no known packages gives null, which falls through to the rejection below.
        if (callingPackages != null) {
            for (String callerPackage : callingPackages) {
                if (packageManager.checkSignatures(context.getPackageName(), callerPackage)
                        == PackageManager.SIGNATURE_MATCH) {
                    return;
                }
            }
        }
        throw new SecurityException("Migration caller signature does not match");
    }
}
