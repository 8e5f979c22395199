/*
 * Connects an Android app to a game server over a non-blocking socket. Host, port and product id
 * come from an asset file, and a background thread selects on the channel, assembles framed
 * incoming messages, unmasks and checks them, and dispatches them to the notification callbacks.
 * Outgoing messages go through write, which holds most types until a session id arrives, masks
 * them, and queues their buffers in a ring that processWrite drains. A static pool of Message
 * objects is shared by all instances under one mutex. The key rows in _encKeys are shared by the
 * reading thread and callers of write, and change in a fixed order during the handshake.
 */
package com.ixrorel.jci;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Implements Runnable so that connect can start a new Thread on this instance; run then owns the
 * socket until the session ends. The connection flags are plain fields read by both the app's
 * threads and that thread.
 */
public class JCI implements Runnable{

  public static final boolean COMP_UNIQUE_CERTIFICATE = false;
  public static final boolean COMP_NOTIFY_OUT_MEMORY = false;
  public static final boolean COMP_TIMING = false;
  public static final boolean COMP_TIMEOUT_HANDLING_BY_CALLER = true;
  /**
   * True, so the constructor's parameter check and the data allocation in read always run.
   */
  public static final boolean COMP_SOCKET = true;
  
  public static final boolean COMP_DEBUG = false;
  public static final boolean COMP_DEBUG_RMS = false;
  public static final boolean COMP_DEBUG_SHOW_KEEPALIVES = false;
  
  /**
   * Sent as the first string of every authenticate message, ahead of the id and the product id.
   */
  public static final String VERSION = "Android.7/c";
  
  public static final String JCI_HTTP_TUNNEL = "JCI-HTTP-Tunnel";
  public static final String JCI_HTTP_TUNNEL_CHUNKED_IN = "JCI-HTTP-Tunnel-Chunked-In";
  public static final String JCI_HTTP_TUNNEL_CHUNKED_OUT = "JCI-HTTP-Tunnel-Chunked-Out";
  public static final String JCI_HTTP_PROXY_HEADER = "JCI-HTTP-Proxy-Header";
  public static final String JCI_HTTP = "JCI-HTTP";

  /**
   * Keys looked up through the JCIPropertyInterface. The constructor reads the locale, keep-alive
   * and carrier id entries, and the keep-alive entry must hold a decimal integer or
   * Integer.parseInt throws.
   */
  public static final String JCI_CARRIER_ID = "JCI-Carrier-Id";
  public static final String JCI_CARRIER_PRODUCT_ID = "JCI-Carrier-Product-Id";
  public static final String JCI_ID_STORE = "JCI-Store-Id";
  public static final String JCI_HALF_DUPLEX = "JCI-Half-Duplex";
  public static final String JCI_LOCALE = "JCI-Locale";
  public static final String JCI_CONN_TIMEOUT = "JCI-CONN-TO";
  public static final String JCI_KEEP_ALIVE = "JCI-Keep-Alive";
  /**
   * Also the log tag used by addDebugInfo.
   */
  public static final String JCI_DEBUG = "JCI";
  public static final String JCI_DEVICE_ID = "JCI-Carrier-Device-Id";
  public static final String JCI_DEVICE_MODEL = "JCI-Device-Model";
  public static final String JCI_SSL_HOST = "JCI-SSL-Host";
  public static final String JCI_SSL_PORT = "JCI-SSL-Port";
  public static final String JCI_URI = "JCI-URI";
  public static final String JCI_ORIGIN = "JCI-Origin";
  public static final String JCI_CUSTOM_DEVICE_ID = "JCI-Custom-Device-Id";
  public static final String JCI_CUSTOM_PHONE_NUMBER = "JCI-Custom-Phone-Number";
  public static final String JCI_PHONE_NUMBER = "JCI-Phone-Number";
  public static final String JCI_PORT = "JCI-Port";
  public static final String JCI_HOST = "JCI-Host";
  public static final String JCI_BILLING = "JCI-Billing";
  public static final String JCI_AUTH_SOURCE = "JCI-Auth-Source";
  public static final String JCI_AUTH_URL = "JCI-Authentication-URL";
  public static final String JCI_PRODUCT_ID = "JCI-Product-Id";
  public static final String HO_LANG_LIST = "HO-LangList";

  private static final String HIDDEN_VERSION = "Android.7/"; 

  /**
   * Keys of the string maps built by sendObtainJCIId and sendAuthenticate; they go onto the wire
   * as map keys, so changing one changes what is sent.
   */
  static final String REQ_HTTP_MODE = "H";
  static final String REQ_PARAM_PRODUCT_ID = "A";
  static final String REQ_PARAM_DEVICE_MODEL = "M";
  static final String REQ_PARAM_BILLING_MODEL = "B";
  static final String REQ_PARAM_ORIGIN_ID = "O";
  static final String REQ_PARAM_LOCALE = "L";
  static final String REQ_PARAM_CARRIER_ID = "C";
  static final String REQ_PARAM_JCI_ID = "J";
  static final String REQ_PARAM_SESSION_RESUME = "R";
  static final String REQ_PARAM_NICK_NAME_OR_PHONE_NUMBER = "N";
  static final String REQ_PARAM_PASSWORD = "W";
  static final String REQ_PARAM_GAME_CODE = "G";
  static final String REQ_PARAM_CERTIFICATE = "T";
  static final String REQ_PARAM_CONFIRMED_PHONE_NUMBER = "P";
  static final String REQ_PARAM_DEVICE_ID = "subid";
  static final String REQ_PARAM_BUILDER = "builder";
  
  
  /**
   * Texts passed to the application's processError; several differ only in trailing punctuation.
   */
  public static final String ERR_MESSAGE = "Connection lost";
  public static final String ERR_MESSAGE_ALREADY_CONNECTED = "Connection present";
  public static final String ERR_MESSAGE_CONNECTION = "No connection";
  public static final String ERR_MESSAGE_CARRIER_DEVICE_ID_NULL = "Unique device id is not supported.";
  public static final String ERR_MESSAGE_RECONNECTION = "No connection..";
  public static final String ERR_MESSAGE_GL_TIMEOUT = "Connection lost..";
  public static final String ERR_MESSAGE_KA_TIMEOUT = "Connection lost.";

  public static final String ERR_MESSAGE_CONNECTION_DUPLICATE = "No connection.";
  
  public static final String ERR_MESSAGE_DATA_FILE = "Can not read DATA file.";
  public static final String ERR_MESSAGE_OUT_OF_MEMORY = "Not enough memory";
  public static final String ERR_MESSAGE_BAD_HTML_CODE = "Connection lost...";
  public static final String ERR_MESSAGE_EX_HTML = "Connection lost!!";
  public static final String ERR_MESSAGE_EX_READ = "Connection lost!";
  public static final String ERR_MESSAGE_EX_WRITE = "Connection lost!!!";

  public static final String ERR_MESSAGE_HTTP_AUTHENTICATE = "No connection...";

  // they must be > 0x0000
  // they should be < 0x8000 (MSG_ERR)
  public static final int ERR_NICKNAME_INVALID = 0x0007;
  public static final int ERR_NICKNAME_DUPLICATE = 0x0008;
  public static final int ERR_SET_NICKNAME_FIRST = 0x0009;
  public static final int ERR_PHONE_INVALID = 0x000a;
  public static final int ERR_NICKNAME_OR_PHONE_INVALID = 0x000b;
  public static final int ERR_BUDDIES_TOO_MANY = 0x000c;
  public static final int ERR_BUDDIES_NOT_FOUND = 0x000d;
  public static final int ERR_USER_NOT_AUTHENTICATED = 0x000e;
  public static final int ERR_USER_NOT_FOUND = 0x000f;
  public static final int ERR_LOCALE_INVALID = 0x0010;
  public static final int ERR_SCORE_NOT_FOUND = 0x0011;
  public static final int ERR_DOWNLOAD_UNKNOWN = 0x0012;
  public static final int ERR_INVALID_ACTION = 0x0013;

  public static final int ERR_ROOM_NOT_FOUND = 0x0014;
  public static final int ERR_ROOM_FULL = 0x0015;
  public static final int ERR_ROOM_NOT_ALLOWED = 0x0016;
  public static final int ERR_TIMEOUT = 0x0017;
  public static final int ERR_RECONNECTION = 0x0018;
  public static final int ERR_ALREADY_CONNECTED = 0x0019;
  public static final int ERR_HTTP_AUTHENTICATION = 0x001a;

  public static final int ERR_ROOM_PRIVATE = 0x001b;

  public static final int ERR_ROOM_ALREADY_STARTED = 0x001c;
  public static final int ERR_USER_ALREADY_IN_ROOM = 0x001d;
  public static final int ERR_OUT_OF_MEMORY = 0x001e;
  public static final int ERR_INTERNAL_TIMEOUT = 0x001f;
  public static final int ERR_CARRIER_DEVICE_ID_NULL= 0x0020;
  public static final int ERR_DATA_FILE= 0x0021;


  /**
   * Codes sent with client-side errors. An incoming message whose type has bit 15 set is treated
   * as an error by internalProcessCommand, and the low 15 bits become the error type, so 0x8001 is
   * reported as 0x0001.
   */
  public static final int MSG_ERR_SERVER_ERROR = 0x0000;
  public static final int MSG_ERR_CLIENT_ERROR = 0x0001;

  public static final int MSG_GROUP_EVERYBODY = 0xff;
  public static final int MSG_GROUP_KNOWNBODY = 0xfe;

  // MSG_HTTP...
  public static final int MSG_GROUP_HTTP_HEADER_UPPERCASE = 0x50;
  public static final int MSG_GROUP_HTTP_HEADER_LOWERCASE = 0x70;

  // MSG_GROUP...
  //
  public static final int MSG_GROUP_CONNECTION_MANAGER = 0x00;
  public static final int MSG_GROUP_SCORE_MANAGER = 0x01;
  public static final int MSG_GROUP_USER_MANAGER = 0x02;
  public static final int MSG_GROUP_TOURNAMENT_MANAGER = 0x03;
  public static final int MSG_GROUP_GAME_SERVER = 0x04;
  public static final int MSG_GROUP_GAME_MANAGER = 0x05;
  public static final int MSG_GROUP_HANDSET = 0x07;

  // MSG_TYPE...COMM
  //
  public static final int MSG_TYPE_COMM_HELLO = 0x0001;
  public static final int MSG_TYPE_COMM_GOODBYE = 0x0002;
  public static final int MSG_TYPE_COMM_KEEPALIVE = 0x0003;
  public static final int MSG_TYPE_COMM_SET_HALF_DUPLEX = 0x0005;
  public static final int MSG_TYPE_COMM_RECONNECTION = 0x0006;
  public static final int MSG_TYPE_COMM_NOTIFY_HTTP_TUNNEL = 0x0105;
  public static final int MSG_TYPE_COMM_TIMING = 0x000a;

  // encryption handshake: keys received from the server and their acknowledge
  private static final int MSG_COMM_NOTIFY_ENCRYPTION = 0x0010;
  /**
   * Written as soon as the keys from the encryption notice are parsed. write encrypts it with the
   * current outgoing keys and only then switches to the staged ones, so the ack goes out under the
   * old scheme and the next message under the new.
   */
  private static final int MSG_COMM_SET_ENCRYPTION_ACK = 0x0106;

  /**
   * Client notification types. CRITICAL_ERROR is also the type this class uses for the errors it
   * raises itself, and internalProcessError disconnects before reporting it.
   */
  public static final int MSG_TYPE_CLT_NOTIFY_CRITICAL_ERROR = 0x2000;
  public static final int MSG_TYPE_CLT_NOTIFY_MESSAGE = 0x2001;
  public static final int MSG_TYPE_CLT_HTML_ERROR = 0x2002;
  public static final int MSG_TYPE_CLT_NOTIFY_FORM = 0x2004;
  public static final int MSG_TYPE_CLT_NOTIFY_FORM_SUCCESS = 0x2005;
  public static final int MSG_TYPE_CLT_NOTIFY_FORM_ERROR = 0x2006;

