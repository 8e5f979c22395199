/*
 * Runs the game. A SurfaceThread started in surfaceCreated calls tick() and then onDraw() over and
 * over while holding the surface holder's lock. On the UI thread, dispatchTouchEvent aims and
 * fires the cannon, pauses the game and handles the game-over scoreboard. tick() moves the cat,
 * scrolls the floor and cannon by the cat's translation, and when the cat dies it records the
 * score and high score once before switching to GAME_OVER. Game state, world objects and the paint
 * are static, so every instance shares them and exit() clears them. Score submission goes through
 * JCI: connect() opens a session and processCommand() follows the server replies from
 * authentication through nickname to score.
 */
package com.ixrorel.kittencannon.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixrorel.jci.InputMessage;
import com.ixrorel.jci.JCI;
import com.ixrorel.jci.JCIDialogNotification;
import com.ixrorel.jci.JCINotification;
import com.ixrorel.jci.JCIPropertyInterface;
import com.ixrorel.kittencannon.Constants;
import com.ixrorel.kittencannon.R;
import com.ixrorel.kittencannon.menu.HighScoresActivity;
import com.ixrorel.kittencannon.menu.JCIActivity;

/**
 * Game surface: runs the game loop, draws the world, handles touch input and
 * the highscore connection.
 */
