/*
 * Collects a description for a map point and sends it as a URL-encoded POST body with the group
 * id, the point's coordinates and the device IMEI. A confirmation alert follows, and its OK button
 * dismisses this dialog; cancel dismisses without sending.
 */
package com.zenbetec.tiburonfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.maps.GeoPoint;

import java.net.URLEncoder;

public class Mydialog_addMarker extends Dialog implements android.view.View.OnClickListener{
	
	EditText desc;
	private GeoPoint p;
	private Context c;
	String id_group;
	
	/**
	 * All three arguments are used only when add is pressed, so they must be non-null by then.
	 */
	public Mydialog_addMarker(Context context, GeoPoint point,String id) {
		super(context);
		p = point;
		c = context;
		id_group = id;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.creer_reunion);
		//initialiser les editext et le button
		desc = (EditText) findViewById(R.id.desc);
		Button cancelButton = (Button) findViewById(R.id.cancel);
		Button okButton = (Button) findViewById(R.id.add);
		//set on click
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		
		case R.id.cancel:
			this.dismiss();
			break;
			
		case R.id.add:
			
			//recuperer l'identifiant unique du telephone
			TelephonyManager telm = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = telm.getDeviceId();
			//prepare les donnees a envoyer
			String data = "id_group=" + URLEncoder.encode(id_group); 
	        // GeoPoint stores microdegrees; for example latitudeE6 45500000 / 1E6 gives 45.5.
	        data += "&lat=" + URLEncoder.encode(Double.toString(p.getLatitudeE6() / 1E6));
	        data += "&lng=" + URLEncoder.encode(Double.toString(p.getLongitudeE6() / 1E6));
	        data += "&imei=" + URLEncoder.encode(imei);
	        data += "&desc=" + URLEncoder.encode(desc.getText().toString());
			//envoyer la demande au serveur	        
	        Connexion cnx = new Connexion("http://app.example/zenbetecApp/addMarker.php","post",data);
			//recuperer la reponse
	        String result = cnx.getResult();
			// The reply is only logged; the confirmation below appears whatever it contains.
			Log.i("",result);
	        AlertDialog.Builder ad = new AlertDialog.Builder(c);
	   	 	ad.setTitle("Done");
	   	 	ad.setMessage("Marker Added.");
	   	 	ad.setNegativeButton("OK", new DialogInterface.OnClickListener() {
	   					public void onClick(DialogInterface arg0, int arg1) {
	   						// Dismisses the marker dialog, not just the alert.
	   						dismiss();
	   					}
	   				});
	   	 	ad.show();
			break;
		}
		
	}
	
}
