/*
 * Backs up and restores the app's database file on Google Drive using plain HttpURLConnection
 * calls, with the OAuth token read from Settings under "settings_drive_access_token". upload sends
 * a multipart/related POST and saves the returned file id and download URL in Settings; a later
 * upload puts that id into its metadata, and download takes a URL such as the saved one.
 * getUserInfo saves the account name, while isAccessTokenEnable and clearAccessToken check and
 * remove the token. Each network method returns true only on HTTP 200 after its follow-up work
 * succeeds; every exception is caught and gives false. All network I/O blocks the calling thread.
 */
package com.jalreza.android.schedule.service;

import android.content.Context;

import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;
import com.jalreza.android.schedule.data.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class GoogleDriveHelper {
	/**
	 * Cached instance tied to the Context it was created with.
	 */
	private static GoogleDriveHelper instance;
	private Context context;
	
	private GoogleDriveHelper(Context context) {
		this.context = context;
	}
	
	public static GoogleDriveHelper getInstance(Context context) {
		// Contexts are compared by reference, so a different Context replaces the cached helper
		// with a new one.
		if (instance != null && context != instance.context) {
			instance = null;
		}
		instance = instance != null ? instance : new GoogleDriveHelper(context);
		 
		return instance;
	}
	
	public static void clearInstance() {
		instance = null;
	}
	
	public boolean upload(File file) {
		boolean result = false;
		try {
			Settings settings = Settings.getInstance(context);
			// If no token is stored this is null, and the header step below throws, so upload
			// returns false.
			AccessTokenResponse accessTokenResponse = (AccessTokenResponse)settings.getObject("settings_drive_access_token");
			String fileId = null;
			if (settings.containsKey("settings_drive_file_id")) {
				fileId = settings.getObject("settings_drive_file_id").toString(); 
			}
			
			JSONObject jsonMeta = new JSONObject();
			jsonMeta.put("title", "SP Android database");
			// When an earlier upload saved a file id, the metadata includes it, so the stored
			// Drive id goes with each upload.
			if (fileId != null && fileId.length() > 0) {
				jsonMeta.put("id", fileId);
			}
			
			// Multipart boundary. Every part starts with "--" plus this value, and the body ends
			// with "--" plus this value plus "--".
			String boundary = "sp_backup";
			String metadata = "--" + boundary + "\r\n" +
					"Content-Type: application/json; charset=UTF-8" + "\r\n" +
					"\r\n" + 
					jsonMeta + "\r\n" + "\r\n";
		
			String mediadata = "--" + boundary + "\r\n" + 
					"Content-Type: application/octet-stream" + "\r\n" + "\r\n";
			// This string holds every byte of the body except the file content: the metadata part,
			// the media part header, the CRLF after the file and the closing delimiter. Adding
			// file.length() gives the Content-Length.
			String lengthString = metadata + mediadata + "\r\n" + "--" + boundary + "--" + "\r\n";
			Long bodyLength = lengthString.getBytes().length + file.length();	   			
			
			URL url = new URL("https://www.googleapis.com/upload/drive/v2/files?uploadType=multipart");		
			HttpURLConnection  conn = (HttpURLConnection) url.openConnection();		    
			try {
				 conn.setRequestMethod("POST");
			     conn.setDoOutput(true);
			     conn.setDoInput(true);
			     conn.setUseCaches(false);
			     conn.setAllowUserInteraction(false);
			     conn.setRequestProperty("Content-Type", "multipart/related; boundary=" + boundary);
			     conn.setRequestProperty("Content-Length", bodyLength.toString());
			     // This call uses the "OAuth" scheme, while download and getUserInfo send the same
			     // token as "Bearer".
			     conn.setRequestProperty("Authorization", "OAuth " + accessTokenResponse.accessToken);
			} 
			catch (ProtocolException pe) {
				 pe.printStackTrace();
			}
			
			// Opening the output stream sends the request, so all headers must be set before this
			// line.
			DataOutputStream dataStream = new DataOutputStream(conn.getOutputStream());
			
			// Body order is metadata part, media header, file bytes, CRLF, closing delimiter: the
			// same pieces that were counted in bodyLength.
			dataStream.writeBytes(metadata);
			dataStream.writeBytes(mediadata);
	       
			int bytesAvailable;
			int bufferSize;
			byte[] buffer;
			int maxBufferSize = 1024;
	 
			FileInputStream fileInputStream = new FileInputStream(file);

			/*Calculates the number of bytes available for reading from the input stream without blocking by the next invocation of 
			      a method for this input stream */
			bytesAvailable = fileInputStream.available();
	
			// The chunk size comes from available() and is capped at 1024 bytes.
			bufferSize = Math.min(bytesAvailable, maxBufferSize);
			buffer = new byte[bufferSize];
	
			// read file and write it into form...
			int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
	
			// Each pass sets bufferSize again from available(). The loop ends when a read returns
			// 0 or -1.
			while (bytesRead > 0) {
				 dataStream.write(buffer, 0, bufferSize);	
				 bytesAvailable = fileInputStream.available();
				 bufferSize = Math.min(bytesAvailable, maxBufferSize);
				 bytesRead = fileInputStream.read(buffer, 0, bufferSize);   
			}
			// send multipart form data necesssary after file data...
			dataStream.writeBytes("\r\n");
			dataStream.writeBytes("--" + boundary + "--" + "\r\n");
			//end stream
			// close streams
			fileInputStream.close();
			dataStream.flush();
			dataStream.close();
			
			//get server response
			int responseCode = conn.getResponseCode();
			// On 200 the JSON reply supplies downloadUrl and id. Both are saved so a restore can
			// use the URL and the next upload can send the id.
			if (responseCode == 200) {
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
				  sb.append(line + "\n");
				}
				br.close();
				
				String response = sb.toString();
				JSONObject json = new JSONObject(response);
				String restoreUrl = json.getString("downloadUrl");
				String id = json.getString("id");
				settings.dict.put("settings_drive_restore_url", restoreUrl);
				settings.dict.put("settings_drive_file_id", id);
				settings.save();
				conn.disconnect();
				result = true;	
			}
			else {
				// Any other status is printed and upload returns false.
				System.out.println(responseCode);
				conn.disconnect();
			}
			
		}
		catch (ClientProtocolException e) {}
		catch (IOException e) {}
		catch (Exception e) {}
	   		
		return result;
	}
	
	/**
	 * On HTTP 200, the response body replaces the "time_management" database file in the app's
	 * private databases directory. It is written to a file beside it first, so a failed download
	 * leaves the database as it was. Any other code or any exception returns false.
	 */
	public boolean download(String downloadUrl) {
		boolean result = false;
		// The database path is built from the package name under the app's private data directory.
		File dbFile = new File(String.format("/data/data/%s/databases/%s", context.getPackageName(), "time_management"));
		File downloadFile = new File(dbFile.getPath() + ".download");
		try {
			Settings settings = Settings.getInstance(context);
			AccessTokenResponse accessTokenResponse = (AccessTokenResponse)settings.getObject("settings_drive_access_token");
			
			URL url = new URL(downloadUrl);
			HttpURLConnection  conn = (HttpURLConnection) url.openConnection();		   
			try {
				 conn.setRequestMethod("GET");
				 conn.setDoInput(true);
				 conn.setUseCaches(false);
				 conn.setAllowUserInteraction(false);
			     // Authorizes the GET with the stored token. Without a token the dereference
			     // throws and download returns false.
			     conn.setRequestProperty("Authorization", "Bearer " + accessTokenResponse.accessToken);
			} 
			catch (ProtocolException pe) {
				 pe.printStackTrace();
			}
			
			//get server response
			int responseCode = conn.getResponseCode();
			if (responseCode == 200) {
			    InputStream input = new BufferedInputStream(conn.getInputStream());
			    OutputStream output = new FileOutputStream(downloadFile);

			    byte data[] = new byte[1024];
			    int count;

			    while ((count = input.read(data)) != -1) {
			        output.write(data, 0, count);
			    }
			    
			    output.flush();
			    output.close();
			    input.close();
			    // The result depends only on the rename; a failed rename leaves the old database
			    // in place and returns false.
			    result = downloadFile.renameTo(dbFile);
			} else {
				System.out.println(responseCode);
			}
		}
		catch (ClientProtocolException e) {}
		catch (IOException e) {}
		catch (Exception e) {}
		
		// Runs on every path. After a successful rename the temporary file no longer exists, so
		// this only removes leftovers.
		downloadFile.delete();
		return result;
	}
	
	/**
	 * Reads the Drive "about" resource and saves its "name" field in Settings. Returns true only
	 * on HTTP 200 with that field present.
	 */
	public boolean getUserInfo() {
		boolean result = false;
		try {
			Settings settings = Settings.getInstance(context);
			AccessTokenResponse accessTokenResponse = (AccessTokenResponse)settings.getObject("settings_drive_access_token");
			
			URL url = new URL("https://www.googleapis.com/drive/v2/about");
			HttpURLConnection  conn = (HttpURLConnection) url.openConnection();
			try {
				 conn.setRequestMethod("GET");
				 conn.setDoInput(true);
				 conn.setUseCaches(false);
				 conn.setAllowUserInteraction(false);
			     conn.setRequestProperty("Authorization", "Bearer " + accessTokenResponse.accessToken);
			} 
			catch (ProtocolException pe) {
				 pe.printStackTrace();
			}
			
			//get server response
			int responseCode = conn.getResponseCode();
			if (responseCode == 200) {
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
				  sb.append(line + "\n");
				}
				br.close();
				
				String response = sb.toString();
				JSONObject json = new JSONObject(response);
				String userName = json.getString("name");
				// The account name is saved under the key "DROPBOX_ACCOUNT_NAME", the same
				// Settings key regardless of which service the name came from.
				settings.dict.put("DROPBOX_ACCOUNT_NAME", userName);
				settings.save();
				result = true;
			} else {
				System.out.println(responseCode);
			}
		}
		catch (ClientProtocolException e) {}
		catch (IOException e) {}
		catch (Exception e) {}
		
		return result;
	}
	
	/**
	 * Returns true only when a token object is stored, it is not empty, and both its access token
	 * and refresh token are non-empty strings.
	 */
	public boolean isAccessTokenEnable() {
		boolean result = false;
		Settings settings = Settings.getInstance(context);
		if (settings.containsKey("settings_drive_access_token")) {
			AccessTokenResponse accessTokenResponse = (AccessTokenResponse)settings.getObject("settings_drive_access_token");
			if (accessTokenResponse != null) {
				if (!accessTokenResponse.isEmpty() &&
						accessTokenResponse.accessToken != null && accessTokenResponse.accessToken.length() > 0 &&
						accessTokenResponse.refreshToken != null && accessTokenResponse.refreshToken.length() > 0) {
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Removes only the token; the saved file id and restore URL stay in Settings.
	 */
	public void clearAccessToken() {
	    Settings settings = Settings.getInstance(context);
	    settings.dict.remove("settings_drive_access_token");
	    settings.save();
	}
}
