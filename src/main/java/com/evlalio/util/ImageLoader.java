/*
 * Loads images into ImageViews off the UI thread, with a memory cache and a file cache.
 * DisplayImage records the URL as the view's latest request, then shows a cached bitmap at once or
 * else the stub image and submits a PhotoLoader to a five-thread pool. The loader reads the file
 * cache, downloads into it when allowed, puts the result in the memory cache and posts it back to
 * the main thread. The memory cache, the view-to-URL map and the pool are static and shared by
 * every instance. Both loader steps check the map, so a recycled view never receives a stale
 * image.
 */
package com.evlalio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.evlalio.global.Global;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载网络图片：内存缓存 + 外部存储文件缓存(Global.imgCachePath)。
 * 图片显示后把控件的 tag 设为 "1"，只显示占位图时为 "0"。
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";

	/** 内存缓存，所有实例共用，占用最大内存的 1/8 */
	private static LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/** 每个控件最后一次要显示的地址，复用的控件只显示最后一次的图片 */
	private static Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private static ExecutorService executorService = Executors.newFixedThreadPool(5);

	private Context context;
	private int stubId;
	private File cacheDir;
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context, int stubId) {
		this.context = context;
		this.stubId = stubId;
		// Cache files live on external storage, one file per URL.
		cacheDir = new File(Environment.getExternalStorageDirectory(), Global.imgCachePath);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/**
	 * 显示图片：先显示占位图，再在后台从文件缓存或网络加载。
	 * 设置为移动网络不加载图片时(Global.loadFor3G4G 为 false)，除非 force，只显示已缓存的图片。
	 * 
	 * @param force
	 *            是否忽略移动网络的设置
	 */
	public void DisplayImage(String url, ImageView imageView, int w, int h, boolean force) {
		// The URL is recorded first, so a loader still running for an older URL on this view sees
		// the mismatch and discards its result.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			imageView.setTag("1");
			return;
		}
		imageView.setImageResource(stubId);
		imageView.setTag("0");
		// Download is allowed when force is set, when Global.loadFor3G4G is true, or when the
		// active network is not mobile (including no network at all). Otherwise the loader only
		// looks in the file cache.
		boolean download = force || Global.loadFor3G4G || !isMobile();
		executorService.submit(new PhotoLoader(url, imageView, download));
	}

	private boolean isMobile() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network this returns false, so download stays allowed and the request
		// simply fails later.
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	private File getFile(String url) {
		// The file name is the decimal String.hashCode of the URL; for example, a hash of -12345
		// gives a file named -12345.
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	/**
	 * 先读文件缓存，没有且允许时从网络下载到文件缓存
	 */
	private Bitmap getBitmap(String url, boolean download) {
		File f = getFile(url);
		Bitmap b = decodeFile(f);
		// A decodable cached file is returned first. When download is false, a miss returns null
		// and the view keeps the stub.
		if (b != null || !download) {
			return b;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(f);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			os.close();
			is.close();
			conn.disconnect();
			b = decodeFile(f);
			if (b == null) {
				// A response that does not decode as a bitmap, such as an error page, is deleted
				// so the next call downloads again instead of rereading it.
				f.delete();
			}
			return b;
		} catch (Exception e) {
			Log.d(TAG, "load " + url + " failed: " + e);
			// A partial file left by a failed transfer is removed for the same reason.
			f.delete();
			return null;
		}
	}

	private Bitmap decodeFile(File f) {
		if (!f.exists()) {
			return null;
		}
		try {
			InputStream is = new FileInputStream(f);
			try {
				// decodeStream returns null for data it cannot decode; the stream is closed in
				// either case.
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 控件是否已被复用去显示别的图片
	 */
	private boolean imageViewReused(String url, ImageView imageView) {
		String tag = imageViews.get(imageView);
		// A null entry also counts as reused, so a loader for a view with no recorded URL does
		// nothing.
		return tag == null || !tag.equals(url);
	}

	private class PhotoLoader implements Runnable {
		private String url;
		private ImageView imageView;
		private boolean download;

		PhotoLoader(String url, ImageView imageView, boolean download) {
			this.url = url;
			this.imageView = imageView;
			this.download = download;
		}

		@Override
		public void run() {
			// This check runs before the slow file or network work, to skip loads for views
			// already showing something else.
			if (imageViewReused(url, imageView)) {
				return;
			}
			final Bitmap bitmap = getBitmap(url, download);
			if (bitmap == null) {
				return;
			}
			// The bitmap is cached even if the view was recycled meanwhile, so a later request for
			// the same URL hits memory.
			memoryCache.put(url, bitmap);
			// 回到主线程显示
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The check runs again on the main thread, because the view may have been
					// reused while the bitmap was loading.
					if (imageViewReused(url, imageView)) {
						return;
					}
					imageView.setImageBitmap(bitmap);
					imageView.setTag("1");
				}
			});
		}
	}
}
