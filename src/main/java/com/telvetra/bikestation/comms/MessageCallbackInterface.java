package com.telvetra.bikestation.comms;

/**
 * The message passed in still ends with '#' but has no checksum.
 */
public interface MessageCallbackInterface {
	
	/*
	 * called from a different Thread
	 */
	public void callbackMessage(String message);
}
