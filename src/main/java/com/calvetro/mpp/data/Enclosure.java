/*
 * Describes one attachment and fetches its image on demand. getBitmap returns a live bitmap,
 * decodes bytes kept in the shared url cache, or starts a download on a three-thread pool. The
 * worker stores the bytes in that cache, decodes them through getBitmap and reports to the
 * listener once. Per-instance state is guarded by the instance lock and the cache by its own lock,
 * and listeners are always called outside those locks. Serialize and Deserialize store only the
 * descriptive strings, not the image or its size.
 */
package com.calvetro.mpp.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.calvetro.mpp.debug.Diagnostics;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An image or media attachment of an item or a bookmark icon. The tag is the kind (a mime type
 * such as "image/jpeg", or a name such as "thumbnail"); content is tagged text such as a caption.
 * The image is downloaded once per url on a worker thread and kept.
 */
public class Enclosure implements ISerializable {
	private static final String TAG = "Enclosure";

	public interface ImageReadyListener {
		public void onImageReady(Enclosure item);
		public void onImageError(Enclosure item, int errorcode);
	}

	// Downloaded image bytes by url, shared by all enclosures, so a new Enclosure for the same
	// url does not download again. The oldest entries go first.
	private static final int CACHE_MAX = 40;
	/**
	 * The true flag makes the map access-ordered, so each get counts as a use, and
	 * removeEldestEntry evicts the least recently used url when a 41st is added.
	 */
	private static final Map<String, byte[]> sImageCache = new LinkedHashMap<String, byte[]>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
			return size() > CACHE_MAX;
		}
	};
	/**
	 * At most three downloads run at once, and any more wait in the pool's queue.
	 */
	private static final ExecutorService sLoader = Executors.newFixedThreadPool(3);

	private String tag = "";
	private String url = "";
	private String content = "";
	private String itemId = "";
	private String bookmarkId = "";

	private int width = 0;
	private int height = 0;
	private Bitmap bitmap = null;
	private boolean loading = false;
	private ImageReadyListener listener = null;
	private View view = null;

	public Enclosure() {}

	/**
	 * A null tag becomes "".
	 */
	public Enclosure(String tag, String url, String itemId)
	{
		this.tag = (tag == null) ? "" : tag;
		this.url = url;
		this.itemId = itemId;
	}

	public Enclosure(String tag, String url, String content, String itemId, String bookmarkId)
	{
		this(tag, url, itemId);
		this.content = content;
		this.bookmarkId = bookmarkId;
	}

	public String getTag() { return this.tag; }
	/** The enclosure's id: its url. */
	public String getID() { return this.url; }
	public String getUrl() { return this.url; }
	public void setUrl(String url) { this.url = url; }
	public String getContent() { return this.content; }
	public void setContent(String content) { this.content = content; }
	public String getItemId() { return this.itemId; }
	public void setItemId(String itemId) { this.itemId = itemId; }
	public void setBookmark(String bookmarkId) { this.bookmarkId = bookmarkId; }
	public View getView() { return this.view; }

	/**
	 * The size the image is shown at; a larger image is decoded at a reduced scale.
	 */
	public void setImageSize(int w, int h)
	{
		this.width = w;
		this.height = h;
	}

	/**
	 * The image, or null while it is not downloaded yet, in which case the download starts. A
	 * bitmap that a caller recycled is decoded again from the kept bytes.
	 */
	public synchronized Bitmap getBitmap()
	{
		// A recycled bitmap cannot be drawn, so it is dropped and rebuilt from the cached bytes.
		if(bitmap != null && !bitmap.isRecycled())
			return bitmap;
		bitmap = null;
		byte[] data;
		synchronized(sImageCache) {
			data = sImageCache.get(url);
		}
		// If the url has been evicted from the cache, this downloads the image again.
		if(data != null)
			bitmap = decode(data);
		else
			load();
		return bitmap;
	}

	/**
	 * The listener hears once when the image is ready or failed; view is kept for it (getView).
	 * An image already there is reported at once.
	 */
	public void setImageReadyListener(ImageReadyListener listener, View view)
	{
		Bitmap ready;
		synchronized(this) {
			this.listener = listener;
			this.view = view;
			// The listener is set and the image checked under one lock, so a download cannot
			// finish between the two steps and be missed.
			ready = getBitmap();
		}
		// The listener is called outside the lock, so it can call back into this enclosure.
		if(ready != null && listener != null)
			listener.onImageReady(this);
	}

	private void load()
	{
		// loading stops this enclosure from starting a second download, but two enclosures with
		// the same url can still both download it.
		if(loading || url == null || url.length() == 0)
			return;
		loading = true;
		sLoader.execute(new Runnable() {
			public void run() {
				int error = 0;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(30000);
					int status = conn.getResponseCode();
					// Any other status is reported to the listener as its error code, and nothing
					// is cached.
					if(status == HttpURLConnection.HTTP_OK)
					{
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buf = new byte[8192];
						int n;
						while((n = in.read(buf)) > 0)
							out.write(buf, 0, n);
						in.close();
						synchronized(sImageCache) {
							sImageCache.put(url, out.toByteArray());
						}
					}
					else
						error = status;
					conn.disconnect();
				} catch (Exception e) {
					Diagnostics.w(TAG, e);
					error = -1;
				}
				ImageReadyListener l;
				Bitmap b = null;
				// The listener is taken and cleared under the lock, so it hears at most once per
				// download. On this path the callback runs on the worker thread, not the UI
				// thread.
				synchronized(Enclosure.this) {
					loading = false;
					if(error == 0)
						b = getBitmap();
					l = listener;
					listener = null;
				}
				// Error codes are the HTTP status, -1 for an exception, or -2 when the bytes
				// arrived but did not decode.
				if(l != null)
				{
					if(b != null)
						l.onImageReady(Enclosure.this);
					else
						l.onImageError(Enclosure.this, error == 0 ? -2 : error);
				}
			}
		});
	}

	private Bitmap decode(byte[] data)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if(width > 0 && height > 0)
		{
			// The first pass reads only the image's size, without decoding pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			int scale = 1;
			// The sample factor doubles while the halved image still covers the target size. For
			// example, 1600x1200 shown at 400x300 goes from 1 to 2 to 4 and stops before 8, so it
			// decodes at 400x300.
			while(opts.outWidth / (scale * 2) >= width && opts.outHeight / (scale * 2) >= height)
				scale *= 2;
			// A fresh Options object clears inJustDecodeBounds, so the second pass decodes the
			// pixels.
			opts = new BitmapFactory.Options();
			opts.inSampleSize = scale;
		}
		// An image too large for memory yields null, the same result as having no image.
		try {
			return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		} catch (OutOfMemoryError e) {
			Diagnostics.e(TAG, e);
			return null;
		}
	}

	/**
	 * The item id is not written; the owner sets it before reading.
	 */
	@Override
	public boolean Serialize(DataOutputStream writer) throws IOException {
		// The field order must match Deserialize.
		writer.writeUTF(this.tag);
		writer.writeUTF(this.url);
		writer.writeUTF(this.content);
		writer.writeUTF(this.bookmarkId);
		return true;
	}

	@Override
	public boolean Deserialize(DataInputStream reader, int version) throws IOException {
		this.tag = reader.readUTF();
		this.url = reader.readUTF();
		this.content = reader.readUTF();
		this.bookmarkId = reader.readUTF();
		return true;
	}
}
