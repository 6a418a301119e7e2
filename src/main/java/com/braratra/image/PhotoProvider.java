/*
 * Uploads a photo to a picture host and turns the host's XML reply into the URL of the stored
 * image. There are two upload paths. In uploadMedia, getBitmapToPost decodes and scales the
 * picture into bitmap_to_post. openPhotoConnection then opens the POST and writes the text fields,
 * uploadBitmap or uploadFile writes the image part and closing boundary on a worker thread, and
 * getConnectionResponse plus parseResponse read the reply. In doUpload, an AsyncTask sends an
 * Apache HttpClient multipart request and reports to a listener. The instance fields carry state
 * from one step to the next, so the steps must run in this order on one instance.
 */
package com.braratra.image;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.velratra.android.misc.HttpTransport;
import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.braratra.TwidroidPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.james.mime4j.MimeException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Generic form-upload transport; getInstance returns one of the host-specific variants for a
 * service name.
 */
public class PhotoProvider extends HttpTransport {

	private static final String TAG = "PhotoProvider";
	static final int bufferlength = 16384;
	/**
	 * Quality 1 skips decoding, so the file bytes are sent as they are. Quality 3 scales towards
	 * 640 pixels, and any other value scales towards 320.
	 */
	protected final int imageQuality;
	/**
	 * Set true by openPhotoConnection when it takes the HTTPS path; it decides whether
	 * httpsurlconnection or connection is read and disconnected.
	 */
	private boolean isOpenSSLConnection = false;
	protected final String name;
	protected final String password;
	/**
	 * Filled by getBitmapToPost and consumed by uploadBitmap's worker, which recycles it and sets
	 * it to null; when it is null, uploadMedia sends the raw file instead.
	 */
	protected Bitmap bitmap_to_post;
	public boolean needXMLSignature() {
		return false;
	}
	public boolean requireFrontendTask() {
		return false;
	}
	public String getServiceName() {
		return null;
	}
	public String uploadPhoto(String filename, Activity twidroidActivity, TwidroidPreferences prefs,
			 Handler m,String caption, Header[] header,onPhotoUploadCompleteListener listener) throws TwitterException,
			IOException {
		return null;
	}

	/** The form fields of an upload: the caption, when there is one, as "message". */
	protected static Map<String, String> captionVars(String caption) {
		Map<String, String> vars = new HashMap<String, String>();
		// A null or empty caption adds no field, so the map can be empty and no text parts are
		// written.
		if (caption != null && caption.length() > 0)
			vars.put("message", caption);
		return vars;
	}

	/**
	 * The form upload the photo hosts share: the picture (scaled, or the file as it is at full
	 * quality) as the part "media" plus the given fields; returns the media URL of the reply.
	 */
	protected String uploadMedia(String filename, Activity twidroidActivity, Handler m, Map<String, String> vars,
			String uploadUrl, String secureUrl, Header[] header) throws TwitterException, IOException {
		// Called for its side effect on bitmap_to_post; the returned value is not used, and the
		// branch below depends on the field having been set first.
		getBitmapToPost(twidroidActivity, filename);
		OutputStream os = openPhotoConnection(vars, uploadUrl, secureUrl, 0, header);
		// Stays false if writing the image part throws; the connection is then disconnected rather
		// than read.
		boolean written = false;
		try {
			if (bitmap_to_post != null)
				uploadBitmap("media", m, os);
			else
				uploadFile("media", filename, os, m, twidroidActivity);
			written = true;
		} finally {
			try {
				// Closing the stream ends the request body; it must happen before the reply is
				// read.
				os.close();
			} finally {
				if (!written) {
					if (account.isEnableSSL() && isOpenSSLConnection)
						httpsurlconnection.disconnect();
					else
						connection.disconnect();
				}
			}
		}

		String response = getConnectionResponse();
		// A null header means openPhotoConnection used basic authentication, so the reply goes to
		// parseResponse; otherwise it goes to parseResponseOAUTH.
		if (header == null)
			return parseResponse(response);
		return parseResponseOAUTH(response);
	}
	
