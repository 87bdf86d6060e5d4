/*
 * Provides data for one configured report by handing count, generate and metadata calls to an
 * IDataGenerator service, found in the OSGi registry by data definition id, and answers access
 * votes through an optional ACL. The config either names the data definition directly as a string
 * or gives it inline as a JSON object. In the inline case the constructor publishes it as a
 * factory configuration through ConfigurationAdmin under a derived id. shutdown deletes those
 * configurations again, and AttributeReportFactory calls it on every report it made.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.acl.IAcl;
import com.norbero.server.acl.IAclFactory;
import com.norbero.server.data.DataGenerationException;
import com.norbero.server.data.IDataContext;
import com.norbero.server.data.IDataGenerator;
import com.norbero.server.data.IDataProvider;
import com.norbero.server.data.IDataResult;
import com.norbero.server.data.IMetaData;

import java.io.IOException;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AttributeReport implements IDataProvider,IAcl
{
	private final Logger LOG=LoggerFactory.getLogger(AttributeReport.class);
	
    private final BundleContext bundleContext;
	private final String id;
	private final String entity;
	private final String label;
	private final String dataDefinitionId;
	private final ConfigurationAdmin configurationAdmin;
	/**
	 * Null when the config has no acl object; vote then stays undecided.
	 */
	private IAcl acl;

	public AttributeReport(BundleContext bundleContext,IAclFactory aclFactory,ConfigurationAdmin configurationAdmin,String id,JSONObject config) throws JSONException
	{
		this.bundleContext=bundleContext;
		this.id=id;
		this.configurationAdmin=configurationAdmin;
		
		this.label=config.optString("label",null);
		this.entity=config.optString("entity",null);
		
		// The datadefinition value decides where the generator id comes from: a string is used as
		// is, a JSON object is published under a derived id, and anything else, including absence,
		// leaves the id null so count, generate and metadata throw.
		Object dataDefinition=config.opt("datadefinition");
		if (dataDefinition instanceof String)
		{
			dataDefinitionId=(String)dataDefinition;
		}
		else if (dataDefinition instanceof JSONObject)
		{
			// For id "roads" the derived id is "__dd_roads"; the lookup filter below and shutdown
			// build the same string, so all three must stay in step.
			String ddId="__dd_"+id;
			this.dataDefinitionId=ddId;

			try
			{
		        Properties properties=new Properties();
		        // creator, namespace, type and id are the properties that both lookup filters
		        // match on; changing one here without changing the filters would leave old
		        // configurations behind.
		        properties.put("creator", "attribute.report."+id);
		        properties.put("namespace","urn:com.norbero.server.data.database#1.0");
		        properties.put("type","datadefinition");
		        properties.put("id",ddId);
		        properties.put("version", "1.0");
		        
		        // Copying through toString gives a separate object, so setting id does not alter
		        // the caller's config.
		        JSONObject json=new JSONObject(((JSONObject)dataDefinition).toString());
		        json.put("id",ddId);
				properties.put("json",json.toString());

				// Check if configuration already exists
				String filter=new StringBuilder()
						.append("(&")
							.append("(&")
								.append("(&")
									.append("(creator=attribute.report.").append(id).append(")")
									.append("(namespace=urn:com.norbero.server.data.database#1.0)")
								.append(")")
								.append("(type=datadefinition)")
							.append(")")
							.append("(id=").append(ddId).append(")")
						.append(")")
						.toString();
				// Matches only configurations whose creator, namespace, type and id all equal the
				// values set above; a null result means none exist.
				Configuration[] configurations=configurationAdmin.listConfigurations(filter);
				if (configurations!=null)
				{
					// There are configurations, use the only one, or delete all of them and recreate
					if (configurations.length!=1)
					{
						// When several configurations match, all of them are deleted and replaced
						// by one fresh configuration, so repeated construction does not pile up
						// duplicates.
						for(Configuration configuration : configurations)
						{
							configuration.delete();
						}
						Configuration configuration=configurationAdmin.createFactoryConfiguration("com.norbero.server.data.database",null);
						configuration.update(properties);
					}
					else
					{
						// Exactly one match is reused and its properties are overwritten with the
						// current definition.
						configurations[0].update(properties);
					}
				}
				else
				{
			        Configuration configuration=configurationAdmin.createFactoryConfiguration("com.norbero.server.data.database",null);
			        configuration.update(properties);
				}
			}
			catch (InvalidSyntaxException isex)
			{
				// Failures are only logged, so the report is still built with the derived id and
				// later calls may find no generator.
				LOG.error("Configuration lookup failed, configuration could be in an invalid state",isex);
			}
			catch (IOException ioex)
			{
				LOG.error("Configuration update failed, configuration could be in an invalid state",ioex);
			}
		}
		else
		{
			this.dataDefinitionId=null;
		}

		// Construct the ACL, if provided
		JSONObject aclConfig=config.optJSONObject("acl");
		if (aclConfig!=null)
		{
			acl=aclFactory.createAcl(aclConfig);
		}
		else
		{
			acl=null;
		}
	}
		
	public void shutdown()
	{
		// Runs for every report, whatever form its datadefinition took; when nothing matches, the
		// null from listConfigurations means nothing is deleted.
		String ddId="__dd_"+id;

		// Find the configurations created for this report
		String filter=new StringBuilder()
				.append("(&")
					.append("(&")
						.append("(&")
							.append("(creator=attribute.report.").append(id).append(")")
							.append("(namespace=urn:com.norbero.server.data.database#1.0)")
						.append(")")
						.append("(type=datadefinition)")
					.append(")")
					.append("(id=").append(ddId).append(")")
				.append(")")
				.toString();
		
		try
		{
			Configuration[] configurations=configurationAdmin.listConfigurations(filter);
			if (configurations!=null)
			{
				for(Configuration configuration : configurations)
				{
					configuration.delete();
				}
			}
		}
		catch (InvalidSyntaxException isex)
		{
			LOG.error("Configuration deletion failed, configuration could be in an invalid state",isex);
		}
		catch (IOException ioex)
		{
			LOG.error("Configuration deletion failed, configuration could be in an invalid state",ioex);
		}
	}

	@Override
	public Vote vote(String[] roles)
	{
		// Without an ACL the report returns UNDECIDED for any set of roles.
		return acl!=null ? acl.vote(roles) : Vote.UNDECIDED;
	}


	public String getId()
	{
		return id;
	}

	public String getEntity()
	{
		return entity;
	}

	public String getLabel()
	{
		return label;
	}

	public int count(IDataContext context) throws DataGenerationException,IOException
	{
		// An empty id is treated the same as no definition.
		if ((dataDefinitionId==null)||("".equals(dataDefinitionId)))
		{
			throw new DataGenerationException("No data definition provided for "+id);
		}
		String filter="(id="+dataDefinitionId+")";
		try
		{
	    	// getServiceReferences returns null rather than an empty array when nothing matches,
	    	// hence the null check; when several generators match, only the first reference is
	    	// used.
	    	ServiceReference[] generatorReferences=bundleContext.getServiceReferences(IDataGenerator.class.getName(),filter);
	    	if (generatorReferences==null)
	    	{
	    		throw new DataGenerationException("No generators available to provide for "+id);
	    	}
	    	IDataGenerator generator=(IDataGenerator)bundleContext.getService(generatorReferences[0]);
	    	try
	    	{
	    		return generator.count(context);
	    	}
	    	finally
	    	{
	    		// Released in finally so the service is returned even when the generator throws.
	    		bundleContext.ungetService(generatorReferences[0]);
	    	}
	    }
	    catch (InvalidSyntaxException e)
	    {
	    	// Wrapped so callers only ever see DataGenerationException or IOException.
	    	throw new DataGenerationException(e);
	    }
	}

	public IDataResult generate(IDataContext context) throws DataGenerationException,IOException
	{
		// Same lookup and release sequence as count, delegating to generate instead.
		if ((dataDefinitionId==null)||("".equals(dataDefinitionId)))
		{
			throw new DataGenerationException("No data definition provided for "+id);
		}
		String filter="(id="+dataDefinitionId+")";
		try
		{
	    	ServiceReference[] generatorReferences=bundleContext.getServiceReferences(IDataGenerator.class.getName(),filter);
	    	if (generatorReferences==null)
	    	{
	    		throw new DataGenerationException("No generators available to provide for "+id);
	    	}
	    	IDataGenerator generator=(IDataGenerator)bundleContext.getService(generatorReferences[0]);
	    	try
	    	{
	    		return generator.generate(context);
	    	}
	    	finally
	    	{
	    		bundleContext.ungetService(generatorReferences[0]);
	    	}
	    }
	    catch (InvalidSyntaxException e)
	    {
	    	throw new DataGenerationException(e);
	    }
	}

    /**
     * Same lookup and release sequence as count, delegating to metadata instead.
     */
    public IMetaData metadata(boolean includeKey) throws DataGenerationException,IOException
    {
		if ((dataDefinitionId==null)||("".equals(dataDefinitionId)))
		{
			throw new DataGenerationException("No data definition provided for "+id);
		}
		String filter="(id="+dataDefinitionId+")";
		try
		{
	    	ServiceReference[] generatorReferences=bundleContext.getServiceReferences(IDataGenerator.class.getName(),filter);
	    	if (generatorReferences==null)
	    	{
	    		throw new DataGenerationException("No generators available to provide for "+id);
	    	}
	    	IDataGenerator generator=(IDataGenerator)bundleContext.getService(generatorReferences[0]);
	    	try
	    	{
	    		return generator.metadata(includeKey);
	    	}
	    	finally
	    	{
	    		bundleContext.ungetService(generatorReferences[0]);
	    	}
	    }
	    catch (InvalidSyntaxException e)
	    {
	    	throw new DataGenerationException(e);
	    }
    }
}
