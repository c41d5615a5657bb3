/*
 * Shows a map of the user's group: one overlay for member positions from getGPS.php, one for
 * shared markers from getMarkers.php. onCreate reads the group id, role and IMEI, and sets the
 * zoom to 10. Every onResume clears the overlays and reruns remplirGPS, which always goes on to
 * remplirMarkers. If neither list gave a point, the map is centered on a position from a
 * cell-tower lookup, which is also uploaded through setGPS.php. The "add" menu item arms a
 * one-shot touch listener, and the tapped point opens Mydialog_addMarker. When that dialog is
 * dismissed, the same clear-and-reload runs again.
 */
package com.zenbetec.tiburonfree;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Map extends MapActivity implements View.OnTouchListener {

	/**
	 * Each load re-centers the map through mc, so the map ends on the last point drawn.
	 */
	MapView mapView ; 
    MapController mc;
	Context c;
    String id_group;
	String imei;
	String type;
	Timer timer;
	private double latitude;
	private double longitude;
	int celid;
	int lac;	
	/**
	 * gps records whether the GPS provider was enabled when onCreate ran.
	 */
	Boolean wantGPS = false;
	Boolean gps;
	List<Overlay> mapOverlays;
	MyApp appState;
	private LocationManager lManager;
    private Location location;
	TelephonyManager telm;
	/**
	 * Set when any person or marker is drawn; nothing in this class resets it, so after one point
	 * has shown, later refreshes skip the cell-tower fallback.
	 */
	boolean Marker=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		c=this;
		appState=((MyApp)getApplicationContext());		
		lManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		if(!lManager .isProviderEnabled(LocationManager.GPS_PROVIDER))
		{gps=false;}
		else{gps=true;}

		//Getting the IMEI number of the phone
		telm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		imei= telm.getDeviceId();
		
		setContentView(R.layout.geo);
	
		// The group id and role come from MyApp, so whoever starts this activity must have set
		// them first; the role later picks the owner flag sent to setGPS.php.
		id_group=appState.id_group;
		type=appState.type;

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true); 
		mc = mapView.getController(); 
		mc.setZoom(10); 
		mapOverlays = mapView.getOverlays();
		
	
	}
		
	/**
	 * MapActivity requires this; no route is shown.
	 */
	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}
	
	public void onResume(){
		super.onResume();
		
		// Overlays are cleared before reloading so that returning to the screen does not stack
		// duplicate markers.
		mapOverlays.clear();

		remplirGPS();
		

	}
	
	 @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_map, menu);
		return true;
	}
    
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {	
        switch (item.getItemId()) {
        case R.id.add:
        	add();
        	break;
        case R.id.refresh: 
       		Log.i("","want gps map");
            // Only one position request runs at a time; the MyApp gettingPosition flag guards a
            // second request.
            if (!appState.gettingPosition){
            	appState.getCurrentPosition();
            	Toast.makeText(this, "Check In",Toast.LENGTH_LONG).show();
            }
            else
            	Toast.makeText(this, "The App is already Checking In",Toast.LENGTH_SHORT).show();

        default:
            break;
        }
       
        // Returning false lets the framework go on with its default handling of the item.
        return false;
    }
 
    /**
     * Fetches member positions for id_group and draws each one with the person icon, then always
     * calls remplirMarkers, even after a parse error.
     */
    public void remplirGPS(){
    	
    	Drawable drawable = this.getResources().getDrawable(R.drawable.person);
        OverlayMap itemizedoverlay = new OverlayMap(drawable,this);
        	
        String result=null;
        //connexion
        Connexion newconnexion=new Connexion("http://api.server.example/zenbetecApp/getGPS.php?id_group="+id_group,"get",null);
        // The request is blocking and runs on the calling thread; the raw reply is parsed as a
        // JSON array of objects with lat, lng and desc.
        result=newconnexion.getResult();
      
        //Format des données
        	
        Log.i("result", result);
        try{   
            JSONArray jArray = new JSONArray(result);
            JSONObject json_data; 
            for(int i=0;i<jArray.length();i++){
            	
                json_data = jArray.getJSONObject(i);
                
                // Entries whose "lat" is the string "0" are skipped as having no position, so they
                // neither draw a pin nor set the Marker flag.
                if (! json_data.getString("lat").equals("0")){
                	
	                latitude= json_data.getDouble("lat");
	                longitude=json_data.getDouble("lng");

					Log.i("lat",Integer.toString((int) longitude));
		
		// creer une map geopoint avec les coordonnees
					GeoPoint pt = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
					// The GeoPoint above stores degrees as integer micro-degrees: a latitude of
					// 48.8566 becomes 48856600.
					OverlayItem overlayitem = new OverlayItem(pt, "Person", json_data.getString("desc"));
					      
		// afficher ces coordoonees sur la carte
					mc.setCenter(pt);  

      // afficher le marqueur dans la note
					itemizedoverlay.addOverlay(overlayitem);
					mapOverlays.add(itemizedoverlay);
					// Tells remplirMarkers that the map already has something to center on.
					Marker = true;
				}
                    }
              }   
              catch(JSONException e){
                  Log.e("person", "Error parsing data "+e.toString());
              }
           remplirMarkers();
        }
    
       /**
        * Same loading as remplirGPS, but for group markers with the pin icon; afterwards it falls
        * back to the cell tower only when no point at all was drawn.
        */
       public void remplirMarkers(){
    	    Drawable drawable = this.getResources().getDrawable(R.drawable.punaise);
    	    OverlayMap itemizedoverlay = new OverlayMap(drawable,this);
            	
    	    String result=null;
            //connexion
            Connexion newconnexion=new Connexion("http://api.server.example/zenbetecApp/getMarkers.php?id_group="+id_group,"get",null);
            result=newconnexion.getResult();
          
            //Format des données
            	
       
            try{   
                JSONArray jArray = new JSONArray(result);
                JSONObject json_data;
                for(int i=0;i<jArray.length();i++){
                
                    json_data = jArray.getJSONObject(i);
                    
                    // The same "0" latitude filter as in remplirGPS.
                    if (! json_data.getString("lat").equals("0")){
                    	
    	                latitude= json_data.getDouble("lat");
    	                longitude=json_data.getDouble("lng");
    	                String desc = json_data.getString("desc");
    	                
    	    			Log.i("lat",Integer.toString((int) longitude));

    	// creer une map geopoint avec les coordonnees
    	    			GeoPoint pt = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
    	    			OverlayItem overlayitem = new OverlayItem(pt, "Marker", desc);
    	    			      
    	  // afficher le marqueur dans la note
    	    			itemizedoverlay.addOverlay(overlayitem);
    	    			mapOverlays.add(itemizedoverlay);
    	    			Marker = true;
    	    		}
                       
                }    

            }
            catch(JSONException e){
                Log.e("marker", "Error parsing data "+e.toString());
            }
            // Uses the cell-tower lookup only when both lists were empty or unparsable; any
            // exception is printed and the map keeps its current center.
            if (! Marker) //If no position was found we search position from google via cellID Lac
            {
	            telm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

				GeoPoint flag;
		    	try {
		    		loadparam(telm);
					flag = displayMap(celid,lac);     
					mc.setCenter(flag); 
				} catch (Exception e) {e.printStackTrace();}
		
            }
         
  
    }
       
    /**
     * The next touch on the map will place a marker; onTouch removes the listener again.
     */
    public void add (){
    	
    	Toast.makeText(this, "Click on the screen to add a Marker",Toast.LENGTH_SHORT).show();
    	   
    	    //ajout du listener
    		mapView.setOnTouchListener(this);
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Only the first touch-down is used; the pixel position is converted to map coordinates
		// through the current projection.
		if (event.getAction() == MotionEvent.ACTION_DOWN){
	        
	        int actionX =(int) event.getX();
	        int actionY = (int) event.getY();
	     
	        GeoPoint pGoal = mapView.getProjection().fromPixels(actionX, actionY);
	        // Removing the listener at once makes each "add" give exactly one marker.
	        mapView.setOnTouchListener(null);
	        // Afichage du bouton pour ajouter un marker
	    	
	        Mydialog_addMarker newFragment;

			newFragment = new Mydialog_addMarker(this,pGoal, id_group);
		
	 		newFragment.setTitle("Add Marker");
	        // After the dialog closes, the overlays are cleared and both lists reloaded, so a new
	        // marker appears without leaving the screen.
	        newFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {

	            public void onDismiss(DialogInterface dialog) {
	        		mapOverlays.clear();
	        		remplirGPS();
	            }
	        });
	 		newFragment.show();
	        
	    }
		// Returning false lets the MapView handle the same touch as usual.
		return false;
	}
	
	/**
	 * Must run before displayMap; it fills the celid and lac fields that remplirMarkers passes on.
	 */
	public void loadparam(TelephonyManager telm){ //Lookup for CellID Lac
		GsmCellLocation location=(GsmCellLocation)telm.getCellLocation();
		lac=location.getLac();
		celid=location.getCid();
		Log.i("CellID","New Cell ID");
	}
	
	//request google
	private GeoPoint displayMap(int cellID, int lac) throws Exception {
		// Same binary cell-location exchange as in Main, but the position goes to setGPS.php with
		// an owner flag, and the coordinates come back as a GeoPoint.
		Log.i("","enter 2");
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

        dataInputStream.readShort();
        dataInputStream.readByte();
        // Coordinates follow only when the status code is 0.
        int code = dataInputStream.readInt();
        Log.i("code",Integer.toString(code));
        if ( code == 0)
        {	
        	
        	// Values are millionths of a degree, for example 2352222 gives 2.352222.
        	Double geoLat = dataInputStream.readInt() / 1000000.0;
            Double geoLng = dataInputStream.readInt() / 1000000.0;
            dataInputStream.readInt();
            dataInputStream.readInt();
            dataInputStream.readUTF();	
            
            // etat is 1 when the role stored in MyApp is "owner" and 0 for any other role.
            int etat ;
            if (type.equals("owner"))
            	etat = 1;
            else
            	etat = 0;
	
       		new Connexion("http://api.server.example/zenbetecApp/setGPS.php?imei="+imei+"&owner="+Integer.toString(etat)+"&lat="+geoLat+"&lng="+geoLng,"get",null);
       		Log.i("sent","http://api.server.example/zenbetecApp/setGPS.php?imei="+imei+"&owner="+Integer.toString(etat)+"&lat="+geoLat+"&lng="+geoLng);
       		// Turns the degrees back into the micro-degree integers that GeoPoint uses.
       		return(new GeoPoint((int)(geoLat * 1E6), (int)(geoLng * 1E6)));
        }
        // The caller passes this null on to mc.setCenter.
        return null;
        }
	
	/**
	 * Builds the same request bytes as Main.writeData, with only the cell id and LAC varying; IO
	 * errors are swallowed.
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
