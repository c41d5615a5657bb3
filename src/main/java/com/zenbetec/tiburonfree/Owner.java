/*
 * Main group screen: on creation it fetches group details, three vote options with counts and the
 * user's voted state, then wires the map, check-in and vote buttons. Group id, type, IMEI and the
 * check-in flag all come from MyApp. Result codes tell the caller what happened: 1 when leaving by
 * exit or back, 2 after the group is closed. Only one vote per load is allowed, and a vote's count
 * is raised locally rather than re-fetched.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Owner extends Activity{

	EditText name;
	EditText task;
	TextView count;
	TextView date;
	TextView waypoints;
	TextView nbtext1,nbtext2,nbtext3;
	Button button1,button2,button3;
	String v1,v2,v3;
	int nb1,nb2,nb3;
	/**
	 * Set by getInfos from already_voted and by a local vote; it blocks further votes.
	 */
	Boolean alreadyVoted;
	MyApp appState;
	/**
	 * Never assigned here, so Edit is started with request code 0, which onActivityResult does not
	 * check.
	 */
	int requestCode;
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.joined);
	    
		appState = ((MyApp)getApplicationContext());
		// id_group, type and imei must already be set in MyApp; every request here uses them.
		Log.i("id group",appState.id_group);
		Log.i("type",appState.type);
		Log.i("imei",appState.imei);
		name = (EditText) findViewById(R.id.name);
		task = (EditText) findViewById(R.id.task);
		count = (TextView) findViewById(R.id.count);
		date = (TextView) findViewById(R.id.date);
		waypoints = (TextView) findViewById(R.id.waypoints);
		nbtext1 = (TextView) findViewById(R.id.nb1);
		nbtext2 = (TextView) findViewById(R.id.nb2);
		nbtext3 = (TextView) findViewById(R.id.nb3);
		button1 = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);
		button3 = (Button) findViewById(R.id.button3);
		
		getInfos();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {                                             
	    Log.d("CheckStartActivity", "onActivityResult and resultCode = " + resultCode);
	    super.onActivityResult(requestCode, resultCode, data);
	    // Result 1 from Edit reloads the screen by running onCreate again, which resets the
	    // layout, re-finds the views and re-fetches the info.
	    if(resultCode == 1) {
	    	onCreate(null);
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_owner, menu);
		return true;		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		case R.id.edit:
			Intent menu = new Intent(Owner.this, Edit.class);
			startActivityForResult(menu, requestCode);
		    break;
		case R.id.about:
			Intent menup = new Intent(Owner.this, About.class);
			startActivity(menup);
		    break;
		case R.id.exit:
			Intent in = new Intent();
	        // Result 1 means the user left, the same code the back key sends.
	        setResult(1, in);	  
	        finish();
	        break;
		case R.id.close:
			delete_group();
    	    break;
		}
		// Returns false for every item, including the handled ones.
		return false;
	}
	
	/**
	 * Sends the delete request, then shows a confirmation. Only pressing OK sets result 2 and
	 * finishes, so the screen stays open until the user acknowledges. The alert appears whatever
	 * the request returned.
	 */
	private void delete_group()
	{
		new Connexion("http://app.example/zenbetecApp/deleteGroup.php?id_group="+appState.id_group,"get",null);
		AlertDialog.Builder ad = new AlertDialog.Builder(Owner.this);
   	 	ad.setTitle("Done");
   	 	ad.setMessage("Group Closed.");
   	 	ad.setNegativeButton("OK", new DialogInterface.OnClickListener() {
   					public void onClick(DialogInterface arg0, int arg1) {
   						Intent in = new Intent();
   						setResult(2, in);
   						finish();
   					}
   				});
   	 	ad.show();
	}
	
	public void map(View view)
	{
		Intent menup = new Intent(Owner.this, Map.class);
		startActivity(menup);
	}
	
	public void checkin(View view)
	{
		// Allows one check-in at a time: gettingPosition stays true from getCurrentPosition until
		// a report path in MyApp clears it.
		if (appState.gettingPosition == false)
	    {
			appState.getCurrentPosition();
			Toast.makeText(this, "Check In", Toast.LENGTH_LONG).show();
	    }
		else
		{
			Toast.makeText(this, "The App is already Checking In", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * bouton1 to bouton3 differ only in which option id and counter they use. The counter is
	 * raised locally after vote() and shown without re-fetching.
	 */
	public void bouton1(View view)
	{
		Log.i("vote1",v1);
		if (alreadyVoted)
		{
			AlertDialog.Builder ad = new AlertDialog.Builder(Owner.this);
	   	 	ad.setTitle("Error");
	   	 	ad.setMessage("Already Voted.");
	   	 	ad.setNegativeButton("OK", null);
	   	 	ad.show();
		}
		else
		{
			vote(v1);
			// Marks the vote locally so a second press shows the error. Unlike getInfos, it does
			// not disable the buttons.
			alreadyVoted = true;
			nb1 = nb1+1;
			setNb();
		}
	}
	
	public void bouton2(View view)
	{
		Log.i("vote2",v2);
		if (alreadyVoted)
		{
			AlertDialog.Builder ad = new AlertDialog.Builder(Owner.this);
	   	 	ad.setTitle("Error");
	   	 	ad.setMessage("Already Voted.");
	   	 	ad.setNegativeButton("OK", null);
	   	 	ad.show();
		}
		else
		{
			vote(v2);
			alreadyVoted = true;
			nb2 = nb2+1;
			setNb();
		}
	}
	
	public void bouton3(View view)
	{
		Log.i("vote3",v3);
		if (alreadyVoted)
		{
			AlertDialog.Builder ad = new AlertDialog.Builder(Owner.this);
	   	 	ad.setTitle("Error");
	   	 	ad.setMessage("Already Voted.");
	   	 	ad.setNegativeButton("OK", null);
	   	 	ad.show();
		}
		else
		{
			vote(v3);
			alreadyVoted = true;
			nb3 = nb3+1;
			setNb();
		}
	}
	
	public void vote(String id)
	{
    	//vote
		new Connexion("http://app.example/zenbetecApp/vote.php?id_vote="+id+"&imei="+appState.imei,"get",null);
		// The confirmation appears whatever the request returned.
		AlertDialog.Builder ad = new AlertDialog.Builder(Owner.this);
   	 	ad.setTitle("Done");
   	 	ad.setMessage("Vote Added.");
   	 	ad.setNegativeButton("OK", null);
   	 	ad.show();

	}
	
	void getInfos() {
		// Expects a JSON array of group objects; each pass overwrites the same views, so the last
		// element wins. Each votes array needs at least three entries, and indexes 0 to 2 map to
		// buttons 1 to 3.
		Connexion cnx = new Connexion("http://app.example/zenbetecApp/getInfos.php?id="+appState.id_group+"&type="+appState.type+"&imei="+appState.imei,"get",null);
		String result = cnx.getResult();		
		Log.i("result",result);
		try{
			JSONArray jArray = new JSONArray(result);
			for(int i=0;i<jArray.length();i++){
	        		JSONObject json_data = jArray.getJSONObject(i);                 
	        		name.setText(json_data.getString("name")); 
		        	task.setText(json_data.getString("task"));
		        	
		        	// Only the string "1" counts as voted; "0" or any other value clears the flag.
		        	if(json_data.getString("already_voted").equals("1"))
		        		alreadyVoted = true;
		        	else
		        		alreadyVoted = false;
		        	count.setText("Joined Group : "+json_data.getString("count"));
		        	date.setText("Created : "+json_data.getString("date"));
		        	waypoints.setText("Waypoints : "+json_data.getString("waypoints"));
		        	JSONArray votes = json_data.getJSONArray("votes");
		        	JSONObject vote1 = votes.getJSONObject(0);
		        	JSONObject vote2 = votes.getJSONObject(1);
		        	JSONObject vote3 = votes.getJSONObject(2);
		        	
		        	button1.setText(vote1.getString("text"));
		        	button2.setText(vote2.getString("text"));
		        	button3.setText(vote3.getString("text"));
		        	
		        	v1 = vote1.getString("id_vote");
		        	v2 = vote2.getString("id_vote");
		        	v3 = vote3.getString("id_vote");
		        	
		        	nb1 = vote1.getInt("nb");
		        	nb2 = vote2.getInt("nb");
		        	nb3 = vote3.getInt("nb");
		        	setNb();
		        	// When already voted, the buttons are disabled so the vote handlers are not
		        	// reached.
		        	if (alreadyVoted)
	        		{
		        		button1.setEnabled(false);
		        		button2.setEnabled(false);
		        		button3.setEnabled(false);
	        		}
	        }
	    	}
	    	catch(JSONException e)
	    	{
	        	// On a parse error every vote button is disabled; fields filled before the error
	        	// keep their values.
	        	Log.e("log_tag", "Error parsing data "+e.toString());
	        	button1.setEnabled(false);
	        	button2.setEnabled(false);
	        	button3.setEnabled(false);
	    	}
	}
	
	private void setNb()
	{
		nbtext1.setText(Integer.toString(nb1));
		nbtext2.setText(Integer.toString(nb2));
		nbtext3.setText(Integer.toString(nb3));
	}
	
	
	/**
	 * Returns false for every key without calling super, and for back it first sets result 1 and
	 * finishes.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	Intent in = new Intent();
	        setResult(1, in);	  
	        finish();
		    }
	    return false;
	}
	
		
}
