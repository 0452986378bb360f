/*
 * Runs BikeStationCommsImpl over a socat pseudo-terminal pair: the app connects to one link at
 * 9600 baud, the test writes station frames on the other, and a reader thread splits what the app
 * writes back into CR-ended frames. Two static queues collect the callback messages and the
 * written frames; every test shares them and they are emptied before each test, so each test reads
 * only its own output.
 */
package com.telvetra.bikestation.comms.bikemaster;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the serial link: frames that the test writes on the station's end of a socat
 * pseudo-terminal pair, and what BikeStationCommsImpl hands on and writes back.
 */
public class BikeStationCommsImplTest {

	/** A valid EVT frame; its checksum is CRC-16/XMODEM over everything up to the '#'. */
	private static final String EVENT = "@0001\\EVT\\LOCK\\RESET\\1#A2A0";

	private static Process socat;
	private static BikeStationCommsImpl comms;
	private static OutputStream station;
	private static final BlockingQueue<String> callbacks = new LinkedBlockingQueue<String>();
	private static final BlockingQueue<String> written = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void connect() throws Exception {
		Path dir = Files.createTempDirectory("comms");
		// a short path with a name of its own: nrjavaserial locks a port by its file name, and aborts
		// the JVM on a path of over about 50 characters
		Path app = dir.resolve("comms" + ProcessHandle.current().pid());
		Path stationEnd = dir.resolve("station");
		// raw,echo=0 on both ends passes bytes through unaltered and keeps the pair from echoing
		// the app's writes back to it.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + app, "pty,raw,echo=0,link=" + stationEnd)
				.inheritIO().start();
		// socat creates the links after it starts, so this polls every 100 ms until both exist
		// before anything opens them.
		while (!Files.exists(app) || !Files.exists(stationEnd)) {
			Thread.sleep(100);
		}
		// Set ahead of connect, so that the link's path is listed as a serial port when the
		// library looks up ports.
		System.setProperty("gnu.io.rxtx.SerialPorts", app.toString());
		comms = new BikeStationCommsImpl();
		comms.connect(app.toString(), 9600);
		comms.registerCallback(callbacks::add);
		station = new FileOutputStream(stationEnd.toFile());
		InputStream in = new FileInputStream(stationEnd.toFile());
		Thread reader = new Thread(() -> {
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			try {
				for (int data; (data = in.read()) > -1;) {
					// 13 is CR, which ends a frame; any other byte stays in the frame, including
					// an LF the app writes before the CR, which is why the expected acks end in
					// \n.
					if (data == 13) {
						written.add(frame.toString());
						frame.reset();
					} else {
						frame.write(data);
					}
				}
			} catch (IOException e) {
				// the pair is gone
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	@AfterClass
	public static void disconnect() throws Exception {
		comms.disconnect();
		socat.destroy();
	}

	@Before
	public void clear() {
		callbacks.clear();
		written.clear();
	}

	private static void send(String frame) throws IOException {
		station.write((frame + "\r").getBytes());
		station.flush();
	}

	/** The next callback and the next frame written are EVENT's, less its checksum, and its ack. */
	private static void assertEventHandedOnAndAcked() throws InterruptedException {
		// The callback gets the frame up to and including '#' without its four checksum digits;
		// the ack swaps EVT for ECK, drops the '#', and carries no checksum.
		assertEquals("@0001\\EVT\\LOCK\\RESET\\1#", callbacks.poll(5, SECONDS));
		assertEquals("@0001\\ECK\\LOCK\\RESET\\1\n", written.poll(5, SECONDS));
	}

	@Test
	public void validEventReachesTheCallbackWithoutItsChecksumAndIsAcked() throws Exception {
		send(EVENT);
		assertEventHandedOnAndAcked();
	}

	@Test
	public void frameWithABadChecksumIsDroppedUnacked() throws Exception {
		// This frame reuses EVENT's checksum over a different body, so it must fail the check; had
		// it been handed on, the first callback would be its own.
		send("@0002\\EVT\\LOCK\\RESET\\2#A2A0");
		send(EVENT);
		assertEventHandedOnAndAcked();
	}

	@Test
	public void echoAndBlankFramesAreDropped() throws Exception {
		comms.sendMessageWithCRC("\\ACT\\UIDS#");
		// Writes the app's own frame back as an echo; neither it nor the blank frame may give a
		// callback or a write, or the next ones would not be EVENT's.
		send(written.poll(5, SECONDS));
		send("  ");
		send(EVENT);
		assertEventHandedOnAndAcked();
	}

	@Test
	public void sequenceThatIsNotHexDoesNotStopAValidFrame() throws Exception {
		send("@zz01\\EVT\\LOCK\\RESET\\2#C877");
		assertEquals("@zz01\\EVT\\LOCK\\RESET\\2#", callbacks.poll(5, SECONDS));
		assertEquals("@zz01\\ECK\\LOCK\\RESET\\2\n", written.poll(5, SECONDS));
	}

	@Test
	public void sendsCarryTheStationsSequenceInHexadecimal() throws Exception {
		// Sequence 000A is 10; the app's next send must carry it as hex, so writing 10 in decimal
		// ('0010') would fail the startsWith.
		send("@000A\\EVT\\LOCK\\RESET\\1#3333");
		assertEquals("@000A\\ECK\\LOCK\\RESET\\1\n", written.poll(5, SECONDS));
		comms.sendMessageWithCRC("\\ACT\\UIDS#");
		String sent = written.poll(5, SECONDS);
		assertTrue(sent, sent.startsWith("@000A\\ACT\\UIDS#"));
	}

	@Test
	public void acksAndSendsAtTheSameTimeAreEachWrittenOnce() throws Exception {
		Thread events = new Thread(() -> {
			for (int i = 0; i < 200; i++) {
				try {
					send(EVENT);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		});
		events.start();
		for (int i = 0; i < 200; i++) {
			comms.sendMessageWithCRC("\\ACT\\LOCK\\STATE\\" + i + "#");
		}
		events.join();
		int acks = 0;
		Set<String> commands = new HashSet<String>();
		// Ends once no frame comes for 2 seconds; a repeated frame fails commands.add, a mangled
		// one fails the contains check, and the two counts prove that all 400 frames arrived.
		for (String frame; (frame = written.poll(2, SECONDS)) != null;) {
			if (frame.equals("@0001\\ECK\\LOCK\\RESET\\1\n")) {
				acks++;
			} else {
				assertTrue(frame, frame.contains("\\ACT\\LOCK\\STATE\\") && commands.add(frame));
			}
		}
		assertEquals(200, acks);
		assertEquals(200, commands.size());
	}
}
