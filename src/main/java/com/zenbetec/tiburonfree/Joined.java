/*
 * Shows the user's group, chosen by appState.id_group, appState.type and appState.imei, and lets
 * the user vote, check in, open the map or leave. onCreate binds every view and calls getInfos,
 * which parses the server's JSON into the labels, the three vote buttons, their ids v1–v3, their
 * counts nb1–nb3 and the alreadyVoted flag. The bouton methods depend on that state: each checks
 * alreadyVoted, sends its vote id, sets the flag and raises its local count, so the display
 * changes without a refetch. Result codes tell the caller how the screen ended: 1 for exit or
 * back, and 2 after leaving the group.
 */
package com.zenbetec.tiburonfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Joined extends Activity{
	MyApp appState;
	EditText name,task;
	TextView count,date,waypoints,nbtext1,nbtext2,nbtext3;
	Button button1,button2,button3;
	/**
	 * Vote counts as last read from the server, plus one for a vote cast here; setNb is the only
	 * path to the screen.
	 */
	int nb1,nb2,nb3;
	/**
	 * Server ids of the three options, filled by getInfos and passed to vote by the matching
	 * button.
	 */
	String v1,v2,v3;
	/**
	 * Set from the server's already_voted field and set again locally after a vote, so each button
	 * handler sends a vote only while it is false.
	 */
	Boolean alreadyVoted;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.joined);
	    appState=((MyApp)getApplicationContext());
	    
	    Log.i("id group",appState.id_group);
	    Log.i("type",appState.type);
	    Log.i("imei",appState.imei);
	    
	    // get the labels
	    name=(EditText)findViewById(R.id.name);
	    task=(EditText)findViewById(R.id.task);
	    count=(TextView)findViewById(R.id.count);
	    date=(TextView)findViewById(R.id.date);
	    waypoints=(TextView)findViewById(R.id.waypoints);
	    nbtext1=(TextView)findViewById(R.id.nb1);
	    nbtext2=(TextView)findViewById(R.id.nb2);
	    nbtext3=(TextView)findViewById(R.id.nb3);
	    
	    // get the buttons
	    button1=(Button)findViewById(R.id.button1);
	    button2=(Button)findViewById(R.id.button2);
	    button3=(Button)findViewById(R.id.button3);
	    
	    // get the infos
	    getInfos();
	    
	}
	
	// create the options menu
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_joined, menu);
		return true;
	}
	
	// when an option is selected
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    // About item
	    case R.id.about:
	            //launch the activity about
	            Intent menup = new Intent(this,About.class);
	            startActivity(menup);
	            break;
	    // leave the group
	    case R.id.leave:
		        unjoin_group();
	            break;
	    // exit the app
	    case R.id.exit:
	    	// Exit uses code 1, the same as the back key, so the caller sees both alike.
	    	Intent in = new Intent();
			setResult(1,in);
			finish();
	        break;
	    default:
	    }
	   
	    return false;
	}
	
	// leave the current group
	private void unjoin_group(){
		new Connexion("http://group-app.example/zenbetecApp/unjoinGroup.php?imei="+appState.imei,"get",null);
    	
		//display an alert
		AlertDialog.Builder ad=new AlertDialog.Builder(this);
		ad.setTitle("Done");
		ad.setMessage("Group Unjoined.");
		ad.setNegativeButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int arg1) {
        	Intent in = new Intent();
			// Code 2 sets leaving the group apart from exit and back, which both use 1; it is set
			// only when the dialog is dismissed.
			setResult(2,in);
			finish();
        }
		});
		ad.show();
	}
	
	// when the map button is pressed, lauch the Map activity
	public void map(View view){
		Intent menup = new Intent(this,Map.class);
		startActivity(menup);
	}
	
	// when the checkin button is pressed
	public void checkin(View view){	
		// if the App is not getting the position, getCurrentPosition(), else tell the user it is already checking in
		if(!appState.gettingPosition){
			appState.getCurrentPosition();
			Toast.makeText(this, "Check In",Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(this, "The App is already Checking In", Toast.LENGTH_SHORT).show();
		}
    	
		
	}
	
	// if the vote1 button is pressed
	public void bouton1(View view){
		Log.i("vote1",v1);
		// if already voted alert error, else
		if(alreadyVoted){
			AlertDialog.Builder ad=new AlertDialog.Builder(this);
			ad.setTitle("Error");
			ad.setMessage("Already Voted.");
			// set the negative button
			ad.setNegativeButton("OK",null);
			ad.show();
		}else{// send the vote to the server, then mark it as voted
			// The flag is set after vote returns, so any later tap on the three buttons reaches
			// the Already Voted branch; if nb1 was 4, the label shows 5 at once.
			vote(v1);
			alreadyVoted=true;
			nb1++;
			setNb();
		}
	}
	
	// if the vote2 button is pressed
	public void bouton2(View view){
		Log.i("vote2",v2);
		// if already voted alert error, else
		if(alreadyVoted){
			AlertDialog.Builder ad=new AlertDialog.Builder(this);
			ad.setTitle("Error");
			ad.setMessage("Already Voted.");
			// set the negative button
			ad.setNegativeButton("OK",null);
			ad.show();
		}else{// send the vote to the server, then mark it as voted
			// Same sequence as bouton1, for the second option and nb2.
			vote(v2);
			alreadyVoted=true;
			nb2++;
			setNb();
		}
	}
	
	// if the vote3 button is pressed
	public void bouton3(View view){
		Log.i("vote3",v3);
		// if already voted alert error, else
		if(alreadyVoted){
			AlertDialog.Builder ad=new AlertDialog.Builder(this);
			ad.setTitle("Error");
			ad.setMessage("Already Voted.");
			// set the negative button
			ad.setNegativeButton("OK",null);
			ad.show();
		}else{// send the vote to the server, then mark it as voted
			// Same sequence as bouton1, for the third option and nb3.
			vote(v3);
			alreadyVoted=true;
			nb3++;
			setNb();
		}
	}
	
	// send the vote to the server, display an alert
	public void vote(String id){
		// The id comes from v1, v2 or v3, and the imei in the query string goes with it to
		// identify the voter.
		new Connexion("http://group-app.example/zenbetecApp/vote.php?id_vote="+id+"&imei="+appState.imei,"get",null);
    	
		//display an alert
		AlertDialog.Builder ad=new AlertDialog.Builder(this);
		ad.setTitle("Done");
		ad.setMessage("Vote Added.");
		// set the negative button
		ad.setNegativeButton("OK",null);
		ad.show();
	}
	
	// get the infos of the group
	void getInfos(){
		// get the infos
		Connexion cnx=new Connexion("http://group-app.example/zenbetecApp/getInfos.php?id="+appState.id_group+"&type="+appState.type+"&imei="+appState.imei,"get",null);
		
		String result=cnx.getResult();	    
		Log.i("result",result);

		try{
			// parse the json response
			JSONArray jArray= new JSONArray(result);
			// Each element overwrites the labels and the vote state, so with several rows the last
			// one wins.
			for(int i=0;i<jArray.length();i++){
				JSONObject json_data = jArray.getJSONObject(i);
				name.setText(json_data.getString("name"));
				task.setText(json_data.getString("task"));
				// if already voted
				if(json_data.getString("already_voted").equals("1"))
					alreadyVoted=true;
				else
					alreadyVoted=false;
				count.setText("Joined Group : "+json_data.getString("count"));
				date.setText("Created : "+json_data.getString("date"));
				waypoints.setText("Waypoints : "+json_data.getString("waypoints"));

				// The votes array is read by index and must hold at least three objects in button
				// order; with fewer, JSONException is thrown and the catch below disables all
				// three buttons.
				JSONArray votes= json_data.getJSONArray("votes");
				JSONObject vote1=votes.getJSONObject(0);
				JSONObject vote2=votes.getJSONObject(1);
				JSONObject vote3=votes.getJSONObject(2);
				button1.setText(vote1.getString("text"));
				button2.setText(vote2.getString("text"));
				button3.setText(vote3.getString("text"));
				v1=vote1.getString("id_vote");
				v2=vote2.getString("id_vote");
				v3=vote3.getString("id_vote");
				// getInt accepts a number or a numeric string; any other value also lands in the
				// catch.
				nb1=vote1.getInt("nb");
				nb2=vote2.getInt("nb");
				nb3=vote3.getInt("nb");
				setNb();
				
				// if already voted, disable the vote's buttons
				if(alreadyVoted){
					button1.setEnabled(false);
					button2.setEnabled(false);
					button3.setEnabled(false);
				}

			}
		}catch(JSONException e){
			Log.e("log_tag", "Error parsing data "+e.toString());
			// the votes are unknown, disable the vote's buttons
			button1.setEnabled(false);
			button2.setEnabled(false);
			button3.setEnabled(false);
		}
    	
	}
	
	/**
	 * Rewrites all three count labels from nb1–nb3; called after parsing and after each local
	 * vote.
	 */
	private void setNb(){
	    nbtext1.setText(Integer.toString(nb1));
	    nbtext2.setText(Integer.toString(nb2));
	    nbtext3.setText(Integer.toString(nb3));
	}
	
	// when the on return key is pressed
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK ) {
	    	Intent in = new Intent();
			// Back also returns code 1, matching the exit menu item.
			setResult(1,in);
			finish();
	    }
		return false;
	}
}