  public static final int MSG_TYPE_COMM_HTTP_TUNNEL = 0x000C;
  public static final int MSG_TYPE_COMM_HTTP_RESPONSE = 0x000f;

  //
  // MSG_TYPE...USR
  //
  public static final int MSG_TYPE_USR_OBTAIN_JCI_ID = 0x0400;
  public static final int MSG_TYPE_USR_AUTHENTICATE = 0x0401;
  public static final int MSG_TYPE_USR_AUTHENTICATE_HTTP = 0x0402;
  public static final int MSG_TYPE_USR_GET_NICKNAME = 0x0403;
  public static final int MSG_TYPE_USR_SET_NICKNAME = 0x0404;
  public static final int MSG_TYPE_USR_GET_LOCALE = 0x0405;
  public static final int MSG_TYPE_USR_SET_LOCALE = 0x0406;
  public static final int MSG_TYPE_USR_GET_USER_DATA = 0x0407;
  public static final int MSG_TYPE_USR_SET_USER_DATA = 0x0408;
  public static final int MSG_TYPE_USR_DELETE_USER_DATA = 0x0409;
  public static final int MSG_TYPE_USR_IS_REGISTERED = 0x040a;
  public static final int MSG_TYPE_USR_REGISTER = 0x040b;
  // authentication
  public static final int MSG_TYPE_USR_NOTIFY_JCI_ID = 0x0500;
  public static final int MSG_TYPE_USR_NOTIFY_CLIENT_REJECTED = 0x0501;
  public static final int MSG_TYPE_USR_NOTIFY_AUTHENTICATED = 0x0502;
  public static final int MSG_TYPE_USR_NOTIFY_UNAUTHENTICATED = 0x0503;
  public static final int MSG_TYPE_USR_NOTIFY_NICKNAME = 0x0504;
  // setters/getters ...
  public static final int MSG_TYPE_USR_NOTIFY_LOCALE = 0x0505;
  public static final int MSG_TYPE_USR_NOTIFY_USER_DATA = 0x0506;
  public static final int MSG_TYPE_USR_NOTIFY_DELETE_DATA = 0x0507;
  // buddy list ...
  public static final int MSG_TYPE_USR_NOTIFY_BUDDIES = 0x0509;
  // recommendations to other users...
  public static final int MSG_TYPE_USR_NOTIFY_RECOMMEND_GAME = 0x0512;
  public static final int MSG_TYPE_USR_NOTIFY_RATE_THAT_GAME = 0x050b;
  // global chat ...
  public static final int MSG_TYPE_USR_NOTIFY_GLOBAL_CHAT = 0x050d;
  public static final int MSG_TYPE_USR_NOTIFY_GET_SESSION = 0x050e;
  // buddy list modifications...
  public static final int MSG_TYPE_USR_NOTIFY_BUDDY_CHANGE = 0x050f;
  // billing...
  public static final int MSG_TYPE_USR_NOTIFY_BILLING = 0x0514;
  // commands...
  public static final int MSG_TYPE_USR_GLOBAL_CHAT = 0x0417;
  public static final int MSG_TYPE_USR_FILTER = 0x0419;
  public static final int MSG_TYPE_USR_RECOMMEND_GAME = 0x0424;
  public static final int MSG_TYPE_USR_RATE_THAT_GAME = 0x0414;
  // buddy list ...
  public static final int MSG_TYPE_USR_DELETE_BUDDY = 0x040f;
  public static final int MSG_TYPE_USR_ADD_BUDDY = 0x040e;
  public static final int MSG_TYPE_USR_GET_BUDDIES = 0x0410;

  // billing...
  public static final int MSG_TYPE_USR_BILLING = 0x0427;

  //
  // MSG_TYPE...SCR
  //
  public static final int MSG_TYPE_SCR_GET_SCORE = 0x0600;
  public static final int MSG_TYPE_SCR_SET_SCORE = 0x0601;
  public static final int MSG_TYPE_SCR_ADD_SCORE = 0x0602;
  public static final int MSG_TYPE_SCR_GET_RANK = 0x0603;
  public static final int MSG_TYPE_SCR_GET_RANK_OTHER = 0x0604;
  public static final int MSG_TYPE_SCR_GET_HIGHSCORES = 0x0605;
  public static final int MSG_TYPE_SCR_GET_CUSTOM_LEADERBOARD = 0x0607;
  public static final int MSG_TYPE_SCR_GET_SCORES_AROUND = 0x0606;
  public static final int MSG_TYPE_SCR_GET_DATA = 0x0608;
  public static final int MSG_TYPE_SCR_GET_ALL_DATA = 0x0609;
  public static final int MSG_TYPE_SCR_SET_DATA = 0x060a;

  public static final int MSG_TYPE_SCR_NOTIFY_SCORE = 0x0700;
  public static final int MSG_TYPE_SCR_NOTIFY_RANK = 0x0701;
  public static final int MSG_TYPE_SCR_NOTIFY_RANK_OTHER = 0x0702;
  public static final int MSG_TYPE_SCR_NOTIFY_BOARD = 0x0703;
  public static final int MSG_TYPE_SCR_NOTIFY_FULL_BOARD = 0x0705;
  public static final int MSG_TYPE_SCR_NOTIFY_DATAS = 0x0704;

  //
  // MSG_TYPE...GME
  //
  // PLAY...
  public static final int MSG_TYPE_GME_PLAY = 0x0800;
  public static final int MSG_TYPE_GME_PLAY_TARGETED = 0x0801;

  // GAME_MANAGER...
  public static final int MSG_TYPE_GME_EXIT = 0x0804;
  public static final int MSG_TYPE_GME_CHAT = 0x0805;
  public static final int MSG_TYPE_GME_CHAT_TARGETED = 0x0806;

  public static final int MSG_TYPE_GME_START = 0x0802;
  public static final int MSG_TYPE_GME_STOP = 0x0803;
  public static final int MSG_TYPE_GME_LOBBY_ROOT = 0x0807;
  public static final int MSG_TYPE_GME_LOBBY_SELECT = 0x0808;
  public static final int MSG_TYPE_GME_LOBBY_UP = 0x0809;
  public static final int MSG_TYPE_GME_LOBBY_QUICKPLAY = 0x080a;

  public static final int MSG_TYPE_GME_BECOME_PLAYER = 0x080b;
  public static final int MSG_TYPE_GME_INVITE_PLAYER = 0x080c;
  public static final int MSG_TYPE_GME_ANSWER_INVITATION = 0x080d;

  // downloads...
  public static final int MSG_TYPE_GME_DWN_GET_LIST = 0x080e;
  public static final int MSG_TYPE_GME_DWN_GET_RANDOM = 0x080f;
  public static final int MSG_TYPE_GME_DWN_GET_STRING = 0x0810;
  public static final int MSG_TYPE_GME_DWN_GET_BINARY = 0x0811;
  public static final int MSG_TYPE_GME_DWN_GET_IMAGE = 0x0812;
  public static final int MSG_TYPE_GME_WKR_MESSAGE = 0x0813;
  public static final int MSG_TYPE_GME_TOURNAMENT_ROOT = 0x0814;
  public static final int MSG_TYPE_GME_ENTER_PRIVATE_ROOM = 0x0817;
  public static final int MSG_TYPE_GME_JOIN_PLAYER = 0x0819;
  // NOTIFY
  public static final int MSG_TYPE_GME_NOTIFY_PLAY = 0x0900;
  public static final int MSG_TYPE_GME_NOTIFY_START = 0x0901;
  public static final int MSG_TYPE_GME_NOTIFY_STOP = 0x0902;
  public static final int MSG_TYPE_GME_NOTIFY_CHAT = 0x0903;
  public static final int MSG_TYPE_GME_NOTIFY_CHAT_WATCHER = 0x0904;
  public static final int MSG_TYPE_GME_NOTIFY_EJECT = 0x0905;
  public static final int MSG_TYPE_GME_NOTIFY_PLAYER_LEFT = 0x0906;
  public static final int MSG_TYPE_GME_NOTIFY_PLAYERS_JOIN = 0x0907;
  public static final int MSG_TYPE_GME_NOTIFY_LOBBY_LIST = 0x0908;
  public static final int MSG_TYPE_GME_NOTIFY_EXIT = 0x0909;
  public static final int MSG_TYPE_GME_NOTIFY_INVITATION = 0x090a;
  public static final int MSG_TYPE_GME_NOTIFY_ANSWER_INVITATION = 0x090b;
  public static final int MSG_TYPE_GME_DWN_NOTIFY_DOWNLOADS = 0x090c;
  public static final int MSG_TYPE_GME_DWN_NOTIFY_STRING = 0x090d;
  public static final int MSG_TYPE_GME_DWN_NOTIFY_BINARY = 0x090e;
  public static final int MSG_TYPE_GME_DWN_NOTIFY_IMAGE = 0x090f;
  public static final int MSG_TYPE_GME_NOTIFY_WKR_MESSAGE = 0x0910;
  public static final int MSG_TYPE_GME_NOTIFY_PRIVATE_ROOM = 0x0913;
  public static final int MSG_TYPE_GME_NOTIFY_ROOM_INFORMATION = 0x0914;

  /**
   * How many Message objects getMsg creates at once when the free pool is empty.
   */
  public static final int _nGrowBy = 10;
  /**
   * Slots in the output ring. One slot is always left empty so that equal indices mean empty:
   * fillBuffers stops when the next add index would meet the current one, so at most 99 buffers
   * are queued.
   */
  protected static final int BUFFER_LIST_SIZE = 100;
  public static final int BUDDY_STATE_ONLINE = 1;
  public static final int BUDDY_STATE_OFFLINE = 2;
  private ByteBuffer _pSplit = ByteBuffer.allocateDirect(1024);

  /**
   * Reason byte that disconnect appends to the goodbye message.
   */
  public static final int GOODBYE_NORMAL = 0;
  public static final int GOODBYE_TIMEOUT = 1;
  public static final int GOODBYE_PAUSE_SESSION = 2;

  public static final int FORM_FIELD_TEXT = 1;
  public static final int FORM_FIELD_NUM = 2;

  /**
   * Subtype and category values carried by a client notify message and passed on to
   * processMessage.
   */
  public static final int MSG_TYPE_CLT_NOTIFY_MESSAGE_DIALOG_IMAGE = 2;
  public static final int MSG_TYPE_CLT_NOTIFY_MESSAGE_DIALOG_STRING = 1;
  public static final int MSG_TYPE_CLT_NOTIFY_MESSAGE_CATEGORY_SYSTEM = 1;
  public static final int MSG_TYPE_CLT_NOTIFY_MESSAGE_CATEGORY_ADVERTISEMENT = 2;
  public static final int MSG_TYPE_CLT_NOTIFY_MESSAGE_CATEGORY_NEWS = 3;


  /**
   * _productId, _host and _port are overwritten from the asset file on each connect; setProduct
   * can replace the product id afterwards.
   */
  private String _productId = null;
  public String _host = "";
  public int _port = 0;
  private String _carrierId = null;
  private String _carrierDeviceId = null;
  private String _deviceModel = null;
  private String _carrierProductId = null;
  /**
   * Null until the server's id notice arrives; from then on connect authenticates with it directly
   * instead of asking for a new one. Disconnecting does not clear it.
   */
  private String _jciId = null;

  private boolean _bStoreJciId = false;

  private String _originId = null;

  private String _locale = null;
  /**
   * Idle time in milliseconds before run sends a keep-alive; the constructor replaces this default
   * with the property value.
   */
  public int _keepAlive = 3000;

  /**
   * Static, so each new instance replaces the manager held for all of them.
   */
  private static TelephonyManager mTelephonyManager;


  /**
   * _bConnecting runs from connect until the authenticated notice, _bConnected from then on. run
   * loops while either is set, so clearing both ends the socket thread on its next round.
   * _bDisconnectInProcess is set while a goodbye is outstanding and blocks reconnecting.
   */
  private boolean _bConnecting = false;
  private boolean _bConnected = false;
  private boolean _bDisconnectInProcess = false;
  /**
   * Zero means no session: write holds back every message except the handshake, keep-alive and
   * goodbye types until the authenticated notice sets this.
   */
  private int _sessionId = 0;

