/*
 * Runs a loop that dials one number again and again, with its settings kept between launches.
 * Field values are saved to the default SharedPreferences under the view id, and the radio-button
 * flags under fixed keys, and both are restored in onCreate. callNumber registers a phone-state
 * listener and starts ACTION_CALL with request code 2; it may also start a timer that ends the
 * call. When that request returns, onActivityResult lowers the tries left and, if tries remain,
 * starts a wait countdown whose onFinish calls callNumber again. The flags callFromApp and
 * callFromOffHook let the listener react only to calls this activity placed.
 */
package com.vellatia.autocallredial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Method;

public class CallActivity extends ActionBarActivity {

	Intent callIntent;
	/**
	 * Set in onCreate from ProMode.isInPaidMode; when false, a banner AdView is built and added to
	 * the bottom layout.
	 */
	Boolean ProVersion = false;

	/**
	 * Set true on the wait timer's ticks and false on its finish; the call-now button reads it to
	 * skip the rest of the wait.
	 */
	boolean waitTimerIsRunning = false;

	/**
	 * The three flags mirror the radio-button pairs and are stored under "fixed", "endCall" and
	 * "seconds"; with no stored value they default to fixed tries, not ending the call, and
	 * minutes.
	 */
	boolean fixed = true;
	boolean endCall = false;
	boolean seconds = false;

	/**
	 * Built in callNumber only when endCall is set, and cancelled in onActivityResult so it cannot
	 * fire during the wait between tries.
	 */
	CountDownTimer callEndTimer;

	ActionBar ab=null;

	/**
	 * Seconds left in the current wait, read from the countdown field and lowered once per tick.
	 */
	int nCount = 0;
	/**
	 * callFromApp is set just before dialing; OFFHOOK turns it into callFromOffHook, and only then
	 * does IDLE reset audio and bring this activity back.
	 */
	boolean callFromApp = false;
	boolean callFromOffHook = false;

	// EditText
	EditText tries;
	EditText duration;
	EditText countdown;
	EditText phoneNumber;
	// TextView
	TextView triesLeftView;
	TextView countdownView;
	// Button
	Button triesM;
	Button triesP;
	Button durationM;
	Button durationP;
	Button countDownM;
	Button countDownP;
	Button redialCountDownViewM;
	Button redialCountDownViewP;
	// Switch
	Switch speaker;
	ToggleButton speakerT;
	// RadioButtons
	RadioButton triesInfinite;
	RadioButton triesFixed;
	RadioButton callEnd; 
	RadioButton callDontEnd;
	RadioButton callDurationSeconds;
	RadioButton callDurationMinute;

	/**
	 * Both are replaced on each callNumber; the old listener is unregistered first so only one
	 * gets state changes.
	 */
	StatePhoneReceiver myPhoneStateListener;
	TelephonyManager manager;

	/**
	 * Non-null while a wait between tries is pending; the stop button only acts in that case.
	 */
	CountDownTimer waitTimer;

	// Google analytics
	Tracker tracker;

	private AdView adView;
	/*********** Add your ADMOB Add unit ID  ****************/
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";    



