/*
 * Frames, checksums and exchanges line-based messages with a bike station over a serial port
 * through the gnu.io library. connect opens the port, creates a SerialWriter on its output and
 * registers a SerialReader that the port calls when data arrives. Outgoing messages get a hex
 * sequence prefix and a 16-bit CRC suffix. Incoming lines skip blanks and echoes of our own
 * output, adopt the station's sequence number if it parses, are checked against their CRC,
 * acknowledged if they are EVT messages and handed to the registered callback. msgSequence and
 * lastSent are shared by the sending thread and the port's event thread and are written under the
 * outer instance's lock.
 */
package com.telvetra.bikestation.comms.bikemaster;

import com.telvetra.bikestation.comms.MessageCallbackInterface;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

public class BikeStationCommsImpl implements BikeStationComms, DisposableBean {

	public static org.slf4j.Logger log = LoggerFactory
			.getLogger(BikeStationCommsImpl.class);

	private MessageCallbackInterface callBackInterface;

	/**
	 * Sequence number for the next outgoing message; a parseable incoming sequence overwrites it,
	 * so our messages continue the station's numbering.
	 */
	private int msgSequence = 1;

	/**
	 * Last text written to the port; an incoming line equal to it after trimming is treated as an
	 * echo and dropped.
	 */
	private String lastSent = "";
	private CommPort commPort;
	private SerialWriter writer;
	private SerialReader reader;

	public class SerialReader implements SerialPortEventListener {

		private InputStream in;
		private SerialWriter writer;
		private byte[] buffer = new byte[1024];

		public SerialReader(InputStream in, SerialWriter writer) {
			this.in = in;
			this.writer = writer;
		}

