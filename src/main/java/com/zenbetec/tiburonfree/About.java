/*
 * Shows the about layout and makes its lien text view open a web page through a view intent, so
 * the system hands the address to a browser.
 */
package com.zenbetec.tiburonfree;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class About extends Activity {
	TextView lien;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.about);

	    // define the lien link
		lien=(TextView)findViewById(R.id.lien);
		// on click on it, open the link in a web browser
		lien.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("http://group-app.example");
				// Android resolves ACTION_VIEW on an http Uri to an app that can show it;
				// startActivity throws ActivityNotFoundException if none is installed.
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
	 
	}
	
}
