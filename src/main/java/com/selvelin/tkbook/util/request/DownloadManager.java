/*
 * Downloads one ebook zip over HTTP into a temp folder, moves it into the ebook folder and
 * extracts it there. If a part file already exists, the download resumes from the end of it. The
 * constructor works out the URL and both folder trees, then builds the download task for a caller
 * to execute. When the download ends at exactly 100%, that task starts the extraction task, and a
 * successful extraction records the ebook in the database. Progress goes to the ebook object, the
 * given progress bar and text view, and the home list adapter. Both tasks finish by removing this
 * folder's entry from HomeActivity's shared queue and resetting the parent's buttons through
 * runOnUiThread.
 */
package com.selvelin.tkbook.util.request;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selvelin.tkbook.EbookDetailActivity;
import com.selvelin.tkbook.HomeActivity;
import com.selvelin.tkbook.component.EbookViewHolder;
import com.selvelin.tkbook.db.DatabaseAdapter;
import com.selvelin.tkbook.resource.EbookObject;
import com.selvelin.tkbook.resource.SharedVariable;
import com.selvelin.tkbook.util.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import th.or.evtetix.tkapp.R;

public class DownloadManager {	
	private Context _context;
	private String _contentFolder;
	/**
	 * Holds the bytes already in the temp file plus the bytes read so far. Because it is an int,
	 * it only covers sizes up to Integer.MAX_VALUE bytes.
	 */
	private int _downloadedSize = 0;
	/**
	 * Holds the existing part-file length plus the Content-Length of the requested range, and
	 * serves as the denominator for every percent.
	 */
	private int _totalSize = 0;
	/**
	 * Holds the last published percent, with one decimal. onPostExecute installs only when it
	 * equals 100, and clearDownloadThread sets it back to 0.
	 */
	private float _percent;
	private String _fileUrl ;
	private File _tempEbookDir ;
	private File _ebookDir ;
	private File _tempFile ;
	private InputStream _inputStream = null;
	private FileOutputStream _fileOutputStream = null;
	/**
	 * stopDownload sets this flag. The read loop checks it and stops after the current chunk.
	 */
	private boolean _isStop = false;
	/**
	 * Only EbookDetailActivity and EbookViewHolder get UI calls; a parent of any other type is
	 * passed over by every instanceof branch.
	 */
	private Object _parent = null;
	private EbookObject _ebook = null;
	private ProgressBar _progressBar = null;
	private TextView _progressPercentTextView = null;
	private DatabaseAdapter _db = null;
	private DownloadFileAsyncTask _asyncTask;
	
	public DownloadManager(Context context, String contentFolder, Object parent, ProgressBar progressBar, TextView progressPercentTextView, EbookObject ebook){
		Log.v("TKApp", "DownloadManager => contentFolder: " + contentFolder);
		this._context = context;
		this._contentFolder = contentFolder;
		this._db = new DatabaseAdapter(this._context);
		this._parent = parent;
		this._progressBar = progressBar;
		
		Log.v("TKApp", "_progressPercentTextView001 => " + progressPercentTextView);
		this._progressPercentTextView = progressPercentTextView;
		Log.v("TKApp", "_progressPercentTextView011 => " + this._progressPercentTextView);
		this._ebook = ebook;

		// For example, a contentFolder of "a/b" gives PATH_CONTENT + "a/b.zip".
		_fileUrl = SharedVariable.PATH_CONTENT + _contentFolder + ".zip";
		ContextWrapper cw = new ContextWrapper(context.getApplicationContext());	
		// This call is made only for its effect of creating the app-private directory; the File it
		// returns is discarded.
		cw.getDir("TKApp", Context.MODE_PRIVATE);
		
		// When external storage is not mounted, both roots become the cache dir, so the temp zip
		// path and the final zip path are the same file.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			_ebookDir = new File(Environment.getExternalStorageDirectory(), ".TKApp/Ebook/");
		}else{
			_ebookDir = this._context.getCacheDir();
		}
		
