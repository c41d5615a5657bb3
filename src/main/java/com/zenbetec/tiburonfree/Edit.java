/*
 * Loads one group, chosen by appState.id_group, into an editable form and posts the edited values
 * back. onCreate binds the views and then calls setText, which fetches the group as a JSON array,
 * fills the five fields and keeps the three vote ids in fields. modify later sends those ids with
 * the edited texts, so it depends on setText having parsed them first; a parse failure disables
 * the edit button, which keeps modify from running without ids. After a successful save the
 * activity runs its own setup again to reload from the server, and the back key always returns
 * result code 1.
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
import android.widget.Button;
import android.widget.EditText;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Edit extends Activity{
	EditText name,task,vote1,vote2,vote3;
	Button edit;
	/**
	 * Copied from the application object in onCreate, so a later change to appState.id_group
	 * reaches this activity only when onCreate runs again.
	 */
	String id_group;
	/**
	 * Server ids of the three vote options. Only setText sets them, and modify needs them to tell
	 * the server which option each new text replaces.
	 */
	String id_vote1,id_vote2,id_vote3;
	MyApp appState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.edit);
	    appState = ((MyApp)getApplicationContext());
	    id_group=appState.id_group;

		name=(EditText)findViewById(R.id.group_name);
		task=(EditText)findViewById(R.id.group_task);
		vote1=(EditText)findViewById(R.id.vote1);
		vote2=(EditText)findViewById(R.id.vote2);
		vote3=(EditText)findViewById(R.id.vote3);

	    
		// set the edittexts
		setText();
	    
	    // get the button and set onclick
		edit=(Button)findViewById(R.id.edit);
		edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				modify();
			}
		});
		
	}
	
	// Associate the fields to the data in the database 
	private void setText(){
		
		// send the request
		Connexion cnx=new Connexion("http://group-app.example/zenbetecApp/getInfosGroup.php?id_group="+id_group,"get",null);
		String result=cnx.getResult();
		Log.i("",result);
		try{
			JSONArray jArray= new JSONArray(result);
			// Each element overwrites the same fields, so if the array holds several rows the form
			// shows the last one.
			for(int i=0;i<jArray.length();i++){
				JSONObject json_data = jArray.getJSONObject(i);
				name.setText(json_data.getString("group_name"));
				task.setText(json_data.getString("group_task"));

				vote1.setText(json_data.getString("vote1"));
				id_vote1=json_data.getString("id_vote1");
				vote2.setText(json_data.getString("vote2"));
				id_vote2=json_data.getString("id_vote2");
				vote3.setText(json_data.getString("vote3"));
				id_vote3=json_data.getString("id_vote3");

			}
		}catch(JSONException e){
			Log.e("log_tag", "Error parsing data "+e.toString());
			// the votes' ids are unknown, disable the button
			findViewById(R.id.edit).setEnabled(false);
		}

	}
	
	// modify the group
	private void modify(){
		
		// get the strings
		String n=name.getText().toString();
		String t=task.getText().toString();
		String v1=vote1.getText().toString();
		String v2=vote2.getText().toString();
		String v3=vote3.getText().toString();
		
		// build the post string
		String data = "name="+URLEncoder.encode(n);  
	    data += "&task="+URLEncoder.encode(t); 
	    data += "&vote1="+URLEncoder.encode(v1);
	    data += "&vote2="+URLEncoder.encode(v2);
	    data += "&vote3="+URLEncoder.encode(v3);
	    // The vote ids travel beside the texts, pairing vote1 with id_vote1, vote2 with id_vote2
	    // and vote3 with id_vote3.
	    data += "&id_vote1="+URLEncoder.encode(id_vote1);
	    data += "&id_vote2="+URLEncoder.encode(id_vote2);
	    data += "&id_vote3="+URLEncoder.encode(id_vote3);
	    
	    // send the request
		Connexion cnx=new Connexion("http://group-app.example/zenbetecApp/modifyGroup.php?id_group="+id_group,"post",data);
		String result=cnx.getResult();

        // Only an exact "true" reply counts as saved; anything else shows the connection error and
        // keeps the edits on screen.
        if(result.equals("true")) {
        	AlertDialog.Builder ad=new AlertDialog.Builder(this);
    		ad.setTitle("Done");
    		ad.setMessage("Group Modified.");
    		// set the negative button
    		ad.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                // Calls onCreate again with no saved state, which re-inflates the layout, rebinds
                // the views and fetches the group anew, so the form shows what the server stored.
                onCreate(null);
            }
    		});
    		ad.show();
        }else{//error
        	AlertDialog.Builder ad=new AlertDialog.Builder(this);
    		ad.setTitle("Error");
    		ad.setMessage("Connection Problem.");
    		// set the neutral button
    		ad.setNeutralButton("OK",null);
    		ad.show();
        }
		
	}
	
	// when the on return key is pressed
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK ) {
	    	Intent in = new Intent();
			// Back returns code 1 here, whereas AddGroup and JoinGroup return 0.
			setResult(1,in);
			finish();
	    }
		return false;
	}
}
