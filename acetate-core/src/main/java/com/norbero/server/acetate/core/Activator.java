/*
 * Builds the bundle's acetate services once, at start, and publishes each one in the OSGi service
 * registry under its interface name. Factories are created first, then the parsers that take them.
 * The symbol parser comes before the object parser, and both come before the acetate parser. The
 * same instances are shared between the builders and the registry, so a builder hands out the very
 * objects that are registered on their own. The manager stands apart and depends on none of them.
 */
package com.norbero.server.acetate.core;

import com.norbero.server.acetate.IAcetateFactory;
import com.norbero.server.acetate.IAcetateFactoryBuilder;
import com.norbero.server.acetate.IAcetateManager;
import com.norbero.server.acetate.IAcetateParser;
import com.norbero.server.acetate.IAcetateParserBuilder;
import com.norbero.server.acetate.core.internal.AcetateFactory;
import com.norbero.server.acetate.core.internal.AcetateFactoryBuilder;
import com.norbero.server.acetate.core.internal.AcetateManager;
import com.norbero.server.acetate.core.internal.AcetateParser;
import com.norbero.server.acetate.core.internal.AcetateParserBuilder;
import com.norbero.server.acetate.core.internal.object.ObjectFactory;
import com.norbero.server.acetate.core.internal.object.ObjectParser;
import com.norbero.server.acetate.core.internal.style.SymbolFactory;
import com.norbero.server.acetate.core.internal.style.SymbolParser;
import com.norbero.server.acetate.object.IObjectFactory;
import com.norbero.server.acetate.object.IObjectParser;
import com.norbero.server.acetate.style.ISymbolFactory;
import com.norbero.server.acetate.style.ISymbolParser;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	/**
	 * The constructor order follows the dependencies: each object is built only after every object
	 * passed to its constructor. Reordering these lines would not compile.
	 */
	public void start(BundleContext context) throws Exception {
		ISymbolFactory symbolFactory = new SymbolFactory();
		IObjectFactory objectFactory = new ObjectFactory();
		IAcetateFactory acetateFactory = new AcetateFactory();
		IAcetateFactoryBuilder acetateFactoryBuilder = new AcetateFactoryBuilder(acetateFactory, objectFactory, symbolFactory);
		ISymbolParser symbolParser = new SymbolParser(symbolFactory);
		IObjectParser objectParser = new ObjectParser(objectFactory, symbolParser);
		IAcetateParser acetateParser = new AcetateParser(acetateFactory, objectParser, symbolParser);
		IAcetateParserBuilder acetateParserBuilder = new AcetateParserBuilder(acetateParser, objectParser, symbolParser);
		IAcetateManager acetateManager = new AcetateManager();

		
		// Each service is registered under the interface's fully qualified class name with no
		// properties, so consumers find it by that name alone.
		context.registerService(ISymbolFactory.class.getName(), symbolFactory, null);
		context.registerService(IObjectFactory.class.getName(), objectFactory, null);
		context.registerService(IAcetateFactory.class.getName(), acetateFactory, null);
		context.registerService(IAcetateFactoryBuilder.class.getName(), acetateFactoryBuilder, null);
		context.registerService(ISymbolParser.class.getName(), symbolParser, null);
		context.registerService(IObjectParser.class.getName(), objectParser, null);
		context.registerService(IAcetateParser.class.getName(), acetateParser, null);
		context.registerService(IAcetateParserBuilder.class.getName(), acetateParserBuilder, null);

		// The manager is registered last and separately, since it uses no factory or parser.
		context.registerService(IAcetateManager.class.getName(), acetateManager, null);
	}

	/**
	 * Nothing is released here. The OSGi framework unregisters the services a bundle registered
	 * when that bundle stops.
	 */
	public void stop(BundleContext context) throws Exception {
		
	}

}
