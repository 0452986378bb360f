/*
 * Web entry point for the home page, which exposes the number of known locks and their ids to the
 * view. As a Spring InitializingBean it also starts the station once bsService is injected.
 */
package com.telvetra.bikestation;

import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Handles requests for the application home page.
 */
@Controller
public class HomeController implements InitializingBean{
	
	private static final Logger logger = LoggerFactory.getLogger(HomeController.class);

	@Autowired
	BikeStationService bsService;
	/**
	 * Selects the home view to render by returning its name, adding the known locks to the model.
	 */
	@RequestMapping(value = {"/home", "/"}, method = RequestMethod.GET)
	public String home(Locale locale, Model model) {
		logger.info("Welcome home! the client locale is "+ locale.toString());
		
		// An unmodifiable view, so the controller cannot alter the service's map.
		Map<Integer, Lock> lockList = bsService.getLocksMap();
		model.addAttribute("numLocks", lockList.size());
		int lockCount = 0;
		// Names Lock0, Lock1 and so on follow the map's iteration order, not the order of the lock
		// ids.
		for(Integer lockId : lockList.keySet()){
			model.addAttribute("Lock" + lockCount++, lockId);
		}
		
		return "home";
	}
	
	public void afterPropertiesSet() throws Exception {
		// Runs the whole station start-up, including sleeps and waits on serial replies, so
		// context start-up blocks until it returns.
		bsService.init();
		
	}
	
}