  private long _timeout = -1;
  /**
   * Absolute deadline in System.currentTimeMillis terms, or -1 for none. Set by timeoutIn, checked
   * by run on each round and by disconnect to choose the goodbye reason.
   */
  private long _forcedTimeout = -1;

  private final Activity _activity ;
  private final JCINotification _notif;
  private final JCIDialogNotification _dialogNotif;
  /**
   * Set by pause and resume. It makes sendAuthenticate add the session-resume entry and disconnect
   * send GOODBYE_PAUSE_SESSION; the authenticated notice clears it.
   */
  private boolean _bPaused = false;
  


  /**
   * Reads configuration and device identity. The keep-alive property goes through
   * Integer.parseInt, which throws NumberFormatException on null or non-numeric text, and a null
   * carrier id or device model throws RuntimeException. The ring array is created here because
   * emptyMessages and fillBuffers index it directly.
   */
  public JCI(Activity parent , JCINotification notif,
      JCIDialogNotification dialog, JCIPropertyInterface jciProperty ) {
    _activity = parent;
    _notif = notif;
    _dialogNotif = dialog;
    _nBufferCurrent = 0;
    _nBufferAdd = 0;
    _pBuffers = new ByteBuffer[BUFFER_LIST_SIZE];
    Arrays.fill(_pBuffers , null);
    _locale = jciProperty.getAppProperty(JCI.JCI_LOCALE);

    _keepAlive = Integer.parseInt(jciProperty.getAppProperty(JCI.JCI_KEEP_ALIVE));
    _carrierId = jciProperty.getAppProperty(JCI.JCI_CARRIER_ID);

    // Build.MODEL becomes the M entry of both the id request and the authenticate maps.
    _deviceModel        = Build.MODEL;
    mTelephonyManager   = (TelephonyManager) _activity.getSystemService(Context.TELEPHONY_SERVICE);
    // Sent as the subid entry when asking for an id.
    _carrierDeviceId    = "HOM_Android_" + mTelephonyManager.getDeviceId();

    if(_carrierDeviceId == null){
      internalProcessError(MSG_TYPE_CLT_NOTIFY_CRITICAL_ERROR, ERR_CARRIER_DEVICE_ID_NULL ,ERR_MESSAGE_CARRIER_DEVICE_ID_NULL );
    }
    
    if (COMP_SOCKET) {
      if (_carrierId == null || _deviceModel == null ) {
        throw new RuntimeException("Need param"
            + " carrierId:" + _carrierId + " deviceModel:" + _deviceModel);
      }
    }
  }
  
  /**
   * Marks the session as paused before disconnecting, so the goodbye carries GOODBYE_PAUSE_SESSION
   * and disconnect clears the flag. When nothing is connected, disconnect does nothing and the
   * flag stays set, so the next authenticate asks to resume.
   */
  public synchronized void pause() {
    _bPaused = true;
    disconnect();
  }

  /**
   * Sets the pause flag before connecting, so the authenticate that connect sends when an id is
   * already known carries the session-resume entry; the authenticated notice clears it.
   */
  public synchronized void resume() {
    _bPaused = true;
    connect();
  }

  /**
   * Starts a session only when idle. It reads the asset file, fills in host, port, product id and
   * the initial key rows, queues the first handshake message and starts run on a new thread.
   * Sixteen ints fill rows 0 to 3 of _encKeys; column 3 of each row also packs a top 16-bit field
   * (builder number, host length, product id length, port), a mask byte in bits 8 to 15, and in
   * its low 8 bits the mode kept afterwards.
   */
  public synchronized void connect() {
    byte [] pMask = new byte[4];
    if (!_bConnecting && !_bConnected && !_bDisconnectInProcess) 
    {
      if(_carrierDeviceId == null){
        internalProcessError(MSG_TYPE_CLT_NOTIFY_CRITICAL_ERROR, ERR_CARRIER_DEVICE_ID_NULL ,ERR_MESSAGE_CARRIER_DEVICE_ID_NULL );
      } else {
        _bConnecting = true;
        try {
          InputStream in = _activity.getApplicationContext().getAssets().open("data.bin");
          DataInputStream dis = new DataInputStream(in);
          int nEnc;
          // DataInputStream.readInt reads four bytes big-endian, so the file holds these words
          // most significant byte first.
          for(int r = 0 ; r < 4 ; r++ ){
            for(int c = 0 ; c < 4 ; c++ ){
              nEnc = dis.readInt();
              _encKeys[r][c] =  nEnc;
            }
          }
          int nPos =0;
          for(nPos = 0 ; nPos < 4 ; nPos++ ){
            // Bits 8 to 15 of column 3 in rows 0 to 3 give four mask bytes; a word 0x00050203, for
            // example, yields mask byte 0x02, top field 5 and mode 3.
            pMask[nPos] = (byte) ((_encKeys[nPos][3] >> 8));
          }
          _nBuilder = ( _encKeys[0][3]  >> 16 ) & 0xffff;
          int nSize = ( _encKeys[1][3]  >> 16 ) & 0xffff;
          byte [] buf = new byte[nSize];
          dis.read(buf);
          nPos = 0;
          // Alternating bytes are XORed with mask bytes 1 and 2: for a five-byte string, positions
          // 0, 2 and 4 use byte 1 and positions 1 and 3 use byte 2. The inner check keeps an odd
          // length from running past the end.
          while( nPos < nSize)
          {
            buf[nPos++] ^= pMask[1];
            if(nPos < nSize){
              buf[nPos++] ^= pMask[2];
            }
          }
          
          // new String(byte[]) decodes with the platform default charset.
          _host = new String(buf);
          nSize = ( _encKeys[2][3]  >> 16 ) & 0xffff;
          buf = new byte[nSize];
            dis.read(buf);
            nPos = 0;
            // Same alternating scheme for the product id, with mask bytes 0 and 3.
            while( nPos < nSize)
            {
              buf[nPos++] ^= pMask[0];
              if(nPos < nSize){
                buf[nPos++] ^= pMask[3];
              }
            }
          _productId = new String  (buf);
          _port = ( _encKeys[3][3] >> 16 ) & 0xffff; 
          // Keep only the low 8 bits, which from here on select the mode for each row.
          _encKeys[0][3] &= 0xff;
          _encKeys[1][3] &= 0xff;
          _encKeys[2][3] &= 0xff;
          _encKeys[3][3] &= 0xff;
          
          
          dis.close();
          in.close();

        }catch(Exception e){
          // Any read failure reports ERR_DATA_FILE as critical. internalProcessError then calls
          // disconnect, which with no socket address set falls to disconnectLastResort and clears
          // _bConnecting, so connect can be tried again.
          internalProcessError(MSG_TYPE_CLT_NOTIFY_CRITICAL_ERROR, ERR_DATA_FILE ,ERR_MESSAGE_DATA_FILE );
          return;
        }             
        // Drops output left from a previous connection and restarts with no session, no deadline
        // and no held messages, so nothing old goes out under the new keys.
        this.emptyMessages();
        _sessionId = 0;
        _forcedTimeout = -1;
        _pPendingToBeSent.clear();  
        // InetSocketAddress tries to resolve the host name when built, here on the caller's thread
        // while this object's lock is held.
        _mSocketAddress = new InetSocketAddress(_host, _port);
        {
            // The 64 KiB receive buffer is created once and kept across connections.
            if (_pMassRead == null) {
              _pMassRead = ByteBuffer.allocateDirect(65536);
            }
            // The first handshake message is written before the socket exists. write queues it in
            // the ring, and run registers the channel with write interest, so processWrite sends
            // it once connected.
            if(_jciId == null){
              try {
                sendObtainJCIId();
              } catch (Exception e) {
              }
            }else {
              try {
                sendAuthenticate();
              } catch (Exception e) {
              }
            }            
            // Each successful connect starts a fresh thread running run.
            Thread runnable = new Thread(this); 
            runnable.start();
            
        }
      }
    } else {
      // Calling connect while connecting, connected or disconnecting reports ERR_ALREADY_CONNECTED
      // as critical, which through internalProcessError also ends the live session.
      internalProcessError(MSG_TYPE_CLT_NOTIFY_CRITICAL_ERROR, ERR_ALREADY_CONNECTED ,ERR_MESSAGE_ALREADY_CONNECTED);
    }
  }
  
  /**
   * Resets session state without touching the network. Clearing both connection flags makes run's
   * loop exit on its next round, and setting the modes of rows 0 to 3 to 0 returns headers and
   * bodies to the check-only scheme. It leaves _bDisconnectInProcess set; disconnect(true) and the
   * end of run clear it.
   */
  public synchronized  void disconnectLastResort() {
    _bDisconnectInProcess = true;
    _sessionId = 0;
    timeoutIn(-1);
    _pPendingToBeSent.clear();
    _bConnected = false;
    _bConnecting = false;
    _encKeys[0][3] = _encKeys[1][3]  = _encKeys[2][3]  = _encKeys[3][3] = 0;
    _bPaused  = false;
  }

  /**
   * Polite disconnect: a goodbye is sent, and the reset happens when the server's goodbye reaches
   * internalProcessCommand.
   */
  public  void disconnect() {
    disconnect(false);
  }

  /**
   * Does nothing unless connecting or connected. A second polite call while a goodbye is
   * outstanding is ignored, but bSkipGoodbye always forces the reset. With no socket address there
   * is no link to send on, so it resets at once.
   */
  public synchronized void disconnect(boolean bSkipGoodbye) {
    if((_bConnected || _bConnecting) && (!_bDisconnectInProcess || bSkipGoodbye)){
      _bDisconnectInProcess = true;
      if(bSkipGoodbye || _mSocketAddress == null){
        disconnectLastResort();
        _bDisconnectInProcess = false;
      } else {
        // The goodbye goes through write, which lets it out even without a session; the reason
        // byte prefers pause, then an expired deadline, then normal.
        Message goodbyeMsg = getMsg().init(0, JCI.MSG_TYPE_COMM_GOODBYE);
        if(_bPaused){
          goodbyeMsg.putByte(GOODBYE_PAUSE_SESSION);
          _bPaused = false;
        } else {
          if(_forcedTimeout != -1 && System.currentTimeMillis() > _forcedTimeout){ 
            goodbyeMsg.putByte(GOODBYE_TIMEOUT);
          } else {
            goodbyeMsg.putByte(GOODBYE_NORMAL);
          }
        }
        write(goodbyeMsg);

      }
      // Clearing the deadline keeps run from raising the timeout again while the goodbye is under
      // way.
      _forcedTimeout = -1;
    }
  }
  /**
   * Socket loop on its own thread. SocketChannel.open(address) connects in blocking mode before
   * the channel switches to non-blocking. Any failure lands in the catch, which reports a
   * connection error, then falls through to the cleanup and the final reset.
   */
  public void run() {
    int nKeepAlive ;
    long nNow;
    SocketChannel channel = null;
    Selector selector = null;
    
    try {
      selector = Selector.open();
      channel = SocketChannel.open(_mSocketAddress);
      channel.configureBlocking(false);
      _channelKey = channel.register(selector,
          SelectionKey.OP_READ | SelectionKey.OP_WRITE, this);
      nKeepAlive = _keepAlive;
      while(_bConnecting || _bConnected ){            
        nNow = System.currentTimeMillis();
        // Once the deadline passes, the timeout goes through internalProcessError, whose
        // disconnect sends GOODBYE_TIMEOUT and clears the deadline, so it fires once.
        if(_forcedTimeout > 0){
          if(nNow > _forcedTimeout){
            internalProcessError(MSG_TYPE_CLT_NOTIFY_CRITICAL_ERROR, ERR_TIMEOUT ,ERR_MESSAGE_GL_TIMEOUT);
          }
        }
        // A non-blocking poll first; only when nothing is ready does the loop block for up to 50
        // ms.
        selector.selectNow();
        if(selector.selectedKeys().isEmpty()){
          selector.select(50);
        }
        
        if(!selector.selectedKeys().isEmpty()){
          // Any activity restarts the keep-alive countdown.
          nKeepAlive  = _keepAlive;
          Iterator<SelectionKey> it = selector.selectedKeys().iterator();
          if(it != null){  
            while (it.hasNext()){
              SelectionKey key = it.next();
              if (key.isReadable()) {
                // read returns false when a header or body check fails; the throw drops the
                // connection through the catch below.
                if(!read(channel)){
                  throw new Exception();
                }
              }
              // isWritable throws CancelledKeyException on a cancelled key, hence the validity
              // check first.
              if (key.isValid() && key.isWritable()) {
                processWrite(channel);
              }
              // The selector never clears its selected set itself; without removal the key would
              // show as selected again on the next round.
              it.remove();                       
            }
          }       
        } else {
          // Each idle round counts down 0x32, that is 50 ms, the select timeout. With _keepAlive
          // at 3000 the count reaches 0 after 60 idle rounds and goes negative on the 61st, so a
          // keep-alive goes out after about 3 s of silence.
          nKeepAlive -= 0x32;
          if(nKeepAlive < 0){
            write(getMsg().init(MSG_GROUP_CONNECTION_MANAGER, MSG_TYPE_COMM_KEEPALIVE));
            nKeepAlive = _keepAlive;
          }            
        }
      }
    } catch (Exception e) {
      // The text tells a failure before authentication from one after it.
      if (!_bConnected) {
        internalProcessError(MSG_TYPE_CLT_NOTIFY_CRITICAL_ERROR, MSG_ERR_CLIENT_ERROR, ERR_MESSAGE_CONNECTION);
      } else {
        internalProcessError(MSG_TYPE_CLT_NOTIFY_CRITICAL_ERROR, MSG_ERR_CLIENT_ERROR, ERR_MESSAGE_EX_READ);
      }
    } finally {
      // Cleanup runs on every exit: the key is cancelled, channel and selector are closed, and a
      // half-assembled incoming message is released.
      if (_channelKey != null && _channelKey.isValid() ) {
        _channelKey.cancel();
      }
      if(channel != null){
        try {
          channel.close();
        } catch (IOException e1) {
          //ignore
        }
      }
      if( selector != null){
        try {
          selector.close();
        } catch (Exception e1) { }
      }
      if(_pRead != null){
        _pRead.release();
        _pRead = null;
      }
      // A null address tells the next disconnect there is no link, so it resets without sending a
      // goodbye.
      _mSocketAddress = null;
    }
    // The link is closed, so no goodbye can go out: a session that it left open ends here.
    disconnect(true);
    // disconnect(true) only resets when a connection flag is still set. Clearing the in-process
    // flag here also covers a server goodbye that already reset everything, so canConnect becomes
    // true again.
    _bDisconnectInProcess = false;    
  }

