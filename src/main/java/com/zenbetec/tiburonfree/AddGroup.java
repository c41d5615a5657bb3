/*
 * Collects a group's name, task and three vote options from a form and posts them to the server
 * through Connexion, with appState.imei as the owner. The Add button's listener calls addGroup,
 * which checks that every field is filled, URL-encodes each value into a form body and reads the
 * reply string. Only a reply of exactly "true" counts as success; that dialog returns result code
 * 1 and finishes. The back key returns result code 0 instead, so the caller can tell a created
 * group from a cancelled form.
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

public class AddGroup extends Activity{
	EditText group_name,group_task,vote1,vote2,vote3;
	Button add;
	MyApp appState;
	
	/**
	 * Copies of the five fields taken on each click, so they hold the last submitted text.
	 */
	String groupName,groupTask,groupVote1,groupVote2,groupVote3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.addgroup);
	    appState = ((MyApp)getApplicationContext());
	    
	    // get the edittexts and buttons
	    group_name=(EditText)findViewById(R.id.group_name);
	    group_task=(EditText)findViewById(R.id.group_task);
	    vote1=(EditText)findViewById(R.id.vote1);
	    vote2=(EditText)findViewById(R.id.vote2);
	    vote3=(EditText)findViewById(R.id.vote3);
	 
	    add=(Button)findViewById(R.id.insert);
	    add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// use the method addGroup()
				addGroup();
			}
		});
	 
	}
	
	// add a new group
	private void addGroup(){
		groupName=group_name.getText().toString();
		groupTask=group_task.getText().toString();
		groupVote1=vote1.getText().toString();
		groupVote2=vote2.getText().toString();
		groupVote3=vote3.getText().toString();
		
		// Runs before validation, so the encoded name is logged even when fields are empty.
		Log.i("groupName : ",URLEncoder.encode(groupName));
		
		// if all fields are filled,send the post request
		if(!groupName.equals("") && !groupTask.equals("") && !groupVote1.equals("")
				&& !groupVote2.equals("") && !groupVote3.equals("")){
			
			// build the post string
			String data = "group_name="+URLEncoder.encode(groupName);  
		    // Each value is encoded on its own so that & or = in user text can't split the body;
		    // for example, a task "A&B" becomes "task=A%26B".
		    data += "&task="+URLEncoder.encode(groupTask);
		    data += "&group_owner="+URLEncoder.encode(appState.imei);
		    data += "&vote1="+URLEncoder.encode(groupVote1);
		    data += "&vote2="+URLEncoder.encode(groupVote2);
		    data += "&vote3="+URLEncoder.encode(groupVote3);
			
			// send the request
			Connexion cnx=new Connexion("http://group-app.example/zenbetecApp/setNewGroup.php","post",data);
			String r=cnx.getResult();
			Log.i("result post",r);
			// Any other reply, including an empty one, takes this branch and leaves the form open
			// with its text intact.
			if(!r.equals("true")){//alert error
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
			ad.setMessage("Group Added.");
			// set the negative button
			ad.setNegativeButton("OK", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int arg1) {
	        	Intent in = new Intent();
				setResult(1,in);
				finish();
	        }
			});
			ad.show();
		}else{//alert error
			AlertDialog.Builder ad=new AlertDialog.Builder(this);
			ad.setTitle("Error");
			ad.setMessage("You Should Fill all the fields.");
			// set the negative button
			ad.setNegativeButton("OK",null);
			ad.show();
		}

	}
	
	// when the on return key is pressed
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the back key is acted on, and every key is reported as unhandled by returning
	    // false.
	    if (keyCode == KeyEvent.KEYCODE_BACK ) {
	    	Intent in = new Intent();
			setResult(0,in);
			finish();
	    }
		return false;
	}
}
