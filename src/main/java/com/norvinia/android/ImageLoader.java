package com.norvinia.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

/**
 * Loads thumbnails on one background thread and posts them to ImageViews. Bitmaps are cached by
 * media id, or by the path's hash code for file loads.
 */
public class ImageLoader implements Debug {

	public final static int INVALID_PLACEHOLDER = -1;
	private Context mContext;
	public static final String TAG = ImageLoader.class.getSimpleName();
	/**
	 * Keys are held weakly, so an entry can vanish once no other reference holds its boxed Long. A
	 * cached image may therefore be reloaded. Synchronized, because the loader thread fills it while
	 * the UI thread reads it.
	 */
	private Map<Long, Bitmap> cache = Collections.synchronizedMap(new WeakHashMap<Long, Bitmap>());
	PhotosQueue photosQueue = new PhotosQueue();
	PhotosLoader photoLoaderThread = new PhotosLoader();

	public ImageLoader(Context context) {
		mContext = context;
	}

	public void releaseContext() {
		mContext = null;
	}
	
	public void DisplayImage(long id, ImageView imageView, boolean inMemoryCache, int placeholder) {
		// Check if id is invalid.
		if(id < 0) {
			if(placeholder != INVALID_PLACEHOLDER)
				imageView.setImageResource(placeholder);
		} else if(cache.containsKey(id)) {
			if(cache.get(id) == null) {
				if(placeholder != INVALID_PLACEHOLDER)
					imageView.setImageResource(placeholder);
			} else {
				imageView.setImageBitmap(cache.get(id));
			}
		} else {
			queuePhoto(id, null, imageView, inMemoryCache, placeholder);
			if(placeholder != INVALID_PLACEHOLDER)
				imageView.setImageResource(placeholder);
		}
	}

	public void DisplayImage(String filePath, ImageView imageView, boolean inMemoryCache, int placeholder) {
		// Path keys run from 2^31 up, so they are never negative and never equal a media id.
		long id = (1L << 32) + filePath.hashCode();
		// Check if id is invalid.
		if(id < 0) {
			if(placeholder != INVALID_PLACEHOLDER)
				imageView.setImageResource(placeholder);
		} else if(cache.containsKey(id)) {
			if(cache.get(id) == null) {
				if(placeholder != INVALID_PLACEHOLDER)
					imageView.setImageResource(placeholder);
			} else {
				imageView.setImageBitmap(cache.get(id));
			}
		} else {
			queuePhoto(id, filePath, imageView, inMemoryCache, placeholder);
			if(placeholder != INVALID_PLACEHOLDER)
				imageView.setImageResource(placeholder);
		}
	}

