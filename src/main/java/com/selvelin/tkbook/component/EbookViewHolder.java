/*
 * Holds one book cell's views so an adapter can fill them without looking each one up again, and
 * switches the cell's buttons between the stored and the not-stored set. setButtonAndProgress is
 * the entry point. It first picks a set through doHaveEbook or doNotHaveEbook and may add update.
 * It then lays the download-queue state over that choice and shows or hides the progress layout.
 * _isOnlineMode records which set was applied last, and getIsOnlineMode reports it. Every view
 * field must be assigned before any of these methods runs.
 */
package com.selvelin.tkbook.component;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvelin.tkbook.HomeActivity;
import com.selvelin.tkbook.util.DeleteEbookCallback;
import com.selvelin.tkbook.util.FileManager;
import com.selvelin.tkbook.util.request.DownloadManager;
import com.selvelin.tkbook.util.request.DownloadPool;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

/**
 * The views of one grid or shelf cell, and the cell's button and progress state: the same rules
 * as the detail screen's.
 */
public class EbookViewHolder {
	/**
	 * Public so that the adapter inflating the cell can assign each view directly; each method
	 * below assumes the views it touches are set.
	 */
	public LinearLayout gridViewContent;
	public RelativeLayout gridViewThumbnailLayout;
	public ImageView gridViewThumbnailImageView;
	public ImageView gridViewThumbnailBg;
	public RelativeLayout gridViewThumbnailLoading;
	public ImageView shelvesBgImageView;
	public TextView gridViewTitleTextView;
	public TextView gridViewDetailTextView;
	public Button readMoreButton;
	public ImageButton readOnlineButton;
	public ImageButton readOfflineButton;
	public ImageButton downloadButton;
	public ImageButton deleteButton;
	public ImageButton cancleButton;
	public ImageButton updateButton;
	public ImageButton likeButton;
	public TextView sumLikeTextView;
	public TextView progressPercentTextView;
	public TextView progressSizeTextView;
	public ProgressBar progressBar;

	/**
	 * True until doHaveEbook runs; doHaveEbook and doNotHaveEbook both overwrite it, so it always
	 * matches the button set they last showed.
	 */
	private boolean _isOnlineMode = true;

	/**
	 * The context is not kept; the views come in through the public fields.
	 */
	public EbookViewHolder(Context context) {
	}

	public boolean getIsOnlineMode() {
		return _isOnlineMode;
	}

	/**
	 * Stored book: read offline and delete, plus update when the recorded published date is not
	 * the book's. Otherwise read online and download. A book in the download queue shows cancel
	 * and the progress; when isBinding, its DownloadManager is handed this cell's views, since a
	 * recycled cell may now show it.
	 */
	public void setButtonAndProgress(File ebookDir, int id, String contentFolder, Date publishedDate, boolean isBinding, boolean isCompressing, EbookArrayAdapter adapter, Context context) {
		// The adapters pass the folder they looked up; the end of a download passes none.
		if (!isBinding) {
			// A null result means the book's folder is not on storage, which picks the not-stored
			// buttons below.
			ebookDir = FileManager.getEbookDir(contentFolder);
		}

		if (ebookDir != null) {
			doHaveEbook();
			// Keyed by the id as text, so book 102 is looked up as "102"; the value is the
			// published-date text that the database holds.
			Object recordedDate = HomeActivity._downloadedEbookList.get(String.valueOf(id));
			// Compared as text against Date.toString, so the recorded text must be in that form to
			// match; a book with no record or no date never shows update.
			if (recordedDate != null && publishedDate != null && !recordedDate.equals(publishedDate.toString())) {
				updateButton.setVisibility(View.VISIBLE);
			}
		} else {
			doNotHaveEbook();
		}

		// Runs after the stored or not-stored choice, so a queued book overrides it: download and
		// update are hidden even for a stored copy that is being updated.
		HashMap<String, Object> item = DownloadPool.getContentInQueqe(contentFolder);
		if (item != null) {
			downloadButton.setVisibility(View.GONE);
			updateButton.setVisibility(View.GONE);
			// When isCompressing is true, cancel stays hidden even though the book is still in the
			// queue.
			cancleButton.setVisibility(isCompressing ? View.GONE : View.VISIBLE);
			showProgressLayout();
			if (isBinding) {
				((DownloadManager) item.get("downloadManager")).setParent(this, progressBar, progressPercentTextView);
			}
		} else {
			hiddenProgressLayout();
		}
	}

	public void showProgressLayout() {
		// Progress goes back to 0 both when the layout is shown and when it is hidden, so a
		// recycled cell never starts from another book's percentage.
		progressBar.setProgress(0);
		gridViewThumbnailLoading.setVisibility(View.VISIBLE);
	}

	public void hiddenProgressLayout() {
		progressBar.setProgress(0);
		gridViewThumbnailLoading.setVisibility(View.GONE);
	}

	public void doHaveEbook() {
		_isOnlineMode = false;
		readOnlineButton.setVisibility(View.GONE);
		readOfflineButton.setVisibility(View.VISIBLE);
		downloadButton.setVisibility(View.GONE);
		cancleButton.setVisibility(View.GONE);
		updateButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.VISIBLE);
	}

	public void doNotHaveEbook() {
		_isOnlineMode = true;
		readOnlineButton.setVisibility(View.VISIBLE);
		readOfflineButton.setVisibility(View.GONE);
		downloadButton.setVisibility(View.VISIBLE);
		cancleButton.setVisibility(View.GONE);
		updateButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);
	}

	/**
	 * Empties the folder, then removes it; cb hears which. Nothing is deleted when cb is null.
	 */
	public void deleteFile(File file, DeleteEbookCallback cb) {
		if (cb != null) {
			// Contents go first, because File.delete only removes an empty folder and returns
			// false if anything is left in it.
			FileManager.doDeleteFile(file);
			if (file.delete()) {
				cb.onSuccess("success");
			} else {
				cb.onFailure("failed");
			}
		}
	}
}
