/*
 * Holds the state shared by the activities and dialogs, such as group id, user type, IMEI, license
 * flag and check-in flag, and performs a one-shot position check-in. getCurrentPosition starts GPS
 * updates on the main looper and arms a two-minute timer. Whichever comes first ends the attempt:
 * a fix in locationListenerGps2, or the timer's GetLastGPSLocation. Each cancels the timer and
 * unregisters the listener. A GPS fix is reported directly. A timeout or disabled GPS falls back
 * to sendGSMPosition, which reads the serving cell, sends it to a remote lookup in displayMap and
 * reports the decoded coordinates.
 */
package com.zenbetec.tiburonfree;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

public class MyApp extends Application{
	private LocationManager lManager;
	/**
	 * Set by getCurrentPosition from whether the GPS provider is enabled; it only selects the GPS
	 * path or the cell path.
	 */
	Boolean gps;
	/**
	 * Bound to the main looper, so the location request and timer setup run on the main thread
	 * whatever thread calls getCurrentPosition.
	 */
	private Handler mHandler1 = new Handler(Looper.getMainLooper());
	/**
	 * Set outside this class; type must be non-null before getCurrentPosition, which compares it
	 * with "owner".
	 */
	public String type,id_group;
	/**
	 * accept changes only through acceptLicense; gettingPosition is true while a check-in is
	 * running and is read by Owner.checkin to refuse overlapping ones.
	 */
	public Boolean accept=false,gettingPosition=false;
	String imei;
	TelephonyManager telm;
	/**
	 * etat is the owner flag sent with each report, 1 for owner and 0 otherwise; lac and celid
	 * hold the last cell read by loadparam.
	 */
	int etat, lac, celid;
	/**
	 * A new Timer is created for each GPS attempt and is cancelled either by the timeout task or
	 * by the listener on the first fix.
	 */
	Timer timer;
	

	public void acceptLicense()
	{
		accept = true;
	}
	
	/**
	 * Timeout path: after 120000 ms without a fix it stops GPS updates, cancels the timer and
	 * falls back to the cell-based position, all on the Timer thread.
	 */
	class GetLastGPSLocation extends TimerTask
	{
		public void run() {
			lManager.removeUpdates(locationListenerGps2);
			timer.cancel();
			Log.i("timer","timer finish");
			sendGSMPosition();
		}
	}
	
