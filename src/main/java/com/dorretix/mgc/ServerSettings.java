/*
 * Constants naming the balancing server host and port, the stack trace upload endpoint and the
 * client type string.
 */
package com.dorretix.mgc;

public class ServerSettings {
	
	// Balancing server
	public static final String  BALANCING_SERVER_ADDRESS    = "balancing.service.example";
	public static final int     BALANCING_SERVER_PORT       = 443; 
	
	// Stacktrace upload server
	public static final String  STACKTRACE_SERVER_ADDRESS   = "https://debug.service.example/st_server.php";
	
	// Client Type
	public static final String  CLIENT_TYPE = "Android";

}
