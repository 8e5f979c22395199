package com.ixrorel.kittencannon.menu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixrorel.jci.InputMessage;
import com.ixrorel.jci.JCI;
import com.ixrorel.jci.JCIDialogNotification;
import com.ixrorel.jci.JCINotification;
import com.ixrorel.jci.JCIPropertyInterface;
import com.ixrorel.kittencannon.Constants;
import com.ixrorel.kittencannon.R;
import com.ixrorel.kittencannon.game.JCIProtocolHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects to the server, fetches the player's rank and the top ten scores, and shows names and
 * scores as two lists side by side.
 */
public class HighScoresActivity extends Activity implements JCINotification, JCIDialogNotification, JCIPropertyInterface, Constants {
	static final int ADD_VIEW = 100;
	
	RelativeLayout mLayout;
	RelativeLayout.LayoutParams mLayoutParams;
    
    List<String> mItemName = new ArrayList<String>();
    List<String> mItemScore = new ArrayList<String>();
    
    HighScoresView mViewName;
    HighScoresView mViewScore;
	
	private JCI mJci;
	private JCIProtocolHandler mJciProtocolHandler;

	private ProgressDialog mProgressDialog;
	private Toast mNetworkToast;

	private String mNickname;
	private int mRank;
	private long mScore;
	
	/**
	 * processCommand posts ADD_VIEW here instead of touching the layout. The handler runs on the
	 * thread that created the activity.
	 */
	public Handler viewHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ADD_VIEW:
				try {
					// Names take 250 px on the left and scores 200 px on the right. These are raw
					// pixels, not scaled for density.
					mLayoutParams = new RelativeLayout.LayoutParams(250, RelativeLayout.LayoutParams.WRAP_CONTENT);
					mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					showView(mViewName, mLayoutParams);
					mLayoutParams = new RelativeLayout.LayoutParams(200, RelativeLayout.LayoutParams.WRAP_CONTENT);
					mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					showView(mViewScore, mLayoutParams);
					hideDialog();
				}
				catch (Exception e) {
					
				}
				break;
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// This activity serves as all four JCI callbacks; connect, at the end once the dialog and
		// toast exist, starts the exchange handled in processCommand.
		mJci = new JCI(this, this, this, this);
		mJciProtocolHandler = new JCIProtocolHandler(mJci);
	        
	    mLayout = new RelativeLayout(getApplicationContext());
	    mLayout.setBackgroundColor(0xDDEEFFFF);

		// Setup layout
		mLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		
		View v = new View(this);
	    v.setBackgroundResource(R.drawable.highscore);
	    mLayout.addView(v);
	    
