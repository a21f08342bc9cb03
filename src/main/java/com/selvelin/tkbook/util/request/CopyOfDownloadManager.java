/*
 * Downloads one ebook zip over HTTP into a temp directory, resuming a partial file with a Range
 * header, then moves it into the ebook directory and extracts it there. The manager keeps a list
 * of UI parents (detail screens and list view holders), and every task callback walks that list to
 * show pending, percent, installing or reset states. DownloadFileAsyncTask runs first, and its
 * onPostExecute starts UncompressFileAsyncTask only when the last published percent is 100 and the
 * move succeeded. Both tasks end by removing this folder's entry from HomeActivity's shared queue
 * and resetting each parent through clearComponent, which casts _context to Activity.
 */
package com.selvelin.tkbook.util.request;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selvelin.tkbook.EbookDetailActivity;
import com.selvelin.tkbook.HomeActivity;
import com.selvelin.tkbook.component.EbookArrayAdapter;
import com.selvelin.tkbook.component.EbookViewHolder;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import th.or.evtetix.tkapp.R;

public class CopyOfDownloadManager {
	private Context _context;
	private String _contentFolder;
	private String _fileUrl;
	/**
	 * Entries are expected to be EbookDetailActivity or EbookViewHolder objects, the two types
	 * every callback branches on.
	 */
	private List<Object> _parentList = new ArrayList<Object>();
	/**
	 * Holds the ebooks of the view holders in _parentList, so setParent can tell whether a holder
	 * for the same folder is already attached.
	 */
	private List<EbookObject> _parentObjectList = new ArrayList<EbookObject>();
	private DownloadFileAsyncTask _asyncTask;
	private File _tempEbookDir, _tempFile;
	/**
	 * Counts bytes already in the temp file plus bytes read in this run, while _totalSize is the
	 * prior bytes plus this response's content length.
	 */
	private int _downloadedSize = 0;
	private int _totalSize = 0;
	private InputStream _inputStream = null;
	private FileOutputStream _fileOutputStream = null;
	/**
	 * Set by stopDownload and read by the background read loop once per chunk.
	 */
	private boolean _isStop = false;
	/**
	 * Last published percent with one decimal, such as 45.3, which onPostExecute compares with
	 * exactly 100 to decide whether to install.
	 */
	private float _percent;
	/**
	 * Only set when the constructor's parent is a view holder; otherwise clearComponent falls back
	 * to id -1 and a null date.
	 */
	private EbookObject _ebook = null;
	
	/**
	 * Builds the URL as PATH_CONTENT plus folder plus ".zip" and picks the temp directory on
	 * mounted external storage, else the app cache. For folder "book1" the temp file is
	 * ".TKApp/Ebook_Temp/book1.zip". The task is created but not started.
	 */
	public CopyOfDownloadManager (Context context, String contentFolder, Object parent) {
		Log.v("TKApp", "DownloadManager => contentFolder: " + contentFolder);
		this._context = context;
		this._contentFolder = contentFolder;
		_parentList.add(parent);
		if (parent instanceof EbookViewHolder) {
			// The ebook comes from the tag of the holder's percent text view, which must hold an
			// EbookObject for this cast to work.
			EbookObject ebook = (EbookObject) ((EbookViewHolder) parent).progressPercentTextView.getTag();
			_parentObjectList.add(ebook);
			_ebook = ebook;
		}
		_fileUrl = SharedVariable.PATH_CONTENT + _contentFolder + ".zip";
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			_tempEbookDir = new File(Environment.getExternalStorageDirectory(), ".TKApp/Ebook_Temp/");
        } else {
        	_tempEbookDir = _context.getCacheDir();
        }
		if (!_tempEbookDir.exists()) {
        	_tempEbookDir.mkdirs();
        }
		_tempFile = new File(_tempEbookDir, _contentFolder + ".zip");
		
