package com.welberex.marketing.moregames;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads, reads and writes images on worker threads and reports to its listeners on the main
 * thread.
 */
public class BasicImageDownloader {

    private final OnImageLoaderListener mImageLoaderListener;

    public BasicImageDownloader(OnImageLoaderListener listener) {
        mImageLoaderListener = listener;
    }

    public interface OnImageLoaderListener {
        void onError(ImageError error);

        void onProgressChange(int percent);

        void onComplete(Bitmap result);

        void onComplete(Bitmap result, String imageUrl);
    }

    public interface OnImageReadListener {
        void onImageRead(Bitmap bitmap);

        void onReadFailed();
    }

    public interface OnBitmapSaveListener {
        void onBitmapSaved();

        void onBitmapSaveError(ImageError error);
    }

    public void download(final String imageUrl, final boolean displayProgress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                    InputStream in = connection.getInputStream();
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    bitmap = null;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final Bitmap result = bitmap;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            mImageLoaderListener.onError(new ImageError("Unable to download image", imageUrl));
                        } else {
                            mImageLoaderListener.onComplete(result, imageUrl);
                        }
                    }
                });
            }
        }).start();
    }

    public static void readFromDiskAsync(final File imageFile, final OnImageReadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap == null) {
                            listener.onReadFailed();
                        } else {
                            listener.onImageRead(bitmap);
                        }
                    }
                });
            }
        }).start();
    }

    public static void writeToDisk(final File imageFile, final Bitmap image, final OnBitmapSaveListener listener,
                                   final Bitmap.CompressFormat format, final boolean shouldOverwrite) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ImageError error = null;
                if (imageFile.exists() && !shouldOverwrite) {
                    error = new ImageError("File already exists", null);
                } else {
                    imageFile.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(imageFile)) {
                        image.compress(format, 100, out);
                    } catch (IOException e) {
                        error = new ImageError(e.getMessage(), null);
                    }
                }
                final ImageError result = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            listener.onBitmapSaved();
                        } else {
                            listener.onBitmapSaveError(result);
                        }
                    }
                });
            }
        }).start();
    }

    public static final class ImageError extends Throwable {

        private final String mImageUrl;

        public ImageError(String message, String imageUrl) {
            super(message);
            mImageUrl = imageUrl;
        }

        public String getImageUrl() {
            return mImageUrl;
        }
    }
}
