/*
 * Reads, writes and copies files in the app's private files directory and decodes bitmaps from
 * them for team background images. An optional basePath picks where a name is resolved: null or
 * empty means a flat file opened through the Context file API, and otherwise the name is looked up
 * inside that subfolder of getFilesDir. Bitmap decoding retries at coarser sample sizes after
 * running out of memory. applyImage connects that decoding to an ImageView and frees the previous
 * bitmap first.
 */
package de.renritia.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import de.renritia.AppLog;
import de.renritia.activity.Application;
import de.renritia.model.TeamBackground;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class StorageUtils {

	// ---------------------------------------------------------------------------
	// READ

	public static String readFile(String filename) throws IOException {
		FileInputStream inputStream = null;
		BufferedReader reader = null;
		// Every line, the last one included, gets a trailing newline, so a last line written
		// without one gains one and an empty file gives an empty string. Open and read failures
		// reach the caller after the streams are closed.
		try {
			inputStream = Application.getInstance().openFileInput(filename);

			reader = new BufferedReader(new InputStreamReader(inputStream));
			String buffer;
			StringBuilder sb = new StringBuilder();
			while ((buffer = reader.readLine()) != null) {
				sb.append(buffer).append("\n");
			}

			reader.close();

			return sb.toString();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
			}
		}
	}

	// ---------------------------------------------------------------------------
	// GENERAL FILE FUNCTIONS

	public static boolean fileExists(String image, String subFolder) {
		// subFolder may be null, meaning the top level of the files directory.
		File file = new File(Application.getInstance().getFilesDir() + "/"
				+ (subFolder != null ? (subFolder + "/") : "")
				+ image);

		return file.exists();
	}
	
	// ---------------------------------------------------------------------------
	// WRITE

	public static void writeFile(String filename, String data) {
		FileOutputStream outputStream = null;
		try {
			// MODE_PRIVATE replaces any existing content; failures are only printed and never
			// reach the caller.
			outputStream = Application.getInstance().openFileOutput(filename,
					Context.MODE_PRIVATE);
			// getBytes uses the platform default charset, the same one readFile decodes with.
			outputStream.write(data.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public static void copyStreamToFile(InputStream in, String path,
			String basePath) throws IOException {
		// Copies until end of stream; the input stream is never closed here, so the caller still
		// owns it.
		OutputStream out = null;

		try {
			if (TextUtils.isEmpty(basePath)) {
				// Use private file storage
				out = Application.getInstance().openFileOutput(path,
						Context.MODE_PRIVATE);
			} else {
				basePath = Application.getInstance().getFilesDir() + "/"
						+ basePath + "/";

				// Create folder if necessary
				File folder = new File(basePath);
				// Fails before any bytes are copied if a plain file sits at the folder path or
				// mkdirs cannot create the folder.
				if ((folder.exists() && !folder.isDirectory())
						|| (!folder.exists() && !folder.mkdirs())) {
					throw new IOException("Could not create directory at "
							+ basePath);
				}

				String filename = basePath + path;
				out = new FileOutputStream(filename);
			}

			// Transfer bytes from in to out
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	// ---------------------------------------------------------------------------
	// READ

	public static InputStream openFile(String path, String basePath)
			throws FileNotFoundException {
		FileInputStream in;

		if (TextUtils.isEmpty(basePath)) {
			// App private storage
			in = Application.getInstance().openFileInput(path);
		} else {
			String filename = Application.getInstance().getFilesDir() + "/"
					+ basePath + "/" + path;
			File file = new File(filename);

			// Checked explicitly so the exception message names the full resolved path.
			if (!file.exists()) {
				throw new FileNotFoundException("Could not find file at "
						+ filename);
			}

			in = new FileInputStream(filename);
		}

		return in;
	}

	public static Bitmap decodeBitmap(String filename, String basePath,
			BitmapFactory.Options options) {
		InputStream inputStream = null;

		// A null name returns null without touching storage.
		if (filename == null) {
			return null;
		}

		Bitmap bitmap = null;
		try {
			// Load new image
			inputStream = openFile(filename, basePath);
			bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			return bitmap;
		} catch (FileNotFoundException e1) {
			// A missing file is logged and the method returns null.
			AppLog.error(StorageUtils.class, "readImageFromFile", "File \""
					+ filename + "\" could not be found.");
		} catch (OutOfMemoryError e2) {
			// Display a small 1x1 bitmap if we could not load another one
			if (options == null || options.inSampleSize >= 4) {
				// Fallback once retries are used up, or when there are no options to adjust.
				bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			} else {
				// Halves resolution and retries: sample size 1 becomes 2, then 4, and a failure at
				// 4 ends in the 1x1 bitmap.
				options.inSampleSize *= 2;
				return decodeBitmap(filename, basePath, options);
			}
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}

		return bitmap;
	}

	public static Bitmap loadBitmap(String label) {
		return loadBitmapFrom(label, null);
	}

	public static Bitmap loadBitmapFrom(String label, String basePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Starts at full resolution, which leaves decodeBitmap room to step down after memory
		// errors.
		options.inSampleSize = 1;

		return decodeBitmap(label, basePath, options);
	}

	public static Bitmap loadPngBitmap(String label) {
		// Adds the extension and reads from top-level private storage.
		String filename = label + ".png";
		return loadBitmapFrom(filename, null);
	}
	
	// ---------------------------------------------------------------------------
	// UI MANIPULATION
	
	public static void showImage(View v, int id, TeamBackground background) {
		ImageView view = (ImageView) v.findViewById(id);
		applyImage(view, background);
	}
	
	public static void showImage(Activity activity, int id, TeamBackground background) {
		ImageView view = (ImageView) activity.findViewById(id);
		applyImage(view, background);
	}
	
	private static void applyImage(ImageView view, TeamBackground background) {
		if(view == null) {
			return;
		}
		
		// The old bitmap is recycled before the new one loads, so anything else still drawing it
		// can no longer use it.
		if (view.getDrawable() != null
				&& view.getDrawable() instanceof BitmapDrawable 
				&& ((BitmapDrawable) view.getDrawable()).getBitmap() != null) {
			((BitmapDrawable) view.getDrawable()).getBitmap().recycle();
		}		
		
		Bitmap b = null;
		if (background != null && background.label != null) {
			// If decoding throws a memory error or returns null, b stays null: the view is
			// cleared, but scale type and alpha are still applied.
			try {
				//Loads bitmap from private file storage
				b = StorageUtils.loadBitmap(background.label);
			} catch (OutOfMemoryError e) {
			}

			view.setImageBitmap(b);
			view.setScaleType(background.scaleType);
			// View.setAlpha(float) exists only from API 11, so on older devices the alpha stays as
			// it was.
			if(Build.VERSION.SDK_INT >= 11) {
				view.setAlpha(background.ratio);
			}			
		} else {
			view.setImageBitmap(null);
		}
	}
}
