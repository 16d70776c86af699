/*
 * Holds the values for one login request as public fields that callers read and set directly.
 * These cover client identity, account credentials, start location, target URI, timeout and the
 * list of option names to ask for.
 */
package com.dorretix.mgc.IO;

import java.util.ArrayList;

public class SecondLifeLoginParams {
	/*
	 * CLIENT
	 * ******************************************************************
	 */
	public String UserAgent;
	public String Author;
	public boolean ReadCritical;

	/*
	 * CREDENTIALS
	 * ******************************************************************
	 */
	public int Timeout;
	public String FirstName;
	public String LastName;
	public String Password;
	public String Start;
	public String Channel;
	public String Version;
	public String Platform;
	public String ViewerDigest;

	/*
	 * UNSORTED
	 * ******************************************************************
	 */
	public String MethodName;
	public boolean AgreeToTos;
	public String[] Options;
	public String MAC;
	public String ID0;
	public String URI;

	/*
	 * CONSTRUCTORS
	 * ******************************************************************
	 */
	public SecondLifeLoginParams() {
		// The no-argument constructor sets defaults: six option names, method login_to_simulator,
		// start "last", platform "Win", empty MAC, ViewerDigest and ID0, and both flags false.
		// Every other field stays null or 0.
		ArrayList<String> options = new ArrayList<String>(8);
		options.add("inventory-root");
		options.add("inventory-lib-root");
		options.add("inventory-lib-owner");
		options.add("buddy-list");
		options.add("login-flags");
		options.add("adult_compliant");
		// The array is sized to the list, so Options always holds exactly the six names added
		// above.
		Options = options.toArray(new String[options.size()]);
		MethodName = "login_to_simulator";
		Start = "last";
		Platform = "Win";
		MAC = "";
		ViewerDigest = "";
		ID0 = "";
		AgreeToTos = false;
		ReadCritical = false;
	}

	public SecondLifeLoginParams(String URI, int Timeout, String FirstName,
			String LastName, String Password, String Start, String Channel,
			String Version, String MAC, boolean Agree) {
		// this() runs first, so Options, MethodName, Platform and ViewerDigest keep their defaults
		// while the arguments overwrite the rest.
		this();
		this.URI = URI;
		this.Timeout = Timeout;
		this.FirstName = FirstName;
		this.LastName = LastName;
		this.Password = Password;
		this.Start = Start;
		this.Channel = Channel;
		this.Version = Version;
		this.MAC = MAC;
		// ID0 gets the same value as MAC, not a separate argument.
		this.ID0 = MAC;
		this.AgreeToTos = Agree;
		// ReadCritical has no parameter of its own; it follows the same Agree flag as AgreeToTos.
		this.ReadCritical = Agree;
	}
}