  public String getProduct() {
    return _productId;
  }

  /**
   * Replaces the product id and, while connected, authenticates again with it. The pause flag is
   * cleared first so no resume entry is sent, and a failure to send is reported as a critical
   * connection error. A later connect overwrites the id with the value from the asset file.
   */
  public void setProduct(String sProduct) {
    _productId = sProduct;
    _bPaused = false;
    if (this.isConnected()) {
      try {
        sendAuthenticate();
      } catch (Throwable e) {
        internalProcessError(MSG_TYPE_CLT_NOTIFY_CRITICAL_ERROR, MSG_ERR_CLIENT_ERROR, ERR_MESSAGE_CONNECTION);
      }
    }
  }

  /**
   * Sets an absolute deadline: timeoutIn(5000) at time T makes run raise ERR_TIMEOUT once the
   * clock passes T+5000. Zero or a negative value clears it.
   */
  public void timeoutIn(long milliseconds) {
    if (milliseconds > 0) {
      _forcedTimeout = (System.currentTimeMillis() + milliseconds);
    } else {
      _forcedTimeout = -1;
    }
  }

  public boolean isConnecting() {
    return _bConnecting;
  }

  public boolean isConnected() {
    return _bConnected;
  }

  public boolean isDisconnecting() {
    return _bDisconnectInProcess;
  }

  /**
   * Same condition connect checks before starting.
   */
  public boolean canConnect() {
    return !_bConnected && !_bConnecting && !_bDisconnectInProcess;
  }

  /**
   * Routes every error. While a disconnect is under way the application hears nothing and the
   * session is reset at once. Otherwise a critical error first disconnects, sending a goodbye if a
   * link exists, and then reaches processError; other types are only reported.
   */
  private void internalProcessError(int type, int nError, String message) {
    if (isDisconnecting()) {
      disconnect(true);
    } else {
      if(type == MSG_TYPE_CLT_NOTIFY_CRITICAL_ERROR) {
        disconnect();
      }
      _notif.processError(type, nError, message);
    }
  }

  /**
   * Dispatches one decoded incoming message on the socket thread. While a goodbye is outstanding
   * only the server's goodbye is handled; everything else is dropped.
   */
  void internalProcessCommand(Message pMsg) throws Exception {
    if (!_bDisconnectInProcess || pMsg.getType() == JCI.MSG_TYPE_COMM_GOODBYE) {
      // Bit 15 of the type marks an error: 0x8001 is reported as type 0x0001, with the next byte
      // as code and the next string as text.
      if ((pMsg.getType() & 0x8000) == 0x8000) {
        internalProcessError((pMsg.getType() & 0x7fff), pMsg.getByte(),
            pMsg.getString());
      } else {
        int msgtype;
        int category;
        String str;
        switch (pMsg.getType()) {
        // The server's goodbye ends the session locally; run then leaves its loop.
        case MSG_TYPE_COMM_GOODBYE:
          disconnectLastResort();
          break;
        case MSG_TYPE_COMM_KEEPALIVE:
          break;
        // Rejection and critical notices both become a critical error with code 0, which
        // disconnects first.
        case JCI.MSG_TYPE_USR_NOTIFY_CLIENT_REJECTED:
        case JCI.MSG_TYPE_CLT_NOTIFY_CRITICAL_ERROR:
          internalProcessError(JCI.MSG_TYPE_CLT_NOTIFY_CRITICAL_ERROR,
              0, pMsg.getString());
          break;
        case JCI.MSG_TYPE_USR_NOTIFY_JCI_ID:
          // Store the new id and authenticate with it straight away.
          _jciId = pMsg.getString();
          sendAuthenticate();
          break;
        case JCI.MSG_TYPE_USR_NOTIFY_AUTHENTICATED: {
          // Fields are read in wire order: session id, name, locale, id. The session id must be
          // set before the flush, because write checks it, and with it still zero the held
          // messages would be put back into the list being walked.
          _sessionId = pMsg.getInt();
          String name = pMsg.getString();
          int locale = pMsg.getShort();
          _bPaused = false;
          _bConnected = true;
          _bConnecting = false;
          String jciId = pMsg.getString();
          synchronized (_pPendingToBeSent){
            Iterator iter = _pPendingToBeSent.iterator();
            while (iter.hasNext()) {
              Message current = (Message) iter.next();
              write(current);
            }
            _pPendingToBeSent.clear();
          }
          // Errors from application code are rethrown with their class and message; read catches
          // them and goes on with the next message.
          try {
            _notif.processCommand(pMsg.getType() , pMsg);
          }catch (Throwable ex) {
            throw new Exception("Exception in Application Code (processCommand):"
                + ex.getClass() + ":"
                + ex.getMessage());
          }
        }
        break;
        case JCI.MSG_TYPE_USR_NOTIFY_UNAUTHENTICATED:
          // The notice goes to the application first, then a new id is requested; its reply
          // replaces _jciId and triggers authentication again.
          pMsg.keep();
          _notif.processCommand(pMsg.getType() , pMsg);
          sendObtainJCIId();
          break;

        case JCI.MSG_TYPE_CLT_NOTIFY_MESSAGE:
          // Wire order is subtype then category, but processMessage receives category first. The
          // notice is dropped when no dialog handler was given.
          msgtype = pMsg.getByte();
          category = pMsg.getByte();
          str = pMsg.getString();
          if(_dialogNotif != null){
            _dialogNotif.processMessage(category , msgtype , str);
          }
          break;
        default: {
          try {
            // keep is called before the application sees the message; read releases it afterwards
            // only if isReleasable reports true.
            pMsg.keep();
            _notif.processCommand(pMsg.getType() , pMsg );
          } catch (Throwable ex) {
            throw new Exception("Exception in Application Code (processCommand):"
                + ex.getClass() + ":"
                + ex.getMessage());
          }
        }

        }
      }
    }
  }


  /**
   * Builds the id request: carrier id and model always, device id, game code and origin only when
   * set, and the builder number as a decimal string. Its type may be sent before a session exists.
   */
  private void sendObtainJCIId() throws Exception {
    Message msg = getMsg().init(MSG_GROUP_USER_MANAGER,
        MSG_TYPE_USR_OBTAIN_JCI_ID);
    Hashtable obtain = new Hashtable();

    obtain.put(REQ_PARAM_CARRIER_ID, _carrierId);
    obtain.put(REQ_PARAM_DEVICE_MODEL, _deviceModel);


    if (_carrierDeviceId != null) {
      obtain.put(REQ_PARAM_DEVICE_ID, _carrierDeviceId);
    }
    if (_carrierProductId != null) {
      obtain.put(REQ_PARAM_GAME_CODE, _carrierProductId);
    }
      if (_originId != null) {
        obtain.put(REQ_PARAM_ORIGIN_ID, _originId);
      }
      obtain.put(REQ_PARAM_BUILDER , "" + _nBuilder);
    
    msg.putStringMap(obtain);
    write(msg);
  }

  /**
   * Authenticate message: version, id and product id as strings, then a map of the optional
   * fields. The resume entry is added only while the pause flag is set.
   */
  private void sendAuthenticate() throws Exception {
    Message pMsg = getMsg().init(MSG_GROUP_USER_MANAGER,
        MSG_TYPE_USR_AUTHENTICATE);
    pMsg.putString(VERSION);
    pMsg.putString(_jciId);
    pMsg.putString(_productId);
    
    Hashtable auth = new Hashtable();
    if (_carrierProductId != null) {
      auth.put(REQ_PARAM_GAME_CODE, _carrierProductId);
    }

    if (_deviceModel != null) {
      auth.put(REQ_PARAM_DEVICE_MODEL, _deviceModel);
    }
    if (_carrierId != null) {
      auth.put(REQ_PARAM_CARRIER_ID, _carrierId);
    }
    
    if(_bPaused){
      auth.put(REQ_PARAM_SESSION_RESUME, "true");
    }

    if (this._originId != null) {
      auth.put(REQ_PARAM_ORIGIN_ID, _originId);
    }
    if (this._locale != null) {
      auth.put(REQ_PARAM_LOCALE, _locale);
    }
    auth.put(REQ_PARAM_BUILDER, "" + _nBuilder);
    pMsg.putStringMap(auth);  
    write(pMsg);
  }

  /**
   * _channelKey is set by run and read by write to request write readiness; _pRead holds the
   * incoming message being assembled across reads; _pMassRead is the receive buffer.
   */
  SelectionKey _channelKey = null;
  SocketAddress _mSocketAddress = null;
  private Message _writeMessage = null;
  Message _pRead = null;
  protected ByteBuffer _pMassRead = null;
  
  /**
   * Starts an outgoing message for the caller to fill and holds it for sendMessage; a second call
   * before sending replaces the held reference.
   */
  public OutputMessage getMessage(int nGroup,int nType){
    if(_writeMessage != null){
    }
    _writeMessage = getMsg().init(nGroup, nType);
    return _writeMessage; 
  }
  
  /**
   * Connects first when idle. Right after connect the session id is zero, so write parks the
   * message in the pending list, and it goes out when the authenticated notice arrives.
   */
  public void sendMessage(){
    if(!isConnected() && !isConnecting()){
      connect();
    }
    write(_writeMessage);
    _writeMessage = null;
  }

  /**
   * Calls release on the held message, if any; the field itself is left set.
   */
  public void releaseMessage(){
    if(_writeMessage != null){
      _writeMessage.release();
    }
  }


