/*
 * Runs its own server to follow one lifecycle. A definition and a report that uses it are
 * published. Withdrawing the ACL factory must remove the ManagedServiceFactory, the generators and
 * the providers, and restoring it must bring back exactly one provider. Stopping the Activator
 * must unregister everything, after which the servlet alias answers 404.
 */
package com.norbero.server.data.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbero.server.data.IDataGenerator;
import com.norbero.server.data.IDataProvider;

import org.junit.Test;
import org.osgi.service.cm.ManagedServiceFactory;

public class StartStopTest
{
	static final String ZONES = "{'id':'zones','inlinedataconnection':{'parameter':{'name':'code','label':'Code','type':'string'},'row':{'cell':'R1'}}}";

	/** Job 7 and 17: the manager follows the ACL factory, its reports too, and stopping releases everything. */
	@Test
	public void startFollowAndStop() throws Exception
	{
		Osgi osgi = new Osgi();
		String msf = "(service.pid=" + Activator.SERVICE_PID + ")";
		assertNotNull(osgi.service(ManagedServiceFactory.class, null));
		assertTrue(osgi.get().startsWith("400 "));
		osgi.config("datadefinition", ZONES);
		osgi.config("data", "{'id':'zonereport','datadefinition':'zones'}");
		assertNotNull(osgi.service(IDataGenerator.class, "zones"));
		assertNotNull(osgi.service(IDataProvider.class, "zonereport"));

		osgi.acl(false);
		assertTrue(osgi.gone(ManagedServiceFactory.class, msf));
		assertTrue(osgi.gone(IDataGenerator.class, null));
		assertTrue(osgi.gone(IDataProvider.class, null));
		osgi.acl(true);
		assertNotNull(osgi.service(IDataGenerator.class, "zones"));
		assertNotNull(osgi.service(IDataProvider.class, "zonereport"));
		// Exactly one provider: restoring the ACL factory must not register the report twice.
		assertEquals(1, osgi.context.getServiceReferences(IDataProvider.class.getName(), null).length);

		osgi.activator.stop(osgi.context);
		assertNull(osgi.context.getServiceReferences(IDataGenerator.class.getName(), null));
		assertNull(osgi.context.getServiceReferences(ManagedServiceFactory.class.getName(), msf));
		assertEquals("404 ", osgi.get("cmd", "metadata").substring(0, 4));
		// The Activator is started again so that osgi.stop() stops a running Activator.
		osgi.activator.start(osgi.context);
		osgi.stop();
	}
}