		if(!_ebookDir.exists()){
        	_ebookDir.mkdirs();
        }
		
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			_tempEbookDir = new File(Environment.getExternalStorageDirectory(), ".TKApp/Ebook_Temp/");
		}else{
			_tempEbookDir = this._context.getCacheDir();
		}
		
		if(!_tempEbookDir.exists()){
			_tempEbookDir.mkdirs();
        }
		
		// Every path segment except the last gets a directory under both roots; the last segment
		// is the zip's base name. For "a/b/c" this creates a and a/b, and the zip becomes
		// a/b/c.zip.
		String[] contentFolderArray = _contentFolder.split("/");
		int length = contentFolderArray.length;
		String temp = "";
		
		for(int i=0; i<length-1; i++){
			File newTempDir = new File(_tempEbookDir, temp + contentFolderArray[i]);
			File newDir = new File(_ebookDir, temp + contentFolderArray[i]);
			
			if(!newTempDir.exists()){
				newTempDir.mkdirs();
	        }
			
			if(!newDir.exists()){
				newDir.mkdirs();
	        }
			
			temp = temp + contentFolderArray[i] + "/";
		}
		
		_tempFile = new File(_tempEbookDir, _contentFolder + ".zip");
		_asyncTask = new DownloadFileAsyncTask();
	}
	
	/**
	 * The caller executes this task; each manager builds exactly one.
	 */
	public AsyncTask<Context, Integer, String> getDownloadFileAsyncTask(){
		return this._asyncTask;
	}
	
	/**
	 * Later progress updates and resets go to these new views and parent.
	 */
	public void setParent(Object parent, ProgressBar progressBar, TextView progressPercentTextView){
		this._parent = parent;
		this._progressBar = progressBar;
		Log.v("TKApp", "_parent => " + this._parent);
		
		Log.v("TKApp", "_progressPercentTextViewXX1 => " + progressPercentTextView);
		this._progressPercentTextView = progressPercentTextView;
		Log.v("TKApp", "_progressPercentTextViewX11 => " + this._progressPercentTextView);
	}
	
	/**
	 * onCancelled is called directly here, on the caller's thread, so the queue entry and buttons
	 * are reset at once. The background loop ends on its next chunk. Because the reset zeroes
	 * _percent, onPostExecute normally neither installs nor resets a second time.
	 */
	public void stopDownload(){
		Log.v("TKApp", "stopDownload()");
		_isStop = true;
		
		if(this._asyncTask != null){
			this._asyncTask.onCancelled();
		}
	}
	
	/**
	 * Shared cleanup. It zeroes the percent, closes the output stream, and removes the first queue
	 * entry whose contentFolder matches this one.
	 */
	private void clearDownloadThread(){
		Log.v("TKApp", "DownloadManager => clearDownloadThread() before:" + HomeActivity._contentQueqeArray.size());
		
		this._percent = 0;
		
		try {
			if(_fileOutputStream != null){
				_fileOutputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Iterator<HashMap<String, Object>> iterator = HomeActivity._contentQueqeArray.listIterator();

		while(iterator.hasNext()){
			HashMap<String, Object> item = iterator.next();
			String tempContentFolder = (String) item.get("contentFolder");

			// A queue entry without a contentFolder would throw a NullPointerException here.
			if(tempContentFolder.equals(this._contentFolder)){
				// The loop stops right after this list remove; advancing the iterator after the
				// change would throw ConcurrentModificationException.
				HomeActivity._contentQueqeArray.remove(item);
				break;
			}
		}
		
		Log.v("TKApp", "DownloadManager => clearDownloadThread() after:" + HomeActivity._contentQueqeArray.size());
	}
	
	/**
	 * _context must be an Activity, or the cast throws ClassCastException. The posted runnable
	 * rebuilds the parent's button and progress state, then clears both busy flags on the ebook.
	 */
	private void clearComponent(){
		Log.v("TKApp", "DownloadManager => clearComponent()");
		((Activity)this._context).runOnUiThread(new Runnable() {
			public void run() {
				if(_parent instanceof EbookDetailActivity){
					Log.v("TKApp", "_progressPercentTextViewERROR1");
					((EbookDetailActivity) _parent).setButtonAndProgress();
				}else if(_parent instanceof EbookViewHolder){
					// The view holder needs the id, folder and published date to rebuild its row.
					int ebookId = _ebook.getId(); 
					Date publishedDate = _ebook.getPublishedDate();	
					Log.v("TKApp", "_progressPercentTextViewERROR2");
					((EbookViewHolder) _parent).setButtonAndProgress(null, ebookId, _contentFolder, publishedDate, false, false, null, _context);
				}
				
				_ebook.setIsDownloading(false);
				_ebook.setIsCompressing(false);
			}
		});
	}
	
	/**
	 * Gives the size of the data partition in MiB: blockCount × blockSize / 1048576 (1024 × 1024).
	 * For example, 1,000,000 blocks of 4096 bytes give 3906.25. Casting to float before
	 * multiplying keeps the product from overflowing int.
	 */
	public static float getInternalStorageSpace(){
		StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        float internalStorageSize = (((float)statFs.getBlockCount() * (float)statFs.getBlockSize()) / 1048576);
        return internalStorageSize;
    }

    /**
     * Counts only the blocks available to apps, converted to MiB the same way.
     */
    public static float getInternalFreeSpace(){
    	StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
    	float availableBlocks = (((float)statFs.getAvailableBlocks() * (float)statFs.getBlockSize()) / 1048576);
    	return availableBlocks;
    }

    /**
     * Subtracts available space from total space, so blocks reserved from apps count as used.
     */
    public static float getInternalUsedSpace(){
    	StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
    	float internalStorageSize = (((float)statFs.getBlockCount() * (float)statFs.getBlockSize()) / 1048576);
    	float availableBlocks = (((float)statFs.getAvailableBlocks() * (float)statFs.getBlockSize()) / 1048576);
    	float usedSpace = internalStorageSize - availableBlocks;
    	return usedSpace;
    }
	
	/**
	 * The Context parameter is never read, and the returned string is only logged.
	 */
	private class DownloadFileAsyncTask extends AsyncTask<Context, Integer, String> {
        /**
         * Shows the progress layout, sets the bar to 0 and shows the "pending" text until the
         * first chunk arrives.
         */
        @Override
        protected void onPreExecute() {
        	Log.v("TKApp", "DownloadManager => onPreExecute(" + _contentFolder + ")");
        	
        	if(_parent instanceof EbookDetailActivity){
        		((EbookDetailActivity) _parent).showProgressLayout();
			}else if(_parent instanceof EbookViewHolder){
				((EbookViewHolder) _parent).showProgressLayout();
			}
        	
			_progressBar.setProgress(0);
			_progressPercentTextView.setText(_context.getResources().getString(R.string.pending));
        	super.onPreExecute();
        }

        @Override
        protected String doInBackground(Context... params) {
        	HttpURLConnection urlConnection = null;
        	try {
                URL url = new URL(_fileUrl);

                urlConnection = (HttpURLConnection) url.openConnection();
                
                // For a resume, the part file's length is both the downloaded count and the base
                // of the total, and the Range header asks for the bytes after it. Example: a
                // 400,000-byte part file plus a Content-Length of 600,000 gives a total of
                // 1,000,000, and the first 1024-byte chunk then shows 40.1%.
                if(_tempFile.exists()) {
                	_downloadedSize = (int) _tempFile.length();
                	_totalSize = _downloadedSize;
                	urlConnection.setRequestProperty("Range", "bytes=" + _tempFile.length() + "-");
                	Log.v("TKApp", "DownloadManager => file exist " + _contentFolder + " downloadedSize: " + _downloadedSize);
                } else{
                	// On a fresh manager _downloadedSize is 0, so this requests "bytes=0-".
                	urlConnection.setRequestProperty("Range", "bytes=" + _downloadedSize + "-");
                	Log.v("TKApp", "DownloadManager => file not exist " + _contentFolder + " downloadedSize: " + _downloadedSize);
                }
                
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                
                // A temp file that is already whole gets 416; it goes, so the next try starts anew.
                if(urlConnection.getResponseCode() == 416){
                	_tempFile.delete();
                }
                // getContentLength returns -1 when the server sends no length.
                int remainingSize = urlConnection.getContentLength(); 
                _totalSize = _totalSize + remainingSize;
    			Log.v("TKApp", "DownloadManager => totalSize: " + _totalSize);
    				
    			_inputStream = urlConnection.getInputStream();
    			
    			// A zero count overwrites the temp file; otherwise new bytes are appended after
    			// the existing part.
    			if(_downloadedSize == 0){
        			_fileOutputStream = new FileOutputStream(_tempFile);
        		}else{
        			_fileOutputStream = new FileOutputStream(_tempFile, true);
        		}
    			
    			byte[] buffer = new byte[1024];
    			int bufferLength; 
    			float lastUpdate = 0; 

    		    // The loop ends at end of stream, on a zero-length read, or once _isStop is set.
    		    while ((bufferLength = _inputStream.read(buffer)) > 0 && !_isStop) {
    		    	_fileOutputStream.write(buffer, 0, bufferLength);
    		    	_downloadedSize = _downloadedSize + bufferLength;
    		    	
    		        float percent = ((float)_downloadedSize/_totalSize)*100;
    		        // Locale.US keeps the decimal separator a dot, which parseFloat needs; some
    		        // locales would format a comma instead.
    		        percent = Float.parseFloat(String.format(Locale.US, "%.1f", percent));

    		        // Publishing only when the rounded value changes limits updates to at most
    		        // 1001 (0.0 through 100.0).
    		        if(lastUpdate != percent) {
    		        	lastUpdate = percent;
    		        	// The percent is sent as an Integer scaled by 10, and the cast truncates.
    		        	publishProgress(_downloadedSize, _totalSize, (int)(percent  * 10) );
    		        }
    		    }
    		    
    		    // This close runs only on the normal path; after an exception, clearDownloadThread
    		    // closes the stream.
    		    _fileOutputStream.close();
                
            } catch (MalformedURLException e) {
            	e.printStackTrace();
            	
            	((Activity)_context).runOnUiThread(new Runnable() {
        			public void run() {	
        				Toast.makeText(_context, _context.getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
        			}
        		});
            	
            	// Cleanup runs straight away from the background method, rather than through task
            	// cancellation.
            	onCancelled();
            } catch (IOException e) {
                e.printStackTrace();
                
                ((Activity)_context).runOnUiThread(new Runnable() {
        			public void run() {	
        				Toast.makeText(_context, _context.getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
        			}
        		});
                
                onCancelled();
            } finally {
            	// Closes the connection and its stream, whether the download ended, stopped or failed.
            	if(urlConnection != null){
            		urlConnection.disconnect();
            	}
            }
            // The same string is returned after a failure, so onPostExecute decides success from
            // _percent, not from this result.
            return "download " + _contentFolder + ".zip: complete";
        }
        
        /**
         * values[0] and values[1] carry the byte counts but are unused; only the scaled percent in
         * values[2] drives the UI.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
    		super.onProgressUpdate(values);

            // 573 becomes 57.3, which the ebook keeps for its list row.
    		_percent = (float)values[2]/10;
            _ebook.setProgressPercent(_percent);
    		
    		// Float toString gives text such as "57.3%" or "100.0%".
    		String percentString = _percent + "%";
    		
    		// The bar takes whole numbers: 57.3 shows as 57, and 57.5 as 58.
    		_progressBar.setProgress(Math.round(_percent));
    		_progressPercentTextView.setText(percentString);
    		Log.v("TKApp", "_progressPercentTextView111 => " + String.valueOf(_progressPercentTextView));

    		// Redraws the home list, whose rows read the percent stored on the ebook.
    		HomeActivity._adapter.notifyDataSetChanged();
    	}
        
        /**
         * Runs the same two cleanup steps that stopDownload and the error paths use.
         */
        @Override
        protected void onCancelled() {
        	super.onCancelled();
        	Log.v("TKApp", "DownloadManager => onCancelled()");
        	clearDownloadThread();
        	clearComponent();
        }
        
        @Override
        protected void onPostExecute(String result) {
        	super.onPostExecute(result);
        	Log.v("TKApp", "DownloadManager => onPostExecute(" + _contentFolder + "): " + result);
        	
        	// Installs only when the last published value was exactly 100.0; stopped, short or
        	// failed downloads leave the temp file in place.
        	if(_percent == 100){
        		if(_parent instanceof EbookDetailActivity){
	        		((EbookDetailActivity) _parent).showProgressLayout();
				}else if(_parent instanceof EbookViewHolder){
					((EbookViewHolder) _parent).showProgressLayout();
				}
	        	
				_progressBar.setProgress(100);
				_progressPercentTextView.setText("Success");
				
				// For "a/b/c" this is a/b/c.zip under the ebook root, and its parent a/b becomes
				// the extraction target.
				File destFile = new File(_ebookDir, _contentFolder + ".zip");
				Boolean isMoveSuccess = _tempFile.renameTo(destFile);
		    	
				Log.v("TKApp", "context: " + isMoveSuccess);
				Log.v("TKApp", "destFile.getPath(): " + destFile.getPath());
				Log.v("TKApp", "ebookDir.getPath(): " + _ebookDir.getPath());
				
				//Uncompress
				if(isMoveSuccess){
					// Extraction is started with execute, not on the pool's executor.
					UncompressFileAsyncTask compressTask = new UncompressFileAsyncTask(destFile);
					compressTask.execute(_context);
				}else{
					// After a failed move the temp zip stays, and only the queue entry and buttons
					// are reset.
					Toast.makeText(_context, _context.getString(R.string.move_failed), Toast.LENGTH_SHORT).show();
					
					clearDownloadThread();
					clearComponent();
				}
        	}else if(!_isStop){
        		// The stream ended short of its length, or no length was sent: the queue and the
        		// buttons are reset, and the temp file stays for a resume.
        		clearDownloadThread();
        		clearComponent();
        	}
        }
	}
	
	
	/**
	 * Extracts the moved zip next to itself and deletes it. _isUncompressSuccess becomes true only
	 * when extraction completes and the delete succeeds.
	 */
	private class UncompressFileAsyncTask extends AsyncTask<Context, Integer, String> {
		private File _destFile ;
		private boolean _isUncompressSuccess = false;
		
		public UncompressFileAsyncTask(File destFile){
			_destFile = destFile;
		}
		
		@Override
        protected void onPreExecute() {
        	Log.v("TKApp", "DownloadManager:UncompressFileAsyncTask => onPreExecute(" + _contentFolder + ")");
        	// clearComponent clears this flag again in every ending path.
        	_ebook.setIsCompressing(true);
        	
			_progressBar.setProgress(100);
			_progressPercentTextView.setText(_context.getResources().getString(R.string.installing));
        	super.onPreExecute();
        }
		
		@SuppressLint("ShowToast")
		@Override
		protected String doInBackground(Context... params) {
			try {
				// Entry paths are checked before extracting. A rejecting ZipException is caught
				// below, so nothing is extracted and onPostExecute reports the failure.
				ZipFile zipFile = new ZipFile(_destFile.getPath());
				checkEntryNames(zipFile, _destFile.getParentFile());
				// Entries land in the zip's own folder, beside it.
				zipFile.extractAll(_destFile.getParent());
				
				//delete zip file
				_isUncompressSuccess = _destFile.delete();
				// Called directly rather than published; the override only logs.
				onProgressUpdate(100);
				Log.v("TKApp", "DownloadManager:UncompressFileAsyncTask: _isUncompressSuccess = " + _isUncompressSuccess);
			} catch (ZipException e) {
				e.printStackTrace();
			}
			
			return "uncompress " + _contentFolder + ".zip: complete";
		}
		
		/**
		 * Canonical paths resolve ".." and symbolic links. An entry must equal the base or start
		 * with the base plus a separator; the separator stops a sibling such as /x/ab from
		 * matching a base of /x/a. A null header list is treated as nothing to check. IOException
		 * is rethrown as ZipException, so the caller needs only one catch.
		 */
		private void checkEntryNames(ZipFile zipFile, File targetDir) throws ZipException {
			try {
				String basePath = targetDir.getCanonicalPath();
				List<?> headers = zipFile.getFileHeaders();
				if(headers == null){
					return;
				}
				for(Object header : headers){
					String name = ((FileHeader) header).getFileName();
					String entryPath = new File(targetDir, name).getCanonicalPath();
					if(!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)){
						throw new ZipException("Entry outside target directory: " + name);
					}
				}
			} catch (IOException e) {
				throw new ZipException(e.getMessage());
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
    		super.onProgressUpdate(values);
    		Log.v("TKApp", "DownloadManager:UncompressFileAsyncTask => onProgressUpdate");
    	}
        
        @Override
        protected void onCancelled() {
        	super.onCancelled();
        	Log.v("TKApp", "DownloadManager:UncompressFileAsyncTask => onCancelled()");
        	clearDownloadThread();
        	clearComponent();
        }
        
        @Override
        protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.v("TKApp", "DownloadManager:UncompressFileAsyncTask => onPostExecute(" + _contentFolder + "): " +  result);
			// A zip that could not be extracted is reported, removed and not recorded.
			if(!_isUncompressSuccess){
				Toast.makeText(_context, _context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
				_destFile.delete();
			}else{
				Toast.makeText(_context, "Install \"" + _contentFolder + "\" complete", Toast.LENGTH_SHORT).show();
			
				int ebookId = _ebook.getId();
				String ebookFolder = _ebook.getFolder();
				// The date is stored as the text of Date.toString.
				String ebookPublishedDate = _ebook.getPublishedDate().toString();
				Log.v("TKApp", ebookId + " ebookPublishedDate: " + ebookPublishedDate);
			
				// Insert runs only when updateEbook returns false.
				boolean isUpdate = _db.updateEbook(ebookId, ebookFolder, ebookPublishedDate);
			
				if(!isUpdate){
					_db.insertEbook(ebookId, ebookFolder, ebookPublishedDate);
				}
			
				// Reloads the whole downloaded list into the static field that HomeActivity reads.
				HomeActivity._downloadedEbookList = _db.getAllEbook();
			}
			
			// Both branches finish with the queue and button cleanup.
			clearDownloadThread();
        	clearComponent();
		}
	}
}
