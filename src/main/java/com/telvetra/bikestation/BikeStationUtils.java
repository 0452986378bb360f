/*
 * Text commands sent to the station and event prefixes awaited from it, with fields separated by
 * backslashes. Outgoing commands end in '#'. The service's callback cuts each reply at '#' before
 * matching it.
 */
package com.telvetra.bikestation;

public class BikeStationUtils {

	public static final int MAX_ACK_WAIT = 5;
	public static final int MAX_SEND_RETRIES = 5;
	public static final String RESETAPPEVENT 			= "\\EVT\\RESET\\APP";
	public static final String RESETMESSAGE 			= "\\ACT\\REBOOT\\RESTART#";
	public static final String GETUIDSMESSAGE 			= "\\ACT\\UIDS#";
	public static final String FORCEMODEONLINE 			= "\\ACT\\FORCEMODE\\ONLINE#";
	public static final String FORCEMODEOFFLINE 		= "\\ACT\\FORCEMODE\\OFFLINE#";
	public static final String FORCEMODEEMERGENCY 		= "\\ACT\\FORCEMODE\\EMERGENCY#";

	public static final String POLLLIST 				= "\\ACT\\POLLLIST#";
	/**
	 * Filled with three integers by String.format. The service passes 1, 5, 10 and then collects
	 * PAR replies tagged TESTLOCKS until an END reply.
	 */
	public static final String TESTLOCKS				= "\\ACT\\TESTLOCKS\\%d,%d,%d#";
	public static final String KEEPONLINE				= "\\ACT\\KEEPONLINE\\%d#";

	// Events that we expect to receive
	
	public static final String MODECHANGEEVENT 			= "\\EVT\\MODECHANGE";

	// LOCK Commands
	public static final String SETLOCKONLINE			= "\\ACT\\LOCK\\FORCEMODE\\%d,%s#";
	public static final String POLLLOCK 				= "\\ACT\\POLLLOCK\\%d#";
	/**
	 * Only the first %d is filled, with the lock id; the remaining numbers go out unchanged.
	 */
	public static final String RELEASELOCK			= "\\ACT\\LOCK\\RELEASE\\%d,10000,1000,100,100,500,255,0,100,100,500,255,0,50,50,18#";
			
	public static final String RESETLOCKEVENT 			= "\\EVT\\LOCK\\RESET";
	public static final String LOCKCOMMCHANGEDEVENT		= "\\EVT\\LOCK\\COMMCHANGED";
	public static final String LOCKMODECHANGEDEVENT		= "\\EVT\\LOCK\\MODECHANGED";
	public static final String LOCKSWITCHCHANGEDEVENT	= "\\EVT\\LOCK\\SWITCHCHANGED";
	public static final String LOCKLOCKSTATEEVENT		= "\\EVT\\LOCK\\LOCKSTATE";
	public static final String LOCKBIKEREMOVED			= "\\EVT\\LOCK\\BIKEREMOVED";
	public static final String LOCKEVTTAGIDCHANGED		= "\\EVT\\LOCK\\TAGIDCHANGED";
	public static final String LOCKBIKEPRESENTED		= "\\EVT\\LOCK\\BIKEPRESENTED";
	/**
	 * The reply is expected as ACK, LOCK, STATE and a comma list, which
	 * Lock.initializeFromLockStateMsg parses.
	 */
	public static final String GETLOCKSTATE				= "\\ACT\\LOCK\\STATE\\%d#";
	
	/**
	 * Caps the queue polls in waitForEvent, each of up to 30 seconds, so one wait can last 10 × 30
	 * = 300 seconds.
	 */
	public static final int MAXMESSAGEWAITATTEMPTS = 10;
}