	/**
	 * All views are found and their listeners attached before saved values are restored. Because
	 * of that order, each restored setText fires the watchers, which refresh the summary text,
	 * save the value back and copy tries into triesLeftView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call);

		// Hiding the icon from the action bar
		ab=getSupportActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setTitle("Auto Call Redial");

		tries = (EditText) findViewById(R.id.editTextTries);
		duration = (EditText) findViewById(R.id.editTextDuration);
		countdown = (EditText) findViewById(R.id.editTextRedialCountDown);

		triesLeftView = (TextView) findViewById(R.id.textViewTriesLeft);
		countdownView = (TextView) findViewById(R.id.textViewCountDownNumber);

		triesM = (Button) findViewById(R.id.buttonTriesM);
		triesP = (Button) findViewById(R.id.ButtonTriesP);
		durationM = (Button) findViewById(R.id.buttonDurationM);
		durationP = (Button) findViewById(R.id.buttonDurationP);
		countDownM = (Button) findViewById(R.id.buttonRedialCountM);
		countDownP = (Button) findViewById(R.id.buttonRedialCountP);
		redialCountDownViewM = (Button) findViewById(R.id.buttonRedialCountViewM);
		redialCountDownViewP = (Button) findViewById(R.id.buttonRedialCountViewP);

		phoneNumber = (EditText) findViewById(R.id.editTextNumber);
		speakerT = (ToggleButton) findViewById(R.id.toggleButtonSpeaker);

		triesInfinite = (RadioButton) findViewById(R.id.radioButtonInfinite);
		triesFixed = (RadioButton) findViewById(R.id.radioButtonFixed);
		callEnd = (RadioButton) findViewById(R.id.radioButtonEndCall);
		callDontEnd = (RadioButton) findViewById(R.id.radioButtonDontEnd);
		callDurationSeconds = (RadioButton) findViewById(R.id.radioButtonSeconds);
		callDurationMinute = (RadioButton) findViewById(R.id.radioButtonMinutes);

		// Every radio button gets the same listener, so a click on any of them recomputes all
		// three flags.
		radioButtonHandle(triesInfinite);
		radioButtonHandle(triesFixed);
		radioButtonHandle(callEnd);
		radioButtonHandle(callDontEnd);
		radioButtonHandle(callDurationSeconds);
		radioButtonHandle(callDurationMinute);
		// set radioButtons
		setRadioButtons(); // This adjusts the UI

		// up and down values for EditTexts
		setUpDownNumeric(tries, triesM, triesP);
		setUpDownNumeric(duration, durationM, durationP);
		setUpDownNumeric(countdown, countDownM, countDownP);
		setUpDownNumericView(triesLeftView, redialCountDownViewM, redialCountDownViewP);

		// A second watcher on tries, next to the one from setUpDownNumeric; editing the tries
		// count resets the tries left for the current run.
		tries.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				triesLeftView.setText(s.toString());  
			}
		});

		// store text from edittext when user entered by hand
		phoneNumber.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start,  int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Saved on every keystroke under the view id as a string, the same key
				// setTextFromPref reads.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString(String.valueOf(phoneNumber.getId()), phoneNumber.getText().toString());
				edit.commit();
			}
		});
		/*
		 *	Pick a contact button
		 */
		ImageButton buttonOpenContacts = (ImageButton) findViewById(R.id.buttonOpenContacts);
		buttonOpenContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_PICK);
				i.setType(CommonDataKinds.Phone.CONTENT_TYPE);
				// Request code 1 sends the picked contact to the first branch of onActivityResult.
				startActivityForResult(i, 1);
			}
		});
		/*
		 *	Call now button
		 */
		ImageButton buttonCallStart = (ImageButton) findViewById(R.id.buttonCallStart);
		buttonCallStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// During a wait this dials at once and keeps the current tries left; otherwise it
				// starts a fresh run with tries left reset from the tries field.
				if( waitTimerIsRunning && waitTimer != null ){
					waitTimer.cancel();
					waitTimer = null;
					analyticsSendHit("Auto Call", "Calling", "force recall, tired waiting");
					callNumber();
				}else{
					triesLeftView.setText(tries.getText().toString());
					analyticsSendHit("Auto Call", "Calling", tries.getText().toString() + " tries");
					callNumber();
				}
			}
		});

		/*
		 *	Stop redialing button
		 */
		ImageButton buttonCallEnd = (ImageButton) findViewById(R.id.buttonCallEnd);
		buttonCallEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a pending wait is cancelled; a call already in progress is not touched
				// here.
				if( waitTimer != null ){
					waitTimer.cancel();
					waitTimer = null;
					setGroupCalling(true);
				}
			}
		});

		// The number restore goes last so that its empty default is applied after the numeric
		// fields are set.
		setTextFromPref(tries);
		setTextFromPref(duration);
		setTextFromPref(countdown);
		setTextFromPref(phoneNumber);

		// The calling group stays hidden until a wait between tries begins.
		setGroupCalling(true);
		
		ProVersion = ProMode.isInPaidMode(this);

		if(!ProVersion){
			adView = new AdView(this);
		    adView.setAdSize(AdSize.BANNER);
		    adView.setAdUnitId(AD_UNIT_ID);       
		    LinearLayout layout = (LinearLayout) findViewById(R.id.relativeBottomAds);
		    layout.addView(adView);
		    AdRequest adRequest = new AdRequest.Builder().build();
		    adView.loadAd(adRequest);
		}
		 
		AppRater.app_launched(this);

		// Setup google analytics tracking and set screen name
        tracker = ((GlobalClass) getApplication()).getTracker(GlobalClass.TrackerName.APP_TRACKER);
        tracker.setScreenName("Main Call Activity");
        tracker.send(new HitBuilders.AppViewBuilder().build()); 

	}

	/**
	 * Exceptions from the tracker are caught and dropped, so an analytics failure never stops the
	 * dialing.
	 */
	private void analyticsSendHit(String categoryString, String actionString, String labelString)
	{
		try{tracker.send(new HitBuilders.EventBuilder()
		    .setCategory( categoryString)
		    .setAction( actionString)
		    .setLabel( labelString)
		    .build());} 
		catch( Exception e){ /* nothing atm */ }
	}

	// sets the radiobuttons to the previous state
	private void setRadioButtons(){

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		fixed = prefs.getBoolean("fixed", true);
		endCall = prefs.getBoolean("endCall", false);
		seconds = prefs.getBoolean("seconds", false);

		triesFixed.setChecked(fixed);
		triesInfinite.setChecked(!fixed);
		callEnd.setChecked(endCall);
		callDontEnd.setChecked(!endCall);
		callDurationSeconds.setChecked(seconds);
		callDurationMinute.setChecked(!seconds);

		// The tries group is hidden in infinite mode and the duration group when the call is not
		// ended.
		setGroupTries(!fixed);
		setGroupDuration(!endCall);
	}

	// used to set visibility of certain parts 
	public void setGroupTries(boolean hide){
		// Groups are hidden by zeroing a layout size rather than by visibility; showing sets
		// WRAP_CONTENT height and MATCH_PARENT width, replacing whatever sizes the layout
		// declared.
		RelativeLayout rv = (RelativeLayout)findViewById(R.id.ViewGroupTries);
		RelativeLayout rv2 = (RelativeLayout)findViewById(R.id.relativeBottom22);
		if (hide){
			android.view.ViewGroup.LayoutParams parms = rv.getLayoutParams();
			parms.height = 0;
			rv.setLayoutParams(parms);

			android.view.ViewGroup.LayoutParams parms2 = rv2.getLayoutParams();
			parms2.width = 0;
			rv2.setLayoutParams(parms2);
		}else{
			android.view.ViewGroup.LayoutParams parms = rv.getLayoutParams();
			parms.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			rv.setLayoutParams(parms);

			android.view.ViewGroup.LayoutParams parms2 = rv2.getLayoutParams();
			parms2.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			rv2.setLayoutParams(parms2);
		}
	}
	// used to set visibility of certain parts 
	public void setGroupDuration(boolean hide){
		RelativeLayout rv = (RelativeLayout)findViewById(R.id.ViewGroupEndCall);
		if (hide){
			android.view.ViewGroup.LayoutParams parms = rv.getLayoutParams();
			parms.height = 0;
			rv.setLayoutParams(parms);
		}else{
			android.view.ViewGroup.LayoutParams parms = rv.getLayoutParams();
			parms.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			rv.setLayoutParams(parms);
		}
	}
	// used to set visibility of certain parts 
	public void setGroupCalling(boolean hide){
		// Holds the controls shown while a redial wait is pending; hiding sets its height to 0.
		LinearLayout ll = (LinearLayout)findViewById(R.id.linearBottom1);
		if (hide){
			android.view.ViewGroup.LayoutParams parms = ll.getLayoutParams();
			parms.height = 0;
			ll.setLayoutParams(parms);
		}else{
			android.view.ViewGroup.LayoutParams parms = ll.getLayoutParams();
			parms.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			ll.setLayoutParams(parms);
		}
	}

	private void radioButtonHandle(RadioButton radioButton){
		// The flags are read from the checked state of all six buttons, then the groups, the
		// summary text and the stored booleans are updated in turn.
		radioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Perform action on clicks, depending on whether it's now checked
				if(triesFixed.isChecked()){
					fixed = true;
				}else{
					fixed = false;
				}
				if(callEnd.isChecked()){
					endCall = true;
				}else{
					endCall = false;
				}
				if(callDurationSeconds.isChecked()){
					seconds = true;
				}else{
					seconds = false;
				}
				setGroupTries(!fixed);
				setGroupDuration(!endCall);
				updateUI();
				
				// store radiobutton values
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("fixed", fixed);
				edit.putBoolean("endCall", endCall);
				edit.putBoolean("seconds", seconds);
				edit.commit();

			}
		});
	}

	/**
	 * Builds the summary lines from the current field text and flags; with tries 5, fixed and
	 * endCall in seconds with duration 30, it shows "Auto redialing 5 times" and "Call will end
	 * after 30 seconds".
	 */
	public void updateUI(){
		// number of tries
		if(fixed){
			((TextView) findViewById(R.id.textViewNumberTries)).
			setText("Auto redialing " + tries.getText().toString() + " times");
		}else{
			((TextView) findViewById(R.id.textViewNumberTries)).
			setText("Auto redial infinitley");			
		}
		// end call:
		if(endCall){
			String s = "Call will end after " + duration.getText().toString() + " ";
			if(seconds){
				s += "seconds";
			}else{
				s += "minutes";
			}
			((TextView) findViewById(R.id.textViewEndCall)).
			setText(s);	
		}else{
			((TextView) findViewById(R.id.textViewEndCall)).
			setText("Call will not end");	

		}
		// call countdown
		((TextView) findViewById(R.id.textViewRedialAfter)).
		setText("Redial after " + countdown.getText().toString() + " seconds");	
	}

	/**
	 * An empty field counts as 0 and minus stops at 0, so "0" stays "0" while "4" with plus gives
	 * "5". The new text fires the watcher below, which saves it.
	 */
	private void setUpDownNumeric(final EditText editText, Button minus, Button plus){
		minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int n=0;
				if( !editText.getText().toString().trim().equals("")){
					n = Integer.parseInt(editText.getText().toString());
				}
				if(n>0)
					n--;
				editText.setText(String.valueOf(n));
			}
		});
		plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int n=0;
				if( !editText.getText().toString().trim().equals("")){
					n = Integer.parseInt(editText.getText().toString());
				}
				n++;
				editText.setText(String.valueOf(n));
			}
		});

		// Saves under the view id string, the key setTextFromPref reads back.
		editText.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// update UI
				updateUI();

				// store text in shared preferences
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString(String.valueOf(editText.getId()), s.toString());
				edit.commit();
			}
		});
	}

	// used to set text from previous
	private void setTextFromPref(EditText editTextObject){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// A missing key yields "0". For countdown, "0" becomes "3", so a first run waits 3 seconds
		// and a stored 0 also comes back as 3. For the phone number, "0" becomes empty.
		editTextObject.setText(prefs.getString(String.valueOf(editTextObject.getId()), "0"));

		if( editTextObject.getId() == countdown.getId() ){
			if( editTextObject.getText().toString().equals("0")){
				editTextObject.setText("3");
			}
		}
		
		if( editTextObject.getId() == phoneNumber.getId() ){
			if( editTextObject.getText().toString().equals("0")){
				editTextObject.setText("");
			}
		}

	}

	/**
	 * Same plus and minus rules as setUpDownNumeric, but for the tries-left label of the current
	 * run, with nothing stored.
	 */
	private void setUpDownNumericView(final TextView textView, Button minus, Button plus){
		minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int n=0;
				if( !textView.getText().toString().trim().equals("")){
					n = Integer.parseInt(textView.getText().toString());
				}
				if(n>0)
					n--;
				textView.setText(String.valueOf(n));
			}
		});
		plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int n=0;
				if( !textView.getText().toString().trim().equals("")){
					n = Integer.parseInt(textView.getText().toString());
				}
				n++;
				textView.setText(String.valueOf(n));
			}
		});
	}

	// Method that calls the number, sets the phone listener to catch the offhook
	public void callNumber(){

		// Call 
		if( phoneNumber.getText().toString().trim().equals("") ){

			Toast.makeText(getApplicationContext(), "Please input a number to call", Toast.LENGTH_SHORT).show();

		}else{
			// Listens for call state changes, to catch the offhook and the end of the call
			if( manager != null ){
				// The previous listener is dropped before a new one is made, so repeated dials do
				// not stack listeners.
				manager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
			myPhoneStateListener = new StatePhoneReceiver(this);
			manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);  
			manager.listen(myPhoneStateListener ,PhoneStateListener.LISTEN_CALL_STATE);

			// Call:
			callFromApp = true;
			callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + phoneNumber.getText() ));
			// Request code 2 makes the return from the call run the countdown and redial branch of
			// onActivityResult.
			startActivityForResult(callIntent, 2);
		}
		// setup call stop
		// ending the call
		if( endCall && !phoneNumber.getText().toString().trim().equals("") ){
			int n=0;
			if( !duration.getText().toString().trim().equals("")){
				n = Integer.parseInt(duration.getText().toString());
			}
			if( !seconds ){ // minutes -> convert to seconds
				n = n * 60;
			}
			// The timer length is in milliseconds. For example, a duration of 2 in minutes mode
			// gives n = 120 and 120000 ms. An empty duration counts as 0 and ends the call at once.
			callEndTimer = new CountDownTimer(n*1000, 1000) {
				public void onTick(long millisUntilFinished) {
				}
				public void onFinish() 
				{
					// end call
					TelephonyManager tm = (TelephonyManager) getApplicationContext().
                    getSystemService(Context.TELEPHONY_SERVICE);
					try 
                	{ 
						// The activity started with request code 2 is finished first. Then
						// reflection looks up getITelephony on the manager's runtime class,
						// invokes it, and calls endCall on the object returned; any failure is
						// printed and the call goes on.
						stopfinishActivity(2);
						
						Class c = Class.forName(tm.getClass().getName());
                    	Method m1 = c.getDeclaredMethod("getITelephony");
                    	m1.setAccessible(true);
                    	Object telephonyService = m1.invoke(tm); // Get the internal ITelephony object
                    	c = Class.forName(telephonyService.getClass().getName()); // Get its class
                    	m1 = c.getDeclaredMethod("endCall"); // Get the "endCall()" method
                    	m1.setAccessible(true); // Make it accessible
                    	m1.invoke(telephonyService); // invoke endCall()
                	} catch (Exception e) 
                	{ // Many things can go wrong with reflection calls
						e.printStackTrace();
                	}   					
				}
			};
			callEndTimer.start();
		}
	}
	
	public void stopfinishActivity(int i){
		// Finishes the activity this one started with request code i.
		finishActivity(i);
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Code 1 is the contact picker; code 2 is a finished call.
		if(reqCode ==1){
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					Cursor c = null;
					try {
						// Only the first row's number column is used; the cursor is closed in
						// finally even if reading fails.
						c = getContentResolver().query(uri, new String[]{ 
								Phone.NUMBER,
								Phone.TYPE,	}, null, null, null);
						if (c != null && c.moveToFirst()) {
							String number = c.getString(0);
							phoneNumber.setText(number);
						}
					} finally {
						if (c != null) {
							c.close();
						}
					}
				}
			}
		}else{
			// when calling ends, activate the waittimer and recall
			if(reqCode == 2 ){

				// initiate countdown
				nCount = 0;
				// An empty countdown field gives a wait of 0, so the timer below finishes at once.
				if( !countdown.getText().toString().trim().equals("")){
					nCount = Integer.parseInt(countdown.getText().toString());
				}
				countdownView.setText(String.valueOf(nCount));

				// triescount
				int triesLeft = 0;
				if( !triesLeftView.getText().toString().trim().equals("")){
					triesLeft = Integer.parseInt(triesLeftView.getText().toString());
				}
				// Tries drop only in fixed mode. With tries 3, the results leave 2, then 1, then
				// 0, so three calls are placed before stopping.
				if( fixed ){
					triesLeft = triesLeft - 1;
				}
				triesLeftView.setText(String.valueOf(triesLeft));

				// cancel end call timer, it has already ended here
				if( callEndTimer != null){
					callEndTimer.cancel();
					callEndTimer = null;
				}

				// check if there are calls left:
				if((triesLeft > 0 && fixed) || !fixed ){

					// setup wait timer here
					setGroupCalling(false);
					// Each tick lowers nCount and only positive values are shown. onFinish calls
					// callNumber again, which closes the loop until tries run out or the user
					// stops it.
					waitTimer = new CountDownTimer(nCount*1000, 1000) {
						public void onTick(long millisUntilFinished) {
							waitTimerIsRunning = true;
							nCount--;
							if(nCount>0)
								countdownView.setText("Redialing " + String.valueOf(nCount) + "...");
						}
						public void onFinish() 
						{
							waitTimerIsRunning = false;
							countdownView.setText("Calling..");

							analyticsSendHit("Auto Call", "Recalling", "");
							callNumber();
						}
					};
					waitTimer.start();
				}else{
					setGroupCalling(true);
				}
			}
		}
	}

	/**
	 * An inner class, so it reads and clears the activity's flags and manager directly.
	 */
	public class StatePhoneReceiver extends PhoneStateListener{
		Context context;

		//Constructor
		public StatePhoneReceiver(Context c){
			context = c;
		}
		@Override
		public void onCallStateChanged(int state, String incomingNumber){
			super.onCallStateChanged(state, incomingNumber);

			switch(state){
			case TelephonyManager.CALL_STATE_IDLE:
				// when call has ended
				if( callFromOffHook ){
					callFromOffHook = false;

					// reset audiosettings
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					audioManager.setMode(AudioManager.MODE_NORMAL);

					// disable listener
					manager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);

					// Starting new activity
					Intent i = new Intent(CallActivity.this, CallActivity.class);
					// NEW_TASK is needed because the start comes from the application context
					// rather than an activity.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setAction(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_LAUNCHER);
					getApplicationContext().startActivity(i);

				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if( callFromApp ){
					callFromApp = false;
					callFromOffHook = true;

					// The pause is taken on the listener's thread before the audio mode is
					// switched to in-call with the speaker on.
					if(speakerT.isChecked()){
						// set speaker on
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {}
						// Set speakerphone on
						AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						audioManager.setMode(AudioManager.MODE_IN_CALL);                        
						audioManager.setSpeakerphoneOn(true);
					}
				}
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The ad view is paused and resumed with the activity only when it was created, which
		// happens in free mode.
		if (adView != null) {
		      adView.resume();
		    }
	}

	@Override
	public void onPause() {
	    if (adView != null) {
	      adView.pause();
	    }
	    super.onPause();
	 }
	
	@Override
	public void onDestroy() {
	    if (adView != null) {
	      adView.destroy();
	    }
	    if (manager != null) {
	      // Unregisters the listener so no call-state callbacks reach a destroyed activity.
	      manager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	    }
	    super.onDestroy();
	  }
}