public class GameSurface extends SurfaceView implements Constants, SurfaceHolder.Callback, JCINotification,
		JCIDialogNotification, JCIPropertyInterface {
	/**
	 * Render loop whose frames hold the holder's monitor, the same one the touch handler takes for
	 * restarts, so a restart never runs in the middle of a tick or draw.
	 */
	public class SurfaceThread extends Thread {
		private final SurfaceHolder mSurfaceHolder;
		/**
		 * Volatile, so a setRunning(false) from the UI thread reaches the loop, which then leaves
		 * after finishing the frame in progress.
		 */
		private volatile boolean mRunning;

		public SurfaceThread(SurfaceHolder surfaceHolder) {
			mSurfaceHolder = surfaceHolder;
			mSurfaceHolder.setFormat(PixelFormat.RGB_565);
		}

		@Override
		public void run() {
			Canvas c;
			while (mRunning) {
				c = null;
				try {
					c = mSurfaceHolder.lockCanvas(null);
					synchronized (mSurfaceHolder) {
						try {
							// Tick and draw
							// canvas
							GameSurface.this.tick();
							GameSurface.this.onDraw(c);
						} catch (Exception e) {

						}
					}
				} finally {
					// do this in a finally so that if an exception
					// is thrown during the above, we don't leave
					// the Surface in an inconsistent state
					if (c != null) {
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}

		public void setRunning(boolean running) {
			mRunning = running;
		}
	}

	private static final int PAUSE_BUTTON_X = 5;
	private static final int PAUSE_BUTTON_Y = 280;
	private Sprite mPauseButtonOn;
	private Sprite mPauseButtonOff;
	private Sprite mPauseMenuBg;
	private Sprite mResumeButtonOn;
	private Sprite mResumeButtonOff;
	private Sprite mRestartButtonOn;
	private Sprite mRestartButtonOff;
	private Sprite mMenuButtonOn;
	private Sprite mMenuButtonOff;
	// MAIN GAME STUFF //
	public static int mCanvasWidth = 0;
	public static int mCanvasHeight = 0;
	// Characters
	private static Cannon mCannon;
	private static Cat mCat;

	/**
	 * Set on an ACTION_DOWN over the cannon strip while aiming, and cleared on up, cancel, fire or
	 * restart.
	 */
	private static boolean mMovingCannon;// In case we start touch on the cannon
	public static SurfaceThread mHeartbeat;
	public static Scoreboard mScoreboard;
	// GAME STATES//
	private static final int GAME_WAITING = 0;
	private static final int GAME_START = 1;
	private static final int GAME_OVER = 2;
	private static final int GAME_LOADING = 3;
	private static int mGameState;

	private static GameActivity mActivity;

	// TIME STUFF //
	private static long mLastTickTime = 0;
	private static long mCurrentTickTime = 0;
	private static float mDelta;

	private static Floor mFloor;
	private static Paint mPaint;
	public static int mAnimalType = ANIMAL_KITTEN;
	/**
	 * The last value Cat.step returned; it is kept after death so the floor keeps receiving it,
	 * and it is divided by 44 to give the score.
	 */
	private static int mTranslateX;
	private boolean mPaused;
	/**
	 * True during init(); pauseGame ignores requests while it is set.
	 */
	private boolean mLoading;
	private long mHighScore = 0;

	// // JCI ////
	private JCI mJci;
	private JCIProtocolHandler mJciProtocolHandler;// The protocol
	private String mNickname;
	private int mScore;
	private final ConnectivityManager mConnectivityManager;
	private NetworkInfo mNetworkInfo;

	/**
	 * True from a submit tap until the score reply or an error clears it; while it is true the
	 * game-over scoreboard ignores touches, so only one submission runs at a time.
	 */
	public boolean mSubmittingScore = false;
	private SoundPlayer mSoundPlayer;

	/**
	 * The game stays in GAME_LOADING until init() runs, so before that tick, onDraw and touch
	 * handling all do nothing.
	 */
	public GameSurface(GameActivity gameActivity, Context context) {
		super(context);
		setKeepScreenOn(true);
		mGameState = GAME_LOADING;
		mConnectivityManager = (ConnectivityManager) gameActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		} catch (Exception e) {
			mNetworkInfo = null;
		}
		mActivity = gameActivity;
		mNickname = "";
		mScore = 0;
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		mPaint = new Paint();
	}

	/**
	 * The order matters: the sound player must exist before Floor and Cannon receive it, and
	 * restart() needs the cat, floor, cannon and scoreboard already built. connect() runs before
	 * restart() and, because the game is not over, ends by fetching the stored score rather than
	 * sending one.
	 */
	public void init() {
		mLoading = true;
		mSoundPlayer = new SoundPlayer();
		mSoundPlayer.loadSounds(getContext());
		mFloor = new Floor(getContext(), mSoundPlayer, mAnimalType);
		mCannon = new Cannon(getContext(), mSoundPlayer);
		mScoreboard = new Scoreboard(getContext());
		mCat = new Cat(getContext(), this, mAnimalType);
		initGfx(getContext());
		connect();
		restart();
		mLoading = false;
		mSubmittingScore = false;
	}

	/**
	 * Each On/Off pair shares one position, so visibility alone decides which image of a button
	 * shows.
	 */
	public void initGfx(Context ctx) {
		mPauseButtonOn = new Sprite(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pause_on),
				PAUSE_BUTTON_X, PAUSE_BUTTON_Y);
		mPauseButtonOn.setVisible(false);
		mPauseButtonOff = new Sprite(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pause_off),
				PAUSE_BUTTON_X, PAUSE_BUTTON_Y);
		mPauseButtonOff.setVisible(true);

		// Pause menu gfx
		mPauseMenuBg = new Sprite(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pause_bg), 110, 50);
		mResumeButtonOn = new Sprite(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.resume_on), 155, 175);
		mResumeButtonOff = new Sprite(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.resume_off), 155, 175);
		mRestartButtonOn = new Sprite(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.restart_on), 157, 125);
		mRestartButtonOff = new Sprite(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.restart_off), 157,
				125);
		mMenuButtonOn = new Sprite(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.exit_to_menu_on_paused),
				152, 75);
		mMenuButtonOff = new Sprite(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.exit_to_menu_off_paused),
				152, 75);
	}

	/**
	 * Advances the game by the time elapsed since the last tick (delta is in
	 * seconds).
	 */
	public void tick() {
		// Do nothing if flag is paused is true, don't run game ai
		if (!mPaused && mGameState != GAME_LOADING) {
			mCurrentTickTime = System.currentTimeMillis();
			// Elapsed milliseconds are turned into seconds, e.g. 50 ms gives 0.05.
			mDelta = (mCurrentTickTime - mLastTickTime) / 1000f;

			// Cap delta to build in frameskip.
			if (mDelta > 0.32) {
				mDelta = 0.32f;
			}
			// The cannon's power animation runs in every unpaused state, not only during flight.
			mCannon.powerAnimation(mDelta);

			if (mGameState == GAME_START) {
				/* step moves cat and returns how much we should translate the floor */
				mTranslateX = mCat.step(mDelta);
				mFloor.translate(mTranslateX);
				mCannon.translate(mTranslateX);
			} else {
				// Outside flight the floor still gets the last translation, which is 0 after
				// restart().
				mFloor.translate(mTranslateX);
			}

			/* if cat dies */
			if (mCat.isDead()) {
				// The score is taken only on the transition into GAME_OVER, e.g. mTranslateX 880
				// gives 880 / 44 = 20. A new best is stored through the activity and read back, so
				// the scoreboard shows the stored value.
				if (mGameState != GAME_OVER) {
					mScore = mTranslateX / 44;
					mScoreboard.setScore(mScore);
					if (mScore > mHighScore) {
						mActivity.setHighScore(mScore);
						mHighScore = mActivity.getHighScore();
						mScoreboard.setHighScore(mHighScore);
					}
				}
				mGameState = GAME_OVER;
				// The scoreboard keeps stepping on every tick while the game is over.
				mScoreboard.step(mDelta);
			}
			mLastTickTime = mCurrentTickTime;
		}
	}

	/**
	 * Called from init() and, with the holder locked, from the touch handler. It puts every object
	 * back to its start and ends in GAME_WAITING with pause cleared.
	 */
	public void restart() {
		mTranslateX = 0;
		mMovingCannon = false;
		mCat.init();
		mFloor.restart();
		mCannon.restart();
		mScoreboard.resetButtons();
		mHighScore = mActivity.getHighScore();
		mScoreboard.setHighScore(mHighScore);
		mScore = 0;
		mPaused = false;
		mGameState = GAME_WAITING;
		mSubmittingScore = false;
	}

	public void startGame() {
		Point cpos = mCannon.getPosition();
		// The cat launches from the cannon's current angle, power and position, which the touch
		// handler freezes with mCannon.stop() just before.
		mCat.initWithAngle(mCannon.getAngle(), mCannon.getPower(), cpos);
		Cat.mSpriteCat.setVisible(true);
		mScore = 0;
		mHighScore = mActivity.getHighScore();
		mScoreboard.setHighScore(mHighScore);
		mGameState = GAME_START;
	}

	public void pauseGame() {
		// Pausing is refused while loading or after game over. The menu opens with every Off image
		// showing; the On images appear only when a button is pressed.
		if (!mLoading && mGameState != GAME_OVER) {
			mPaused = true;
			mPauseButtonOn.setVisible(true);
			mPauseButtonOff.setVisible(false);
			mPauseMenuBg.setVisible(true);
			mResumeButtonOn.setVisible(false);
			mResumeButtonOff.setVisible(true);
			mRestartButtonOn.setVisible(false);
			mRestartButtonOff.setVisible(true);
			mMenuButtonOn.setVisible(false);
			mMenuButtonOff.setVisible(true);
		}
	}

	public void unpauseGame() {
		if (mGameState != GAME_OVER) {
			mPaused = false;
			mPauseButtonOn.setVisible(false);
			mPauseButtonOff.setVisible(true);

			mResumeButtonOn.setVisible(false);
			mResumeButtonOff.setVisible(false);
			mRestartButtonOn.setVisible(false);
			mRestartButtonOff.setVisible(false);
			mMenuButtonOn.setVisible(false);
			mMenuButtonOff.setVisible(false);
			// Restarting the tick clock here makes the first delta after resuming measure only the
			// time since the resume.
			mLastTickTime = System.currentTimeMillis();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While the game is not over, Back pauses and is consumed. At game over false is
			// returned so the key's default handling applies.
			if (mGameState != GAME_OVER) {
				pauseGame(); // Pause the game
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Handles every touch itself and always returns true, so child views never receive events.
		if (mGameState != GAME_LOADING) {
			final int action = event.getAction();
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			if (mPaused) {
				if (action == MotionEvent.ACTION_DOWN) {
					// Resume the game, either by touching the pause
					// button or the resume button
					if (x < 45 && y < 45 && mGameState != GAME_OVER) {
						unpauseGame();
					} else if (mResumeButtonOff.isTouched(x, y)) {
						mResumeButtonOn.setVisible(true);
						mResumeButtonOff.setVisible(false);
						unpauseGame();
					} else if (mRestartButtonOff.isTouched(x, y)) {
						mRestartButtonOn.setVisible(true);
						mRestartButtonOff.setVisible(false);
						// Under the render thread's lock, so that no tick runs halfway through the restart
						synchronized (getHolder()) {
							mGameState = GAME_WAITING;
							restart();
						}
					} else if (mMenuButtonOff.isTouched(x, y)) {
						mMenuButtonOn.setVisible(true);
						mMenuButtonOff.setVisible(false);
						mActivity.finish();
					}
				}
			} else {
				if (action == MotionEvent.ACTION_DOWN) {
					if (x < 45 && y < 45 && mGameState != GAME_OVER) {
						if (!mPaused)
							pauseGame();
					}
					// Check if we press on cannon
					else if (mGameState == GAME_WAITING) {
						// A touch left of the cannon sprite's width grabs the cannon for aiming.
						// Otherwise the fire button stops the cannon's animation and starts the
						// flight.
						if (x < mCannon.mSpritePieces.getWidth()) {
							mMovingCannon = true;
						} else if (mCannon.isFireButtonTouched(event)) {
							mMovingCannon = false;
							mCannon.stop();
							startGame();
						}
					}
				} else if (action == MotionEvent.ACTION_MOVE) {
					if (mMovingCannon) {
						mCannon.followTouchTo(event);
					}
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					mMovingCannon = false;
				}
				// Only reached while not paused; the scoreboard decides which option, if any, the
				// event hit.
				if (mGameState == GAME_OVER && !mSubmittingScore) {
					boolean connected;
					int option = mScoreboard.touchEvent(event);
					if (option == Scoreboard.OPTION_CONTINUE) {
						// Restart
						synchronized (getHolder()) {
							mGameState = GAME_WAITING;
							restart();
						}
					} else if (option == Scoreboard.OPTION_EXIT_GAME) {
						// Exit
						mActivity.finish();
					} else if (option == Scoreboard.OPTION_FACEBOOK) {
						// Facebook
						connected = isConnected();
						// Sharing needs a network. Without one the buttons are reset and a toast
						// is shown instead.
						if (connected) {
							mActivity.setDistance(mScore);
							mActivity.launchFacebook();
						} else {
							mScoreboard.resetButtons();
							mActivity.showToast();
						}
					} else if (option == Scoreboard.OPTION_SUBMIT_SCORE) {
						// Submit highscore
						mSubmittingScore = true;

						connected = isConnected();
						if (connected) {
							mActivity.showDialog("Please wait", "Submitting score...");
							connect();// Will automatically send score after
										// registering

						} else {

							mScoreboard.resetButtons();
							mActivity.showToast();
							mSubmittingScore = false;
						}

					} else if (option == Scoreboard.OPTION_TWITTER) {
						// Twitter
						connected = isConnected();
						if (connected) {
							mActivity.setDistance(mScore);
							mActivity.launchTwitter();
						} else {
							mScoreboard.resetButtons();
							mActivity.showToast();
						}
					}
				}
			}
		}
		// Blocks the UI thread for 40 ms after every touch event, which limits how often move
		// events are handled.
		try {
			Thread.sleep(40);
		} catch (Exception e) {
		}
		return true;
	}

	public boolean isConnected() {
		boolean connected = false;
		// With no active network this returns null, isAvailable then throws, the catch swallows
		// it, and the result stays false.
		mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		try {
			connected = mNetworkInfo.isAvailable();
		} catch (Exception e) {
		}
		return connected;
	}

	/**
	 * Collision queries from the cat go straight to the floor.
	 */
	public int checkCollisionAtPos(Rect rect, boolean movingDown) {
		return mFloor.checkCollisionAtPos(rect, movingDown);
	}

	/**
	 * Rendermethod - fetches the state of objects in the world and draws them
	 * all to screen
	 */
	@Override
	public void onDraw(Canvas canvas) {
		if (mGameState != GAME_LOADING) {
			canvas.save();

			// The opaque white fill clears the previous frame first, so the translucent tint on
			// top always blends with white.
			mPaint.setColor(0xffffffff);
			canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mPaint);
			mPaint.setColor(0xDDEEFFFF);
			canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, mPaint);
			// The scoreboard is drawn before the floor, cannon and cat, so they paint over it.
			if (mGameState == GAME_OVER) {
				mScoreboard.draw(canvas);
			}
			mFloor.draw(canvas);
			mCannon.draw(canvas);
			mCat.draw(canvas);
			canvas.restore();
			// Draw pause/menu button
			if (mGameState != GAME_OVER) {
				mPauseButtonOn.draw(canvas);
				mPauseButtonOff.draw(canvas);
			}
			// The pause menu is drawn last so it sits on top of everything.
			if (mPaused) {
				drawPauseMenu(canvas);
			}
		}
	}

	public void drawPauseMenu(Canvas canvas) {
		mPauseMenuBg.draw(canvas);
		mResumeButtonOn.draw(canvas);
		mResumeButtonOff.draw(canvas);
		mRestartButtonOn.draw(canvas);
		mRestartButtonOff.draw(canvas);
		mMenuButtonOn.draw(canvas);
		mMenuButtonOff.draw(canvas);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Kept in public statics so code outside this instance can read the canvas size.
		mCanvasWidth = width;
		mCanvasHeight = height;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A new thread is made for each created surface, because a Thread can be started only
		// once.
		mHeartbeat = new SurfaceThread(holder);
		mHeartbeat.setRunning(true);
		mHeartbeat.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		mHeartbeat.setRunning(false);
		// join is retried after interrupts, so this returns only once the loop has ended and will
		// not touch the destroyed surface.
		while (retry) {
			try {
				mHeartbeat.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Stops the loop without joining it and nulls the shared statics, so init() must run again
	 * before this surface is used.
	 */
	public void exit() {
		if (mJci != null) {
			mJci.disconnect();
		}
		mJci = null;
		mHeartbeat.setRunning(false);
		Floor.mSound.releaseSounds();
		mPaint = null;
		mCat = null;
		mCannon = null;
		mScoreboard = null;
		mFloor = null;
	}

	/****** HIGHSCORE/JCI RELATED STUFF *******/
	public void connect() {
		mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		boolean connected = false;
		try {
			connected = mNetworkInfo.isAvailable();
		} catch (Exception e) {
		}
		if (connected) {
			mJci = new JCI(mActivity, this, this, this);
			mJciProtocolHandler = new JCIProtocolHandler(mJci);
			mJciProtocolHandler.connect();
		}
	}

	public void disconnect() {
		// Assumes an earlier connect() succeeded, because mJciProtocolHandler is only created
		// there.
		mJciProtocolHandler.disconnect();

		mJci = null;
		mJciProtocolHandler = null;
	}

	public void resendScore() {
		connect();
	}

	/* Incoming command from server */
	@Override
	public void processCommand(int command, InputMessage msg) {
		switch (command) {
		// Incoming message from game load, not yet registered
		case JCI.MSG_TYPE_USR_NOTIFY_AUTHENTICATED:
			// After authentication the client asks whether the user is registered, and the next
			// step depends on the server's answer.
			mJciProtocolHandler.sendIsRegistered();
			break;
		case JCI.MSG_TYPE_USR_NOTIFY_NICKNAME:
			mNickname = msg.getString();
			// Game over means this session was opened by a submit, so mHighScore is sent.
			// Otherwise the stored score is only fetched.
			if (mGameState == GAME_OVER) {
				// If submitting score
				mJciProtocolHandler.sendScore(mHighScore);
			} else {
				mJciProtocolHandler.getScore();
			}
			break;

		// When highscore is set, Exit dialog.
		case JCI.MSG_TYPE_SCR_NOTIFY_SCORE:
			// Skip the field type byte
			msg.getByte();
			// The server's value becomes the high score on both the scoreboard and the activity,
			// replacing the local one.
			mHighScore = msg.getLong();
			mScoreboard.setHighScore(mHighScore);
			mActivity.setHighScore(mHighScore);
			if (mGameState == GAME_OVER) {
				mActivity.hideDialog();
				mScoreboard.resetButtons();
			}
			// The session closes after each score reply, whether it came from a fetch or a submit.
			disconnect();
			if (mGameState == GAME_OVER) {
				// Launch high scores activity
				mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
				boolean connected = false;
				try {
					connected = mNetworkInfo.isAvailable();
				} catch (Exception e) {
				}
				if (connected) {
					Intent highScores = new Intent(mActivity, HighScoresActivity.class);
					mActivity.startActivityForResult(highScores, HIGH_SCORES_SCREEN);
				} else {
					mActivity.showToast();
					mScoreboard.resetButtons();
				}
			}

			mSubmittingScore = false;
			break;

		case JCI.MSG_TYPE_CLT_NOTIFY_FORM:
			// An unregistered user who submits gets the registration screen; outside game over
			// this notification is ignored.
			if (mGameState == GAME_OVER) {
				mJci.disconnect();
				Intent registration = new Intent(mActivity, JCIActivity.class);
				mActivity.startActivityForResult(registration, JCIProtocolHandler.JCI_REGISTRATION_SCREEN);
			}
			break;
		}
	}

	@Override
	public void processError(int category, int code, String text) {
		if (mActivity != null) {
			mActivity.hideDialog();
		}

		// The dialog is hidden for every error, but only a critical error at game over re-enables
		// the scoreboard buttons.
		if (category == JCI.MSG_TYPE_CLT_NOTIFY_CRITICAL_ERROR) {
			if (mGameState == GAME_OVER) {
				mActivity.showToast("Network error, please try again later...");
				mSubmittingScore = false;
				mScoreboard.resetButtons();
			}
		}
	}

	@Override
	public void processMessage(int type, int id, String message) {
	}

	@Override
	public String getAppProperty(String key) {
		// Fixed answers for the keep-alive and carrier-id keys; any other key gets null.
		if (key.equals(JCI.JCI_KEEP_ALIVE)) {
			return "3000";
		}
		if (key.equals(JCI.JCI_CARRIER_ID)) {
			return "android";
		} else {
			return null;
		}
	}
}
