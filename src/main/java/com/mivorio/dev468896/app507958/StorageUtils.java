package com.mivorio.dev468896.app507958;

import android.os.Environment;

/** State of the external storage the download cache lives on. */
public final class StorageUtils {
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
