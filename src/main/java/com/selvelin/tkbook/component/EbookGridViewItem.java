/*
 * Binds each EbookObject in the adapter's list to one grid cell and wires that cell's buttons.
 * getView reuses recycled cells through an EbookViewHolder kept in the root view's tag, and fits
 * the cover thumbnail to the cover's aspect ratio. It then lets holder.setButtonAndProgress choose
 * the button state from the local folder, and afterwards writes download or install progress over
 * it. Clicks open WebViewActivity with an online URL or a local file URL, open
 * EbookDetailActivity, start or stop downloads through HomeActivity._downloadPool and
 * DownloadPool, delete or update the local copy, and submit likes. Shared state is read from
 * SharedVariable flags and from static objects on HomeActivity.
 */
package com.selvelin.tkbook.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvelin.tkbook.EbookDetailActivity;
import com.selvelin.tkbook.HomeActivity;
import com.selvelin.tkbook.WebViewActivity;
import com.selvelin.tkbook.resource.EbookObject;
import com.selvelin.tkbook.resource.SharedVariable;
import com.selvelin.tkbook.util.DeleteEbookCallback;
import com.selvelin.tkbook.util.FileManager;
import com.selvelin.tkbook.util.FontFace;
import com.selvelin.tkbook.util.request.DownloadManager;
import com.selvelin.tkbook.util.request.DownloadPool;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import th.or.evtetix.tkapp.R;

/**
 * Grid adapter whose fields _ebookList, _inflator, _layoutResourceId, _context and
 * _facebookConnector are not declared here, so they come from EbookArrayAdapter.
 */
public class EbookGridViewItem extends EbookArrayAdapter {
    /**
     * Formats the like count with grouping and at most two decimals. For example, 1234567 becomes
     * "1,234,567" where the default locale groups with commas.
     */
    NumberFormat _formatter = new DecimalFormat("###,###,###.##");

	/**
	 * Passes everything to the superclass; getView later reads the list and layout id back through
	 * the inherited fields.
	 */
	public EbookGridViewItem(Context context, int layoutResourceId, List<EbookObject> ebookList) {
		super(context, layoutResourceId, ebookList);
	}
	
