package com.ixrorel.kittencannon.menu;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixrorel.jci.InputMessage;
import com.ixrorel.jci.JCI;
import com.ixrorel.jci.JCIDialogNotification;
import com.ixrorel.jci.JCINotification;
import com.ixrorel.jci.JCIPropertyInterface;
import com.ixrorel.jci.OutputMessage;
import com.ixrorel.kittencannon.Constants;
import com.ixrorel.kittencannon.R;

/**
 * This class registers the player's nickname with the server
 */
public class JCIActivity extends Activity implements Constants, JCINotification, JCIDialogNotification, JCIPropertyInterface {	
	
	private JCI mJci;
	
	private EditText mEditTextNickname;
	private Button  mButtonSubmit;
	private Toast mNetworkToast;
	
	/**
	 * An empty nickname is refused with a toast. Otherwise the text is sent as typed with no
	 * trimming, so spaces alone pass.
	 */
	private final View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	if (v.getId() == R.id.buttonSubmit) {
        		String nick = mEditTextNickname.getText().toString();
        		if (nick.length() > 0) {
        			sendNickname(nick);
        		} else {
        			showToast("Invalid nickname");
        		}
        	}
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mNetworkToast = Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT);
			
		setContentView(R.layout.registration);
		setupView();
	}

	@Override
	public void onStart() {
		super.onStart();
	
		// A new JCI is created and connected on every onStart, so returning to this screen opens a
		// fresh connection; onStop closes the one before.
		mJci = new JCI(this, this, this, this);
		mJci.connect();
	}

	@Override
	public void onStop() {
		super.onStop();
		mJci.disconnect();
	}
	
	public void setupView() {
		mButtonSubmit = (Button)findViewById(R.id.buttonSubmit);
		mButtonSubmit.setOnClickListener(mClickListener);
		mEditTextNickname = (EditText)findViewById(R.id.edittextNickname);
	}
	
	public void showToast(String text) {
        mNetworkToast.setText(text);
		mNetworkToast.show();
	}
	
	// Here we process commands, that app might receive from the server
    public void processCommand(int type, InputMessage data) {
        switch (type) {

            // Server requests application to send IsRegistered status
            case JCI.MSG_TYPE_USR_NOTIFY_AUTHENTICATED:
                sendIsRegistered();
                break;

            // Server sends a registration status message
            case JCI.MSG_TYPE_USR_NOTIFY_NICKNAME:
                // The registered nickname is returned under "nick", with the message type as
                // result code, and the screen closes after disconnecting.
                mJci.disconnect();
                Intent result = new Intent();
                result.putExtra("nick", data.getString());
                setResult(JCI.MSG_TYPE_USR_NOTIFY_NICKNAME, result);
                finish();
        }
    }
    
    // Here we process errors, that might occur during the use of application
    public void processError(int type, int error, String message) {
        // Critical errors are not shown here; any other error shows the message text it came
        // with.
        if (type != JCI.MSG_TYPE_CLT_NOTIFY_CRITICAL_ERROR) {
            showToast(message);
        }
    }
    
    public void processMessage(int category, int type, String data) {
    }
	
    // Sets the JCI properties
    public String getAppProperty(String key) {
        if (key.equals(JCI.JCI_KEEP_ALIVE)) {
            return "3000";
        } else if (key.equals(JCI.JCI_CARRIER_ID)) {
            return "android";
        } else {
            return null;
        }
    }

	public void sendIsRegistered() {
		mJci.getMessage(JCI.MSG_GROUP_USER_MANAGER, JCI.MSG_TYPE_USR_IS_REGISTERED);
		mJci.sendMessage();
	}
	
	public void sendNickname(String nick) {
		// Reconnects when canConnect allows it, then sends the nickname.
		if (mJci.canConnect()) {
            mJci.connect();
        }
        OutputMessage out = mJci.getMessage(JCI.MSG_GROUP_USER_MANAGER, JCI.MSG_TYPE_USR_SET_NICKNAME);
        out.putString(nick);
        mJci.sendMessage();
	}
}
