/*
 * Decides at startup whether to show a license dialog, asks a server which role this phone's IMEI
 * has, and opens the matching screen. A five-character flag in the private file license.txt
 * records whether the license was accepted: it is created as "false", and onCreate branches on its
 * contents. Accepting the license also sends the phone's first position: loadparam fills the celid
 * and lac fields, displayMap posts them to a cell-location service, and the coordinates it gets
 * back go to recordLocation.php. Results from the screens it starts come back through
 * onActivityResult, which can exit, restart FirstUse or rerun onCreate.
 */
package com.zenbetec.tiburonfree;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends Activity {

	/**
	 * Filled from the TelephonyManager in onCreate, then used as the key in every server URL.
	 */
	String imei;
	/**
	 * Set by getType only for the owner and joined roles, then copied into MyApp by contin.
	 */
	String id_group;
	/**
	 * celid and lac are written by loadparam and must be loaded before displayMap is called.
	 */
	int celid;
	int lac;
	/**
	 * Holds the five characters read from license.txt and stays empty if the read fails, so
	 * neither startup branch runs.
	 */
	String readString="";
	TelephonyManager telm;

    MyApp appState ;
	int requestCode ;

	/**
	 * Role code from getType: 0 connection problem, 1 owner, 2 joined, 3 first use.
	 */
	int type=0;
	TextView textView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		appState = ((MyApp)getApplicationContext());

		//Getting the IMEI number of the phone
		telm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		imei= telm.getDeviceId();
		// Stored on the shared MyApp object so other activities can read the IMEI.
		appState.imei=imei;
		
		//creating the file license.txt for checking first use
		if(!fileExists(this,"license.txt")){
    		// On first launch there is no flag file, so it is created holding "false", which makes
    		// the check below show the license.
    		Log.i("", "fichier inexistant");
	        try {
	                OutputStreamWriter out = new OutputStreamWriter(openFileOutput("license.txt", 0));
	                out.write("false");
	                out.close();
	                Log.i("", "fichier cr\u00ef\u00bf\u00bde");
	        } catch (IOException e) {e.printStackTrace();
	        Log.i("", "fichier pas cr\u00ef\u00bf\u00bde"+e);
	        }
    	}
		
		//check if we have already lounched the first use activity
		try {
			InputStream instream = openFileInput("license.txt");
			InputStreamReader inputreader = new InputStreamReader(instream);
			
		char[] inputBuffer = new char[5];
	    inputreader.read(inputBuffer);
	    inputreader.close();
	    readString = new String(inputBuffer);
	    
		} catch (IOException e) {
		    e.printStackTrace();
		 }
		
		Log.i("contenu fichier", readString);

		//if its the first use of the phone show the licence
		if(readString.equals("yesss"))
		{
			// The license was accepted on an earlier launch, so go straight to the role lookup.
			contin();
		}
		else if(readString.equals("false"))
		{
			show_license();
		}
		
				
	}
	
	public void show_license(){
		
		// Shows the license dialog; what happens next is decided only when the dialog is
		// dismissed.
		MyDialog_showLicense newFragment = new MyDialog_showLicense(this);
		newFragment.setTitle("License");

		newFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				MyApp appState = ((MyApp)getApplicationContext());
				// The accept flag on MyApp decides the outcome; declining closes the activity.
				if(appState.accept){
					contin();
					// Runs after contin has already started the next activity, and sends the first
					// position only once, at acceptance.
					addLocation();
						
					//create the new file
					try{OutputStreamWriter out = new OutputStreamWriter(openFileOutput("license.txt", 0));
					// Overwrites the flag so later launches skip the license and call contin
					// directly.
					out.write("yesss");
					out.close();
					Log.i("", "fichier cr\u00ef\u00bf\u00bde");
					} catch (IOException e) {e.printStackTrace();
					Log.i("", "fichier pas cr\u00ef\u00bf\u00bde"+e);
					}
					


				}
				else finish();
			}});
		
		newFragment.show();

		
	}
	
	//send the first position of the user to the server
	public void addLocation() {
		// Any failure in the cell lookup or the upload is printed and dropped, so acceptance still
		// completes without a position being sent.
		try{
			loadparam(telm);							
			displayMap(celid,lac);	
			}catch (Exception e)
			{e.printStackTrace();}
	
	}
	
	public void loadparam(TelephonyManager telm){
		
		
		// The cast assumes a GSM cell location; the LAC and cell id are kept in fields for
		// displayMap.
		GsmCellLocation location=(GsmCellLocation)telm.getCellLocation();
		lac=location.getLac();
		celid=location.getCid();
		
		Log.i("CellID", "New Cell ID");
	}
	
	public void contin(){

		// getType does a blocking network call, and its result picks one of four branches.
		type = getType();
		
		//here we check the user information
		if (type==0){
			Toast er= Toast.makeText(getApplicationContext(),"Connection Problem", Toast.LENGTH_LONG);
			er.show();
		}
		
		else if(type ==1) {	
			// For both roles the group id and a role string are stored in MyApp before the next
			// activity starts, so that activity can read them.
			Intent menup = new Intent(Main.this,Owner.class);
			appState.id_group=id_group;
			appState.type="owner";
			startActivityForResult(menup, requestCode);
		}
		
	else if (type==2){
			Intent menup = new Intent(Main.this,Joined.class);
			appState.id_group=id_group;
			appState.type="join";
			startActivityForResult(menup, requestCode);
		}
	else if (type==3){
		
		Intent menup = new Intent(Main.this,FirstUse.class);
		startActivityForResult(menup, requestCode);
		}
	
	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//Returned by FirstUse
	       Log.d("CheckStartActivity", "onActivityResult and resultCode = "+resultCode);
	       super.onActivityResult(requestCode, resultCode, data);

	       // 1 ends the whole process, 0 reopens FirstUse, and 2 reruns the license check and role
	       // lookup.
	       if (resultCode==1) //exit from FirstUse
	    	      System.exit(0);
	       else if (resultCode==0) { // start FirstUse again
				Intent menup = new Intent(Main.this,FirstUse.class);
				startActivityForResult(menup, requestCode);
	       }
	       else if (resultCode == 2)
	    	   onCreate(null);

	}

	/**
	 * Queries getIdGroup.php with the IMEI and maps the first JSON object's "type" to a role code;
	 * an IO failure nulls the result, so 0 is returned.
	 */
	private int getType() {
	
		String result = "";
		
		try {		
			URL url = new URL("http://api.server.example/zenbetecApp/getIdGroup.php?imei="+imei);
	     			
			//connexion
			URLConnection connection = url.openConnection();
			connection.setDoInput(true);
			// With output enabled and the output stream opened, the request goes out as a POST
			// with an empty body; the IMEI travels only in the query string.
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		
			DataOutputStream dataOut = new DataOutputStream(connection.getOutputStream());

			dataOut.flush();
			dataOut.close();
			
			DataInputStream dataIn = new DataInputStream(connection.getInputStream());
			String inputLine;
			
			// All lines of the reply are joined into one string before it is parsed as a JSON
			// array.
			while ((inputLine = dataIn.readLine()) != null) 
				result += inputLine;
			dataIn.close();
			
			} 		
		
		catch (IOException e) {e.printStackTrace();Log.e("errorrrrr", e.toString());result = null;}
		
	    int type_res=0;  //type_res   1==owner   2==joined   3==firstuse 0==pb connexion
	    
	    if (result!=null){
		    try{

			   JSONArray jArray = new JSONArray(result);
			   // Only the first element is read; for example [{"type":"joined","id_group":"7"}]
			   // sets id_group to "7" and returns 2.
			   JSONObject json_data = jArray.getJSONObject(0);
			   
			   if(json_data.getString("type").equals("owner")){
				   id_group=json_data.getString("id_group");
				   type_res=1;
			   }
			   else if(json_data.getString("type").equals("joined")){
				   id_group=json_data.getString("id_group");
				   type_res=2;
			   }		   
			   else if (json_data.getString("type").equals("false")){type_res=3;}
			   
			   
	    } 
			 catch(JSONException e){Log.e("log_tag", "Error parsing data "+e.toString());}	
	    }
	 
	    // An unknown type, or a parse error, leaves the default 0, which contin reports as a
	    // connection problem.
	    return type_res; 
	    
	}   

	public static boolean fileExists(Context context , String f) {
	    boolean found;
	    String[] filenames =  context.fileList();
	    	// The labeled break leaves the block as soon as a match is found, so the found = false
	    	// assignment runs only when no file name matches.
	    	res:{
	        for(String name:filenames) {
	            if(name.equals(f)) {
	                found = true;
	                break res;
	            }
	        }
	        found = false;
	    }
	    return found;
	}
	
	/**
	 * Posts the cell id and LAC in the binary layout built by writeData, and on reply code 0
	 * forwards the returned coordinates to recordLocation.php; returns true only in that case.
	 */
	private boolean displayMap(int cellID, int lac) throws Exception {
		
		Log.i("", "enter 2");

		URL url;
		URLConnection urlConn;
		String urlString = "http://www.google.com/glm/mmap";
		url = new URL( urlString );
		urlConn = url.openConnection();
		HttpURLConnection httpConn= (HttpURLConnection)urlConn;
		httpConn.setRequestMethod("POST");
		
		httpConn.setDoOutput( true );
		httpConn.setDoInput( true );
		httpConn.connect();

		OutputStream outputStream;
		outputStream = httpConn.getOutputStream();
		writeData( outputStream, cellID, lac );

		InputStream inputStream = httpConn.getInputStream();
		DataInputStream dataInputStream = new DataInputStream( inputStream );

		// Skips a short and a byte of the reply before reading the status code.
		dataInputStream.readShort();
		dataInputStream.readByte(); 
		int code = dataInputStream.readInt();
		Log.i("code",Integer.toString(code));
		if ( code == 0)
		{	
			
			// Coordinates arrive as integer millionths of a degree, so 48856613 becomes 48.856613.
			Double latitude = dataInputStream.readInt() / 1000000.0;
			Double longitude = dataInputStream.readInt() / 1000000.0;
			dataInputStream.readInt();
			dataInputStream.readInt();
			dataInputStream.readUTF();	
			// The coordinates are appended to the URL as query parameters and handed to Connexion
			// with the "get" method.
			new Connexion("http://api.server.example/zenbetecApp/recordLocation.php?imei="+imei+"&lat="+latitude+"&lng="+longitude,"get",null);
			Log.i("send","http://api.server.example/zenbetecApp/recordLocation.php?imei="+imei+"&lat="+latitude+"&lng="+longitude);
			Log.i("", "position sent from displaymap");
			return true;
		}
		return false;
		}
		

	/**
	 * Writes a fixed binary request in DataOutputStream's big-endian format, and the caller posts
	 * it; an IO error is silently ignored, so a partial request may be sent.
	 */
	private void writeData( OutputStream sorti, int celid, int lac )
	{

		DataOutputStream dataOutputStream = new DataOutputStream( sorti );
		try { 
			dataOutputStream.writeShort( 21 );
			dataOutputStream.writeLong( 0 );
			dataOutputStream.writeUTF( "fr" );
			dataOutputStream.writeUTF( "Android" );
			dataOutputStream.writeUTF( "1.6" );
			dataOutputStream.writeUTF( "Web" );
			dataOutputStream.writeByte( 27 );
			dataOutputStream.writeInt( 0 );
			dataOutputStream.writeInt( 0 );
			dataOutputStream.writeInt( 3 );
			dataOutputStream.writeUTF( "" ); 

			// The only fields that change between calls are the cell id and LAC, written between
			// the fixed header and the zero padding.
			dataOutputStream.writeInt( celid );
			dataOutputStream.writeInt( lac );

			dataOutputStream.writeInt( 0 );
			dataOutputStream.writeInt( 0 );
			dataOutputStream.writeInt( 0 );
			dataOutputStream.writeInt( 0 );
			dataOutputStream.flush();
		} catch ( IOException e ) {	}
		}


}
