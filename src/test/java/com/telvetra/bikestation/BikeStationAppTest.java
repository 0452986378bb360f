package com.telvetra.bikestation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The app's jobs through the war's own Spring XML, against the station's stand-in from stubs/.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("file:src/main/webapp/WEB-INF/spring/servlet-context.xml")
@DirtiesContext
public class BikeStationAppTest {

	private static Process station;
	private static Path stationOutput;
	private static String port;

	/** Runs outside the Spring context, so that the stand-in is stopped only once the app has let go of its port. */
	@ClassRule
	public static final ExternalResource stationStandIn = new ExternalResource() {
		@Override
		protected void before() throws Throwable {
			Path dir = Files.createTempDirectory("bs");
			stationOutput = dir.resolve("station.log");
			// a short path with a name of its own: nrjavaserial locks a port by its file name, and aborts
			// the JVM on a path of over about 50 characters
			port = dir.resolve("station" + ProcessHandle.current().pid()).toString();
			station = new ProcessBuilder("bash", "stubs/station.sh", port, "--locks", "2,3,5", "--uids", "A1,B2,C3,D4")
					.redirectErrorStream(true).redirectOutput(stationOutput.toFile()).start();
			waitForStation("station ready", 30);
			System.setProperty("bikestation.serialPortId", port);
		}

		@Override
		protected void after() {
			station.descendants().forEach(ProcessHandle::destroy);
			station.destroy();
		}
	};

	@Autowired
	private BikeStationService bsService;

	@Autowired
	private WebApplicationContext context;

	/** Returns the first line of the stand-in's output that holds text, waiting up to seconds for it. */
	private static String waitForStation(String text, int seconds) throws Exception {
		for (int tenths = 0;; tenths++) {
			for (String line : Files.readAllLines(stationOutput)) {
				if (line.contains(text)) {
					return line;
				}
			}
			if (tenths >= seconds * 10) {
				throw new AssertionError("the stand-in did not print " + text);
			}
			Thread.sleep(100);
		}
	}

	private MockMvc mockMvc() {
		return MockMvcBuilders.webAppContextSetup(context).build();
	}

	@Test
	public void startFindsTheFittedLocksAndSetsTheStationOnline() throws Exception {
		Map<Integer, Lock> locks = bsService.getLocksMap();
		assertEquals(Set.of(2, 3, 5), locks.keySet());
		for (Lock lock : locks.values()) {
			String reported = waitForStation("\\ACK\\LOCK\\STATE\\" + lock.getLocation() + ",", 0);
			assertTrue(reported, reported.contains("," + lock.getMode() + "," + lock.getStatus() + ","));
		}
		assertEquals(List.of("A1", "B2", "C3", "D4"),
				List.of(bsService.getAppUID(), bsService.getBootUID(), bsService.getProdUID(), bsService.getHardUID()));
		waitForStation("mode ONLINE", 0);
	}

	@Test
	public void homeListsTheLocks() throws Exception {
		Map<String, Object> model = mockMvc().perform(get("/")).andExpect(view().name("home")).andReturn()
				.getModelAndView().getModel();
		assertEquals(3, model.get("numLocks"));
		assertEquals(Set.of(2, 3, 5), Set.of(model.get("Lock0"), model.get("Lock1"), model.get("Lock2")));
	}

	@Test
	public void releaseOfAFittedLockIsAcknowledgedByTheStation() throws Exception {
		mockMvc().perform(get("/locks/3")).andExpect(status().isMethodNotAllowed());
		mockMvc().perform(post("/locks/3")).andExpect(view().name("locks/releasesuccess"));
		assertTrue(waitForStation("\\ACK\\LOCK\\RELEASE\\3,", 5).startsWith("sent "));
	}

	@Test
	public void releaseThatTheStationDoesNotAcknowledgeFails() throws Exception {
		// an event from the station while nothing is awaited, then a release of a lock it doesn't have
		try (OutputStream station = new FileOutputStream(port + ".station")) {
			station.write("@0001\\EVT\\LOCK\\BIKEREMOVED\\2,1#22E0\r".getBytes());
		}
		waitForStation("took @0001\\ECK\\LOCK\\BIKEREMOVED", 5);
		mockMvc().perform(post("/locks/9")).andExpect(view().name("locks/releasefailed"));
	}

	@Test
	public void watchdogKeepsTheLinkAlive() throws Exception {
		waitForStation("keepalive", 15);
	}
}
