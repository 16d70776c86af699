package com.dorretix.excatcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dorretix.utils.PrimitivesBuffer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Stores caught exceptions and uploads them to a given website.
 */
public class OnlineStacktraceExceptionHandler implements ICustomExceptionHandler
{
	/**
	 * This boolean is false if this class is used just to store the stacktraces;
	 * If true, the stacktraces are also forwarded to the permanently
	 * configured server url.
	 */
	private boolean doUpload = true;
	
	/**
	 * The URL where to upload the stacktrace by post.
	 */
	private static String serverUrl = null;
	/**
	 * This is the location where the stacktraces etc. are saved temporarily. They
	 * are deleted after a successful upload.
	 */
	private static String tempPath = null;
	
	/**
	 * Keys and values are added in pairs; upload() pairs them by index, so both lists must stay
	 * the same length.
	 */
	private ArrayList<String> parameterKeys = new ArrayList<String>();
	private ArrayList<String> parameterValues = new ArrayList<String>();
		
	/**
	 * A fallback exception handle to call for every exception we caught.
	 */
	private UncaughtExceptionHandler fallbackExceptionHandler = null;
	
	////////////////////////////////////////////////////////////
	////                        INIT                        ////
	////////////////////////////////////////////////////////////
	
	/**
	 * Since some information have to be constructed for every error in a similar way, all the
	 * needed information is read out in the constructor and used by the other methods.
	 * @param context is used for the absolute temp path in which the saved exceptions are stored.
	 * @param serverUrl is the url at which to upload the stacktraces; may be null.
	 */
	public OnlineStacktraceExceptionHandler(Context context, String serverUrl)
	{
		// we only upload if the serverUrl isn't null
		if (serverUrl == null)
			doUpload = false;
		else
			doUpload = true;
		
		// Static, so the first non-null URL is used for every instance. doUpload still reflects
		// only this constructor's argument.
		if (OnlineStacktraceExceptionHandler.serverUrl == null)
			OnlineStacktraceExceptionHandler.serverUrl = serverUrl;
		
		PackageManager packageManager = context.getPackageManager();
	    try
	    {
	    	// Also static: the first context's files dir is used. The trailing slash matters
	    	// because file names are appended directly.
	    	if (tempPath == null)
	    		tempPath = context.getFilesDir().getAbsolutePath() + "/excatcher_stacktraces/";
			
	    	if (parameterKeys.isEmpty()) {
		    	// and some additional information about the phone
		    	PackageInfo packageInfo;
		    	// If this throws, both lists stay empty and saved traces carry no device
		    	// information. tempPath is already set by then.
		    	packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);    	
		    	
				// add all required information to the lists for uploading
		    	parameterKeys.add("package_name");
		    	parameterValues.add(packageInfo.packageName);
		    	parameterKeys.add("package_version");
		    	parameterValues.add(packageInfo.versionName);
		    	parameterKeys.add("phone_brand");
		    	parameterValues.add(Build.BRAND);
		    	parameterKeys.add("phone_model");
		    	parameterValues.add(Build.MODEL);
		    	parameterKeys.add("android_version");
		    	parameterValues.add(Build.VERSION.RELEASE);
		    	parameterKeys.add("heap_size");
		    	parameterValues.add(Long.toString(Runtime.getRuntime().maxMemory()));
	    	}
	    }
	    catch (Throwable e) {e.printStackTrace();}
		
