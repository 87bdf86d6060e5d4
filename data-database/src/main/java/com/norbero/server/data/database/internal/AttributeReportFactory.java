/*
 * Creates AttributeReport providers from an id and a JSON config, handing each the shared bundle
 * context, ACL factory and ConfigurationAdmin. It remembers every report it made so that shutdown
 * can have each one remove its published data definition configurations, and then forgets them.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.acl.IAclFactory;
import com.norbero.server.data.IDataProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationAdmin;

public class AttributeReportFactory
{
	/**
	 * Kept in creation order; calling create twice with the same id keeps both reports.
	 */
	private List<AttributeReport> reports=new ArrayList<AttributeReport>();
	private final BundleContext bundleContext;
	private final IAclFactory aclFactory;
	private final ConfigurationAdmin configurationAdmin;

	public AttributeReportFactory(BundleContext bundleContext,IAclFactory aclFactory,ConfigurationAdmin configurationAdmin)
	{
		this.bundleContext=bundleContext;
		this.aclFactory=aclFactory;
		this.configurationAdmin=configurationAdmin;
	}

	public void shutdown()
	{
		for(AttributeReport report : reports)
		{
			report.shutdown();
		}
		reports.clear();
	}
	
	public IDataProvider create(String id,JSONObject config) throws JSONException
	{
		AttributeReport report=new AttributeReport(bundleContext,aclFactory,configurationAdmin,id,config);
		reports.add(report);
		return report;
	}
}
