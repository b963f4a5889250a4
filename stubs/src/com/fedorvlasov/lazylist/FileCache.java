// Stand-in for LazyList's FileCache: one file per image URL in a folder of the app's cache dir.
package com.fedorvlasov.lazylist;

import android.content.Context;

import java.io.File;

public class FileCache {
    private final File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "LazyList");
        cacheDir.mkdirs();
    }

    public File getFile(String url) {
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }

    public void clear() {
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
