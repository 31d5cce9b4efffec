package com.ericsson.cmsd.director;

import com.hazelcast.config.Config;
import com.hazelcast.config.XmlConfigBuilder;
import com.hazelcast.core.DistributedObjectEvent;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.logging.Logger;

/**
 * Maintains a distributed lock among the cluster nodes to determine which
 * sender is the primary sender.
 */
public class SenderLock implements MembershipListener, EntryListener<String, String[]>
{

	/****************************************************************************************
	 * Declarations
	 ***************************************************************************************/

	/** The logger */
	private static final Logger log = Logger.getLogger(SenderLock.class.getName());

	/** The Hazelcast config file */
	public static final String CONF_FILE = "etc/hazelcast_conf.xml";
	/** The name of the lock maintained by the nodes */
	public static final String SENDERLOCK_NAME = "PrimarySenderLock";
	/** The name of the distributed map containing the primary node */
	public static final String SENDERMAP_NAME = "PrimarySenderMap";
	/** The key of the entry in the distributed map containing the primary node */
	public static final String PRIMARYSENDER_KEY = "PrimarySender";

	/** The interface to the Hazelcast cluster. */
	HazelcastInstance hz = null;
	/** The distributed lock deciding the primary sender. */
	Lock lock = null;
	/** Hostname of this node */
	String myHostname = "";
	/**
	 * 0th element = the UUID of the primary sender 1st element = the hostname
	 * of the primary sender
	 */
	IMap<String, String[]> senderMap = null;
	/** Indicates a need to recompute the primary sender from the distributed map */
	boolean dirtyPrimary = false;
	/** Indicates the UUID of the Hazelcast node */
	String myUuid = "";

	/****************************************************************************************
	 * Methods
	 ***************************************************************************************/

	/**
	 * Calls the secondary constructor using the default configuration path.
	 * 
	 * @param hostname the hostname of this node.
	 */
	protected SenderLock(String hostname)
	{
		this(hostname, CONF_FILE);
	}

	/**
	 * Main constructor. Constructs a Hazelcast member, gets the distributed
	 * PrimarySenderLock and senderMap, then tries to acquire the lock.
	 * 
	 * @param hostname the hostname of this node.
	 * @param confPath the relative or absolute path of the configuration file.
	 */

	protected SenderLock(String hostname, String confPath)
	{
		// Any failure, such as an unreadable config file, shuts down a started member and is thrown
		// to the caller, so no half-built instance is returned.
		try
		{
			myHostname = hostname;

			// Builds the config from the given file path
			Config cfg = new XmlConfigBuilder(confPath).build();
			hz = Hazelcast.newHazelcastInstance(cfg);

			// Add in member listener
			myUuid = hz.getCluster().getLocalMember().getUuid();
			log.info("[" + myUuid + "] Joined the cluster");
			// From here on this instance receives memberRemoved callbacks, which retry the lock
			// when the primary leaves.
			hz.getCluster().addMembershipListener(this);
			lock = hz.getLock(SENDERLOCK_NAME);
			senderMap = hz.getMap(SENDERMAP_NAME);
			senderMap.addEntryListener(this, true);

			// Try the lock
			tryLock();
		}
		catch (Exception e)
		{
			if (hz != null)
				hz.shutdown();
			throw new IllegalStateException("Cannot join the cluster with config " + confPath, e);
		}
	}

	/**
	 * Assumes control as the primary sender, storing its UUID and hostname in
	 * the senderMap
	 */
	private void assumePrimary()
	{
		// Set us as primary
		String[] primarySender = { hz.getCluster().getLocalMember().getUuid(),
				myHostname };
		// The array order is fixed: UUID at index 0, hostname at index 1. The getters ignore any
		// entry that is not exactly two elements long.
		senderMap.put(PRIMARYSENDER_KEY, primarySender);
	}

