/*
 * Runs ebook downloads on one shared thread pool and keeps HomeActivity's queue list of content
 * folders paired with their managers. downloadFile builds a DownloadManager, marks the ebook as
 * downloading, submits its task and then appends the queue entry. The manager removes that entry
 * when it finishes or fails. The static lookups search the same list by folder name.
 */
package com.selvelin.tkbook.util.request;

import android.content.Context;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvelin.tkbook.HomeActivity;
import com.selvelin.tkbook.resource.EbookObject;
import com.selvelin.tkbook.util.AsyncTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadPool {
    /**
     * With one core thread and a bounded queue, ThreadPoolExecutor queues new tasks first.
     * Downloads therefore run one at a time, and extra threads up to MAX_POOL_SIZE start only
     * while the queue holds 100 waiting tasks. Idle threads above the core count end after
     * KEEP_ALIVE_MINUTE.
     */
    public static int CORE_POOL_SIZE = 1;
    public static int MAX_POOL_SIZE = 20;
    public static int KEEP_ALIVE_MINUTE = 1;
    private Context _context;
    private ThreadPoolExecutor _executor;
    private final boolean _wantExceptionOnReject;
    
    public DownloadPool(Context context) {
        _wantExceptionOnReject = false;
        _context = context;
        // A fair queue serves waiting threads in FIFO order.
        BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(100 /* blocking queue capacity */, true /*fair queue*/);
        _executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_MINUTE, TimeUnit.MINUTES, queue);
        // A rejected task never runs, yet downloadFile still adds its queue entry and leaves the
        // ebook marked as downloading.
        _executor.setRejectedExecutionHandler(new RejectedHandler());
    }
    
    public void downloadFile(String contentFolder, Object parent, ProgressBar progressBar, TextView progressPercentTextView, EbookObject ebook){
    	Log.v("TKApp", "downloadFile : " + progressPercentTextView + " : " + progressBar);
    	DownloadManager dm = new DownloadManager(_context, contentFolder, parent, progressBar, progressPercentTextView, ebook);
    	AsyncTask<Context, Integer, String> task = dm.getDownloadFileAsyncTask(); 
    	ebook.setIsDownloading(true);
    	task.executeOnExecutor(_executor, _context);
        Log.v("TKApp", "DownloadPool ==> downloadFile " + Thread.currentThread().getName() + " submitted " + task + ", queue size = " +  _executor.getQueue().size());
        
        HashMap<String,Object> map = new HashMap<String, Object>();
        map.put("contentFolder", contentFolder);
        map.put("downloadManager", dm);
        
        HomeActivity._contentQueqeArray.add(map);
    }

    /**
     * Only inspects the first entry's task and logs when it is not running; it starts nothing.
     */
    public void resumeDownload(){
    	if(!HomeActivity._contentQueqeArray.isEmpty()){
    		DownloadManager dm = (DownloadManager) HomeActivity._contentQueqeArray.get(0).get("downloadManager");
    		
    		AsyncTask<Context, Integer, String> task = dm.getDownloadFileAsyncTask(); 
    		AsyncTask.Status status = task.getStatus();
    		
    		if(!status.equals(AsyncTask.Status.RUNNING)){
    			Log.v("TKApp", "resumeDownload: status = " + status + " ,size = " + HomeActivity._contentQueqeArray.size() + " ,poolSize = " +  _executor.getQueue().size());
    		}
    	}
    }
    
    /**
     * The queue must not be empty, since get(0) on an empty list throws IndexOutOfBoundsException.
     */
    public static boolean getIsFirstContentInQueqe(String contentFolder){
    	String tempContentFolder = (String) HomeActivity._contentQueqeArray.get(0).get("contentFolder");
    	
    	return tempContentFolder.equals(contentFolder);
    }
    
    /**
     * Searches the list in order and returns the first matching entry, or null when none matches.
     */
    public static HashMap<String, Object> getContentInQueqe(String contentFolder){
    	Iterator<HashMap<String, Object>> itr = HomeActivity._contentQueqeArray.listIterator();
    	
		while(itr.hasNext()){
			HashMap<String, Object> item = itr.next();
			String tempContentFolder = (String) item.get("contentFolder");

			if(tempContentFolder.equals(contentFolder)){
				return item;
			}
		}
		
		return null;
    }

    /**
     * Only logs the rejected runnable; it neither throws nor retries.
     */
    private static class RejectedHandler implements  RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
            Log.v("TKApp", "CurrentThread " + Thread.currentThread().getName() +  " execution rejected: " + runnable);

        }

    }
}
