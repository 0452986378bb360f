/*
 * Contract for a serial link to a bike station: connect to a named port at a baud rate, send
 * checksummed messages, register a callback for received messages and send keepalives.
 */
package com.telvetra.bikestation.comms;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;

import java.util.TooManyListenersException;

public interface BikeStationComms {
	
	public int connect(String serialPort, int baudRate)
			throws NoSuchPortException, PortInUseException,
			UnsupportedCommOperationException, TooManyListenersException;
	
	public int sendMessageWithCRC(String message);
	
	public void registerCallback(MessageCallbackInterface callBackInterface);
	
	public void sendKeepAlive();

}