  // Message Engine
  public static LinkedList _FreeMsgs = new LinkedList();
  /**
   * Static pools shared by every instance: free messages, messages handed out, and released
   * messages still referenced elsewhere. Every change to them goes through mutex.
   */
  public static LinkedList _AllocatedMsgs = new LinkedList();
  public static LinkedList _PendingMsgs = new LinkedList();


  protected static long _lastMessagePurge = 0;
  private static Object mutex = new Object();

  /**
   * Hands out a pooled message. When the free list is empty it first creates _nGrowBy new ones, so
   * the first call on a fresh pool creates 10, returns one and leaves 9 free. The message is
   * recorded as allocated and unkeep is called on it.
   */
  protected static final Message getMsg() {
    synchronized (mutex) {
      Message pMessage;

      if (_FreeMsgs.isEmpty()) {
        for (int nCount = 0; nCount < _nGrowBy; nCount++) {
          Message pCurrent = new Message();
          _FreeMsgs.add(pCurrent);
        }
      }
      pMessage = (Message) _FreeMsgs.removeFirst();
      if (pMessage == null) {
        return null;
      }
      _AllocatedMsgs.addLast(pMessage);
      pMessage.unkeep();

      return pMessage;
    }
  }

  /**
   * Takes a pooled message and makes it a duplicate of other through Message.duplicate.
   */
  protected static final Message getMsg(Message other) {
    Message msg = getMsg();
    return msg.duplicate(other);
  }

  /**
   * Returns a message to the pool. An allocated message with references left is parked in the
   * pending list; one with none is cleared and freed. If it duplicated another message whose count
   * then drops to zero through decReferenceCount, that message also leaves the pending list and is
   * freed.
   */
  protected static final void releaseMsg(Message msg) {
    synchronized (mutex) {
      if (_AllocatedMsgs.remove(msg)) {
        if (msg.getRefCount() > 0) {
          if (!_PendingMsgs.contains(msg)) {
            _PendingMsgs.add(msg);
          }

        } else {
          Message pDuplicate = msg.getDuplicate();
          msg.clear();
          _FreeMsgs.addLast(msg);
          if (pDuplicate != null && pDuplicate.decReferenceCount()) {
            if (_PendingMsgs.remove(pDuplicate)) {
              pDuplicate.clear();
              _FreeMsgs.addLast(pDuplicate);
            }
          }
        }
      } else if (_FreeMsgs.contains(msg) || !_PendingMsgs.contains(msg)) {
        // message not allocated: drop null entries from the pools
        int nUnique = msg.getUniqueNumber();

        Iterator it = _AllocatedMsgs.iterator();
        while (it.hasNext()) {
          Message pMsg = (Message) it.next();
          if (pMsg != null) {
            if (pMsg.getUniqueNumber() == nUnique) {
            }
          } else {
            it.remove();
          }
        }

        it = _PendingMsgs.iterator();
        while (it.hasNext()) {
          Message pMsg = (Message) it.next();
          if (pMsg != null) {
            if (pMsg.getUniqueNumber() == nUnique) {
            }
          } else {
            it.remove();
          }
        }

        it = _FreeMsgs.iterator();

        while (it.hasNext()) {
          Message pMsg = (Message) it.next();
          if (pMsg != null) {
            if (pMsg.getUniqueNumber() == nUnique) {
            }
          } else {
            it.remove();
          }
        }
      }
    }
  }

  // END Message Engine

  public int queueSize() {
    // Counts messages still queued for writing; a message stays counted until all its buffers have
    // been written.
    return _pToBeWritten.size();
  }

  /**
   * Releases every queued message and empties the ring; connect calls it so no output from a
   * previous link is sent.
   */
  protected void emptyMessages() {
    synchronized (_pToBeWritten) {
      if (_pToBeWritten != null && !_pToBeWritten.isEmpty()) {
        Iterator it = _pToBeWritten.iterator();
        while (it.hasNext()) {
          Message pMsg = (Message) it.next();
          pMsg.release();
        }
        _pToBeWritten.clear();
      }
    }
    _nBufferCurrent = 0;
    _nBufferAdd = 0;
    Arrays.fill(_pBuffers , null);
  }

  /**
   * Reads what the socket has into _pMassRead and assembles as many whole messages as it holds,
   * keeping a partial one in _pRead for the next call. Returns false when a header or body check
   * fails; end of stream throws.
   */
  public boolean read(SocketChannel channel) throws Exception {
    int nCount;
    nCount = channel.read(_pMassRead);
    if (nCount < 0) {
      throw new Exception("Read error #" + nCount);
    }
    if (nCount != 0) {
      _pMassRead.flip();
      while (_pMassRead.hasRemaining()) {
        if (_pRead == null) {
          _pRead = getMsg();
        }
        if (!_pRead.isHeaderRead()) {
          ByteBuffer pHeader = _pRead.getHeader();
          copyByteBuffer(_pMassRead, pHeader);
          // An unfilled header means the receive buffer is used up, since copyByteBuffer only
          // stops early when the destination is full, so clearing it loses nothing.
          if (pHeader.hasRemaining()) {
            _pMassRead.clear();
            return true;
          }
          // Header unmasking advances the incoming header key in modes 2 and 3, so each header
          // must pass through here exactly once and in arrival order.
          if(!decryptHeader(pHeader)){
            return false;
          }
          int nSize = _pRead.getDataSize();
          // For the encryption notice the size field packs the new modes. From the top: 6 bits
          // incoming header mode, 6 bits incoming body mode, 8 bits true body length, 6 bits
          // outgoing header mode, 6 bits outgoing body mode. So 0x04210042 gives incoming modes 1
          // and 2, length 16, outgoing modes 1 and 2. The incoming modes wait in _tEncryption
          // because this notice's own body is still decoded with the current ones.
          if(_pRead.getType() == MSG_COMM_NOTIFY_ENCRYPTION){
            _tEncryption[0] = ((nSize >> 26) & 0x3f);
            _tEncryption[1] = ((nSize >> 20) & 0x3f);
            _encKeys[4][3] = ((nSize >> 6) & 0x3f);
            _encKeys[5][3] = (nSize & 0x3f);
            nSize = (nSize >> 12) & 0xff;
            _pRead.setDataSize(nSize);
          } 
          // Round the body up to a whole number of 4-byte words, 13 to 16 for example; the body
          // decoders read the last partial word as a full int.
          nSize = (nSize+3) & 0xFFFFFFFC;
          if (COMP_SOCKET && nSize > 0) {
            _pRead.allocateData(nSize);
          }
          _pRead.readHeader();
        }
        if (_pRead.isHeaderRead()) {
          ByteBuffer pData = _pRead.getData();
          // Fill each data buffer in turn, returning to wait for more bytes when the receive
          // buffer runs dry.
          while(pData != null){
            if (pData.hasRemaining()) {
              copyByteBuffer(_pMassRead, pData);
              if (pData.hasRemaining()) {
                _pMassRead.clear();
                return true;
              }
            }else{
              ByteBuffer pNext = _pRead.getData();
              if(pNext == null){
                pData.limit(pData.capacity());
              }
              pData = pNext;
            }
          }
        }
        try {
          _pRead.flip();
          if(!decryptBody(_pRead)){
            return false;
          }
          // Only after its body is decoded are the new incoming modes installed and the key
          // material parsed; the acknowledgement then makes write switch the outgoing keys.
          if(_pRead.getType() == MSG_COMM_NOTIFY_ENCRYPTION){
            _encKeys[0][3] = _tEncryption[0];
            _encKeys[2][3] = _tEncryption[1];
            parseEncryption(_pRead);
            write(getMsg().init(MSG_GROUP_CONNECTION_MANAGER, MSG_COMM_SET_ENCRYPTION_ACK));
          }else{
            internalProcessCommand(_pRead);
          }
        } catch (Exception ee) {
        }
        if (_pRead.isReleasable()) {
          _pRead.release();
        }
        // Clearing _pRead makes the next pass start a new message from the next header.
        _pRead = null;
      }
      _pMassRead.clear();
    }
    return true;
  }

  /**
   * Copies as many bytes as both buffers allow by narrowing src's limit for the put and then
   * restoring it; ByteBuffer.put(ByteBuffer) would otherwise throw BufferOverflowException when
   * src holds more than dst can take. With src at position 10, limit 100 and 8 bytes free in dst,
   * the limit becomes 18, 8 bytes move, src ends at position 18 with limit 100, and 8 is returned.
   */
  public int copyByteBuffer(ByteBuffer src, ByteBuffer dst){
    int currentLimit = src.limit();
    int currentPosition = src.position();
    int newLimit = Math.min(currentLimit , dst.remaining() + currentPosition);
    // You set the new limit before the buffer is read.
    src.limit(newLimit);  
    dst.put(src);  
    src.limit(currentLimit);

    return newLimit - currentPosition;  // Return the number of bytes transfered.
  }