	//appeler la methode pour recupere la position GPS
	public void getCurrentPosition()
	{
		// etat becomes 1 only when type is exactly "owner"; any other value, such as "member",
		// gives 0.
		if (type.equals("owner"))
		{
			etat = 1;
		}
		else
		{
			etat = 0;
		}
		
		
    	lManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	
    	// With GPS off, the method goes straight to the cell path and arms no timer.
    	if ( !lManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
                gps = false;
        }
        else
        {
                gps = true;
        }
        
        if (gps)
        {
        	// Set before posting, so a checkin made while the runnable is still pending is already
        	// refused.
        	gettingPosition = true;
        	Runnable mUpdateResults1 = new Runnable() {
        	    public void run() {
    				//demarer le runner qui va recuperer les positions et recuperer la position des que changement de position de gps
				
        	    	Log.i("","entered in runner");
    				lManager = (LocationManager) getBaseContext().getSystemService(LOCATION_SERVICE);
    				
    		        // minTime 0 and minDistance 0 ask for every fix; the listener unregisters on
    		        // the first one, so only one GPS report is sent.
    		        lManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps2);
    			               
    		    	timer=new Timer();
    		        // 120000 ms is the two-minute window before the cell fallback. Fixes are
    		        // delivered on the main looper after this runnable returns, so timer is
    		        // assigned before onLocationChanged can cancel it.
    		        timer.schedule(new GetLastGPSLocation(), 120000);
    		        //2 minutes
    			
    					
        	    }
        	};

        	mHandler1.post(mUpdateResults1);
        	
        }
        else
        {
        	// This runs on the caller's thread, including displayMap's network round trip.
        	sendGSMPosition();
        }
	}
	

	//get the current gsm values and convert to geocord by google
	public void sendGSMPosition()
	{
		Log.i("","send gsm position");
        telm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		// Any exception from loadparam or displayMap is only logged; the flag below is cleared
		// either way, so a failed lookup still ends the check-in.
		try {
			loadparam(telm);
			displayMap(celid,lac);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		gettingPosition = false;
	}
	
	//get the current gsm values
	public void loadparam(TelephonyManager TM){
         
         // A location that is null or not a GsmCellLocation throws here, and sendGSMPosition
         // catches it.
         GsmCellLocation location = (GsmCellLocation) TM.getCellLocation();
         lac = location.getLac();
         celid = location.getCid();
         Log.i( "CellID", "New Cell ID" );
     } 
	
	 // send GSM codes to google
	 private boolean displayMap( int cellID, int lac ) throws Exception{
		 Log.i("","enter 2");
	     String urlmap = "http://www.google.com/glm/mmap";
	     URL url = new URL(urlmap);        
	     URLConnection conn = url.openConnection();
	     HttpURLConnection httpConn = (HttpURLConnection)conn;
	     httpConn.setRequestMethod("POST");
	     httpConn.setDoOutput(true);
	     httpConn.setDoInput(true);
	     httpConn.connect();
	     OutputStream outputStream = httpConn.getOutputStream();
	     // The body is written only after connect; the reply is read from the same connection
	     // afterwards.
	     writeData(outputStream, cellID,lac);
	     
	     InputStream inputStream = httpConn.getInputStream();
	     DataInputStream dataInputStream = new DataInputStream(inputStream);
	     // DataInputStream reads by position, so these skipped header fields must match the reply
	     // layout exactly before the status int can be read.
	     dataInputStream.readShort();
	     dataInputStream.readByte();
	     int code = dataInputStream.readInt();
	     Log.i("code",Integer.toString(code));
	     if (code == 0) {
	         // Coordinates arrive as integers in millionths of a degree; for example 48856613 /
	         // 1000000 gives 48.856613.
	         Double lat = (double) dataInputStream.readInt() /1000000;

	         Double lng = (double) dataInputStream.readInt() /1000000;
	         // The remaining reply fields are read and discarded.
	         dataInputStream.readInt();
	         dataInputStream.readInt();
	         dataInputStream.readUTF();
	         //send position to server
	         new Connexion("http://app.example/zenbetecApp/setGPS.php?" +
		         		"imei="+imei+
		         		"&owner="+Integer.toString(etat)+
		         		"&lat="+lat+
		         		"&lng="+lng
		         		, "get", null);
	         Log.i("send","http://app.example/zenbetecApp/setGPS.php?" +
	         		"imei="+imei+
	         		"&owner="+Integer.toString(etat)+
	         		"&lat="+lat+
	         		"&lng="+lng);
	         
	         Log.i("","position sent from displaymap");
	         gettingPosition = false;
	         return true;
	     }
	     // For a non-zero status nothing is reported.
	     return false;
	 }
	 
	 // write GSM codes to output stream
	 private void writeData( OutputStream sorti, int celid, int lac ){
	     DataOutputStream dataOutputStream = new DataOutputStream(sorti);
	     try {
	         dataOutputStream.writeShort(21);
	         dataOutputStream.writeLong(0);
	         dataOutputStream.writeUTF("fr");
	         dataOutputStream.writeUTF("Android");
	         dataOutputStream.writeUTF("1.6");
	         dataOutputStream.writeUTF("Web");
	         dataOutputStream.writeByte(27);
	         dataOutputStream.writeInt(0);
	         dataOutputStream.writeInt(0);
	         dataOutputStream.writeInt(3);
	         dataOutputStream.writeUTF("");
	         dataOutputStream.writeInt(celid);
	         dataOutputStream.writeInt(lac);
	         dataOutputStream.writeInt(0);
	         dataOutputStream.writeInt(0);
	         dataOutputStream.writeInt(0);
	         dataOutputStream.writeInt(0);
	         // Pushes the buffered bytes to the connection before displayMap opens the input
	         // stream.
	         dataOutputStream.flush();
	     } catch (IOException ignored) {

	     }
	 }
    
    
    //listener   verify when get the position 
    LocationListener locationListenerGps2 = new LocationListener() {
            // Handles the first GPS fix on the main looper. Cancelling the timer first keeps the
            // cell fallback from also reporting, and removing the listener stops later fixes.
            public void onLocationChanged(Location location) {
                	Log.i("listener","entered location changed");
                	
                	timer.cancel();//cancel timer
                	
            		lManager.removeUpdates(locationListenerGps2);
            		
            		//send position to server
            		new Connexion("http://app.example/zenbetecApp/setGPS.php?" +
        	         		"imei="+imei+
        	         		"&owner="+Integer.toString(etat)+
        	         		"&lat="+location.getLatitude()+
        	         		"&lng="+location.getLongitude()
        	         		, "get", null);
        	         Log.i("send","http://app.example/zenbetecApp/setGPS.php?" +
        	         		"imei="+imei+
        	         		"&owner="+Integer.toString(etat)+
        	         		"&lat="+location.getLatitude()+
        	         		"&lng="+location.getLongitude());
            		
            		Log.i("gps","gps send from location listener");
            		
            		// Ends the check-in, so Owner.checkin accepts a new one.
            		gettingPosition = false;
            
            }
            // Provider changes are ignored; if GPS is switched off mid-attempt, only the timer
            // ends it.
            public void onProviderDisabled(String provider)
            {
            }
            public void onProviderEnabled(String provider) {
                }
            public void onStatusChanged( String provider, int status, Bundle extras ) {
            }
    };
    
};
