/*
 * Builds the app's Spring context from the war's servlet XML with the station's port set to a path
 * that does not exist, then checks through MockMvc that the home page still renders with zero
 * locks in its model.
 */
package com.telvetra.bikestation;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The inlined port property gives this context a different cache key from other test classes, and
 * DirtiesContext drops it after the class, so no other class reuses a context built without a
 * station.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("file:src/main/webapp/WEB-INF/spring/servlet-context.xml")
@TestPropertySource(properties = "bikestation.serialPortId=/nonexistent/bikestation")
@DirtiesContext
public class BikeStationNoPortTest {

	@Autowired
	private WebApplicationContext context;

	@Test
	public void appStartsWithoutTheStationAndListsNoLocks() throws Exception {
		MockMvcBuilders.webAppContextSetup(context).build().perform(get("/"))
				.andExpect(model().attribute("numLocks", 0));
	}
}
