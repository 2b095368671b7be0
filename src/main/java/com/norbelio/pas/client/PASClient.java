/*
 * Implements an on-device activation client: it loads a bundled config and a localized label file,
 * keeps activation state in a 13-slot record store, and sends an encrypted activation request over
 * SMS or HTTP. initPASClient must run first, because it fills PASConfig, the labels, the device
 * IMEI, the record store, the push listeners and the magic key sequence that the other methods
 * read. showActivationMainMenu and commandAction move the user through LCDUI screens; confirming
 * the terms starts a thread whose run calls productActivate, which builds the request with
 * compileMessage, sends it and schedules a retry timer. Replies arrive through
 * notifyIncomingMessage or the HTTP response. They are decrypted with Blowfish-CBC under a key
 * that genKey derives from the IMEI, the product id and a config code, and productSetStatus
 * applies them to the stored paid fee and the encrypted activated flag that productIsActivated
 * checks.
 */
package com.norbelio.pas.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.PushRegistry;
import javax.microedition.io.UDPDatagramConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public final class PASClient implements Runnable, CommandListener, MessageListener {

	protected String testsmsAddress;
	protected static final boolean DEBUG = false;
	protected static final boolean DEBUG2 = false;

	private Display parentDisplay = null;
	private MIDlet parentMIDlet = null;
	/**
	 * Result of validateJADParameter; initPASClient only builds and reads the record store when
	 * this is true.
	 */
	protected boolean validJAD;
	protected String sImei = "";
	protected String sPid = "";
	protected String sPrice = "";
	protected String sPinfo = "";
	protected String smsAddress = "";
	protected String sEncryptedMessage;
	protected String sMessageInfo;
	protected String sMessageType;
	/**
	 * Price as an integer, parsed from sPrice after CR and LF are stripped; it stays 0 when the
	 * parse fails and drives message counts and fee comparisons.
	 */
	protected int productPrice = 0;

	/**
	 * Compared with MAXATTEMPT in setResend; the success, failure and give-up paths all set it
	 * back to 0.
	 */
	protected int resendAttempt = 0;

	/**
	 * totalNoOfMessage = amount of total message need send
	 * noOfSentSMS = no. of sms sent
	 */
	protected int totalNoOfMessage = 0;
	protected int noOfSentSMS = 0;
	protected int outstandingFee = 0;
	protected int paidFee = 0;
	protected String hotline = "";
	protected String transactionID;
	protected boolean regToPush = false;

	/**
	 * Lines of the /config resource split on "\n", indexed by the constants below; a line may keep
	 * a trailing "\r", which is why several readers trim or strip it.
	 */
	protected String[] PASConfig;
	/**
	 * Label file split into blocks at blank lines, then each block into lines; block 0 holds
	 * button captions and blocks 1 to 24 hold menu definitions.
	 */
	protected String[][] PASLabel;

	// Constant
	protected static final int MAXMTPRICE = 20;
	/**
	 * MAXMTPRICE is the fee one outgoing message covers, so productActivate divides the
	 * outstanding fee by it and rounds up. For example, a price of 50 with nothing paid gives 50 /
	 * 20 = 2 with 10 left over, so 3 messages. MAXATTEMPT bounds how many retries setResend
	 * schedules.
	 */
	protected static final int MAXATTEMPT = 3;

	// PASConfig variables Index
	protected static final int PID = 0;
	protected static final int PPRICE = 1;
	protected static final int PINFO = 2;
	protected static final int PASNUMBER = 3;
	protected static final int PASPORT = 4;
	protected static final int PASLABELFILE = 5;
	protected static final int PASTYPE = 6;
	protected static final int PASDIRECTURL = 7;
	protected static final int PASPRODUCTNAME = 8;
	/**
	 * Index 19 follows the ten per-digit codes at indices 9 to 18, which getActivationKey selects
	 * as 9 plus the last IMEI digit.
	 */
	protected static final int PASHOTLINE = 19;
	protected static final int PASMAGICKEY = 20;

	/**
	 * Holds "2.0" or "2.1"; it picks the message layout, the padding widths, and whether the point
	 * card number and answer flag are collected and sent.
	 */
	protected static final int SMSVERSION = 21;
	protected static final int BRAND = 22;
	/**
	 * Config line with the retry and status window in milliseconds; validateJADParameter falls
	 * back to 300000 when it is missing or not numeric.
	 */
	protected static final int REFRESHTIMEINDEX = 23;
	/**
	 * Config line compared case-insensitively with "true" to decide whether the first launch shows
	 * the restart screen.
	 */
	protected static final int PAFIRSTRESTART = 24;
	protected static boolean enableFirstRestart = true;

	protected static final String MESSAGETYPE = "BPIPA2";
	/**
	 * Classpath resource name passed to readFile by getConfig.
	 */
	protected static final String CONFIGFILE = "/config";
	protected static final String DELIMITER = "\n";
	protected static final String DELIMITER2 = ",";
	protected static final String DELIMITER3 = ":";

	// IMEI per brand (not in used)
	protected String SEIMEI;
	protected String NOKIAS60IMEI;
	protected String NOKIAS40IMEI;
	protected String NOKIAIMEI;
	protected String MOTOROLAIMEI1;
	protected String MOTOROLAIMEI2;
	protected String SAMSUNGIMEI;
	protected String SIEMENSIMEI;

	// Related SYSTEM PROPERTY key
	protected String LOCALE;
	protected static final String PLATFORM = "microedition.platform";

	// System constants
	protected static final String SOCKET = "socket://";
	protected static final String DATAGRAM = "datagram://";
	/**
	 * Prefix for message URLs: followed by ":" and a port it gives the local server address from
	 * smsRegisterToAMS, and followed by the configured number it gives the send address
	 * smsAddress.
	 */
	protected static final String SMS = "sms://";
	protected static final String PORT = ":5000";

	// Connection Mode
	public static final int HTTPMODE 			= 	100;
	/**
	 * The public constructor always selects SMSMODE; HTTPMODE only comes through the private
	 * constructor.
	 */
	public static final int SMSMODE 			= 	101;

	// Sms version
	public static final String VERSION20 	= 	"2.0";
	public static final String VERSION21 	= 	"2.1";

	// Brand String
	protected static final String SONYERICSSON		= 	"SE";
	protected static final String NOKIAS40 			=	"NOKIAS40";
	protected static final String NOKIAS60 			=	"NOKIAS60";
	protected static final String SAMSUNG 			=	"SAMSUNG";
	protected static final String MOTOROLA 			= 	"MOTOROLA";
	protected static final String SIEMENS  			= 	"SIEMENS";
	protected static final String SHARP 				= 	"SHARP";
	protected static final String TOSHIBA 			= 	"TOSHIBA";

	// index to be used in record store
	protected static final int PARECORDNO = 13;
	/**
	 * Record ids for slots 0 to 12; RMS numbers records from 1, and initPASrs adds the 13 records
	 * in order to a fresh store so that slot i lands on id i + 1.
	 */
	protected static final int PARECORDID[] = {1,2,3,4,5,6,7,8,9,10,11,12,13};
	/* encrypted activation status*/
	protected static final int RID1 = 0;
	/* not in used*/
	protected static final int RID2 = 1;
	/* actual sms sent*/
	protected static final int RID3 = 2;
	/* actual total messages need to sent*/
	protected static final int RID4 = 3;
	/* received product price (paid fee)*/
	protected static final int RID5 = 4;
	/* number of message received*/
	protected static final int RID6 = 5;
	/* record starting point (timestamp)*/
	protected static final int RID7 = 6;
	/* not in used*/
	protected static final int RID8 = 7;
	/* PRODUCT STATUS*/
	protected static final int RID9 = 8;
	/* is first time running the app (for first restart)*/
	protected static final int RID10 = 9;
	/* REGISTRED PUSH*/
	protected static final int RID11 = 10;
	/* FIRST TIME run the app (to decide to show TnC or not)*/
	protected static final int RID12 = 11;
	/* RECEIVED sms message body*/
	protected static final int RID13 = 12;

	/**
	 * Stays at its default; only tmpNoOfReceivedSMS below is changed, by productSetStatus on each
	 * accepted reply.
	 */
	protected static int tmpTotalNoOfMessage;
	protected static int tmpNoOfReceivedSMS = 0;
	/**
	 * Cached copy of slot RID7, refreshed by paTimeStamp; firstTimeSeal also writes its value
	 * here.
	 */
	protected long timeStamp = 0;
	protected long currentTime;

	/**
	 * Return values of smsSendMessage; productActivate treats anything other than SMSOK as a
	 * failed send.
	 */
	protected static final String SMSFAIL = "smsfail";
	protected static final String SMSOK = "smsok";
	protected boolean push = false;

	protected static final int MESSAGETYPELENGTH = 6;
	/**
	 * Width of the device id field in a request; compileMessage tops a 17-digit id up to this
	 * width with digits taken from the clock.
	 */
	protected static final int IMEILENGTH = 20;
	/**
	 * The configured price string may have at most this many characters, and compileMessage
	 * zero-pads the numeric price to the same width.
	 */
	protected static final int PPRICELENGTH = 4;
	/**
	 * validateJADParameter rejects a product id of any other length, and genKey takes the first
	 * seven of its characters.
	 */
	protected static final int PIDLENGTH = 8;
	/**
	 * Underscore padding widths used before encryption: 31 for the request under version 2.1 and
	 * for the message info in warranty messages, 47 for the request under version 2.0 and for the
	 * transaction id.
	 */
	protected static final int ENCRYPTED44 = 31;
	protected static final int ENCRYPTED64 = 47;
	protected static final int ENCRYPTED96 = 71;

	protected static final int MESSAGEINFOLENGTH = 23;
	protected static final int ACTIVATIONSMSLENGTH = 96;

	/**
	 * Status codes stored as decimal text in slot RID9; any value that cannot be read or parsed is
	 * treated as NOTSTARTED.
	 */
	protected static final int NOTSTARTED = 8001;
	protected static final int INPROGRESS = 8002;
	protected static final int FAIL = 8003;
	protected static final int COMPLETED = 8004;
	/**
	 * In-memory only: lets showTnC tell an activation running in this session from one that has
	 * already finished.
	 */
	private boolean inProgress = false;

	/**
	 * Text values stored in slot RID11 by registryStatus; productActivate aborts when
	 * amsConnection returns NOPUSH.
	 */
	protected static final String NOPUSH = "NOPUSH";
	protected static final String PUSH = "PUSH";
	/**
	 * Stored in slot RID12 once the one-time terms are accepted or an activation starts, so
	 * showTnC stops showing the first-run terms.
	 */
	protected static final int NOTFIRSTTIME = 8101;

	protected String[] connections;
	/**
	 * MessageConnections opened by checkPushConnection with this object as their listener;
	 * closePASClientMessageListener drains and closes them.
	 */
	private Vector listeners = new Vector();

	private BinaryMessage bMessage;
	private TextMessage tMessage;
	protected String messageText = "this is a test";

	private int pasStatus;
	private int noOfReceivedSMS;

	/**
	 * Either SMSMODE or HTTPMODE; productActivate, compileMessage and amsConnection branch on it.
	 */
	protected int Mode;
	private Vector messageBeingSent;
	private Vector messageSend;

	// Exception Code
	protected static final String EXCEPTION = "J001";
	protected static final String IOEXCEPTION = "J002";
	protected static final String SECURITYEXCEPTION = "J003";
	protected static final String CLASSNOTFOUNDEXCEPTION = "J004";
	protected static final String RECORDSTOREEXCEPTION = "R001";
	protected static final String RECORDSTOREFULLEXCEPTION = "R002";
	protected static final String RECORDSTORENOTFOUNDEXCEPTION = "R003";
	protected static final String RECORDSTORENOTOPENEXCEPTION = "R004";
	protected static final String CRYPTOEXCEPTION = "C001";
	protected static final String ARRAYINDEXOUTOFBOUNDSEXCEPTION = "J001";

	/* ~ Mode + Error Code */
	protected static final String ACTIVATIONPROBLEMMCODE = "M001";
	protected static final String AUTOSTARTPROBLEMMCODE = "M002";
	protected static final String HELPMCODE = "M003";
	protected static final String NOTABLETORECEIVESMSPROBLEMMCODE = "M004";
	protected static final String PLATFORMREQUESTMCODE = "M005";
	protected static final String TNCMCODE = "M006";
	protected static final String WARRENTYMCODE = "M007";
	/**
	 * Set just before setResend in productActivate.
	 */
	private static boolean isRunThru = false;
	/**
	 * Captured in initPASClient before slot RID10 is overwritten with 1000, so it is true only on
	 * the launch that finds the slot unset.
	 */
	private static boolean isFirstTimeRunning = false;
	/**
	 * The text field of the form shown last; getTextFieldString reads the activation code or point
	 * card number from it.
	 */
	private static TextField field = null;
	/**
	 * Check box of the terms form or the point card form; getEnteredAnswerFlag reads whichever was
	 * built last.
	 */
	private static ChoiceGroup checkBox = null;
	/**
	 * Last text read from the field; the point card form prefills its field with it.
	 */
	private static String fieldText = "";
	/**
	 * Rows of the activation method list, each a label line split on ":" into display text and a
	 * function tag.
	 */
	private static String[][] listItems = null;

	// MENU + CONFIG TYPE
	private static final int LISTITEMINDEX = 2;
	/**
	 * ITEMTEXT and ITEMFUNCTION index one split list row; LISTITEMINDEX means list rows start at
	 * slot 2 of a menu definition, after its id and title.
	 */
	private static final int ITEMTEXT = 0;
	private static final int ITEMFUNCTION = 1;

	/**
	 * Function tags that commandAction matches to pick point card, SMS or code activation.
	 */
	protected static final String BYSMS = "BYSMS";
	protected static final String BYCODE = "BYCODE";
	protected static final String BYPOINTCARD = "BYPOINTCARD";
	/**
	 * Required point card length; compileMessage and getEnteredPointCardNumber substitute fifteen
	 * zeros when none is usable.
	 */
	protected static final int POINTCARDNOLENGTH = 15;
	protected static boolean showWarrenty = false;
	/**
	 * Point card number entered by the user; compileMessage sends it only for version 2.1 and
	 * unknown versions.
	 */
	private static String pointCardNo = "";
	/**
	 * "Y" or "N" from the check box; compileMessage sends NOANSWERFLAG when it is not exactly one
	 * non-blank character.
	 */
	private static String answerFlag = "";
	protected static final String NOANSWERFLAG = "X";
	/**
	 * warrentyMessage takes this many trailing characters of the stored reply history as the
	 * transaction id.
	 */
	private int transactionIdLength;
	/**
	 * Plaintext that productSetActivated encrypts into slot RID1 and productIsActivated compares
	 * the decryption against.
	 */
	private static String activatedMessage = "ACTIVATED";
	protected static final String PARECORD = "PARECORD";

	protected static final int HTTPMESSAGE = 101;
	protected static final int SMSMESSAGE = 102;

	/**
	 * Query parameter names used when compileMessage builds an HTTP request.
	 */
	protected static final String PNUM = "PNUM";
	protected static final String AID = "AID";
	protected static final String FEE = "FEE";
	protected static final String TIME = "TIME";
	protected static final String AREQ = "AREQ";
	protected static final String MI = "MI";

	/**
	 * Button captions from label block 0; commandAction identifies a command by comparing its
	 * label with these strings.
	 */
	private String okButton;
	private String cancelButton;
	private String aboutButton;
	private String resetButton;
	private String continueButton;
	private String backButton;
	private String acceptButton;
	private String closeButton;
	private String restartButton;

	// MENU STRING ARRAYS
	private String[] tncMenu;
	/**
	 * Each menu array is one label block: slot 0 the id that commandAction matches, slot 1 the
	 * title, slot 2 the content, and for input screens the field title, field content and check
	 * box label.
	 */
	private String[] activatedMenu;
	private String[] warrentyMenu;
	private String[] helpMenu;
	private String[] activateProblemMenu;
	private String[] notAbleToReceiveMenu;
	private String[] autoStartProblemMenu;
	private String[] sendSMSProblemMenu;
	private String[] showProductStatusMenu;
	private String[] showMainMenu;
	private String[] inprogressMenu;
	private String[] activationFailMenu;
	private String[] showOnceTnCMenu;
	private String[] showRetryMenu;
	private String[] showRestartAppMenu;
	private String[] showDoNotCloseMenu;
	private String[] showHoldReturnKeyMenu;
	private String[] showHoldHangUpKeyMenu;
	private String[] showInputActivationCodeMenu;
	private String[] ActivationMainMenu;
	private String[] ActivationFailPage;
	private String[] ActivatedSuccessfully;
	private String[] showInputPointCardNumberMenu;
	private String[] invalidPointCardNumber;

	// Menu Type
	private static final int MENUNO = 0;
	/**
	 * Positions inside a menu definition block; CHECKBOX is slot 5, so menus with a check box need
	 * at least six lines.
	 */
	private static final int MENUTITLE = 1;
	private static final int MENUCONTENT = 2;
	private static final int FIELDTITLE = 3;
	private static final int FIELDCONTENT = 4;
	private static final int CHECKBOX = 5;

	private byte[] config;
	/**
	 * Id of the screen shown last; every show method sets it and commandAction dispatches on it.
	 */
	private String currentMenu;
	/**
	 * Static buffer reused by readFile; it is reset at the start of each read and returned as a
	 * new array.
	 */
	static ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();

  /**
   * Maps each 6-bit value to its output byte in base64Encode; initBase64Char builds the reverse
   * table from it, so encoding and decoding depend on the same table.
   */
  private static final byte BASE64ENCODECHAR[] = { 65, 66, 67, 68, 69, 70, 71,
            72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88,
            89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110,
            111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51,
            52, 53, 54, 55, 56, 57, 46, 47};
  /**
   * Reverse table built lazily by initBase64Char: a 6-bit value for each encoded byte, -2 for
   * whitespace and -3 for padding.
   */
  private static byte BASE64DECODECHAR[] = null;

  /**
   * performEncrypt always builds a new padded CBC cipher here; performDecrypt reuses it and only
   * builds one when it is null.
   */
  private BufferedBlockCipher cipher;

	private String midletClassName;
	private String pushInfo;
	private String SOCKETPROTOCOL;
	/**
	 * Filter passed to PushRegistry.registerConnection in httpRegisterToAMS.
	 */
	String pushFilter;
	/**
	 * When false, destroyParentMIDlet does nothing.
	 */
	boolean allowDestroy;

	private HttpConnection httpConn;
	private OutputStream os;
	private String HOST;
	private String HTTPPROTOCOL;
	private String[][] httpHeader;
	private String HTTPURL;
	protected int connectionType;
	/**
	 * Connection shared by the HTTP pair: httpPublishInboundConnection opens it and
	 * httpReceiveConnection reads the body and closes it, so they must be called in that order.
	 */
	private static HttpConnection hc = null;
	/**
	 * Milliseconds used both as the delay before setResend's retry and as the window after which
	 * showTnC and productActivate restart the stored timestamp.
	 */
	private int REFRESH_TIME;
	/**
	 * Recreated by each setResend; productActivate and notifyIncomingMessage cancel it.
	 */
	private Timer aTimer;
	private TTask tTask;
	protected int timerCounter;

	protected static String testMessage;
	protected String decryptedMessage;

	private Command cancelCommand;
	private Command aboutCommand;
	private Command okCommand;
	private Command resetCommand;
	private Command continueCommand;
	private Command backCommand;
	private Command acceptCommand;
	private Command closeCommand;
	private Command restartCommand;
	/**
	 * Only guards the start of the activation thread in commandAction.
	 */
	Object threadLock;
	private static boolean[] selected = null;

	public Displayable parentMenu;
	private TextBox tbPAS;
	/**
	 * Ten rows of ten substitution characters; stupidEncrypt and stupidDecrypt pick a row from a
	 * seed digit and map digit d to column d.
	 */
	private static final char[][] cipherChar = {
		{'A','B','C','D','E','F','G','H','I','K'},
		{'V','s','e','Q','E','F','G','z','b','K'},
		{'g','B','P','D','p','F','G','H','l','K'},
		{'A','Q','C','P','l','c','G','p','I','z'},
		{'A','l','C','D','F','E','G','h','q','z'},
		{'A','a','C','G','E','F','D','g','q','K'},
		{'A','B','C','D','L','F','G','q','I','w'},
		{'Q','s','o','D','e','F','G','C','q','K'},
		{'B','A','G','D','E','f','C','P','n','m'},
		{'k','K','C','D','Q','F','G','a','j','x'}
	};

	// set while a message is being sent and its count saved
	private static boolean bAtomicitySendSaveProtection = false;

	// Key Variable
	public static final int _0 = 0, _1 = 1, _2 = 2, _3 = 3, _4 = 4, _5 = 5, _6 = 6, _7 = 7,
			_8 = 8, _9 = 9, _UP = 10, _DOWN = 11, _LEFT = 12, _RIGHT = 13, _ASTERISK = 14,
			_SHARP = 15;

	/**
	 * Sixteen slots: indices 0 to 9 stand for the digit keys and 10 to 15 for the _UP to _SHARP
	 * keys; keyPressed translates a device key code to the index that holds it.
	 */
	private int[] mappedKeyCode;
	/**
	 * Ring of the last keys pressed, compared position by position with magicCode.
	 */
	private int[] pressedKeys;
	private int[] magicCode;
	/**
	 * Next write position in pressedKeys and also the length of the prefix checked so far.
	 */
	private int keyPointer;
	private boolean magicKeyEnabled;
	private boolean keyInitiated;
	/**
	 * Number of codes in the configured magic sequence; the sequence completes once this many keys
	 * match.
	 */
	private int keyLength;

	/**
	 * Public entry point; always selects SMS mode.
	 */
	public PASClient() {
		this(SMSMODE);
	}

	/**
	 * Sets defaults only; the REFRESH_TIME given here is replaced by validateJADParameter during
	 * initPASClient.
	 */
	private PASClient(int mode) {
		this.messageBeingSent = new Vector();
		this.messageSend = new Vector();
		this.transactionIdLength = 10;
		this.cipher = null;
		this.pushFilter = "*";
		this.allowDestroy = true;
		String[][] header = {{"User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0"}, {"Content-Language", "en-US"},
				{"Accept", "text/xml"}, {"Connection", "close"}, {"Content-Type", "appllication/x-www-form-urlencoded"},
				{"Content-Length", ""}, {"Get Method", "GET"}};
		this.REFRESH_TIME = 10000;
	  this.threadLock = new Object();
		this.parentMenu = null;

		this.mappedKeyCode = new int[16];
		this.pressedKeys = new int[20];
		this.magicCode = new int[20];
		this.keyPointer = 0;
		this.magicKeyEnabled = false;
		this.keyInitiated = false;
		this.keyLength = 0;

	    this.Mode = mode;
	}

	/**
	 * Reads slot RID9; an empty slot or an unreadable store gives "", which fails the parse and so
	 * counts as NOTSTARTED.
	 */
	private int pasClientStatus() {
		String status = convertUTF8ByteToString(paRecordRead(RID9));
		int mpStatus;

		try {
			mpStatus = Integer.parseInt(status);
		} catch (NumberFormatException e1) {
			mpStatus = NOTSTARTED;
		}

		return mpStatus;
	}

	/**
	 * Like the other one-argument accessors below, it writes the slot and then reads it back, so
	 * the return value is what the store now holds.
	 */
	private int pasClientStatus(int iStatus) {
		paRecordSave(iStatus, RID9);
		return pasClientStatus();
	}

	/**
	 * Caches the count in noOfSentSMS; unlike its neighbours it does not catch
	 * NumberFormatException, so a non-numeric slot throws to the caller.
	 */
	private int numberOfSentSMS() {
		String sSMS = convertUTF8ByteToString(paRecordRead(RID3));

		int iSMS = Integer.parseInt(sSMS);
		this.noOfSentSMS = iSMS;

		return iSMS;
	}

	private int numberOfSentSMS(int iSMS) {
		paRecordSave(iSMS, RID3);
		return numberOfSentSMS();
	}

	/**
	 * Slot RID4 holds the number of messages the current activation needs; unparseable content
	 * reads as 0.
	 */
	private int totalNoOfMessage() {
		String sMessage = convertUTF8ByteToString(paRecordRead(RID4));

		int iMessage;

		try {
			iMessage = Integer.parseInt(sMessage);
		} catch (NumberFormatException e) {
			iMessage = 0;
		}

		this.totalNoOfMessage = iMessage;

		return iMessage;
	}

	private int totalNoOfMessage(int iMessage) {
		paRecordSave(iMessage, RID4);
		return totalNoOfMessage();
	}

	/**
	 * Besides returning the stored fee this refreshes the paidFee field, which productSetStatus
	 * and productActivate rely on before doing arithmetic with it.
	 */
	private int paidFee() {
		String sFee = convertUTF8ByteToString(paRecordRead(RID5));

		int iFee;

		try {
			iFee = Integer.parseInt(sFee);
		} catch (NumberFormatException e) {
			iFee = 0;
		}

		this.paidFee = iFee;

		return iFee;
	}

	private int paidFee(int iFee) {
		paRecordSave(iFee, RID5);
		return paidFee();
	}

	/**
	 * Caches the stored count in noOfReceivedSMS, so notifyIncomingMessage can increment the field
	 * and write it back.
	 */
	private int numberOfReceivedMessage() {
		String sMessage = convertUTF8ByteToString(paRecordRead(RID6));

		int iMessage;

		try {
			iMessage = Integer.parseInt(sMessage);
		} catch (NumberFormatException e) {
			iMessage = 0;
		}

		this.noOfReceivedSMS = iMessage;

		return iMessage;
	}

	private int numberOfReceivedMessage(int iMessage) {
		paRecordSave(iMessage, RID6);
		return numberOfReceivedMessage();
	}

	/**
	 * Slot RID7 holds a System.currentTimeMillis value as decimal text; 0 when unset or
	 * unreadable.
	 */
	private long paTimeStamp() {
		String sTimestamp = convertUTF8ByteToString(paRecordRead(RID7));

		long Timestamp;

		try {
			Timestamp = Long.parseLong(sTimestamp);
		} catch (NumberFormatException e1) {
			Timestamp = 0;
		}

		this.timeStamp = Timestamp;

		return Timestamp;
	}

	private long paTimeStamp(long timestamp) {
		paRecordSave(Long.toString(timestamp), RID7);
		return paTimeStamp();
	}

	/**
	 * Slot RID12 starts as "0" and holds NOTFIRSTTIME once the one-time terms have been accepted
	 * or an activation has started.
	 */
	private int firstTimeSeal() {
		String timeSeal = convertUTF8ByteToString(paRecordRead(RID12));

		int iSeal;

		try {
			iSeal = Integer.parseInt(timeSeal);
		} catch (NumberFormatException e1) {
			iSeal = 0;
		}

		this.timeStamp = iSeal;

		return iSeal;
	}

	private int firstTimeSeal(int iTimeSeal) {
		paRecordSave(Long.toString(iTimeSeal), RID12);
		return firstTimeSeal();
	}

	/**
	 * Writes the 1001 or 1000 marker and reads it back through the overload below.
	 */
	private boolean isFirstTimeRunning(boolean isFirst) {
		if(isFirst) {
			// 1001 = is first time running (not yet auto restart)
			paRecordSave(Integer.toString(1001), RID10);
		} else {
			// 1000 = is not first time running (already auto restart)
			paRecordSave(Integer.toString(1000), RID10);
		}

		return isFirstTimeRunning();
	}

	/**
	 * Only the value 1000 means not first; the initial "0", 1001 and anything unparseable all
	 * report true.
	 */
	private boolean isFirstTimeRunning() {
		int isFirst;
		boolean outFirst;

		String inFirst = convertUTF8ByteToString(paRecordRead(RID10));
		try {
			isFirst = Integer.parseInt(inFirst);
		} catch (NumberFormatException e) {
			isFirst = 0;
		}

		if(isFirst == 1000) {
			// is not first time running
			outFirst = false;
		} else {
			outFirst = true;
		}

		return outFirst;
	}

	/**
	 * Slot RID13 holds every received reply joined with commas; a fresh store holds "0".
	 */
	private String receivedMessage() {
		String s = "";
		s = convertUTF8ByteToString(paRecordRead(RID13));
		s.toString();
		return s;
	}

	private String receivedMessage(String set) {
		paRecordSave(set, RID13);
		return receivedMessage();
	}

	/**
	 * The "0" placeholder is replaced rather than joined: "0" plus "a" gives "a", and then adding
	 * "b" gives "a,b".
	 */
	private void addReceivedMessage(String newMesaage) {
		String tmpM = receivedMessage();
		if(tmpM.equals("0")) {
			receivedMessage(newMesaage);
		} else {
			receivedMessage(tmpM + "," + newMesaage);
		}
	}

	/**
	 * The screen that each show method returns to; the show methods draw nothing while it is null.
	 */
	public final void setDisplayableMenu(Displayable parent) {
		this.parentMenu = parent;
	}

	/**
	 * Records the return screen first so that screens shown during initialisation have somewhere
	 * to go back to.
	 */
	private boolean initPASClient(MIDlet parent, Displayable currentMenu, PASListener listener) {
		parentMenu = currentMenu;
		return initPASClient(parent);
	}

	/**
	 * Must be called before any screen or activation method, because it loads PASConfig and the
	 * labels that everything else indexes.
	 */
	public final boolean initPASClient(MIDlet parent) {
		this.parentMIDlet = parent;
		this.parentDisplay = Display.getDisplay(parentMIDlet);
		this.validJAD = this.validateJADParameter();

		this.midletClassName = this.parentMIDlet.getClass().getName();

	  // Read after validateJADParameter has filled PASConfig.
	  if(PASConfig[PAFIRSTRESTART].toLowerCase().equals("true")) {
		  enableFirstRestart = true;
	  } else {
		  enableFirstRestart = false;
	  }

	  try {
		  // Config lines can carry "\r" or "\n", which would break Integer.parseInt; if parsing
		  // still fails the price stays 0.
		  this.productPrice = Integer.parseInt(replaceAll(replaceAll(this.sPrice, "\r", ""), "\n", ""));
	  } catch(Exception e) {}

	  // The record store is only created and read when the configuration is valid.
	  if(validJAD) {
		  this.initPASrs();
		  numberOfReceivedMessage();
		  pasClientStatus();
		  if(enableFirstRestart) {
			  // Read the flag before overwriting it, so only the first launch on a freshly
			  // initialised store sees true.
			  isFirstTimeRunning = isFirstTimeRunning();
			  isFirstTimeRunning(false);
		  }
	  }

	  // Push listeners and the magic key are set up whether or not the configuration was valid.
	  this.checkPushConnection();
	  this.readMagicKey();

	  return validJAD;
	}

	/**
	 * True only when the store exists and every one of the 13 slots reads back as a non-empty
	 * array; a failed read also yields an empty array and so counts as not ready.
	 */
	private boolean isPASrsReady() {
		boolean result = true;

		String paRecord = PARECORD;
		if(!rsIsExist(paRecord)) {
			return false;
		}
		// Loops over slot indices 0 to 12, which paRecordRead maps to record ids 1 to 13.
		for(int i = 0; i < PARECORDID.length; i++) {
			byte[] tmp = paRecordRead(i);
			if(tmp == null) {
				result = false;
				break;
			}
			if(tmp.length <= 0) {
				result = false;
				break;
			}
		}

		return result;
	}

	/**
	 * Rebuilds the store from scratch whenever any slot is missing or empty, so a partial store is
	 * never patched in place.
	 */
	private void initPASrs() {
		// check PAID
		boolean initPa = isPASrsReady() ? false : true;

		// The store is deleted before it is recreated so that the added records start again at id
		// 1, matching PARECORDID.
		if(initPa) {
			// remove first
			String paRecord = PARECORD;
			if(rsIsExist(paRecord)) {
				rsDelete(paRecord);
			}
			// create rs
			rsCreate(paRecord);
			initPa = true;
		}
		if(initPa) {
			// Default slot contents: RID1 holds an encrypted "0", RID9 holds the NOTSTARTED code
			// and every other slot holds "0".
			byte[][] newData = new byte[PARECORDNO][];
			int[] newID = new int[newData.length];
			int[] newOffset = new int[newData.length];
			for(int i = 0; i < newData.length; i++) {
				byte[] dummy;
				if(i == RID1) {
					// RID1 is encrypted with the device key, so productIsActivated decrypts it to
					// "0" and reports not activated.
					dummy = genKey();
					dummy = performEncrypt(dummy, "0");
				} else if(i == RID9) {
					String tmp = "8001";
					dummy = convertStringtoUTF8Byte(tmp.toCharArray());
				} else {
					String tmp = "0";
					dummy = convertStringtoUTF8Byte(tmp.toCharArray());
				}
				newData[i] = dummy;
				newID[i] = 0;
				newOffset[i] = dummy.length;
			}

			// add data to recordstore
			rsAdd(PARECORD, newData, newID, newOffset);
		}
	}

	/**
	 * Pipeline: UTF-8 bytes, Blowfish-CBC with padding under genKey, the custom base64, then one
	 * char per byte; convertResponseStringToDecryptedString undoes each step in reverse.
	 */
	private String convertToEncryptedRequestString(String sPrice) {

		byte[] encrypt = genKey();


		byte[] tmp = performEncrypt(encrypt, sPrice);
		byte[] tmpEncode = base64Encode(tmp);
		String sEncrypt = getAsciiString(tmpEncode);
		return sEncrypt;
	}


	/**
	 * performDecrypt trims the result, which removes the zero bytes left unused in its output
	 * buffer.
	 */
	private String convertResponseStringToDecryptedString(String respond) {

		byte[] tmp = getAsciiByte(respond);
		// decode the encrypted byte
		tmp = base64Decode(tmp);
		// decrypt byte back to text
		String decryptedText = performDecrypt(genKey(), tmp);

		return decryptedText;
	}

	/**
	 * Writes the deactivated flag, then deletes the store and rebuilds it, so every slot returns
	 * to its default and the status ends as NOTSTARTED.
	 */
	private void productDeactivate() {
		byte[] rid1 = performEncrypt(genKey(), "0");
		paRecordSave(rid1, RID1); //product default status : deactivate
		rsDelete(PARECORD);
		initPASrs();
		paidFee(); //received product price
		pasClientStatus(NOTSTARTED); //new status = not started
		inProgress = false;
	}

	/**
	 * if input string length is less than desired length
	 * add extra space "_" at the end
	 * e.g. input = 123456
	 * input length = 6
	 * input desequenceLength = 10
	 * output = 123456____
	 * @param input String
	 * @param desequenceLength int
	 * @return String
	 */
	private static  String padToLength(String input, int desequenceLength){
		// Builds the run of underscores one character at a time, desequenceLength minus the input
		// length in total.
		String space = "";
		if(input.length() <= desequenceLength) {
			for(int i =0; i < desequenceLength-input.length();i++) {
				space += "_";
			}
		} else {
			input.substring(0, desequenceLength);
		}

		input = input + space;
		return input;
	}

	/**
	 * Removes every underscore, not only trailing padding, so a real underscore inside a reply is
	 * lost as well.
	 */
	private String unPaddingSpace(String input){
		String msg = null;

		msg = replaceAll(input, "_", "");
		return msg;
	}

	/**
	 * Encrypts the configured price and info separately, appends locale, platform name with
	 * "SonyEricsson" shortened to "SE" and the raw IMEI, then base64-encodes the whole through the
	 * String overload.
	 */
	private String setWholeMessage() {

		String locale = System.getProperty("microedition.locale");
		String s1 = System.getProperty(PLATFORM);
		String s0 = this.sImei;
		s1 = replaceAll(s1, "SonyEricsson", "SE");

		// (Price) $ translate return to encrypted String
		String encryptedPrice = convertToEncryptedRequestString(this.PASConfig[PPRICE]);
		// (info) $ translate return to encrypted String
		String encryptedInfo = convertToEncryptedRequestString(this.PASConfig[PINFO]);

		String tmp = locale + s1 + s0;
		tmp = base64Encode(encryptedPrice + encryptedInfo + tmp);

		return tmp;
	}

	private String amsConnection() {
		String resend = null;
		switch(this.Mode) {
			case HTTPMODE:
				resend = "PUSH";
				break;

			case SMSMODE:
				resend = smsRegisterToAMS();
				break;

			default:
				resend = "PUSH";
				break;
		}

		return resend;
	}


	//activate product using unlock code
	private boolean activateWithCode(String s) {
		// The entered code is compared with computeActivationCode's value for the current day.
		if(this.computeActivationCode().equals(s)) {
			// Builds a reply of the form "imei;;;0000" so productSetStatus sees four fields, an
			// empty status and a fee of 0, and marks the product activated.
			this.messageText = genLongIMEIString(this.sImei) + ";;;0000";
			this.productSetStatus();
			return true;
		} else {
			return false;
		}

	}



	/**
	 * compute activation code
	 * code = base64((pid XOR imei) XOR (date + "000000"))
	 */
	private String computeActivationCode() {
		// Both operands are cut to the product id length, 8 bytes, because XorByteArray returns
		// null for arrays of different lengths.
		String sImei;
		long lImei;
		byte[] aPid;
		byte[] aImei;
		byte[] aDate;


		// retrieve IMEI and pid
		sImei = genLongIMEIString(this.sImei);
		aImei = convertStringtoUTF8Byte(sImei.toCharArray());
		aPid = convertStringtoUTF8Byte(this.PASConfig[PID].toCharArray());
		byte[] tmpAPid = new byte[aPid.length];
		// Keeps only the first eight bytes of the 17-digit IMEI.
		System.arraycopy(aImei, 0, tmpAPid, 0, aPid.length);
		aImei = tmpAPid;

		// get current date and store it in aDate
		long currentSecond = System.currentTimeMillis();
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime(new java.util.Date(currentSecond));
		// The year, zero-based month and day are added as integers, not joined, so for a year Y,
		// month index 2 and day 5 the string is the number Y + 7 followed by six zeros, and the
		// code changes from one day to the next.
		String sDate = (calendar.get(Calendar.YEAR) + calendar.get(Calendar.MONTH) + calendar.get(Calendar.DAY_OF_MONTH)) + "000000";
		byte[] aTmp = XorByteArray(aPid, aImei);

		aDate = sDate.getBytes();
		byte[] tmpADate = new byte[aTmp.length];
		// Keeps the first eight digits of that date string.
		System.arraycopy(aDate, 0, tmpADate, 0, tmpADate.length);
		aDate = tmpADate;

		byte[] sKey = XorByteArray(aTmp ,aDate);

		// The code the user must type is the base64 text of this 8-byte XOR result.
		sKey = base64Encode(sKey);
		String strKey = convertUTF8ByteToString(sKey);
		return strKey;
	}

	/**
	 * apply a received message "imei;status;info;fee" to the stored paid fee
	 * and mark the product activated when the status is empty
	 */
	private boolean productSetStatus() {
		// Every message is appended to the stored history first, including ones rejected below.
		boolean result = false;
		this.messageText.length();
		addReceivedMessage(this.messageText);
		String[] parts = split(this.messageText, ";");
		// A reply is applied only when it splits on ";" into exactly four fields and the first
		// field equals this device's 17-digit IMEI.
		if(parts.length == 4 && genLongIMEIString(this.sImei).trim().equals(parts[0].trim())) {
			try {
				// The "react" status resets the stored paid fee to the full product price instead
				// of adding to it.
				if(parts[1].equals("react")) {
					paidFee(this.productPrice);
				} else {
					// Reload the stored fee into the field, then add field 4 of the reply: a
					// stored 20 and a reply fee of "30" store 50.
					paidFee();
					this.paidFee += Integer.parseInt(parts[3].trim());
					paidFee(this.paidFee);
				}
				// Only an empty status field marks the product activated and makes the method
				// return true.
				if(parts[1].equals("")) {
					productSetActivated();
					result = true;
				}
				String sPaid = new StringBuffer().append(this.paidFee).toString();
				tmpNoOfReceivedSMS++;
				this.sPrice.trim().equals(sPaid.trim());
			} catch(NumberFormatException e) {
				e.printStackTrace();
			} catch(NullPointerException e) {
				e.printStackTrace();
			}
		}
		// COMPLETED is set here only when the stored fee has reached the price and showWarrenty is
		// true.
		if(this.paidFee >= this.productPrice && showWarrenty) {
			pasClientStatus(COMPLETED);
			if(showWarrenty) {
				showWarrenty();
			}
		}
		return result;
	}

	private static boolean checkPaidFee() {
		return true;
	}

	private void productActivate() {
		// Dispatches on the stored status; FAIL and COMPLETED fall through to send the request
		// without recomputing counts.
		switch(this.pasClientStatus()) {
			case NOTSTARTED:
			{
				// Marks the activation running and seals the first-run terms before any message
				// goes out.
				this.pasClientStatus(INPROGRESS);
				this.inProgress = true;
				firstTimeSeal(NOTFIRSTTIME);
				paidFee();
				// Messages needed are the unpaid fee divided by MAXMTPRICE, rounded up below. With
				// price 50 and 20 paid: 30 / 20 = 1, then 50 - 1 * 20 = 30 is positive, so 2 are
				// stored.
				this.totalNoOfMessage = (this.productPrice - this.paidFee) / MAXMTPRICE;
				if(this.productPrice - this.totalNoOfMessage * MAXMTPRICE > 0) {
					this.totalNoOfMessage++;
				}
				totalNoOfMessage(this.totalNoOfMessage);
				this.outstandingFee = this.productPrice;
				break;
			}
			case INPROGRESS:
			{
				// An activation already fully paid is completed and its retry timer cancelled
				// instead of sending again.
				if(this.paidFee >= this.productPrice && this.paidFee > 0) {
					this.pasClientStatus(COMPLETED);
					this.aTimer.cancel();
					return;
				}
				paidFee();
				// Recomputes the outstanding fee from the stored paid fee. With price 50 and 20
				// paid: outstanding 30, 30 / 20 = 1 message, and 20 - 1 * 20 = 0 leaves it at 1.
				this.outstandingFee = this.productPrice - this.paidFee;
				this.totalNoOfMessage = this.outstandingFee / MAXMTPRICE;
				totalNoOfMessage(this.totalNoOfMessage);
				if(this.paidFee - this.totalNoOfMessage * MAXMTPRICE > 0) {
					this.totalNoOfMessage++;
				}
				totalNoOfMessage(this.totalNoOfMessage);
				break;
			}
			default:
				break;
		}
		// Returns the user to the parent screen before the network work starts.
		parentDisplay.setCurrent(parentMenu);
		String sConnection = amsConnection();
		// An address of NOPUSH means no reply channel, so the activation is reset to NOTSTARTED
		// and nothing is sent.
		if(sConnection.equals(NOPUSH)) {
			this.pasClientStatus(NOTSTARTED);
			this.inProgress = false;
			return;
		}
		String[] message = compileMessage(sConnection);
		switch(this.Mode) {
			case HTTPMODE:
			{
				// Sends the request as a query string, then reads the whole response as text
				// lines.
				httpPublishInboundConnection(message);
				String[] lines = split(getAsciiString(httpReceiveConnection()), DELIMITER);
				for(int i = 0; i < lines.length; i++) {
					// Any line containing an <AKEY> element is a candidate reply: the tags are
					// stripped and the content decrypted like an SMS reply.
					if(lines[i].indexOf("<AKEY>") != -1) {
						String key = replaceAll(replaceAll(lines[i], "<AKEY>", ""), "</AKEY>", "");
						try {
							this.messageText = convertResponseStringToDecryptedString(key);
							this.messageText = unPaddingSpace(this.messageText);
						} catch(Exception e) {
							// A key that fails to decrypt is skipped and the next line is tried.
							continue;
						}
						if(this.productSetStatus()) {
							this.showActivatedRestartPage();
						}
					}
				}
				break;
			}
			case SMSMODE:
			{
				// A failed send resets the status to NOTSTARTED and shows the send problem screen
				// without scheduling a retry.
				if(!smsSendMessage(message, this.smsAddress).equals(SMSOK)) {
					this.pasClientStatus(NOTSTARTED);
					this.inProgress = false;
					this.showSendSMSProblem();
					return;
				}
				this.pasClientStatus(INPROGRESS);
				this.paTimeStamp();
				// When the last stored window is older than REFRESH_TIME the sent counter is reset
				// to 0 and a new window starts now.
				if(System.currentTimeMillis() > this.timeStamp + this.REFRESH_TIME) {
					this.noOfSentSMS = 0;
					this.numberOfSentSMS(this.noOfSentSMS);
					this.timeStamp = System.currentTimeMillis();
					this.paTimeStamp(this.timeStamp);
				}
				break;
			}
			default:
				break;
		}
		// Every path that reaches this point schedules a retry through setResend.
		isRunThru = true;
		if(isRunThru) {
			this.setResend();
		}
	}

	/**
	 * Sends one warranty message to the configured service number.
	 */
	private void productWarrenty() {
		String[] message = new String[1];
		message[0] = warrentyMessage();
		smsSendMessage(message, this.smsAddress);
	}

	private String warrentyMessage() {
		String result = "";
		String received = receivedMessage();
		try {
			// The info field is the third ";" field of the newest comma-separated reply.
			String[] messages = split(received, DELIMITER2);
			String[] fields = split(messages[messages.length - 1], ";");
			String messageInfo = fields[2];
			// The transaction id is the last transactionIdLength characters of the whole history;
			// a shorter history throws StringIndexOutOfBoundsException, which is caught and leaves
			// the result empty.
			String transactionId = received.substring(received.length() - this.transactionIdLength, received.length());
			String encrypted = convertToEncryptedRequestString(padToLength(transactionId, ENCRYPTED64));
			result = padToLength(messageInfo, ENCRYPTED44);
			// A fixed tag, then the encrypted transaction id padded to 47 characters, a ";", and
			// the info padded to 31 characters.
			result = "BPIPA30000" + encrypted + ";" + result;
		} catch(StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Activated means the store exists and slot RID1 decrypts under the device key to exactly
	 * "ACTIVATED".
	 */
	public final boolean productIsActivated() {

		if(rsIsExist(PARECORD) == false) {
			this.pasStatus = NOTSTARTED;
			return false;
		}
		String activatedResponse = "";
		byte[] data = paRecordRead(RID1);
		// An empty slot skips decryption and leaves the response empty, which reports false below.
		if (data.length > 0) {
	    	try {
				// decrypt data
				byte[] decryptKey = genKey();
				// Any exception while decrypting also reports not activated.
				activatedResponse = performDecrypt(decryptKey, data);
			} catch(Exception ex) {
				this.pasStatus = NOTSTARTED;
				ex.printStackTrace();
				return false;
			}
		}

		if(activatedMessage.equals(activatedResponse)) {
			return true;
		} else {
			return false;
		}
	}



	/**
	 * mark this product is activated and save status to record store
	 * method :
	 * save an encrypted string "ACTIVATED" to record store slot 0,
	 * then next time this record can be retrieve to decrypt and compare with "ACTIVATED"
	 */
	private void productSetActivated() {
		byte[] productAsciiCode = performEncrypt(genKey(), activatedMessage);
		paRecordSave(productAsciiCode, RID1);
	}


	/**
	 * Stores the string as UTF-8 bytes produced by convertStringtoUTF8Byte.
	 */
	private void paRecordSave(String s, int id) {

		byte[] data = convertStringtoUTF8Byte(s.toCharArray());
		paRecordSave(data, id);
	}

	/**
	 * Stores the integer as decimal text, so 8002 becomes the four characters "8002".
	 */
	private void paRecordSave(int iInput, int id) {
		String s = new StringBuffer().append(iInput).toString();
		paRecordSave(s, id);
	}


	/**
	 * save record to ONE of DEFAULT SLOT in record store name PARECORD
	 * data is byte array to SAVE
	 * @param data byte[]
	 * @param id int=>0-12
	 */
	private static void paRecordSave(byte[] data, int id) {

		RecordStore recStore = null;
		try {

			recStore = RecordStore.openRecordStore(PARECORD, false);
			// setRecord replaces the whole record, so the slot holds exactly these bytes
			// afterwards.
			recStore.setRecord(PARECORDID[id], data, 0, data.length);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();

		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();

		} catch (RecordStoreException e) {
			e.printStackTrace();

		} finally {
			try {
				recStore.closeRecordStore();
			} catch (RecordStoreNotOpenException ex) {
				printDebug("paRecordSave():Exception");
			} catch (RecordStoreException ex) {
				printDebug("paRecordSave():Exception");
			}
		}

	}

	/**
	 * retrieve from record store name PARECORD from slot<br>
	 * need manipulation after it such as<br>
	 * convertUTF8ByteToString<br>
	 * performDecrypt<br>
	 * base64encode etc.<br>
	 * @param id int=>0-12
	 * @return byte[] in utf8 format that hold in DEFAULT SLOT
	 */
	private byte[] paRecordRead(int id) {
		byte[][] data = rsRead(PARECORD,new int[] {PARECORDID[id]});
		if(data.length == 0) {
			return new byte[0];
		}
		
		return data[0];
	}

	/**
	 * Returns one record per requested id, or an empty array on any failure.
	 */
	private static byte[][] rsRead(String rsName, int[] id) {

		RecordStore recStore = null;
		byte[][] data = new byte[id.length][];
		if(data.length == 0) {
			return new byte[0][0];
		}
		try {
			// When opening fails, recStore stays null, getRecord below throws, and the catch turns
			// that into the empty result.
			recStore = RecordStore.openRecordStore(rsName, false);
		} catch(RecordStoreFullException e) {
			e.printStackTrace();
		} catch(RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch(RecordStoreException e) {
			e.printStackTrace();
		}
		try{
			for(int i = 0; i < id.length; i++) {
				
				data[i] = recStore.getRecord(id[i]);
			}
			recStore.closeRecordStore();
		} catch(Exception e) {
			data = new byte[0][0];
		}

		return data;
	}

	/**
	 * Opening with createIfNecessary false is the existence test; any exception means the store is
	 * absent.
	 */
	private static boolean rsIsExist(String rsName) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(rsName, false);
			rs.closeRecordStore();
		} catch(Exception e) {
			if(rs != null) {
				try {
					rs.closeRecordStore();
				} catch(Exception f) {}
			}
			return false;
		}
		return true;
	}

	/**
	 * Opening with createIfNecessary true creates an empty store; errors are ignored.
	 */
	private static void rsCreate(String rsName) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(rsName, true);
			rs.closeRecordStore();
		} catch(Exception e) {}
	}

	/**
	 * Errors are ignored, so deleting a store that does not exist does nothing.
	 */
	private static void rsDelete(String rsName) {
		try {
			RecordStore.deleteRecordStore(rsName);
		} catch(Exception e) {}
	}

	/**
	 * Calls addRecord(data, offset, numBytes), so the ID array supplies the byte offset and the
	 * offset array the length; initPASrs passes 0 and the full length.
	 */
	private static void rsAdd(String rsName, byte[][] data, int[] ID, int[] offset) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(rsName, false);
			for(int i = 0; i < data.length; i++) {
				// Records are added in array order, which decides their ids; a failure stops the
				// loop and keeps the records already added.
				rs.addRecord(data[i], ID[i], offset[i]);
			}
			rs.closeRecordStore();
		} catch(Exception e) {
			if(rs != null) {
				try {
					rs.closeRecordStore();
				} catch(Exception f) {}
			}
		}
	}

	/**
	 * Overwrites record ID[i] with data[i] for each i; any failure stops the loop and closes the
	 * store.
	 */
	private static void setRecs(String rsName, byte[][] data, int[] ID) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(rsName, false);
			for(int i = 0; i < data.length; i++) {
				rs.setRecord(ID[i], data[i], 0, data[i].length);
			}
			rs.closeRecordStore();
		} catch(Exception e) {
			if(rs != null) {
				try {
					rs.closeRecordStore();
				} catch(Exception f) {}
			}
		}
	}


	/**
	 * Read and validate the configuration parameters. <br>
	 * pid, price, info, PANUMBER, hotline etc.<br>
	 * @return boolean true if all parameters are valid, otherwise false
	 */
	private boolean validateJADParameter() {
		// Loads the config and labels first; any missing line throws, including an
		// ArrayIndexOutOfBoundsException from readLabel, and the configuration is then invalid.
		try {
			this.getConfig();
			this.sPid = this.PASConfig[PID];
			this.sPrice = this.PASConfig[PPRICE];
			this.sPinfo = this.PASConfig[PINFO];
			this.sImei = this.getIMEI();
			this.smsAddress = SMS + this.PASConfig[PASNUMBER];
			this.hotline = this.PASConfig[PASHOTLINE];
		} catch (Exception _e) {
			return false;
		}

		try {
			this.REFRESH_TIME = Integer.parseInt(this.PASConfig[REFRESHTIMEINDEX]);
		} catch(Exception e) {
			this.REFRESH_TIME = 300000; //default 5 min
		}

		if (this.sPid.length() != PIDLENGTH) {
			return false;
		}

		if (this.sPrice.length() > PPRICELENGTH) {
			return false;
		}

		// "0000" is exempt because removing zeros from it leaves an empty string that
		// Integer.parseInt rejects.
		if (!this.sPrice.equals("0000")) {
			try {
				// Removing every "0" only checks that the rest is numeric: "0050" parses as 5,
				// while "00a0" fails.
				int i = Integer.parseInt(replaceAll(replaceAll(replaceAll(this.sPrice, "\r", ""), "\n", ""), "0", ""));
				if(i < 0) {
					return false;
				}
			}
			catch (Exception e) {
				return false;
			}
		}

		byte aTmp[];
		try {
			// The info string must decode as base64; an empty one decodes to null, reverseBit then
			// throws, and the configuration is invalid.
			aTmp = base64Decode(convertStringtoUTF8Byte(sPinfo.toCharArray()));
			aTmp = reverseBit(aTmp);
			String str = new String(aTmp);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		try {
			// genLongIMEIString throws when fewer than 17 characters remain after hyphens are
			// removed, so a missing IMEI fails here.
			Long.parseLong(genLongIMEIString(this.sImei));
		} catch (Exception _e) {
			return false;
		}

		return true;
	}



	/**
	 * Returns one request string; in SMS mode it is a fixed-width concatenation, in HTTP mode a
	 * query string.
	 */
	private String[] compileMessage(String sNumber) {
		if(sNumber == "") {
			sNumber = SMS + ":" + this.PASConfig[PASPORT];
		}
		//return activationRequest and compile message
		String[] amsMessage = new String[1];
		// not in used
		String encryptedPid = null;
		String encryptedAmount = null;
		String s1 = null;
		String s2 = null;
		String s3 = null;
		String sidadd = null;
		String[] paCodes = null;
		String webURL = null;
		// Format for 2.0 = type + aid + price + pid + request + message info
		// Format for 2.1 = type + aid + price + pid + request + message info + point card no. + answer flag
		String completeMessage = null;

		// Zero-pads the price to four digits: 50 becomes "0050".
		String sPrice = new StringBuffer().append(this.productPrice).toString();
		int isActivate = sPrice.length();
		while (isActivate < 4) {
			sPrice = "0" + sPrice;
			isActivate = sPrice.length();
		}
		String sType;

		// Version 2.1 adds one space, making the six-character type field seven characters wide.
		if (this.PASConfig[SMSVERSION].equals(VERSION21)) {
			sType = padToLength(this.PASConfig[PASTYPE], MESSAGETYPELENGTH) + " ";

		} else {
			sType = padToLength(this.PASConfig[PASTYPE], MESSAGETYPELENGTH);
		}
		String request = this.sPinfo;
		String s0 = this.sPinfo;

		// Drops an "IMEI " prefix and keeps the last 17 digits of the device id.
		String mismatchMessage = replaceAll(sImei, "IMEI ", "");
		if ((mismatchMessage = genLongIMEIString(mismatchMessage)).length() < IMEILENGTH) {
			// fill up to IMEILENGTH with the last digits of the current time, also used as seed
			int offsetLength = IMEILENGTH - mismatchMessage.length();
			String sTime = new StringBuffer().append(System.currentTimeMillis()).toString();
			String sSeed = sTime.substring(sTime.length() - offsetLength, sTime.length());
			// The seed's last digit selects the substitution row: a seed of 427 selects row 7, and
			// the seed digits are appended in the clear after the substituted id.
			String s6 = stupidEncrypt(mismatchMessage, Integer.parseInt(sSeed));
			mismatchMessage = s6 + sSeed;
		}

		// The device locale and platform name are sent in the message info so the request
		// identifies the handset.
		String dmLanguage = System.getProperty("microedition.locale"); // language check
		String dmPlatform = System.getProperty("microedition.platform"); // phone model
		dmPlatform = replaceAll(dmPlatform, "SonyEricsson", "SE");

		// encrypted request = info;number;product name hash
		request = s0 + ";" + sNumber + ";" + this.PASConfig[PASPRODUCTNAME].hashCode();
		// The request is info, the reply address and the product name's hash code joined with ";",
		// padded to 47 for version 2.0 and to 31 otherwise, then encrypted.
		if (this.PASConfig[SMSVERSION].equals(VERSION20)) {
			request = padToLength(request, ENCRYPTED64);
		} else {
			request = padToLength(request, ENCRYPTED44);
		}
		request = convertToEncryptedRequestString(request);

		String pointCardNo = PASClient.pointCardNo;
		// A point card number that is blank or not 15 characters is replaced by fifteen zeros.
		if (pointCardNo.trim().equals("") || pointCardNo.length() != POINTCARDNOLENGTH) {
			pointCardNo = "000000000000000";
		}
		String answerFlag;
		if (!PASClient.answerFlag.trim().equals("") && PASClient.answerFlag.length() == 1) {
			answerFlag = PASClient.answerFlag;
		} else {
			answerFlag = NOANSWERFLAG;
		}

		// Message info is the info string, language, platform and message count joined with ";"
		// and padded to 32 characters.
		String messageInfo = padToLength(s0 + ";" + dmLanguage + ";" + dmPlatform + ";" + this.totalNoOfMessage, 32);

		switch(this.Mode) {
			case SMSMODE:
				// Field order: type, device id, price, product id, encrypted request, message
				// info; version 2.1 and unknown versions append the card number and answer flag.
				if (this.PASConfig[SMSVERSION].equals(VERSION20)) {
					completeMessage =
							new StringBuffer().append(sType).append(mismatchMessage).toString().concat(sPrice) +
							sPid +
							request +
							messageInfo;
				} else if (this.PASConfig[SMSVERSION].equals(VERSION21)) {
					String temp = pointCardNo + answerFlag;
					completeMessage =
							new StringBuffer().append(sType).append(mismatchMessage).toString().concat(sPrice) +
							sPid +
							request +
							messageInfo +
							temp;
				} else {
					String temp;
					temp = pointCardNo + answerFlag;
					completeMessage =
							new StringBuffer().append(sType).append(mismatchMessage).toString().concat(sPrice) +
							sPid +
							request +
							messageInfo +
							temp;
				}
				amsMessage[0] = completeMessage;
				break;

			case HTTPMODE:
				// The same fields as name=value pairs joined with "&", with the current time
				// added; version 2.1 and unknown versions also send PTCNO and FLAG.
				if (this.PASConfig[SMSVERSION].equals(VERSION20)) {
					//PNUM&AID&FEE&TIME&AREQ&MI

					completeMessage =
							new StringBuffer().append(PNUM).append("=").toString().concat("98765432")
									.concat("&")
									.concat(AID)
									.concat("=").concat(mismatchMessage).concat("&")
									.concat(FEE)
									.concat("=").concat(sPrice).concat("&")
									.concat(TIME)
									.concat("=").concat(String.valueOf(System.currentTimeMillis())).concat("&")
									.concat(AREQ)
									.concat("=").concat(request).concat("&")
									.concat(MI)
									.concat("=").concat(messageInfo);

				}  else if (this.PASConfig[SMSVERSION].equals(VERSION21)) {
					completeMessage =
							new StringBuffer().append(PNUM).append("=").toString().concat("98765432")
							.concat("&")
							.concat(AID)
							.concat("=").concat(mismatchMessage).concat("&")
							.concat(FEE)
							.concat("=").concat(sPrice).concat("&")
							.concat(TIME)
							.concat("=").concat(String.valueOf(System.currentTimeMillis())).concat("&")
							.concat(AREQ)
							.concat("=").concat(request).concat("&")
							.concat(MI)
							.concat("=").concat(messageInfo).concat("&")
							.concat("PTCNO").concat("=").concat(pointCardNo).concat("&")
							.concat("FLAG").concat("=").concat(answerFlag);
				} else {
					completeMessage =
							new StringBuffer().append(PNUM).append("=").toString().concat("98765432")
							.concat("&")
							.concat(AID)
							.concat("=").concat(mismatchMessage).concat("&")
							.concat(FEE)
							.concat("=").concat(sPrice).concat("&")
							.concat(TIME)
							.concat("=").concat(String.valueOf(System.currentTimeMillis())).concat("&")
							.concat(AREQ)
							.concat("=").concat(request).concat("&")
							.concat(MI)
							.concat("=").concat(messageInfo).concat("&")
							.concat("PTCNO").concat("=").concat(pointCardNo).concat("&")
							.concat("FLAG").concat("=").concat(answerFlag);
				}

				amsMessage[0] = completeMessage;
				break;
		}


		return amsMessage;
	}

	private String getActivationKey() {
		// get activationcode from config
		String key = this.sImei;
		String can = genLongIMEIString(key);
		long tmp = Long.parseLong(can);
		int can10 = (int)(tmp % 10);
		String sKey;
		if(can10 >= 0 && can10 < 10) {
			sKey = this.PASConfig[9+can10];
		} else {
			sKey = this.PASConfig[9];	//if can10 invalid, then use first PACODE
		}

		return sKey;
	}

	/**
	 * Splits the config on "\n" only, so Windows line endings leave "\r" at the end of each entry.
	 */
	private void getConfig() throws IOException {

		byte[] tmp;

		String config = convertUTF8ByteToString(readFile(CONFIGFILE));
		String[] menuName = split(config, DELIMITER);
		this.PASConfig = split(config, DELIMITER);
		this.readLabel();
	}



	private void readLabel() throws IOException {
		byte[] readLabel = (byte[]) null;
		String locale = System.getProperty("microedition.locale");
		locale = locale.toLowerCase();
		// check if existed locale file
		try {
			// A missing resource makes readFile throw, which sends control to the config-named
			// fallback.
			readLabel = readFile(new StringBuffer().append("/").append(locale).toString());
		} catch (Exception e) {
			// no such locale file, use the label file from config
			if (locale.indexOf("zh") >= 0)
			{
					try {
							readLabel = readFile(new StringBuffer().append("/").append(PASConfig[PASLABELFILE]).toString());
					} catch (Exception ex2) {
							readLabel = readFile(new StringBuffer().append("/").append(PASConfig[PASLABELFILE]).toString());
					}
			}
			else if (locale.indexOf("en") >= 0)
			{
					try {
							readLabel = readFile(new StringBuffer().append("/").append(PASConfig[PASLABELFILE]).toString());
					} catch (Exception ex2) {
							readLabel = readFile(new StringBuffer().append("/").append(PASConfig[PASLABELFILE]).toString());
					}
			}
			else
			{
					try {
							readLabel = readFile(new StringBuffer().append("/").append(PASConfig[PASLABELFILE]).toString());
					} catch (Exception ex2) {
					}
			}
		}

	 String fileaa = convertUTF8ByteToString(readLabel);
	 String menuNamesep =  "\n\n";
   String labelIndexsep = "\n";
   // Blocks are separated by a blank line ("\n\n") and lines inside a block by a single "\n".
   String[] line = split(fileaa, menuNamesep);
   String[][] content = new String[line.length][];
   for (int menuIndex = 0; menuIndex < line.length; menuIndex++) {
     content[menuIndex] = split(line[menuIndex], labelIndexsep);
   }
   this.PASLabel = content;
	    // Block 0 supplies the nine button captions in a fixed order that commandAction compares
	    // command labels against.
	    this.okButton = this.PASLabel[0][0];
	    this.cancelButton = this.PASLabel[0][1];
		this.resetButton= this.PASLabel[0][2];
		this.continueButton = this.PASLabel[0][3];
		this.backButton= this.PASLabel[0][4];
	    this.aboutButton = this.PASLabel[0][5];
		this.acceptButton= this.PASLabel[0][6];
		this.closeButton= this.PASLabel[0][7];
		this.restartButton= this.PASLabel[0][8];

		// Blocks 1 to 24 are the menu definitions in fixed order; moving a block in the label file
		// changes which screen it drives.
		this.showMainMenu = this.PASLabel[1];

		this.tncMenu = this.PASLabel[2];
		this.activatedMenu = this.PASLabel[3];
		this.warrentyMenu = this.PASLabel[4];
		this.helpMenu = this.PASLabel[5];
		this.activateProblemMenu = this.PASLabel[6];
		this.notAbleToReceiveMenu =this.PASLabel[7];
		this.autoStartProblemMenu=this.PASLabel[8];
		this.sendSMSProblemMenu=this.PASLabel[9];
		this.showProductStatusMenu=this.PASLabel[10];
		this.inprogressMenu = this.PASLabel[11];
		this.activationFailMenu = this.PASLabel[12];
		this.showOnceTnCMenu = this.PASLabel[13];
		this.showRetryMenu = this.PASLabel[14];
		this.showRestartAppMenu = this.PASLabel[15];
		this.showDoNotCloseMenu = this.PASLabel[16];
		this.showHoldReturnKeyMenu = this.PASLabel[17];
		this.showHoldHangUpKeyMenu = this.PASLabel[18];
		this.showInputActivationCodeMenu = this.PASLabel[19];
		this.ActivationMainMenu = this.PASLabel[20];
		this.ActivationFailPage = this.PASLabel[21];
		this.ActivatedSuccessfully = this.PASLabel[22];
		this.showInputPointCardNumberMenu = this.PASLabel[23];
		this.invalidPointCardNumber = this.PASLabel[24];

		// OK-type commands get lower priority numbers, which MIDP treats as more important when
		// placing them on soft keys.
		this.cancelCommand = new Command(cancelButton, Command.ITEM, 2);
		this.aboutCommand = new Command(aboutButton, Command.ITEM, 6);
		this.okCommand = new Command(okButton, Command.OK, 1);
		this.resetCommand = new Command(resetButton, Command.ITEM, 5);
		this.continueCommand = new Command(continueButton, Command.OK, 4);
		this.backCommand = new Command(backButton, Command.ITEM, 3);
		this.acceptCommand = new Command(acceptButton,Command.OK, 7);
		this.closeCommand = new Command(closeButton, Command.ITEM, 5);
		this.restartCommand = new Command(restartButton, Command.OK, 1);

	}

	private String getIMEI() {
		String imei="";
		if(this.PASConfig[BRAND].trim().equals(SONYERICSSON)) {
			imei = System.getProperty("com.sonyericsson.imei");
		} else if(this.PASConfig[BRAND].trim().equals(NOKIAS40)) {
			imei = System.getProperty("phone.imei");
			if( imei == null || imei.equals("") ) {
				imei = System.getProperty("com.nokia.IMEI");
			}
		} else if(this.PASConfig[BRAND].trim().equals(NOKIAS60)) {
			imei = System.getProperty("com.nokia.mid.imei");
			if( imei == null || imei.equals("") ) {
				imei = System.getProperty("com.nokia.IMEI");
			}
		} else if(this.PASConfig[BRAND].trim().equals(SAMSUNG)) {
			imei = System.getProperty("com.samsung.imei");
		} else if(this.PASConfig[BRAND].trim().equals(MOTOROLA)) {
			imei = System.getProperty("IMEI");
			if( imei == null || imei.equals("") ) {
				imei = System.getProperty("com.motorola.IMEI");
			}
		} else if(this.PASConfig[BRAND].trim().equals(SIEMENS)) {
			imei = System.getProperty("com.siemens.imei");
		} else if(this.PASConfig[BRAND].trim().equals(SHARP)) {
		} else if(this.PASConfig[BRAND].trim().equals(TOSHIBA)) {
		}



		// A property that is absent gives null, which is replaced by a fixed 17-digit value so
		// later parsing succeeds.
		if(imei == null) {
			imei="98765432109876543";
		}
		return imei;
	}

	/**
	 * Reads a classpath resource one byte at a time into the shared buffer; a missing resource
	 * gives a null stream, and the resulting exception reaches the caller.
	 */
	private static byte[] readFile(String path) throws IOException {
		Object o = new Object();
		InputStream in = o.getClass().getResourceAsStream(path);
		int read = 0;
		fileBuffer.reset();
		while ((read = in.read()) != -1) {
			fileBuffer.write(read);
		}
		in.close();
		byte[] InBytes = fileBuffer.toByteArray();

		return InBytes;
	}

  /**
   * Decodes UTF-8 sequences of one to six bytes by hand. A malformed lead byte or a missing
   * continuation byte appends "?" and moves on by one byte. For example, 0xC3 0xA9 gives (0x03 <<
   * 6) | 0x29 = 0xE9.
   */
  private static String convertUTF8ByteToString(byte[] inputByteUTF8)
    {
      if(inputByteUTF8 == null)
			  return "";
      StringBuffer outputString = null;

			int length = 0; //no. of bytes to be convert
			char Char = 0;

			outputString = new StringBuffer(inputByteUTF8.length);

			for (int i = 0; i < inputByteUTF8.length; i++) {
				// The high bit is clear, so this is a single ASCII byte.
				if((inputByteUTF8[i] & 0x00000080) == 0) { //1. the message shall be within range 0x00 to  0x7F
					Char = (char)inputByteUTF8[i];
					outputString.append(new Character(Char)); //append character
				} else if((inputByteUTF8[i] & 0x000000E0) == 0x000000C0) { //2. the message shall be within 0xC0 to 0xDF followed by range 0x80 to 0xBF OR
					// A two-byte sequence needs a following byte of the form 10xxxxxx; otherwise
					// "?" is appended.
					if ((inputByteUTF8.length > (i+1)) && ((inputByteUTF8[i+1] & 0x000000C0) == 0x00000080)) {
						Char = (char)inputByteUTF8[i];
						Char = (char)((char)(Char & 0x1F) <<  6);
						Char = (char)(Char | (char)(inputByteUTF8[i+1] & 0x3F));
						outputString.append(new Character(Char)); //append character
						i++;
					} else {
						outputString.append("?");
					}
				} else if((inputByteUTF8[i] & 0x000000F0) == 0x000000E0) {
					// The three-byte form covers every value a Java char can hold.
					if((inputByteUTF8.length > (i+2)) && ((inputByteUTF8[i+1] & 0x000000C0) == 0x00000080) && ((inputByteUTF8[i+2] & 0x000000C0) == 0x00000080) ) {
						Char = (char)inputByteUTF8[i];
						Char = (char)((char)(Char & 0x0F) << 12);
						Char = (char)(Char | (char)((inputByteUTF8[i+1] & 0x3F) << 6));
						Char = (char)(Char | (char)(inputByteUTF8[i+2] & 0x3F));
						outputString.append(new Character(Char));
						i+=2;
					} else {
						outputString.append("?");
					}

				} else if((inputByteUTF8[i] & 0x000000F8) == 0x000000F0) {
					// The four-, five- and six-byte forms build values wider than 16 bits, which
					// the char cast truncates.
					if((inputByteUTF8.length > (i+3)) && ((inputByteUTF8[i+1] & 0x000000C0) == 0x00000080) && ((inputByteUTF8[i+2] & 0x000000C0) == 0x00000080) && ((inputByteUTF8[i+3] & 0x000000C0) == 0x00000080)) {
						Char = (char)inputByteUTF8[i];
						Char = (char)((char)(Char & 0x07) << 18);
						Char = (char)(Char | (char)((inputByteUTF8[i+1] & 0x3F) << 12));
						Char = (char)(Char | (char)((inputByteUTF8[i+2] & 0x3F) << 6));
						Char = (char)(Char | (char)(inputByteUTF8[i+3] & 0x3F));
						outputString.append(new Character(Char));
						i+=3;
					} else {
						outputString.append("?");
					}
				} else if((inputByteUTF8[i] & 0x000000FC) == 0x000000F8) {
					if((inputByteUTF8.length > (i+4)) && ((inputByteUTF8[i+1] & 0x000000C0) == 0x00000080) && ((inputByteUTF8[i+2] & 0x000000C0) == 0x00000080) && ((inputByteUTF8[i+3] & 0x000000C0) == 0x00000080) && ((inputByteUTF8[i+4] & 0x000000C0) == 0x00000080)){
						Char = (char)inputByteUTF8[i];
						Char = (char)((char)(Char & 0x03) << 24);
						Char = (char)(Char | (char)((inputByteUTF8[i+1] & 0x3F) << 18));
						Char = (char)(Char | (char)((inputByteUTF8[i+2] & 0x3F) << 12));
						Char = (char)(Char | (char)((inputByteUTF8[i+3] & 0x3F) << 6));
						Char = (char)(Char | (char)(inputByteUTF8[i+4] & 0x3F));
						outputString.append(new Character(Char));
						i+=4;
					} else {
						outputString.append("?");
					}
				} else if((inputByteUTF8[i] & 0x000000FE) == 0x000000FC) {
					if( (inputByteUTF8.length > (i+5)) && ((inputByteUTF8[i+1] & 0x000000C0) == 0x00000080) && ((inputByteUTF8[i+2] & 0x000000C0) == 0x00000080) && ((inputByteUTF8[i+3] & 0x000000C0) == 0x00000080) && ((inputByteUTF8[i+4] & 0x000000C0) == 0x00000080) && ((inputByteUTF8[i+5] & 0x000000C0) == 0x00000080)) {
						Char = (char)inputByteUTF8[i];
						Char = (char)((char)(Char & 0x03) << 30);
						Char = (char)(Char | (char)((inputByteUTF8[i+1] & 0x3F) << 24));
						Char = (char)(Char | (char)((inputByteUTF8[i+2] & 0x3F) << 18));
						Char = (char)(Char | (char)((inputByteUTF8[i+3] & 0x3F) << 12));
						Char = (char)(Char | (char)((inputByteUTF8[i+4] & 0x3F) <<  6));
						Char = (char)(Char | (char)(inputByteUTF8[i+5] & 0x3F));
						outputString.append(new Character(Char));
						i+=5;
					} else {
						outputString.append("?");
					}
				} else {
					// Stray continuation bytes (10xxxxxx) and 0xFE or 0xFF lead bytes end here as
					// "?".
					outputString.append("?");
				}
			}

			return outputString.toString();
		}

  /**
   * Encodes each char as UTF-8 into a buffer six times the input length, then trims it to the
   * bytes used; null input gives null.
   */
  private static byte[] convertStringtoUTF8Byte(char input[]) {
  	byte[] UTF8 = null;

  	if(input == null)
  		return null;

    UTF8 = new byte[input.length * 6];
		int length = 0; //no. of bytes to be convert

		for (int i = 0; i < input.length; i++) {
			// Because a char is 16 bits, only the one-, two- and three-byte branches can be
			// reached.
			if(input[i] >> 7 == 0) { //1. the message shall be within range 0x00000000 to  0x0000007F
				UTF8[length++] = (byte)(input[i] & 0x7F);
			} else if(input[i] >> 11 == 0) {
				UTF8[length++] = (byte)(0xC0 | (input[i] >> 6) & 0x1F);
				UTF8[length++] = (byte)(0x80 | input[i] & 0xC0);
			} else if(input[i] >> 16 == 0) {
				UTF8[length++] = (byte)(0xE0 | (input[i] >> 12) & 0x0F);
				UTF8[length++] = (byte)(0x80 | (input[i] >> 6) & 0x3F);
				UTF8[length++] = (byte)(0x80 | (input[i]) & 0x3F);
			} else if(input[i] >> 21 == 0) {
				UTF8[length++] = (byte)(0xF0 | (input[i] >> 18) & 0x07);
				UTF8[length++] = (byte)(0x80 | (input[i] >> 12) & 0x3F);
				UTF8[length++] = (byte)(0x80 | (input[i] >> 6) & 0x3F);
				UTF8[length++] = (byte)(0x80 | (input[i]) & 0x3F);
			} else if(input[i] >> 26 == 0) {
				UTF8[length++] = (byte)(0xF8 | (input[i] >> 24) & 0x03);
				UTF8[length++] = (byte)(0x80 | (input[i] >> 18) & 0x3F);
				UTF8[length++] = (byte)(0x80 | (input[i] >> 12) & 0x3F);
				UTF8[length++] = (byte)(0x80 | (input[i] >> 6) & 0x3F);
				UTF8[length++] = (byte)(0x80 | (input[i]) & 0x3F);
			} else if(input[i] >> 31 == 0) {
				UTF8[length++] = (byte)(0xFC | (input[i] >> 30) & 0x01);
				UTF8[length++] = (byte)(0x80 | (input[i] >> 24) & 0x3F);
				UTF8[length++] = (byte)(0x80 | (input[i] >> 18) & 0x3F);
				UTF8[length++] = (byte)(0x80 | (input[i] >> 12) & 0x3F);
				UTF8[length++] = (byte)(0x80 | (input[i] >> 6) & 0x3F);
				UTF8[length++] = (byte)(0x80 | (input[i]) & 0x3F);
			}
		}

		// Copies the used prefix so the returned array has no trailing zeros.
		byte[] TempUTF8 = new byte[length];
		System.arraycopy(UTF8, 0, TempUTF8, 0, length);

		return TempUTF8;

  }




	/**
	 * Splits on a literal separator and keeps empty fields, so "a;;b" gives "a", "" and "b", and
	 * an empty string gives one empty element.
	 */
	private static String[] split(String original, String separator) {
		Vector nodes = new Vector();
		int index = original.indexOf(separator);
		int length = 0, offset=0;
		while(index > -1) {
			length = index-offset;
			if(index >= offset) {
				nodes.addElement(original.substring(offset, index));
				offset = index + separator.length();
			}
			index = original.indexOf(separator, offset);
		}

		nodes.addElement(original.substring(offset,original.length()));
		String[] ifn = new String[nodes.size()];
		for(int i=0;i<ifn.length;i++) {
			ifn[i] = (String)nodes.elementAt(i);
		}
		return ifn;
	}

  /**
   * Encodes the low byte of each char and returns the encoded text, or null if anything throws.
   */
  private String base64Encode(String plain)
  {
    String encoded = null;
    try
    {
       encoded = new String(base64Encode(getAsciiByte(plain)));
    }
    catch (Exception exception) {
    }
    return encoded;
  }
  /**
   * Decodes the text and turns the bytes back into a String; null if anything throws.
   */
  private String base64Decode(String cipher) {
    String decoded = null;
    try {
      decoded = new String(base64Decode(getAsciiByte(cipher)));
    }
    catch (Exception exception) {
    }
    return decoded;
  }

	  /** base64 encode, padding with '*'*/
	  private static byte[] base64Encode(byte raw[])
	  {
	    // Three input bytes give four output bytes; null or empty input returns null.
	    byte encoded[] = (byte [])null;
	    if(raw == null || raw.length == 0)
				return null;
	    ByteArrayInputStream bin = null;

	    bin = new ByteArrayInputStream(raw); //convert to byte[] to ByteArrayInputStream to do reading
	    boolean eof = false;
	    int base64Byte[] = new int[3];


	    try {
	      int rawLength = raw.length;
	      int tempLength;

	      // Rounds the length up to a multiple of three only to size the output buffer.
	      if((tempLength = (rawLength % 3)) != 0)
	        rawLength += (3 - tempLength);
	      ByteArrayOutputStream bout = new ByteArrayOutputStream(rawLength * 4 / 3);
	      // bin.read() returns 0 to 255 or -1, so each shifted value is a valid index into the
	      // 6-bit table.
	      while(!eof && (base64Byte[0] = bin.read()) != -1) {
	        base64Byte[1] = bin.read();
	        base64Byte[2] = bin.read();
	        bout.write(BASE64ENCODECHAR[base64Byte[0] >> 2]);

	        if(base64Byte[1] != -1) {
	          bout.write(BASE64ENCODECHAR[(base64Byte[0] << 4 & 0x30) | base64Byte[1] >> 4]);

	          if(base64Byte[2] != -1) {
	            bout.write(BASE64ENCODECHAR[(base64Byte[1] << 2 & 0x3c) | base64Byte[2] >> 6]);
	            bout.write(BASE64ENCODECHAR[base64Byte[2] & 0x3f]);
	          }
						else {
	            // Two bytes left: three encoded bytes and one "*"; for example a 5-byte input
	            // gives 4 + 3 + 1 = 8 bytes.
	            bout.write(BASE64ENCODECHAR[base64Byte[1] << 2 & 0x3c]);
	            bout.write('*');
	            eof = true;
	          }
	        }
					else {
	          // One byte left: two encoded bytes and two "*".
	          bout.write(BASE64ENCODECHAR[base64Byte[0] << 4 & 0x30]);
	          bout.write('*');
	          bout.write('*');
	          eof = true;
	        }
	      }

	      bout.flush();
	      encoded = bout.toByteArray();

	      bin.close();
	      bout.close();
	    } catch(Exception e) {}


	    return encoded;
	  }


  /**
   * Four encoded values give three bytes; whitespace and padding are skipped, and null or empty
   * input returns null.
   */
  private static byte[] base64Decode(byte raw[]) {

	  if(BASE64DECODECHAR == null) //init. character
		  initBase64Char();
	  if(raw == null || raw.length == 0)
		  return null;

	  byte decoded[] = (byte [])null;
	  ByteArrayInputStream bin = new ByteArrayInputStream(raw); // convert to byteArrayInputStream to do reading

	  boolean eof = false;

	  int rawLength = raw.length;
	  int tempLength;

	  // Rounds the length up to a multiple of four only to size the output buffer.
	  if((tempLength = (rawLength % 4)) != 0)
	      rawLength += (4 - tempLength);
	  ByteArrayOutputStream bout = new ByteArrayOutputStream((rawLength * 3) / 4);

	  int base64Byte[] = new int[4];

	  try {
		  // A group needs at least two values; a group cut short after the first value ends
		  // decoding without output.
		  while(!eof && (base64Byte[0] = readBase64(bin)) != -1
                  && (base64Byte[1] = readBase64(bin)) != -1) {

			  base64Byte[2] = readBase64(bin);
			  base64Byte[3] = readBase64(bin);
			  // ByteArrayOutputStream.write keeps the low 8 bits, so the bits shifted past 8 drop
			  // out.
			  bout.write(base64Byte[0] << 2 | base64Byte[1] >> 4);

			  // Three values give two bytes and two give one, so six significant characters decode
			  // to 3 + 1 = 4 bytes.
			  if(base64Byte[2] != -1) {
				  bout.write(base64Byte[1] << 4 | base64Byte[2] >> 2);

				  if(base64Byte[3] != -1) {
					  bout.write(base64Byte[2] << 6 | base64Byte[3]);
				  }
				  else {
					  eof = true;
				  }
			  }
			  else {
				  eof = true;
			  }
		  }
		  bout.flush();
	  } catch(Exception exception) {
	  }
	  decoded = bout.toByteArray();
	  return decoded;
  }

  private static void initBase64Char() {
	  // Entries start at -1, so any byte not produced by the encoder is skipped on decode.
	  BASE64DECODECHAR = new byte[127];
	  for(int i = 0; i < BASE64DECODECHAR.length; i++) {
		  BASE64DECODECHAR[i] = -1;
	  }
	  for(int i = 0; i < BASE64ENCODECHAR.length; i++) {
		  BASE64DECODECHAR[BASE64ENCODECHAR[i]] = (byte)i;
	  }

	  // Space, LF, CR, tab and form feed are -2 and "=" and "*" are -3; readBase64 skips every
	  // value at or below -1.
	  BASE64DECODECHAR[32] = -2;
	  BASE64DECODECHAR[10] = -2;
	  BASE64DECODECHAR[13] = -2;
	  BASE64DECODECHAR[9] = -2;
	  BASE64DECODECHAR[12] = -2;
	  BASE64DECODECHAR[61] = -3;
	  BASE64DECODECHAR[42] = -3;
  }

  // read the next base64 value, skipping whitespace and padding characters
  private static int readBase64(InputStream bin) {
    int bindata;
    byte decoded;

    do {
      try {
        bindata = bin.read();
      } catch(Exception exception) {
        bindata = -1;
      }
      if(bindata == -1)
        return -1;
    } while((decoded = BASE64DECODECHAR[(byte) bindata]) <= -1);
    return decoded;
  }

  /**
   * Reverses the bit order in each byte and also the order of the bytes: {0x01, 0x02} becomes
   * {0x40, 0x80}.
   */
  private static byte[] reverseBit(byte byteToReverse[])
  {
    boolean arrayMatch[] = new boolean[8];
    byte arrayIndex[] = new byte[byteToReverse.length];

    for(int byteIndex = 0; byteIndex < byteToReverse.length; byteIndex++) {
      byte mask = 1;
      byte current = byteToReverse[byteIndex];
      for(int bitIndex = 0; bitIndex < 8; bitIndex++) {
        if((current & mask) == mask)
          arrayMatch[bitIndex] = true;
        else
          arrayMatch[bitIndex] = false;
        mask = (byte)(mask << 1);
      }
      byte newByte = 0;
      for(int bitIndex = 0; bitIndex < 8; bitIndex++)
        if(arrayMatch[bitIndex])
          newByte |= (byte)(1 << (7 - bitIndex));
      arrayIndex[(byteToReverse.length - 1) - byteIndex] = newByte;
    }

    return arrayIndex;
  }


  /**
   * Removes every "-" and keeps the last 17 characters; fewer than 17 left makes substring throw
   * StringIndexOutOfBoundsException. For example "12-3456789012345678" gives "23456789012345678".
   */
  private static String genLongIMEIString(String imeiStr) {
    String newImei = "";
    int offset = 0;
    int index = 0;
    boolean keepCheck = true;
    while(keepCheck) {
      index = imeiStr.indexOf("-", offset);
      if(index == -1) {
        newImei += imeiStr.substring(offset, imeiStr.length());
        keepCheck = false;
      } else {
        newImei += imeiStr.substring(offset, index);
        offset = index + 1;
      }
    }
    newImei = newImei.substring(newImei.length() - 17);
    return newImei;
  }

	  private final String performDecrypt(
	      byte key[],
	      byte encryptedData[]) {

		String out = null;
	    // The cipher field is reused when present; init below sets the direction and key each
	    // time.
	    if(cipher == null)
	      cipher = new  PaddedBufferedBlockCipher(new CBCBlockCipher(getEngineInstance()));

	    // A bare KeyParameter makes BouncyCastle's CBC start from an all-zero IV, so the same key
	    // and plaintext always give the same ciphertext.
	    cipher.init(false, new KeyParameter(key));

	    // The buffer is sized by getOutputSize, which can be larger than the plaintext; the unused
	    // tail stays zero.
	    byte[] temp = new byte[cipher.getOutputSize(encryptedData.length)];
	    int pinLength = cipher.processBytes(encryptedData, 0, encryptedData.length, temp, 0);
	    try {
	      // Padding or length errors are swallowed, leaving whatever processBytes produced.
	      cipher.doFinal(temp, pinLength);
	    } catch(CryptoException _ex) {}

	    out = convertUTF8ByteToString(temp);
	    // trim removes the trailing zero bytes and whitespace.
	    return out.trim();
	  }

	  final private byte[] performEncrypt(
		      byte key[],
		      String plainString) {
		  byte[] temp = convertStringtoUTF8Byte(plainString.toCharArray());

	    // PaddedBufferedBlockCipher pads with PKCS7 by default, so output is a whole number of
	    // 8-byte Blowfish blocks: "0" becomes 8 bytes and "ACTIVATED" 16.
	    cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(getEngineInstance()));
	    String algoName = cipher.getUnderlyingCipher().getAlgorithmName();

	    cipher.init(true, new KeyParameter(key));


	    // doFinal writes the last padded block after the bytes processBytes already wrote.
	    byte[] out = new byte[cipher.getOutputSize(temp.length)];
	    int temp2 = temp.length;

	    int pinLength = cipher.processBytes(temp, 0, temp.length, out, 0);
	    try {
	      cipher.doFinal(out, pinLength);
	    } catch(CryptoException _ex) {}
	    return out;
	  }

	  /**
	   * Returns a new Blowfish engine on each call.
	   */
	  private static BlockCipher getEngineInstance() {
	    BlowfishEngine out;
	    out = null;

	      out = new BlowfishEngine();
	    return out;
	  }

	  /**
	   * Builds a 16-byte key from device and config data only, so the same handset and config
	   * always give the same key, which lets stored slots and replies be decrypted later.
	   */
	  private byte[] genKey() {
		  // The first 16 of the 17 IMEI digits are used, bit-reversed as one 16-byte block.
		  String s1 = genLongIMEIString(this.sImei).trim();
	    byte[] imei = getAsciiByte(s1);
  		byte[] imeiKey = new byte[16];

	    System.arraycopy(imei, 0, imeiKey, 0, imeiKey.length);
  		imei = reverseBit(imeiKey);    //REVERSE

  		// ---------------
  		String s2 = replaceAll(sPid.trim(), "_", "");
  	  // Takes the first seven product id characters after removing "_" and repeats the first one
  	  // as the eighth; an id shorter than seven throws.
  	  byte[] pid = getAsciiByte(s2);
	    byte[] sub = new byte[8];

  	  System.arraycopy(pid, 0, sub, 0, 7);
  	  sub[7] = sub[0];

  	  pid = null;
  	  pid =  reverseBit(sub);    //REVERSE

	    // pid bytes followed by their reversed bits
	    byte[] pidKey = new byte[16];

	    System.arraycopy(sub, 0, pidKey, 0, 8);
  	  System.arraycopy(pid, 0, pidKey, 8, 8);

  	  // XOR of the reversed IMEI block with the 16-byte product id block.
  	  imei = XorByteArray(imei, pidKey);
  	  // -------------------------------

	    s1 = getActivationKey();
  		// The per-digit code from getActivationKey must be at least 16 characters, or the copy
  		// throws.
  		byte[] sActivationCode = getAsciiByte(s1);
  		byte[] aActivationCode = new byte[16];
  		System.arraycopy(sActivationCode, 0, aActivationCode, 0, 16);
  		sActivationCode =  aActivationCode;

  		// Final key: the code's first 16 bytes XOR the IMEI and product id mix.
  		imei = XorByteArray(sActivationCode, imei);
  		return imei;
	  }




	/**
	 * Returns null when the lengths differ, so callers must cut both arrays to the same size
	 * first.
	 */
	private static byte[] XorByteArray(byte[] input1, byte[] input2) {
	  	byte[] xorByteArray = new byte[input1.length];
	  	if(input2.length != input1.length)
	  		return null;

	  	for(int i = 0; i < input1.length; i++)
	  		xorByteArray[i] = (byte)(input1[i] ^ input2[i]);

	  	return xorByteArray;
	}



	private static void printDebug(String str) {
		System.out.println(str);
	}

	private static void printDebug(byte[] data) {
		for(int j = 0; j < data.length; j++) {
			System.out.println(data[j]);
		}
	}




	private String smsRegisterToAMS() { /** register to specific smsport*/
		String s = null;

		s = SMS + ":" + this.PASConfig[PASPORT];
		return s;
	}


  private static void smsReceiveConnection() {}

	/**
	 * send message
	 * save no. of message sent status
	 *
	 * @param inputMessages String[]
	 * @param url String
	 * @return String
	 */
	private String smsSendMessage(String inputMessages[], String url) {
		// The status reflects the last message attempted; an earlier failure is overwritten by a
		// later success.
		String sendStatus = SMSFAIL;

		MessageConnection connection = null;

		TextMessage tMessage;

		for(int i =0; i < inputMessages.length; i++) {

			bAtomicitySendSaveProtection = true;
			try {
				// Each message opens its own connection to the destination URL.
				connection = (MessageConnection)Connector.open(url);
				tMessage = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
				tMessage.setAddress(url);
				tMessage.setPayloadText(inputMessages[i]);
				connection.send(tMessage);
				this.noOfSentSMS++;

				// save the sent count right after sending
				paRecordSave(this.noOfSentSMS, RID3);
				if (connection != null) {
					try {
						connection.close();
					} catch (IOException ex) {

					}
				}
				sendStatus = SMSOK;
				bAtomicitySendSaveProtection = false;
			} catch (ArrayIndexOutOfBoundsException e) {
				printDebug("ArrayIndexOutOfBoundsException - smsSendMessage");
				sendStatus = SMSFAIL;
				bAtomicitySendSaveProtection = false;
			} catch (SecurityException e) {
				sendStatus = SMSFAIL;
				bAtomicitySendSaveProtection = false;
				showSendSMSProblem();
				e.printStackTrace();
			} catch (IOException e) {
				sendStatus = SMSFAIL;
				bAtomicitySendSaveProtection = false;
				showSendSMSProblem();
				e.printStackTrace();
			} finally {
				if (connection != null) {
					try {
						connection.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				bAtomicitySendSaveProtection = false;

			}
		}

		bAtomicitySendSaveProtection = false;
		return sendStatus;

	}




	  /**
	   * Called by the messaging platform on its own thread when a message is waiting; receive()
	   * takes it from the connection.
	   */
	  public final void notifyIncomingMessage(MessageConnection conn) {
	    try {
	    	Message msg = conn.receive();
	    	// Reload the stored count, increment it and write it back, so every message counts
	    	// even if it cannot be decrypted.
	    	this.numberOfReceivedMessage();
	    	this.noOfReceivedSMS++;
		    this.numberOfReceivedMessage(noOfReceivedSMS);
	      if(msg instanceof BinaryMessage) {
	        this.bMessage = (BinaryMessage) msg;
	      	byte[] tmp = base64Decode(this.bMessage.getPayloadData());
	      	try {
	      		// Characters 4 to 99 of a binary payload are treated as the encrypted text; a
	      		// failure cancels the retry timer.
	      		String tt = getAsciiString(this.bMessage.getPayloadData()).substring(4,100);
	      		this.messageText = convertResponseStringToDecryptedString(tt);
	      	} catch (Exception e) {
	      		this.aTimer.cancel();
	      	}

	      } else if(msg instanceof TextMessage) {
	        this.tMessage = (TextMessage) msg;
	        // A text payload is decrypted whole.
	        this.messageText = convertResponseStringToDecryptedString(this.tMessage.getPayloadText());

	      }

	      // Padding underscores are removed before parsing the ";" fields.
	      this.messageText = unPaddingSpace(this.messageText);
	      // The restart screen is shown only when the activating reply is the first message
	      // received.
	      if(this.productSetStatus() && this.numberOfReceivedMessage() == 1) {
	    	  this.showActivatedRestartPage();
	      }
	    } catch(SecurityException _ex) {
	      printDebug("SecurityException in notifyIncomingMessage");
	    } catch(Exception e) {
	      printDebug("notifyIncomingMessage - Exception"+e.getClass().getName()+":"+e.getMessage());
	    }
	  }



	  /**
	   * Ends the application through notifyDestroyed unless destruction is disabled.
	   */
	  private void destroyParentMIDlet() {
	  	if(this.allowDestroy)
	  		parentMIDlet.notifyDestroyed();
	  }


	/**
	 * check data can be decrypted
	 * @param encryptedText byte[]
	 * @return boolean
	 */
	private boolean validateIncomingSMS(byte[] encryptedText) {
	String result = null;
		// Any non-empty plaintext after trimming counts as valid, whatever its content.
		result = performDecrypt(genKey(), encryptedText);
		if(result.length() > 0) {
			return true;
		}

		return false;
	}

	private boolean validateIncomingSMS(String encryptedText) {
		byte[] temp = convertStringtoUTF8Byte(encryptedText.toCharArray());
		return this.validateIncomingSMS(temp);
	}

	/**
	 * Attaches this object as message listener to push connections and reports whether the last
	 * one tried succeeded.
	 */
	private boolean checkPushConnection() {

		// Passing true lists only connections with waiting input, so a launch started by an
		// incoming message attaches to those first.
		this.connections = PushRegistry.listConnections(true);
		boolean firstFound = false;

		if(connections.length != 0) { /** first push found*/
			// connection existed
			for (int i = connections.length -1; i >= 0; i--) {
				try {
					// Connections are opened from the last to the first, so the returned flag
					// reflects index 0.
					MessageConnection tMessageConnection = (MessageConnection)Connector.open(connections[i]);
					tMessageConnection.setMessageListener(this); /** regist push*/
					listeners.addElement(tMessageConnection); /** store*/
					firstFound = true;
				} catch(SecurityException e) {
					firstFound = false;
				} catch(IOException e) {
					firstFound = true;
				}

			}
			return firstFound;
		} else { /** if no push found*/
			// With nothing waiting, every connection registered for this suite is opened instead.
			this.connections = PushRegistry.listConnections(false);
			for (int i = connections.length -1; i >= 0; i--) {
				try {
					MessageConnection tMessageConnection = (MessageConnection)Connector.open(connections[i]);
					tMessageConnection.setMessageListener(this); /** regist push*/
					listeners.addElement(tMessageConnection); /** store*/
					firstFound = true;
				} catch(SecurityException e) {
					firstFound = false;
					printDebug("SecurityException - checkPushConnection");
				} catch(IOException e) {
					/**
					 *  register multiple times to same connection might cause exception here
					 */
					boolean isExisted = false;
					String infor = e.getMessage();
					infor = infor.trim().toLowerCase();
					// An IOException whose message contains "already in use" means the connection
					// is already open elsewhere, and it is counted as found.
					if(infor.indexOf("already in use") > -1) {
						isExisted = true;
						firstFound=true;
					} else {
						isExisted = false;
						firstFound = false;
					}

					e.printStackTrace();
				}
			}

			return firstFound;
		}

	}

	/**
	 * monitor HTTP response
	 * @return byte[]
	 */
	private static byte[] httpReceiveConnection() {
		printDebug("httpReceiveConnection() - start");
		InputStream is = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int read = 0;
		if(hc != null) {
			printDebug("read http response");
			try {
				is = hc.openInputStream();
				/** receive byte stream*/
				if(is.available() != -1) {
				while ((read = is.read()) != -1) {
					baos.write(read);
				}
				}

			} catch (IOException e) {
				printDebug("read http response fail");
				e.printStackTrace();
			} finally {
				/** close input stream */
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
						printDebug("close inputstream fail");
					}
				}
				if(hc != null) {
					try {
						hc.close();
					} catch(IOException e) {
						e.printStackTrace();
					}
				}
			}



		}
		return baos.toByteArray();
	}

	/**
	 * Appends the request to a fixed endpoint, stores the opened connection in hc and closes only
	 * the output stream, leaving the response for httpReceiveConnection.
	 */
	private static void httpPublishInboundConnection(String[] inputMessage) {
		printDebug("httpPublishInboundConnection() - start");
		String url = "http://server.example/smspa2/pa_request2.jsp?" + inputMessage[0];
				OutputStream os = null;
				try {
					if (!url.startsWith("http://")) {
						url = "http://" + url;
					}


					hc = (HttpConnection) Connector.open(url);
					os = hc.openOutputStream();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					/** close IO*/
					if (os != null) {
						try {
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

	}

	private static void httpPushTest() {
	}

	/**
	 * Opens a datagram server on a dynamic port, registers it for push to this MIDlet class, and
	 * records PUSH or NOPUSH in slot RID11.
	 */
	private String httpRegisterToAMS() {
		String share="";
		String SOCKETPROTOCOL="datagram://";

		String shareParam = "";
		this.midletClassName = this.parentMIDlet.getClass().getName();
		try {
			printDebug("httpRegisterToAMS - start");
			UDPDatagramConnection serverSocketConnection = (UDPDatagramConnection) Connector.open(SOCKETPROTOCOL);
			printDebug("httpRegisterToAMS - ServerSocketConnection");
			// The push registration string uses the local port chosen by the platform.
			share = SOCKETPROTOCOL+":"+serverSocketConnection.getLocalPort();
			printDebug("registerConnection - start");
			printDebug(share + ":"+midletClassName+ ":"+pushFilter);
			PushRegistry.registerConnection(share,midletClassName,pushFilter);
			printDebug("registerConnection - end");

			// The returned address adds the local address to the port; an IOException leaves the
			// result empty.
			shareParam = SOCKETPROTOCOL + serverSocketConnection.getLocalAddress()+":"+serverSocketConnection.getLocalPort();
			this.regToPush = true;
			this.registryStatus(this.regToPush);



		} catch (IOException e) {
			if(this.registryStatus()) {
			}

		} catch (ClassNotFoundException e) {
			shareParam = NOPUSH;
			this.regToPush = false;
			this.registryStatus(this.regToPush);
			e.printStackTrace();
		} catch (SecurityException e) {
			// reset the regToPush status
			this.regToPush = false;
			// A denied registration also shows the auto-start problem screen.
			this.registryStatus(this.regToPush);
			this.showAutoStartProblem();
			shareParam = NOPUSH;
		}
		return shareParam;
	}

	 /**
	  * Each call creates a new Timer; below MAXATTEMPT it runs a TTask for this client after
	  * REFRESH_TIME, otherwise it resets the attempts and status.
	  */
	 private void setResend() {

		 this.aTimer = new Timer();
		 this.tTask = new TTask(this);

		 if(resendAttempt < MAXATTEMPT) {
			 aTimer.schedule(tTask, REFRESH_TIME); /** re-run again after REFRESH_TIME*/
		 } else {
			 this.resendAttempt = 0;
			 this.pasClientStatus(NOTSTARTED);
			 this.inProgress = false;
			 this.aTimer.cancel();
		 }

	 }


	/**
	 * byte to character
	 *
	 * @param input byte[]
	 * @return String
	 */
	  private static String getAsciiString(byte[] input) {
		  char[] temp = new char[input.length];

		  for(int i = 0; i < input.length; i++) {
			  temp[i] = (char) input[i];
		  }

		  return new String(temp);

	}

	/**
	 * Keeps the low 8 bits of each char.
	 */
	private static byte[] getAsciiByte(String input) {
			  char[] temp;
			  temp = input.toCharArray();
			  byte[] output = new byte[temp.length];

			  for(int i = 0; i < temp.length; i++) {
				  output[i] = (byte) temp[i];
			  }

			  return output;
	  }

	  /**
	   * Replaces a literal pattern left to right and continues searching after the inserted text,
	   * so a replacement that contains the pattern is not replaced again: "a_b_" with "_" to ""
	   * gives "ab".
	   */
	  private String replaceAll(String inputTemp, String pattern, String replacement) {
	  	String s = cloneString(inputTemp);
	  	int startOffset = 0;
	  	int offset = 0;
	    StringBuffer text1 = new StringBuffer(s);
	    String s1 = s;
	    offset = inputTemp.indexOf(pattern, 0);
	    for (; offset>-1; s1 = text1.toString(), offset = s1.indexOf(pattern, startOffset)) {
	    	if(offset >= startOffset) {
	    		text1.delete(offset, offset + pattern.length());
	    		text1.insert(offset, replacement);
	    		startOffset = offset + replacement.length();
	    	}
	    }
	    return text1.toString();
	  }

	/**
	 * Builds a new String from a copy of the characters.
	 */
	private static String cloneString(String inputTemp) {
		int i;
		char[] temp;
		char[] temp2;

		temp2 = inputTemp.toCharArray();
		temp = new char[inputTemp.length()];
		for (i = 0; i < temp2.length; i++) {
			temp[i] = temp2[i];
		}
		String s;
		s = new String(temp);
		return s;
	}

	/**
	 * True only when slot RID11 holds exactly "PUSH".
	 */
	private boolean registryStatus() {
		String pushStatus = convertUTF8ByteToString(paRecordRead(RID11));

		boolean status;
		if(pushStatus.equals(PUSH)) {
			status = true;
		} else {
			status = false;
		}

		return status;
	}

	/**
	 * Stores "PUSH" or "NOPUSH" and reads it back.
	 */
	private boolean registryStatus(boolean status) {
		String pushStatus = null;
		if(status) {
			pushStatus = PUSH;
		} else {
			pushStatus = NOPUSH;
		}
		paRecordSave(pushStatus, RID11);
		return registryStatus();
	}


	/**
	 * Thread entry point started from commandAction after the user confirms.
	 */
	public final void run() {
		this.productActivate();
	}

	/**
	 * Uses the first caption of label block 0 as both the form title and its text.
	 */
	private void invokeAlreadyActUI() {
	    String title = this.PASLabel[0][0];
		Form form = new Form(title);
		form.append(this.PASLabel[0][0]);

		form.addCommand(this.aboutCommand);
		form.addCommand(this.cancelCommand);
		form.setCommandListener(this);
		parentDisplay.setCurrent(form);
	}

	/**
	 * Dispatches on the id of the screen shown last, not on the Displayable passed in; the first
	 * matching branch wins.
	 */
	public final void commandAction(Command c, Displayable disp) {

		if(currentMenu.equals(this.showMainMenu[MENUNO])) {
			List list = (List)parentDisplay.getCurrent();
			int selectedIndex = list.getSelectedIndex();
			// Main menu positions 0, 1 and 2 map to the terms, the product status and the
			// configured web page.
			switch (selectedIndex) {
				case 0 :
					this.showTnC();
					break;
				case 1 :
					this.showProductStatus();
					break;
				case 2:
					this.showPlatformRequest();
					break;
			}
		} else if(currentMenu.equals(this.showOnceTnCMenu[MENUNO])) {
			// Accepting the one-time terms seals them, then shows the regular terms screen.
			if(c.getLabel().equals(this.acceptButton)){
	    		firstTimeSeal(NOTFIRSTTIME);
	    		showTnC();
			} else if(c.getLabel().equals(this.backButton)){
	    		parentDisplay.setCurrent(parentMenu);
	    	}
		} else if(currentMenu.equals(this.inprogressMenu[MENUNO])) {
			if(c.getLabel().equals(this.backButton)){
	    		parentDisplay.setCurrent(parentMenu);
	    	}
		} else if(currentMenu.equals(this.activationFailMenu[MENUNO])) {
			if(c.getLabel().equals(this.backButton)){
	    		parentDisplay.setCurrent(parentMenu);
	    	}
		} else if(currentMenu.equals(this.tncMenu[MENUNO])) {
	    	if(c.getLabel().equals(this.okButton)){
                // Version 2.1 records the check box state before the activation starts.
                if(PASConfig[SMSVERSION].equals(VERSION21)) {
                	answerFlag = getEnteredAnswerFlag();
                }
	    		// The "do not close" notice comes first; its OK button starts the activation
	    		// thread.
	    		showDoNotClose();
	    	} else if(c.getLabel().equals(this.cancelButton)) {
	    		parentDisplay.setCurrent(parentMenu);
	    	}
	    }else if(currentMenu.equals(this.activatedMenu[MENUNO])) {
	    	if(c.getLabel().equals(this.okButton)) {
	    		parentDisplay.setCurrent(parentMenu);
	    	}
	    }else if(currentMenu.equals(this.warrentyMenu[MENUNO])) {
	    	if(c.getLabel().equals(this.okButton)) {
	    		parentDisplay.setCurrent(parentMenu);
	    	} else if(c.getLabel().equals(this.cancelButton)) {
	    		parentDisplay.setCurrent(parentMenu);
	    	}
	    }else if(currentMenu.equals(this.helpMenu[MENUNO])) {
	    	if(c.getLabel().equals(this.backButton)){
	    		parentDisplay.setCurrent(parentMenu);
	    	}
	    } else if(currentMenu.equals(this.activateProblemMenu[MENUNO])) {
	    	if(c.getLabel().equals(this.backButton)){
	    		parentDisplay.setCurrent(parentMenu);
	    	}
	    } else if(currentMenu.equals(this.notAbleToReceiveMenu[MENUNO])) {
	    	if(c.getLabel().equals(this.backButton)){
	    		parentDisplay.setCurrent(parentMenu);
	    	}
	    } else if(currentMenu.equals(this.showProductStatusMenu[MENUNO])) {
	    	if(c.getLabel().equals(this.backButton)){
	    		parentDisplay.setCurrent(parentMenu);
	    	}
	    } else if(currentMenu.equals(this.sendSMSProblemMenu[MENUNO])) {
	    	if(c.getLabel().equals(this.backButton)){
	    		parentDisplay.setCurrent(parentMenu);
	    	}
	    } else if(currentMenu.equals(this.autoStartProblemMenu[MENUNO])) {
	    	if(c.getLabel().equals(this.backButton)){
	    		parentDisplay.setCurrent(parentMenu);
	    	}
	    } else if(currentMenu.equals(this.showRetryMenu[MENUNO])) {
	    	if(c.getLabel().equals(this.okButton)){
	    		// A new thread runs productActivate so the network work stays off the UI thread.
	    		synchronized(threadLock){
					  Thread t = new Thread(this);
					  t.start();
				  }
	    		parentDisplay.setCurrent(parentMenu);
	    	} else if(c.getLabel().equals(this.cancelButton)) {
	    		showActivateProblem();
	    	}
	    } else if(currentMenu.equals(this.showRestartAppMenu[MENUNO])) {
	    	if(c.getLabel().equals(this.okButton)){
	    		parentDisplay.setCurrent(parentMenu);
	    	}
	    } else if(currentMenu.equals(this.showDoNotCloseMenu[MENUNO])) {
	    	if(c.getLabel().equals(this.okButton)){
	    		synchronized(threadLock) {
	    			Thread t = new Thread(this);
					t.start();
	    		}
	    	}
	    } else if(currentMenu.equals(this.showHoldHangUpKeyMenu[MENUNO])) {
	    	if(c.getLabel().equals(this.okButton)){
	    		parentDisplay.setCurrent(parentMenu);
	    	}
	    } else if(currentMenu.equals(this.showHoldReturnKeyMenu[MENUNO])) {
	    	if(c.getLabel().equals(this.okButton)){
	    		parentDisplay.setCurrent(parentMenu);
	    	}
	    } else if(currentMenu.equals(this.showInputActivationCodeMenu[MENUNO])) {
	    	if(c.getLabel().equals(this.okButton)){
	    		runActivateProductByActivationCode();
	    	} else if(c.getLabel().equals(this.cancelButton)) {
	    		parentDisplay.setCurrent(parentMenu);
	    	}
	    } else if(currentMenu.equals(this.ActivationMainMenu[MENUNO])){
	    	if(c.getLabel().equals(this.okButton)) {
	    		List list = (List)parentDisplay.getCurrent();
	    		int selectedIndex = list.getSelectedIndex();
	    		// The function tag of the chosen row, not its position, selects point card, SMS or
	    		// code activation.
	    		if(listItems[selectedIndex][ITEMFUNCTION].equals(BYPOINTCARD)) {
	    			showInputPointCardMenu();
	    		} else if(listItems[selectedIndex][ITEMFUNCTION].equals(BYSMS)) {
	    			showTnC();
	    		} else if(listItems[selectedIndex][ITEMFUNCTION].equals(BYCODE)) {
	    			showInputActivationMenu();
	    		}
	    	} else if(c.getLabel().equals(this.cancelButton)) {
	    		parentDisplay.setCurrent(parentMenu);
	    	}
	    } else if(currentMenu.equals(this.ActivatedSuccessfully[MENUNO])){
	    	// Restart closes the application so that it can be relaunched as activated.
	    	if(c.getLabel().equals(this.restartButton)) {
	    		destroyParentMIDlet();
	    	}
	    } else if(currentMenu.equals(this.ActivationFailPage[MENUNO])){
	    	if(c.getLabel().equals(this.closeButton)) {
	    		parentDisplay.setCurrent(parentMenu);
	    	}
	    } else if(currentMenu.equals(this.showInputActivationCodeMenu[MENUNO])){
	      if(c.getLabel().equals(this.okButton))
	        runActivateProductByActivationCode();
	      else
	      if(c.getLabel().equals(this.cancelButton))
	      	parentDisplay.setCurrent(parentMenu);
	    }else if(currentMenu.equals(this.showInputPointCardNumberMenu[MENUNO]))
	    {
	      if(c.getLabel().equals(this.okButton)) {

	    	  // Reads the card number and answer flag, then accepts the card only when its length
	    	  // is 15.
	    	  pointCardNo = getEnteredPointCardNumber();
	    	  answerFlag = getEnteredAnswerFlag();

	    	  if(checkPointCardNo(pointCardNo)) {
	    		  showTnC();
	    	  } else {
	    		  showInvalidPointCardNumber();
	    	  }

	      } else if(c.getLabel().equals(this.cancelButton))
	    	  	parentDisplay.setCurrent(parentMenu);
	    } else if(currentMenu.equals(this.invalidPointCardNumber[MENUNO])){
	    	if(c.getLabel().equals(this.okButton))
	    		parentDisplay.setCurrent(parentMenu);
	    }
	  }

	/**
	 * Returns "Y" if any box of the current check box is selected, otherwise "N"; the check box
	 * must have been built by a terms or point card form.
	 */
	private static String getEnteredAnswerFlag() {
		String answerFlag = "N";
		selected = new boolean[checkBox.size()];
		checkBox.getSelectedFlags(selected);
		for(int i = 0; i < checkBox.size(); i++) {
			if( (selected[i] == true) ) {
				answerFlag = "Y";
			}
		}
		return answerFlag;
	}

	/**
	 * An empty field becomes fifteen zeros, which also passes the length check in
	 * checkPointCardNo.
	 */
	private String getEnteredPointCardNumber() {
		String pointCardNo = null;
		pointCardNo = getTextFieldString();
		if(pointCardNo == null || pointCardNo.equals("")) {
			pointCardNo = "000000000000000";
		}

		return pointCardNo;

	}

	/**
	 * replace "%productName%","%productPrice%","%hotline%" and "\\n"
	 * in the label text with their values
	 *
	 * @param inputContent String
	 * @return String
	 */
	private String menuContent(String inputContent) {
		inputContent = replaceAll(inputContent,"%productName%",this.PASConfig[PASPRODUCTNAME]);
		inputContent = replaceAll(inputContent,"%productPrice%",new StringBuffer().append(this.productPrice).toString());
		inputContent = replaceAll(inputContent,"%hotline%",this.hotline);
		// "\\n" in Java source is a backslash followed by n, so escaped newlines in label text
		// become real line breaks.
		inputContent = replaceAll(inputContent,"\\n","\n");
		return inputContent;
	}

	private void showTnC() {
	    String sTNCTitle = "";
	    String sTNCContent = "";
		Form form;

		// Load the stored window start before comparing it with the clock.
		this.timeStamp = this.paTimeStamp();

		// Once REFRESH_TIME has passed since the stored time, the status is reset to NOTSTARTED
		// and a new window starts, so an in-progress activation shows as such only inside its
		// window.
		if (System.currentTimeMillis() > this.timeStamp + this.REFRESH_TIME) {
			this.pasClientStatus(NOTSTARTED);
			this.inProgress = false;
			this.timeStamp = this.paTimeStamp(System.currentTimeMillis());
		}

			// Nothing is shown until the caller has set a return screen.
			if(this.parentMenu != null) {
				switch (this.pasClientStatus()) {
					case NOTSTARTED:
					{
						// The one-time terms screen is shown until it has been accepted once.
						if (this.firstTimeSeal() != NOTFIRSTTIME) {
							sTNCTitle = this.showOnceTnCMenu[MENUTITLE];
							sTNCContent = this.showOnceTnCMenu[MENUCONTENT];
							form = new Form(sTNCTitle);
							sTNCContent = this.menuContent(sTNCContent);
							form.append(new StringItem("",sTNCContent));

							form.addCommand(this.acceptCommand);
							form.addCommand(this.backCommand);
							form.setCommandListener(this);

							parentDisplay.setCurrent(form);
							currentMenu = this.showOnceTnCMenu[MENUNO];
							return;
						}
						// A product that is not activated gets the regular terms screen with OK
						// and Cancel.
						if(!this.productIsActivated()) {
							sTNCTitle = this.tncMenu[MENUTITLE];
							sTNCContent = this.tncMenu[MENUCONTENT];
							form = new Form(sTNCTitle);
							sTNCContent = this.menuContent(sTNCContent);
							form.append(new StringItem("", sTNCContent));
							// Version 2.1 adds a check box that starts selected; its state becomes
							// the answer flag.
							if(this.PASConfig[SMSVERSION].equals(VERSION21)) {
								checkBox = new ChoiceGroup("",Choice.MULTIPLE);
								checkBox.append(this.tncMenu[CHECKBOX],null);
								boolean[] set = new boolean[1];
								set[0] = true;
								checkBox.setSelectedFlags(set);
								form.append(checkBox);
							}

							form.addCommand(this.okCommand);
							form.addCommand(this.cancelCommand);
							form.setCommandListener(this);

							parentDisplay.setCurrent(form);
							currentMenu = this.tncMenu[MENUNO];
						} else {
							// An activated product shows the in-progress ticker while this
							// session's activation is still marked as running, otherwise the
							// activated screen.
							if (this.inProgress) {
								form = new Form(null);
								form.setTicker(new Ticker(this.inprogressMenu[MENUTITLE]));
								sTNCContent = this.inprogressMenu[MENUCONTENT];
								sTNCContent = this.menuContent(sTNCContent);
								form.append(new StringItem("", sTNCContent));
								form.addCommand(this.backCommand);
								form.setCommandListener(this);
								parentDisplay.setCurrent(form);
								currentMenu = this.inprogressMenu[MENUNO];
							} else {
								sTNCTitle = this.activatedMenu[MENUTITLE];
								sTNCContent = this.activatedMenu[MENUCONTENT];
								form = new Form(sTNCTitle);
								sTNCContent = this.menuContent(sTNCContent);
								form.append(new StringItem("", sTNCContent));
								form.addCommand(this.okCommand);
								form.setCommandListener(this);

								parentDisplay.setCurrent(form);
								currentMenu = this.activatedMenu[MENUNO];
							}
						}
						break;
					}

					// Shows the in-progress ticker with only a back command.
					case INPROGRESS:
					{
						form = new Form(null);
						form.setTicker(new Ticker(this.inprogressMenu[MENUTITLE]));
						sTNCContent = this.inprogressMenu[MENUCONTENT];
						sTNCContent = this.menuContent(sTNCContent);
						form.append(new StringItem("", sTNCContent));
						form.addCommand(this.backCommand);
						form.setCommandListener(this);
						parentDisplay.setCurrent(form);
						currentMenu = this.inprogressMenu[MENUNO];
						break;
					}

					case FAIL:
					{
						sTNCTitle = this.activationFailMenu[MENUTITLE];
						sTNCContent = this.activationFailMenu[MENUCONTENT];

						form = new Form(sTNCTitle);
						sTNCContent = this.menuContent(sTNCContent);
						form.append(new StringItem("",sTNCContent));

						form.addCommand(this.backCommand);
						form.setCommandListener(this);

						parentDisplay.setCurrent(form);
						currentMenu = this.activationFailMenu[MENUNO];
						break;
					}

					case COMPLETED:
					{
						form = new Form(null);
						form.setTicker(new Ticker(this.activatedMenu[MENUTITLE]));
						sTNCContent = this.activatedMenu[MENUCONTENT];
						sTNCContent = this.menuContent(sTNCContent);
						form.append(new StringItem("", sTNCContent));
						form.addCommand(this.okCommand);
						form.setCommandListener(this);

						parentDisplay.setCurrent(form);
						currentMenu = this.activatedMenu[MENUNO];
						break;
					}
				}
			}
	}

	  /**
	   * Shows the activated screen only when the stored status is COMPLETED; other statuses show
	   * nothing.
	   */
	  private void showWarrenty() {
		  String sWarrentyTitle = "";
		    String sWarrentyContent = "";
			Form form;

			if(parentMenu != null) {
				switch (pasClientStatus()) {

						case COMPLETED:
						{
							sWarrentyTitle = activatedMenu[MENUTITLE];
							sWarrentyContent = activatedMenu[MENUCONTENT];
							form = new Form(sWarrentyTitle);
							sWarrentyContent = menuContent(sWarrentyContent);
							form.append(new StringItem("", sWarrentyContent));
							form.addCommand(okCommand);
							form.setCommandListener(this);

							parentDisplay.setCurrent(form);
							currentMenu= activatedMenu[MENUNO];
							break;
						}

				}
			}
	  }

	  private void showHelp() {
		  String sHelpTitle = "";
		  String sHelpContent = "";
		  Form form;

		  if(parentMenu != null) {
		      sHelpTitle = helpMenu[MENUTITLE];
			  sHelpContent = helpMenu[MENUCONTENT];
			  form = new Form(sHelpTitle);
			  sHelpContent = menuContent(sHelpContent);
			  form.append(new StringItem("", sHelpContent));
			  form.addCommand(backCommand);
			  form.setCommandListener(this);

			  parentDisplay.setCurrent(form);
			  currentMenu = helpMenu[MENUNO];
		  }
	  }

	  /**
	   * Besides showing the screen, this resets retries and the status even when no return screen
	   * is set.
	   */
	  private void showActivateProblem() {
		  String sActivateProblemTitle = "";
		  String sActivateProblemContent = "";
		  Form form;

		  if(parentMenu != null) {
		      sActivateProblemTitle = activateProblemMenu[MENUTITLE];
			  sActivateProblemContent = activateProblemMenu[MENUCONTENT];
			  form = new Form(sActivateProblemTitle);
			  sActivateProblemContent = menuContent(sActivateProblemContent);
			  form.append(new StringItem("", sActivateProblemContent));
			  form.addCommand(backCommand);
			  form.setCommandListener(this);

			  parentDisplay.setCurrent(form);
			  currentMenu = activateProblemMenu[MENUNO];
		  }
		  this.resendAttempt = 0;
		  this.pasClientStatus(NOTSTARTED);
		  this.inProgress = false;

	  }

	  /**
	   * Shows the label content as it stands, without menuContent substitution.
	   */
	  private void showNotAbletoReceiveSMSProblem() {
		  String sNotAbletoReceiveSMSProblemTitle = "";
		  String sNotAbletoReceiveSMSProblemContent = "";
		  Form form;

		  if(parentMenu != null) {
		      sNotAbletoReceiveSMSProblemTitle = notAbleToReceiveMenu[MENUTITLE];
			  sNotAbletoReceiveSMSProblemContent = notAbleToReceiveMenu[MENUCONTENT];
			  form = new Form(sNotAbletoReceiveSMSProblemTitle);
			  form.append(new StringItem("", sNotAbletoReceiveSMSProblemContent));
			  form.addCommand(backCommand);
			  form.setCommandListener(this);

			  parentDisplay.setCurrent(form);
			  currentMenu = notAbleToReceiveMenu[MENUNO];
		  }
	  }

	  private void showSendSMSProblem() {
		  String sSendSMSProblemTitle = "";
		  String sSendSMSProblemContent = "";
		  Form form;

		  if(parentMenu != null) {
		      sSendSMSProblemTitle = sendSMSProblemMenu[MENUTITLE];
			  sSendSMSProblemContent = sendSMSProblemMenu[MENUCONTENT];
			  form = new Form(sSendSMSProblemTitle);
			  sSendSMSProblemContent = menuContent(sSendSMSProblemContent);
			  form.append(new StringItem("", sSendSMSProblemContent));
			  form.addCommand(backCommand);
			  form.setCommandListener(this);

			  parentDisplay.setCurrent(form);
			  currentMenu = sendSMSProblemMenu[MENUNO];
		  }
	  }

	  private void showAutoStartProblem() {
		  String sAutoStartProblemTitle = "";
		  String sAutoStartProblemContent = "";
		  Form form;

		  if(parentMenu != null) {
		      sAutoStartProblemTitle = autoStartProblemMenu[MENUTITLE];
			  sAutoStartProblemContent = autoStartProblemMenu[MENUCONTENT];
			  form = new Form(sAutoStartProblemTitle);
			  sAutoStartProblemContent = menuContent(sAutoStartProblemContent);
			  form.append(new StringItem("", sAutoStartProblemContent));
			  form.addCommand(backCommand);
			  form.setCommandListener(this);

			  parentDisplay.setCurrent(form);
			  currentMenu = autoStartProblemMenu[MENUNO];
		  }
	  }


      /**
       * Adds a fixed English word after ":" to the localized content, depending on
       * productIsActivated.
       */
      private void showProductStatus() {
		  String sProductStatusTitle = "";
		  String sProductStatusContent = "";
		  Form form;

		  if(parentMenu != null) {
			  sProductStatusTitle = showProductStatusMenu[MENUTITLE];
		      String s1 = null;
			  boolean isActivated = this.productIsActivated();
			  if(isActivated) {
			    	s1 = "Activated";
			    }else{
			    	s1 = "Not activated";
			    }
			  sProductStatusContent = menuContent(showProductStatusMenu[MENUCONTENT]);
			  sProductStatusContent += ":" + s1;
			  sProductStatusContent = menuContent(sProductStatusContent);
			  form = new Form(sProductStatusTitle);
			  form.append(new StringItem("", sProductStatusContent));
			  form.addCommand(backCommand);
			  form.setCommandListener(this);

			  parentDisplay.setCurrent(form);
			  currentMenu = showProductStatusMenu[MENUNO];
		  }
	  }

	  /**
	   * show the retry prompt with ok and cancel
	   */
	  private void showRetry() {
		  String sShowRetryTitle = "";
		  String sShowRetryContent = "";
		  Form form;

		  if(parentMenu != null) {
		      sShowRetryTitle = showRetryMenu[MENUTITLE];
			  sShowRetryContent = showRetryMenu[MENUCONTENT];
			  form = new Form(sShowRetryTitle);
			  sShowRetryContent = menuContent(sShowRetryContent);
			  form.append(new StringItem("", sShowRetryContent));

			  form.addCommand(okCommand);
			  form.addCommand(cancelCommand);
			  form.setCommandListener(this);

			  parentDisplay.setCurrent(form);
			  currentMenu = showRetryMenu[MENUNO];
		  }

	  }

	  private void showRestartApp() {
		  this.showMenuOk(this.showRestartAppMenu);
	  }

	  private void showDoNotClose() {
		  this.showMenuOk(this.showDoNotCloseMenu);
	  }

	  private void showHoldReturnKey() {
		  this.showMenuOk(this.showHoldReturnKeyMenu);
	  }

	  private void showHoldHandUpKey() {
		  this.showMenuOk(this.showHoldHangUpKeyMenu);
	  }

	  /**
	   * Generic form with the menu's title, substituted content and one OK command; commandAction
	   * finds the screen through slot 0.
	   */
	  private void showMenuOk(String menuContent[]) {
		  String sShowRestartAppTitle = "";
		  String sShowRestartAppContent = "";
		  Form form;

		  if(parentMenu != null) {
			  sShowRestartAppTitle = menuContent[MENUTITLE];
			  sShowRestartAppContent = menuContent[MENUCONTENT];
			  sShowRestartAppContent = menuContent(sShowRestartAppContent);

			  form = new Form(sShowRestartAppTitle);
			  form.append(new StringItem("", sShowRestartAppContent));

			  form.addCommand(okCommand);
			  form.setCommandListener(this);

			  parentDisplay.setCurrent(form);
			  currentMenu = menuContent[MENUNO];
		  }
	  }

	/**
	 * Same as showMenuOk with a back command instead.
	 */
	private  void showMenuBack(String menuContent[]) {


		  String sShowRestartAppTitle = "";
		  String sShowRestartAppContent = "";
		  Form form;

		  if(parentMenu != null) {
			  sShowRestartAppTitle = menuContent[MENUTITLE];
			  sShowRestartAppContent = menuContent[MENUCONTENT];
			  sShowRestartAppContent = menuContent(sShowRestartAppContent);

			  form = new Form(sShowRestartAppTitle);
			  form.append(new StringItem("", sShowRestartAppContent));

			  form.addCommand(backCommand);
			  form.setCommandListener(this);

			  parentDisplay.setCurrent(form);
			  currentMenu = menuContent[MENUNO];
		  }
	  }

	  /**
	   * Shows the device's 17-digit IMEI and the product id so the user can quote them when asking
	   * for a code; a label line of a single space means empty.
	   */
	  private  void showMenuOkTextFieldWithImeiPid(String menuContent[]) {
		  String sTitle = "";
		  String sContent = "";
		  Form form;
		  StringItem sItemContent;
		  StringItem sItemIMEI;
		  StringItem sItemPid;

		  if(parentMenu != null) {
			  sTitle = menuContent[MENUTITLE];
			  sContent = menuContent[MENUCONTENT];

			  form = new Form(sTitle);
			  sItemContent = new StringItem("", sContent);
			  sItemIMEI = new StringItem("", genLongIMEIString(this.sImei));
			  sItemPid = new StringItem("", this.PASConfig[PID]);

			  String sFieldTitle = "";
			  if(menuContent.length >= 2) {
			  	if(!menuContent[FIELDTITLE].equals(" ")){
			  		sFieldTitle = menuContent[FIELDTITLE];
			  	}
			  }

			  String sFieldContent = "";
			  if(menuContent.length >= 3) {
			  	if(!menuContent[FIELDCONTENT].equals(" ")) {
				    sFieldContent = menuContent[FIELDCONTENT];
			  	}
			  }
			  // The code field accepts up to 100 characters of any kind.
			  field = new TextField(sFieldTitle, sFieldContent, 100, TextField.ANY);

			  form.append(sItemContent);
			  form.append(sItemIMEI);
			  form.append(sItemPid);
			  form.append(field);

			  form.addCommand(okCommand);
			  form.addCommand(cancelCommand);
			  form.setCommandListener(this);
			  parentDisplay.setCurrent(form);
			  currentMenu = menuContent[MENUNO];
		  }
	  }

	  /**
	   * The field is limited to 15 characters and prefilled with the text last read from any
	   * field, and the check box starts selected.
	   */
	  private  void showMenuOkTextFieldWithCheckBox(String menuContent[]) {
		  String sTitle = "";
		  String sContent = "";
		  Form form;
		  StringItem sItemContent;

		  if(parentMenu != null) {
			  sTitle = menuContent[MENUTITLE];
			  sContent = menuContent[MENUCONTENT];

			  form = new Form(sTitle);
			  sContent = menuContent(sContent);
			  sItemContent = new StringItem("", sContent);

			  String sFieldTitle = "";
			  if(menuContent.length >= 2) {
			  	if(!menuContent[FIELDTITLE].equals(" ")){
			  		sFieldTitle = menuContent[FIELDTITLE];
			  	}
			  }

			  String sFieldContent = "";
			  if(menuContent.length >= 3) {
			  	if(!menuContent[FIELDCONTENT].equals(" ")) {
				    sFieldContent = menuContent[FIELDCONTENT];
			  	}
			  }
			  if(!fieldText.equals("")) {
				  sFieldContent = fieldText;
			  }
			  field = new TextField(sFieldTitle, sFieldContent, POINTCARDNOLENGTH, TextField.ANY);
			  checkBox = new ChoiceGroup("",Choice.MULTIPLE);
			  checkBox.append(menuContent[CHECKBOX],null);
			  boolean[] set = new boolean[1];
			  set[0] = true;
			  checkBox.setSelectedFlags(set);

			  form.append(sItemContent);
			  form.append(field);
			  form.append(checkBox);

			  form.addCommand(okCommand);
			  form.addCommand(cancelCommand);
			  form.setCommandListener(this);
			  parentDisplay.setCurrent(form);
			  currentMenu = menuContent[MENUNO];
		  }
	}

	  /**
	   * Each list row is "text:FUNCTION" from the menu definition; version 2.0 shows only the
	   * first row.
	   */
	  private void showListOkTextField(String menuContent[]) {
		  String sTitle = "";
		  List list = null;
		  if(parentMenu != null) {
			  sTitle = menuContent[MENUTITLE];

			  list = new List(sTitle, Choice.IMPLICIT);
			  listItems = new String[menuContent.length - LISTITEMINDEX][2];
			  for(int i = LISTITEMINDEX; i < menuContent.length; i++) {
				  if(this.PASConfig[SMSVERSION].equals(VERSION20)) {
					  if(i > LISTITEMINDEX) {
						  break;
					  }
				  }
				  listItems[i-LISTITEMINDEX] = split(menuContent[i],DELIMITER3);
				  list.append(listItems[i-LISTITEMINDEX][ITEMTEXT],null);
			  }

			  // Removing the select command means a row is only acted on through the OK command.
			  list.setSelectCommand(null);
			  list.addCommand(okCommand);
			  list.addCommand(cancelCommand);
			  list.setCommandListener(this);
			  parentDisplay.setCurrent(list);
			  currentMenu = menuContent[MENUNO];
		  }

	  }

	  /**
	   * Form with a single Close command, used for the failed code screen.
	   */
	  private void showMenuClose(String menuContent[]) {
		  String sShowRestartAppTitle = "";
		  String sShowRestartAppContent = "";
		  Form form;

		  if(parentMenu != null) {
			  sShowRestartAppTitle = menuContent[MENUTITLE];
			  sShowRestartAppContent = menuContent[MENUCONTENT];
			  sShowRestartAppContent = menuContent(sShowRestartAppContent);

			  form = new Form(sShowRestartAppTitle);
			  form.append(new StringItem("", sShowRestartAppContent));

			  form.addCommand(this.closeCommand);
			  form.setCommandListener(this);

			  parentDisplay.setCurrent(form);
			  currentMenu = menuContent[MENUNO];
		  }
	  }

	  /**
	   * Form with a single Restart command, used for the activated screen.
	   */
	  private void showMenuRestart(String menuContent[]) {
		  String sShowRestartAppTitle = "";
		  String sShowRestartAppContent = "";
		  Form form;

		  if(parentMenu != null) {
			  sShowRestartAppTitle = menuContent[MENUTITLE];
			  sShowRestartAppContent = menuContent[MENUCONTENT];
			  sShowRestartAppContent = menuContent(sShowRestartAppContent);

			  form = new Form(sShowRestartAppTitle);
			  form.append(new StringItem("", sShowRestartAppContent));

			  form.addCommand(this.restartCommand);
			  form.setCommandListener(this);

			  parentDisplay.setCurrent(form);
			  currentMenu = menuContent[MENUNO];
		  }
	  }

	  /**
	   * Marks the activation COMPLETED and clears retries whether or not a screen could be shown.
	   */
	  private void showActivatedRestartPage() {
		  if(parentMenu != null) {
			  // restart page
			  showMenuRestart(this.ActivatedSuccessfully);
		  }
		  this.resendAttempt = 0;
		  this.pasClientStatus(COMPLETED);
		  this.inProgress = false;
	  }

	  /**
	   * Resets the status to NOTSTARTED after a wrong activation code.
	   */
	  private void showInvalidActivationCodePage() {
		  if(parentMenu != null) {
			  showMenuClose(this.ActivationFailPage);
		  }
		  this.resendAttempt = 0;
		  this.pasClientStatus(NOTSTARTED);
		  this.inProgress = false;
	  }

	  private void runActivateProductByPointCard() {
		  String pointCardNo = getTextFieldString();
	  }

	  /**
	   * A null code means no field has been shown yet, and nothing happens.
	   */
	  private void runActivateProductByActivationCode() {
		  String activationCode = getTextFieldString();
		  if(activationCode != null) {
			  // check activation logic here
			  if(this.activateWithCode(activationCode)) {
				  showActivatedRestartPage();
			  } else {
				  showInvalidActivationCodePage();
			  }
		  }
	  }

	  /**
	   * Returns the current field text and caches it in the static fieldText; null when no field
	   * exists.
	   */
	  private static String getTextFieldString() {
		  String fieldText = null;
		  if(field != null) {
			  fieldText = field.getString();
			  PASClient.fieldText = fieldText;
			  return fieldText;
		  }
		  return fieldText;
	  }

	  /**
	   * waiting for user input activation code
	   */
	  private void showInputActivationMenu() {
		  this.showMenuOkTextFieldWithImeiPid(this.showInputActivationCodeMenu);
	  }

	  private void showInputPointCardMenu() {
		  this.showMenuOkTextFieldWithCheckBox(this.showInputPointCardNumberMenu);
	  }

	  /**
	   * Only the length is checked; any characters are accepted.
	   */
	  private static boolean checkPointCardNo(String pointCardNo) {
		  char[] tmp = pointCardNo.toCharArray();
		  boolean result = true;
		  if(pointCardNo.length() != POINTCARDNOLENGTH) {
			  result = false;
		  }
		  return result;
	  }

	  private void showInvalidPointCardNumber() {
		  this.showMenuOk(this.invalidPointCardNumber);
	  }

	  /**
	   * Shows list rows from slots 2 to 4 of the main menu block, whose positions commandAction
	   * maps to actions.
	   */
	  private void showMainMenu() {
	    String strPkgName = this.PASConfig[PASPRODUCTNAME];
	    String s1 = strPkgName + " :PA: ";
	    List list = new List(this.showMainMenu[MENUTITLE], Choice.IMPLICIT);
	    list.append(this.showMainMenu[2], null);
	    list.append(this.showMainMenu[3], null);
	    list.append(this.showMainMenu[4], null);
	    list.addCommand(okCommand);
	    list.addCommand(backCommand);
	    list.setCommandListener(this);

	    parentDisplay.setCurrent(list);
	    currentMenu = this.showMainMenu[MENUNO];
	  }

	  private void showPlatformRequest() {
	    String ie = this.PASConfig[PASDIRECTURL];
	    try {
	     this.parentMIDlet.platformRequest(ie);
	    } catch(ConnectionNotFoundException _ex) {

	    } catch(Exception _ex){
	    }
	      }

	  /**
	   * Reads the activation flag without acting on the result.
	   */
	  private void PASClose() {
		  this.productIsActivated();
	  }



	  /**
	   * The seed's last digit picks the row, with 9 and negative values using row 1. The first rTH
	   * characters move to the end in reverse order, then each digit d becomes column d. For
	   * "12345" and a seed ending in 2: rotation gives "34521", then each digit is substituted.
	   * The input must be all digits and at least rTH long.
	   */
	  private static String stupidEncrypt(String s, int rTH) {

		  String result = "";

		  int rTHBk = rTH;

		  rTH = rTH % 10;
		  if(rTH >= 9 || rTH < 0) {
			  rTH = 1;
		  }

		  char[] secretKey = cipherChar[rTH];

		  for(int i = 0; i < secretKey.length-1; i++) {
			  for(int j = i+1; j < secretKey.length; j++) {
				  if(i == j) {
					  rTH = 0;
					  secretKey = cipherChar[0];
				  }
			  }
		  }

		  int i = 0;
		  int iBK = i;

		  char[] input = s.toCharArray();
		  char[] output = new char[input.length];

		  // The first rTH characters are placed at the end in reverse order.
		  for(i = 0; i < rTH; i++) {
			  output[input.length-(i+1)] = input[i];
		  }

		  iBK = i;


		  for(i = rTH; i < input.length; i++) {
			  output[i-rTH] = input[i];
		  }

		  iBK = i;

		  input = output;

		  // Each digit is replaced by the character at that column; a non-digit throws
		  // NumberFormatException.
		  for(i = 0; i < input.length; i++) {
			  s = String.valueOf(input[i]);
			  rTH = Integer.parseInt(s);
			  result += secretKey[rTH];
		  }

		  return result;
	  }

	  /**
	   * Undoes stupidEncrypt: the last rTH characters are moved back to the front in reverse, then
	   * each character is mapped to the first column holding it. For a rotated "34521" with rTH 2
	   * the order comes back as "12345".
	   */
	  private static String stupidDecrypt(String s, int rTH) {
		  String result = "";

		  int rTHBk = rTH;
		  rTH = rTH % 10;
		  if(rTH >= 9 || rTH < 0) {
			  rTH = 1;
		  }

		  if(s.length() == 0) {
			  return "";
		  }

		  char[] secretKey = cipherChar[rTH];
		  for(int i = 0; i < secretKey.length-1; i++) {
			  for(int j = i+1; j < secretKey.length; j++) {
				  if(i == j) {
					  rTH = 0;
					  secretKey = cipherChar[0];
				  }
			  }
		  }


		  int i = 0;
		  int iBK = i;

		  char[] input = s.toCharArray();
		  char[] output = new char[input.length];

		  for(i = 0; i < rTH; i++) {
			  output[i] = input[input.length-(i+1)];
		  }

		  iBK = i;


		  for(i = rTH; i < input.length; i++) {
			  output[i] = input[i-rTH];
		  }

		  iBK = i;

		  input = output;

		  int tmp;
		  for(i = 0; i < input.length; i++) {
			  // Characters not found in the row are dropped from the result.
			  for(rTH = 0; rTH < secretKey.length; rTH++) {
				  if(input[i] == secretKey[rTH]) {
					  tmp = rTH;
					  result += tmp;
					  break;
				  }
			  }

		  }

		  return result;
	  }

	  private void checkAllDataInRs() {
		  int[] tmpID = PARECORDID;
		  byte[][] temp = rsRead(PARECORD, tmpID);
		  String temp2;
		    for(int i = 0; i < temp.length; i++) {
		    	temp2 = convertUTF8ByteToString(temp[i]);
		    }
	  }

	  /**
	   * Detaches and closes the message listeners before the final activation check.
	   */
	  private void closePASClient() {
		  this.closePASClientMessageListener();
		  this.PASClose();
	  }

	  /**
	   * Removes connections from the front until none remain; close errors are ignored so every
	   * entry is still removed.
	   */
	  private void closePASClientMessageListener() {
		  try {
			  if(this.listeners != null){
				  while(!this.listeners.isEmpty())
				  {
					  MessageConnection mc = (MessageConnection)listeners.firstElement();
					  if(mc != null)
					  {
						  try {
							mc.setMessageListener(null);
							mc.close();
						  } catch(Exception ex) {
						  }
					  }
					  listeners.removeElementAt(0);
				  }
			  }
		  } catch(Exception e) {
		  }
	}

	private void readMagicKey() {
		if(PASConfig.length >= 20) {
			PASConfig[PASMAGICKEY] = PASConfig[PASMAGICKEY].trim();
			if(!PASConfig[PASMAGICKEY].equals("")) {
				String[] mCode = split(PASConfig[PASMAGICKEY], ";");
				if(mCode.length>1) {
					this.keyLength = mCode.length;
					try {
						for(int i = 0; i < mCode.length && i < this.magicCode.length; i++) {
							this.magicCode[i] = Integer.parseInt(mCode[i]);
						}
						this.keyInitiated = true;
						this.magicKeyEnabled = true;
					} catch(Exception e) {
						this.keyInitiated = false;
						this.magicKeyEnabled = false;
					}
				}
			}
		}
	}

	/**
	 * Compares the keys typed so far with the same prefix of the sequence; a mismatch restarts
	 * matching from zero.
	 */
	private void checkKeySequence() {
		boolean result = true;
		for(int i = 0; i < this.keyPointer; i++) {
			if(this.magicCode[i]!=this.pressedKeys[i]) {
				this. keyPointer = 0;
				result = false;
			}
		}

		if(result) {
			// A matching prefix shorter than the sequence waits for more keys. With the sequence
			// 1;2;3, keys 1 and 2 wait, and key 3 completes it.
			if(this.keyPointer < this.keyLength) {
				result = false;
			}
		}

		if(result && this.magicKeyEnabled && this.keyInitiated) {
			// A completed sequence activates exactly as a correct code does, with a reply of the
			// form "imei;;;0000".
			this.messageText = genLongIMEIString(this.sImei) + ";;;0000";
			this.productSetStatus();
			this.keyPointer = 0;
		}
	}

	/**
	 * Records a key and rechecks the sequence; when the 20-slot buffer is full the pointer returns
	 * to 0 and that key is not recorded.
	 */
	private void keyInput(int keyCode) {
		if(this.keyPointer >= 0 && this.keyPointer < this.pressedKeys.length) {
			this.pressedKeys[this.keyPointer] = keyCode;
			this.keyPointer = this.keyPointer + 1;
		}else {
			this.keyPointer = 0;
		}
		this.checkKeySequence();
	}

	/**
	 * allow developer to map a keycode to a column in a keyboard
	 * there is a fixed array to map key code in 16 slot (to handle mostly all phones)
	 * there is a fixed offset, 0 to 9 will map number of key 0 to 9
	 * after have 0 to 9 can map either up down left right asterisk sharp
	 * @param keyCode int
	 * @param index int
	 */
	public final void mapKey(int keyCode, int index) {
		// index must be 0 to 15, or the array store throws.
		this.mappedKeyCode[index] = keyCode;
	}

	/**
	 * A mapped code is replaced by its slot index, so mapKey(-1, _UP) makes a press of code -1
	 * count as 10; unmapped codes pass through unchanged.
	 */
	public final void keyPressed(int keyCode) {
		int finalKeyCode = -1;
		for(int i = 0; i < this.mappedKeyCode.length; i++) {
			if(keyCode==this.mappedKeyCode[i]) {
				finalKeyCode = i;
				break;
			}
		}
		if(finalKeyCode==-1) {
			finalKeyCode = keyCode;
		}

		this.keyInput(finalKeyCode);
	}

	/**
	 * The first launch with first restart enabled shows the restart notice; version 2.0 goes
	 * straight to the terms, and other versions list the activation methods.
	 */
	public final void showActivationMainMenu() {
		if(isFirstTimeRunning) {
			this.showRestartApp();
		} else if(this.PASConfig[SMSVERSION].equals(VERSION20)) {
			this.showTnC();
		} else {
			this.showListOkTextField(this.ActivationMainMenu);
		}
	}

	private static boolean isEnableFirstRestart() {
		return enableFirstRestart;
	}

	private static void setEnableFirstRestart(boolean _enableFirstRestart) {
		enableFirstRestart = _enableFirstRestart;
	}
}