	/*
	 * Some HERO, HTC and MAGIC devices report a size of 0 for the picked file.
	 * In that case the most recently modified file in the camera folder is used instead.
	 */
	public static ParcelFileDescriptor getFileDescriptorWithHeroWorkaround(Context ctx, String filename) throws FileNotFoundException {
		// Throws FileNotFoundException if the URI cannot be opened for reading.
		ParcelFileDescriptor fd = ctx.getContentResolver().openFileDescriptor(Uri.parse(filename), "r");
		
		// The fallback applies only when both tests hold; for example, the model "HTC Magic"
		// upper-cases to "HTC MAGIC" and matches.
		if (( fd.getStatSize() == 0) && (( Build.MODEL.toUpperCase().contains("HERO") || Build.MODEL.toUpperCase().contains("HTC") || Build.MODEL.toUpperCase().contains("MAGIC")))) { 
			Log.i(TAG, "Filesize is 0 for file "+filename);
			File dir = new File("/sdcard/DCIM/100MEDIA");
			
			File lastModifiedFile = null;
	
			// File.list returns null when the path is not a readable directory.
			String names[]=dir.list();
			if (names == null) {
				Log.i(TAG, " "+dir.getAbsolutePath()+"  has no children  exist: "+dir.exists());
			}
			else {

				// Keeps the file with the greatest modification time; because the comparison is
				// strict, a tie keeps the file listed first.
				for (int i=0; i < names.length; i++) {
					File thefile = new File(dir.getAbsolutePath()+"/"+names[i]);

					if (lastModifiedFile == null) {
						lastModifiedFile = thefile;
						continue;
					}
					if (thefile.lastModified() > lastModifiedFile.lastModified()) {
						lastModifiedFile = thefile;
					}

				}
			}
			// If the folder is missing or empty, the original zero-size descriptor is returned.
			if ( lastModifiedFile != null) {
				Log.i(TAG, "Using last modified file "+lastModifiedFile.getName());
				try {
					// The first descriptor is closed before it is replaced, and a failure to close
					// it is ignored.
					fd.close();
				} catch (IOException e) {
				}
				fd = ctx.getContentResolver().openFileDescriptor(Uri.fromFile(lastModifiedFile), "r");
			}
		}
		return fd;
	}

	public PhotoProvider(TwitterAccount account, int imageQuality) {
		this.account = account;
		this.name = account.getUsername();
		this.password = account.getPassword();
		this.imageQuality = imageQuality;
	}

	/**
	 * Both values are HTML-escaped; for example, the title "a&b" becomes "a&amp;b".
	 */
	public static String htmlImageWrapper(String title, String image_url) {
		return  "<html><head><title>"+htmlEncodeNullable(title)+"</title></head><body style=\"margin:0;border:0;\"><img src=\""+
			htmlEncodeNullable(image_url)+"\" border=\"0\" /></body></html>";
	}

	private static String htmlEncodeNullable(String s) {
		// A null value appears as the literal text "null".
		return s == null ? "null" : TextUtils.htmlEncode(s);
	}

	/**
	 * Hosts are tested in order: exact match for the first four, substring match for the plixi
	 * pair, and suffix match for twimg.com. For example, twitpic.com/abc maps to
	 * twitpic.com/show/large/abc. Any other host gives null.
	 */
	public static String getDirectImageUrlForPhotoLink(Uri myUri) {
		if ( myUri.getHost().equals("twitpic.com") )
			return "http://twitpic.com/show/large"+myUri.getPath();

		if ( myUri.getHost().equals("twitgoo.com") )
			return	myUri.toString()+"/img";

		if ( myUri.getHost().equals("phodroid.com") )
			// S3
			return "http://phodroid.s3.amazonaws.com"+myUri.getPath()+".jpg";

		if ( myUri.getHost().equals("yfrog.com") )
			return	myUri.toString()+":iphone";

		if ( myUri.getHost().contains("tweetphoto.com") )
			return "http://api.plixi.com/api/TPAPI.svc/imagefromurl?size=big&url="+myUri.toString();
		
		if (myUri.getHost().contains("plixi.com"))
			return "http://api.plixi.com/api/TPAPI.svc/imagefromurl?size=big&url="+myUri.toString();
		if (myUri.getHost().endsWith("twimg.com")) {
			return myUri.toString();
		}
		return null;
	}
	