	/**
	 * Tries to acquire the SenderLock for up to five seconds; on success this
	 * node becomes the primary sender.
	 */
	private synchronized void tryLock()
	{
		try
		{
			// Waits at most five seconds. On timeout this node stays a standby and the map entry
			// is left as it is.
			if (lock.tryLock(5000, TimeUnit.MILLISECONDS))
			{
				log.info("[" + hz.getCluster().getLocalMember().getUuid() + "] GOT THE LOCK!");
				assumePrimary();
			}
		}
		catch (InterruptedException ie)
		{
			// Interrupted while waiting; this attempt is given up and the interrupt status kept.
			Thread.currentThread().interrupt();
		}
		// Cleared whether or not the lock was won, so the getters read the map again after every
		// attempt.
		dirtyPrimary = false;
	}

	/**
	 * Returns the hostname of the primary sender, or null if it is not
	 * currently known.
	 * 
	 * @return a {@link String} containing the hostname.
	 */
	public String getPrimaryHostname()
	{
		// Stays null while dirtyPrimary is set, or when the entry is missing or not two elements
		// long.
		String hostname = null;
		String[] primaryArr = null;
		if (dirtyPrimary == false)
		{
			primaryArr = senderMap.get(PRIMARYSENDER_KEY);
			if (primaryArr != null && primaryArr.length == 2)
				hostname = primaryArr[1];
		}
		return hostname;
	}

	/**
	 * Returns the UUID of the primary sender, or null if it is not currently
	 * known.
	 * 
	 * @return a {@link String} containing the UUID.
	 */
	public String getPrimaryUuid()
	{
		// Follows the same rules as getPrimaryHostname, but reads index 0.
		String uuid = null;
		String[] primaryArr = null;
		if (dirtyPrimary == false)
		{
			primaryArr = senderMap.get(PRIMARYSENDER_KEY);
			if (primaryArr != null && primaryArr.length == 2)
				uuid = primaryArr[0];
		}
		return uuid;
	}

	// Member interface implementation
	@Override
	public void memberAdded(MembershipEvent membershipEvent)
	{
		// Not important
	}

	@Override
	public void memberAttributeChanged(MemberAttributeEvent memberAttributeEvent)
	{
		// Not Important
	}

	@Override
	public void memberRemoved(MembershipEvent membershipEvent)
	{
		// If the primary UUID is unknown, the comparison below is false and no new lock attempt is
		// made.
		String removedId = membershipEvent.getMember().getUuid();
		log.info("[" + myUuid + "] Member '" + removedId + "' was removed");
		// If the primary sender left the cluster, the lock value is now bogus, we
		// need to try to get the lock again.
		if (membershipEvent.getMember().getUuid().equals(getPrimaryUuid()))
		{
			tryLock();
		}
	}

	// Distributed object and entry listener callbacks

	public void distributedObjectCreated(DistributedObjectEvent event)
	{
		// NOT IMPORTANT
	}

	public void distributedObjectDestroyed(DistributedObjectEvent event)
	{
		// NOT IMPORTANT
	}

	@Override
	public synchronized void entryAdded(EntryEvent<String, String[]> event)
	{
		// Only logs; this callback does not change dirtyPrimary.
		if (!PRIMARYSENDER_KEY.equals(event.getKey()))
			System.out.println("[" + myUuid + "] Unknown distributed map entry '"
					+ event.getKey() + "' added");
		else
			System.out.println("[" + myUuid + "] New primary sender added");
	}

	@Override
	public void entryRemoved(EntryEvent<String, String[]> event)
	{
		// Set first so both getters return null while tryLock waits up to five seconds.
		dirtyPrimary = true;
		// The lock holder's own record was removed: it writes it back, since its lock belongs to
		// the thread that took it and tryLock on this event thread cannot win it again.
		String[] removed = event.getOldValue();
		if (removed != null && myUuid.equals(removed[0]))
			assumePrimary();
		tryLock();
	}

	@Override
	public void entryUpdated(EntryEvent<String, String[]> event)
	{
		// NOT IMPORTANT
	}

	@Override
	public void entryEvicted(EntryEvent<String, String[]> event)
	{
		// NOT IMPORTANT
	}
}