	public void loadPhotoInCache(long id) {
		// Has no ImageView, so the result is only cached, never displayed.
		PhotoToLoad p = new PhotoToLoad(id, null, true, INVALID_PLACEHOLDER);
		synchronized (photosQueue.photosToLoad) {
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}
		// The thread is started only once. After stopThread it is terminated, and queued work is
		// never processed again.
		if (photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();
	}
	
	private void queuePhoto(long id, String filePath, ImageView imageView, boolean inMemoryCache, int placeholder) {
		// This ImageView might have been used for other images, so we clear
		// the queue of old tasks before starting.
		photosQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(filePath, id, imageView, inMemoryCache, placeholder);
		synchronized (photosQueue.photosToLoad) {
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}

		// start thread if it's not started yet
		if (photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();
	}

	private Bitmap getBitmap(long id, String filePath) {
		Bitmap bitmap = null;
		boolean thumbnail = TextUtils.isEmpty(filePath);
		if(thumbnail) {
			// With no path, the thumbnail file is named from the id, e.g. id 42 gives
			// "PassportPhoto/.thumbs/42.thm".
			filePath = Utils.getFullPath("PassportPhoto/.thumbs/" + id + ".thm");
		}
		File f = new File(filePath);
		if (f.exists()) {
			bitmap = decodeFile(f);
		} else if (thumbnail) {
			try {
				File thumbDir = new File(Utils.getFullPath("PassportPhoto/.thumbs"));
				// On a cache miss, the MediaStore thumbnail for the id (MINI_KIND) is
				// written to f as a quality-100 JPEG, so later calls decode the file. If writing
				// fails, the fetched bitmap is still returned and f is removed. A path load of a
				// missing file fetches nothing.
				if(thumbDir.exists() || thumbDir.mkdirs()) {
					BitmapFactory.Options bOps = new BitmapFactory.Options();
					// Halves each dimension, e.g. 512x384 decodes as 256x192.
					bOps.inSampleSize = 2;
					bOps.inPurgeable = true;
					bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), 
							id,
							MediaStore.Images.Thumbnails.MINI_KIND, bOps);
					try (OutputStream os = new FileOutputStream(f)) {
						if(!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)) {
							f.delete();
						}
						os.flush();
					}
				}
			} catch (Exception ex) {
				f.delete();
				ex.printStackTrace();
			}
		}
		return bitmap;
	}

	private Bitmap decodeFile(File f) {
		Bitmap b = null;
		try (FileInputStream in = new FileInputStream(f)) {
			BitmapFactory.Options ops = new BitmapFactory.Options();
			ops.inPurgeable = true;
			b = BitmapFactory.decodeStream(in, null, ops);
		} catch (IOException e) {
			;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			if(cache != null) {
				cache.clear();
				System.gc();
			}
		}
		return b;
	}

	public void stopThread() {
		photoLoaderThread.interrupt();
	}

	public void clearCache() {
		// Bitmaps are recycled, so no ImageView may still be drawing one after this call.
		synchronized (cache) {
			for(Bitmap b : cache.values()) {
				if(b != null) {
					b.recycle();
				}
			}
		}
		cache.clear();
		System.gc();
	}
	
	// Task for the queue
	private class PhotoToLoad {
		public long id;
		public ImageView imageView;
		private boolean inMemCache;
		private int placeholder;
		private String filePath;

		public PhotoToLoad(long id, ImageView imageView, boolean inMemoryCache, int placeholder) {
			this.id = id;
			this.imageView = imageView;
			this.inMemCache = inMemoryCache;
			this.placeholder = placeholder;
		}

		public PhotoToLoad(String filePath, long id, ImageView imageView, boolean inMemoryCache, int placeholder) {
			this.id = id;
			this.imageView = imageView;
			this.inMemCache = inMemoryCache;
			this.placeholder = placeholder;
			this.filePath = filePath;
		}
	}

	class PhotosQueue {
		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();
		
		// removes all instances of this ImageView
		public void Clean(ImageView view) {
			synchronized (photosToLoad) {
				// The index advances only when nothing was removed, because remove shifts later
				// items down.
				for (int j = 0; j < photosToLoad.size();) {
					if (photosToLoad.get(j).imageView == view)
						photosToLoad.remove(j);
					else
						++j;
				}
			}
		}
	}

	class PhotosLoader extends Thread {
		public void run() {
			try {
				while (true) {
					// thread waits until there are images in the
					// queue to be retrieved
					synchronized (photosQueue.photosToLoad) {
						if (photosQueue.photosToLoad.size() == 0) {
							photosQueue.photosToLoad.wait();
						}
					}

					if (photosQueue.photosToLoad.size() != 0) {
						PhotoToLoad photoToLoad;

						// To avoid race condition during pop.
						synchronized (photosQueue.photosToLoad) {
							// Stack pops the most recently queued photo first (LIFO).
							photoToLoad = photosQueue.photosToLoad.pop();
						}
						WeakReference<Bitmap> bmp = new WeakReference<Bitmap>(getBitmap(photoToLoad.id, 
								photoToLoad.filePath));
						if(bmp != null) {
							if(bmp.get() != null) {
								if(photoToLoad.inMemCache) {
									cache.put(photoToLoad.id, bmp.get());
								}
								// Only display the bitmap if the ImageView's tag still
								// refers to this photo.
								if (photoToLoad.imageView != null) {
									boolean sameViewId = false;
									// The view's tag must be a String for path loads and a Long
									// for id loads. Any other tag throws and ends this thread.
									if(photoToLoad.filePath != null) {
										if(((String)photoToLoad.imageView.getTag()).equals(photoToLoad.filePath)) {
											sameViewId = true;
										}
									} else if (((Long)photoToLoad.imageView.getTag()).longValue() == photoToLoad.id) {
										sameViewId = true;
									}
									if (sameViewId) {
										BitmapDisplayer bd = new BitmapDisplayer(bmp.get(),
												photoToLoad.imageView, photoToLoad.placeholder);
										// The ImageView's context must be an Activity, because
										// views may only be changed on its UI thread.
										Activity a = (Activity) photoToLoad.imageView.getContext();
										a.runOnUiThread(bd);
									}
								}
							}
						}
					}
					// Clears the interrupt flag. An interrupt during wait instead throws and ends
					// the loop.
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) { }
		}
	}
	
	// Used to display bitmap in the UI thread
	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;
		private int placeholder;

		public BitmapDisplayer(Bitmap b, ImageView i, int placeholder) {
			bitmap = b;
			imageView = i;
			this.placeholder = placeholder;
		}

		public void run() {
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			else
				imageView.setImageResource(placeholder);
		}
	}
}
