/*
 * Handles POST /locks/{lockId} by asking the station to release that lock. It picks a success or
 * failure view depending on whether an acknowledgement was matched.
 */
package com.telvetra.bikestation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/locks")
public class LocksController {

	@Autowired
	BikeStationService bsService;
	
	@RequestMapping(value = "/{lockId}", method=RequestMethod.POST)
	public String release(@PathVariable("lockId") Integer lockId){
		// Blocks the request thread until an ACK is matched or the wait gives up.
		if(bsService.UnlockLock(lockId)){
			return "locks/releasesuccess";
		}
		return "locks/releasefailed";
	}
	
	
}
