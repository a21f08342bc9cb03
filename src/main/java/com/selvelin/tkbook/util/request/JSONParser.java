/*
 * Turns a JSON response into a HashMap of plain Java values. getData reads the whole stream as
 * UTF-8 text, builds a JSONObject from it and hands that to getMapFromJSONObject. That method
 * copies a few top-level strings, builds a category tree of CategoryObject entries in SparseArrays
 * keyed by category id, and copies the "data" object and the "listItem" array into maps. The
 * category steps depend on their order: detailCat entries are built first into a temporary map,
 * then listCatChild and listCat look those entries up by id to attach content ids and child ids.
 */
package com.selvelin.tkbook.util.request;

import android.util.Log;
import android.util.SparseArray;

import com.selvelin.tkbook.resource.CategoryObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	
	public static final String LOG_TAG = "EVTETIX";

	/**
	 * Returns null when the stream could not be read or parsed into a JSONObject. Otherwise it
	 * returns whatever getMapFromJSONObject builds, which is itself null if a JSONException occurs
	 * during conversion.
	 */
	public static HashMap<String, Object> getData(InputStream is) {
		JSONObject jsonObj = getJSONObject(is);
		HashMap<String, Object> data = null;
		if (jsonObj != null) {
			data = getMapFromJSONObject(jsonObj);
		}	
		return data;
	}

	/**
	 * Collects every line with a trailing newline and parses the joined text as one JSON object.
	 * If reading fails, the exception is printed and result keeps its initial value, so the parse
	 * below fails and the method returns null.
	 */
	private static JSONObject getJSONObject(InputStream inStream) {
		String result = "";
		JSONObject jsonObj = null;
		
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(inStream, "UTF8"), 8);
			StringBuilder sb = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			// The stream is closed here, inside the try, so it is closed only when every line was
			// read without an exception.
			inStream.close();
			result = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// A JSONException is printed and swallowed, so callers see only a null return.
			jsonObj = new JSONObject(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObj;
	}
	/**
	 * Returns a new map whose keys appear only when the matching JSON fields exist. It returns
	 * null when jsonObj is null or when any JSONException occurs; in that case the partly filled
	 * map is discarded.
	 */
	public static HashMap<String, Object> getMapFromJSONObject(JSONObject jsonObj) {

		HashMap<String, Object> map = null;
		
		Log.v("TKApp", "getMapFromJSONObject1 " );
		try {
			if(jsonObj != null) {
				map = new HashMap<String, Object>();
				if(jsonObj.has("path_image"))
				{
					String pathImage = jsonObj.getString("path_image");
					map.put("path_image", pathImage);
				}
				
				if(jsonObj.has("path_content"))
				{
					String pathContent = jsonObj.getString("path_content");
					map.put("path_content", pathContent);
				}
				
				if(jsonObj.has("checkMobile"))
				{
					String checkMobile = jsonObj.getString("checkMobile");
					
				}
				
				//Category Data
				List<String> catIdList = new ArrayList<String>();
				List<String> catChildIdList = new ArrayList<String>();
				CategoryObject category;
				SparseArray<CategoryObject> categoryList = new SparseArray<CategoryObject>();
				SparseArray<CategoryObject> tempCategoryMap = new SparseArray<CategoryObject>();
				// Seeding catIdList with "0" makes the root key go through the detailCat and
				// listCat loops ahead of the listed ids. For example, listCatId ["3","7"] gives
				// catIdList ["0","3","7"].
				catIdList.add("0");
				
				if(jsonObj.has("status") && jsonObj.optString("status") != null)
				{
					String status = jsonObj.getString("status");
					map.put("status", status);
				}
				
				if(jsonObj.has("listCatId") && jsonObj.optJSONArray("listCatId") != null)
				{
					JSONArray data = jsonObj.getJSONArray("listCatId");
					int dataLength = data.length();
					for (int i = 0; i < dataLength; i++) {
						// toString accepts both numeric and string array elements, so either form
						// becomes a lookup key.
						String catId = data.get(i).toString();
						catIdList.add(catId);
						Log.v("TKApp", "Category ===> Category: " +catId);
					}
				}
				if(jsonObj.has("listCatChildId") && jsonObj.optJSONArray("listCatChildId") != null)
				{
					JSONArray data = jsonObj.getJSONArray("listCatChildId");
					int dataLength = data.length();
					for (int i = 0; i < dataLength; i++) {
						String catId = data.get(i).toString();
						catChildIdList.add(catId);
					}
				}
				// Only ids in catIdList are looked up in detailCat, and an id with no object there
				// is skipped. Absent fields fall back to id 0, an empty name and parent 0.
				if(jsonObj.has("detailCat") && jsonObj.optJSONObject("detailCat") != null)
				{
					JSONObject catDataObj = jsonObj.getJSONObject("detailCat");
					for (String key : catIdList) {
						
						if(catDataObj.optJSONObject(key) != null) {
							JSONObject categoryData = catDataObj.getJSONObject(key);
							
							int id = 0;
							String categoryName = "";
							int parentId = 0;
							List<Integer> parentIdList = new ArrayList<Integer>();
							
							if(categoryData.has("book_category_id")) 
							{
								id = categoryData.getInt("book_category_id");
							}
							if(categoryData.has("category")) 
							{
								categoryName = categoryData.getString("category");
							}
							if(categoryData.has("obj_referer_id")) 
							{
								parentId = categoryData.getInt("obj_referer_id");
							}
							if(categoryData.has("obj_path_id")) 
							{
								String pathId = categoryData.getString("obj_path_id");
								// The split uses the literal separator "|:|", so "1|:|4|:|9"
								// yields parent ids [1, 4, 9]. Each piece goes through
								// Integer.parseInt.
								String [] pathIdArray = pathId.split("\\|:\\|");
								
								for (int i = 0; i < pathIdArray.length; i++) {
									int tempParentId = Integer.parseInt(pathIdArray[i]);
									parentIdList.add(tempParentId);
								}
							}
							category = new CategoryObject(id, categoryName, parentId, parentIdList);
							// The entry is keyed by its own book_category_id, not by the detailCat
							// key it was found under. Later lookups by key only find it when the
							// two agree.
							tempCategoryMap.put(id, category);
						}
					}
				}
				// Each child id with an array in listCatChild has that array's integers set as the
				// content id list of the matching category. The category is fetched from
				// tempCategoryMap, so it must already have been built from detailCat.
				if(!catChildIdList.isEmpty() && jsonObj.has("listCatChild") && jsonObj.optJSONObject("listCatChild") != null)
				{
					JSONObject data = jsonObj.getJSONObject("listCatChild");
					for (String key : catChildIdList) {
						
						int keyId = Integer.parseInt(key);
						
						if(data.optJSONArray(key) != null) 
						{
							JSONArray contentArray = data.getJSONArray(key);
							List<Integer> contentIdList = new ArrayList<Integer>();
							
							category = tempCategoryMap.get(keyId);
							
							int length = contentArray.length();
							for(int i = 0; i < length; i++) {
								int contentId = contentArray.getInt(i);
								
								contentIdList.add(contentId);
							}
							category.setContentIdList(contentIdList);
						}
					}
				}
				// This block runs only when at least one category was built from detailCat. For
				// each id in catIdList, an array in listCat becomes that category's child ids. An
				// id without such an array still enters categoryList if detailCat defined it. For
				// example, with ids ["0","3"] where listCat has "0": [3] and detailCat has "3",
				// categoryList ends up holding a root whose children are [3] and category 3 with
				// no children set.
				if(!catIdList.isEmpty() && tempCategoryMap.size() > 0 && jsonObj.has("listCat") && jsonObj.optJSONObject("listCat") != null)
				{
					JSONObject data = jsonObj.getJSONObject("listCat");
					
					for (String key : catIdList) {
						
						int keyId = Integer.parseInt(key);
						if(data.has(key)) 
						{
							JSONArray subData = data.getJSONArray(key);
							
							List<Integer> childIdList = new ArrayList<Integer>();
							
							int dataLength = subData.length();
							for (int i = 0; i < dataLength; i++) {
								int childId = subData.getInt(i);
								
								childIdList.add(childId);
							}
							// The root is built here rather than from detailCat, with id 0, parent
							// -1, no parents and the top-level ids as its children.
							if(key.equals("0")) 
							{
								List<Integer> parentIdList = new ArrayList<Integer>();
								category = new CategoryObject(0, "Category", -1, parentIdList);
								category.setChildIdList(childIdList);
								categoryList.put(0, category);
							}
							else 
							{
								category = tempCategoryMap.get(keyId);
								category.setChildIdList(childIdList);
								categoryList.put(keyId, category);
							}
						} 
						else 
						{
							if(tempCategoryMap.get(keyId) != null) 
							{
								category = tempCategoryMap.get(keyId);
								categoryList.put(keyId, category);
							}
						}
					}
					// If this block does not run, the result has no "categoryList" key at all.
					map.put("categoryList", categoryList);
				}
				// Every field in "data" is read as a string, including id. folder_name_for_mobile
				// is stored under the shorter key "folder".
				if(jsonObj.has("data") && jsonObj.optJSONObject("data") != null)
				{
					HashMap<String, String> subDataMap = new HashMap<String, String>();
					JSONObject obj = jsonObj.getJSONObject("data");

					if (obj.has("id")) {
						String id = obj.getString("id");
						subDataMap.put("id", id);
					}
					if (obj.has("control_rotation")) {
						String control_rotation = obj.getString("control_rotation");
						subDataMap.put("control_rotation", control_rotation);
					}
					if (obj.has("title")) {
						String title = obj.getString("title");
						subDataMap.put("title", title);
					}
					if (obj.has("full_detail")) {
						String fullDetail = obj.getString("full_detail");
						subDataMap.put("full_detail", fullDetail);
					}
					if (obj.has("thumb")) {
						String thumb = obj.getString("thumb");
						subDataMap.put("thumb", thumb);
					}
					if (obj.has("folder_name_for_mobile")) {
						String folder = obj.getString("folder_name_for_mobile");
						subDataMap.put("folder", folder);
					}
					if (obj.has("use_nav")) {
						String useNav = obj.getString("use_nav");
						subDataMap.put("use_nav", useNav);
					}
					if (obj.has("is_showcontrol")) {
						String isShowcontrol = obj.getString("is_showcontrol");
						subDataMap.put("is_showcontrol", isShowcontrol);
					}
					if (obj.has("size_l")) {
						String sizeL = obj.getString("size_l");
						subDataMap.put("size_l", sizeL);
					}
					if (obj.has("size_p")) {
						String sizeP = obj.getString("size_p");
						subDataMap.put("size_p", sizeP);
					}
					if (obj.has("position_l")) {
						String positionL = obj.getString("position_l");
						subDataMap.put("position_l", positionL);
					}
					if (obj.has("position_p")) {
						String positionP = obj.getString("position_p");
						subDataMap.put("position_p", positionP);
					}
					if (obj.has("cover_width")) {
						String coverWidth = obj.getString("cover_width");
						subDataMap.put("cover_width", coverWidth);
					}
					if (obj.has("cover_height")) {
						String coverHeight = obj.getString("cover_height");
						subDataMap.put("cover_height", coverHeight);
					}
					if (obj.has("content_size")) {
						String contentSize = obj.getString("content_size");
						subDataMap.put("content_size", contentSize);
					}
					if (obj.has("sum_like")) {
						String sumLike = obj.getString("sum_like");
						subDataMap.put("sum_like", sumLike);
					}
					if(obj.has("me")) {
						String me = obj.getString("me");
						subDataMap.put("me", me);
					}
					if(obj.has("obj_published_date")) {
						String objPublishedDate = obj.getString("obj_published_date");
						subDataMap.put("obj_published_date", objPublishedDate);
					}

					map.put("data", subDataMap);
				}
				
				// Null array slots are skipped. Unlike in "data", each item's id is read with
				// getInt and stored as an Integer. A non-numeric id therefore throws JSONException
				// and makes the whole method return null.
				if(jsonObj.has("listItem") && jsonObj.optJSONArray("listItem") != null)
				{
					JSONArray data = jsonObj.getJSONArray("listItem");
					List<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
					final int dataLength = data.length();
					for (int i = 0; i < dataLength; i++) {
						if(!data.isNull(i)) {
							HashMap<String, Object> subMap = new HashMap<String, Object>();
							JSONObject subJsonObj = data.getJSONObject(i);

							if (subJsonObj.has("id")) {
								int id = subJsonObj.getInt("id");
								subMap.put("id", id);
							}
							if (subJsonObj.has("control_rotation")) {
								String control_rotation = subJsonObj.getString("control_rotation");
								subMap.put("control_rotation", control_rotation);
							}
							if (subJsonObj.has("title")) {
								String title = subJsonObj.getString("title");
								subMap.put("title", title);
							}
							if (subJsonObj.has("full_detail")) {
								String fullDetail = subJsonObj.getString("full_detail");
								subMap.put("full_detail", fullDetail);
							}
							if (subJsonObj.has("thumb")) {
								String thumb = subJsonObj.getString("thumb");
								subMap.put("thumb", thumb);
							}
							if (subJsonObj.has("folder_name_for_mobile")) {
								String folder = subJsonObj.getString("folder_name_for_mobile");
								// Items use the same renaming as "data", so readers look up
								// "folder" rather than folder_name_for_mobile.
								subMap.put("folder", folder);
							}
							if (subJsonObj.has("use_nav")) {
								String useNav = subJsonObj.getString("use_nav");
								subMap.put("use_nav", useNav);
							}
							if (subJsonObj.has("is_showcontrol")) {
								String isShowControl = subJsonObj.getString("is_showcontrol");
								subMap.put("is_showcontrol", isShowControl);
							}
							if (subJsonObj.has("size_l")) {
								String sizeL = subJsonObj.getString("size_l");
								subMap.put("size_l", sizeL);
							}
							if (subJsonObj.has("size_p")) {
								String sizeP = subJsonObj.getString("size_p");
								subMap.put("size_p", sizeP);
							}
							if (subJsonObj.has("position_l")) {
								String positionL = subJsonObj.getString("position_l");
								subMap.put("position_l", positionL);
							}
							if (subJsonObj.has("position_p")) {
								String positionP = subJsonObj.getString("position_p");
								subMap.put("position_p", positionP);
							}
							if (subJsonObj.has("cover_width")) {
								String coverWidth = subJsonObj.getString("cover_width");
								subMap.put("cover_width", coverWidth);
							}
							if (subJsonObj.has("cover_height")) {
								String coverHeight = subJsonObj.getString("cover_height");
								subMap.put("cover_height", coverHeight);
							}
							if (subJsonObj.has("content_size")) {
								String contentSize = subJsonObj.getString("content_size");
								subMap.put("content_size", contentSize);
							}
							if (subJsonObj.has("sum_like")) {
								String sumLike = subJsonObj.getString("sum_like");
								subMap.put("sum_like", sumLike);
							}
							if(subJsonObj.has("me")) {
								String me = subJsonObj.getString("me");
								subMap.put("me", me);
							}
							if(subJsonObj.has("obj_published_date")) {
								String objPublishedDate = subJsonObj.getString("obj_published_date");
								subMap.put("obj_published_date", objPublishedDate);
							}

							dataList.add(subMap);
						}

						// The same list is stored again on every pass, so the final entry holds
						// all parsed items. An empty listItem array never reaches this line and
						// leaves no "listItem" key.
						map.put("listItem", dataList);
					}
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Discarding the map here means callers get either a complete result or null, never a
			// map that stopped partway through.
			map = null;
		}

		return map;
	}
}
