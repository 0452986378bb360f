package com.telvetra.bikestation;

import com.telvetra.bikestation.comms.MessageCallbackInterface;
import com.telvetra.bikestation.comms.bikemaster.BikeStationComms;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;

public class BikeStationServiceImpl
		implements
		MessageCallbackInterface,
		BikeStationService{
	
		enum commsMODE{IDLE, EXECUTING, WAITING};
		enum controllerMODE{ONLINE, OFFLINE, EMERGENCY};

		private static Logger  log = LoggerFactory.getLogger(BikeStationServiceImpl.class);
		// message stuff
		private BlockingQueue<String> messageQueue 					= new ArrayBlockingQueue<String>(100);
		private List<String> expectedMessageList						= new CopyOnWriteArrayList<String>();
		
		private BlockingQueue<String> asynchMessageQueue 				= new ArrayBlockingQueue<String>(100);
		@Autowired
		private BikeStationComms comms;
		private int messageSequence 				= 0;
		// bikestation Character and Presence Values
		private String appUID;
		private String bootUID;
		private String prodUID;
		private String hardUID;

		private String serialPortId;
		private int baudRate;

		private Map<Integer, Lock> locksMap = new HashMap<Integer, Lock>();

		@Override
		public void init() {
			try{
			messageSequence = comms.connect(serialPortId, baudRate);
			}catch(NoSuchPortException e){
				log.error("Could not connect to bikestation");
				return;
			}catch(PortInUseException e){
				log.error("Could not connect to bikestation");
				return;
			}catch(UnsupportedCommOperationException e){
				log.error("Could not connect to bikestation");
				return;
			}catch(TooManyListenersException e){
				log.error("Could not connect to bikestation");
				return;
			}
			// OK so, this has reset the comms and indicates it is connected.
			// So lets add the callback mechanism
			log.debug("Connection complete, serial number: " + messageSequence);
			comms.registerCallback(this);
			// Now we need to reset the bikestation
			log.debug("Resetting bikestation");
			resetBikeStation();
			log.debug("Getting UIDs");
			// sleep a wee while
			try {
				// sleep for a second
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Apply the UID command
			String uidResponse = this.getUIDs(0);
			log.debug("uidResponse: " + uidResponse);
			// now we need to tokenise this and print the uids
			String[] tokenisedUIDResponse = uidResponse == null ? new String[0] : uidResponse.split("[\\\\]");
			// One more level of tokenising; without a full response the UIDs stay unset
			String[] tokenisedUIDs = tokenisedUIDResponse.length > 3 ? tokenisedUIDResponse[3].split("[,]") : new String[0];
			if(tokenisedUIDs.length > 3){
				// We now have the arry of uids so lets print
				log.debug("Appuid: " + tokenisedUIDs[0]);
				appUID = tokenisedUIDs[0];
				log.debug("BootUID: " + tokenisedUIDs[1]);
				bootUID = tokenisedUIDs[1];
				log.debug("prod UID: " + tokenisedUIDs[2]);
				prodUID= tokenisedUIDs[2];
				log.debug("hard UID: " + tokenisedUIDs[3]);
				hardUID = tokenisedUIDs[3];
			}else{
				log.error("Could not read the UIDs from " + uidResponse);
			}
			try {
				// sleep for a second
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			populateLocks();
			try {
				// sleep for a second
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// set the bikestation online
			setBikeStationOnline(60); 
		}

		private boolean setBikeStationOnline(int keepOnlineTime){
			boolean result = false;
			messageSequence = comms.sendMessageWithCRC(BikeStationUtils.FORCEMODEONLINE);
			waitForEvent("\\ACK\\");
			Future<String> event = waitForEvent(BikeStationUtils.MODECHANGEEVENT+"\\ONLINE");
			while (!event.isDone()) {};
			if(!event.isCancelled()){
				log.debug("System successfully set online");
				result = true;
				// only request keep-online when a time is given
				if (keepOnlineTime != 0){
					messageSequence = comms.sendMessageWithCRC(String.format(BikeStationUtils.KEEPONLINE, keepOnlineTime));
					waitForEvent("\\ACK\\");
				}
			}

			return result;
		}

		@Override
		public boolean UnlockLock(Integer LockId){
			log.debug("unlocking lock");
			messageSequence = comms.sendMessageWithCRC(String.format(BikeStationUtils.RELEASELOCK, LockId));
			Future<String> response = null;
			// Wait for ack
			response = waitForEvent("\\ACK\\");

			// block until either event found or cancelled
			while (!response.isDone() && !response.isCancelled()) {
				try {
					// sleep briefly before checking again
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if(!response.isCancelled()){
				return true;
			}
			return false;
		}

		@Override
		public String getUIDs(int retries) {
			// Send the uids command
				log.debug("sending getuids attempt: " + BikeStationUtils.GETUIDSMESSAGE);
				messageSequence = comms.sendMessageWithCRC(BikeStationUtils.GETUIDSMESSAGE);	
				Future<String> response = null;
				// Wait for ack
				response = waitForEvent("\\ACK\\");

				// block until either event found or cancelled
				while (!response.isDone() && !response.isCancelled()) {
					try {
						// sleep briefly before checking again
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				String retval = null;
				try {
					// Lets now try and retrieve the UIDs response
					retval =  response.get();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				} catch (CancellationException e) {
					e.printStackTrace();
				}
				return retval;
		}

		private void populateLocks(){
			// Test the locks, store the lock responses and set them pollable
			log.debug( ("Sending polllist attempt: " + String.format(BikeStationUtils.TESTLOCKS, 1, 5, 10)));
			messageSequence = comms.sendMessageWithCRC(String.format(BikeStationUtils.TESTLOCKS, 1, 5, 10));
			// par responses
			List<String> pollListResult = waitForPAR(0, "TESTLOCKS");
			log.debug("Poll list results" + pollListResult);
			for(String entry : pollListResult){
				// if it's ok then must be lock
				if(entry.contains("OK")){
					log.debug("Found A lock: " + entry);
					// We need to tokenise the entry
					String[] tokenisedEntry = entry.split("[\\\\]");
					if(tokenisedEntry[4].equals("1,OK")){
						// We got one OK at modId 1 so lets set this to pollable
							Integer lockId = Integer.parseInt(tokenisedEntry[3]);
							log.debug("Adding lock to map at entry " + lockId);
							
							// find out what's in the lock
							log.debug("Obtaining lock status");
							Lock newLock = new Lock(lockId);
							newLock.initializeFromLockStateMsg(getLockStatus(lockId));
							locksMap.put(lockId, newLock);
							// set it online
							setLockOnline(lockId);
							try{
								Thread.sleep(1000);
							}catch(InterruptedException e){
							e.printStackTrace();
							}
							addToPollList(lockId);
						}
					}
				try{
					Thread.sleep(1000);
				}catch(InterruptedException e){
				e.printStackTrace();
				}			
			}
		}

		private String getLockStatus(Integer lockId){
			Future<String> response = null;
			log.debug("getting lock " + lockId + "state");
			messageSequence = comms.sendMessageWithCRC(String.format(BikeStationUtils.GETLOCKSTATE, lockId));
			// Wait for ack
			response = waitForEvent("\\ACK\\");

			// block until either event found or cancelled
			while (!response.isDone() && !response.isCancelled()) {
				try {
					// sleep briefly before checking again
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			String retval = null;
			try {
				retval =  response.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (CancellationException e) {
				e.printStackTrace();
			}
			return retval;
		}	

		@Override
		public void addToPollList(Integer lockId){
			log.debug("adding lock " + lockId + "to pollist");
			messageSequence = comms.sendMessageWithCRC(String.format(BikeStationUtils.POLLLOCK,lockId));
			// wait for ack
			waitForEvent("\\ACK\\");
			// wait for comms
			waitForEvent(BikeStationUtils.LOCKLOCKSTATEEVENT);
			waitForEvent(BikeStationUtils.LOCKCOMMCHANGEDEVENT);
			waitForEvent(BikeStationUtils.LOCKMODECHANGEDEVENT);
			waitForEvent(BikeStationUtils.LOCKSWITCHCHANGEDEVENT);
			waitForEvent(BikeStationUtils.LOCKBIKEREMOVED);
			waitForEvent(BikeStationUtils.LOCKEVTTAGIDCHANGED);
		}

		@Override
		public void setLockOnline(Integer lockId){
			log.debug("setting lock " + lockId + "Online");
			messageSequence = comms.sendMessageWithCRC(String.format(BikeStationUtils.SETLOCKONLINE, lockId, "ONLINE"));
			waitForEvent("\\ACK\\");
		}


		private boolean resetBikeStation (){
			// send the reset command
			log.debug( "Sending reset");
			this.sendReset(0);
			// we then need to wait for the following three messages

			Future<String> resetEvent = waitForEvent(BikeStationUtils.RESETAPPEVENT);
			Future<String> powerUpEvent = waitForEvent(BikeStationUtils.MODECHANGEEVENT + "\\POWERUP");
			Future<String> offlineEvent = waitForEvent(BikeStationUtils.MODECHANGEEVENT + "\\OFFLINE");
			// block until all three are found, or until one is cancelled
			while (true){
				if(resetEvent.isDone() && powerUpEvent.isDone() && offlineEvent.isDone()){
					return true;
				}
				if(resetEvent.isCancelled() || powerUpEvent.isCancelled() || offlineEvent.isCancelled()){
					return false;
				}
			}
		}

		private void sendReset(int retries) {
			messageSequence = comms.sendMessageWithCRC(BikeStationUtils.RESETMESSAGE);
				log.debug("Reset sent, waiting for ack");
				waitForEvent("\\ACK\\");
		}

		@Async
		private Future<String> waitForEvent(String eventToWaitFor){
			expectedMessageList.add(eventToWaitFor);
			log.debug("Event to wait for " + eventToWaitFor);
			String response = new String();
			String[] evtTokenised = eventToWaitFor.split("[\\\\]");
			boolean found = false;
			int attempt = 0;
			CompletableFuture<String> res = new CompletableFuture<String>();
			while(!found && (attempt++  < BikeStationUtils.MAXMESSAGEWAITATTEMPTS)){
				try {
					log.debug("waiting for event: ");
					response = messageQueue.poll(30, TimeUnit.SECONDS);
					log.debug("Response: " + response);
				} catch (InterruptedException e1) {
					log.debug(response);
					e1.printStackTrace();
				}
				if(response!= null){
					// Ok, we have a response to check
					// We need to tokenise it
					String[] tokenised = response.split("[\\\\]");
					log.debug("event type is: " + tokenised[1]);
					// we now need to iterate through all the tokens and check the expected event to waitfor
					// make sure all the tokens are there
					log.debug("Items to test for: " + tokenised.length + " and against: " + evtTokenised.length);
					for(int i = 1; i < evtTokenised.length && i < tokenised.length; i++){
						if(tokenised[i] == null || evtTokenised[i] == null){
							log.debug("Run out of things to test");
							break;
						}
						log.debug("Testing " + tokenised[i] + " equals " + evtTokenised[i]);
						if(tokenised[i].equals(evtTokenised[i])){
							log.debug("Matched " + evtTokenised[i]);
							found = true;
						}
						else{
							log.debug("this is not the message we are looking for, move along ");
							found = false;
							try {
								// sleep briefly before checking again
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							break;
						}
						
					}
					if(found){
						log.debug("Found the result we're after, returning " + response);
						expectedMessageList.remove(eventToWaitFor);
						res.complete(response);
					}else{
						log.debug("Haven't found event yet, waiting");
						messageQueue.add(response);
					}
				}

			}
			// cancel the result, and stop expecting the event, when nothing matched
			if(!found){
				expectedMessageList.remove(eventToWaitFor);
				res.cancel(true);
			}
			return res;
		}

		private List<String> waitForPAR(int attempt, String action){
			List<String> responses = new ArrayList<String>();
			log.debug("Collecting par response for " + action);
			String response = new String();
					try {
						log.debug("waiting for par: ");
						response = messageQueue.poll(30, TimeUnit.SECONDS);
						log.debug("Response: " + response);
					} catch (InterruptedException e1) {
						log.debug(response);
						e1.printStackTrace();
					}
					if(response!= null){
						// Ok, we have a response to check
						// We need to tokenise it
						String[] tokenised = response.split("[\\\\]");
						// first check if we got a busy
						if (tokenised[1].equals("BSY") && attempt < 30){
								log.debug("Busy response received");
								responses.addAll(waitForPAR(++attempt, action));
						}
						else if(tokenised[1].equals("PAR")){
							log.debug("event type is: " + tokenised[2]);
							// Test this against the thing we want
							log.debug("Testing " + tokenised[2] + " equals " + action);
							if(tokenised[2].equals(action)){
								// found
								log.debug("Par action Match");
								responses.add(response);
								// check for end
								responses.addAll(waitForPAR(++attempt, action));
							}
						}
						else if (tokenised[1].equals("END")){
							// We are done so enture we exit here
							responses.add(response);
							return responses;
						}
						else{
							try {
							log.debug("this is not the message we are looking for, move along " + tokenised[2] + "\\" + tokenised[3]);
								// put the message back on the queue
								messageQueue.put(response);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
			return responses;
		}

		public String getSerialPortId() {
			return serialPortId;
		}

		public void setSerialPortId(String serialPortId) {
			this.serialPortId = serialPortId;
		}
		

		public int getBaudRate() {
			return baudRate;
		}

		public void setBaudRate(int baudRate) {
			this.baudRate = baudRate;
		}

		@Override
		public void callbackMessage(String message) {
			log.debug("Called back with message: " + message);
			//need to strip all the rubbish from the message before testing it
			// Look for start of header
			if(message.charAt(0) == '@'){
				int indexOfFirstSlash = message.indexOf('\\');
				// Ok, so we had the first letter so, everything ahead of that is rubbish so we can kill the first indexOfFirstSlash
				message = message.substring(indexOfFirstSlash);
			}
			// now check for CRC
			int indexOfHash = message.indexOf('#');
			if(indexOfHash != -1){
				message = message.substring(0, indexOfHash);
			}
			// Now we have the message
			// Test if the message is one that we are waiting for
			if(isExpectedMessage(message)){
				messageQueue.offer(message);
			}
			// otherwise it's an asynchronous message to be handled by the handler thread
			else{
				asynchMessageQueue.offer(message);
			}
			log.debug("Contents of messge queue: " + messageQueue.size());
		}

		private boolean isExpectedMessage(String message) {
			// We need to know what it is expecting to hear back
			log.debug("Testing incoming message " + message);
			// if we get an ack then we need to report true as we are always waiting for
			// an ack, even if thats not tested for explicitly. an ack is always expected.
			if(message.contains("\\ACK\\")){
				log.debug("It's an ack, returning true by default");
				return true;
			}
			String[] tokenizedMessage = message.split("[\\\\]");
			// expected when nothing is awaited, or when it matches any one of the awaited messages
			boolean returnValue = expectedMessageList.isEmpty();
			for(String messageInList : expectedMessageList){
				boolean matchesMessageInList = true;
				// Check the first elements in the tokenizedmessage against the the expected message
				for(int i = 0; i < 2 && i < tokenizedMessage.length; i++){
					log.debug("Checking " + messageInList + " for " + tokenizedMessage[i] + "in list of expected messages");
					if(!messageInList.contains(tokenizedMessage[i])){
						matchesMessageInList = false;
					}
				}
				returnValue = returnValue || matchesMessageInList;
			}
			return returnValue;
		}

		@Override
		public String getAppUID() {
			return appUID;
		}

		@Override
		public String getBootUID() {
			return bootUID;
		}

		@Override
		public String getProdUID() {
			return prodUID;
		}

		@Override
		public String getHardUID() {
			return hardUID;
		}
		
		@Scheduled(fixedRate=10000)
		public void watchDog(){
			log.debug("Kicking watchdog");
			comms.sendKeepAlive();
		}

		@Override
		public Map<Integer, Lock> getLocksMap() {
			return Collections.unmodifiableMap(locksMap);
		}

}
