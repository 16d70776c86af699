/*
 * Keeps one client session to a relay server over a line-based encrypted socket, where each line
 * is fields joined by "<m>" and the first field is an IOCommand ordinal. The code needs
 * setConnectionData, then setLoginData, then connect(), then login(), and only after a successful
 * login() does run() do anything. run() is the receive loop on its own thread: it answers pings,
 * records when a line last arrived and hands other commands to the listener. Other threads share
 * that arrival time through sendAndTestKeepAlive and testConnection, which end the session when no
 * lines arrive in time. loginStatus, connection and logoutReason are shared across threads, and
 * after each login the first close records the reason and fires onLogout once.
 */
package com.dorretix.mgc.IO;

import android.os.SystemClock;
import android.util.Log;
import android.util.Xml;

import com.dorretix.excatcher.OnlineStacktraceExceptionHandler;
import com.dorretix.mgc.LicenseMode;
import com.dorretix.mgc.SLDO;
import com.dorretix.utils.Base64;
import com.dorretix.utils.GZip;
import com.dorretix.utils.HashGenerator;
import com.dorretix.utils.SocketConnection;

import java.io.ByteArrayOutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;

import org.apache.http.conn.ConnectTimeoutException;
import org.xmlpull.v1.XmlSerializer;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCSerializer;

/**
 * Implements Runnable so that run() can serve as the receiver thread body once login() has
 * returned success.
 */
public class SecondLifeConnection implements Runnable {
	
	/**
	 * login() compares the first line after connect() with this exact text, and any other greeting
	 * aborts with LOGIN_ERROR_SERVERPROBLEM.
	 */
	public static final String COMMAND_LOGIN_HELLO = "mgc server ready (Android version)";
	
	private static final String LTAG = "SecondLifeConnection";	
	
	/**
	 * Codes returned by login(): positive values mean success, 3 when a demo license or a license
	 * request was involved, and negative values are failures whose text is in
	 * getLoginDialogMessage().
	 */
	public static final int LOGIN_SUCCESS = 1;
	public static final int LOGIN_ERROR_CONNECTION = -1;
	public static final int LOGIN_ERROR_LICENSE_INVALID = -2;
	public static final int LOGIN_ERROR_WRONGDATA = -3;
	public static final int LOGIN_ERROR_SERVERPROBLEM = -4;
	public static final int LOGIN_ERROR_LICENSE_CHARGING = -5;
	public static final int LOGIN_ERROR_LICENSE_INTERNAL = -6;
	public static final int LOGIN_ERROR_LICENSE_INSUFFICIENT_MONEY = -7;
	public static final int LOGIN_ERROR_VERSION = -8;
	public static final int LOGIN_ERROR_TOS = -9;
	public static final int LOGIN_ERROR_READCRITICAL = -10;
	public static final int LOGIN_SUCCESS_NEW_LICENSE = 3;
	
	/**
	 * Reasons passed to onLogout, and a server LOGOUT carries one as its integer payload. NONE
	 * means no logout has begun since the last login.
	 */
	public static final int LOGOUTREASON_NONE = 0;
	public static final int LOGOUTREASON_LINDENLABS = 1;
	public static final int LOGOUTREASON_NETWORKERROR = 2;
	public static final int LOGOUTREASON_USERINITIATED = 3;
	public static final int LOGOUTREASON_SERVERINITIATED = 4;
	public static final int LOGOUTREASON_INACTIVITY = 9;
	
	public static final long KEEPALIVE_INTERVAL_BACKGROUND = (long) 1 * 60 * 1000; // 1 minute
	
	/**
	 * How long testConnection waits for any incoming line after its PING before closing the
	 * session.
	 */
	public static final int TEST_CONNECTION_TIMEOUT = 29 * 1000; // 29 seconds
	/**
	 * Read timeout, applied in connect() and again just before login() reads the server's first
	 * reply.
	 */
	public static final int CONNECTION_TIMEOUT = 25 * 1000; // 25 seconds -> timeout when receivong data from server
	
	/**
	 * The first reason stored wins, because closeConnection only overwrites NONE; login() resets
	 * it.
	 */
	private int logoutReason = LOGOUTREASON_NONE;
	
	private String version = null;
	private String license = null;
	
	private volatile SocketConnection connection = null;
	private ServerSocketAddress server = null;
	private X509Certificate[] trustedRoots = null;
	
