/*
 * Lists a group's vote options and lets the device's user cast one vote. onCreate reads id_group
 * from the intent, asks the server whether this device id has already voted in the group, then
 * fetches the options into votes and binds them to the list. Tapping an option either refuses with
 * a dialog or sends the vote and reloads. onResume and refresh both clear votes and rerun
 * onCreate, so the vote check and the list are fetched again each time.
 */
package com.zenbetec.tiburonfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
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

public class Vote extends Activity {
	
	ListView voteList;
	String id_group;
	String imei;
	/**
	 * Refreshed by already_voted on every reload and read when a list item is tapped.
	 */
	Boolean alreadyVoted = false;	
	
    /**
     * afficher_votes appends to this list, which is also the adapter's data, so it must be cleared
     * before each reload or rows would repeat.
     */
    private ArrayList<HashMap<String, String>> votes = new ArrayList<HashMap<String, String>>();
    
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.votes);
		
		Bundle bundle = getIntent().getExtras();
		id_group = bundle.getString("id_group");
		
		TelephonyManager telm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);			
		imei = telm.getDeviceId();
		
		already_voted();		
		afficher_votes();
	}
	
	public void already_voted()
	{
		Connexion cnx = new Connexion("http://api.example/zenbetecApp/checkVotes.php?imei="+imei+"&id_group="+id_group,"get",null);
		String result = cnx.getResult();			
		// Any reply other than exactly "true" or "false" leaves alreadyVoted at its previous
		// value.
		if (result.equals("true")) {
			alreadyVoted = true;			
		}
		else if (result.equals("false")) {
			alreadyVoted = false;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		votes.clear();
		// Passes null, but onCreate reads its extras from getIntent(), so id_group is still found.
		onCreate(null);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		if(keyCode == KeyEvent.KEYCODE_BACK){
			moveTaskToBack(true);
		}
		return false;
	}
	
	private void afficher_votes() {
		Connexion cnx = new Connexion("http://api.example/zenbetecApp/getVotes.php?id_group="+id_group,"get",null);
		String result = cnx.getResult();
		try {
			JSONArray jArray = new JSONArray(result);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject json_data = jArray.getJSONObject(i);
				
				HashMap<String, String> vote = new HashMap<String, String>();
				vote.put("id", json_data.getString("id_vote"));
				vote.put("text", json_data.getString("vote_text"));
				// A count of "5" is shown as "5 votes".
				vote.put("nb", json_data.getString("nb")+" votes");				
				votes.add(vote);				
			}
		} catch (JSONException e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
		}
		    
		voteList = (ListView)findViewById(android.R.id.list);
		// Only "text" and "nb" are shown; "id" stays in the map so that a tap can find the vote to
		// send.
		SimpleAdapter mSchedule = new SimpleAdapter(this, votes, R.layout.vote,
				new String[] { "text", "nb"},
				new int[] { R.id.text, R.id.nb, });
		voteList.setAdapter(mSchedule);
	      
		voteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) { 
				
				if (alreadyVoted) {
					
					AlertDialog.Builder ad = new AlertDialog.Builder(v.getContext());					
					ad.setTitle("Error");
					ad.setMessage("Already Voted.");
					ad.setNegativeButton("OK", null);
					ad.show();
				}				
				else {
					// position indexes votes in the same order the adapter shows it, so tapping
					// the third row sends the third entry's id_vote.
					new Connexion("http://api.example/zenbetecApp/vote.php?id_vote="+votes.get(position).get("id")+"&imei="+imei,"get",null);
					AlertDialog.Builder ad = new AlertDialog.Builder(v.getContext());					
					ad.setTitle("Done");
					ad.setMessage("Vote Added.");
					ad.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							refresh();
						}
					});
					ad.show();
				}								
	        }
	      });
	  }	
		
		private void refresh()
		{		
			votes.clear();
			onCreate(null);			
		}
	}