		/**
		 * Reads one line up to a carriage return (13) or end of stream and handles it; an
		 * IOException prints the trace and exits the process with status -1.
		 */
		public void serialEvent(SerialPortEvent event) {
			log.debug("receiving");
			int data;
			int len = 0;
			try {
				while ((data = in.read()) > -1) {
					if (data == 13)
						break;
					// Bytes past the 1024-byte buffer are still read but discarded, so an overlong
					// line is cut short.
					if (len < buffer.length)
						buffer[len++] = (byte) data;
				}
				String message = new String(buffer, 0, len);
				log.debug("Message received " + message);
				log.debug("Checking " + message + " against lastsent: "
						+ lastSent);
				// Blank lines are dropped here, and trimming lets an acknowledgement stored with a
				// trailing "\n" match its echo.
				if (message.trim().isEmpty() || message.trim().equals(lastSent.trim())) {
					log.debug("it's an echo, ignore");
					return;
				}
				// Fields are separated by backslashes: "@000A\EVT\X#1F2C" gives fields[0] "@000A"
				// and fields[1] "EVT".
				String[] fields = message.split("[\\\\]");
				if (fields.length < 2) {
					log.warn(" Invalid message from bikestation");
					return;
				}
				// The text after '@' is parsed as hex, so "@000A" yields 10; without '@' the whole
				// field is used.
				String sequence = fields[0].substring(fields[0].indexOf('@') + 1);
				// A non-hex sequence is only logged, and the message goes on to the checksum check
				// with msgSequence unchanged.
				try {	
					synchronized (BikeStationCommsImpl.this) {
						msgSequence = Integer.valueOf(sequence,16);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					log.warn(" Invalid message from bikestation");
				}
				
				log.debug("sequence: " + msgSequence);
				String messageType = fields[1];
				log.debug("message type " + messageType);
				// Everything up to and including '#' is the checksummed body and the rest is the
				// received CRC; with no '#' the body is empty and its CRC is "0000".
				int indexOfHash = message.indexOf('#');
				String messageMinusChecksum = message.substring(0, indexOfHash + 1);
				String checksum = message.substring(indexOfHash + 1);
				String check = calculateChecksum(messageMinusChecksum);
				log.debug("check: " + check);
				log.debug("checksum = " + checksum);
				// Check the checksum is valid:
				if (check.equals(checksum)) {
					log.debug("Checksum is valid");
					if (messageType.equals("EVT")) {
						acknowledge(message);
					}	
					if (callBackInterface != null) {
						log.debug("calling callback");
						callBackInterface.callbackMessage(messageMinusChecksum);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				System.exit(-1);
			}
		}

		private void acknowledge(String message) {
			log.debug("in ack");
			String ack = message.replace("EVT", "ECK");
			int indexOfHash = ack.indexOf('#');
			ack = ack.substring(0, indexOfHash);
			log.debug("Sending ack " + ack + "\n");
			// Writes at once on the calling thread, one message at a time with sendMessageWithCRC.
			synchronized (BikeStationCommsImpl.this) {
				lastSent = ack + "\n";
				writer.sendMessage(ack + "\n");
				writer.run();
			}
		}

		/**
		 * Bitwise 16-bit CRC with generator 0x1021 and start value 0, taking each character's bits
		 * most significant first; used both for incoming checks and by sendMessageWithCRC.
		 */
		private String calculateChecksum(String toHash) {
			int crcp = 0;
			log.debug("Calculating checksum for " + toHash);
			for (char bytep : toHash.toCharArray()) {
				// '!' characters are left out of the checksum
				if (bytep == '!') {
					continue;
				}
				int newval = bytep;
				newval = newval << 8;

				for (int i = 0; i < 8; i++) {

					if (((newval ^ crcp) >> 15) > 0) {
						crcp = 0xffff & (crcp << 1);
						crcp = crcp ^ 0x1021;
					} else
						crcp = 0xffff & (crcp << 1);

					newval = 0xffff & (newval << 1);
				}
			}
			// Four uppercase hex digits, zero padded, so 0x1A2 becomes "01A2" and compares as text
			// with the received CRC.
			return String.format("%04X", crcp);
		}

	}

	/**
	 * Holds one pending message and writes it when run() is called; every method locks the writer,
	 * so a keepalive byte cannot fall inside a message being written.
	 */
	public static class SerialWriter implements Runnable {

		public static org.slf4j.Logger log = LoggerFactory
				.getLogger(SerialWriter.class);

		OutputStream out;

		/**
		 * The pending message, written by run().
		 */
		private String Message = "";

		public SerialWriter(OutputStream out) {
			this.out = out;
		}

		public synchronized void sendKeepAlive() {
			log.debug("sending keepalive");
		try {
		out.write(13);
		} catch (IOException e) {
		e.printStackTrace();
		}
			
		}
		public synchronized String getMessage() {
			return Message;
		}

		public synchronized void sendMessage(String messageToSend) {
			Message = messageToSend;
		}

		@Override
		public synchronized void run() {
			// write the pending message followed by a carriage return, then clear it

			try {
				while (Message != "") {
					log.debug("sending message: " + Message);
					out.write(Message.getBytes());
					out.write(13);
					Message = "";
				}
			} catch (IOException e) {
				e.printStackTrace();
				System.exit(-1);
			}

		}

	}

	@Override
	public int connect(String serialPort, int baudRate)
			throws NoSuchPortException, PortInUseException,
			UnsupportedCommOperationException, TooManyListenersException {

		CommPortIdentifier portId = null;
		try {
			portId = CommPortIdentifier.getPortIdentifier(serialPort);
			if (portId.isCurrentlyOwned()) {
				log.error("Error: Port is currently in use");
				throw new PortInUseException();
			} else {
				commPort = portId.open(this.getClass().getName(), 2000);

				if (commPort instanceof SerialPort) {
					SerialPort port = (SerialPort) commPort;
					port.setSerialPortParams(baudRate,
							SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
							SerialPort.PARITY_NONE);

					InputStream in = port.getInputStream();
					OutputStream out = port.getOutputStream();
					
					writer = new SerialWriter(out);
					// Each send calls run() directly on its own thread; this thread makes a single
					// run() call.
					new Thread(writer).start();
					reader = new SerialReader(in, writer);
					port.addEventListener(reader);
					port.notifyOnDataAvailable(true);

				} else {
					log.error("Error: Only serial ports are handled by this example.");

				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw new UnsupportedCommOperationException(e.getMessage(), e);
		}
		// Returns 1 on the first connect.
		return msgSequence;
	}

	public void disconnect() throws IOException {

		if (reader != null && reader.in != null) {
			reader.in.close();
		}
		if (writer != null && writer.out != null) {
			writer.out.close();
		}

		if (commPort != null) {
			commPort.close();
		}

	}

	/**
	 * Uses reader and writer, so connect must have succeeded first; returns the sequence number
	 * the next message will carry.
	 */
	@Override
	public synchronized int sendMessageWithCRC(String messageToSend) {
		// The sequence is zero-padded hexadecimal, as the station's, so 10 gives "@000A". The prefix
		// is part of the checksummed text.
		messageToSend = "@" + String.format("%04X", msgSequence++) + messageToSend;
		log.info("Calculationg crc for " + messageToSend);
		String crcStr = reader.calculateChecksum(messageToSend);
		messageToSend += crcStr;
		log.info("Sending: " + messageToSend);
		lastSent = messageToSend;
		writer.sendMessage(messageToSend);
		writer.run();
		return msgSequence;
	}

	/**
	 * Replaces any earlier callback; it runs on the port's event thread and receives the message
	 * body ending in '#', without the CRC.
	 */
	@Override
	public void registerCallback(MessageCallbackInterface callBackInterface) {
		this.callBackInterface = callBackInterface;
		
	}

	@Override
	public void sendKeepAlive() {
		log.debug("Sending Keepalive");
		// "\n" trims to empty, so after a keepalive no earlier message counts as an echo until the
		// next send.
		lastSent = "\n";
		writer.sendKeepAlive();
		
	}

	@Override
	public void destroy() throws Exception {
		disconnect();
	}

}
