package com.telvetra.bikestation;

import org.junit.Test;

public class BikeStationServiceImplTest {

	/** Messages that nothing takes off the queues, as the station's events while nothing is awaited. */
	@Test
	public void moreMessagesThanTheQueuesHoldDoNotFailTheSerialCallback() {
		BikeStationServiceImpl service = new BikeStationServiceImpl();
		for (int i = 0; i <= 100; i++) {
			service.callbackMessage("@0001\\EVT\\LOCK\\BIKEREMOVED\\2,1#");
		}
	}
}
