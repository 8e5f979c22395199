/*
 * Builds score-service requests on one shared JCI instance and sends them. connect and disconnect
 * each run on a new thread so the caller is not blocked, and replies arrive through the
 * notification handlers the JCI was created with. Each request takes a message from getMessage,
 * writes its fields and then calls sendMessage.
 */
package com.ixrorel.kittencannon.game;

import com.ixrorel.jci.JCI;
import com.ixrorel.jci.OutputMessage;
import com.ixrorel.kittencannon.Constants;

/**
 * All protocol methods are in here.
 */
public class JCIProtocolHandler implements Constants {

	static final int JCI_ERROR_SET_NICKNAME_FIRST = JCI.ERR_SET_NICKNAME_FIRST;
	static final int JCI_REGISTRATION_SCREEN = 10;
	static final int JCI_ERROR_CONNECTION_LOST = 1;
	// Data field type
	static final byte DATA_FIELD_HISCORE = 0x01;
	private JCI mJci;

	public JCIProtocolHandler(JCI jci) {
		// Get a reference to the jci abstractor class, where all protocol
		// commands happen
		mJci = jci;
	}

	// Controlled connect in thread
	public void connect() {
		final Thread connecting = new Thread() {
			@Override
			public void run() {
				mJci.connect();
			}
		};
		connecting.start();
	}

	public void disconnect() {
		final Thread disconnecting = new Thread() {
			@Override
			public void run() {
				mJci.disconnect();
			}
		};
		disconnecting.start();
	}

	public void sendIsRegistered() {
		mJci.getMessage(JCI.MSG_GROUP_USER_MANAGER, JCI.MSG_TYPE_USR_IS_REGISTERED);
		mJci.sendMessage();
	}

	/**
	 * Writes the field byte and then the score as a long.
	 */
	public void sendScore(long score) {
		OutputMessage m = mJci.getMessage(JCI.MSG_GROUP_SCORE_MANAGER, JCI.MSG_TYPE_SCR_SET_SCORE);
		m.putByte(DATA_FIELD_HISCORE);
		m.putLong(score);
		mJci.sendMessage();
	}

	public void getScore() {
		OutputMessage m = mJci.getMessage(JCI.MSG_GROUP_SCORE_MANAGER, JCI.MSG_TYPE_SCR_GET_SCORE);
		m.putByte(DATA_FIELD_HISCORE);
		mJci.sendMessage();
	}

	public void getRank() {
		OutputMessage m = mJci.getMessage(JCI.MSG_GROUP_SCORE_MANAGER, JCI.MSG_TYPE_SCR_GET_RANK);
		m.putByte(DATA_FIELD_HISCORE);
		mJci.sendMessage();
	}

	/**
	 * Writes the field byte, then amount as a short, then a zero byte.
	 */
	public void getHighscores(int amount) {
		OutputMessage m = mJci.getMessage(JCI.MSG_GROUP_SCORE_MANAGER, JCI.MSG_TYPE_SCR_GET_HIGHSCORES);
		m.putByte(DATA_FIELD_HISCORE);
		m.putShort(amount);
		m.putByte(0x00);
		mJci.sendMessage();
	}
}
