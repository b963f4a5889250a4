// Stand-in for LazyList's ImageLoader: downloads an image into the FileCache off the main thread and
// shows it in its ImageView on the main thread; the placeholder stays until then or on failure.
package com.fedorvlasov.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.lorvafen.blizzard.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    private final FileCache fileCache;
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());
    // The URL each view last asked for, so a reused row shows only its latest image.
    private final Map<ImageView, String> views = new WeakHashMap<ImageView, String>();

    public ImageLoader(Context context) {
        fileCache = new FileCache(context);
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        imageView.setImageResource(R.drawable.empty_gallery);
        views.put(imageView, url);
        if (url == null) {
            return;
        }
        executor.execute(() -> {
            Bitmap bitmap = load(url);
            handler.post(() -> {
                if (bitmap != null && url.equals(views.get(imageView))) {
                    imageView.setImageBitmap(bitmap);
                }
            });
        });
    }

    private Bitmap load(String url) {
        File f = fileCache.getFile(url);
        try {
            if (!f.exists()) {
                try (InputStream in = new URL(url).openStream()) {
                    Files.copy(in, f.toPath());
                }
            }
            return BitmapFactory.decodeFile(f.getPath());
        } catch (Exception e) {
            f.delete();
            return null;
        }
    }
}
