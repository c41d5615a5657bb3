/*
 * Shows license text fetched by Connexion and records acceptance in MyApp. Accept calls
 * acceptLicense and closes the dialog; refuse only closes it, leaving accept false.
 */
package com.zenbetec.tiburonfree;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MyDialog_showLicense extends Dialog implements android.view.View.OnClickListener{
	
	Button accept,refuse;
	TextView text;
	
	public MyDialog_showLicense(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license);
		//get text file
		Connexion cnx = new Connexion("http://license.example/EULA.txt","get",null);
		// The text shown is whatever getResult returns at this moment; it is set once and never
		// refreshed.
		String result = cnx.getResult();
		//set the text
		text = (TextView) this.findViewById(R.id.text);
		text.setText(result);
		//set onclick
		accept = (Button) findViewById(R.id.accept);
		accept.setOnClickListener(this);
		refuse = (Button) findViewById(R.id.refuse);
		refuse.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.accept :
			// The cast requires MyApp to be this app's Application class.
			MyApp appState = ((MyApp)v.getContext().getApplicationContext());
			appState.acceptLicense();
			this.dismiss();
			break;
		case R.id.refuse:
				this.dismiss();
				break;
		}
	}
    
}
