package com.ericsson.cmsd.director;

public class  SenderClusterJNIFacade
{
	/**
	 * The distributed lock manager instance that manages the locks to determine
	 * an active and standby sender hostname.
	 */
	private static SenderLock lock = null;
	
	/**
	 * Initializes the SenderLock with the default config file and the specified
	 * hostname.
	 * 
	 * @param hostname The hostname of this node.
	 */
	public static void init(String hostname)
	{
		// Each call shuts down the member of the previous SenderLock, then replaces the shared
		// instance with a new SenderLock, which starts its own Hazelcast member.
		if (lock != null)
			lock.hz.shutdown();
		lock = new SenderLock(hostname);
	}
	
	/**
	 * Initializes the SenderLock with the given config file and the specified
	 * hostname.
	 * 
	 * @param hostname The hostname of this node.
	 * @param confPath The path of the Hazelcast configuration file.
	 */
	public static void init(String hostname, String confPath)
	{
		if (lock != null)
			lock.hz.shutdown();
		lock = new SenderLock(hostname, confPath);
	}
	
	/**
	 * Returns the hostname of the primary sender.
	 * 
	 * @return The hostname of the primary sender, or null if it is not
	 *         currently known.
	 */
	
	public static String getPrimary()
	{
		// Throws NullPointerException if neither init method has run yet.
		return lock.getPrimaryHostname();
	}
}
