/*
 * Offers a choice between starting AddGroup and JoinGroup for a result, then passes the outcome
 * up: when a child reports a group with code 1, this screen finishes with code 2, and the back key
 * finishes it with code 1.
 */
package com.zenbetec.tiburonfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class FirstUse extends Activity{
	/**
	 * Never assigned, so both children are started with request code 0.
	 */
	int requestCode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.firstuse);
	    
	    // create a new group
	    findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(FirstUse.this,AddGroup.class),requestCode);
			}
		});
	    // join a group
	    findViewById(R.id.join).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(FirstUse.this,JoinGroup.class),requestCode);
			}
		});
	}
	
	// returned by AddGroup or JoinGroup: 1 when a group was created or joined, then Main routes again
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other code keeps this screen open for another choice.
		if(resultCode==1){
			Intent in = new Intent();
			setResult(2,in);
			finish();
		}
	}
	
	// when the on return key is pressed
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK ) {
	    	Intent in = new Intent();
			setResult(1,in);
			finish();
	    }
		return false;
	}
}
