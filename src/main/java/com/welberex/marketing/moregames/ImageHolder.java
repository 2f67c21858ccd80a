/*
 * Loads game images by URL through three levels: an in-memory map, PNG files in a cache folder,
 * and a network download through BasicImageDownloader. Callers share one instance, which must get
 * a Context through init before getImage, because the cache folder is found through it. Each
 * request registers a callback under its URL; whichever path produces the bitmap stores it in
 * memory, then fires and clears every callback waiting on that URL. A finished download is also
 * written to a temporary file and renamed into the cache folder, so later requests can read it
 * from disk.
 */
package com.welberex.marketing.moregames;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageHolder implements BasicImageDownloader.OnImageLoaderListener {

  final private String TAG = getClass().getSimpleName();

  /**
   * onReady receives the bitmap; OnFail is called when the disk read or the download fails.
   */
  public interface OnImageReadyCallback {

    void onReady(Bitmap result);

    void OnFail();
  }

  /**
   * Empty handlers, so the anonymous reader in getImage overrides just what it needs.
   */
  private class OnImageReadAdapter implements BasicImageDownloader.OnImageReadListener {

    @Override
    public void onImageRead(Bitmap b) {

    }

    @Override
    public void onReadFailed() {

    }
  }

  private static ImageHolder sInstance = null;

  private BasicImageDownloader mImageDownloader = new BasicImageDownloader(this);
  /**
   * Callbacks still waiting per URL; an entry is removed once its callbacks have run, so each
   * registered callback fires at most once.
   */
  private Map<String, List<OnImageReadyCallback>> mCallbacks
      = new HashMap<String, List<OnImageReadyCallback>>();
  /**
   * Bitmaps by URL, filled by imageReady and kept until clearCache.
   */
  private Map<String, Bitmap> mCachedImages = new HashMap<String, Bitmap>();
  private Context mContext = null;

  private ImageHolder() {
  }

  /**
   * Синглтон метод
   *
   * @return ref to singleton instance
   */
  static public ImageHolder getInstance() {
    // Created on the first call; later calls get the same object.
    if (sInstance == null) {
      sInstance = new ImageHolder();
    }
    return sInstance;
  }

  public void init(Context context) {
    mContext = context;
  }

  /**
   * Возвращает картинку по заданному урл
   *
   * @param url      адрес картинки
   * @param callback какой метод вызвать когда картинка готова
   */
  public void getImage(String url, OnImageReadyCallback callback) {
    // Registered first, then called and removed by imageReady or imageFailed: at once on a memory
    // hit, else when the disk read or the download ends.
    addCallback(url, callback);

    final File imageFile = getSaveFile(url);

    // Two requests for one URL before either finishes each start their own read or download; the
    // first to end serves both callbacks, and the second finds none left.
    if (mCachedImages.containsKey(url)) {
      imageReady(mCachedImages.get(url), url);
    } else if (imageFile.exists()) {
      BasicImageDownloader.readFromDiskAsync(
          imageFile,
          new OnImageReadAdapter() {
            @Override
            public void onImageRead(Bitmap b) {
              imageReady(b, url);
            }

            @Override
            public void onReadFailed() {
              Log.e(TAG, "Failed to read " + url);
              imageFailed(url);
            }
          }
      );
    } else {
      // The downloader was built with this object as its listener, so the result returns through
      // onComplete or onError below.
      mImageDownloader.download(url, false);
    }
  }

  /**
   * Takes the URL path with its slashes made underscores, so "/a/b/logo.jpg" gives "_a_b_logo.jpg"
   * and equal file names in other folders keep cache files of their own. A malformed URL gives "".
   */
  private String getFileName(String url) {
    String resultFilename = "";
    try {
      URL imageUrl = new URL(url);
      File imageFile = new File(imageUrl.getPath());
      resultFilename = imageFile.getPath().replace(File.separatorChar, '_');
    } catch (MalformedURLException e) {

    }
    return resultFilename;
  }

  private File getSaveDir() {
    // Falls back to internal storage when no external cache dir is available.
    File dir = mContext.getExternalCacheDir();
    if (dir == null) {
      dir = mContext.getFilesDir();
    }
    return new File(dir, "alawarmoregames");
  }

  private File getSaveFile(String url) {
    // Swaps the last extension for .png, so "_a_b_logo.jpg" becomes "_a_b_logo.png"; a name
    // without a dot is kept as it is.
    return new File(getSaveDir(), getFileName(url).replaceFirst("\\.[^.]*$", ".png"));
  }

  private void addCallback(String imageUrl, OnImageReadyCallback callback) {
    if (!mCallbacks.containsKey(imageUrl)) {
      mCallbacks.put(imageUrl, new ArrayList<OnImageReadyCallback>());
    }
    mCallbacks.get(imageUrl).add(callback);
  }

  private void imageReady(Bitmap result, String imageUrl) {
    // Stored even when no callback is waiting, as after a second download of a URL already served.
    mCachedImages.put(imageUrl, result);
    if (mCallbacks.containsKey(imageUrl)) {
      for (OnImageReadyCallback callback : mCallbacks.get(imageUrl)) {
        callback.onReady(result);
      }
      mCallbacks.remove(imageUrl);
    }
  }

  private void imageFailed(String imageUrl) {
    Log.d(TAG, "Unable to get image. Url: " + imageUrl);
    if (mCallbacks.containsKey(imageUrl)) {
      for (OnImageReadyCallback callback : mCallbacks.get(imageUrl)) {
        callback.OnFail();
      }
      mCallbacks.remove(imageUrl);
    }
  }

  /**
   * Only the memory map is emptied; files on disk and waiting callbacks stay, so the next request
   * for a saved URL reads it from disk.
   */
  public void clearCache() {
    mCachedImages.clear();
  }

  @Override
  public void onError(BasicImageDownloader.ImageError error) {
    error.printStackTrace();
    imageFailed(error.getImageUrl());
  }

  @Override
  public void onProgressChange(int percent) {
    // We don't care about it
  }

  @Override
  public void onComplete(Bitmap result) {
  }

  @Override
  public void onComplete(final Bitmap result, String imageUrl) {
    imageReady(result, imageUrl);

    // Written under a .tmp name and renamed only after a successful save, so the exists() check in
    // getImage never sees a half-written cache file.
    final File imageFile
        = new File(getSaveFile(imageUrl).getAbsolutePath() + ".tmp");

    if (!imageFile.isDirectory()) {
      BasicImageDownloader.writeToDisk(
          imageFile,
          result,
          new BasicImageDownloader.OnBitmapSaveListener() {
            @Override
            public void onBitmapSaved() {
              // If the rename fails the .tmp file stays, and the image is downloaded again the
              // next time it is not in memory.
              if (!imageFile.renameTo(getSaveFile(imageUrl))) {
                Log.d(TAG, "Unable rename files.");
              }
            }

            @Override
            public void onBitmapSaveError(BasicImageDownloader.ImageError error) {
              error.printStackTrace();
            }
          }, Bitmap.CompressFormat.PNG, true
      );
    }
  }
}
