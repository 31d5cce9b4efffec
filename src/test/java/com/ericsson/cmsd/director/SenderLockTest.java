/*
 * Runs the sender election end to end by starting real Hazelcast members in this JVM from the
 * shipped config and checking which node each reports as primary. After each test every member is
 * shut down, so each test starts with no running instance. Tests that depend on cluster changes
 * poll instead of asserting at once.
 */
package com.ericsson.cmsd.director;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.hazelcast.core.Hazelcast;

import java.io.FileNotFoundException;
import java.util.Objects;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;

/**
 * Tests the jobs of the library: a lone primary, a primary and a standby,
 * failover, a removed primary record and a missing config file.
 */
public class SenderLockTest
{
	@After
	public void shutdownMembers()
	{
		// Stops every member this JVM started, facade ones included, so the next test's nodes
		// cannot join a leftover cluster.
		Hazelcast.shutdownAll();
	}

	/**
	 * Polls until the supplier returns the expected value, for at most twenty
	 * seconds.
	 */
	private static void awaitEquals(Object expected, Supplier<Object> actual) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 20000;
		// Ends as soon as the values match or the deadline passes; the assert below then reads
		// once more and fails if time ran out.
		while (!Objects.equals(expected, actual.get()) && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(100);
		}
		assertEquals(expected, actual.get());
	}

	@Test
	public void facadeWithDefaultConfigIsPrimary()
	{
		SenderClusterJNIFacade.init("solo");
		assertEquals("solo", SenderClusterJNIFacade.getPrimary());
	}

	@Test
	public void secondNodeIsStandbyAndBothReportFirst()
	{
		SenderLock alpha = new SenderLock("alpha", SenderLock.CONF_FILE);
		SenderLock beta = new SenderLock("beta", SenderLock.CONF_FILE);
		// Shows beta joined alpha instead of forming its own cluster, which the primary checks
		// below rely on.
		assertEquals(2, beta.hz.getCluster().getMembers().size());
		for (SenderLock node : new SenderLock[] { alpha, beta })
		{
			assertEquals("alpha", node.getPrimaryHostname());
			assertEquals(alpha.myUuid, node.getPrimaryUuid());
		}
	}

	@Test
	public void standbyTakesOverWhenPrimaryLeaves() throws InterruptedException
	{
		SenderLock alpha = new SenderLock("alpha", SenderLock.CONF_FILE);
		SenderLock beta = new SenderLock("beta", SenderLock.CONF_FILE);
		alpha.hz.getLifecycleService().shutdown();
		// Failover follows the member leaving asynchronously, so the test waits for beta to claim
		// the record.
		awaitEquals("beta", beta::getPrimaryHostname);
		assertEquals(beta.myUuid, beta.getPrimaryUuid());
	}

	@Test
	public void lockHolderWritesRemovedRecordBack() throws InterruptedException
	{
		SenderLock alpha = new SenderLock("alpha", SenderLock.CONF_FILE);
		SenderLock beta = new SenderLock("beta", SenderLock.CONF_FILE);
		// Removed through beta, yet alpha, the lock holder, is expected to restore it.
		beta.hz.getMap(SenderLock.SENDERMAP_NAME).remove(SenderLock.PRIMARYSENDER_KEY);
		for (SenderLock node : new SenderLock[] { alpha, beta })
		{
			awaitEquals("alpha", node::getPrimaryHostname);
			assertEquals(alpha.myUuid, node.getPrimaryUuid());
		}
	}

	@Test
	public void missingConfigIsThrownAndNodeDoesNotJoin()
	{
		IllegalStateException e = assertThrows(IllegalStateException.class,
				() -> new SenderLock("lost", "etc/no_such_conf.xml"));
		assertTrue(e.getCause() instanceof FileNotFoundException);
		// No instance remains, so the constructor failed before any member started.
		assertTrue(Hazelcast.getAllHazelcastInstances().isEmpty());
	}
}
