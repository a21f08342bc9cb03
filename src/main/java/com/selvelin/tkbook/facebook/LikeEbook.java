/*
 * Sends a likeContent GET command with the Facebook id and content id to the server and reduces
 * the parsed JSON reply to a map that holds only "status" and "data".
 */
package com.selvelin.tkbook.facebook;

import android.content.Context;
import android.util.Log;

import com.selvelin.tkbook.util.request.HttpGetPostAdapter;
import com.selvelin.tkbook.util.request.HttpMethod;
import com.selvelin.tkbook.util.request.JSONParser;

import java.io.InputStream;
import java.util.HashMap;

public class LikeEbook {
	
	public LikeEbook(){
		
	}
	
	/**
	 * Returns status "error" with null data when the request throws; otherwise it returns whatever
	 * status and data JSONParser produced.
	 */
	public HashMap<String, Object> likeEbook(Context context, String facebookId, String contentId){
		Log.v("TKApp", "likeEbook()");
		InputStream is = null;
		HashMap<String, Object> map = new HashMap<String, Object>();
		String url = "http://library.example/cmd.php";
		Log.v("TKApp", "url: "+url);
		HttpGetPostAdapter httpAdapter = new HttpGetPostAdapter(url);
		
		httpAdapter.addParam("cmd", "likeContent");
		httpAdapter.addParam("fb_id", facebookId);
		httpAdapter.addParam("content_id", contentId);
		try {
			httpAdapter.execute(HttpMethod.GET, false);
			is = httpAdapter.getInputStream();
		} catch (Exception e) {
			map.put("status", "error");
			e.printStackTrace();
		}
		
		// A failed request keeps the error status set above.
		if(is != null){
			map = JSONParser.getData(is);
		}
				
		String status = (String)map.get("status");
		@SuppressWarnings("unchecked")
		HashMap<String, Object> data = (HashMap<String, Object>) map.get("data");
		
		// A new map is built so callers see only these two keys; any other keys in the reply are
		// dropped.
		map = new HashMap<String, Object>();
		map.put("status", status);
		map.put("data", data);
		
		Log.v("TKApp", "data: "+data+" ,status: "+map);
		return map;
	}
}
