/*
 * Shows one group's task and offers an action that depends on the caller's role. onCreate reads
 * id_group and type from the launching intent, fetches the group details by id_group and fills the
 * text views. It then wires the check button to a position request on the application object, and
 * the main button to closing the group (owner) or leaving it (join). Both actions send a request,
 * show a confirmation dialog and, once it is dismissed, open FirstUse; the firstTime flag then
 * makes the next onResume finish this screen.
 */
package com.zenbetec.tiburonfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Task extends Activity{
		
	Button button;
	Button check;
	TextView task;
	TextView date;
	TextView nb;
	TextView state;
	String id_group;
	String imei;
	String type;
	Boolean wantGPS = false;
	TelephonyManager telm;
	private Location location;
	/**
	 * Stays true until goFirstUse runs, so the onResume that follows onCreate keeps the screen
	 * open.
	 */
	Boolean firstTime = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);	
		setContentView(R.layout.task);
		
		Log.i("",this.getParent().getIntent().toString());
		
		Bundle bundle = getIntent().getExtras();
		id_group = bundle.getString("id_group");
		type = bundle.getString("type");
		
		telm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);	
		// Sent with the unjoin request and passed on to FirstUse under the key "imei".
		imei = telm.getDeviceId();
		
		task = (TextView)findViewById(R.id.task);
		date = (TextView)findViewById(R.id.date);
		nb = (TextView)findViewById(R.id.nb);
		state = (TextView)findViewById(R.id.state);
		
		Connexion cnx = new Connexion("http://api.example/zenbetecApp/getTask.php?id_group="+id_group,"get",null);
		String result = cnx.getResult();		
		try {
			// Each array element overwrites the same three views, so with two elements the second
			// one's task, date and count are shown. A parse error is only logged, and the views
			// keep their layout text.
			JSONArray jArray = new JSONArray(result);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject json_data = jArray.getJSONObject(i);
				task.setText(json_data.getString("group_task"));
				date.setText("Created on : "+json_data.getString("date"));
				nb.setText("There are "+json_data.getString("count")+" joined users");
			}
		} catch (JSONException e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
		}		
		
		findViewById(R.id.check).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				if (type.equals("owner")) {
					
				}				
				final MyApp appState = ((MyApp)getApplicationContext());				
				// Starts a position request only when none is already marked as running, so
				// repeated taps while one is pending start nothing new.
				if (!appState.gettingPosition)
				{
					appState.getCurrentPosition();
				}
			}
		});	
		
		
		button = (Button)findViewById(R.id.button);
		
		// A type other than "owner" or "join" leaves the button with its layout text and no
		// listener.
		if (type.equals("owner")) {
			button.setText("Close the Group");			
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
										
					delete_group();
				}				
			});			
	    } else if (type.equals("join")) {
	    	button.setText("Unjoin the Group");	    	
	    	button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {					
					unjoin_group();
				}				
			});
	    }	
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		// Reached after returning from FirstUse; this activity then closes instead of being shown
		// again.
		if (!firstTime)
		{
			this.finish();
		}	
	}
	
	private void delete_group()
	{
		new Connexion("http://api.example/zenbetecApp/deleteGroup.php?id_group="+id_group,"get",null);
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Done");
		ad.setMessage("Group Closed.");
		ad.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				goFirstUse();
			}
		});
		ad.show();						
	}
	
	private void unjoin_group()
	{
		// Leaving is keyed by device id, not by id_group.
		new Connexion("http://api.example/zenbetecApp/unjoinGroup.php?imei="+imei,"get",null);
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Done");
		ad.setMessage("Group Unjoined.");
		ad.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				goFirstUse();
			}
		});
		ad.show();						
	}
	
	private void goFirstUse()
	{
		Intent menup = new Intent(Task.this, FirstUse.class);
		Bundle bundle = new Bundle();
		bundle.putString("imei", imei);
		menup.putExtras(bundle);
		// Set before startActivity so that the onResume run on returning to this activity finishes
		// it.
		firstTime = false;
		startActivity(menup);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// Back sends the whole task to the background instead of closing this activity. Every key
		// returns false without calling super.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			moveTaskToBack(true);
		}
		return false;
	}	
}
