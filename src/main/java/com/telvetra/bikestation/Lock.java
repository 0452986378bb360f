/*
 * State of one station lock, filled from a lock-state reply. Apart from the location, fields stay
 * null or false until initializeFromLockStateMsg accepts a reply.
 */
package com.telvetra.bikestation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Lock {

	Integer location;
	String mode;
	String status;
	Integer tagId;
	boolean switch1;
	boolean switch2;
	boolean switch3;
	boolean switch4;
	String commState;
	
	private static Logger  log = LoggerFactory.getLogger(Lock.class);
	
	Lock(Integer lockLocation){
		log.debug("In Lock Constructor");
		location = lockLocation;
	}

	public void initializeFromLockStateMsg(String LockStateMessage){
		// A null message becomes an empty array, so nothing is set and nothing is logged.
		String[] tokenizedMessage = LockStateMessage == null ? new String[0] : LockStateMessage.split("[\\\\]");
		if (tokenizedMessage.length > 1 && "ACK".equals(tokenizedMessage[1])){
			log.debug(tokenizedMessage[1]);
			if (tokenizedMessage.length > 2 && "LOCK".equals(tokenizedMessage[2])){
				log.debug(tokenizedMessage[2]);
				if (tokenizedMessage.length > 3 && "STATE".equals(tokenizedMessage[3])){
					log.debug(tokenizedMessage[3]);
					if (tokenizedMessage.length > 4){
						// If we made it here, set the values, first tokenise again
						String[] tokenizedState = tokenizedMessage[4].split("[,]");
						// Replaces the location given to the constructor.
						location = Integer.parseInt(tokenizedState[0]);
						mode = tokenizedState[1];
						status = tokenizedState[2];
						switch1 = (tokenizedState[3].charAt(0) == '1') ? true: false;
						switch2 = (tokenizedState[3].charAt(1) == '1') ? true: false;
						switch3 = (tokenizedState[3].charAt(2) == '1') ? true: false;
						switch4 = (tokenizedState[3].charAt(3) == '1') ? true: false;
						commState = tokenizedState[4];
					}else{
						// Logged only when ACK, LOCK and STATE matched but the state field is
						// absent; any other header mismatch is silent.
						log.error("Error cannot initalise from " + LockStateMessage);
					}
				}
			}
		}
	}

	public Integer getLocation() {
		return location;
	}

	public String getMode() {
		return mode;
	}

	public String getStatus() {
		return status;
	}

	public boolean isSwitch1() {
		return switch1;
	}

	public boolean isSwitch2() {
		return switch2;
	}

	public boolean isSwitch3() {
		return switch3;
	}

	public boolean isSwitch4() {
		return switch4;
	}

	public String getCommState() {
		return commState;
	}

	public void setTagId(Integer tagId) {
		this.tagId = tagId;
	}
}
