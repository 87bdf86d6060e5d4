/*
 * Finds the IDataSource whose id service property equals the configured datasource in the OSGi
 * service registry, and hands each call to a DataSourceSqlExecutor built around it with the same
 * id and options. generate, metadata and count all run the same sequence: build an (id=...)
 * filter, look up matching references, take the first, get the service, delegate, and release the
 * service in a finally block. Nothing is cached between calls, so every call repeats the registry
 * lookup and builds a new DataSourceSqlExecutor.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.DataGenerationException;
import com.norbero.server.datasource.IDataSource;

import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

class OsgiSqlExecutor implements ISqlExecutor {

	private final BundleContext bundleContext;
	private final String id;
	private final String datasource;
	private final Map<String, Object> options;
	
	OsgiSqlExecutor(BundleContext bundleContext, String id, final String datasource, final Map<String, Object> options) {
		this.bundleContext = bundleContext;
		this.id = id;
		this.datasource = datasource;
		this.options = options;
	}


	/**
	 * Generate the data
	 * @throws DataGenerationException if the data cannot be generated
	 * @see com.norbero.server.data.database.internal.ISqlExecutor#generate(ISqlBuilder)
	 */
	@Override
	public IResultSet generate(ISqlBuilder sqlBuilder) throws DataGenerationException {
		try {
			// The configured datasource id goes into the filter as given, so a value such as roads
			// yields (id=roads).
			String datasourceFilter = "(id=" + this.datasource + ")";
			ServiceReference[] datasourceServiceReference = bundleContext.getServiceReferences(IDataSource.class.getName(), datasourceFilter);
			// getServiceReferences returns null when no service matches, so both null and an empty
			// array are reported as a missing data source.
			if (datasourceServiceReference == null || datasourceServiceReference.length < 1) {
				throw new DataGenerationException("Unable to locate data source " + this.datasource);
			}
			
			// When several data sources share the id, only the first reference returned is used.
			IDataSource datasource = (IDataSource)bundleContext.getService(datasourceServiceReference[0]);
			try {
				ISqlExecutor next = new DataSourceSqlExecutor(this.id, datasource, options);
				return next.generate(sqlBuilder);
			} finally {
				// Releasing in finally returns the service to the registry even when the delegate
				// throws.
				bundleContext.ungetService(datasourceServiceReference[0]);
			}
		} catch (InvalidSyntaxException isex) {
			throw new DataGenerationException("Problem locating datasource for "+id,isex);
		}
	}


	/**
	 * Generate the metadata
	 * @throws DataGenerationException if the metadata cannot be generated
	 * @see com.norbero.server.data.database.internal.ISqlExecutor#metadata(ISqlBuilder)
	 */
	@Override
	public int[] metadata(ISqlBuilder sqlBuilder) throws DataGenerationException {
		// Same lookup, delegate and release sequence as generate, returning the delegate's
		// metadata array.
		try {
			String datasourceFilter = "(id=" + this.datasource + ")";
			ServiceReference[] datasourceServiceReference = bundleContext.getServiceReferences(IDataSource.class.getName(), datasourceFilter);
			if (datasourceServiceReference == null || datasourceServiceReference.length < 1) {
				throw new DataGenerationException("Unable to locate data source " + this.datasource);
			}
			
			IDataSource datasource = (IDataSource)bundleContext.getService(datasourceServiceReference[0]);
			try {
				ISqlExecutor next = new DataSourceSqlExecutor(this.id, datasource, options);
				return next.metadata(sqlBuilder);
			} finally {
				bundleContext.ungetService(datasourceServiceReference[0]);
			}
		} catch (InvalidSyntaxException isex) {
			throw new DataGenerationException("Problem locating datasource for "+id,isex);
		}
	}


	/**
	 * Same sequence again, returning the delegate's row count.
	 */
	@Override
	public int count(ISqlBuilder sqlBuilder) throws DataGenerationException {
		try {
			String datasourceFilter = "(id=" + this.datasource + ")";
			ServiceReference[] datasourceServiceReference = bundleContext.getServiceReferences(IDataSource.class.getName(), datasourceFilter);
			if (datasourceServiceReference == null || datasourceServiceReference.length < 1) {
				throw new DataGenerationException("Unable to locate data source " + this.datasource);
			}
			
			IDataSource datasource = (IDataSource)bundleContext.getService(datasourceServiceReference[0]);
			try {
				ISqlExecutor next = new DataSourceSqlExecutor(this.id, datasource, options);
				return next.count(sqlBuilder);
			} finally {
				bundleContext.ungetService(datasourceServiceReference[0]);
			}
		} catch (InvalidSyntaxException isex) {
			throw new DataGenerationException("Problem locating datasource for "+id,isex);
		}
	}

}
