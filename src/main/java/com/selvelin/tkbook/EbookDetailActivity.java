/*
 * Shows one ebook's detail screen and runs its read, download, cancel, delete and like actions.
 * onCreate restores the book's fields from the saved state or the launching intent, then
 * initComponent sizes the cover, fills the text and wires every button. onResume calls
 * setButtonAndProgress, which looks for the book's local folder and its entry in the shared
 * download queue, then switches between the downloaded and not-downloaded button sets and shows or
 * hides the progress overlay. Reading opens WebViewActivity on either the remote folder URL or the
 * local files, and the download, like and refresh steps go through static members of HomeActivity:
 * its download pool, adapter and book list.
 */
package com.selvelin.tkbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.selvelin.tkbook.facebook.FacebookConnector;
import com.selvelin.tkbook.resource.EbookObject;
import com.selvelin.tkbook.resource.SharedVariable;
import com.selvelin.tkbook.util.DeleteEbookCallback;
import com.selvelin.tkbook.util.FileManager;
import com.selvelin.tkbook.util.FontFace;
import com.selvelin.tkbook.util.Screen;
import com.selvelin.tkbook.util.image.ImageLoader;
import com.selvelin.tkbook.util.request.DownloadManager;
import com.selvelin.tkbook.util.request.DownloadPool;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;

import th.or.evtetix.tkapp.R;

/**
 * The book's fields all come in through one bundle and go back out through onSaveInstanceState
 * under the same keys, so a new field must be added to onCreate, onSaveInstanceState and, if the
 * reader needs it, to both read methods.
 */
public class EbookDetailActivity extends Activity {

    private Context _context;

    private LinearLayout _ebookDetailLayout;
    private LinearLayout _contentLayout;
    private RelativeLayout _thumbnailLayout;
    /**
     * Numeric id that getEbook matches against HomeActivity's book list and that the like request
     * sends as a string.
     */
    private int _contentId;
    /**
     * Folder name of the book, used three ways: as part of the remote URL, as the key for
     * FileManager.getEbookDir, and as the key into the download queue.
     */
    private String _contentFolder;
    /**
     * Remote base folder, built in onCreate as SharedVariable.PATH_CONTENT plus the folder name
     * plus a trailing slash.
     */
    private String _url;
    /**
     * Local folder of a downloaded book, or null when none was found; reset on each
     * setButtonAndProgress, and both readOffline and the delete confirmation do nothing while it
     * is null.
     */
    private File _ebookDir = null;
    private String _thumbnail;
    private String _title;
    private String _detail;
    private boolean _isHaveNav = false;
    private boolean _isHaveController = false;
    private float _controllerSizeLandscape = 0.0f;
    private float _controllerSizePortrait = 0.0f;
    private String _controllerPositionLandscape = "none";
    private String _controllerPositionPortrait = "none";
    /**
     * Cover size in source pixels; initComponent only uses these for the aspect ratio, and keeps
     * the default thumbnail size when either is zero or negative.
     */
    private int _coverHeight;
    private int _coverWidth;
    /**
     * Size of the download, compared as is against the free external storage reported by
     * FileManager, so both values must use the same unit.
     */
    private float _contentSize = 0.0f;
    private String _contentSizeText = "0.00 MB";
    private int _sumLike;
    private boolean _isLiked;

    private ImageLoader _imageLoader;
    private ImageView _thumbnailBg;
    private ImageView _thumbnailImageView;
    private TextView _headerTitleTextView;
    private TextView _titleTextView;
    private TextView _detailTextView;
    private TextView _sumLikeTextView;

    private ImageButton _readOnlineButton;
    private ImageButton _readOfflineButton;
    private ImageButton _downloadButton;
    private ImageButton _deleteButton;
    private ImageButton _cancleButton;
    private ImageButton _closeButton;
    private ImageButton _likeButton;

    private RelativeLayout _loadingLayout;
    private ProgressBar _progressBar;
    private TextView _progressSizeTextView;
    private TextView _progressPercentTextView;

    /**
     * Chooses what a tap on the cover does: true reads online, false reads the local copy;
     * doHaveEbook and doNotHaveEbook keep it in step with the visible buttons.
     */
    private boolean isOnlineMode = true;

    private FacebookConnector _facebookConnector;

    /**
     * The three getters expose the progress views owned by this screen; they are the same views
     * passed to the download manager.
     */
    public ProgressBar getProgressBar() {
        return _progressBar;
    }

