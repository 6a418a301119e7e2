/*
 * Downloads remote images into a file cache, shows them, and shrinks or crops image files.
 * getImage shows a cached file at once. When that file is missing or older than CACHE_EXPIRE, it
 * queues the file name and URL and starts a worker thread if none is running. The worker drains
 * the queue with getSimpleImage and resizeImage, then posts an adapter refresh on the caller's
 * handler. The queue and thread count are static and shared by all callers, and reset clears both.
 */
package com.braratra.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velratra.android.misc.HttpTransport;
import com.braratra.TwidroidPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCache {
	public final boolean ENABLE_DEBUG = false;
	static final String TAG = "ImageCache";
	static File imageFile;
	/**
	 * Number of running download threads; it is changed only inside blocks synchronized on this
	 * class, and never exceeds maxthreads.
	 */
	public static int thread_count = 0;
	static final int maxthreads = 1;
	/**
	 * In milliseconds: 10,200,000 ms is 170 minutes.
	 */
	public static final int CACHE_EXPIRE = 10200000;
	/**
	 * Keyed by target file name, so a file requested twice while pending is downloaded once.
	 */
	static ConcurrentHashMap<String,String> queueList = new ConcurrentHashMap<String,String>();
	
	static final int IMG_BUFFER_LEN = 16384;
	
	public static void reset(){
		thread_count = 0;
		queueList.clear();
	}

	/**
	 * Main method to load the image. Shows a cached image if present and queues
	 * a background download when the image is missing or expired.
	 * @param adapter	BaseAdapter notified after downloads
	 * @param imgView
	 * @param filename
	 * @param aURL	
	 * @param mHandler	Handler for threading
	 * @return boolean	has a fresh previously loaded image
	 */
	public static boolean getImage(final BaseAdapter adapter, final ImageView imgView, final String filename, final String aURL, final Handler mHandler) {
		try{			
			imageFile = new File(filename);
		    // An empty file counts as missing.
		    if(imageFile.exists() && imageFile.length()>0){
				if(imgView != null){
					try{
						imgView.setImageURI(Uri.parse(filename));
					}catch(Exception e){
						e.printStackTrace();
				    	Log.i(TAG,e.toString()+" image " + aURL);
				    	System.gc();
			    	}catch(OutOfMemoryError e1){
			    		e1.printStackTrace();
				    	Log.i(TAG,"java.lang.OutOfMemoryError for (catch2) image " + aURL);
				    	System.gc();
			    	} 
				}
				// A stale file stays on screen while a fresh copy is queued below.
				if(imageFile.lastModified() > System.currentTimeMillis()-CACHE_EXPIRE){ //check also the age of the file
					return true;
				}
		    }
		    if(queueList.containsKey(filename)){
		    	return false;
		    }
		    queueList.put(filename, aURL);
		    
		    // When a worker is already running, no new thread starts; the entry just added stays
		    // in the queue for that worker's loop or a later call.
		    synchronized(ImageCache.class){
		    	if(thread_count >=maxthreads){
		    		return false;
		    	}
		    	thread_count++;
		    }
		    
		    Thread t = new Thread(){
		    	public void run(){
		    		try{
		    			do{
			    		    if(queueList.isEmpty())
			    		        break;

							// Takes whichever key the map's enumeration yields first, so downloads
							// need not follow the order of the calls.
							String tfilename = queueList.keys().nextElement();	
							String url = queueList.get(tfilename);
							if(url==null)
								continue;
							//remove queue
							queueList.remove(tfilename);
							if(url.startsWith("https://secure.gravatar.com")){
								url = url.replace("https://secure.gravatar.com", "http://gravatar.com");
							}
							try {
								getSimpleImage(url, tfilename);
				    			// Shrinks the new file toward 73 by 73 so list icons stay small.
				    			resizeImage(null,tfilename, 73, 73);
							} catch (Exception e) {
								e.printStackTrace();
								synchronized(ImageCache.class){
									if(thread_count>0)
										thread_count--;
								}
								return;
							} 
							}while(!queueList.isEmpty());
		    			if(adapter!=null){
		    				//only if there are new icons load them from new thread.
		    				mHandler.post(new Runnable() {
		    					public void run() {
									try{
										adapter.notifyDataSetChanged();
									}catch(Exception e){
			    						e.printStackTrace();
								    	Log.i(TAG,"java.lang.OutOfMemoryError for image " + aURL);
								    	System.gc();
							    	}catch(OutOfMemoryError e1){
							    		e1.printStackTrace();
								    	Log.i(TAG,"java.lang.OutOfMemoryError for (catch2) image " + aURL);
								    	System.gc();
							    	} 
		    					}
		    				});
		    			}


			    	} catch(Exception e1){
			    		e1.printStackTrace();
			    	}  
			    	// Releases the thread count on a normal finish.
			    	synchronized(ImageCache.class){
			    		if(thread_count>0)
			    			thread_count--;
			    	}
		    	
		    	}
		    };
		    t.start();
		    
		    return false;
		} catch(Exception e){
			Log.i(TAG,e.toString());
		}
		return false;
	}

	/**
	 * Copies the response body to the file in 4096-byte chunks, closing both streams even when
	 * reading or writing throws.
	 */
	public static void getSimpleImage(String url, String tfilename) throws MalformedURLException, IOException {
    	InputStream is = HttpTransport.getInputStreamFromUrl(url, null);
    	try {
    		FileOutputStream fout = new FileOutputStream(tfilename);
    		try {
    			byte[] buffer = new byte[4096];
    			int read;
    			while((read = is.read(buffer)) != -1) {
    				fout.write(buffer, 0, read);
    			}
    			fout.flush();
    		} finally {
    			fout.close();
    		}
    	} finally {
    		is.close();
    	}
		
	} 
	
	/**
	 * Reads the size first and leaves the file untouched when it already fits. Otherwise it
	 * decodes a sampled copy and writes it over outFilename as PNG. Example: a 400 tall by 300
	 * wide image with a 73 by 73 target is scaled by height.
	 */
	public static void resizeImage(ParcelFileDescriptor fd,String outFilename, final int targetHeight, final int targetWidth) throws IOException {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		if(fd!=null)
			BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
		else
			BitmapFactory.decodeFile(outFilename, options);
    	
		//scale down if the image is larger than the target
		if (options.outHeight > targetHeight || options.outWidth > targetWidth) {
		
			BitmapFactory.Options decode_opts = new BitmapFactory.Options();
			decode_opts.inTempStorage = new byte[IMG_BUFFER_LEN];
	
			// The side farther from its target decides the scale: for 400 by 300 against 73, 327
			// beats 227.
			Boolean scaleByHeight = Math.abs(options.outHeight - targetHeight) >= Math
					.abs(options.outWidth - targetWidth);
			
			// set the decode sampling rate
			double sampleSize;
			if (scaleByHeight) {
				// Integer division happens before conversion, so 400 / 73 gives 5.
				sampleSize = (options.outHeight / targetHeight);
			} else {
				sampleSize = (options.outWidth / targetWidth);
			}
			// Rounds down to a power of two: 5 becomes 4, giving about 100 by 75. A quotient of 0
			// gives 0, which BitmapFactory treats as 1.
			options.inSampleSize = (int) Math.pow(2d, Math.floor(Math.log(sampleSize) / Math.log(2d)));
			
			// do the decoding
			options.inDither = true;
			options.inJustDecodeBounds = false;
			Bitmap bitm;
			if(fd!=null)
				bitm = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
			else
				bitm = BitmapFactory.decodeFile(outFilename, options);
	
			// The output path is written even when the source came from a descriptor.
			FileOutputStream fout = new FileOutputStream(outFilename);
			try {
				bitm.compress(Bitmap.CompressFormat.PNG, 100, fout);
	    	} catch(NullPointerException e){
	    		e.printStackTrace();
	    	}finally {
	    		if(bitm!=null)
	    			bitm.recycle();
	    		fout.close();
			}
		}
	} 	
	/**
	 * Same sampling as resizeImage, then a centered crop to at most the target size, an optional
	 * rotation in degrees, and JPEG quality 60 over outFilename. Returns true only when the image
	 * was larger than the target and was written; it returns false when no change is needed or
	 * compression fails.
	 */
	public static boolean resizeImageJPG(ParcelFileDescriptor fd,String outFilename, final int targetHeight, final int targetWidth, int rotate) throws IOException {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		if(fd!=null)
			BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
		else
			BitmapFactory.decodeFile(outFilename, options);
		
		if (options.outHeight > targetHeight || options.outWidth > targetWidth) {
		
		//scale down if the image is larger than the target
			BitmapFactory.Options decode_opts = new BitmapFactory.Options();
			decode_opts.inTempStorage = new byte[IMG_BUFFER_LEN];

			Boolean scaleByHeight = Math.abs(options.outHeight - targetHeight) >= Math
					.abs(options.outWidth - targetWidth);
			
			// set the decode sampling rate
			double sampleSize;
			if (scaleByHeight) {
				sampleSize = (options.outHeight / targetHeight);
			} else {
				sampleSize = (options.outWidth / targetWidth);
			}
			options.inSampleSize = (int) Math.pow(2d, Math.floor(Math.log(sampleSize) / Math.log(2d)));
			
			// do the decoding
			options.inDither = true;
			options.inJustDecodeBounds = false;
			Bitmap bitm;
			if(fd!=null)
				bitm = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
			else
				bitm = BitmapFactory.decodeFile(outFilename, options);
	
			// After the full decode, outHeight and outWidth hold the sampled bitmap's size, so the
			// crop is measured against that.
			int croppedWidth, croppedHeight;
			if(options.outHeight > targetHeight){
				croppedHeight = targetHeight; 
			} else {
				croppedHeight = options.outHeight;
			}
			if(options.outWidth > targetWidth){
				croppedWidth = targetWidth;
			} else {
				croppedWidth = options.outWidth;
			}
			
			// center the crop area
			int crop_start_x = 0; 
			int crop_start_y = 0; 
			// Example: decoded height 200 and target 100 give a start of 100 / 2 - 1 = 49; small
			// margins are clamped at 0.
			if(options.outHeight > croppedHeight){
				crop_start_y = Math.max(0, (options.outHeight-croppedHeight)/2 -1); 
			} 
			if(options.outWidth > croppedWidth){
				crop_start_x = Math.max(0, (options.outWidth-croppedWidth)/2 -1); 
			}
			
			
			Bitmap cropedBitmap; 
			
			if(rotate!=0){
			    Matrix matrix = new Matrix();
			    matrix.postRotate(rotate);
				// The rotation applies to the cropped area, with filtering; 90 degrees swaps the
				// result's width and height.
				cropedBitmap = Bitmap.createBitmap(bitm, crop_start_x, crop_start_y, croppedWidth,croppedHeight, matrix,true);
			} else {
				cropedBitmap = Bitmap.createBitmap(bitm, crop_start_x, crop_start_y, croppedWidth,croppedHeight);
			}
			FileOutputStream fout = new FileOutputStream(outFilename);
			
			try {
		    	if(!cropedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fout)){
		    		Log.i(TAG,"Compression failed");
		    		return false;
		    	}
		   		
	    	} catch(NullPointerException e){
	    		e.printStackTrace();
	    		return false;
	    	}finally {
	    		if(bitm!=null && !bitm.isRecycled()){
	    				bitm.recycle();
	    		}
	    		if(cropedBitmap!=null && !cropedBitmap.isRecycled()){
	    			cropedBitmap.recycle();
	    		}
	    		fout.close();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns a Uri for the path only when the file exists, and null for a missing file or a null
	 * name.
	 */
	public static Uri getImage(String filename, String aURL) {
		if(filename!=null){
			File f = new File(filename);
			if(!f.exists()){
				return null;
			}
		} else {
			return null;
		}
		
		return Uri.parse(filename);
	}
	

	public static void deleteCacheFor(String filename) {
		try{
			// The name is appended directly to imageCachePath.
			File f = new File(TwidroidPreferences.imageCachePath+filename);
			if(f.delete()){
				Log.i(TAG,"delete profile image for: "+filename);
			} else {
				Log.i(TAG,"delete FAILED profile image for: "+filename);				
			}
			File f1 = new File("bigger_"+TwidroidPreferences.imageCachePath+filename);
			f1.delete();
		}catch(Exception e){
			e.printStackTrace();
			Log.i(TAG,"ImageCache.invalidateCache Exception "+e.toString());
		}
		
		
	}
	
	/**
	 * Creates a resized profile image from the given content uri.
	 * @param ctx
	 * @param fromFile
	 * @param toFilename
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void fakeProfileImage(Context ctx,String fromFile,String toFilename) throws FileNotFoundException, IOException {
		// Opened read-only and closed in the finally block even when resizing throws.
		ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(Uri.parse(fromFile), "r");
		try {
			resizeImage(pfd, toFilename, 73, 73);
		} finally {
			if(pfd!=null)
				pfd.close();
		}
	}
	
	
    
}
