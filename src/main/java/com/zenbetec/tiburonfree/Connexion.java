/*
 * Makes one blocking HTTP request inside the constructor and keeps the response body, read as
 * UTF-8, for getResult.
 */
package com.zenbetec.tiburonfree;

import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

// send a "get" or "post" request to the server, and keep the body of its answer
public class Connexion {
	private String result = "";

	public Connexion(String url, String method, String data) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Only "post" sends data as a form body; any other method, "get" included, sends a
			// plain GET and ignores data.
			if (method.equals("post")) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
				out.write(data);
				out.close();
			}
			// read the answer
			InputStreamReader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
			StringBuilder answer = new StringBuilder();
			char[] buffer = new char[1024];
			int n;
			while ((n = in.read(buffer)) != -1)
				answer.append(buffer, 0, n);
			in.close();
			result = answer.toString();
		} catch (IOException e) {
			Log.e("Connexion", e.toString());
		}
	}

	public String getResult() {
		return result;
	}
}