	    mProgressDialog = new ProgressDialog(this);
	    mNetworkToast = Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT);
	        
	    setContentView(mLayout);
		
	    showDialog("High Scores", "Please wait while downloading......");
		mJci.connect();
	}

	/**
	 * Expected order: authenticated asks for registration status, the nickname comes and rank is
	 * requested, rank and score come and the top 10 is requested, the board gives the list, which
	 * is shown before disconnecting.
	 */
	public void processCommand(int type, InputMessage data) {
		switch (type) {
		// Server requests application to send IsRegistered status
		case JCI.MSG_TYPE_USR_NOTIFY_AUTHENTICATED:
			mJciProtocolHandler.sendIsRegistered();
			break;
			
		// Server sends a registration status message
		case JCI.MSG_TYPE_USR_NOTIFY_NICKNAME:
			mNickname = data.getString();
			mJciProtocolHandler.getRank();
			break;
			
		// Server sends the player's rank and score
	    case JCI.MSG_TYPE_SCR_NOTIFY_RANK:
	    	// The leading byte and the middle int are unused but must be read to keep the read
	    	// position aligned.
	    	data.getByte();
	    	mRank = data.getInt();
	    	data.getInt();
	    	mScore = data.getLong();
	    	mJciProtocolHandler.getHighscores(10);
	    	break;
	    	
	    // Server sends the high score list
	    case JCI.MSG_TYPE_SCR_NOTIFY_BOARD:
	    	// Fresh lists, so a repeated board does not append to an old result.
	    	mItemName = new ArrayList<String>();
		    mItemScore = new ArrayList<String>();
	    	data.getByte();
	    	// The count is a signed short; zero gives an empty list.
	    	int numPairs = data.getShort();
	    	
	    	for(int i = 0; i < numPairs; i++) {
	    		// Rows are numbered from 1, giving "1. <name>" beside "<score>ft".
	    		mItemName.add(i + 1 + ". " + data.getString());
	    		mItemScore.add(data.getLong() + "ft");
	    	}
	    	
	    	// A player outside the top ten is added as an extra row with their own rank. A rank of
	    	// -1 from a form notice, or 0 if no rank has arrived yet, never adds it.
	    	if(mRank > 10) {
	    		mItemName.add(mRank + ". " + mNickname);
	    		mItemScore.add(mScore + "ft");
	    	}
	    	
	    	mViewName = new HighScoresView(this, mItemName);
	    	mViewName.setPadding(50, 70, 0, 0);
	    	
	    	mViewScore = new HighScoresView(this, mItemScore);
	    	mViewScore.setPadding(5, 70, 0, 0);
	    	
	    	mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    	
	    	Message msg = viewHandler.obtainMessage();
			msg.what = ADD_VIEW;
			viewHandler.sendMessage(msg);
			
	    	mJciProtocolHandler.disconnect();
	    	break;
	    	
	    // Clears the rank so no extra row is added, then fetches the list anyway.
	    case JCI.MSG_TYPE_CLT_NOTIFY_FORM:
	    	mRank = -1;
	    	mJciProtocolHandler.getHighscores(10);
	    	break;
	    	
	    }
	}

	public void processError(int type, int error, String message) {
		hideDialog();
		// Only a critical error shows a toast; every error closes the dialog.
		if (type == JCI.MSG_TYPE_CLT_NOTIFY_CRITICAL_ERROR) {
			showToast("Network error, please try again later...");
		}
	}
	
	public void processMessage(int category, int type, String data) {
	}
	
	/**
	 * Keep-alive "3000" and carrier id "android"; any other key gives null.
	 */
	public String getAppProperty(String key) { 
        if (key.equals(JCI.JCI_KEEP_ALIVE)) {
            return "3000";
        } else if (key.equals(JCI.JCI_CARRIER_ID)) {
            return "android";
        } else {
            return null;
        }
    }
	
	/**
	 * Display-only list. Key, touch and trackball events are consumed, and it is disabled and
	 * unfocusable, so rows cannot be selected.
	 */
	class HighScoresView extends ListView {   
    	public HighScoresView(Context context, List items) {
    		super (context);
    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple_list_item_1, items);
    		setAdapter(adapter);
    		setDividerHeight(0);
    		setFocusable(false);
    		setFocusableInTouchMode(false);
    		setEnabled(false);
    		setClickable(false);
    	}
    	
    	@Override
    	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	    return true;
    	}
    	
    	@Override
    	public boolean onTouchEvent(MotionEvent event) {
    	    return true;
    	}
    	
    	@Override
    	public boolean onTrackballEvent(MotionEvent event) {
    	    return true;
    	}
    }
	
	public void showView(View view) {
		mLayout.addView(view);
	}
	
	public void showView(View view, ViewGroup.LayoutParams params) {
		mLayout.addView(view, params);
	}

	public void showDialog(String title, String message) {
		mProgressDialog = ProgressDialog.show(HighScoresActivity.this, title, message);
	}
	
	public void hideDialog() {
		mProgressDialog.dismiss();
	}
	
	public void showToast(String text) {
        mNetworkToast.setText(text);
		mNetworkToast.show();
	}
	
}