    public TextView getProgressSizeTextView() {
        return _progressSizeTextView;
    }

    public TextView getProgressPercentTextView() {
        return _progressPercentTextView;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // setTheme has to run before super.onCreate and setContentView to take effect. On an
        // xlarge screen the default theme is kept, and the orientation code below is skipped as
        // well.
        if (SharedVariable.SCREEN_SIZE != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            super.setTheme(android.R.style.Theme_Black_NoTitleBar);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.ebook_detail_activity);

        //get contentId in bundle or savedInstanceState
        if (savedInstanceState != null) {
            _contentId = savedInstanceState.getInt("contentId");
            _contentFolder = savedInstanceState.getString("contentFolder");
            _thumbnail = savedInstanceState.getString("thumbnail");
            _title = savedInstanceState.getString("title");
            _detail = savedInstanceState.getString("detail");
            _isHaveNav = savedInstanceState.getBoolean("isHaveNav");
            _isHaveController = savedInstanceState.getBoolean("isHaveController");
            _controllerSizeLandscape = savedInstanceState.getFloat("controllerSizeLandscape");
            _controllerSizePortrait = savedInstanceState.getFloat("controllerSizePortrait");
            _controllerPositionLandscape = savedInstanceState.getString("controllerPositionLandscape");
            _controllerPositionPortrait = savedInstanceState.getString("controllerPositionPortrait");
            _coverWidth = savedInstanceState.getInt("coverWidth");
            _coverHeight = savedInstanceState.getInt("coverHeight");
            _contentSize = savedInstanceState.getFloat("contentSize");
            _contentSizeText = savedInstanceState.getString("contentSizeText");
            _sumLike = savedInstanceState.getInt("sumLike");
            _isLiked = savedInstanceState.getBoolean("isLiked");
        } else {
            // On a first launch the intent must carry extras; getExtras returns null when it has
            // none, and the next line would then throw.
            Bundle extras = getIntent().getExtras();
            _contentId = extras.getInt("contentId");
            _contentFolder = extras.getString("contentFolder");
            _thumbnail = extras.getString("thumbnail");
            _title = extras.getString("title");
            _detail = extras.getString("detail");
            _isHaveNav = extras.getBoolean("isHaveNav");
            _isHaveController = extras.getBoolean("isHaveController");
            _controllerSizeLandscape = extras.getFloat("controllerSizeLandscape");
            _controllerSizePortrait = extras.getFloat("controllerSizePortrait");
            _controllerPositionLandscape = extras.getString("controllerPositionLandscape");
            _controllerPositionPortrait = extras.getString("controllerPositionPortrait");
            _coverWidth = extras.getInt("coverWidth");
            _coverHeight = extras.getInt("coverHeight");
            _contentSize = extras.getFloat("contentSize");
            _contentSizeText = extras.getString("contentSizeText");
            _sumLike = extras.getInt("sumLike");
            _isLiked = extras.getBoolean("isLiked");
        }

        /* Initial component */
        _url = SharedVariable.PATH_CONTENT + _contentFolder + "/";

        // Every view lookup must run after setContentView above, since findViewById searches the
        // layout set there.
        _imageLoader = new ImageLoader(this);
        _ebookDetailLayout = (LinearLayout) findViewById(R.id.ebook_detail_layout);
        _thumbnailLayout = (RelativeLayout) findViewById(R.id.thumbnail_layout);
        _contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        _thumbnailBg = (ImageView) findViewById(R.id.thumbnail_bg);
        _thumbnailImageView = (ImageView) findViewById(R.id.thumbnail_image_view);
        _headerTitleTextView = (TextView) findViewById(R.id.header_title);
        _titleTextView = (TextView) findViewById(R.id.title_text_view);
        _detailTextView = (TextView) findViewById(R.id.detail_text_view);
        _sumLikeTextView = (TextView) findViewById(R.id.sum_like_text_view);

        _readOnlineButton = (ImageButton) findViewById(R.id.read_online_button);
        _readOfflineButton = (ImageButton) findViewById(R.id.read_offline_button);
        _downloadButton = (ImageButton) findViewById(R.id.download_button);
        _deleteButton = (ImageButton) findViewById(R.id.delete_button);
        _cancleButton = (ImageButton) findViewById(R.id.cancle_button);
        _closeButton = (ImageButton) findViewById(R.id.close_button);
        _likeButton = (ImageButton) findViewById(R.id.like_button);

        _loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        _progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        _progressPercentTextView = (TextView) findViewById(R.id.progress_percent_text_view);
        _progressSizeTextView = (TextView) findViewById(R.id.progress_size_text_view);

        // Both typefaces are loaded from asset paths held in SharedVariable; the bold one goes to
        // both titles and the regular one to the description.
        Typeface mFontBold = Typeface.createFromAsset(getAssets(), SharedVariable.FONT_FACE_BOLD);
        Typeface mFont = Typeface.createFromAsset(getAssets(), SharedVariable.FONT_FACE);
        FontFace.setTextViewFontFace(_headerTitleTextView, mFontBold);
        FontFace.setTextViewFontFace(_titleTextView, mFontBold);
        FontFace.setTextViewFontFace(_detailTextView, mFont);

        // Needs the views found above and the fields restored above, so it has to stay after both.
        initComponent();

        _facebookConnector = new FacebookConnector(this,"YOUR_FACEBOOK_APP_ID",SharedVariable.FACEBOOK_PERMISSION);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, not just at creation, so a download finished or
        // removed elsewhere is reflected in the buttons and progress overlay.
        setButtonAndProgress();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same keys onCreate reads back when the activity is recreated.
        outState.putInt("contentId", _contentId);
        outState.putString("contentFolder", _contentFolder);
        outState.putString("thumbnail", _thumbnail);
        outState.putString("title", _title);
        outState.putString("detail", _detail);
        outState.putBoolean("isHaveNav", _isHaveNav);
        outState.putBoolean("isHaveController", _isHaveController);
        outState.putFloat("controllerSizeLandscape", _controllerSizeLandscape);
        outState.putFloat("controllerSizePortrait", _controllerSizePortrait);
        outState.putString("controllerPositionLandscape", _controllerPositionLandscape);
        outState.putString("controllerPositionPortrait", _controllerPositionPortrait);
        outState.putInt("coverWidth", _coverWidth);
        outState.putInt("coverHeight", _coverHeight);
        outState.putFloat("contentSize", _contentSize);
        outState.putString("contentSizeText", _contentSizeText);
        outState.putInt("sumLike", _sumLike);
        outState.putBoolean("isLiked", _isLiked);
    }

