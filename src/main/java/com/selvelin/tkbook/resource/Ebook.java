/*
 * Loads the ebook catalogue, either from the server (getListItem with the Facebook id) or from a
 * cached text file. Both sources are parsed with JSONParser, and each listItem entry is turned
 * into an EbookObject. Conversion also sets the global SharedVariable image and content base paths
 * and HomeActivity._categoryList. Controller sizes are turned from server fractions into pixels,
 * using the screen size taken as in portrait.
 */
package com.selvelin.tkbook.resource;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.util.SparseArray;

import com.selvelin.tkbook.HomeActivity;
import com.selvelin.tkbook.util.FileManager;
import com.selvelin.tkbook.util.Screen;
import com.selvelin.tkbook.util.request.HttpGetPostAdapter;
import com.selvelin.tkbook.util.request.HttpMethod;
import com.selvelin.tkbook.util.request.JSONParser;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import th.or.evtetix.tkapp.R;

public class Ebook {
	/**
	 * One parser per Ebook instance; SimpleDateFormat keeps parse state, so one instance should
	 * not be used from two threads at once.
	 */
	private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public Ebook(){
	}
	
	/**
	 * Blocking network call; FacebookConnector runs it inside doInBackground.
	 */
	public List<EbookObject> fetchEbookList(Context context, String facebookId){
		Log.v("TKApp", "fetchEbookList() facebookId: "+facebookId);
		List<EbookObject> list = new ArrayList<EbookObject>();

		InputStream is = null;
		HashMap<String, Object> map = new HashMap<String, Object>();
		String url = "http://library.example/cmd.php";
		Log.v("TKApp", "url: "+url);
		HttpGetPostAdapter httpAdapter = new HttpGetPostAdapter(url);
		
		httpAdapter.addParam("cmd", "getListItem");
		httpAdapter.addParam("fb_id", facebookId);	

		try {
			httpAdapter.execute(HttpMethod.GET, true);
			is = httpAdapter.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		map = JSONParser.getData(is);
		list = getEbookObject(context, map);
		
		return list;
	}
	
	/**
	 * Any exception while parsing or converting is swallowed, and the empty list created above is
	 * returned.
	 */
	public List<EbookObject> fetchEbookListFromCache(Context context){
		Log.v("TKApp", "fetchEbookListFromCache() ");
		List<EbookObject> list = new ArrayList<EbookObject>();

		InputStream is = null;
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		Log.v("TKApp", "fetchEbookListFromCache1() ");
		is = FileManager.readTextFile();
		Log.v("TKApp", "fetchEbookListFromCache2() ");
		try {
		map = JSONParser.getData(is);
		list = getEbookObject(context, map);
		} catch (Exception e) {
		}
			
		return list;
	}
	
	
	/**
	 * A null map gives an empty list. A missing "listItem" also gives an empty list, but the
	 * shared paths and category list are still set.
	 */
	private List<EbookObject> getEbookObject(Context context, HashMap<String, Object> map){
		List<EbookObject> list = new ArrayList<EbookObject>();
		
		if(map != null){
			EbookObject ebook;

			String pathImage = (String)map.get("path_image");
			SharedVariable.PATH_IMAGE = "http://library.example/"+pathImage;		
			String pathContent = (String)map.get("path_content");
			SharedVariable.PATH_CONTENT = "http://library.example/"+pathContent;
			SharedVariable.isSetContentPath = true;
			
			ArrayList<HashMap<String, Object>> listItem = (ArrayList<HashMap<String, Object>>) map.get("listItem");
			
			// Cast straight from the parsed map, so JSONParser must place a SparseArray of
			// CategoryObject under this key.
			HomeActivity._categoryList = (SparseArray<CategoryObject>) map.get("categoryList");

			if(listItem != null){
				int id, cover_width, cover_height;
				int sumLike = 0;
				String thumbnail, title, folder, full_detail, controllerRotation, strPublishedDate;
				float contentSize = 0;
				String contentSizeText = "0.00 MB";
				String positionP = "none";
				String positionL = "none";
				boolean isHaveNav = false;
				boolean isHaveController = false;
				boolean isLiked = false;
				Object objUseNav, objIsShowControl, objMe;
				Date date = null;
				
				float controllerSizeLandscape = 0;
				float controllerSizePortrait = 0;
				int screenW = 0;
				int screenH = 0;
				// In landscape the two values are swapped, so screenW and screenH always hold the
				// device's portrait width and height.
				int screenOrientation = Screen.getScreenOrientation(context);
				if(screenOrientation == Configuration.ORIENTATION_PORTRAIT){
					screenW = Screen.getScreenWidth(context);
					screenH = Screen.getScreenHeight(context);
				}else{
					screenW = Screen.getScreenHeight(context);		
					screenH = Screen.getScreenWidth(context);
				}
				int notiBarHeight = Screen.getNotificationBarHeight(context);
				
				HashMap<String, Object> item;
								
				for(ListIterator<HashMap<String, Object>> lt=listItem.listIterator();lt.hasNext();) {
					item = lt.next();
					
					controllerRotation = (String) item.get("control_rotation");
					id = (Integer) item.get("id");
					thumbnail = (String) item.get("thumb");
					title = (String) item.get("title");
					folder = (String) item.get("folder");
					full_detail = (String) item.get("full_detail");
					objUseNav = item.get("use_nav");
					strPublishedDate = (String) item.get("obj_published_date");
					// Reset for each item so a failed parse leaves null rather than the previous
					// item's date.
					date = null;
					try {
						date = _dateFormat.parse(strPublishedDate);
					} catch (ParseException e) {
						e.printStackTrace();
					}	
					
					// Only "T" turns navigation on; use_nav must be present in every item.
					if(objUseNav.equals("T")){
						isHaveNav = true;
					}else{
						isHaveNav = false;
					}
					
					objIsShowControl = item.get("is_showcontrol");
					if(objIsShowControl != null && objIsShowControl.equals("T")){
						isHaveController = true;
					}else{
						isHaveController = false;
					}
					// Reset for each item so the sizes and positions of the previous book do not
					// carry over.
					controllerSizeLandscape = 0;
					controllerSizePortrait = 0;
					positionL = "none";
					positionP = "none";
					int navBarH = 0;
					if(isHaveController){
						
						if(isHaveNav){
							// The header height is only taken off the free height when the book
							// also shows navigation.
							navBarH = context.getResources().getDimensionPixelSize(R.dimen.header_height);
						}
						
						positionL = (String) item.get("position_l");
						positionP = (String) item.get("position_p");
						
						// Portrait sizes: TOP and BOTTOM scale the free height, LEFT and RIGHT the
						// width. For example, size_p "0.1" with screenH 1280, a 50 px bar and a
						// 100 px header gives 0.1*1130 = 113; any other position leaves 0.
						if(positionP.equals("TOP")){
							controllerSizePortrait = Float.parseFloat((String) item.get("size_p"))*(screenH - notiBarHeight - navBarH);
						}else if(positionP.equals("RIGHT")){
							controllerSizePortrait = Float.parseFloat((String) item.get("size_p"))*screenW;
						}else if(positionP.equals("BOTTOM")){
							controllerSizePortrait = Float.parseFloat((String) item.get("size_p"))*(screenH - notiBarHeight - navBarH);
						}else if(positionP.equals("LEFT")){
							controllerSizePortrait = Float.parseFloat((String) item.get("size_p"))*screenW;
						}

						// Landscape sizes use the long side screenW as height and screenH as
						// width. For example, size_l "0.2" on LEFT with screenH 720 gives 144.
						if(positionL.equals("TOP")){
							controllerSizeLandscape = Float.parseFloat((String) item.get("size_l"))*(screenW - notiBarHeight - navBarH);
						}else if(positionL.equals("RIGHT")){
							controllerSizeLandscape = Float.parseFloat((String) item.get("size_l"))*screenH;
						}else if(positionL.equals("BOTTOM")){
							controllerSizeLandscape = Float.parseFloat((String) item.get("size_l"))*(screenW - notiBarHeight - navBarH);
						}else if(positionL.equals("LEFT")){
							controllerSizeLandscape = Float.parseFloat((String) item.get("size_l"))*screenH;
						}
					}
					
					cover_width = Integer.parseInt((String) item.get("cover_width"));
					cover_height = Integer.parseInt((String) item.get("cover_height"));
					
					contentSize = 0;
					contentSizeText = "0.00 MB";
					if(!item.get("content_size").equals("")){
						// Rounds to two decimals with Locale.US so the decimal point stays a dot.
						// For example, "1234.5" becomes 1234.5 and the text "1,234.5 MB", since
						// "##" drops trailing zeros.
						contentSize = Float.parseFloat(String.format(Locale.US, "%.2f", Float.parseFloat((String) item.get("content_size"))));
						
						NumberFormat formatter = new DecimalFormat("###,###,###.##");
						contentSizeText = formatter.format(contentSize)+ " MB";
					}
					
					sumLike = 0;
					// An empty sum_like string counts as 0 likes.
					if(!item.get("sum_like").equals("")){
						sumLike = Integer.parseInt((String) item.get("sum_like"));
					}
					objMe = item.get("me");
					// Any non-empty "me" value marks the book as liked by the current user.
					if(!objMe.equals("")){
						isLiked = true;
					}else{
						isLiked = false;
					}
					
					ebook = new EbookObject(id, thumbnail, title, folder, full_detail, isHaveNav, isHaveController, controllerSizeLandscape, controllerSizePortrait, positionL, positionP, controllerRotation, cover_width, cover_height, contentSize, contentSizeText, sumLike, isLiked, date);
					list.add(ebook);
				}
			}
		}
		
		return list;
	}
}
