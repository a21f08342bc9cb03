/*
 * Builds each cell of the ebook shelf grid, reusing recycled views through an EbookViewHolder that
 * caches the child views. For each position it picks a shelf background by column, sizes the cover
 * to its aspect ratio, shows download or install progress, and attaches click handlers. Reading
 * opens WebViewActivity with either the online content URL or the local folder's index.html.
 * Download, cancel, delete and update work through the shared HomeActivity._downloadPool, the
 * DownloadPool queue and the holder's delete callback. Layout and paths depend on static
 * SharedVariable state (numGridViewColumns, isSetContentPath, PATH_IMAGE, PATH_CONTENT), which
 * must be set before the grid binds.
 */
package com.selvelin.tkbook.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvelin.tkbook.HomeActivity;
import com.selvelin.tkbook.WebViewActivity;
import com.selvelin.tkbook.resource.EbookObject;
import com.selvelin.tkbook.resource.SharedVariable;
import com.selvelin.tkbook.util.DeleteEbookCallback;
import com.selvelin.tkbook.util.FileManager;
import com.selvelin.tkbook.util.request.DownloadManager;
import com.selvelin.tkbook.util.request.DownloadPool;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import th.or.evtetix.tkapp.R;

/**
 * Grid adapter that draws on the inherited _ebookList, _inflator, _layoutResourceId and _context
 * fields of EbookArrayAdapter rather than keeping state of its own.
 */
public class EbookShelfItem extends EbookArrayAdapter {

	/**
	 * Hands the layout id and the list straight to the base adapter; the list is then read by
	 * position in getView.
	 */
	public EbookShelfItem(Context context, int resourceId, List<EbookObject> ebookList) {
		super(context,resourceId,ebookList);
	}