    @Override
    public void onBackPressed() {
        // Called before super.onBackPressed so the lookup still runs while the activity is alive;
        // the close button does the same before finish.
        removeSelfFromParentList();
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result is passed to both the connector and the active Facebook session, so either
        // one can finish a login or permission flow started from this screen.
        _facebookConnector.authorizeCallback(requestCode, resultCode, data);
        Log.d("onActivityResult Ebook",String.valueOf(requestCode));
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Repeats the portrait and landscape layout switch from initComponent for a change at
        // runtime; only the orientation and the thumbnail margin are switched here, and the
        // content layout's top margin set in initComponent is left as it was.
        int screenOrientation = Screen.getScreenOrientation(this);
        if (SharedVariable.SCREEN_SIZE != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                _ebookDetailLayout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) _thumbnailLayout.getLayoutParams();
                lp.setMargins(0, 0, 0, 0);
                _thumbnailLayout.setLayoutParams(lp);
            } else {
                _ebookDetailLayout.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) _thumbnailLayout.getLayoutParams();
                // In landscape the cover sits beside the text, so a right margin from the
                // dimension resource separates them; portrait stacks them and clears it.
                lp.setMargins(0, 0, (int) getResources().getDimension(R.dimen.ebook_detail_thumbnail_margin_right), 0);
                _thumbnailLayout.setLayoutParams(lp);
            }
        }
    }

    /**
     * Sets up the layout for the current orientation, sizes the cover views, fills the text and
     * attaches all click handlers; it runs once from onCreate.
     */
    private void initComponent() {
        int screenOrientation = Screen.getScreenOrientation(this);
        if (SharedVariable.SCREEN_SIZE != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                _ebookDetailLayout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) _thumbnailLayout.getLayoutParams();
                lp.setMargins(0, 0, 0, 0);
                _thumbnailLayout.setLayoutParams(lp);

                // In portrait the content block sits below the cover, so it gets a top margin
                // taken from the grid button margin resource.
                int buttonLayoutMarginTop = (int) getResources().getDimension(R.dimen.grid_view_button_layout_margin);
                LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) _contentLayout.getLayoutParams();
                lp2.setMargins(0, buttonLayoutMarginTop, 0, 0);
                _contentLayout.setLayoutParams(lp2);

            }
        }

        // The thumbnail starts at the grid cell size, and one side is then scaled to match the
        // cover's aspect ratio.
        int thumbnailWidth = (int) getResources().getDimension(R.dimen.grid_view_thumbnail_width);
        int thumbnailHeight = (int) getResources().getDimension(R.dimen.grid_view_thumbnail_height);
        if (_coverWidth > 0 && _coverHeight > 0) {
            float thumbnailRatio = (float) _coverWidth / (float) _coverHeight;
            // For example, with a 100x150 default and a 600x800 cover, the ratio is 0.75 and the
            // width becomes 150*0.75 = 112; with an 800x600 cover, the ratio is 1.333 and the
            // height becomes 100/1.333 = 75. The int cast truncates, and a square cover goes to
            // the else branch.
            if (_coverHeight > _coverWidth) { //Height is greater than Width (Portrait)
                thumbnailWidth = (int) (thumbnailHeight * thumbnailRatio);
            } else {
                thumbnailHeight = (int) (thumbnailWidth / thumbnailRatio);
            }
        }

        // The background, the image and the loading overlay get the same size so the progress
        // overlay covers exactly the cover.
        _thumbnailBg.getLayoutParams().width = thumbnailWidth;
        _thumbnailBg.getLayoutParams().height = thumbnailHeight;
        _thumbnailImageView.getLayoutParams().width = thumbnailWidth;
        _thumbnailImageView.getLayoutParams().height = thumbnailHeight;
        _loadingLayout.getLayoutParams().width = thumbnailWidth;
        _loadingLayout.getLayoutParams().height = thumbnailHeight;

        _progressSizeTextView.setText(_contentSizeText);


        _titleTextView.setText(_title);
        _detailTextView.setText(_detail);

        // A null or empty thumbnail URL falls back to the bundled ebook drawable; otherwise
        // ImageLoader loads it into the view.
        if (_thumbnail != null && !_thumbnail.equals("")) {
            _imageLoader.displayImage(_thumbnail, _thumbnailImageView, true);
        } else {
            _thumbnailImageView.setImageResource(R.drawable.ebook);
        }

        _thumbnailImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isOnlineMode) {
                    readOnline();
                } else {
                    readOffline();
                }
            }
        });

        _readOnlineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                readOnline();
            }
        });

        _readOfflineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                readOffline();
            }
        });

        _deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        EbookDetailActivity.this);
                alertDialog.setTitle(EbookDetailActivity.this.getResources().getString(
                        R.string.delete_book_dialog_title));
                alertDialog.setMessage(EbookDetailActivity.this.getResources().getString(
                        R.string.delete_book_dialog_detail)+_title+"\"?");
                alertDialog.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // A null folder means no local copy was found at the last check,
                                // so OK then does nothing.
                                if (_ebookDir != null) {
                                    Log.v("TKApp","_ebookDir: "+String.valueOf(_ebookDir));
                                    // Disabled before the deletion starts so a second tap cannot
                                    // start another one; doHaveEbook is what enables it again.
                                    _deleteButton.setEnabled(false);
                                    deleteFile(_ebookDir, new DeleteEbookCallback() {
                                        @Override
                                        public void onSuccess(String result) {
                                            // Switches the screen to the not-downloaded buttons
                                            // and refreshes the home list, which is only touched
                                            // when its adapter exists.
                                            doNotHaveEbook();
                                            if(HomeActivity._adapter != null){
                                                HomeActivity._adapter.notifyDataSetChanged();
                                            }
                                            Toast.makeText(EbookDetailActivity.this, getString(R.string.delete_success),  Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onFailure(String result) {
                                            super.onFailure(result);
                                            Toast.makeText(EbookDetailActivity.this, getString(R.string.delete_failed),  Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                alertDialog.setNegativeButton("Cancle",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        });

        _downloadButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Nothing happens unless SharedVariable.isSetContentPath is set; the read actions
                // check the same flag.
                if (SharedVariable.isSetContentPath) {
                    float storageSize = FileManager.getAvailableExternalStorageSize(EbookDetailActivity.this);

                    // A download larger than the free space only shows an information dialog, and
                    // the button state stays unchanged.
                    if (_contentSize > storageSize) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                                EbookDetailActivity.this);
                        alertDialog.setTitle(EbookDetailActivity.this.getResources().getString(
                                R.string.full_storage_dialog_title));
                        alertDialog.setMessage(EbookDetailActivity.this.getResources().getString(
                                R.string.full_storage_dialog_detail));
                        alertDialog.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();

                    } else {
                        // The Cancel button replaces Download, the book is queued with this
                        // screen's progress views, and the home list is refreshed to show it.
                        _cancleButton.setVisibility(View.VISIBLE);
                        _downloadButton.setVisibility(View.GONE);
                        HomeActivity._downloadPool.downloadFile(_contentFolder, EbookDetailActivity.this, _progressBar, _progressPercentTextView, getEbook());
                        // Unlike the delete success path, this call has no null check on
                        // HomeActivity._adapter.
                        HomeActivity._adapter.notifyDataSetChanged();
                    }

                }

            }
        });

        _cancleButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // The overlay is hidden and the buttons are swapped before the queue is checked,
                // so the screen goes back to the download state even if the book is no longer
                // queued.
                hiddenProgressLayout();
                _cancleButton.setVisibility(View.GONE);
                _downloadButton.setVisibility(View.VISIBLE);

                // The queue entry is a map, and its "downloadManager" value is the DownloadManager
                // running this book's download.
                HashMap<String, Object> item = DownloadPool.getContentInQueqe(_contentFolder);
                if (item != null) {
                    DownloadManager dm = (DownloadManager) item.get("downloadManager");
                    // Sets the stop message on the percent text before stopping, although
                    // hiddenProgressLayout has already hidden the overlay.
                    _progressPercentTextView.setText(EbookDetailActivity.this.getResources().getString(
                            R.string.stop_download));
                    dm.stopDownload();

                }
            }
        });

        _closeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                removeSelfFromParentList();
                EbookDetailActivity.this.finish();

            }
        });

        // Formats the like count with digit grouping from the default locale, so 12345 shows as
        // "12,345" in a locale that groups with commas; the pattern allows up to two decimals,
        // which an int never has.
        NumberFormat formatter = new DecimalFormat("###,###,###.##");
        _sumLikeTextView.setText(formatter.format(_sumLike));

        // A book already liked shows the liked image with the button disabled, so the click
        // handler below cannot fire.
        if (_isLiked){
            _likeButton.setEnabled(false);
            _likeButton.setImageResource(R.drawable.facebook_liked_button);
        }

        _likeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Log.v("TKApp","Like EBook id = "+_contentId);
                // Disabled before the request; the connector receives the button, the count view
                // and the matching book object, so it can update them when the like finishes.
                _likeButton.setEnabled(false);
                _facebookConnector.submitLikeEbook(
                        String.valueOf(_contentId),
                        _likeButton,
                        _sumLikeTextView,
                        getEbook()
                );
            }
        });
    }

    /**
     * Linear search of HomeActivity's book list for the first entry whose id equals _contentId; it
     * returns null when no entry matches or the list is empty.
     */
    private EbookObject getEbook() {
        EbookObject ebook = null;
        Iterator<EbookObject> iterator = HomeActivity._tempEbookList.listIterator();
        while (iterator.hasNext()) {
            EbookObject tempEbook = iterator.next();
            int id = tempEbook.getId();
            if(id==_contentId){
                ebook = tempEbook;
                break;
            }
        }
        return ebook;
    }

    /**
     * Opens the reader on the remote folder URL, with control.html in the same folder as the
     * controller page, and passes on the navigation and controller settings unchanged.
     */
    private void readOnline() {
        if (SharedVariable.isSetContentPath) {
            Intent intent = new Intent(EbookDetailActivity.this, WebViewActivity.class);
            Bundle data = new Bundle();
            data.putString("url", _url);
            data.putString("controllerUrl", _url + "control.html");
            data.putBoolean("isOnlineMode", true);
            data.putBoolean("isHaveNav", _isHaveNav);
            data.putBoolean("isHaveController", _isHaveController);
            data.putFloat("controllerSizeLandscape", _controllerSizeLandscape);
            data.putFloat("controllerSizePortrait", _controllerSizePortrait);
            data.putString("controllerPositionLandscape", _controllerPositionLandscape);
            data.putString("controllerPositionPortrait", _controllerPositionPortrait);

            intent.putExtras(data);
            startActivity(intent);
        }
    }

    /**
     * Opens the reader on the local copy, pointing it at index.html and control.html inside the
     * book's folder through a file URL; it needs a found folder and the content path flag.
     */
    private void readOffline() {
        if (_ebookDir != null) {
            if (SharedVariable.isSetContentPath) {
                Intent intent = new Intent(EbookDetailActivity.this, WebViewActivity.class);
                String rootPath = "file:///" + _ebookDir.getPath();
                Bundle data = new Bundle();
                data.putString("url", rootPath + "/index.html");
                data.putString("controllerUrl", rootPath + "/control.html");
                data.putBoolean("isOnlineMode", false);
                data.putBoolean("isHaveNav", _isHaveNav);
                data.putBoolean("isHaveController", _isHaveController);
                data.putFloat("controllerSizeLandscape", _controllerSizeLandscape);
                data.putFloat("controllerSizePortrait", _controllerSizePortrait);
                data.putString("controllerPositionLandscape", _controllerPositionLandscape);
                data.putString("controllerPositionPortrait", _controllerPositionPortrait);

                intent.putExtras(data);
                startActivity(intent);
            }
        }
    }

    public void setButtonAndProgress() {
        // Looks up the local folder again on each call, so a copy downloaded or deleted elsewhere
        // is noticed here.
        _ebookDir = FileManager.getEbookDir(_contentFolder);

        if (_ebookDir != null) {
            doHaveEbook();
        } else {
            doNotHaveEbook();
        }

        // This runs after the button sets above; a queued download overrides them by hiding
        // Download, showing Cancel and showing the progress overlay.
        HashMap<String, Object> item = DownloadPool.getContentInQueqe(_contentFolder);
        if (item != null) {
            DownloadManager manager = (DownloadManager) item.get("downloadManager");
            // Points the running download manager at this activity's progress views, so a
            // recreated screen receives the progress of a download started earlier.
            manager.setParent(this, _progressBar, _progressPercentTextView);
            _progressPercentTextView.setText(EbookDetailActivity.this.getResources().getString(
                    R.string.pending));
            _downloadButton.setVisibility(View.GONE);
            _cancleButton.setVisibility(View.VISIBLE);
            showProgressLayout();
        } else {
            hiddenProgressLayout();
        }
    }

    /**
     * Both show and hide reset the bar to zero, so the overlay never opens with progress left over
     * from an earlier download.
     */
    public void showProgressLayout() {
        _progressBar.setProgress(0);
        _loadingLayout.setVisibility(View.VISIBLE);
    }

    public void hiddenProgressLayout() {
        _progressBar.setProgress(0);
        _loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Downloaded state: the cover opens the local copy, only Read Offline and Delete are shown,
     * and Delete is enabled again after being disabled by an earlier delete.
     */
    public void doHaveEbook() {
        isOnlineMode = false;
        _readOnlineButton.setVisibility(View.GONE);
        _readOfflineButton.setVisibility(View.VISIBLE);
        _downloadButton.setVisibility(View.GONE);
        _cancleButton.setVisibility(View.GONE);
        _deleteButton.setEnabled(true);
        _deleteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Not-downloaded state: the cover opens the remote copy, and Read Online and Download are
     * shown while Delete and Cancel are hidden.
     */
    public void doNotHaveEbook() {
        isOnlineMode = true;
        _readOnlineButton.setVisibility(View.VISIBLE);
        _readOfflineButton.setVisibility(View.GONE);
        _downloadButton.setVisibility(View.VISIBLE);
        _cancleButton.setVisibility(View.GONE);
        _deleteButton.setVisibility(View.GONE);
    }

    /**
     * The new thread only posts a Runnable to the UI thread, so the file deletion and both
     * callbacks run on the main thread; nothing is deleted when cb is null.
     */
    private void deleteFile(final File file, final DeleteEbookCallback cb) {
        Thread thread = new Thread() {
            public void run() {
                EbookDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (cb != null) {
                            // delete the folder's contents before the folder itself
                            doDeleteFile(file);
                            // The folder itself can only be removed once it is empty, so its
                            // result decides which callback is called.
                            if (file.delete()) {
                                cb.onSuccess("success");
                            } else {
                                cb.onFailure("failed");
                            }
                        }
                    }
                });
            }
        };
        thread.start();

    }

    /**
     * Deletes depth first: each subdirectory is emptied by the recursive call before its own
     * delete runs, because File.delete cannot remove a non-empty directory.
     */
    private void doDeleteFile(File file) {
        File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                doDeleteFile(files[i]);
            }
            files[i].delete();
        }
    }

    private void removeSelfFromParentList() {
        HashMap<String, Object> item = DownloadPool.getContentInQueqe(_contentFolder);
        if (item != null) {
            DownloadManager dm = (DownloadManager) item.get("downloadManager");
        }

    }

}