		Log.v("TKApp", "get file zip ==> " + _tempFile);
		Log.v("TKApp", "get file zip 2 ==> " + _contentFolder);
		_asyncTask = new DownloadFileAsyncTask();
	}
	
	/**
	 * The constructor never executes the task, so the caller starts it through this getter.
	 */
	public AsyncTask<Context, Integer, String> getDownloadFileAsyncTask() {
		return _asyncTask;
	}
	
	/**
	 * Adds the activity, then rebuilds the list through a LinkedHashSet so a repeated attach
	 * leaves one entry in first-seen order. _context also switches to this activity, so later
	 * toasts and runOnUiThread calls go through it.
	 */
	public void setParent(EbookDetailActivity ebookDetailActivity) {
		Log.v("TKApp", "setParent by EbookDetailActivity: size = " + _parentList.size() +  " ," + _parentList);
		_parentList.add(ebookDetailActivity);
		Set<Object> uniqueList = new LinkedHashSet<Object>(_parentList);
		_parentList = new ArrayList<Object>(uniqueList);
		_context = ebookDetailActivity;
		
	}
	
	/**
	 * Holders are matched by their tagged ebook's folder, not by identity: if a holder for "book1"
	 * is already listed, another holder showing "book1" is not added.
	 */
	public void setParent(EbookViewHolder ebookViewHolder, EbookArrayAdapter ebookArrayAdapter) {
		Log.v("TKApp", "setParent by EbookViewHolder: " + " size = " + _parentList.size() + " ,object = " + ebookViewHolder.progressPercentTextView.getTag() + " ," + _parentList);
		EbookObject ebookObject = (EbookObject) ebookViewHolder.progressPercentTextView.getTag();
		String contentFolder = ebookObject.getFolder();
		boolean status = false;
		Iterator<EbookObject> itTemp = _parentObjectList.listIterator();
		while (itTemp.hasNext()) {
			EbookObject temp = itTemp.next();
			String tempContenFolder = temp.getFolder();
			if (tempContenFolder.equals(contentFolder)) {
				status = true;
				break;
			}
		}
		if (!status) {
			_parentObjectList.add(ebookObject);
			_parentList.add(ebookViewHolder);
		}
	}
	
	/**
	 * Detaches only the given activity; view holders stay in the list.
	 */
	public void removeParent(EbookDetailActivity ebookDetailActivity) {
		if (_parentList != null && !_parentList.isEmpty()) {
			_parentList.remove(ebookDetailActivity);
		}
	}
	
	/**
	 * Calling onCancelled here clears the queue entry and resets the UI at once, while the
	 * background loop stops on its next chunk via _isStop.
	 */
	public void stopDownload() {
		Log.v("TKApp", "stopDownload()");
		_isStop = true;
		if (_asyncTask != null) {
			_asyncTask.onCancelled();
		}
	}
	
	/**
	 * Resets _percent to 0, closes the output stream and removes the first queue map whose
	 * "contentFolder" equals this folder.
	 */
	private void clearDownloadThread() {
		Log.v("TKApp", "DownloadManager => clearDownloadThread() before:" + HomeActivity._contentQueqeArray.size());
		_percent = 0;
		try {
			if (_fileOutputStream != null) {
				_fileOutputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Iterator<HashMap<String, Object>> it = HomeActivity._contentQueqeArray.listIterator();
		while (it.hasNext()) {
			HashMap<String, Object> temp = it.next();
			String contentName = (String) temp.get("contentFolder");
			if (contentName.equals(_contentFolder)) {
				HomeActivity._contentQueqeArray.remove(temp);
				// Breaking right after the removal keeps the iterator from advancing over a list
				// changed behind it.
				break;
			}
		}
		Log.v("TKApp", "DownloadManager => clearDownloadThread() after:" + HomeActivity._contentQueqeArray.size());
	}
	
	/**
	 * Resets every parent on the UI thread: a detail activity redraws its buttons, and a view
	 * holder clears its ebook's downloading and compressing flags and redraws as not downloading.
	 */
	private void clearComponent() {
		Log.v("TKApp", "DownloadManager => clearComponent():" + _parentList);
		if (!_parentList.isEmpty()) {
			((Activity) _context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Iterator<Object> it = _parentList.listIterator();
					while (it.hasNext()) {
						Object parent = it.next();
						if (parent instanceof EbookDetailActivity) {
							EbookDetailActivity ebookDetailActivity = (EbookDetailActivity) parent;
							ebookDetailActivity.setButtonAndProgress();
						} else if (parent instanceof EbookViewHolder) {
							EbookViewHolder ebookViewHolder = (EbookViewHolder) parent;
							((EbookObject) ebookViewHolder.progressPercentTextView.getTag()).setIsDownloading(false);
							((EbookObject) ebookViewHolder.progressPercentTextView.getTag()).setIsCompressing(false);
							int ebookId = -1;
							Date publishedDate = null;
							if (_ebook != null) {
								ebookId = _ebook.getId();
								publishedDate  = _ebook.getPublishedDate();
							}

							ebookViewHolder.setButtonAndProgress(null, ebookId ,
									_contentFolder, publishedDate, false, false, null, _context);
						}
					}
				}
			});
		}
	}
	
	private class DownloadFileAsyncTask extends AsyncTask<Context, Integer, String> {
		
		@Override
		protected void onPreExecute() {
			Log.v("TKApp", "DownloadManager => onPreExecute(" + _contentFolder + ")");
			if (!_parentList.isEmpty()) {
				Iterator<Object> it = _parentList.listIterator();
				while (it.hasNext()) {
					Object parent = it.next();
					ProgressBar progressBar = null;
					TextView progressPercentTextView = null;
					if (parent instanceof EbookDetailActivity) {
						EbookDetailActivity ebookDetailActivity = (EbookDetailActivity) parent;
						ebookDetailActivity.showProgressLayout();
						progressBar = ebookDetailActivity.getProgressBar();
						progressPercentTextView = ebookDetailActivity.getProgressPercentTextView();
					} else if (parent instanceof EbookViewHolder) {
						EbookViewHolder ebookViewHolder = (EbookViewHolder) parent;
						ebookViewHolder.showProgressLayout();
						progressBar = ebookViewHolder.progressBar;
						progressPercentTextView = ebookViewHolder.progressPercentTextView;
					}
					
					progressBar.setProgress(0);
					progressPercentTextView.setText(_context.getResources().getString(R.string.pending));
				}
			}
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Context... params) {
			HttpURLConnection connection = null;
			try {
				URL url = new URL(_fileUrl);
				connection =(HttpURLConnection) url.openConnection();
				
				// Resume from the end of an existing partial temp file
				if (_tempFile.exists()) {
					// Prior bytes count toward both totals, so percent includes them: 300 KB on
					// disk plus a 700 KB response gives a total of 1000 KB and starts at 30%.
					_downloadedSize = (int) _tempFile.length();
					_totalSize = _downloadedSize;
					connection.setRequestProperty("Range", "bytes="+(_tempFile.length())+"-");
					Log.v("TKApp", "DownloadManager => file exist " + _contentFolder + " downloadedSize: " + _downloadedSize);
				} else {
					// With no temp file, the range starts at _downloadedSize, which is 0 for a
					// fresh manager.
					connection.setRequestProperty("Range", "bytes="+(_downloadedSize)+"-");
					Log.v("TKApp", "DownloadManager => file not exist " + _contentFolder + " downloadedSize: " + _downloadedSize);
				}
				
				connection.setDoInput(true);
				connection.setDoOutput(true);
				
				// A temp file that is already whole gets 416; it goes, so the next try starts anew.
				if (connection.getResponseCode() == 416) {
					_tempFile.delete();
				}
				int remainingSize = connection.getContentLength();
				_totalSize = _totalSize + remainingSize;
				
				Log.v("TKApp", "DownloadManager => totalSize: " + _totalSize);

				_inputStream = connection.getInputStream();

				// When resuming, the stream opens in append mode so existing bytes stay; otherwise
				// the file is created or truncated.
				if (_downloadedSize == 0) {
					_fileOutputStream = new FileOutputStream(_tempFile);
				} else {
					_fileOutputStream = new FileOutputStream(_tempFile, true);
				}

				byte[] buffer = new byte[1024];
				int bufferLength = 0;
				float percentLast = 0;

				// Ends at end of stream, or on the stop flag after a chunk is read but before it
				// is written.
				while( (bufferLength = _inputStream.read(buffer)) > 0 ) {	
					if (_isStop) {
						break;
					}
					_fileOutputStream.write(buffer, 0, bufferLength);
					_downloadedSize += bufferLength;
					float percent = ((float) _downloadedSize / _totalSize) * 100;
					// Rounds to one decimal with Locale.US so the separator is a point, which
					// parseFloat accepts on any device locale.
					float percentFormat = Float.parseFloat(String.format(Locale.US, "%.1f", percent));
					// Publishes only when the rounded value changes, packing percent times ten as
					// an Integer: 45.3 goes as 453.
					if (percentLast != percentFormat) {
						publishProgress(_downloadedSize, _totalSize, (int) (percentFormat * 10));
						percentLast = percentFormat;
					}
				}

				_fileOutputStream.close();
			} catch(MalformedURLException mue) {
				mue.printStackTrace();
				((Activity) _context).runOnUiThread(new Runnable()  {
					@Override
					public void run() {
						Toast.makeText(_context, _context.getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
					}
				});
				onCancelled();
			} catch(IOException ioe) {
				ioe.printStackTrace();
				((Activity) _context).runOnUiThread(new Runnable()  {
					@Override
					public void run() {
						Toast.makeText(_context, _context.getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
					}
				});
				onCancelled();
			} finally {
				// Closes the connection and its stream, whether the download ended, stopped or failed.
				if (connection != null) {
					connection.disconnect();
				}
			}
			// Returned whether the download finished, stopped or failed; onPostExecute decides by
			// _percent, not by this text.
			return "download " + _contentFolder + ".zip: complete";
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			if (!_parentList.isEmpty()) {
				// Undoes the packing: 453 becomes 45.3, shown as "45.3%" with the bar at the
				// rounded 45.
				_percent = (float) progress[2] / 10;
				final String percentString = _percent + "%";
				Iterator<Object> it = _parentList.listIterator();
				while (it.hasNext()) {
					Object parent = it.next();
					ProgressBar progressBar = null;
					TextView progressPercentTextView = null;
					if (parent instanceof EbookDetailActivity) {
						EbookDetailActivity ebookDetailActivity = (EbookDetailActivity) parent;
						progressBar = ebookDetailActivity.getProgressBar();
						progressPercentTextView = ebookDetailActivity.getProgressPercentTextView();
					} else if (parent instanceof EbookViewHolder) {
						EbookViewHolder ebookViewHolder = (EbookViewHolder) parent;
						progressBar = ebookViewHolder.progressBar;
						progressPercentTextView = ebookViewHolder.progressPercentTextView;
						((EbookObject) ebookViewHolder.progressPercentTextView.getTag()).setProgressPercent(_percent);
					}
					progressBar.setProgress(Math.round(_percent));
					progressPercentTextView.setText(percentString);
				}
			}
			
		}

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
			// Only an exact 100 proceeds; 99.96% formats as "100.0" and qualifies, while any
			// cleanup has already reset the value to 0.
			if (_percent == 100) {
				if (!_parentList.isEmpty()) {
					Iterator<Object> it = _parentList.listIterator();
					while (it.hasNext()) {
						Object parent = it.next();
						ProgressBar progressBar = null;
						TextView progressPercentTextView = null;
						if (parent instanceof EbookDetailActivity) {
							EbookDetailActivity ebookDetailActivity = (EbookDetailActivity) parent;
							ebookDetailActivity.showProgressLayout();
							progressBar = ebookDetailActivity.getProgressBar();
							progressPercentTextView = ebookDetailActivity.getProgressPercentTextView();
						} else if (parent instanceof EbookViewHolder) {
							EbookViewHolder ebookViewHolder = (EbookViewHolder) parent;
							ebookViewHolder.showProgressLayout();
							progressBar = ebookViewHolder.progressBar;
							progressPercentTextView = ebookViewHolder.progressPercentTextView;
						}
						progressBar.setProgress(100);
						progressPercentTextView.setText("Success");
					}
				}
				
				// The destination directory is chosen the same way as the temp directory, on
				// external storage or in the cache.
				File ebookDir;
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		            ebookDir = new File(Environment.getExternalStorageDirectory(), ".TKApp/Ebook/");
		        } else {
		        	ebookDir = _context.getCacheDir();
		        }
				if (!ebookDir.exists()) {
					ebookDir.mkdirs();
		        }
				File destFile = new File(ebookDir, _contentFolder + ".zip");
		        Boolean isMoveSuccess = _tempFile.renameTo(destFile);
				Log.v("TKApp", "isMoveSuccess: " + isMoveSuccess );
				Log.v("TKApp", "destFile.getPath(): " + destFile.getPath() );
				Log.v("TKApp", "ebookDir.getPath(): " + ebookDir.getPath() );
				// On a failed move the zip is not extracted; the user sees a toast and the task
				// state is cleared.
				if (isMoveSuccess) {
					UncompressFileAsyncTask uncompressFile = new UncompressFileAsyncTask(ebookDir, destFile);
					uncompressFile.execute(_context);
				} else {
					Toast.makeText(_context, _context.getString(R.string.move_failed), Toast.LENGTH_SHORT).show();
					clearDownloadThread();
					clearComponent();
				}
				
			}
			
		}
	}
	
	/**
	 * Extracts the moved zip in the background and reports the install result once it has
	 * finished.
	 */
	private class UncompressFileAsyncTask extends AsyncTask<Context, Integer, String> {
		private File _ebookDir;
		private File _destFile;
		private boolean _isUncompressSuccess = false;
		
		public UncompressFileAsyncTask(File ebookDir, File destFile) {
			_ebookDir = ebookDir;
			_destFile = destFile;
		}
		
		@Override
		protected void onPreExecute() {
			Log.v("TKApp", "DownloadManager:UncompressFileAsyncTask => onPreExecute(" + _contentFolder + ") ,_parentList: " + String.valueOf(_parentList));
			if (!_parentList.isEmpty()) {
				Iterator<Object> it = _parentList.listIterator();
				while (it.hasNext()) {
					Object parent = it.next();
					ProgressBar progressBar = null;
					TextView progressPercentTextView = null;
					if (parent instanceof EbookDetailActivity) {
						EbookDetailActivity ebookDetailActivity = (EbookDetailActivity) parent;
						progressBar = ebookDetailActivity.getProgressBar();
						progressPercentTextView = ebookDetailActivity.getProgressPercentTextView();
					} else if (parent instanceof EbookViewHolder) {
						EbookViewHolder ebookViewHolder = (EbookViewHolder) parent;
						progressBar = ebookViewHolder.progressBar;
						progressPercentTextView = ebookViewHolder.progressPercentTextView;
						((EbookObject) ebookViewHolder.progressPercentTextView.getTag()).setIsCompressing(true);
					}
					progressBar.setProgress(100);
					progressPercentTextView.setText(_context.getResources().getString(R.string.installing));
				}
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Context... params) {
			try {
		    	ZipFile zipFile = new ZipFile(_destFile.getPath());
		    	// Entry names are checked before extraction; any ZipException skips both
		    	// extraction and deletion, leaving _isUncompressSuccess false.
		    	checkEntryNames(zipFile, _ebookDir);
		    	zipFile.extractAll(_ebookDir.getPath());
		    	// Success is tied to deleting the zip after extraction, so a zip that stays on
		    	// disk counts as a failure.
		    	_isUncompressSuccess =  _destFile.delete();
		    	// Called directly on the background thread, so it only reaches the logging
		    	// override below.
		    	onProgressUpdate(100);
				Log.v("TKApp", "DownloadManager:UncompressFileAsyncTask: _isUncompressSuccess = " + _isUncompressSuccess);
		    } catch (ZipException e) {
		      e.printStackTrace();
		    }
			return "uncompress " + _contentFolder + ".zip: complete";
		}
		
		/**
		 * Resolves each entry name against the base directory and canonicalizes it, accepting only
		 * the base itself or paths under it. A name like "../x" resolves outside and throws.
		 */
		private void checkEntryNames(ZipFile zipFile, File baseDir) throws ZipException {
			try {
				String basePath = baseDir.getCanonicalPath();
				// The trailing separator keeps a sibling such as ".TKApp/EbookX/a" from passing as
				// a path under ".TKApp/Ebook".
				String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
				for (Object header : zipFile.getFileHeaders()) {
					String name = ((FileHeader) header).getFileName();
					String entryPath = new File(baseDir, name).getCanonicalPath();
					if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
						throw new ZipException("entry is outside of the target directory: " + name);
					}
				}
			} catch (IOException e) {
				// Canonicalization errors are rewrapped so doInBackground handles a single
				// exception type.
				throw new ZipException(e.getMessage());
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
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
			Log.v("TKApp", "DownloadManager:UncompressFileAsyncTask => onPostExecute(" + _contentFolder + "): " + result);
			// A zip that could not be extracted is reported and removed.
			if (!_isUncompressSuccess) {
				Toast.makeText(_context, _context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
				_destFile.delete();
			} else {
				Toast.makeText(_context, _context.getString(R.string.installing_complete), Toast.LENGTH_SHORT).show();
			}
			clearDownloadThread();
			clearComponent();
		}
	}
	
}