	/**
	 * Returns the cell for one position, either freshly inflated or recycled, after resetting
	 * every piece of state that a previous binding could have left behind.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		EbookViewHolder holder = null;

		// get ebook details
		EbookObject theEbook = _ebookList.get(position);
		// These final locals are captured by the anonymous listeners below, so each handler keeps
		// the values of the ebook bound in this call, not whatever the view shows later.
		final int id = theEbook.getId();
		// Yields the full image URL, or "" when the ebook has no thumbnail; for example "a.jpg"
		// becomes SharedVariable.PATH_IMAGE + "a.jpg".
		String thumbnail = theEbook.getThumbnail() != null && !theEbook.getThumbnail().equals("") ? SharedVariable.PATH_IMAGE + theEbook.getThumbnail() : "";
		final String title = theEbook.getTitle();
		final String contentFolder = theEbook.getFolder();
		// The trailing slash lets "control.html" be appended directly when building the controller
		// URL.
		final String url = SharedVariable.PATH_CONTENT + contentFolder + "/";
		final boolean isHaveNav = theEbook.getIsHaveNav();
		final boolean isHaveController = theEbook.getIsHaveController();
		final float controllerSizeLandscape = theEbook.getControllerSizeLandscape();
		final float controllerSizePortrait = theEbook.getControllerSizePortrait();
		final String controllerPositionLandscape = theEbook.getControllerPositionLandscape();
		final String controllerPositionPortrait = theEbook.getControllerPositionPortrait();
		final String controllerRotation = theEbook.getControllerRotation();
		boolean isDownloading = theEbook.getIsDownloading();
		boolean isCompressing = theEbook.getIsCompressing();
		boolean isEmpty = theEbook.isEmpty();
		int coverWidth = theEbook.getCoverWidth();
		int coverHeight = theEbook.getCoverHeight();
		final float contentSize = theEbook.getContentSize();
		String contentSizeText = theEbook.getContentSizeText();
		final Date publishedDate =theEbook.getPublishedDate();

		// A new view is inflated and its children looked up once, then the holder is stored as the
		// view's tag; a recycled view supplies its holder from that tag instead.
		if(view == null){
			view = _inflator.inflate(_layoutResourceId, parent,false);
			holder =  new EbookViewHolder(_context);
			holder.gridViewContent = (LinearLayout) view.findViewById(R.id.grid_view_content);
			holder.gridViewThumbnailLayout = (RelativeLayout) view.findViewById(R.id.grid_view_thumbnail_layout);
			holder.gridViewThumbnailImageView = (ImageView) view.findViewById(R.id.grid_view_thumbnail_image_view);
			holder.gridViewThumbnailBg = (ImageView) view.findViewById(R.id.grid_view_thumbnail_bg);
			holder.gridViewThumbnailLoading = (RelativeLayout) view.findViewById(R.id.grid_view_thumbnail_loading);
			holder.shelvesBgImageView = (ImageView) view.findViewById(R.id.shelves_bg_image_view);
			holder.readOnlineButton = (ImageButton) view.findViewById(R.id.read_online_button);
			holder.readOfflineButton = (ImageButton) view.findViewById(R.id.read_offline_button);
			holder.downloadButton = (ImageButton) view.findViewById(R.id.download_button);
			holder.deleteButton = (ImageButton) view.findViewById(R.id.delete_button);
			holder.cancleButton = (ImageButton) view.findViewById(R.id.cancle_button);	
			
			holder.updateButton = (ImageButton) view.findViewById(R.id.update_button);
			
			holder.progressPercentTextView = (TextView) view.findViewById(R.id.progress_percent_text_view);
			holder.progressSizeTextView = (TextView) view.findViewById(R.id.progress_size_text_view);
			holder.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

			// Each child is tagged with the ebook so any code reading a child's tag finds the book
			// currently bound to it.
			holder.gridViewContent.setTag(theEbook);
			holder.gridViewThumbnailLayout.setTag(theEbook);
			holder.gridViewThumbnailImageView.setTag(theEbook);
			holder.gridViewThumbnailBg.setTag(theEbook);
			holder.gridViewThumbnailLoading.setTag(theEbook);
			holder.shelvesBgImageView.setTag(theEbook);
			holder.readOnlineButton.setTag(theEbook);
			holder.readOfflineButton.setTag(theEbook);
			holder.downloadButton.setTag(theEbook);
			holder.deleteButton.setTag(theEbook);
			holder.cancleButton.setTag(theEbook);
			
			holder.updateButton.setTag(theEbook);
			
			holder.progressPercentTextView.setTag(theEbook);
			holder.progressSizeTextView.setTag(theEbook);
			holder.progressBar.setTag(theEbook);

			view.setTag(holder);
		}else {
			// A recycled view may have shown a different ebook, so every child is retagged to
			// match this position.
			holder = (EbookViewHolder)view.getTag();
			holder.gridViewContent.setTag(theEbook);
			holder.gridViewThumbnailLayout.setTag(theEbook);
			holder.gridViewThumbnailImageView.setTag(theEbook);
			holder.gridViewThumbnailBg.setTag(theEbook);
			holder.gridViewThumbnailLoading.setTag(theEbook);
			holder.shelvesBgImageView.setTag(theEbook);
			holder.readOnlineButton.setTag(theEbook);
			holder.readOfflineButton.setTag(theEbook);
			holder.downloadButton.setTag(theEbook);
			holder.deleteButton.setTag(theEbook);
			holder.cancleButton.setTag(theEbook);
			
			holder.updateButton.setTag(theEbook);
			
			holder.progressPercentTextView.setTag(theEbook);
			holder.progressSizeTextView.setTag(theEbook);
			holder.progressBar.setTag(theEbook);
		}

		// set shelvesBgImageView
		int itemMarginLeft = 0;
		int itemMarginRight = 0;
		// One column gets the full shelf image. Otherwise the column index picks the image, e.g.
		// with 3 columns position 3 gives 3%3=0 (left), 4 gives 1 (center) and 5 gives 2 (right);
		// position 0 is also caught by the modulus test.
		if(SharedVariable.numGridViewColumns==1) {
			holder.shelvesBgImageView.setImageResource(R.drawable.shelves_bg);
		}else if(position==0 || position%SharedVariable.numGridViewColumns==0) {
			holder.shelvesBgImageView.setImageResource(R.drawable.shelves_bg_left);
			// Only the leftmost cell gets a left margin and only the rightmost a right one; both
			// start at 0 so a recycled cell drops margins from its old column.
			itemMarginLeft = (int) _context.getResources().getDimension(R.dimen.shelves_view_item_margin_left_right);
		}else if(position%SharedVariable.numGridViewColumns==(SharedVariable.numGridViewColumns-1)) {
			holder.shelvesBgImageView.setImageResource(R.drawable.shelves_bg_right);
			itemMarginRight = (int) _context.getResources().getDimension(R.dimen.shelves_view_item_margin_left_right);
		}else {
			holder.shelvesBgImageView.setImageResource(R.drawable.shelves_bg_center);
		}
		// The cast requires gridViewContent's parent to be a RelativeLayout, otherwise it throws
		// ClassCastException.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.gridViewContent.getLayoutParams();
		lp.setMargins(itemMarginLeft, 0, itemMarginRight, 0);
		holder.gridViewContent.setLayoutParams(lp);
		// The same edge value is applied as both margin and padding.
		holder.gridViewContent.setPadding(itemMarginLeft, 0, itemMarginRight, 0);

		// check missing book
		if(!isEmpty) {
			// Visibility is set explicitly because a recycled view may have been made invisible by
			// the missing-book branch.
			holder.gridViewContent.setVisibility(RelativeLayout.VISIBLE);
			holder.gridViewThumbnailLayout.setVisibility(RelativeLayout.VISIBLE);
			// create image cover
			int thumbnailWidth = (int) _context.getResources().getDimension(R.dimen.grid_view_thumbnail_width);
			// These dimensions are the bounding box that the cover is fitted into.
			int thumbnailHeight = (int) _context.getResources().getDimension(R.dimen.grid_view_thumbnail_height);
			// calculate image height
			if(coverWidth>0&&coverHeight>0) {
				float thumbnailRatio = (float)coverWidth/(float)coverHeight;
				if((thumbnailWidth/thumbnailRatio)>=thumbnailHeight) {
					thumbnailWidth = (int)(thumbnailHeight*thumbnailRatio);
				}else {
					thumbnailHeight = (int)(thumbnailWidth/thumbnailRatio);
				}
			}
			// Background, image and loading overlay get the same size so they stack exactly over
			// one another.
			holder.gridViewThumbnailBg.getLayoutParams().width = thumbnailWidth;
			holder.gridViewThumbnailBg.getLayoutParams().height = thumbnailHeight;
			holder.gridViewThumbnailImageView.getLayoutParams().width = thumbnailWidth;
			holder.gridViewThumbnailImageView.getLayoutParams().height = thumbnailHeight;
			holder.gridViewThumbnailLoading.getLayoutParams().width = thumbnailWidth;
			holder.gridViewThumbnailLoading.getLayoutParams().height = thumbnailHeight;

			//set cover
			if(thumbnail!=null&&!thumbnail.equals(""))
				HomeActivity._imageLoader.displayImage(thumbnail, holder.gridViewThumbnailImageView, true);
			else
				holder.gridViewThumbnailImageView.setImageResource(R.drawable.ebook);

			// set content size
			holder.progressSizeTextView.setText(contentSizeText);

			// The holder receives this book's local folder, id, folder name, date and compressing
			// flag, plus this adapter, to set its buttons and progress before the download and
			// install labels below are applied.
			File ebookDir = FileManager.getEbookDir(contentFolder);
			holder.setButtonAndProgress(ebookDir,id,contentFolder,publishedDate,true, isCompressing,EbookShelfItem.this,_context);

			// A positive percent such as 42.5f shows "42.5%" and sets the bar to
			// Math.round(42.5)=43; zero or less shows the pending text with an empty bar.
			if(isDownloading) {
				float progressPercent =  theEbook.getProgressPercent();
				if (progressPercent > 0) {
					String progressPercentText = progressPercent+"%";
					if (progressPercentText != null)
						holder.progressPercentTextView.setText(progressPercentText);
					holder.progressBar.setProgress(Math.round(progressPercent));
				} else {
					holder.progressBar.setProgress(0);
					holder.progressPercentTextView.setText(_context.getText(R.string.pending));
				}
			}

			// Placed after the download block so the installing text and full bar win when both
			// flags are set.
			if(isCompressing) {
				// completed download but unzip
				holder.progressBar.setProgress(100);
				holder.progressPercentTextView.setText(_context.getResources().getString(R.string.installing));
			}

			// set Button OnClick Listener
			final EbookViewHolder finalHolder = holder;

			// The thumbnail opens online only when the holder is in online mode and a content path
			// is set. Otherwise it opens the local copy, and does nothing if that folder is
			// missing.
			holder.gridViewThumbnailImageView.setEnabled(true);
			holder.gridViewThumbnailImageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The mode is read from the holder at click time, so it reflects state changed
					// after binding.
					boolean isOnlineMode = finalHolder.getIsOnlineMode();
					if(isOnlineMode&&SharedVariable.isSetContentPath) {
						Intent intent = new Intent(_context, WebViewActivity.class);
						Bundle bundle = new Bundle();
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
					}else {
						File ebookDir = FileManager.getEbookDir(contentFolder);
						if(ebookDir!=null) {
							Intent intent = new Intent(_context, WebViewActivity.class);
							// Offline reading points the web view at file URLs inside the
							// downloaded folder.
							String rootPath = "file:///"+ebookDir.getPath();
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

			holder.readOnlineButton.setEnabled(true);
			// This opens the online folder URL without checking the content path.
			holder.readOnlineButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(_context, WebViewActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("url", url);
					bundle.putString("controllerUrl", url +"control.html");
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
			});

			holder.readOfflineButton.setEnabled(true);
			// Opens the downloaded index.html and control.html; the click does nothing when no
			// local folder is found.
			holder.readOfflineButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					File ebookDir = FileManager.getEbookDir(contentFolder);
					if(ebookDir!=null) {
						Intent intent = new Intent(_context, WebViewActivity.class);
						String rootPath = "file:///"+ebookDir.getPath();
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

			holder.downloadButton.setEnabled(true);
			holder.downloadButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Downloading only starts once a content path is set. Before the transfer
					// begins, the content size is checked against the free external storage
					// reported by FileManager.
					if(SharedVariable.isSetContentPath) {
						float storageSize = FileManager.getAvailableExternalStorageSize(_context);
						if(contentSize>storageSize) {
							// content size greater than left storage size
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);
							alertDialog.setTitle(_context.getResources().getString(R.string.full_storage_dialog_title));
							alertDialog.setMessage(_context.getResources().getString(R.string.full_storage_dialog_detail));
							alertDialog.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}
							});
							alertDialog.show();
						}else { // content size less than left storage size
							// Cancel replaces download before the job starts, then the shared pool
							// receives the holder, progress views and ebook so it can report
							// progress into this cell.
							finalHolder.cancleButton.setVisibility(RelativeLayout.VISIBLE);
							finalHolder.downloadButton.setVisibility(RelativeLayout.GONE);

							HomeActivity._downloadPool.downloadFile(contentFolder,finalHolder,finalHolder.progressBar,finalHolder.progressPercentTextView,theEbook);
						}
					}
				}
			});

			holder.cancleButton.setEnabled(true);
			// The buttons are swapped back even when nothing is queued. If the folder has a queue
			// entry, its "downloadManager" object is stopped and the labels switch to the stopped
			// text.
			holder.cancleButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finalHolder.hiddenProgressLayout();
					finalHolder.cancleButton.setVisibility(RelativeLayout.GONE);
					finalHolder.downloadButton.setVisibility(RelativeLayout.VISIBLE);

					HashMap<String,Object> item = DownloadPool.getContentInQueqe(contentFolder);
					if(item!=null) {
						DownloadManager dm = (DownloadManager) item.get("downloadManager");
						finalHolder.progressSizeTextView.setText(_context.getResources().getString(R.string.stop_download));
						finalHolder.progressPercentTextView.setText("");
						dm.stopDownload();
					}
				}
			});

			holder.deleteButton.setEnabled(true);
			// Asks for confirmation, appending the title to the message. Confirming with no local
			// folder does nothing further.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);
					alertDialog.setTitle(_context.getResources().getString(R.string.delete_book_dialog_title));
					alertDialog.setMessage(_context.getResources().getString(R.string.delete_book_dialog_detail)+ title + "\"?");
					alertDialog.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							File ebookDir = FileManager.getEbookDir(contentFolder);
							if(ebookDir!=null) {
								Log.v("TKApp", "_ebookDir: " + ebookDir);
								// The button stays disabled until the delete callback answers,
								// which blocks repeated deletes of the same folder.
								finalHolder.deleteButton.setEnabled(false);
								finalHolder.deleteFile(ebookDir, new DeleteEbookCallback() {
									@Override
									public void onSuccess(String data) {
										finalHolder.deleteButton.setEnabled(true);
										// On success the holder is switched to its no-download
										// state before the toast is shown.
										finalHolder.doNotHaveEbook();
										// Toast
										Toast.makeText(_context,_context.getString(R.string.delete_success), 
												Toast.LENGTH_SHORT).show();
									}										
									@Override
									public void onFailure(String message) {
										// The base failure handling runs first, then the button is
										// re-enabled so the user can retry.
										super.onFailure(message);
										finalHolder.deleteButton.setEnabled(true);
										// Toast
										Toast.makeText(_context,_context.getString(R.string.delete_failed), 
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					});
					alertDialog.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				}
			});

			holder.updateButton.setEnabled(true);
			// Update deletes the local copy and then downloads again. Free space is measured after
			// the delete, so space released by the old copy counts toward the check.
			holder.updateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(SharedVariable.isSetContentPath) {
						File ebookDir = FileManager.getEbookDir(contentFolder);
						// Disabled during the delete so the update cannot be started twice at
						// once.
						finalHolder.updateButton.setEnabled(false);
						finalHolder.deleteFile(ebookDir, new DeleteEbookCallback() {
							@Override
							public void onSuccess(String data) {
								finalHolder.updateButton.setEnabled(true);
								float storageSize = FileManager.getAvailableExternalStorageSize(_context);
								Log.v("TKApp", "storageSize: "+storageSize+" , contentSize: "+contentSize);
								if(contentSize>storageSize) {
									// content size greater than left storage size
									AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);
									alertDialog.setTitle(_context.getResources().getString(R.string.full_storage_dialog_title));
									alertDialog.setMessage(_context.getResources().getString(R.string.full_storage_dialog_detail));
									alertDialog.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int which) {
											dialog.dismiss();
										}
									});
									alertDialog.show();
								}else {// content size less than left storage size
									// Cancel replaces update while the new download runs through
									// the shared pool.
									finalHolder.cancleButton.setVisibility(RelativeLayout.VISIBLE);
									finalHolder.updateButton.setVisibility(RelativeLayout.GONE);
									HomeActivity._downloadPool.downloadFile(contentFolder, finalHolder,finalHolder.progressBar,finalHolder.progressPercentTextView,theEbook);
								}
							}
							 @Override
								public void onFailure(String data) {
									super.onFailure(data);
									finalHolder.updateButton.setEnabled(true);
									// Toast
									Toast.makeText(_context,_context.getString(R.string.delete_failed), 
											Toast.LENGTH_SHORT).show();
								}
						});
					}
				}
			});
		}else {// if it missing book
			// INVISIBLE rather than GONE keeps the empty cell's space so the grid columns stay
			// aligned. The six action buttons are disabled so clicks cannot reach listeners left
			// from an earlier binding.
			holder.gridViewContent.setVisibility(RelativeLayout.INVISIBLE);
			holder.gridViewThumbnailLayout.setVisibility(RelativeLayout.INVISIBLE);
			holder.deleteButton.setEnabled(false);
			holder.cancleButton.setEnabled(false);
			holder.downloadButton.setEnabled(false);
			holder.updateButton.setEnabled(false);
			holder.readOfflineButton.setEnabled(false);
			holder.readOnlineButton.setEnabled(false);
		}

		// The same view is returned whether it was inflated or recycled, so the grid can recycle
		// it again.
		return view;
	}	
}
