package com.galrotec.db;

/**
 * Hooks used only by update synchronization: isRecordOk before each write, postUpdate after it.
 */
public interface SynchronizerWriteCallback {
	/**
	 * 
	 * @param e the entity to consider writing
	 * @return true if it is OK for it to be written, else return
	 * false if the entity should not be written to the destination
	 */
	public boolean isRecordOk(Entity e);
	
	/**
	 * Called after the entity has been written to the destination.
	 * @param e the entity that was written
	 */
	public void postUpdate(Entity e);

}