  /**
   * Queues a message for sending, from any thread. Without a session only handshake, keep-alive
   * and goodbye types pass; the rest wait in the pending list.
   */
  public void write(Message pMsg) {
    if (_bGoodbye) {
      pMsg.release();
    } else {
      // These types may go out before the authenticated notice sets the session id.
      if (_sessionId == 0) {
        switch (pMsg.getType()) {
        case MSG_TYPE_COMM_GOODBYE:
        case MSG_TYPE_COMM_KEEPALIVE:
        case MSG_COMM_SET_ENCRYPTION_ACK:
        case MSG_TYPE_USR_OBTAIN_JCI_ID:
        case MSG_TYPE_USR_AUTHENTICATE:
          //valid can be sent with no session
          break;
        default: {
          synchronized (_pPendingToBeSent){
            _pPendingToBeSent.add(pMsg);
            return;
          }
        }
        }
      }
      // keep and flip are applied before the buffers are encrypted; processWrite releases the
      // message once every buffer has been written.
      pMsg.keep();    
      pMsg.flip();
      // Encryption happens under the queue lock, so the stateful keys advance in the same order as
      // messages enter the ring and leave the socket.
      synchronized (_pToBeWritten){
        int nType = pMsg.getType();
        encryptBody(pMsg);
        encryptHeader(pMsg.getHeader());
        // The acknowledgement itself is encrypted with the old outgoing keys; copying the staged
        // rows 4 and 5 into rows 1 and 3 afterwards puts every later message under the new ones.
        if(nType == MSG_COMM_SET_ENCRYPTION_ACK ){
          _encKeys[1][3] = _encKeys[4][3];
          _encKeys[3][3] = _encKeys[5][3];
          _encKeys[1][0] = _encKeys[4][0];
          _encKeys[1][1] = _encKeys[4][1];
          _encKeys[1][2] = _encKeys[4][2];
          _encKeys[3][0] = _encKeys[5][0];
          _encKeys[3][1] = _encKeys[5][1];
          _encKeys[3][2] = _encKeys[5][2];
        }
        _pToBeWritten.add(pMsg);
        fillBuffers();
      }
      try {
        // Re-arm write interest so the socket thread flushes the ring. Before run registers the
        // channel the key is null or the previous cancelled one, and run's registration with write
        // interest covers that case.
        if(_channelKey.isValid()){
          _channelKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Number of filled ring slots, with wrap-around: add index 3 and current 98 give (3 + 100 - 98)
   * % 100 = 5.
   */
  public int buffers() {
    return (_nBufferAdd + BUFFER_LIST_SIZE - _nBufferCurrent)
        % BUFFER_LIST_SIZE;
  }

  public boolean hasWriting() {
    return buffers() > 0;
  }


  /**
   * A ring of outgoing buffers: slots from _nBufferCurrent up to _nBufferAdd, wrapping at
   * BUFFER_LIST_SIZE, wait to be written. _pToBeWritten holds their messages in order, and its
   * lock guards the ring too; _pPendingToBeSent holds messages waiting for a session.
   */
  ByteBuffer  _pBuffers[] = null;
  LinkedList  _pToBeWritten = new LinkedList();
  boolean _bGoodbye  = false;
  LinkedList  _pPendingToBeSent = new LinkedList();
  int _nBufferAdd = 0;
  int _nBufferCurrent = 0;

  /**
   * Lets queued messages place their buffers in the ring; fillInBuffers returns the new add index,
   * and the loop stops once the ring is full. Callers hold the _pToBeWritten lock.
   */
  public void fillBuffers() {
    Iterator it = _pToBeWritten.iterator();
    while (it.hasNext()
        && ((_nBufferAdd + 1) % BUFFER_LIST_SIZE != _nBufferCurrent)) {
      Message tMsg = (Message) it.next();
      _nBufferAdd = tMsg.fillInBuffers(_pBuffers, _nBufferAdd ,
          _nBufferCurrent ,  BUFFER_LIST_SIZE);
    }
  }

  /**
   * Writes ring buffers to the socket on the socket thread. With nothing queued it drops write
   * interest so the selector stops waking for an always-writable socket.
   */
  public boolean processWrite(SocketChannel channel) throws IOException {
    synchronized (_pToBeWritten){
      if (_nBufferCurrent == _nBufferAdd) {
        _channelKey.interestOps(SelectionKey.OP_READ);
        // Give up the processor...
        return false;
      }
      long nSize ;
      // A gathering write takes one contiguous range, so when the filled slots wrap only the part
      // up to the array end is written: with current 97 and add 2, slots 97 to 99 go now and slots
      // 0 and 1 on a later round.
      if (_nBufferAdd < _nBufferCurrent) {
        nSize = channel.write(_pBuffers, _nBufferCurrent, BUFFER_LIST_SIZE
            - _nBufferCurrent);
      } else {
        nSize = channel.write(_pBuffers, _nBufferCurrent, _nBufferAdd
            - _nBufferCurrent);
      }
      // Zero bytes means the socket's send buffer is full; the next writable event tries again.
      if (nSize == 0) {
        return false;
      } else {
        int nBuffers = 0;
        // Retire fully written buffers in order. Each belongs to the oldest queued message, and
        // when decBuffer reports its last buffer done, the message is released and dequeued; this
        // relies on buffers entering the ring in queue order.
        while (_nBufferCurrent != _nBufferAdd
            && !(_pBuffers[_nBufferCurrent]).hasRemaining()) {
          nBuffers++;
          (_pBuffers[_nBufferCurrent++]) = null;
          _nBufferCurrent %= BUFFER_LIST_SIZE;
          Message tMsg = (Message) _pToBeWritten.getFirst();
          if (tMsg.decBuffer()) {
            tMsg.release();
            _pToBeWritten.remove(tMsg);
          }
        }
        // Room freed in the ring is refilled at once; write interest is dropped only when it stays
        // empty.
        fillBuffers();
        if (_nBufferCurrent == _nBufferAdd) {
          _channelKey.interestOps(SelectionKey.OP_READ);
        }
        return true;
      }
    }
  }

  // per row: three key words and the mode in [3]
  int _encKeys[][] = {
    new int[4],
    new int[4],
    new int[4],
    new int[4],
    new int[4],
    new int[4],
    
  };
  /**
   * Rows of _encKeys: 0 incoming header, 1 outgoing header, 2 incoming body, 3 outgoing body, 4
   * and 5 staged outgoing header and body until the acknowledgement is sent. Mode 0 only checks, 1
   * XORs with a fixed mask, 2 and 3 XOR with a sequence stepped as x = a*x + c or x = a*x - c,
   * with x in column 0, a in column 1 and c in column 2. _tEncryption holds the two new incoming
   * modes between header and body of the encryption notice.
   */
  int _tEncryption[] = new int [2];
  /**
   * Builder number from the asset file, sent as the builder entry.
   */
  int _nBuilder = 0;
  /**
   * Fixed masks for mode 1: the ld and le pair for incoming and outgoing headers (64 bits), the nd
   * and ne pair for incoming and outgoing bodies (32 bits).
   */
  long ldHeaderMask;
  long leHeaderMask;
  int ndBodyMask;
  int neBodyMask;
  
  /**
   * Reads key material from the encryption notice in a fixed order: incoming header, incoming
   * body, staged outgoing header, staged outgoing body, each shaped by its row's mode. Mode 0
   * reads nothing, mode 1 one mask, modes 2 and 3 the sequence parameters.
   */
  private void parseEncryption(Message pMsg)  throws Exception {

    switch (_encKeys[0][3]) {
      case 1:
        ldHeaderMask = pMsg.getLong();
        break;
      case 2:
      case 3:
        _encKeys[0][1]  = pMsg.getInt();
        // OR with 1 makes the increment odd, one of the conditions for a full-period sequence
        // modulo 2^32. The header seed joins the low halves: multiplier 0x00012345 and increment
        // 0x6789 give seed 0x23456789.
        _encKeys[0][2]  = pMsg.getInt() | 1;
        _encKeys[0][0]  = (_encKeys[0][1] << 16) |(_encKeys[0][2] & 0xffff);
    }
    switch (_encKeys[2][3]) {
      case 1:
        ndBodyMask = pMsg.getInt();
        break;
      case 2:
      case 3:
        
        // Body rows take the seed as its own int, then the multiplier and the odd increment.
        _encKeys[2][0]  = pMsg.getInt();
        _encKeys[2][1]  = pMsg.getInt();
        _encKeys[2][2]  = pMsg.getInt() | 1;
        break;
    }
    switch (_encKeys[4][3]) {
      case 1:
        leHeaderMask = pMsg.getLong();
        break;
      case 2:
      case 3:
        _encKeys[4][1]  = pMsg.getInt();
        _encKeys[4][2]  = pMsg.getInt() | 1;
        _encKeys[4][0]  = (_encKeys[4][1] << 16) |(_encKeys[4][2] & 0xffff);
    }
    switch (_encKeys[5][3]) {
      case 1:
        neBodyMask = pMsg.getInt();
        break;
      case 2:
      case 3:
        _encKeys[5][0]  = pMsg.getInt();
        _encKeys[5][1]  = pMsg.getInt();
        _encKeys[5][2]  = pMsg.getInt() | 1;
        break;
    }
  }

  /**
   * Unmasks an 8-byte header in place and checks it: byte 0 must equal the XOR of bytes 1 to 7, so
   * bytes 01 02 00 00 00 00 04 need 07 in byte 0. Both sides are compared as sign-extended values,
   * which XOR keeps consistent.
   */
  private boolean decryptHeader(ByteBuffer pHdr) {
    int nMask = 0;
    switch (_encKeys[0][3]) {
      case 0:
        nMask =(pHdr.get(1) ^ pHdr.get(2) ^ pHdr.get(3) ^ pHdr.get(4) ^ pHdr.get(5) ^ pHdr.get(6)  ^ pHdr.get(7));
        break;
      case 1:
        long ldTest = pHdr.getLong(0);
        pHdr.putLong( 0 , (ldTest ^ ldHeaderMask));
        nMask =(pHdr.get(1) ^ pHdr.get(2) ^ pHdr.get(3) ^ pHdr.get(4) ^ pHdr.get(5) ^ pHdr.get(6)  ^ pHdr.get(7));
        break;
      case 2:
        // Modes 2 and 3 step the sequence twice per header: the first value masks the high 32
        // bits, the second the low 32 bits and becomes the new state. The + acts as OR, since the
        // low part is limited to 32 unsigned bits and the high part has zero low bits.
        int nFirst= (_encKeys[0][1] * _encKeys[0][0] + _encKeys[0][2]);
        int nSecond = (_encKeys[0][1] *  nFirst + _encKeys[0][2]);
        _encKeys[0][0]  = nSecond;
        ldTest = pHdr.getLong(0);
        pHdr.putLong( 0 ,(ldTest ^  ( (((long)nFirst) << 32) + (nSecond & 0xffffffffL)) ));
        nMask =(pHdr.get(1) ^ pHdr.get(2) ^ pHdr.get(3) ^ pHdr.get(4) ^ pHdr.get(5) ^ pHdr.get(6)  ^ pHdr.get(7));  
        break;
      case 3:
        nFirst= (_encKeys[0][1] * _encKeys[0][0] - _encKeys[0][2]);
        nSecond = (_encKeys[0][1] *  nFirst - _encKeys[0][2]);
        _encKeys[0][0]  = nSecond;
        ldTest = pHdr.getLong(0);
        pHdr.putLong( 0 ,(ldTest ^  ( (((long)nFirst) << 32) + (nSecond & 0xffffffffL)) ));

        nMask =(pHdr.get(1) ^ pHdr.get(2) ^ pHdr.get(3) ^ pHdr.get(4) ^ pHdr.get(5) ^ pHdr.get(6)  ^ pHdr.get(7));
        
        break;
        
    }
    return pHdr.get(0) == nMask;
    
  }

  /**
   * Unmasks each data buffer in place, word by word, and checks it. The XOR of all words is folded
   * with the data bytes of the last partial word and compared with that word's trailing bytes:
   * with 3 data bytes the check is 8 bits, with 2 it is 16, with 1 it is 24. When the last
   * buffer's length is a multiple of 4 there is no check and the result is true.
   */
  private boolean decryptBody(Message pMsg) {
    ByteBuffer dBuffer ;
    int nSize = 0;
    int iMask = 0;
    int nValue;
    int nSave = 0;
    int i = 0;

    switch (_encKeys[2][3]) {
      case 0: {
        while((dBuffer = (ByteBuffer) pMsg.getDataForEnDecryption()) != null){
          // Mode 0 only accumulates the XOR; the data is not changed.
          for (nSize = dBuffer.limit(), i = 0; nSize>=4; nSize-=4){
            nValue = dBuffer.getInt(i); iMask ^= nValue;
            i += 4;
          }
          switch(nSize){
          case 3: nSave = dBuffer.getInt(i);iMask ^= (nSave & 0xffffff00);
          iMask = ((iMask >> 24)&0xff) ^ ((iMask >> 16)&0xff) ^ ((iMask >> 8)&0xff) ^ (iMask & 0xff);
          nSave &= 0xff;
          break;
          case 2:nSave = dBuffer.getInt(i);iMask ^= (nSave & 0xffff0000);
          iMask = ((iMask >> 16)&0xffff) ^ (iMask & 0x0000ffff);
          nSave &= 0xffff;
          break;
          case 1:nSave = dBuffer.getInt(i);iMask ^= (nSave & 0xff000000);
          iMask = ((iMask >> 24)&0xff) ^ (iMask & 0x00ffffff);
          nSave &= 0x00ffffff;
          break;
          }
        }
        return (nSize == 0) ? true : ( nSave == iMask);
      }
      case 1: {
        while((dBuffer = (ByteBuffer) pMsg.getDataForEnDecryption()) != null){
          // The 32-, 16-, 8- and 4-byte steps are an unrolled word loop; each word is unmasked
          // before it enters the XOR, so the check runs on plain data.
          for (nSize = dBuffer.limit(), i = 0; nSize >=0x20; nSize-=0x20){
            nValue = dBuffer.getInt(i)  ; nValue ^= ndBodyMask;  iMask ^= nValue;   dBuffer.putInt(i, nValue);
            nValue = dBuffer.getInt(i+4); nValue ^= ndBodyMask;  iMask ^= nValue;   dBuffer.putInt(i+4, nValue);
            nValue = dBuffer.getInt(i+8); nValue ^= ndBodyMask;  iMask ^= nValue;   dBuffer.putInt(i+8, nValue);
            nValue = dBuffer.getInt(i+12); nValue ^= ndBodyMask; iMask ^= nValue;   dBuffer.putInt(i+12, nValue);
            nValue = dBuffer.getInt(i+16); nValue ^= ndBodyMask; iMask ^= nValue;   dBuffer.putInt(i+16, nValue);
            nValue = dBuffer.getInt(i+20); nValue ^= ndBodyMask; iMask ^= nValue;   dBuffer.putInt(i+20, nValue);
            nValue = dBuffer.getInt(i+24); nValue ^= ndBodyMask; iMask ^= nValue;   dBuffer.putInt(i+24, nValue);
            nValue = dBuffer.getInt(i+28); nValue ^= ndBodyMask; iMask ^= nValue;   dBuffer.putInt(i+28, nValue);
            i += 0x20;
          }
          if(nSize>=0x10){
            nValue = dBuffer.getInt(i)  ; nValue ^= ndBodyMask;  iMask ^= nValue;   dBuffer.putInt(i, nValue);
            nValue = dBuffer.getInt(i+4); nValue ^= ndBodyMask;  iMask ^= nValue;   dBuffer.putInt(i+4, nValue);
            nValue = dBuffer.getInt(i+8); nValue ^= ndBodyMask;  iMask ^= nValue;   dBuffer.putInt(i+8, nValue);
            nValue = dBuffer.getInt(i+12); nValue ^= ndBodyMask; iMask ^= nValue;   dBuffer.putInt(i+12, nValue);
            nSize -= 0x10;
            i += 0x10;
          }
          if(nSize>=0x08){
            nValue = dBuffer.getInt(i)  ; nValue ^= ndBodyMask;  iMask ^= nValue;   dBuffer.putInt(i, nValue);
            nValue = dBuffer.getInt(i+4); nValue ^= ndBodyMask;  iMask ^= nValue;   dBuffer.putInt(i+4, nValue);
            nSize -= 0x08;
            i += 0x08;
          }
          if(nSize>=0x04){
            nValue = dBuffer.getInt(i) ; nValue ^= ndBodyMask;  iMask ^= nValue;   dBuffer.putInt(i, nValue);
            nSize -= 0x04;
            i += 0x04;
          }
          switch(nSize){
          case 3: nValue = dBuffer.getInt(i) ; nValue ^= ndBodyMask; nSave = nValue ; iMask ^= (nSave & 0xffffff00);dBuffer.putInt(i, nValue);
          iMask = ((iMask >> 24)&0xff) ^ ((iMask >> 16)&0xff) ^ ((iMask >> 8)&0xff) ^ (iMask & 0xff);
          nSave &= 0xff;
          break;
          case 2: nValue = dBuffer.getInt(i) ; nValue ^= ndBodyMask;nSave = nValue;iMask ^= (nSave & 0xffff0000);dBuffer.putInt(i, nValue);
          iMask = ((iMask >> 16)&0xffff) ^ (iMask & 0x0000ffff);
          nSave &= 0xffff;
          break;
          case 1: nValue = dBuffer.getInt(i) ; nValue ^= ndBodyMask; nSave = nValue;iMask ^= (nSave & 0xff000000);dBuffer.putInt(i, nValue);
          iMask = ((iMask >> 24)&0xff) ^ (iMask & 0x00ffffff);
          nSave &= 0x00ffffff;
          break;
          }
        }
        return (nSize == 0) ? true : (nSave == iMask);
      }
      case 2: {
        while((dBuffer = (ByteBuffer) pMsg.getDataForEnDecryption()) != null){
          for (nSize = dBuffer.limit(), i = 0; nSize >=0x20; nSize-=0x20){
            // Mode 2 steps the body sequence once per word, the partial last word included, so the
            // state stays in step with encryptBody on the sending side.
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] + _encKeys[2][2]; nValue = dBuffer.getInt(i)  ; nValue ^= _encKeys[2][0];  iMask ^= nValue;   dBuffer.putInt(i, nValue);
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] + _encKeys[2][2]; nValue = dBuffer.getInt(i+4); nValue ^= _encKeys[2][0];  iMask ^= nValue;   dBuffer.putInt(i+4, nValue);
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] + _encKeys[2][2]; nValue = dBuffer.getInt(i+8); nValue ^= _encKeys[2][0];  iMask ^= nValue;   dBuffer.putInt(i+8, nValue);
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] + _encKeys[2][2]; nValue = dBuffer.getInt(i+12); nValue ^= _encKeys[2][0]; iMask ^= nValue;   dBuffer.putInt(i+12, nValue);
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] + _encKeys[2][2]; nValue = dBuffer.getInt(i+16); nValue ^= _encKeys[2][0]; iMask ^= nValue;   dBuffer.putInt(i+16, nValue);
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] + _encKeys[2][2]; nValue = dBuffer.getInt(i+20); nValue ^= _encKeys[2][0]; iMask ^= nValue;   dBuffer.putInt(i+20, nValue);
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] + _encKeys[2][2]; nValue = dBuffer.getInt(i+24); nValue ^= _encKeys[2][0]; iMask ^= nValue;   dBuffer.putInt(i+24, nValue);
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] + _encKeys[2][2]; nValue = dBuffer.getInt(i+28); nValue ^= _encKeys[2][0]; iMask ^= nValue;   dBuffer.putInt(i+28, nValue);
            i += 0x20;
          }
          if(nSize>=0x10){
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] + _encKeys[2][2]; nValue = dBuffer.getInt(i)  ; nValue ^= _encKeys[2][0];  iMask ^= nValue;   dBuffer.putInt(i, nValue);
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] + _encKeys[2][2]; nValue = dBuffer.getInt(i+4); nValue ^= _encKeys[2][0];  iMask ^= nValue;   dBuffer.putInt(i+4, nValue);
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] + _encKeys[2][2]; nValue = dBuffer.getInt(i+8); nValue ^= _encKeys[2][0];  iMask ^= nValue;   dBuffer.putInt(i+8, nValue);
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] + _encKeys[2][2]; nValue = dBuffer.getInt(i+12); nValue ^= _encKeys[2][0]; iMask ^= nValue;   dBuffer.putInt(i+12, nValue);
            nSize -= 0x10;
            i += 0x10;
          }
          if(nSize>=0x08){
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] + _encKeys[2][2]; nValue = dBuffer.getInt(i)  ; nValue ^= _encKeys[2][0]; iMask ^= nValue;   dBuffer.putInt(i, nValue);
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] + _encKeys[2][2]; nValue = dBuffer.getInt(i+4); nValue ^= _encKeys[2][0]; iMask ^= nValue;   dBuffer.putInt(i+4, nValue);
            nSize -= 0x08;
            i += 0x08;
          }
          if(nSize>=0x04){
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] + _encKeys[2][2]; nValue = dBuffer.getInt(i) ; nValue ^= _encKeys[2][0]; iMask ^= nValue;   dBuffer.putInt(i, nValue);
            nSize -= 0x04;
            i += 0x04;
          }
          switch(nSize){
          case 3: _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] + _encKeys[2][2]; nValue = dBuffer.getInt(i) ; nValue ^= _encKeys[2][0]; nSave = nValue ; iMask ^= (nSave & 0xffffff00);dBuffer.putInt(i, nValue);
          iMask = ((iMask >> 24)&0xff) ^ ((iMask >> 16)&0xff) ^ ((iMask >> 8)&0xff) ^ (iMask & 0xff);
          nSave &= 0xff;
          break;
          case 2: _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] + _encKeys[2][2]; nValue = dBuffer.getInt(i) ; nValue ^= _encKeys[2][0];nSave = nValue;iMask ^= (nSave & 0xffff0000);dBuffer.putInt(i, nValue);
          iMask = ((iMask >> 16)&0xffff) ^ (iMask & 0x0000ffff);
          nSave &= 0xffff;
          break;
          case 1: _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] + _encKeys[2][2]; nValue = dBuffer.getInt(i) ; nValue ^= _encKeys[2][0]; nSave = nValue;iMask ^= (nSave & 0xff000000);dBuffer.putInt(i, nValue);
          iMask = ((iMask >> 24)&0xff) ^ (iMask & 0x00ffffff);
          nSave &= 0x00ffffff;
          break;
          }

        }
        return (nSize == 0) ? true : (nSave == iMask);
      }
      case 3: {
        while((dBuffer = (ByteBuffer) pMsg.getDataForEnDecryption()) != null){
          for (nSize = dBuffer.limit(), i = 0; nSize >=0x20; nSize-=0x20){
            // Mode 3 is the same with subtraction in each step.
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] - _encKeys[2][2]; nValue = dBuffer.getInt(i) ; nValue ^= _encKeys[2][0]; iMask ^= nValue;   dBuffer.putInt(i, nValue);
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] - _encKeys[2][2]; nValue = dBuffer.getInt(i+4) ;nValue ^= _encKeys[2][0]; iMask ^= nValue;   dBuffer.putInt(i+4, nValue);
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] - _encKeys[2][2]; nValue = dBuffer.getInt(i+8) ;nValue ^= _encKeys[2][0]; iMask ^= nValue;   dBuffer.putInt(i+8, nValue);
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] - _encKeys[2][2]; nValue = dBuffer.getInt(i+12) ;nValue ^= _encKeys[2][0];iMask ^= nValue;   dBuffer.putInt(i+12, nValue);
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] - _encKeys[2][2]; nValue = dBuffer.getInt(i+16) ;nValue ^= _encKeys[2][0];iMask ^= nValue;   dBuffer.putInt(i+16, nValue);
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] - _encKeys[2][2]; nValue = dBuffer.getInt(i+20) ;nValue ^= _encKeys[2][0];iMask ^= nValue;   dBuffer.putInt(i+20, nValue);
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] - _encKeys[2][2]; nValue = dBuffer.getInt(i+24) ;nValue ^= _encKeys[2][0];iMask ^= nValue;   dBuffer.putInt(i+24, nValue);
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] - _encKeys[2][2]; nValue = dBuffer.getInt(i+28) ;nValue ^= _encKeys[2][0];iMask ^= nValue;   dBuffer.putInt(i+28, nValue);
            i += 0x20;
          }
          if(nSize>=0x10){
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] - _encKeys[2][2]; nValue = dBuffer.getInt(i) ; nValue ^= _encKeys[2][0]; iMask ^= nValue;   dBuffer.putInt(i, nValue);
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] - _encKeys[2][2]; nValue = dBuffer.getInt(i+4) ;nValue ^= _encKeys[2][0]; iMask ^= nValue;   dBuffer.putInt(i+4, nValue);
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] - _encKeys[2][2]; nValue = dBuffer.getInt(i+8) ;nValue ^= _encKeys[2][0]; iMask ^= nValue;   dBuffer.putInt(i+8, nValue);
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] - _encKeys[2][2]; nValue = dBuffer.getInt(i+12) ;nValue ^= _encKeys[2][0];iMask ^= nValue;   dBuffer.putInt(i+12, nValue);
            nSize -= 0x10;
            i += 0x10;
          }
          if(nSize>=0x08){
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] - _encKeys[2][2]; nValue = dBuffer.getInt(i) ; nValue ^= _encKeys[2][0]; iMask ^= nValue;   dBuffer.putInt(i, nValue);
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] - _encKeys[2][2]; nValue = dBuffer.getInt(i+4) ;nValue ^= _encKeys[2][0];iMask ^= nValue;   dBuffer.putInt(i+4, nValue);
            nSize -= 0x08;
            i += 0x08;
          }
          if(nSize>=0x04){
            _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] - _encKeys[2][2]; nValue = dBuffer.getInt(i) ; nValue ^= _encKeys[2][0]; iMask ^= nValue;   dBuffer.putInt(i, nValue);
            nSize -= 0x04;
            i += 0x04;
          }
          switch(nSize){
          case 3: _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] - _encKeys[2][2]; nValue = dBuffer.getInt(i) ; nValue ^= _encKeys[2][0]; nSave = nValue ; iMask ^= (nSave & 0xffffff00);dBuffer.putInt(i, nValue);
          iMask = ((iMask >> 24)&0xff) ^ ((iMask >> 16)&0xff) ^ ((iMask >> 8)&0xff) ^ (iMask & 0xff);
          nSave &= 0xff;
          break;
          case 2: _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] - _encKeys[2][2]; nValue = dBuffer.getInt(i) ; nValue ^= _encKeys[2][0];nSave = nValue;iMask ^= (nSave & 0xffff0000);dBuffer.putInt(i, nValue);
          iMask = ((iMask >> 16)&0xffff) ^ (iMask & 0x0000ffff);
          nSave &= 0xffff;
          break;
          case 1: _encKeys[2][0] = _encKeys[2][1] * _encKeys[2][0] - _encKeys[2][2]; nValue = dBuffer.getInt(i) ; nValue ^= _encKeys[2][0]; nSave = nValue;iMask ^= (nSave & 0xff000000);dBuffer.putInt(i, nValue);
          iMask = ((iMask >> 24)&0xff) ^ (iMask & 0x00ffffff);
          nSave &= 0x00ffffff;
          break;
          }
        }
        return (nSize == 0) ? true : (nSave == iMask);
          
      }
    }
    // Any other mode leaves nSize at 0 and returns true without touching the data.
    return (nSize == 0) ? true : (nSave == iMask);
  }
  
  /**
   * Writes the check byte, the XOR of bytes 1 to 7, into byte 0, then masks all 8 bytes by the
   * outgoing header mode in row 1; modes 2 and 3 step the sequence twice per header, mirroring
   * decryptHeader.
   */
  private void encryptHeader(ByteBuffer pHdr) {
    switch (_encKeys[1][3]) {
      case 0: {
        int nMask  =  (pHdr.get(1) ^ pHdr.get(2) ^ pHdr.get(3) ^ pHdr.get(4) ^ pHdr.get(5) ^ pHdr.get(6)  ^ pHdr.get(7));
        pHdr.put(0,  (byte) (nMask & 0xff));
      }
      break;
      case 1: {
        int nMask  =  (pHdr.get(1) ^ pHdr.get(2) ^ pHdr.get(3) ^ pHdr.get(4) ^ pHdr.get(5) ^ pHdr.get(6)  ^ pHdr.get(7));
        pHdr.put(0,  (byte)(nMask & 0xff));
        pHdr.putLong(0, pHdr.getLong(0) ^ leHeaderMask );
      }
      break;
      case 2: {
        int nMask  =  (pHdr.get(1) ^ pHdr.get(2) ^ pHdr.get(3) ^ pHdr.get(4) ^ pHdr.get(5) ^ pHdr.get(6)  ^ pHdr.get(7));
        pHdr.put(0, (byte)(nMask & 0xff));

        int nFirst= (_encKeys[1][1] * _encKeys[1][0] + _encKeys[1][2]);
        int nSecond = (_encKeys[1][1] *  nFirst + _encKeys[1][2]);
        _encKeys[1][0]  = nSecond;
        pHdr.putLong( 0 , ( pHdr.getLong(0) ^  ( (((long)nFirst) << 32) + (nSecond & 0xffffffffL)) ));
      }
      break;
      case 3: {
        int nMask  =  (pHdr.get(1) ^ pHdr.get(2) ^ pHdr.get(3) ^ pHdr.get(4) ^ pHdr.get(5) ^ pHdr.get(6)  ^ pHdr.get(7));
        pHdr.put(0, (byte)(nMask & 0xff));

        int  nFirst= (_encKeys[1][1] * _encKeys[1][0] - _encKeys[1][2]);
        int nSecond = (_encKeys[1][1] *  nFirst - _encKeys[1][2]);
        _encKeys[1][0]  = nSecond;
        pHdr.putLong( 0 ,  ( pHdr.getLong(0) ^  ( (((long)nFirst) << 32) + (nSecond & 0xffffffffL)) ));
      }
      break;
    }
  }

  /**
   * Adds the check and masks each data buffer in place by the outgoing body mode in row 3, taking
   * the XOR on plain words before masking. For a length not divisible by 4, the limit grows to the
   * next word and the padding bytes after the data get the folded check. For six bytes 11 22 33 44
   * AA BB, 0x11223344 XOR 0xAABB0000 is 0xBB993344, folded to 16 bits 0xBB99 ^ 0x3344 = 0x88DD, so
   * the last word becomes 0xAABB88DD and eight bytes are sent.
   */
  private void encryptBody(Message pMsg) {
    ByteBuffer dBuffer ;
    int nSize;
    int nExtra;
    int iMask = 0;
    int nValue;
    int nSave = 0;

    // nExtra holds the 4-aligned size, nSize the remaining bytes
    switch (_encKeys[3][3]) {
      case 0: {
        while((dBuffer = (ByteBuffer) pMsg.getDataForEnDecryption()) != null){
        nSize = dBuffer.limit();
        nExtra = nSize & ~3;
        nSize &= 3;
        nSave = 0;
        switch(nSize){
        // Keep only the data bytes of the last partial word; its low bytes will hold the check.
        case 1: dBuffer.limit(nExtra+4);nSave = dBuffer.getInt(nExtra) & 0xff000000;
        break;
        case 2: dBuffer.limit(nExtra+4);nSave = dBuffer.getInt(nExtra) & 0xffff0000;
        break;
        case 3: dBuffer.limit(nExtra+4);nSave = dBuffer.getInt(nExtra) & 0xffffff00;
        break;
        default:
        }
        for (int i = 0; i<nExtra; i+=4){
          nValue = dBuffer.getInt(i); iMask ^= nValue;
        }
        iMask ^= nSave;
        switch(nSize){
        case 1: iMask = ((iMask >> 24)&0xff) ^ (iMask & 0x00ffffff);
        nSave |= iMask;
        dBuffer.putInt(nExtra, nSave);
        break;
        case 2: iMask = ((iMask >> 16)&0xffff) ^ (iMask & 0x0000ffff);
        nSave |= iMask;
        dBuffer.putInt(nExtra, nSave);
        break;
        case 3: iMask = ((iMask >> 24)&0xff) ^ ((iMask >> 16)&0xff) ^ ((iMask >> 8)&0xff) ^ (iMask & 0xff);
        nSave |= iMask;
        dBuffer.putInt(nExtra, nSave);
        break;
        }
        }
      }
      break;
      case 1: {
        while((dBuffer = (ByteBuffer) pMsg.getDataForEnDecryption()) != null){
          nSize = dBuffer.limit();
          nExtra = nSize & ~3;
          nSize &= 3;
          nSave = 0;
          switch(nSize){
          case 1: dBuffer.limit(nExtra+4);nSave = dBuffer.getInt(nExtra) & 0xff000000;
          break;
          case 2: dBuffer.limit(nExtra+4);nSave = dBuffer.getInt(nExtra) & 0xffff0000;
          break;
          case 3: dBuffer.limit(nExtra+4);nSave = dBuffer.getInt(nExtra) & 0xffffff00;
          break;
          default:
          }
          for (int i = 0; i<nExtra; i+=4){
            // Mode 1 XORs every word, the check word included, with the fixed outgoing mask.
            nValue = dBuffer.getInt(i); iMask ^= nValue; dBuffer.putInt(i, neBodyMask ^ nValue );
          }
          iMask ^= nSave;
          switch(nSize){
          case 1: iMask = ((iMask >> 24)&0xff) ^ (iMask & 0x00ffffff);
          nSave |= iMask;
          dBuffer.putInt(nExtra, neBodyMask ^ nSave);
          break;
          case 2: iMask = ((iMask >> 16)&0xffff) ^ (iMask & 0x0000ffff);
          nSave |= iMask;
          dBuffer.putInt(nExtra, neBodyMask ^ nSave);
          break;
          case 3: iMask = ((iMask >> 24)&0xff) ^ ((iMask >> 16)&0xff) ^ ((iMask >> 8)&0xff) ^ (iMask & 0xff);
          nSave |= iMask;
          dBuffer.putInt(nExtra, neBodyMask ^ nSave);
          break;
          }
        }
        
      }
      break;
      case 2: {
        while((dBuffer = (ByteBuffer) pMsg.getDataForEnDecryption()) != null){
          nSize = dBuffer.limit();
          nExtra = nSize & ~3;
          nSize &= 3;
          nSave = 0;
          switch(nSize){
          case 1: dBuffer.limit(nExtra+4);nSave = dBuffer.getInt(nExtra) & 0xff000000;
          break;
          case 2: dBuffer.limit(nExtra+4);nSave = dBuffer.getInt(nExtra) & 0xffff0000;
          break;
          case 3: dBuffer.limit(nExtra+4);nSave = dBuffer.getInt(nExtra) & 0xffffff00;
          break;
          default:
          }
          for (int i = 0; i<nExtra; i+=4){
            nValue = dBuffer.getInt(i); iMask ^= nValue; 
            // Mode 2 steps the outgoing sequence once per word, the check word included; the
            // receiver must step the same number of times.
            _encKeys[3][0]  = _encKeys[3][1] * _encKeys[3][0] + _encKeys[3][2]; 
            nValue ^= _encKeys[3][0]; 
            dBuffer.putInt(i, nValue );
          }
          iMask ^= nSave;
          switch(nSize){
          case 1: iMask = ((iMask >> 24)&0xff) ^ (iMask & 0x00ffffff); 
          nSave |= iMask; 
          _encKeys[3][0]  = _encKeys[3][1] * _encKeys[3][0] + _encKeys[3][2]; 
          nSave ^= _encKeys[3][0];
          dBuffer.putInt(nExtra, nSave);
         break;
          case 2: iMask = ((iMask >> 16)&0xffff) ^ (iMask & 0x0000ffff);
          nSave |= iMask;
          _encKeys[3][0]  = _encKeys[3][1] * _encKeys[3][0] + _encKeys[3][2]; 
          nSave ^=  _encKeys[3][0];
          dBuffer.putInt(nExtra, nSave);
          break;
          case 3: iMask = ((iMask >> 24)&0xff) ^ ((iMask >> 16)&0xff) ^ ((iMask >> 8)&0xff) ^ (iMask & 0xff); 
          nSave |= iMask;
          _encKeys[3][0] = _encKeys[3][1] * _encKeys[3][0] + _encKeys[3][2]; 
          nSave ^=_encKeys[3][0]; 
          dBuffer.putInt(nExtra, nSave);
          break;
          }
        }
        
      }
      break;
      case 3: {
        while((dBuffer = (ByteBuffer) pMsg.getDataForEnDecryption()) != null){
          nSize = dBuffer.limit();
          nExtra = nSize & ~3;
          nSize &= 3;
          nSave = 0;
          switch(nSize){
          case 1: dBuffer.limit(nExtra+4);nSave = dBuffer.getInt(nExtra) & 0xff000000;
          break;
          case 2: dBuffer.limit(nExtra+4);nSave = dBuffer.getInt(nExtra) & 0xffff0000;
          break;
          case 3: dBuffer.limit(nExtra+4);nSave = dBuffer.getInt(nExtra) & 0xffffff00;
          break;
          default:
          }
          for (int i = 0; i<nExtra; i+=4){
            nValue = dBuffer.getInt(i); iMask ^= nValue; 
            // Mode 3 is the same with subtraction in each step.
            dBuffer.putInt(i,   
                nValue ^ (_encKeys[3][0]  = _encKeys[3][1] * _encKeys[3][0] - _encKeys[3][2]));
          }
          iMask ^= nSave;
          switch(nSize){
          case 1: iMask = ((iMask >> 24)&0xff) ^ (iMask & 0x00ffffff);
          nSave |= iMask;
          dBuffer.putInt(nExtra, 
            nSave ^ (_encKeys[3][0]  = _encKeys[3][1] * _encKeys[3][0] - _encKeys[3][2]) );
          break;
          case 2: iMask = ((iMask >> 16)&0xffff) ^ (iMask & 0x0000ffff);
          nSave |= iMask;
          dBuffer.putInt(nExtra, 
              nSave ^ (_encKeys[3][0]  = _encKeys[3][1] * _encKeys[3][0] - _encKeys[3][2]));
          break;
          case 3: iMask = ((iMask >> 24)&0xff) ^ ((iMask >> 16)&0xff) ^ ((iMask >> 8)&0xff) ^ (iMask & 0xff);
          nSave |= iMask;
          dBuffer.putInt(nExtra, 
              nSave ^ (_encKeys[3][0]  = _encKeys[3][1] * _encKeys[3][0] - _encKeys[3][2]));
          break;
          }
        }

      }
      break;
    }
  }

  /**
   * Logs msg at info level under the JCI tag.
   */
  public static void addDebugInfo(String msg) {
    Log.i(JCI_DEBUG , msg);
  }
}