	private String firstname = "";
	private String lastname = "";
	private String password = "";
	private String gridUri = "";
	private String startLocation = "last";
	
	/**
	 * Holds this value until login() receives a LOGIN_MYUUID line.
	 */
	private volatile UUID myUuid = new UUID(0, 1);
	private volatile boolean loginStatus = false;
	private String loginDialog = null;
	private String loginMessage = null;
	private long licenseExpiration = 0;
	private String licenseVersion = "";

	/**
	 * Ordinals appended to the STANDBY command when standby is switched on;
	 * setStandbyAwareCommands can replace the list.
	 */
	private volatile IOCommand[] standbyAwareCommands = {
			IOCommand.PING,
			IOCommand.KEEPALIVE,
			IOCommand.LOGOUT
			};
	private volatile boolean inStandby = false;
	
	/**
	 * Updated by run() for every non-empty line received, and read from other threads by
	 * sendAndTestKeepAlive and testConnection to detect silence.
	 */
	volatile long keepAliveLastPacketReceived = SystemClock.elapsedRealtime();
	
	private volatile SecondLifeEventListener listener;
	
	
	/**
	 * version is sent in the LOGIN_VERSION line and in the grid login parameters, and license goes
	 * in the license line.
	 */
	public SecondLifeConnection(String version, String license) {
		super();
		this.version = version;
		this.license = license;
	}

	
	public void setConnectionData(ServerSocketAddress server, X509Certificate[] trustedRoots) {
		this.server = server;
		this.trustedRoots = trustedRoots;
	}
	
	public ServerSocketAddress getServerAddress() {
		return server;
	}
	
	public void setLoginData(String firstname, String lastname, String password, String gridUri, String startLocation) {
		this.firstname = firstname;
		this.lastname = lastname;
		this.password = password;
		this.gridUri = gridUri;
		this.startLocation = startLocation;
	}
		
	public String getFirstname() {
		return firstname;
	}
	
	public String getLastname() {
		return lastname;
	}

	
	/**
	 * connect and swtich to SSL (if existing connection, just return true)
	 * @return true if succeeded, false if error
	 */
	public synchronized boolean connect() {
		// A logged-in session always holds an open connection, so no new socket is made.
		if (loginStatus) {
			// already logged in, we are connected
			return true;
		}
		
		// An existing connection object is never reopened; once it has dropped this returns false
		// until disconnect() clears the field.
		if (connection != null) {
			if (connection.isConnected()) {
				// already connected
				return true;
			} else {
				// failure
				return false;
			}
		}
		
		try {
			connection = new SocketConnection(server.address, server.port, trustedRoots);
			connection.setTimeout(CONNECTION_TIMEOUT);
			// The steps short-circuit in order: TCP connect, switch to encryption, then the
			// "Android" line, after which the server is expected to send COMMAND_LOGIN_HELLO for
			// login() to read.
			if(connection.connect() && connection.startEncryption() && connection.writeLine("Android")) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();	
		}
							
		return false;
	}

