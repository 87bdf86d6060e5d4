/*
 * Turns a source object, or a ready JXPath context over one, into an acetate. It reads the units,
 * creates an empty acetate through the factory, then walks the nodes found at /objects and
 * /object. Each node goes to the object parser method that matches its type, and the result is
 * added. A label is read from each node's style child; when one is present, the symbol parser also
 * reads a text symbol from the same node. Lenient JXPath contexts make missing paths give null
 * rather than throw.
 */
package com.norbero.server.acetate.core.internal;

import com.norbero.server.acetate.IAcetate;
import com.norbero.server.acetate.IAcetateFactory;
import com.norbero.server.acetate.IAcetateParser;
import com.norbero.server.acetate.object.IObject;
import com.norbero.server.acetate.object.IObjectParser;
import com.norbero.server.acetate.style.ISymbolParser;
import com.norbero.server.acetate.style.ITextSymbol;

import java.util.Iterator;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathContextFactory;
import org.apache.commons.jxpath.Pointer;

public class AcetateParser extends BaseParser  implements IAcetateParser {
	private final IAcetateFactory acetateFactory;
	private final IObjectParser objectParser;
	private final ISymbolParser symbolParser;
	private final JXPathContextFactory factory;
	private static final String CIRCLE = "circle";
	private static final String RECTANGLE = "rectangle";
	private static final String POINT = "point";
	private static final String POLYGON = "polygon";
	private static final String LINESTRING = "linestring";
	private static final String MULTIPOINT = "multipoint";
	private static final String MULTIPOLYGON = "multipolygon";
	private static final String MULTILINESTRING = "multilinestring";
	private static final String TEXT = "text";
	private static final String UNITS = "units";
	private static final String PIXEL = "pixel";
	private static final String OBJECT = "/object";
	private static final String OBJECTS = "/objects";
	private static final String TYPE = "type";

	public AcetateParser(IAcetateFactory acetateFactory, IObjectParser objectParser, ISymbolParser symbolParser) {
		super();
		this.acetateFactory = acetateFactory;
		this.objectParser = objectParser;
		this.symbolParser = symbolParser;
		this.factory = JXPathContextFactory.newInstance();
	}

	public IAcetate parseAcetate(Object source) {
		// A context passed in is reused as is, and is made lenient below. Any other source gets a
		// new top-level context with no parent.
		JXPathContext jx = (source instanceof JXPathContext) ? (JXPathContext) source : factory.newContext(null, source);
		jx.setLenient(true);
		
		// The units are pixel only when the value equals "pixel" in any case. For example "PIXEL"
		// gives PIXEL, while "meters" or a missing value gives DATABASE.
		String units = (String) jx.getValue(UNITS, String.class);
		IAcetate.Units unitsValue = PIXEL.equalsIgnoreCase(units) ?	
									IAcetate.Units.PIXEL : IAcetate.Units.DATABASE;
										
		IAcetate acetate = acetateFactory.createAcetate(unitsValue);

		// All nodes under /objects are added first, then all under /object, which sets the order
		// of objects in the acetate. A context relative to each pointer is used to read its type,
		// while the raw node is what the parsers receive.
		Iterator<Pointer> objectPointers = jx.iteratePointers(OBJECTS);	
		while (objectPointers.hasNext()) {
			Pointer p = objectPointers.next();
			JXPathContext objectContext = jx.getRelativeContext(p);
			
			String type = (String)objectContext.getValue(TYPE, String.class);
			Object node = p.getNode();
			add(acetate, type, node);
		}
		
		objectPointers = jx.iteratePointers(OBJECT);	
		while (objectPointers.hasNext()) {
			Pointer p = objectPointers.next();
			JXPathContext objectContext = jx.getRelativeContext(p);
			
			String type = (String)objectContext.getValue(TYPE, String.class);
			Object node = p.getNode();
			add(acetate, type, node);
		}

		return acetate;
	}

	
	/**
	 * Dispatches on the type name, ignoring case; for example "LineString" goes to parseLine. An
	 * unknown or null type leaves the object null, and the node is skipped without error.
	 */
	private void add(IAcetate acetate, String type, Object source) {
		IObject object = null;
			
		if (POINT.equalsIgnoreCase(type)) 
		{ object = objectParser.parsePoint(source); }
		else if (LINESTRING.equalsIgnoreCase(type))  
		{ object = objectParser.parseLine(source); }
		else if (POLYGON.equalsIgnoreCase(type))  
		{ object = objectParser.parsePolygon(source); }
		else if (CIRCLE.equalsIgnoreCase(type))  
		{ object = objectParser.parseCircle(source); }
		else if (RECTANGLE.equalsIgnoreCase(type)) 
		{ object = objectParser.parseRectangle(source); }
		else if (TEXT.equalsIgnoreCase(type)) 
		{ object = objectParser.parseText(source); }
		else if (MULTIPOINT.equalsIgnoreCase(type)) 
		{ object = objectParser.parseMultiPoint(source); }
		else if (MULTILINESTRING.equalsIgnoreCase(type)) 
		{ object = objectParser.parseMultiLine(source); }
		else if (MULTIPOLYGON.equalsIgnoreCase(type)) 
		{ object = objectParser.parseMultiPolygon(source); }

		// A null result from the object parser is not added either.
		if (object != null) {
			String label = getLabel(source);
			// The text symbol is read only for labelled objects and is set only when the symbol
			// parser returns one.
			if (label != null) {
				object.setLabel(label);

				ITextSymbol textSymbol = symbolParser.parseTextSymbol(source);
				if (textSymbol != null) {
					object.setLabelSymbol(textSymbol);
				}
				System.out.println(textSymbol);
			}
			acetate.addObject(object);			
		}		
	}
	
	/**
	 * Finds the value at style/label of the node. It builds a lenient context over the node, then
	 * a child context over the style value. Any non-null label is turned into text with toString,
	 * so a number 5 becomes "5".
	 */
	private String getLabel(Object source) {
		JXPathContext jx = factory.newContext(null, source);
		jx.setLenient(true);
		
		Object style = jx.getValue("style");
		if (style != null) {
			JXPathContext styleContext = factory.newContext(jx, style);  
			
			Object label = styleContext.getValue("label");
			
			if (label != null) {
				return label.toString();
			}
		}

		return null;
	}

}
