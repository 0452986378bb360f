/*
 * Contract for a bike station controller: one-time start-up, releasing a lock by id, polling and
 * onlining locks, reading four UIDs and listing known locks.
 */
package com.telvetra.bikestation;

import java.util.Map;

public interface BikeStationService {

	public abstract void init();

	public abstract boolean UnlockLock(Integer LockId);

	public abstract String getUIDs(int retries);

	public abstract void addToPollList(Integer LockNumber);

	public abstract void setLockOnline(Integer LockNumber);

	public abstract String getAppUID();

	public abstract String getBootUID();

	public abstract String getProdUID();

	public abstract String getHardUID();

	public abstract Map<Integer, Lock> getLocksMap();

}
