/*
 * Stand-in for the bike station's controller, a device these machines lack. It is not the
 * controller: it answers the station protocol on one end of a socat pseudo-terminal pair (see
 * station.sh), so that the app can run against it, and prints a line for each frame it takes and
 * sends and for each keepalive.
 *
 * Run: java stubs/BikeStationSimulator.java <port> [--locks 1,2,4] [--uids app,boot,prod,hard]
 */

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Reads the port byte by byte and cuts a frame at each carriage return (13), then answers each
 * checksummed frame by its command: most get an ACK, TESTLOCKS gets PAR frames closed by END, and
 * an unknown command, or a lock command whose number is not among the fitted locks, gets a NAK.
 * Follow-up events are queued on a single scheduler thread and sent after the delay. Sends from
 * the reader and from that thread share one sequence counter, which is why send is synchronized.
 */
public class BikeStationSimulator {

	/** The pause before the events that follow an ACK, as the controller's own processing takes. */
	private static final int EVENT_DELAY_MS = 500;

	static class Lock {
		String mode = "OFFLINE";
		String status = "LOCKED";
		String switches = "1000";
		String commState = "OK";
		int tagId;
	}

	private final Map<Integer, Lock> locks = new TreeMap<Integer, Lock>();
	private String[] uids = { "A0010203", "B0010203", "C0010203", "D0010203" };
	private String mode = "POWERUP";
	private int sequence = 1;
	private OutputStream out;
	private final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor();

	public static void main(String[] args) throws IOException {
		BikeStationSimulator station = new BikeStationSimulator();
		String fitted = "1,2,4";
		for (int i = 1; i + 1 < args.length; i += 2) {
			if (args[i].equals("--locks")) {
				fitted = args[i + 1];
			} else if (args[i].equals("--uids")) {
				station.uids = args[i + 1].split(",");
			}
		}
		for (String lockId : fitted.split(",")) {
			Lock lock = new Lock();
			lock.tagId = 1000 + Integer.parseInt(lockId);
			station.locks.put(Integer.parseInt(lockId), lock);
		}
		station.run(args[0]);
	}

	private void run(String port) throws IOException {
		InputStream in = new FileInputStream(port);
		out = new FileOutputStream(port);
		System.out.println("station ready on " + port + ", locks " + locks.keySet());
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		int data;
		while ((data = in.read()) > -1) {
			if (data == 13) {
				take(frame.toString());
				frame.reset();
			} else {
				frame.write(data);
			}
		}
		events.shutdownNow();
	}

	private void take(String frame) {
		if (frame.trim().isEmpty()) {
			System.out.println("keepalive");
			return;
		}
		// ECK frames carry no checksum and get no answer
		if (frame.contains("\\ECK\\")) {
			System.out.println("took " + frame.trim());
			return;
		}
		int hash = frame.indexOf('#');
		if (hash < 0 || !checksum(frame.substring(0, hash + 1)).equals(frame.substring(hash + 1))) {
			System.out.println("dropped " + frame + " (checksum wrong or missing)");
			return;
		}
		System.out.println("took " + frame);
		answer(frame.substring(frame.indexOf('\\'), hash));
	}

	private void answer(String command) {
		String ack = command.replaceFirst("ACT", "ACK");
		String args = command.substring(command.lastIndexOf('\\') + 1);
		String[] values = args.split(",");
		Integer lockId = values[0].matches("\\d+") ? Integer.valueOf(values[0]) : null;
		Lock lock = lockId == null ? null : locks.get(lockId);
		if (command.equals("\\ACT\\REBOOT\\RESTART")) {
			send(ack);
			setMode("OFFLINE");
			later("\\EVT\\RESET\\APP", "\\EVT\\MODECHANGE\\POWERUP", "\\EVT\\MODECHANGE\\OFFLINE");
		} else if (command.equals("\\ACT\\UIDS")) {
			send(ack + "\\" + String.join(",", uids));
		} else if (command.startsWith("\\ACT\\TESTLOCKS\\")) {
			// no ACK: the results come as PAR frames, closed by END
			for (int n = Integer.parseInt(values[0]); n <= Integer.parseInt(values[1]); n++) {
				send("\\PAR\\TESTLOCKS\\" + n + (locks.containsKey(n) ? "\\1,OK" : "\\1,EMPTY"));
			}
			send("\\END\\TESTLOCKS");
		} else if (command.startsWith("\\ACT\\LOCK\\STATE\\") && lock != null) {
			send(ack + "," + lock.mode + "," + lock.status + "," + lock.switches + "," + lock.commState);
		} else if (command.startsWith("\\ACT\\LOCK\\FORCEMODE\\") && lock != null) {
			lock.mode = values[1];
			send(ack);
		} else if (command.startsWith("\\ACT\\POLLLOCK\\") && lock != null) {
			send(ack);
			String lockEvent = "\\EVT\\LOCK\\%s\\" + lockId + ",%s";
			later(String.format(lockEvent, "LOCKSTATE", lock.status),
					String.format(lockEvent, "COMMCHANGED", lock.commState),
					String.format(lockEvent, "MODECHANGED", lock.mode),
					String.format(lockEvent, "SWITCHCHANGED", lock.switches),
					String.format(lockEvent, "BIKEREMOVED", lock.tagId == 0 ? 1 : 0),
					String.format(lockEvent, "TAGIDCHANGED", lock.tagId));
		} else if (command.equals("\\ACT\\FORCEMODE\\ONLINE")) {
			send(ack);
			setMode("ONLINE");
			later("\\EVT\\MODECHANGE\\ONLINE");
		} else if (command.startsWith("\\ACT\\KEEPONLINE\\")) {
			send(ack);
		} else if (command.startsWith("\\ACT\\LOCK\\RELEASE\\") && lock != null) {
			lock.status = "UNLOCKED";
			send(ack);
		} else {
			send(command.replaceFirst("ACT", "NAK"));
		}
	}

	private void setMode(String newMode) {
		mode = newMode;
		System.out.println("mode " + mode);
	}

	private void later(String... frames) {
		events.schedule(() -> {
			for (String frame : frames) {
				send(frame);
			}
		}, EVENT_DELAY_MS, TimeUnit.MILLISECONDS);
	}

	private synchronized void send(String message) {
		String frame = "@" + String.format("%04X", sequence++) + message + "#";
		frame += checksum(frame);
		try {
			out.write((frame + "\r").getBytes());
			out.flush();
		} catch (IOException e) {
			System.out.println("could not send " + frame + ": " + e);
			return;
		}
		System.out.println("sent " + frame);
	}

	/** CRC-16, polynomial 0x1021, start 0, most significant bit first, '!' left out. */
	static String checksum(String text) {
		int crc = 0;
		for (char c : text.toCharArray()) {
			if (c == '!') {
				continue;
			}
			crc ^= c << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc &= 0xffff;
		}
		return String.format("%04X", crc);
	}
}