	/**
	 * disconnect
	 */
	private synchronized void disconnect() {
		// The field is cleared at once, so other methods see no connection while the old socket
		// closes on a background thread.
		if (connection != null) {
			// keep the current connection, the field is cleared below
			final SocketConnection closingConnection = connection;
			// do NOT disconnect in the GUI thread!!
			new Thread(new Runnable() {					
				@Override
				public void run() {
					try {
						closingConnection.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			connection = null;
		}
		loginStatus = false;
	}
		
	/**
	 * sends and tests keepalive
	 */
	public void sendAndTestKeepAlive() {
		// Sends a PING and ends the session with NETWORKERROR if the write fails or throws.
		// Returns quietly when there is no open connection.
		try {
			if (connection != null && connection.isConnected()) {
				// send keepalive
				if (!connection.writeLine(Integer.toString(IOCommand.PING.ordinal()))) {
					throw new Exception();
				}
			} else {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			closeConnection(LOGOUTREASON_NETWORKERROR);
			return;
		}
		
		// Closes when more than 110 seconds have passed since run() last received a line. For
		// example, a last line at 0 s and a check at 111 s closes. The server's KEEPALIVE reply to
		// the PING is what normally refreshes the timestamp.
		if (SystemClock.elapsedRealtime() > keepAliveLastPacketReceived + 110 * 1000) {
		    // nothing received or sent for too long
		    closeConnection(LOGOUTREASON_NETWORKERROR);
		    return;
		}
	}
	
		
	/**
	 * login to secondlife
	 * @param onDeviceLogin true to log into the grid on the device first
	 * @param mode null for the normal license, otherwise the license mode to request
	 * @param agreeToTos true to agree to the ToS
	 * @return error code
	 */
	public synchronized int login(boolean onDeviceLogin, LicenseMode mode, boolean agreeToTos) {
		// Requires a successful connect(). Every failure path calls disconnect(), so a retry needs
		// a fresh connect().
		if ((connection == null) || !connection.isConnected()) {
			return LOGIN_ERROR_CONNECTION;
		}
		
		String tmpstring;
		// Clears results of earlier attempts so the getters reflect only this one. Resetting
		// logoutReason lets the next close fire onLogout again.
		loginStatus = false;
		loginMessage = null;
		loginDialog = null;
		licenseExpiration = 0;
		licenseVersion = "";
		logoutReason = LOGOUTREASON_NONE;
		
		// These values are sent unchanged when onDeviceLogin is false.
		String xmlrpcLogin = "";
		String loginStore1 = "noPasswordData";
		String loginStore2 = "";
		
		tmpstring =  (connection == null) ? null : IOTools.unescapeNewLines(connection.readLine(false));
		if ((tmpstring == null) ||
				!tmpstring.equals(COMMAND_LOGIN_HELLO)) {
			// wrong answer!
			disconnect();
			loginDialog = "Server did not respond to HELO.";
			return LOGIN_ERROR_SERVERPROBLEM;
		}
		
		// The device calls the grid's XML-RPC login method itself, and the reply is forwarded to
		// the server as Base64 XML further down.
		if (onDeviceLogin) {
			Log.d(LTAG, "preparing for on device login");
    		
    		Log.d(LTAG, "grid uri: " + gridUri);
    		
    		// login on device, before logging into the server
    		SecondLifeLoginParams slLoginParams = new SecondLifeLoginParams(gridUri, 20000, firstname, lastname,
    			password, startLocation, "viewer.example", version, license, agreeToTos);
    		
    		Hashtable <String,Object> loginHashTable = new Hashtable<String,Object>();
    		loginHashTable.put("first", slLoginParams.FirstName);
    		loginHashTable.put("last", slLoginParams.LastName);
    		loginHashTable.put("passwd", slLoginParams.Password);
    		loginHashTable.put("start", slLoginParams.Start);
    		loginHashTable.put("channel", slLoginParams.Channel);
    		loginHashTable.put("version", slLoginParams.Version);
    		loginHashTable.put("platform", slLoginParams.Platform);
    		loginHashTable.put("mac", slLoginParams.MAC);
    		// The ToS and critical-message flags are sent only when the caller agreed.
    		if (slLoginParams.AgreeToTos) {
    			loginHashTable.put("agree_to_tos", "true");
    			loginHashTable.put("read_critical", "true");
    		}
    		loginHashTable.put("id0", slLoginParams.ID0);
    		loginHashTable.put("last_exec_event", "0");
    	    ArrayList <String> options = new ArrayList<String>();
    	    for (int i = 0; i < slLoginParams.Options.length; i++) {
    	    	options.add(slLoginParams.Options[i].toString());
    	    }
    	    loginHashTable.put("options", options);
    	    
    	    try {
    	    	XMLRPCClient loginClient = new XMLRPCClient(slLoginParams.URI, slLoginParams.Timeout);
    	    	HashMap <String, ? extends Object> result = (HashMap<String, ?>) loginClient.callEx(slLoginParams.MethodName, new Object[]{loginHashTable});
    	    	// The grid reports success as the string "true". Reasons "tos" and "critical" get
    	    	// their own codes so the caller can tell them apart from wrong credentials.
    	    	if (!((String)result.get("login")).equals("true")) {
    	    		// error
    	    		String reason = (String)result.get("reason");
    	    		loginDialog = (String)result.get("message");
    	    		disconnect();
    	    		if ((reason != null) && reason.equals("tos")) {
    	    			return LOGIN_ERROR_TOS;
    	    		} else if ((reason != null) && reason.equals("critical")) {
    	    			return LOGIN_ERROR_READCRITICAL;
    	    		} else {
    	    			if ((reason == null) && ((loginDialog == null) || (loginDialog.length() <= 0))) {
    	    				loginDialog = "Reason unknown.";
    	    			}
    	    			return LOGIN_ERROR_WRONGDATA;
    	    		}
    	    	}
    	    	
    	    	// update first name and last name from the login reply
    	    	firstname = ((String)result.get("first_name")).replace("\"", "").trim();
    	    	lastname = ((String) result.get("last_name")).replace("\"", "").trim();
	    	    
    	    	// remove not needed data
    	    	result.remove("inventory-skeleton");
    	    	result.remove("inventory-skel-lib");
    	    	result.remove("gestures");
    	    	result.remove("event_categories");
    	    	result.remove("event_notifications");
    	    	result.remove("classified_categories");
    	    	result.remove("ui-config");
    	    	result.remove("tutorial_settings");
    	    	
    	    	// use android device's XML library
		    	ByteArrayOutputStream xml = new ByteArrayOutputStream();
		    	XmlSerializer xmlSelialize = Xml.newSerializer();
		    	xmlSelialize.setOutput(xml, "UTF-8");
		    	xmlSelialize.startDocument(null, null);
		    	xmlSelialize.startTag(null, "methodResponse");
		    	xmlSelialize.startTag(null, "params");
		    	xmlSelialize.startTag(null, "param");	
		    	xmlSelialize.startTag(null, "value");
		    	
		    	// now create the actual data tags
		    	XMLRPCSerializer xmlRpcSerialize = new XMLRPCSerializer();
		    	xmlRpcSerialize.serialize(xmlSelialize, result);
		    	
		    	xmlSelialize.endDocument();

	    	    // NO_WRAP keeps the whole document on a single protocol line.
	    	    xmlrpcLogin = Base64.encodeBytes(xml.toByteArray(), android.util.Base64.NO_WRAP);
	    	    loginStore2 = Base64.encodeBytes(GZip.compress("noData".getBytes("UTF-8")));	    	    
	    	    
	    	    try {
					// The password line becomes "x" + hash of (password + "x") + "x"; if the hash
					// algorithm is missing, loginStore1 keeps its initial value.
					loginStore1 = "x" + HashGenerator.getMd5Hash(password + "x") + "x";
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
    	    	
    	    } catch (Exception e) {
    	    	e.printStackTrace();
    	    	// Network failures wrapped in XMLRPCException become LOGIN_ERROR_CONNECTION with
    	    	// readable text. The "$1" placeholder receives the trimmed cause message in
    	    	// parentheses, prefixed by "UnknownHostException: " for that type, or is removed
    	    	// when there is no message.
    	    	if ((e instanceof XMLRPCException) && (e.getCause() != null)) {
    	    		Throwable cause = e.getCause();
    	    		
    	    		if ((cause instanceof SocketTimeoutException) || (cause instanceof ConnectTimeoutException)) {
    	    			loginDialog = "Could not connect to the grid's login server, the connection timed out.\nMaybe there is a problem with your network connection, or the server is unavailable at the moment.";    			
					} else {
	    				final String errorMsg = (cause.getMessage() == null) ? null : cause.getMessage().trim();
	    				loginDialog = "There was an error on connecting to the grid's login server$1.\nMaybe there is a problem with your network connection, or the server is unavailable at the moment.";
	    				if ((errorMsg != null) && (errorMsg.length() > 0)) {
		    				loginDialog = loginDialog.replace("$1", " (" + ((cause instanceof UnknownHostException) ? "UnknownHostException: " + errorMsg : errorMsg) + ")");	    					
	    				} else {
		    				loginDialog = loginDialog.replace("$1", "");	    					
	    				}					
					}
					disconnect();
					return LOGIN_ERROR_CONNECTION;
    	    	} else {
    	    		// Any other failure is passed to OnlineStacktraceExceptionHandler if that is
    	    		// the default handler, then reported as LOGIN_ERROR_WRONGDATA.
    	    		loginDialog = "Could not connect to grid login server (" + e.toString() + ").";
	    			try {
	    				Thread.UncaughtExceptionHandler uHandler = Thread.getDefaultUncaughtExceptionHandler();
	    				if (uHandler instanceof OnlineStacktraceExceptionHandler) {
	    					((OnlineStacktraceExceptionHandler)uHandler).caughtException(e);
	    				}
	    				
	    			} catch (Exception exIntern) {
	    				exIntern.printStackTrace();
	    			}
    	    	}
    			disconnect();
    			return LOGIN_ERROR_WRONGDATA;
    	    }			
		}
		
		// protocol version
		if ((connection == null) || 
				!connection.writeLine(IOCommand.LOGIN_VERSION.ordinal() + "" + IOCommand.LOGIN_VERSION.ordinal() + "<m>" + version)) {
			disconnect();
			return LOGIN_ERROR_CONNECTION;
		}
    	
		// license and grid
		if (mode != null) {
			// licensecommand with request
			tmpstring = "" + IOCommand.LOGIN_LICENSE_REQUEST.ordinal() + "<m>" + license + "<m>" + mode.id;
		} else {
			// normal license
			tmpstring = "" + IOCommand.LOGIN_LICENSE.ordinal() + "<m>" + license;
		}
		if ((connection == null) ||
				!connection.writeLine(tmpstring)) {
			disconnect();
			return LOGIN_ERROR_CONNECTION;
		}
		
		// firstname
		if ((connection == null) ||
				!connection.writeLine(firstname)) {
			disconnect();
			return LOGIN_ERROR_CONNECTION;
		}
		
		// lastname
		if ((connection == null) ||
				!connection.writeLine(lastname)) {
			disconnect();
			return LOGIN_ERROR_CONNECTION;
		}
		
		// password
		if ((connection == null) ||
				!connection.writeLine(loginStore1)) {
			disconnect();
			return LOGIN_ERROR_CONNECTION;
		}
		
		// location
		if ((connection == null) ||
				!connection.writeLine(startLocation)) {
			disconnect();
			return LOGIN_ERROR_CONNECTION;
		}
		
		// grid-URI
		if ((connection == null) ||
				!connection.writeLine(gridUri)) {
			disconnect();
			return LOGIN_ERROR_CONNECTION;
		}
		
		// encoded login stub
		if ((connection == null) ||
				!connection.writeLine(xmlrpcLogin)) {
			disconnect();
			return LOGIN_ERROR_CONNECTION;
		}
		
		// encoded gzipped login stub
		if ((connection == null) ||
				!connection.writeLine(loginStore2)) {
			disconnect();
			return LOGIN_ERROR_CONNECTION;
		}
		
		// read first data
		connection.setTimeout(CONNECTION_TIMEOUT); // restore timeout
		String received = (connection == null) ? null : IOTools.unescapeNewLines(connection.readLine(false));
		// A limit of 3 keeps any further "<m>" inside the third field, which carries the license
		// version.
		String[] commands = (received == null) ? null : received.split("<m>", 3);
		if (received == null) {
			disconnect();
			return LOGIN_ERROR_CONNECTION;
		}
		
		// version error
		if (commands[0].equals(Integer.toString(IOCommand.LOGIN_VERSION_ERROR.ordinal()))) {
			disconnect();
			return LOGIN_ERROR_VERSION;
		}
		
		// server and license errors
		if (commands[0].equals(Integer.toString(IOCommand.LOGIN_ERROR.ordinal()))) {
			disconnect();
			if ((commands.length > 1) && (commands[1] != null)) {
				loginDialog = commands[1];
			}
			return LOGIN_ERROR_SERVERPROBLEM;
		} else if ((mode != null) && commands[0].equals(Integer.toString(IOCommand.LOGIN_LICENSE_REQUEST_ERROR_CHARGING.ordinal()))) {
			disconnect();
			return LOGIN_ERROR_LICENSE_CHARGING;		
		} else if ((mode != null) && commands[0].equals(Integer.toString(IOCommand.LOGIN_LICENSE_REQUEST_ERROR_INTERNAL.ordinal()))) {
			disconnect();
			return LOGIN_ERROR_LICENSE_INTERNAL;
		} else if ((mode != null) && commands[0].equals(Integer.toString(IOCommand.LOGIN_LICENSE_REQUEST_INSUFFICIENT_MONEY.ordinal()))) {
			disconnect();
			return LOGIN_ERROR_LICENSE_INSUFFICIENT_MONEY;
		} else if (commands[0].equals(Integer.toString(IOCommand.LOGIN_LICENSE_INVALID.ordinal()))) {
			// An invalid license still records its expiration and version so the caller can show
			// them.
			licenseExpiration = IOTools.parseUtcDateString(commands[1]);
			licenseVersion = commands[2];
			disconnect();
			return LOGIN_ERROR_LICENSE_INVALID;
		}

		boolean isDemo = false;
		// A DEMO line comes before the normal reply, so the next line is read and checked as
		// usual, and isDemo turns success into LOGIN_SUCCESS_NEW_LICENSE.
		if (commands[0].equals(Integer.toString(IOCommand.LOGIN_LICENSE_DEMO.ordinal()))) {
			isDemo = true;
			received = (connection == null) ? null : IOTools.unescapeNewLines(connection.readLine(false));
			commands = (received == null) ? null : received.split("<m>", 3);
		}
		
		if ((commands == null) || commands[0].equals(Integer.toString(IOCommand.LOGIN_ERROR.ordinal()))) {
			if ((commands != null) && (commands.length > 1) && (commands[1].length() > 0)) {
				loginDialog = IOTools.decodeString(commands[1]);
			}
			disconnect();
			return LOGIN_ERROR_SERVERPROBLEM;
		}
		
		if (commands[0].equals(Integer.toString(IOCommand.LOGIN_FAILED.ordinal()))) {
			if ((commands.length > 1) && (commands[1] != null) && (commands[1].length() > 0)) {
				loginDialog = IOTools.decodeString(commands[1]);
			}
			disconnect();
			return LOGIN_ERROR_WRONGDATA;
		}
		
		// Any reply other than LOGIN_OKAY is treated as a connection error. LOGIN_OKAY carries the
		// expiration date and the license version.
		if (!commands[0].equals(Integer.toString(IOCommand.LOGIN_OKAY.ordinal()))) {
			disconnect();
			return LOGIN_ERROR_CONNECTION;
		}
		licenseExpiration = IOTools.parseUtcDateString(commands[1]);
		licenseVersion = commands[2];
		
		// Three lines must follow in fixed order, LOGIN_DIALOG, LOGIN_LLMESSAGE and LOGIN_MYUUID,
		// each with exactly one payload field. An empty payload leaves the text null, which the
		// getters return as "".
		received = (connection == null) ? null : IOTools.unescapeNewLines(connection.readLine(false));
		commands = (received == null) ? null : received.split("<m>", 2);
		if ((commands == null) ||
				!commands[0].equals(Integer.toString(IOCommand.LOGIN_DIALOG.ordinal())) ||
				(commands.length != 2)) {
			disconnect();
			return LOGIN_ERROR_CONNECTION;
		}
		if ((commands.length > 1) && (commands[1] != null) && (commands[1].length() > 0)) {
			loginDialog = IOTools.decodeString(commands[1]);
		}
		
		received = (connection == null) ? null : IOTools.unescapeNewLines(connection.readLine(false));
		commands = (received == null) ? null : received.split("<m>", 2);
		if ((commands == null) ||
				!commands[0].equals(Integer.toString(IOCommand.LOGIN_LLMESSAGE.ordinal())) ||
				(commands.length != 2)) {
			disconnect();
			return LOGIN_ERROR_CONNECTION;
		}
		if ((commands.length > 1) && (commands[1] != null) && (commands[1].length() > 0)) {
			loginMessage = IOTools.decodeString(commands[1]);
		}
		
		received = (connection == null) ? null : IOTools.unescapeNewLines(connection.readLine(false));
		commands = (received == null) ? null : received.split("<m>", 2);
		if ((commands == null) ||
				!commands[0].equals(Integer.toString(IOCommand.LOGIN_MYUUID.ordinal())) ||
				(commands.length != 2)) {
			disconnect();
			return LOGIN_ERROR_CONNECTION;
		}
		myUuid = UUID.fromString(commands[1]);
		
		// loginStatus is set only after the whole handshake, which is what lets run() start
		// receiving.
		loginStatus = true;
		
		if (isDemo || (mode != null)) {
			return LOGIN_SUCCESS_NEW_LICENSE;
		} else {
			return LOGIN_SUCCESS;
		}
		
	}

	
	/**
	 * close connection and return to login page
	 */
	public synchronized void killConnection() {
		// The listener is dropped first, so disconnect() here never fires onLogout. The reason
		// becomes USERINITIATED only if none was recorded.
		clearEventListener();
		// user initiated any case
		if (logoutReason == LOGOUTREASON_NONE) {
			logoutReason = LOGOUTREASON_USERINITIATED;
		}
		loginStatus = false;
		disconnect();
		connection = null;
	}
	
	/**
	 * {@link #closeConnection(int)} with user initiation
	 */
	public synchronized void closeConnection() {
		closeConnection(LOGOUTREASON_USERINITIATED);
	}
	
	/**
	 * close connection and return to login page
	 */
	private synchronized void closeConnection(int reason) {
		//  logout has been initiated => don't change reason anymore
		boolean logoutFired = false;
		// Only the first close after a login records its reason and fires onLogout, so closes from
		// several threads produce one event.
		if (logoutReason == LOGOUTREASON_NONE) {
			logoutFired = true;
			logoutReason = reason;
		}
		// close the connection
		loginStatus = false;
		if (connection != null) {
			// LOGOUT is sent before closing so the server learns of it. A failed write is ignored
			// because the socket is closed anyway.
			connection.writeLine(Integer.toString(IOCommand.LOGOUT.ordinal()));
			disconnect();
		}
		if (logoutFired) {
			// don't fire event if already initiated
			fireLogoutEvent();
			clearEventListener();
		}
	}
		
	/**
	 * writes command
	 * @param sldo
	 */
	public void sendData(SLDO sldo) {
		// Data is dropped silently when not logged in. SLDOFactory turns the object into one line,
		// and a failed or throwing write ends the session.
		if ((connection != null) && loginStatus) {
			boolean written = false;
			try {
				written = connection.writeLine(SLDOFactory.getOutput(sldo));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!written) {
				closeConnection(LOGOUTREASON_NETWORKERROR);
			}
		}
	}
		
	/**
	 * Commands received from server
	 */
	@Override
	public void run() {
		// Returns at once unless login() has succeeded, so start this on its own thread only after
		// that.
		if (!loginStatus) {
			// not logged in, receiver stopped
			return;
		}
		
		String received;
		SLDO sldo;
		boolean written;
		
		while ((connection != null) && connection.isConnected()) {
			// receive
			received = null;
			try {
				received = connection.readLine(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null read, from an error or a closed socket, ends the loop. Exceptions while
			// parsing or dispatching one line are logged, and the loop goes on to the next line.
			if (received != null) {
				try {
					if ((received != null) && (received.length() > 0)) {
						// Any non-empty line counts as proof the link is alive, not only
						// KEEPALIVE.
						keepAliveLastPacketReceived = SystemClock.elapsedRealtime();
						
						sldo = SLDOFactory.parseInput(received);
						
						// interprete and send
						switch (sldo.command) {
							// The server's PING is answered with KEEPALIVE, and the listener is
							// only told about it.
							case PING:
								written = connection.writeLine(Integer.toString(IOCommand.KEEPALIVE.ordinal()));
								if (!written) {
									closeConnection(LOGOUTREASON_NETWORKERROR);
								}
								if (listener != null) {
									listener.onPing();
								}
							break;
							case KEEPALIVE:
								if (listener != null) {
									listener.onKeepAlive();
								}
							break;
							// The payload is the server's logout reason. closeConnection clears
							// the connection, so the loop ends afterwards.
							case LOGOUT:
								int reason = (Integer)sldo.payload;
								// shutdown
								closeConnection(reason);							
							break;
							default:
								fireDataEvent(sldo);
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// error, shutdown
				break;
			}
		}
		// If a reason was already recorded, for example by a server LOGOUT, no second event fires.
		closeConnection(LOGOUTREASON_NETWORKERROR); // shutdown & notify
	}
	
	
	/**
	 * tests connection
	 */
	public void testConnection() {
		// Does nothing when logged out. Otherwise a background thread sends a PING and polls once
		// a second for up to 29 s, stopping early on logout or on any newer received line. For
		// example, a reply at +3 s makes run() update the timestamp, and the poll returns within
		// the next second; silence until the deadline closes with NETWORKERROR.
		if (loginStatus) {
			new Thread(new Runnable() {				
				@Override
				public void run() {
					try {
						long lastReceiveTime = keepAliveLastPacketReceived;
						
						// send keepalive
						boolean success = connection.writeLine(Integer.toString(IOCommand.PING.ordinal()));					
						
						if (!success) {
							closeConnection(LOGOUTREASON_NETWORKERROR);
						} else {
							// test reply
							long waitTime = SystemClock.elapsedRealtime();
							while ((waitTime + TEST_CONNECTION_TIMEOUT >= SystemClock.elapsedRealtime())) {
								if (!loginStatus || (lastReceiveTime < keepAliveLastPacketReceived)) {
									// loginStatus is disabled when logout initiated
									return;
								} else {
									Thread.sleep(1000);								
								}
							}
							closeConnection(LOGOUTREASON_NETWORKERROR);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	public synchronized void setEventListener(SecondLifeEventListener listener) {
		this.listener = listener;
	}
	
	/**
	 * remove all event listeners, generally called before destroying this object
	 */
	public synchronized void clearEventListener() {
		listener = null;
	}
			
	/**
	 * Fires data event
	 * @param sldo
	 */
	private void fireDataEvent(SLDO sldo) {
		// don't fire event if already initiated, the object will be destroyed sooner or later, anyway
		if (listener != null) {
			listener.onData(sldo);
		}
	}	
	
	/**
	 * Fires logout event
	 */
	private void fireLogoutEvent() {
		// don't fire event if already initiated, the object will be destroyed sooner or later, anyway
		if (listener != null) {
			// disable before to prevent multiple initialization of onLogout
			SecondLifeEventListener listenerTmp = listener;
			clearEventListener();
			listenerTmp.onLogout(logoutReason);
		}
	}
	

    /**
     * sets standby mode on server
     * @param set
     */
	public void setStandbyMode(boolean set) {
        // Entering standby sends STANDBY followed by "<m>" and each aware command's ordinal; with
        // the default list that is STANDBY, PING, KEEPALIVE, LOGOUT ordinals. Leaving sends
        // STANDBY alone. inStandby changes even when logged out, and a failed write ends the
        // session.
        String msg = Integer.toString(IOCommand.STANDBY.ordinal());
		if (set) { 
	    	// set background mode in mobilegridclient controller
			inStandby = true;
			if (loginStatus) {
				// build up command
	            for (int i = 0; i < standbyAwareCommands.length; i++) {
	                msg += "<m>" + standbyAwareCommands[i].ordinal();
	            }
		    	// notify the server
				if (!connection.writeLine(msg)) {
					closeConnection(LOGOUTREASON_NETWORKERROR);
				} 
			}
		} else {
			inStandby = false;
			if (loginStatus) {
				// report normal output to controller
				if (!connection.writeLine(msg)) {
					closeConnection(LOGOUTREASON_NETWORKERROR);
				} 
			}			
	    	
		}
	}
	
	/**
	 * @return true if in standby
	 */
	public boolean isInStandby() {
		return inStandby;
	}

    /**
     * sets the commands sent along with the standby command
     */	
    public void setStandbyAwareCommands(IOCommand[] standbyAwareCommands) {
    	this.standbyAwareCommands = standbyAwareCommands;
	}
    
    /**
     * Sets away status
     * @param enabled
     */
    public void setAwaySetting(boolean enabled) {
        // set server away mode on or off
		if (loginStatus && (connection != null) &&
				!connection.writeLine(IOCommand.GESTURE_AWAY.ordinal() + "<m>" + Boolean.toString(enabled))) {
			// error writing, shutdown
			closeConnection(LOGOUTREASON_NETWORKERROR); // shutdown & notify
		}
	}

    
	/**
	 * @return whether is logged in
	 */
	public boolean isLoggedIn() {
		return loginStatus;
	}
	
	/**
	 * @return license expiration
	 */
	public long getLicenseExpiration() {
		return licenseExpiration;
	}
	
	/**
	 * @return licenseVersion
	 */
	public String getLicenseVersion() {
		return licenseVersion;
	}
	
	/**
	 * @return my UUID on sl side
	 */
	public UUID getMyUuid() {
		return myUuid;
	}
	
	/**
	 * @return loginmessage
	 */
	public String getLoginMessage() {
		// Filled by login() from LOGIN_LLMESSAGE. Returns "" when none was received.
		if (loginMessage == null) {
			return "";
		}
		return loginMessage;
	}
	
	/**
	 * @return dialog message on login. important: check also if isLoggedIn() is true
	 */
	public String getLoginDialogMessage() {
		// login() also sets this on failure, which is why a non-empty value alone does not mean
		// success.
		if (loginDialog == null) {
			return "";
		}
		return loginDialog;
	}
	
	
}
