/*
 * Builds a parameter string with addParam, sends it with execute, and then hands out the buffered
 * answer through getInputStream. The calls must come in that order. getInputStream returns null
 * before execute. Parameters added after execute are only sent by a later execute.
 */
package com.selvelin.tkbook.util.request;

import com.selvelin.tkbook.util.FileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends one request with URL-encoded parameters: in the query for GET, as a form for POST. The
 * whole answer is read, so getInputStream works after the connection is gone.
 */
public class HttpGetPostAdapter {

	private String _url;
	/**
	 * Used for both GET and POST: encoded pairs joined by '&', so name q with value "a b" becomes
	 * q=a+b.
	 */
	private StringBuilder _params = new StringBuilder();
	private InputStream _inputStream = null;

	public HttpGetPostAdapter(String url){
		this._url = url;
	}

	public void addParam(String name, String value){
		try {
			if(_params.length() > 0){
				_params.append("&");
			}
			// Name and value are both encoded, so an '&' or '=' inside them cannot split the
			// pairs.
			_params.append(URLEncoder.encode(name, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With isCache true the answer is also saved by FileManager.writeToTextFile, which is what
	 * the list falls back on when there is no network.
	 */
	public void execute(HttpMethod method, boolean isCache) throws IOException {
		HttpURLConnection urlConnection;
		if(method == HttpMethod.GET){
			// With no parameters the URL is used unchanged, without a trailing '?'.
			String query = _params.length() > 0 ? "?" + _params : "";
			urlConnection = (HttpURLConnection) new URL(_url + query).openConnection();
		}else{
			urlConnection = (HttpURLConnection) new URL(_url).openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = urlConnection.getOutputStream();
			os.write(_params.toString().getBytes("UTF-8"));
			os.close();
		}

		// For an error status HttpURLConnection throws IOException here, so execute fails and
		// _inputStream keeps its earlier value.
		InputStream is = urlConnection.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int bufferLength;
		while((bufferLength = is.read(buffer)) > 0){
			answer.write(buffer, 0, bufferLength);
		}
		is.close();

		if(isCache){
			// The answer is decoded as UTF-8 for the saved copy; the stream returned below keeps
			// the raw bytes.
			FileManager.writeToTextFile(answer.toString("UTF-8"));
		}
		_inputStream = new ByteArrayInputStream(answer.toByteArray());
	}

	public InputStream getInputStream(){
		return _inputStream;
	}
}