		// if possible, upload all saved stacktraces asynchronously
		if (OnlineStacktraceExceptionHandler.serverUrl != null)
		{
			// Runs on its own thread so the constructor does not wait on network I/O.
			new Thread(new Runnable()
			{
				public void run()
				{
					uploadStacktraces();
				}
			}).start();
		}
	}
		
	////////////////////////////////////////////////////////////
	////                        RUN                         ////
	////////////////////////////////////////////////////////////
	
	public void setFallbackHandler(UncaughtExceptionHandler fallbackExceptionHandler)
	{
		this.fallbackExceptionHandler = fallbackExceptionHandler;
	}
	
	/**
	 * Handles the uncaught exception of the registered thread.
	 * @param thread is the thread in which the exception occured. This thread uses the uncaught exception handler.
	 * @param caughtException is a Throwable the thread threw (from Thread.run()) or did not catch.
	 */
	public void uncaughtException(Thread thread, Throwable caughtException)
	{		
		// store the exception so it can be uploaded later
		saveException(caughtException, true);
		
		// The trace is written to disk before the fallback handler runs.
		if (fallbackExceptionHandler != null)
			fallbackExceptionHandler.uncaughtException(thread, caughtException);
	}
	
	/**
	 * Convenience method which lets the handler handle caught exceptions.
	 */
	public void caughtException(Throwable e)
	{
		saveException(e, false);
		
		// Unlike the constructor, this uploads on the calling thread.
		uploadStacktraces();
		
		try {
			e.printStackTrace();
		} catch (Throwable e2) {}
	}
	
	private void saveException(Throwable exception, boolean uncaught)
	{
		String stacktrace = "";
		
		// read the stacktrace and convert it to a readable string
		try
		{
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			exception.printStackTrace(printWriter);
			printWriter.flush();
			stacktrace = stringWriter.toString();
		}
		catch (Throwable e2)
		{
			e2.printStackTrace();
			// If the trace cannot be rendered, nothing is saved.
			return;
		}
				
		// save the stacktrace to a file
		FileOutputStream fos_save = null;
		try
		{			
			// make sure that the path exists
			new File(tempPath).mkdirs();
			
			// The file name is the save time in milliseconds; a name already taken by a trace saved
			// in the same millisecond moves on to the next free one. upload() parses it to age the
			// file and sends it as "timestamp".
			long timestamp = System.currentTimeMillis();
			File f_save = new File(tempPath + timestamp);
			while (!f_save.createNewFile())
				f_save = new File(tempPath + (++timestamp));
									
			fos_save = new FileOutputStream(f_save, false);
			PrimitivesBuffer primbuffer = new PrimitivesBuffer(fos_save);
			
			// first we save a UUID for this stacktrace
			primbuffer.writeUUID(UUID.randomUUID());
			
			// this is all what we want to save:
			// First keys, then values, then the uncaught flag, then stacktrace
			primbuffer.writeObject(parameterKeys);
			// Write order must match the read order in upload(): UUID, keys, values, flag, trace.
			primbuffer.writeObject(parameterValues);
			primbuffer.writeBoolean(uncaught);
			primbuffer.writeString(stacktrace);
			
			primbuffer.close();
		}
		catch (Throwable e2)
		{
			e2.printStackTrace();
			if (fos_save != null) try { fos_save.close(); } catch (Throwable e3) {}
		}
	}
	
	////////////////////////////////////////////////////////////
	////                       HELPER                       ////
	////////////////////////////////////////////////////////////
	
	/**
	 * Uploads the given message together with the current logcat output and
	 * information about the device directly to the server, without storing it first.
	 * 
	 * This is a convenience function and it is static - so it is independent from instances
	 * of this class.
	 */
	public static void uploadLogcat(Context context, String message)
	{
		// first read out the logcat output and the other main information (which android version, etc.)
	    try
	    {
	    	StringBuilder log_show = new StringBuilder();
	    	log_show.append(message);
	    	log_show.append("\n");
	    	log_show.append("Logcat output: \n");
	    	
			Process logcat;
			// "-d" dumps the current log and exits, so the read loop reaches end of stream.
			logcat = Runtime.getRuntime().exec("logcat -d");
			BufferedReader br = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
			String read_line;
			while ((read_line = br.readLine()) != null)
			{
				log_show.append(read_line);
				log_show.append("\n");
			}
			br.close();
			logcat.destroy();
			
			// make all the information a suitable list for the upload
	    	List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
	    	
	    	// and some additional information about the phone
			try
			{
		    	PackageInfo packageInfo;
				packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				
		    	parameters.add(new BasicNameValuePair("package_name", packageInfo.packageName));
		    	parameters.add(new BasicNameValuePair("package_version", packageInfo.versionName));
			}
			catch (Throwable e2) { e2.printStackTrace(); }
			
			parameters.add(new BasicNameValuePair("phone_brand", Build.BRAND));
			parameters.add(new BasicNameValuePair("phone_model", Build.MODEL));
			parameters.add(new BasicNameValuePair("android_version", Build.VERSION.RELEASE));
			parameters.add(new BasicNameValuePair("heap_size", Long.toString(Runtime.getRuntime().maxMemory())));
			parameters.add(new BasicNameValuePair("timestamp", Long.toString(System.currentTimeMillis())));
			
			// the stacktrace's string							
			parameters.add(new BasicNameValuePair("stacktrace", log_show.toString()));
			
			// A failed POST is only printed; nothing is stored for a later retry.
			try
			{
				// POST the stacktrace to the specified server
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(OnlineStacktraceExceptionHandler.serverUrl);
				httppost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
				httpclient.execute(httppost);
				httpclient.getConnectionManager().shutdown();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
	    }
	    catch (Throwable e2)
	    {
	    	e2.printStackTrace();
	    }
	}
	
	/**
	 * synchronized guards only this instance. The lock file also excludes other instances and
	 * processes. tryLock returning null, or throwing, skips this pass.
	 */
	public synchronized void uploadStacktraces()
	{
		if (OnlineStacktraceExceptionHandler.serverUrl == null)
			return;
		
		FileChannel channel = null;
		FileLock lock = null;
		
		try {
			// this lock file is used to assure that only one thread uploads the files at a time
			File file = new File(tempPath + "lock.file");
			// This fails while the folder does not exist yet; in that case no trace has been
			// saved.
			RandomAccessFile lockFile = new RandomAccessFile(file, "rw");
			channel = lockFile.getChannel();
			
			lock = channel.tryLock();
			if (lock == null) {
				throw new Exception("lock.file already locked");
			}
			
			upload();
		} catch (Throwable e) {}
		
		// Each cleanup step is wrapped on its own, so a null lock or channel after an early
		// failure is ignored.
		try {
			lock.release();
		} catch (Throwable e) {}
		
		try {
			channel.close();
		} catch (Throwable e) {}
}
	
	/**
	 * 1000 * 60 * 60 * 24 * 10 = 864,000,000 ms.
	 */
	private static final long DELETE_STACKTRACES_OLDER_THAN = 1000L * 60 * 60 * 24 * 10; // currently 10 days
	private synchronized void upload()
	{
		// An instance built with a null URL never uploads, even when another instance set the
		// static URL.
		if (!OnlineStacktraceExceptionHandler.this.doUpload)			
			return;
		
		// check all the files from the 'exceptions'-folder and send
		// them to the server via POST; then delete them
		try
		{					
			File ex_folder = new File(tempPath);
			
			// what files are there?
			File[] ffiles = ex_folder.listFiles();
		
			if (ffiles == null)
				return;
			
			for (File f: ffiles)
			{
				if (!f.exists() || !f.isFile() || f.getName().equals("lock.file"))
					continue;
				
				// if a file's timestamp-filename is too old, we don't want to upload
				// it - and also delete it directly
				long timestamp = Long.parseLong(f.getName());
				// Example: a file named 1000 is deleted once the current time exceeds 864,001,000.
				if (timestamp + DELETE_STACKTRACES_OLDER_THAN < System.currentTimeMillis())
				{
					// delete the file without uploading it
					try {
						f.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// we don't want to upload this one!
					continue;
				}
				
				// open the file
				FileInputStream fis = new FileInputStream(f);

				PrimitivesBuffer primbuffer = new PrimitivesBuffer(fis);
				
				UUID uuid;
				ArrayList<String> parameterKeys, parameterValues;
				try {
					uuid = primbuffer.readUUID();
					
					// get the custom keys and values
					parameterKeys = (ArrayList<String>) primbuffer.readObject();
					parameterValues = (ArrayList<String>) primbuffer.readObject();
				} catch (Throwable e) {
					// A file cut short is kept, as after a failed upload, until it is old enough
					// to be deleted; the loop goes on with the next file.
					e.printStackTrace();
					try { fis.close(); } catch (Throwable e2) {}
					continue;
				}
				
		    	// prepare all the information we want to upload.
		    	List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		    	parameters.add(new BasicNameValuePair("uuid", uuid.toString()));
		    	for (int p = 0; p < parameterKeys.size(); p++) {
		    		parameters.add(new BasicNameValuePair(parameterKeys.get(p), parameterValues.get(p)));
		    	}
		    	try {
		    		// the uncaught flag may be missing in the file; then it is not sent
		    		boolean uncaught = primbuffer.readBoolean();
		    		parameters.add(new BasicNameValuePair("uncaught", Boolean.toString(uncaught)));
		    	} catch (Throwable tt) {}
	    		// This is the save time taken from the file name, not the upload time.
	    		parameters.add(new BasicNameValuePair("timestamp", f.getName()));
		    	
		    	// and read the stack trace from the file
		    	// if there is no stacktrace in the file, the rest is sent without it
		    	try {
		    		String stacktrace = primbuffer.readString();
		    		parameters.add(new BasicNameValuePair("stacktrace", stacktrace));
		    	} catch (Throwable tt) {}
				
				// try to send it
				try
				{
					DefaultHttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(OnlineStacktraceExceptionHandler.serverUrl);
			    	httppost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
					httpclient.execute(httppost);
					httpclient.getConnectionManager().shutdown();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					// The file is kept and retried on the next pass.
					try { fis.close(); } catch (Throwable e2) {}
					continue;
				}
				
				// now close the file and delete it as it isn't needed anymore (the server has it...)			
				primbuffer.close();
				
				try { fis.close(); } catch (Throwable e) {}
				
				// Deletion follows any POST that returned without throwing; the response status is
				// not checked.
				try { f.delete(); } catch (Throwable e) {}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
}