	public static int getSampleSize(ParcelFileDescriptor pfd, int quality) throws IOException
		{ 

	        //Decode image size only

	        BitmapFactory.Options o = new BitmapFactory.Options(); 

	        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
	        o.inJustDecodeBounds = true; 

	        BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(),null, o); 
	

	       //The new size we want to scale to 

		    int new_height = 320;
		    int new_width = 320;//TODO should get device resolution 
		    switch (quality) {
		    case 3:		    		
		    	new_height = 640;
		    	new_width = 640;
		    	break;
		    case 1:
		    	new_height = 1024;
		    	new_width = 1024;
		    	break;
		    }
			// Stays 1 when the image fits within the target in both dimensions.
			int insample = 1;
			
			// values to scale to
		    if ((o.outHeight > new_height) || (o.outWidth > new_width)) {	    		
		    	
		    	boolean scaleonheight=false;
		    	
		    	// Scales on whichever dimension exceeds the target by less.
		    	if (Math.abs(o.outHeight-new_height) < Math.abs(o.outWidth - new_width))
		    		scaleonheight = true;
		    	else
		    		scaleonheight = false;
		    	
		    	double sampleSize;
				if (scaleonheight) {
		    		sampleSize = (o.outHeight/new_height);
		    	}
		    	else {
		    		sampleSize = o.outWidth/new_width;
		    	}

				Log.i(TAG, "inSample: "+ ((int)Math.pow(2, Math.floor(Math.log(sampleSize)/Math.log(2)))));
				// Rounds down to a power of two. For example, a 2592x1944 image at the 320 target
				// scales on height: 1944/320 is 6, log2(6) is 2.58, the floor is 2, and the result
				// is 4. If the chosen side is below the target, the integer division gives 0, log
				// gives -Infinity and the result is 0, which BitmapFactory treats as 1.
				insample = (int)Math.pow(2, Math.floor(Math.log(sampleSize)/Math.log(2)));
		    } 
		    return insample;
		      
	}

	protected Bitmap getBitmapToPost(Context ctx,String filename) throws IOException{
		// Returns null without decoding, so the file is sent at full quality.
		if (imageQuality == 1) {
			return null;
		}
		else {
			BitmapFactory.Options opts = new BitmapFactory.Options(); 
			
			Log.i(TAG, "FileUrl: "+filename);
			// Only content URIs are sampled; plain paths are decoded with default options, which
			// means no scaling.
			if (filename.startsWith("content:")) { 
				try {

					ParcelFileDescriptor fd = getFileDescriptorWithHeroWorkaround(ctx, filename);
					try {
					Log.i(TAG, "InSampleSize: "+opts.inSampleSize);
					opts.inSampleSize =getSampleSize(fd,imageQuality);
					Log.i(TAG, "InSampleSizeAfter Decode: "+opts.inSampleSize+ " for filesize: "+fd.getStatSize());
					bitmap_to_post = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, opts);
					// BitmapFactory returns null when it cannot decode; the retry uses the coarser
					// sample size of 16.
					if (bitmap_to_post == null) {
						// try again
						opts.inSampleSize = 16;
						bitmap_to_post = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, opts);
					}
					Log.i(TAG, "FinalSampleSizeAfter Decode: "+opts.inSampleSize);
					} finally {
						// The descriptor is closed whether or not decoding succeeded.
						fd.close();
					}

				
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// TwitterException is unchecked, as openPhotoConnection throws it without a
					// throws clause, so it needs no declaration here.
					throw new TwitterException("Upload failed");
				}
			}
			else {
				Log.i(TAG, "Open File");
				bitmap_to_post = BitmapFactory.decodeFile(filename, opts);
			}
		}
		
		return bitmap_to_post;
	}

	/**
	 * Also serves as the HttpClient socket timeout and as the delay before UploadFileTask cancels
	 * itself.
	 */
	protected static final int timeOutMilliSecs = 190000;
	protected static final int connectTimeOutMilliSecs = 12000;//12 seconds to connect

	/**
	 * Reads the whole reply from whichever connection openPhotoConnection opened; any IOException
	 * is wrapped in a TwitterException.
	 */
	protected String getConnectionResponse() throws TwitterException {
		try {
			String response=null;
			if ( account.isEnableSSL() && isOpenSSLConnection){
				response = toString(httpsurlconnection.getInputStream());
			}else {
				response = toString(connection.getInputStream());
			}
			return response;
		} catch (IOException ex) {
			throw new TwitterException(ex);
		}
	}

	HttpsURLConnection httpsurlconnection;
	/**
	 * Set by the constructor; its SSL setting chooses the connection type.
	 */
	TwitterAccount account;

	HttpURLConnection connection;

	/**
	 * Adds latitude, longitude and a tags field shaped like "geo:lat=48.1 geo:lon=11.5". The
	 * values come from the media-store row for the image when one exists, and otherwise from the
	 * last known location.
	 */
	protected void getGPSLocationFromUri(Activity ctx,Map<String, String> vars, String filename) {
		//Get the uri of the image
		Uri allTweets = Uri.parse(filename);
		Cursor c = ctx.managedQuery(allTweets, null, null, null, null);
		if (c.getCount() > 0) {
			//Image found in Media Library - using media library data
			Log.i(TAG, "Image found in Media Library - using media library data ");
			c.moveToFirst();
			vars.put("latitude", c.getString( c.getColumnIndex("latitude") ) );
			vars.put("longitude", c.getString( c.getColumnIndex("longitude") ));
			vars.put("tags", "geo:lat="+c.getString(c.getColumnIndex("latitude"))+" geo:lon="+c.getString(c.getColumnIndex("longitude")));
			
		}
		else {
			Log.i(TAG, "Image NOT found in Media Library - using current location ");
			try {
				//image not located in media library - extract directly from current location
				LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
				Location currentLoc;
		       
				Criteria criteria = new Criteria();
		        // Uses the best enabled provider. Any exception, including having no provider or
		        // no fix, is swallowed and leaves vars without location entries.
		        currentLoc = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, true));
		        vars.put("latitude", new Double(currentLoc.getLatitude()).toString());
		        vars.put("longitude", new Double(currentLoc.getLongitude()).toString());
		        vars.put("tags", "geo:lat="+new Double(currentLoc.getLatitude()).toString()+" geo:lon="+new Double(currentLoc.getLongitude()).toString());
			} 
			catch (Exception e) {
				//ignore
			}
		} 
		c.close();
		
	}
	
	/**
	 * Writes the image part header, streams the file in 8000-byte chunks on a worker thread, then
	 * writes the closing boundary, posting progress as it goes.
	 */
	public void uploadFile(String postName, String filename, final OutputStream os,final Handler progressHandler,final Activity twidroidActivity) throws IOException{

		// Only content: and file: URIs are accepted; any other string raises a TwitterException.
		if (filename.startsWith("content:") || filename.startsWith("file:")) {
			final ParcelFileDescriptor fd = getFileDescriptorWithHeroWorkaround(twidroidActivity, filename);
			// Closing this stream also closes the descriptor.
			final ParcelFileDescriptor.AutoCloseInputStream inputstream = new ParcelFileDescriptor.AutoCloseInputStream(fd);
			try {
			// Uses the boundary AaB03x, which matches the Content-Type header that
			// openPhotoConnection sets.
			os.write( ("--AaB03x\r\n").toString().getBytes() );
			os.write( ("Content-Disposition: form-data; name=\"" + postName + "\"; filename=\"image.jpg\"\r\n").toString().getBytes() );
			os.write( ("Content-Type: image/jpeg\r\n").toString().getBytes() );
			os.write( ("\r\n").toString().getBytes() );

			// Sets the progress step per chunk, based on available(). For example, 40000 bytes
			// gives 40000/8000 + 1 = 6 and a step of 100/6 = 16. The +1 prevents division by zero
			// for files under 8000 bytes.
			increment  = 100/((inputstream.available()/8000)+1); //increment the progress thermometer
			
			progressHandler.sendEmptyMessage(0);
			// A one-element array carries the worker's IOException back, since the anonymous class
			// can only capture final locals.
			final IOException[] failure = new IOException[1];
			
			Thread thread = new Thread(new Runnable() {
				public void run() {
					byte[] b = new byte[8000];
					int count = 0;
					int len;
					try {
						while ((len = inputstream.read(b)) > 0) {
							os.write(b, 0, len);
							// Each message's what value is the running percentage: the chunk count
							// times the step.
							progressHandler.sendEmptyMessage(++count * increment);
							os.flush();
						}
					} catch (IOException ioe) {
						Log.i(TAG, "IOException "+ioe);
						ioe.printStackTrace();
						failure[0] = ioe;
						return;
					}
					
					try {
					os.write( ("\r\n--AaB03x--\r\n").toString().getBytes() );
					os.flush();
					}
					catch (IOException ioe) {
						failure[0] = ioe;
					}
				}
		});
		thread.start();
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
			// The worker's failure is rethrown on the calling thread after join returns.
			if (failure[0] != null)
				throw failure[0];
			progressHandler.sendEmptyMessage(90);
			} finally {
				inputstream.close();
			}

		}
		else 
			throw new TwitterException("RAW Files not support for video");
	}
	
		
	/**
	 * Written by uploadFile before its worker starts and read by that worker.
	 */
	int increment;
	/**
	 * Compresses bitmap_to_post as JPEG at quality 60 directly into the request stream on a worker
	 * thread, then writes the closing boundary.
	 */
	public void uploadBitmap(String dataname, final Handler progressHandler, final OutputStream os)  throws TwitterException {
	    try {
			os.write( ("--AaB03x\r\n").toString().getBytes() );
			os.write( ("Content-Disposition: form-data; name=\"" + dataname + "\"; filename=\"image.jpg\"\r\n").toString().getBytes() );
			os.write( ("Content-Type: image/jpeg\r\n").toString().getBytes() );
			os.write( ("\r\n").toString().getBytes() );
			

			progressHandler.sendEmptyMessage(10);
			final IOException[] failure = new IOException[1];
			
			Thread thread = new Thread(new Runnable() {
				public void run() {
					bitmap_to_post.compress(Bitmap.CompressFormat.JPEG, 60, os);
					
					try {
					os.write( ("\r\n--AaB03x--\r\n").toString().getBytes() );
					os.flush();
					
					// The pixel memory is released, and the field cleared, only after the closing
					// boundary has been written.
					bitmap_to_post.recycle();
					bitmap_to_post = null;
					}
					catch (IOException ioe) {
						failure[0] = ioe;
					}

				}
				
			});
			
			thread.start();
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
			if (failure[0] != null)
				throw failure[0];
			progressHandler.sendEmptyMessage(90);

	    } catch (IOException ex) {
			// Any IOException, including one raised by the worker, reaches the caller as a
			// TwitterException.
			throw new TwitterException(ex);
		}
	}

	/**
	 * Parses the same format as parseResponse; kept as a separate entry point for
	 * header-authenticated uploads.
	 */
	public String parseResponseOAUTH(String xmlreponse) {
		return parseResponse(xmlreponse);
	}

	/**
	 * Sends a doUpload request off the UI thread. The returned string reaches onPostExecute on the
	 * UI thread, where null means failure.
	 */
	private class UploadFileTask extends AsyncTask<UploadTask, Integer, String> {
		UploadTask task;
		
		@Override
		protected String doInBackground(UploadTask... tasks) {
			task = tasks[0];
			
			// The listener must be non-null here, because its context supplies the power service.
			PowerManager pm = (PowerManager) task.listener.getContext().getSystemService(Context.POWER_SERVICE); 
	        // A full wake lock is held for the whole request and released in the outer finally on
	        // every exit.
	        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Android.Uploader"); 
	        wl.acquire(); 
	        try {
	        	
	        	HttpParams my_httpParams = new BasicHttpParams();
	        	HttpConnectionParams.setConnectionTimeout(my_httpParams, connectTimeOutMilliSecs);
	        	HttpConnectionParams.setSoTimeout(my_httpParams, timeOutMilliSecs);
		    	HttpConnectionParams.setTcpNoDelay(my_httpParams, true);
		    	
				DefaultHttpClient httpClient = new DefaultHttpClient(my_httpParams);
				// Retries up to 3 times, including requests that have already been sent.
				httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler( 3, true ));
				try {
					httpClient.getParams().setParameter( "http.socket.timeout", new Integer( timeOutMilliSecs ) );

					MultipartEntity reqEntity = new MultipartEntity();

					Charset chars = Charset.forName("UTF-8");
					// Each form field becomes a UTF-8 text part.
					for (String key : task.vars.keySet()) {
						reqEntity.addPart( key, new StringBody( (String)task.vars.get(key), chars ) );
					}
					// The file part streams task.in under the field name task.filenameString.
					ByteArrayBody body = new ByteArrayBody( task.in, task.mimeType, task.filename );
					Log.i(TAG, "input body length: " + body.getContentLength() + " filename:  "+ body.getFilename());
					reqEntity.addPart( task.filenameString, body );
					
					HttpPost post = new HttpPost(new URI(task.uploadUrl ));
					if (task.headers != null) {
						for (int i=0;i<task.headers.length;i++) {
							post.setHeader(task.headers[i]);
						}                     
					}

					post.setEntity( reqEntity );

					HttpResponse response = httpClient.execute( post );
					// A status other than 200 logs the body and returns null, which leads to the
					// listener's error callback.
					if (response.getStatusLine().getStatusCode() != 200) {
						Log.e(TAG,	"--------Error--------Response Status line code:" + response.getStatusLine() );
						String res = TwitterApiWrapper.getResponse(response.getEntity());
						Log.i(TAG, "Response: "+res);
						return null;
					}

					String result = TwitterApiWrapper.getResponse(response.getEntity());
					httpClient.getConnectionManager().shutdown();
					if (task.headers == null)
						return parseResponse(result);
					else
						return parseResponseOAUTH(result);
					
					
				} catch (PhotoUploadCancelledException e) {
				}catch ( Exception ex ) {
					Log.e(TAG, "---------Error-----" + ex.getMessage() );
					ex.printStackTrace();
					return null;
				}
				finally {
					// Runs on every exit, so the connection manager is shut down and task.in is
					// closed even after an error.
					httpClient.getConnectionManager().shutdown();
					try {
						task.in.close();
					} catch (IOException e) {
					}
				}
			} finally {
	        	if( wl != null ) {
	        		Log.i(TAG, "++WakeLock released++");
	        		wl.release();
	        	}
	        }
	        // Reached only when PhotoUploadCancelledException was caught. onPostExecute treats ""
	        // as a result, and triggerOnPhotoUploadComplete passes it on unless the listener is
	        // cancelled.
	        return "";
		}

		@Override
		protected void onProgressUpdate(Integer... progress){
			if(task.listener!=null){
				task.listener.onProgress(progress[0]);
			}
		}

		@Override
		protected void onPreExecute(){
			// cancel the task once the upload timeout has passed
			new Thread(){
				public void run(){
					try {
						sleep(timeOutMilliSecs);
						cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		
		@Override
		protected void onPostExecute(String resultString){
			if(resultString==null) {
				if(task.listener!=null)
					task.listener.triggerOnError(resultString,null);
			}
			else if(task.listener!=null)
				task.listener.triggerOnPhotoUploadComplete(resultString);
		}
		/**
		 * Streams an InputStream as a multipart body, reporting progress and stopping on
		 * cancellation.
		 */
		private class ByteArrayBody extends AbstractContentBody {

			InputStream inputStream;
			private final String fileName;
			
			byte buffer[] = new byte[8192];
			
			public ByteArrayBody(InputStream inputStream, String mime, String fileName) {
				super(mime);
				this.inputStream = inputStream;
				this.fileName = fileName;
				
			}

			
			@Override
			public String getFilename() {
				return fileName;
			}

			@Override
			public void writeTo(OutputStream out, int mode) throws IOException, MimeException {
				int len = 0;
				// The total is taken from available() before reading. Progress is cur*100/total;
				// for example, 8192 bytes of 200000 gives 4.
				int total = inputStream.available();
				int cur =0;
				while ((len = inputStream.read(buffer)) > 0) {
					out.write(buffer,0,len);
					cur+=len;
					// The listener's cancelled flag is checked after each chunk, and throwing
					// aborts the request.
					if(task.listener!=null && task.listener.cancelled){
						Log.i(TAG,"Exception stop upload");
							throw new MimeException("Cancelled");
					}
					
					publishProgress(cur*100/total);
				}
				
				
			}


			@Override
			public String getCharset() {
				return null;
			}


			@Override
			public long getContentLength() {
				// Reports available() as the length, or 0 if that call fails.
				long len = 0;
				try {
					len = inputStream.available();
				} catch (IOException e) { }
				// return content length of file
				return len;
			}


			@Override
			public String getTransferEncoding() {
				return "binary";
			}

		}
		
	}
	/**
	 * Fills an UploadTask and starts UploadFileTask, then returns null at once; the result arrives
	 * only through the listener. AsyncTask.execute must be called on the UI thread.
	 */
	public HttpEntity doUpload(String uploadUrl,Map<String,String> vars,String filenameString, InputStream in, String mimeType, String filename, Header[] header,onPhotoUploadCompleteListener listener) {
		UploadTask task = new UploadTask();
		task.uploadUrl = uploadUrl;
		task.vars = vars;
		task.filenameString = filenameString;
		task.in = in;
		task.mimeType = mimeType;
		task.filename = filename;
		task.headers = header;
		task.listener = listener;

		
		new UploadFileTask().execute(task);
		
		
		return null;
	}
	
	/**
	 * Holds the arguments of one doUpload call for the background task.
	 */
	static class UploadTask{
		String uploadUrl;
		Map<String,String> vars;
		String filenameString;
		InputStream in;
		String mimeType;
		String filename;
		Header[] headers;
		public onPhotoUploadCompleteListener listener;
	}
	/**
	 * Opens a POST to secureUrl over HTTPS when the account enables SSL and secureUrl is non-null,
	 * and to uploadUrl otherwise. It sets the multipart type, the timeouts and, when no headers
	 * are given, basic authentication, then writes one part per field. The stream it returns is
	 * positioned for the caller to write the image part and the closing boundary.
	 */
	public OutputStream openPhotoConnection(Map<String,String> vars,String uploadUrl,String secureUrl,int content_length,Header[] header) {
		OutputStream os = null;
		if (account.isEnableSSL() && secureUrl!=null) {
			isOpenSSLConnection = true;

			try {
				URL url_tmp = new URL(secureUrl);
				httpsurlconnection = (HttpsURLConnection)url_tmp.openConnection();
				httpsurlconnection.setRequestMethod("POST");
				httpsurlconnection.setDoOutput(true);
				httpsurlconnection.setDoInput(true);
				httpsurlconnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=AaB03x");
				httpsurlconnection.setReadTimeout(timeOutMilliSecs);
				httpsurlconnection.setConnectTimeout(connectTimeOutMilliSecs);

				if (header == null)
					setBasicAuthentication(this.name, this.password, httpsurlconnection);
				
				setRequestHeaders(header,httpsurlconnection);

				StringBuilder encodedData = new StringBuilder();

				for (String key : vars.keySet()) {
					encodedData.append(getMultiPart(key, vars.get(key), "AaB03x"));
				}

				Log.i(TAG, encodedData.toString());
				os = httpsurlconnection.getOutputStream();
				os.write(encodedData.toString().getBytes());

			} catch ( IOException ex ) {
				throw new TwitterException(ex);
			} catch ( Exception ex ) {
				// Any other failure, such as the connection not being HTTPS, is also wrapped.
				throw new TwitterException(ex);
			}
		}
		else {
			try {
				URL url = new URL(uploadUrl);
				connection = (HttpURLConnection)url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=AaB03x");
				connection.setReadTimeout(timeOutMilliSecs);
				connection.setConnectTimeout(connectTimeOutMilliSecs);

				if (header == null)
					setBasicAuthentication(this.name, this.password, connection);
				setRequestHeaders(header,connection);
				StringBuilder encodedData = new StringBuilder();

				for (String key : vars.keySet()) {
					encodedData.append(getMultiPart(key, vars.get(key), "AaB03x"));
				}

				os = connection.getOutputStream();
				os.write(encodedData.toString().getBytes());

			} catch ( IOException ex ) {
				throw new TwitterException(ex);
			}
		}
		return os;
	}
	
	/**
	 * Expects an rsp element whose stat or status attribute is "ok", and returns the text of its
	 * mediaurl child. For example, <rsp stat="ok"><mediaurl>X</mediaurl></rsp> returns X. If there
	 * is no such child, the result is null.
	 */
	public String parseResponse(String xmlreponse) {
		try {
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			dbfactory.setNamespaceAware(true);
			try {
				// External entities are turned off where the parser supports it; unsupported
				// features are ignored.
				dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features
			}

			DocumentBuilder domparser = dbfactory.newDocumentBuilder();
			Document doc = domparser.parse(new InputSource( new StringReader(xmlreponse) ) );

			NodeList rsp_elem = doc.getElementsByTagName("rsp");
			String mediaurl = null;

			// either the "stat" or the "status" attribute may report success
			boolean ok = (rsp_elem.item(0).getAttributes().getNamedItem("stat") != null
					&& rsp_elem.item(0).getAttributes().getNamedItem("stat").getNodeValue().compareTo("ok") == 0)
					|| (rsp_elem.item(0).getAttributes().getNamedItem("status") != null
					&& rsp_elem.item(0).getAttributes().getNamedItem("status").getNodeValue().compareTo("ok") == 0);
			if ( ok ) {
				NodeList elem = rsp_elem.item(0).getChildNodes();
				for (int i=0; i < elem.getLength(); i++)
					if (elem.item(i).getNodeName().compareTo("mediaurl") == 0)
						mediaurl = elem.item(i).getFirstChild().getNodeValue();
			} else {
				// On failure, the err element's code and msg become a TwitterException, which the
				// outer catch wraps again.
				NodeList elem = doc.getElementsByTagName("err");
				int code = Integer.parseInt( elem.item(0).getAttributes().getNamedItem("code").getNodeValue() );
				String msg = elem.item(0).getAttributes().getNamedItem("msg").getNodeValue();

				throw new TwitterException( msg, code );
			}
			Log.i(TAG, "::parseResponse: " + mediaurl);
			return mediaurl;
		} catch ( Exception ex ) {
			throw new TwitterException(ex);
		}
	}

	/**
	 * Names are matched exactly; "tweetphoto", "plixi" and every unmatched name all yield Plixi.
	 */
	public static final PhotoProvider getInstance(TwitterAccount account,String servicename,int imageQuality) {
		if ( servicename.equals("twitpic"))
			return new TwitPic(account,imageQuality);
		if ( servicename.equals("twitgoo"))
			return new Twitgoo(account,imageQuality);
		if ( servicename.equals("yfrog"))
			return new YFrog(account,imageQuality);
		if ( servicename.equals("posterous"))
			return new Posterous(account,imageQuality);
		if ( servicename.equals("tweetphoto"))
			return new Plixi(account,imageQuality);
		if (servicename.equals("plixi")) 
			return new Plixi(account,imageQuality);
		return new Plixi(account,imageQuality);
	}

	/**
	 * Receives upload results. Its cancelled flag, set by setCancelled or triggerOnError,
	 * suppresses the completion callback and stops ByteArrayBody.writeTo.
	 */
	public static abstract class onPhotoUploadCompleteListener {
		public abstract void onPhotoUploadComplete(String resultString);
		public abstract void onProgress(int progress);
		public abstract void onError(String resultString,Exception e);
		boolean cancelled = false;
		Context context;

		public onPhotoUploadCompleteListener(Context context){
			this.context = context;
		}
		
		public void setCancelled(){
			Log.i(TAG, "Upload Cancelled");
			cancelled = true;
		}
		
		public void triggerOnPhotoUploadComplete(String s) {
			if(!cancelled)
			onPhotoUploadComplete(s);
		}

		/**
		 * Marks the listener cancelled before reporting, so a later completion call is ignored.
		 */
		public void triggerOnError(String resultString, Exception e) {
			cancelled = true;
			onError(resultString,e);
		}
		
		public Context getContext(){
			return context;
		}
	}

	/**
	 * A MimeException subtype that doInBackground catches separately, returning "" instead of
	 * null.
	 */
	public static class PhotoUploadCancelledException extends MimeException {
	
		private static final long serialVersionUID = 1801143489400000176L;

		public PhotoUploadCancelledException(String message) {
			super(message);
		}
		
	}
	

}