	@Override
	public View getView(final int position, View gridView, ViewGroup parent) {
		// Every value the listeners below need is copied into a final local here, so each
		// anonymous listener captures the values of this position at bind time.
		final EbookObject ebook = _ebookList.get(position);
		
		final int id = ebook.getId();
		// An empty string stands for "no cover". The check before showing the image then falls
		// back to the bundled drawable instead of loading a bare PATH_IMAGE.
		final String thumbnail = ebook.getThumbnail() != null && !ebook.getThumbnail().equals("") ? SharedVariable.PATH_IMAGE + ebook.getThumbnail() : "";
		final String title = ebook.getTitle();
		final String detail = ebook.getFullDetail();
		// Same value as id; it is used as the key for the detail screen and for likes.
		final int contentId = ebook.getId();
		final String contentFolder = ebook.getFolder();
		// Online root of the book. It ends in "/" so that "control.html" can be appended directly,
		// giving PATH_CONTENT + folder + "/control.html".
		final String url = SharedVariable.PATH_CONTENT + contentFolder + "/";
		final boolean isHaveNav = ebook.getIsHaveNav();
		final boolean isHaveController = ebook.getIsHaveController();
		final float controllerSizeLandscape = ebook.getControllerSizeLandscape();
		final float controllerSizePortrait = ebook.getControllerSizePortrait();
		final String controllerPositionLandscape = ebook.getControllerPositionLandscape();
		final String controllerPositionPortrait = ebook.getControllerPositionPortrait();
		final String controllerRotation = ebook.getControllerRotation();
		final float contentSize = ebook.getContentSize();
		final String contentSizeText = ebook.getContentSizeText();
		final boolean isDownloading = ebook.getIsDownloading();
		final boolean isCompressing = ebook.getIsCompressing();
		final int coverWidth = ebook.getCoverWidth();
		final int coverHeight = ebook.getCoverHeight();
		final int sumLike = ebook.getSumLike();
		// Not final and used only for the initial like-button state. The detail launcher reads the
		// current value again from the ebook when it is clicked.
		boolean isLiked = ebook.getIsLiked();
		final Date publishedDate = ebook.getPublishedDate();
        
		final EbookViewHolder holder;
		Log.v("TKApp", "_progressPercentTextView HaveView " + position + " : " + _layoutResourceId);
        // No recycled view, so inflate a new cell, look up its child views once and keep them in a
        // holder.
        if (gridView == null) {
            Log.v("TKApp", "_progressPercentTextView HaveView2");
            // attachToRoot is false because the grid adds the returned view itself. Passing parent
            // still lets the layout's params resolve against it.
            gridView = _inflator.inflate(_layoutResourceId, parent, false);
            holder = new EbookViewHolder(_context);
            Log.v("TKApp", "holder" + position + " 1 : " + holder);
            
            holder.gridViewThumbnailLayout = (RelativeLayout) gridView.findViewById(R.id.grid_view_thumbnail_layout);
            holder.gridViewThumbnailImageView = (ImageView) gridView.findViewById(R.id.grid_view_thumbnail_image_view);
            holder.gridViewThumbnailBg = (ImageView) gridView.findViewById(R.id.grid_view_thumbnail_bg);
            holder.gridViewThumbnailLoading = (RelativeLayout) gridView.findViewById(R.id.grid_view_thumbnail_loading);
            holder.gridViewTitleTextView = (TextView) gridView.findViewById(R.id.grid_view_title_text_view);
            holder.readMoreButton = (Button) gridView.findViewById(R.id.read_more_button);
            holder.readOnlineButton = (ImageButton) gridView.findViewById(R.id.read_online_button);
            holder.readOfflineButton = (ImageButton) gridView.findViewById(R.id.read_offline_button);
            holder.downloadButton = (ImageButton) gridView.findViewById(R.id.download_button);
            holder.deleteButton = (ImageButton) gridView.findViewById(R.id.delete_button);
            holder.cancleButton = (ImageButton) gridView.findViewById(R.id.cancle_button);
            holder.updateButton = (ImageButton) gridView.findViewById(R.id.update_button);
            holder.gridViewDetailTextView = (TextView) gridView.findViewById(R.id.grid_view_detail_text_view);
            holder.progressPercentTextView = (TextView) gridView.findViewById(R.id.progress_percent_text_view);
            holder.progressSizeTextView = (TextView) gridView.findViewById(R.id.progress_size_text_view);
            holder.progressBar = (ProgressBar) gridView.findViewById(R.id.progress_bar);
            holder.likeButton = (ImageButton) gridView.findViewById(R.id.like_button);
            holder.sumLikeTextView = (TextView) gridView.findViewById(R.id.sum_like_text_view);
            
            // Each child is tagged with the ebook it currently shows. The recycled branch repeats
            // these calls so that a reused cell never keeps the tag of the position it showed
            // before.
            holder.gridViewThumbnailLayout.setTag(ebook);
            holder.gridViewThumbnailImageView.setTag(ebook);
            holder.gridViewThumbnailBg.setTag(ebook);
            holder.gridViewThumbnailLoading.setTag(ebook);
            holder.gridViewTitleTextView.setTag(ebook);
	        holder.gridViewDetailTextView.setTag(ebook);
	        holder.readMoreButton.setTag(ebook);
	        holder.readOnlineButton.setTag(ebook);
	        holder.readOfflineButton.setTag(ebook);
	        holder.downloadButton.setTag(ebook);
	        holder.deleteButton.setTag(ebook);
	        holder.cancleButton.setTag(ebook);
            holder.updateButton.setTag(ebook);
	        holder.progressPercentTextView.setTag(ebook);
            holder.progressSizeTextView.setTag(ebook);
	        holder.progressBar.setTag(ebook);
            holder.likeButton.setTag(ebook);
	        holder.sumLikeTextView.setTag(ebook);
            
	        // Stored on the root so the recycled branch can get the same holder back with getTag
	        // instead of calling findViewById again.
	        gridView.setTag(holder);
	        
	        // Typefaces are loaded from assets only when a cell is inflated. Recycled cells keep
	        // the fonts set here, so they are not loaded again on every bind.
	        Typeface fontBold = Typeface.createFromAsset(_context.getAssets(), SharedVariable.FONT_FACE_BOLD);
	        Typeface font = Typeface.createFromAsset(_context.getAssets(), SharedVariable.FONT_FACE);
	        FontFace.setTextViewFontFace(holder.gridViewTitleTextView, fontBold);
	        FontFace.setTextViewFontFace(holder.gridViewDetailTextView, font);
        } else {
        	Log.v("TKApp", "_progressPercentTextView HaveView3");
            // A recycled cell always carries the holder set at inflation, so this cast relies on
            // every cell coming from the branch above.
            holder = (EbookViewHolder) gridView.getTag();
            holder.gridViewThumbnailLayout.setTag(ebook);
            holder.gridViewThumbnailImageView.setTag(ebook);
            holder.gridViewThumbnailBg.setTag(ebook);
            holder.gridViewThumbnailLoading.setTag(ebook);
            holder.gridViewTitleTextView.setTag(ebook);
	        holder.gridViewDetailTextView.setTag(ebook);
	        holder.readMoreButton.setTag(ebook);
	        holder.readOnlineButton.setTag(ebook);
	        holder.readOfflineButton.setTag(ebook);
	        holder.downloadButton.setTag(ebook);
	        holder.deleteButton.setTag(ebook);
	        holder.cancleButton.setTag(ebook);
            holder.updateButton.setTag(ebook);
	        holder.progressPercentTextView.setTag(ebook);
            holder.progressSizeTextView.setTag(ebook);
	        holder.progressBar.setTag(ebook);
            holder.likeButton.setTag(ebook);
	        holder.sumLikeTextView.setTag(ebook);
        }
        
        // Screens smaller than xlarge get padding and a right margin from dimension resources.
        // These are reapplied on each bind, so the cell ends up the same whichever branch built
        // it.
        if (SharedVariable.SCREEN_SIZE != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
        	int paddingLeftRight = _context.getResources().getDimensionPixelSize(R.dimen.grid_view_item_padding_left_right);
        	int paddingTopBottom = _context.getResources().getDimensionPixelSize(R.dimen.grid_view_item_padding_top_bottom);
        	gridView.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
        	
        	int thumbnailMarginRight = _context.getResources().getDimensionPixelSize(R.dimen.grid_view_thumbnail_margin_right);
        	// The cast requires the thumbnail layout's parent in the item layout to be a
        	// LinearLayout; any other parent would make this throw ClassCastException.
        	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.gridViewThumbnailLayout.getLayoutParams();
        	lp.setMargins(0, 0, thumbnailMarginRight, 0);
        	holder.gridViewThumbnailLayout.setLayoutParams(lp);
        }
        
        // getDimension returns pixels as a float; the cast truncates, so 200.7px becomes 200.
        int maxThumbnailWidth = (int) _context.getResources().getDimension(R.dimen.grid_view_thumbnail_width);
        int maxThumbnailHeight = (int) _context.getResources().getDimension(R.dimen.grid_view_thumbnail_height);
    	
        // Fit the cover's aspect ratio inside the maximum thumbnail box
        if (coverWidth > 0 && coverHeight > 0) {
	    	// Worked example with a 200x300 box. A 600x800 cover gives ratio 0.75 and height
	    	// 200/0.75 = 266.67 < 300, so the size is 200x266. A 300x900 cover gives ratio 0.333
	    	// and height 600 >= 300, so the width becomes 300*0.333 = 100, giving 100x300. A zero
	    	// or negative cover size skips this and keeps the full box.
	    	float thumbnailRatio = (float) coverWidth / (float) coverHeight;
	    	float thumbnailHeightRatio = (float) maxThumbnailWidth / thumbnailRatio;
	    	if (thumbnailHeightRatio >= (float) maxThumbnailHeight) {
	    		maxThumbnailWidth = (int) ((float) maxThumbnailHeight * thumbnailRatio);
	    	} else {
	    		maxThumbnailHeight = (int) ((float) maxThumbnailWidth / thumbnailRatio);
	    	}
    	}
        
        // Background, image and loading overlay get identical sizes so they stack exactly over one
        // another in the thumbnail layout.
        holder.gridViewThumbnailBg.getLayoutParams().width = maxThumbnailWidth;
        holder.gridViewThumbnailBg.getLayoutParams().height = maxThumbnailHeight;
        holder.gridViewThumbnailImageView.getLayoutParams().width = maxThumbnailWidth;
        holder.gridViewThumbnailImageView.getLayoutParams().height = maxThumbnailHeight;
        holder.gridViewThumbnailLoading.getLayoutParams().width = maxThumbnailWidth;
        holder.gridViewThumbnailLoading.getLayoutParams().height = maxThumbnailHeight;
        
        if (thumbnail != null && !thumbnail.equals("")) {
        	// The cover is loaded through the image loader held statically on HomeActivity, so
        	// HomeActivity must have set it before any cell binds.
        	HomeActivity._imageLoader.displayImage(thumbnail, holder.gridViewThumbnailImageView, true);
        } else {
        	// Setting the resource here also clears any cover left over from the ebook that a
        	// recycled cell showed before.
        	holder.gridViewThumbnailImageView.setImageResource(R.drawable.ebook);
        }
        
        if (title != null) {
            holder.gridViewTitleTextView.setText(title);
        } else {
        	// Fallback text when the ebook has no title; the same placeholder is used for a
        	// missing detail.
        	holder.gridViewTitleTextView.setText("??????");
        }
        
        if (detail != null) {
            holder.gridViewDetailTextView.setText(detail);
        } else {
        	holder.gridViewDetailTextView.setText("??????");
        }
        
        // The size text is set on every bind, whatever the download state.
        holder.progressSizeTextView.setText(contentSizeText);
        
        // Worked out at bind time only for the button and progress state. The click listeners call
        // getEbookDir again so they see a folder that a download created after binding.
        File ebookDir = FileManager.getEbookDir(contentFolder);
        Log.v("TKApp", "_progressPercentTextViewERROR3 : " + ebookDir + " : " + id + " : " + contentFolder + " : " + publishedDate);
        Log.v("TKApp", "_progressPercentTextViewERROR31 : " + holder.progressBar);
        Log.v("TKApp", "_progressPercentTextViewERROR32 : " + holder.progressPercentTextView);
        // Sets which buttons and progress views show for this book. It runs before the progress
        // blocks below so they can overwrite its text and bar.
        holder.setButtonAndProgress(ebookDir, id, contentFolder, publishedDate, true, isCompressing, this, _context);
        
        if (isDownloading) {
            float progressPercent = ebook.getProgressPercent();
            // For example, 42.5 shows "42.5%" with the bar at Math.round(42.5) = 43. A value of 0
            // or less means the download is queued but has not started, so it shows the pending
            // text with an empty bar.
            if (progressPercent > 0) {
            	String progressPercentText = progressPercent + "%";
            	if (progressPercentText != null) {
            		holder.progressPercentTextView.setText(progressPercentText);
            	}
            	
            	holder.progressBar.setProgress(Math.round(progressPercent));
        	} else {
    	    	holder.progressBar.setProgress(0);
    	    	holder.progressPercentTextView.setText(_context.getText(R.string.pending));
        	}
        }
        
        // Runs after the downloading block, so when both flags are set the installing text and
        // full bar win.
        if (isCompressing) {
        	holder.progressBar.setProgress(100);
        	holder.progressPercentTextView.setText(_context.getResources().getString(R.string.installing));
        }
        
        holder.gridViewThumbnailImageView.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View view) {
		        // The holder decides the mode; the URLs below differ by mode, while the controller
		        // settings are the same in both.
		        boolean isOnlineMode = holder.getIsOnlineMode();
		        
		        // Online mode also needs the content path to be set. Without it, even an
		        // online-mode tap takes the local branch.
		        if (isOnlineMode && SharedVariable.isSetContentPath) {
		        	Intent intent = new Intent(_context, WebViewActivity.class);
		            Bundle bundle = new Bundle();
		            // WebViewActivity reads these extras by name; every launcher in this method
		            // uses the same key strings.
		            bundle.putString("url", url);
		            bundle.putString("controllerUrl", url + "control.html");
		            bundle.putBoolean("isOnlineMode", isOnlineMode);
		            bundle.putBoolean("isHaveNav", isHaveNav);
		            bundle.putBoolean("isHaveController", isHaveController);
		            bundle.putFloat("controllerSizeLandscape", controllerSizeLandscape);
		            bundle.putFloat("controllerSizePortrait", controllerSizePortrait);
		            bundle.putString("controllerPositionLandscape", controllerPositionLandscape);
		            bundle.putString("controllerPositionPortrait", controllerPositionPortrait);
		            bundle.putString("controllerRotation", controllerRotation);
		            intent.putExtras(bundle);
		        	_context.startActivity(intent);
		        } else {
		        	// When the local folder is missing (null), the tap does nothing.
		        	File ebookDir = FileManager.getEbookDir(contentFolder);
		            if (ebookDir != null) {
		            	Intent intent = new Intent(_context, WebViewActivity.class);
		            	
		                // The local book is opened from its folder, with index.html as the page
		                // and control.html as the controller, through a file URL built from the
		                // folder path.
		                String rootPath = "file:///" + ebookDir.getPath();
		                Bundle bundle = new Bundle();
		                bundle.putString("url", rootPath + "/index.html");
                        bundle.putString("controllerUrl", rootPath + "/control.html");
		                bundle.putBoolean("isOnlineMode", isOnlineMode);
		                bundle.putBoolean("isHaveNav", isHaveNav);
		                bundle.putBoolean("isHaveController", isHaveController);
		                bundle.putFloat("controllerSizeLandscape", controllerSizeLandscape);
		                bundle.putFloat("controllerSizePortrait", controllerSizePortrait);
		                bundle.putString("controllerPositionLandscape", controllerPositionLandscape);
		                bundle.putString("controllerPositionPortrait", controllerPositionPortrait);
		                bundle.putString("controllerRotation", controllerRotation);
		                intent.putExtras(bundle);
		                _context.startActivity(intent);
		            }
		        }
		    }
		});
        
        // Opens the detail screen with everything it needs passed as extras, including cover size
        // and content size.
        holder.readMoreButton.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View view) {
		    	Intent intent = new Intent(_context, EbookDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("contentId", contentId);
                bundle.putString("contentFolder", contentFolder);
                bundle.putString("thumbnail", thumbnail);
                bundle.putString("title", title);
                bundle.putString("detail", detail);
                bundle.putBoolean("isHaveNav", isHaveNav);
                bundle.putBoolean("isHaveController", isHaveController);
                bundle.putFloat("controllerSizeLandscape", controllerSizeLandscape);
                bundle.putFloat("controllerSizePortrait", controllerSizePortrait);
                bundle.putString("controllerPositionLandscape", controllerPositionLandscape);
                bundle.putString("controllerPositionPortrait", controllerPositionPortrait);
                bundle.putString("controllerRotation", controllerRotation);
                bundle.putInt("coverHeight", coverHeight);
                bundle.putInt("coverWidth", coverWidth);
                bundle.putFloat("contentSize", contentSize);
                bundle.putString("contentSizeText", contentSizeText);

                // These shadow the outer values captured at bind time, so a like made after
                // binding is passed on to the detail screen.
                int sumLike = ebook.getSumLike();
                boolean isLiked = ebook.getIsLiked();
                bundle.putInt("sumLike", sumLike);
                bundle.putBoolean("isLiked", isLiked);

                intent.putExtras(bundle);
                _context.startActivity(intent);
		    }
		});
        
        // Always launches in online mode. Nothing happens until SharedVariable.isSetContentPath is
        // set.
        holder.readOnlineButton.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View view) {
		        if (SharedVariable.isSetContentPath) {
		        	Intent intent = new Intent(_context, WebViewActivity.class);
		            Bundle bundle = new Bundle();
		            bundle.putString("url", url);
		            bundle.putString("controllerUrl", url + "control.html");
		            bundle.putBoolean("isOnlineMode", true);
		            bundle.putBoolean("isHaveNav", isHaveNav);
		            bundle.putBoolean("isHaveController", isHaveController);
		            bundle.putFloat("controllerSizeLandscape", controllerSizeLandscape);
		            bundle.putFloat("controllerSizePortrait", controllerSizePortrait);
		            bundle.putString("controllerPositionLandscape", controllerPositionLandscape);
		            bundle.putString("controllerPositionPortrait", controllerPositionPortrait);
		            bundle.putString("controllerRotation", controllerRotation);
		            intent.putExtras(bundle);
		            _context.startActivity(intent);
		        }
		    }
		});
        
        // Opens the downloaded copy whatever the holder's mode; it does nothing if getEbookDir
        // returns null.
        holder.readOfflineButton.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View view) {
		        File ebookDir = FileManager.getEbookDir(contentFolder);
	            if (ebookDir != null) {
	            	Intent intent = new Intent(_context, WebViewActivity.class);
	            	
	                String rootPath = "file:///" + ebookDir.getPath();
	                Bundle bundle = new Bundle();
	                bundle.putString("url", rootPath + "/index.html");
	                bundle.putString("controllerUrl", rootPath + "/control.html");
	                bundle.putBoolean("isHaveNav", isHaveNav);
	                bundle.putBoolean("isHaveController", isHaveController);
	                bundle.putFloat("controllerSizeLandscape", controllerSizeLandscape);
	                bundle.putFloat("controllerSizePortrait", controllerSizePortrait);
	                bundle.putString("controllerPositionLandscape", controllerPositionLandscape);
	                bundle.putString("controllerPositionPortrait", controllerPositionPortrait);
	                bundle.putString("controllerRotation", controllerRotation);
	                intent.putExtras(bundle);
	                _context.startActivity(intent);
	            }
		    }
		});
        
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View view) {
		        if (SharedVariable.isSetContentPath) {
		        	// The comparison assumes getAvailableExternalStorageSize uses the same unit as
		        	// contentSize. For example, content 120 against 80 free shows the full-storage
		        	// dialog and starts nothing.
		        	float storageSize = FileManager.getAvailableExternalStorageSize(_context);
		        	Log.v("TKApp", "storageSize: " + storageSize + " , contentSize: " + contentSize);
		        	if (contentSize > storageSize) {
		        		AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);
		        		alertDialog.setTitle(_context.getResources().getString(R.string.full_storage_dialog_title));
		        		alertDialog.setMessage(_context.getResources().getString(R.string.full_storage_dialog_detail));
		        		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        		    @Override
		        		    public void onClick(DialogInterface dialog, int whichButton) {
		        		        dialog.dismiss();
		        		    }
		        		});
		        		alertDialog.show();	
		        	} else {
			        	// Cancel is shown before the download is queued, so the user can stop it
			        	// right away.
			        	holder.cancleButton.setVisibility(View.VISIBLE);
			        	holder.downloadButton.setVisibility(View.GONE);
			            
			            Log.v("TKApp", "_progressPercentTextView000 => " + holder.progressPercentTextView);
			            // The holder and its progress views are handed to the pool so that
			            // progress updates go into this cell.
			            HomeActivity._downloadPool.downloadFile(contentFolder, holder, holder.progressBar, holder.progressPercentTextView, ebook);
		        	}
		        }
		    }
		});
        
        // Resets the cell to the not-downloaded state first, then stops the transfer only if the
        // pool still holds an entry for this folder. Otherwise only the UI changes.
        holder.cancleButton.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View view) {
	        	holder.hiddenProgressLayout();
	        	holder.cancleButton.setVisibility(View.GONE);
	        	holder.downloadButton.setVisibility(View.VISIBLE);
	        	
	        	HashMap<String, Object> item = DownloadPool.getContentInQueqe(contentFolder);
		    	if (item != null) {
		    		// Queue entries are maps; the running DownloadManager is stored under the key
		    		// "downloadManager".
		    		DownloadManager dm = (DownloadManager) item.get("downloadManager");

		    		// The text is set before stopDownload, so the cell shows the stopped state
		    		// even while the manager is still stopping.
		    		holder.progressPercentTextView.setText(_context.getResources().getString(R.string.stop_download));
		    		dm.stopDownload();
		    	}
		    }
		});
        
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View view) {
		    	// Deletion happens only after confirmation, and the book title is placed into the
		    	// prompt text.
		    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);
        		alertDialog.setTitle(_context.getResources().getString(R.string.delete_book_dialog_title));
        		alertDialog.setMessage(_context.getResources().getString(R.string.delete_book_dialog_detail) + title + "\"?");
        		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        		    @Override
        		    public void onClick(DialogInterface dialog, int whichButton) {
        		        File ebookDir = FileManager.getEbookDir(contentFolder);
        	            if (ebookDir != null) {
        	            	// Disabled for as long as the delete runs so a second tap cannot start
        	            	// a second delete. Both callbacks enable it again.
        	            	holder.deleteButton.setEnabled(false);
        	            	holder.deleteFile(ebookDir, new DeleteEbookCallback() {
        	            		@Override
        	                    public void onSuccess(String message) {
        	            			holder.deleteButton.setEnabled(true);
        	            			// Switches the cell to the not-downloaded state once the
        	            			// folder is gone.
        	            			holder.doNotHaveEbook();
                                    Toast.makeText(_context, _context.getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
        	                    }
        	                    
        	            		@Override
        	                    public void onFailure(String message) {
        	                        // The superclass handler runs first, then the button is
        	                        // enabled again and the failure is shown.
        	                        super.onFailure(message);
        	                        holder.deleteButton.setEnabled(true);
        	                        Toast.makeText(_context, _context.getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
        	                    }
        	                });
        	            }
        		    }
        		});
        		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        		    @Override
        		    public void onClick(DialogInterface dialog, int whichButton) {
        		        dialog.dismiss();
        		    }
        		});
        		alertDialog.show();
		    }
		});
	        
        // Uses the count captured at bind time; the like connector updates the text view itself
        // after a like.
        String strSumLike = _formatter.format(sumLike);
        holder.sumLikeTextView.setText(strSumLike);
        
        // Both branches set enabled and the image, because a recycled cell may still show another
        // book's like state. A liked book gets a disabled button so it cannot be liked twice.
        if (isLiked) {
        	holder.likeButton.setEnabled(false);
        	holder.likeButton.setImageResource(R.drawable.facebook_liked_button);
        } else {
	        holder.likeButton.setEnabled(true);
	        holder.likeButton.setImageResource(R.drawable.like_button_selector);
        }
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View view) {
		    	Log.v("TKApp", "Like EBook id = " + contentId);
		    	// The button, count view and ebook are passed so the connector can update the cell
		    	// and the model when the like succeeds.
		    	_facebookConnector.submitLikeEbook(String.valueOf(contentId), holder.likeButton, holder.sumLikeTextView, ebook);
		    }
		});
        
        // Updates by deleting the local copy first and then downloading again. It does nothing
        // unless SharedVariable.isSetContentPath is set.
        holder.updateButton.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View view) {
		    	if (SharedVariable.isSetContentPath) {
		    		File ebookDir = FileManager.getEbookDir(contentFolder);
		    		
		    		// Disabled while the delete runs; both callbacks enable it again.
		    		holder.updateButton.setEnabled(false);
                	holder.deleteFile(ebookDir, new DeleteEbookCallback() {
                		@Override
                        public void onSuccess(String message) {
                			holder.updateButton.setEnabled(true);
                			
    		            	// The free space is checked after deletion, so space freed by the old
    		            	// copy counts toward the new download.
    		            	float storageSize = FileManager.getAvailableExternalStorageSize(_context);
    		            	Log.v("TKApp", "storageSize: " + storageSize + " , contentSize: " + contentSize);
    		            	if (contentSize > storageSize) {
    		            		AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);
    		            		alertDialog.setTitle(_context.getResources().getString(R.string.full_storage_dialog_title));
    		            		alertDialog.setMessage(_context.getResources().getString(R.string.full_storage_dialog_detail));
    		            		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		            		    @Override
    		            		    public void onClick(DialogInterface dialog, int whichButton) {
    		            		        dialog.dismiss();
    		            		    }
    		            		});
    		            		alertDialog.show();	
    		            	} else {
    		            		// Cancel takes the update button's place so the new download can
    		            		// be stopped.
    		            		holder.cancleButton.setVisibility(View.VISIBLE);
    		    		    	holder.updateButton.setVisibility(View.GONE);
                                
    		    		    	HomeActivity._downloadPool.downloadFile(contentFolder, holder, holder.progressBar, holder.progressPercentTextView, ebook);
    		            	}
        	            }
        	            
                		@Override
                        public void onFailure(String message) {
                            super.onFailure(message);
                            holder.updateButton.setEnabled(true);
                            Toast.makeText(_context, _context.getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
                        }
                    });
	            }
		    }
		});
		
		// The returned view is the recycled cell when one was given, otherwise the newly inflated
		// one.
		return gridView;
	}
}
