/*
 * Lists groups fetched from the server for appState.imei and lets the user join one.
 * afficher_groups parses the JSON reply into the groups list of maps, binds each map's name and
 * task to a row with a SimpleAdapter and installs a click listener. A click stores the row index
 * in pos and asks for confirmation. The Join button then calls join_group, which reads the id at
 * that index and sends the join request. Joining returns result code 1 after the success dialog,
 * and back returns 0.
 */
package com.zenbetec.tiburonfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinGroup extends Activity{
	MyApp appState;
	ListView groupList;
	/**
	 * The row click writes it before the dialog appears and join_group reads it when Join is
	 * pressed, so it must index the same groups list the adapter shows.
	 */
	int pos; // the position selected in the list
	
	// create an ArrayList of HashMap for the groups
	private ArrayList<HashMap<String,String>> groups = new ArrayList<HashMap<String,String>>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.votes);
	    appState=((MyApp)getApplicationContext());
	    
	    // diplay the groups
	    afficher_groups();
	}
	
	// diplay the groups
	private void afficher_groups(){
		// send the request
		Connexion cnx=new Connexion("http://group-app.example/zenbetecApp/getGroups.php?imei="+appState.imei,"get",null);
		
		String result=cnx.getResult();	
		try{
			JSONArray jArray= new JSONArray(result);
			HashMap<String, String> group;
			
			//parse the json response
			for(int i=0;i<jArray.length();i++){
				JSONObject json_data = jArray.getJSONObject(i);
				group=new HashMap<String, String>();
				// The id is kept in the map but never shown in a row, because join_group needs it
				// to build the request.
				group.put("id",json_data.getString("id_group"));
				group.put("name",json_data.getString("group_name"));
				group.put("task",json_data.getString("group_task"));
				groups.add(group);
			}
		}catch(JSONException e){
			Log.e("log_tag", "Error parsing data "+e.toString());
		}

		groupList = (ListView)findViewById(android.R.id.list);
		// associate the groups with the list view
		SimpleAdapter mSchedule = new SimpleAdapter(this,groups,
                R.layout.group,
                new String[] {"name","task"},
                new int[] {R.id.name,R.id.task});
		groupList.setAdapter(mSchedule);
		
		// when a group is clicked, set the pos variable, and show an alert dialog
		groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,int position, long id) {  
				// Adapter positions match indexes in groups; clicking the third row sets pos to 2,
				// and join_group then sends groups.get(2).get("id").
				pos=position;
				// ask to join the group
	        	AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle("Groups");
				builder.setMessage("Join the Group ?");
				
				// when the button Join is pressed
				builder.setPositiveButton("Join",new DialogInterface.OnClickListener() 
			    {
			        public void onClick(DialogInterface dialog, int arg1) {
			            // ok, join the group
			        	join_group();
			        }
			    });

				// when the button Back is pressed
				builder.setNeutralButton("Back",null);
				builder.show();
	        }  
	     });
	}
	
	// join a group
	private void join_group(){
		Log.i("",groups.get(pos).get("id"));
		// send the request
		Connexion cnx=new Connexion("http://group-app.example/zenbetecApp/joinGroup.php?id_group="+groups.get(pos).get("id")+"&imei="+appState.imei,"get",null);
		// Any reply other than exactly "true" shows an error and keeps the list open, so another
		// row can be tried.
		if(!cnx.getResult().equals("true")){//alert error
			AlertDialog.Builder ad=new AlertDialog.Builder(this);
			ad.setTitle("Error");
			ad.setMessage("Connection Problem.");
			ad.setNegativeButton("OK",null);
			ad.show();
			return;
		}
    	
		//alert success
		AlertDialog.Builder ad=new AlertDialog.Builder(this);
		ad.setTitle("Done");
		ad.setMessage("Group Joined.");
		// set the negative button
		ad.setNegativeButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int arg1) {
            // ok, finish the activity
        	Intent in = new Intent();
			// Code 1 tells the caller a group was joined, and it is sent only once the user
			// dismisses this dialog.
			setResult(1,in);
			finish();
        }
		});
		ad.show();
	}
	
	// when the on return key is pressed
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK ) {
	    	Intent in = new Intent();
			setResult(0,in);
			finish();
	    }
		return false;
	}
}
