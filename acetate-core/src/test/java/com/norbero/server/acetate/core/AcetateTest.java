/*
 * Starts an in-process Felix framework once for the whole class, runs the acetate Activator
 * against its bundle context, then drives the parser, factory and manager services it registers.
 * Inputs are single-quoted JSON turned into maps by json, and most results are checked through
 * their toString text, so each expected string pins the exact output form. The fails helper checks
 * the IllegalArgumentException message for bad input. storageByVisibility sets the thread's user
 * through UserHolder and clears it in a finally block, because the storage the manager hands back
 * depends on that user.
 */
package com.norbero.server.acetate.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.norbero.server.acetate.IAcetate;
import com.norbero.server.acetate.IAcetateFactoryBuilder;
import com.norbero.server.acetate.IAcetateManager;
import com.norbero.server.acetate.IAcetateManager.Visibility;
import com.norbero.server.acetate.IAcetateParser;
import com.norbero.server.acetate.IAcetateParserBuilder;
import com.norbero.server.acetate.IAcetateStorage;
import com.norbero.server.acetate.object.ICoordinate;
import com.norbero.server.acetate.object.ICoordinates;
import com.norbero.server.acetate.object.IObjectCollection;
import com.norbero.server.acetate.object.IObjectFactory;
import com.norbero.server.acetate.object.IObjectParser;
import com.norbero.server.acetate.style.IFont;
import com.norbero.server.acetate.style.IMark;
import com.norbero.server.acetate.style.ISymbolFactory;
import com.norbero.server.acetate.style.ISymbolParser;
import com.norbero.server.user.User;
import com.norbero.server.user.UserHolder;

import java.awt.Color;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.felix.framework.Felix;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * Jobs 1-6 through the services that the real Activator registers in an in-process Felix, then
 * the rules they rest on.
 */
public class AcetateTest {

	/**
	 * Shared by every test; created in start and stopped in stop, so tests see the same registered
	 * service instances.
	 */
	private static Felix felix;
	private static BundleContext context;

	@BeforeClass
	public static void start() throws Exception {
		Map<String, Object> config = new HashMap<String, Object>();
		// A fresh temporary directory per run keeps bundle cache state from earlier runs out of
		// the framework.
		config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		felix = new Felix(config);
		felix.start();
		context = felix.getBundleContext();
		// The Activator is started by hand with the system bundle's context rather than installed
		// as a bundle, so its services are registered against that context.
		new Activator().start(context);
	}

	@AfterClass
	public static void stop() throws Exception {
		felix.stop();
		// Waits at most 5000 ms for the framework to finish stopping.
		felix.waitForStop(5000);
	}

	@SuppressWarnings("unchecked")
	private static <T> T service(Class<T> type) {
		// Takes the first reference registered under the class name; the unchecked cast relies on
		// the service being registered under that same interface.
		return (T) context.getService(context.getServiceReference(type.getName()));
	}

	/** Single-quoted JSON turned into maps and lists. */
	private static Map<String, Object> json(String text) {
		// The org.json parser accepts single quotes and unquoted keys, and toMap turns nested
		// objects and arrays into Maps and Lists, which is the form the parsers take.
		return new JSONObject(text).toMap();
	}

	private static String acetate(String text) {
		return service(IAcetateParser.class).parseAcetate(json(text)).toString();
	}

	/**
	 * The parser is passed as a method reference taking the parsed map; any other exception type
	 * propagates and fails the test.
	 */
	private static void fails(String message, Function<Object, ?> parse, String text) {
		try {
			parse.apply(json(text));
			// fail throws AssertionError, which the catch below does not take, so a parse that
			// returns normally fails the test.
			fail(message);
		} catch (IllegalArgumentException e) {
			assertEquals(message, e.getMessage());
		}
	}

	// Job 1
	@Test
	public void startRegistersTheNineServices() throws Exception {
		IAcetateFactoryBuilder factories = service(IAcetateFactoryBuilder.class);
		// assertSame checks identity: each builder getter must return the very instance registered
		// as that service.
		assertSame(service(ISymbolFactory.class), factories.getSymbolFactory());
		assertSame(service(IObjectFactory.class), factories.getObjectFactory());
		assertSame(service(com.norbero.server.acetate.IAcetateFactory.class), factories.getAcetateFactory());
		IAcetateParserBuilder parsers = service(IAcetateParserBuilder.class);
		assertSame(service(IAcetateParser.class), parsers.getAcetateParser());
		assertSame(service(IObjectParser.class), parsers.getObjectParser());
		assertSame(service(ISymbolParser.class), parsers.getSymbolParser());
		// The null filter matches every IAcetateManager registration, and exactly one is expected.
		assertEquals(1, context.getServiceReferences(IAcetateManager.class.getName(), null).length);
	}

	// Jobs 2 and 6: every type, objects then object, unknown type skipped, labels
	@Test
	public void parseAcetate() {
		// The expected text shows units lowercased, the hexagon skipped, the three multi types
		// turned into Collections, the labelled point wrapped as object, label and labelSymbol,
		// and the top-level object appended after the objects list.
		assertEquals("{units: 'pixel', objects: ["
				+ "{object: {type: 'Point', coordinates: [1, 2], symbol: {mark: {style: 'x', size: 20, rotation: 0, stroke: {opacity: 0, width: 0}, fill: {opacity: 0}}}}, label: 'P', labelSymbol: {font: {size: 12, style: 'normal', weight: 'normal'}}}, "
				+ "{type: 'LineString', coordinates: [[0, 0], [1, 1]], symbol: {stroke: {opacity: 0, width: 0}}}, "
				+ "{type: 'Polygon', coordinates: [[[0, 0], [4, 0], [0, 4]]], symbol: {stroke: {opacity: 0, width: 0}, fill: {color: '#ff0000', opacity: 1}}}, "
				+ "{type: 'Circle', coordinates: [1, 1, 2.5], symbol: {stroke: {opacity: 0, width: 0}, fill: {opacity: 0}}}, "
				+ "{type: 'Rectangle', coordinates: [0, 0, 2, 3], symbol: {stroke: {opacity: 0, width: 0}, fill: {opacity: 0}}}, "
				+ "{type: 'Text', text: 'T', coordinates: [5, 6], symbol: {font: {size: 12, style: 'normal', weight: 'normal'}}}, "
				+ "{type: 'Collection', objects: [{type: 'Point', coordinates: [1, 1], symbol: {mark: {style: 'circle', size: 20, rotation: 0, stroke: {opacity: 0, width: 0}, fill: {opacity: 0}}}}]}, "
				+ "{type: 'Collection', objects: [{type: 'LineString', coordinates: [[0, 0], [1, 1]], symbol: {stroke: {opacity: 0, width: 0}}}]}, "
				+ "{type: 'Collection', objects: [{type: 'Polygon', coordinates: [[[0, 0], [1, 0], [0, 1]]], symbol: {stroke: {opacity: 0, width: 0}, fill: {opacity: 0}}}]}]}",
				acetate("{units: 'PIXEL', objects: ["
						+ "{type: 'point', x: 1, y: 2, style: {label: 'P', markStyle: 'X'}}, {type: 'LineString', coordinates: [[0, 0], [1, 1]]},"
						+ "{type: 'polygon', coordinates: [[[0, 0], [4, 0], [0, 4]]], fillColor: 'red'}, {type: 'circle', coordinates: [1, 1, 2.5]},"
						+ "{type: 'rectangle', minx: 0, miny: 0, maxx: 2, maxy: 3}, {type: 'text', text: 'T', coordinates: [5, 6]}, {type: 'hexagon'},"
						+ "{type: 'multipoint', coordinates: [[1, 1]]}, {type: 'multilinestring', coordinates: [[[0, 0], [1, 1]]]}],"
						+ "object: {type: 'multipolygon', coordinates: [[[[0, 0], [1, 0], [0, 1]]]]}}"));
		// An unknown unit name falls back to 'database', and an object with no type is dropped,
		// leaving an empty list.
		assertEquals("{units: 'database', objects: []}", acetate("{units: 'metre', object: {coordinates: [0, 0]}}"));
	}

	// Job 3
	@Test
	public void parseSymbols() {
		ISymbolParser parser = service(ISymbolParser.class);
		// The colour name is matched case-insensitively, and style 'dash' at width 2 becomes the
		// dasharray '4 12'.
		assertEquals("{color: '#0000ff',opacity: 0.5, width: 2, dasharray: '4 12', linecap: 'square', linejoin: 'bevel'}",
				parser.parseStroke(json("{stroke: {color: 'Blue', opacity: 0.5, width: 2, style: 'dash', linecap: 'square', linejoin: 'bevel'}}")).toString());
		assertEquals("{color: '#102030', opacity: 0.3}", parser.parseFill(json("{'fill-colour': '#102030', fillopacity: 0.3}")).toString());
		assertEquals("{family: 'serif', size: 9, style: 'oblique', weight: 'bold'}",
				parser.parseFont(json("{font: {family: 'serif', size: 9, style: 'Oblique', weight: 'BOLD'}}")).toString());
		assertEquals("{stroke: {color: '#00ff00',opacity: 1, width: 1, linecap: 'round', linejoin: 'round'}}",
				parser.parseLineSymbol(json("{strokeColor: 'red', symbol: {strokeColor: 'green'}}")).toString());
		assertEquals("{stroke: {color: '#ff0000',opacity: 1, width: 1, linecap: 'round', linejoin: 'round'}, fill: {opacity: 0}}",
				parser.parsePolygonSymbol(json("{style: {strokeColor: 'red'}}")).toString());
		assertEquals("{font: {size: 12, style: 'italic', weight: 'normal'}, color: '#ffffff'}",
				parser.parseTextSymbol(json("{fontColor: 'red', style: {'font-style': 'italic', font: {color: 'white'}}}")).toString());
		// A top-level fontColor alone gives no colour in the text symbol, unlike the nested one
		// above.
		assertEquals("{font: {size: 12, style: 'normal', weight: 'normal'}}", parser.parseTextSymbol(json("{fontColor: 'red'}")).toString());
	}

	// Jobs 4 and 6
	@Test
	public void factoriesAndTextForm() {
		IAcetateFactoryBuilder builder = service(IAcetateFactoryBuilder.class);
		IObjectFactory objects = builder.getObjectFactory();
		ISymbolFactory symbols = builder.getSymbolFactory();
		// Fractions in 0 to 1 scale to 0 to 255: 128 / 255.0 gives back 128 for green.
		assertEquals(new Color(255, 128, 0), symbols.createColor(1, 128 / 255.0, 0));
		assertEquals(Color.RED, symbols.createColor("RED"));
		assertEquals(new Color(0x00ff80), symbols.createColor("#00FF80"));
		// A digit string is read as a packed number: 255 gives new Color(255), which is red 0,
		// green 0, blue 255.
		assertEquals(new Color(255), symbols.createColor("255"));
		assertEquals(new Color(1, 2, 3), symbols.createColor(0x010203));
		ICoordinate a = objects.createCoordinate(0, 0.5);
		ICoordinates ring = objects.createLineString(new ICoordinate[] {a, objects.createCoordinate(2, 0), objects.createCoordinate(2, 2)});
		IAcetate acetate = builder.getAcetateFactory().createAcetate(IAcetate.Units.DATABASE);
		// The ring is passed both as shell and as the only hole, so the polygon prints it twice;
		// width 1.5 with opacity 1 shows in the stroke.
		acetate.addObject(objects.createPolygon(ring, new ICoordinates[] {ring}, symbols.createPolygonSymbol(symbols.createStroke(Color.BLACK, 1, 1.5), null)));
		IObjectCollection collection = objects.createCollection();
		collection.addObject(objects.createPoint(a, symbols.createPointSymbol(symbols.createMark(IMark.Style.SQUARE, null, symbols.createFill(Color.BLUE, 1), 4, 45))));
		collection.addObject(objects.createPoint(a, symbols.createPointSymbol(symbols.createMarker("a.png", 1, 2, 3, 4))));
		collection.addObject(objects.createText("t", a, symbols.createTextSymbol(symbols.createFont(null, 8, IFont.Style.NORMAL, IFont.Weight.BOLD), Color.GREEN)));
		acetate.addObject(collection);
		// A null symbol prints as symbol: null, and the two equal corners give [0, 0.5, 0, 0.5].
		acetate.addObject(objects.createRectangle(a, a, null));
		// The seven-argument stroke prints its dash array as '1 2' and offset 3, and leaves out
		// linecap and linejoin when those are null.
		acetate.addObject(objects.createLine(ring, symbols.createLineSymbol(symbols.createStroke(null, 0, 0, new double[] {1, 2}, 3, null, null))));
		assertEquals("{units: 'database', objects: ["
				+ "{type: 'Polygon', coordinates: [[[0, 0.5], [2, 0], [2, 2]], [[0, 0.5], [2, 0], [2, 2]]], symbol: {stroke: {color: '#000000',opacity: 1, width: 1.5}}}, "
				+ "{type: 'Collection', objects: [{type: 'Point', coordinates: [0, 0.5], symbol: {mark: {style: 'square', size: 4, rotation: 45, fill: {color: '#0000ff', opacity: 1}}}}, "
				+ "{type: 'Point', coordinates: [0, 0.5], symbol: {mark: {graphic: 'a.png', width: 1, height: 2, xoffset: 3, yoffset: 4}}}, "
				+ "{type: 'Text', text: 't', coordinates: [0, 0.5], symbol: {font: {size: 8, style: 'normal', weight: 'bold'}, color: '#00ff00'}}]}, "
				+ "{type: 'Rectangle', coordinates: [0, 0.5, 0, 0.5], symbol: null}, "
				+ "{type: 'LineString', coordinates: [[0, 0.5], [2, 0], [2, 2]], symbol: {stroke: {opacity: 0, width: 0, dasharray: '1 2', dashoffset: 3}}}]}",
				acetate.toString());
	}

	// Job 5
	@Test
	public void storageByVisibility() {
		IAcetateManager manager = service(IAcetateManager.class);
		IAcetate one = service(IAcetateParser.class).parseAcetate(json("{}"));
		IAcetate two = service(IAcetateParser.class).parseAcetate(json("{units: 'pixel'}"));
		User alice = new User();
		User bob = new User();
		try {
			// Every visibility gets the same round of calls as alice, then one check as bob.
			for (Visibility visibility : Visibility.values()) {
				UserHolder.setUser(alice);
				IAcetateStorage storage = manager.getAcetateStorage(visibility);
				storage.addAcetate("a", one);
				// setAcetate returns the previous value, null here because b is new; the next call
				// then returns one.
				assertNull(storage.setAcetate("b", one));
				assertSame(one, storage.setAcetate("b", two));
				assertSame(two, storage.getAcetate("b"));
				assertEquals(2, storage.getAcetateCount());
				assertSame(one, storage.removeAcetate("a"));
				// Removing an absent name returns null rather than failing.
				assertNull(storage.removeAcetate("a"));
				assertEquals("[b]", java.util.Arrays.toString(storage.getAcetateNames()));
				UserHolder.setUser(bob);
				// Only PUBLIC storage is shared: bob sees alice's remaining acetate there, and
				// zero in every other visibility.
				assertEquals(visibility == Visibility.PUBLIC ? 1 : 0, manager.getAcetateStorage(visibility).getAcetateCount());
			}
			UserHolder.setUser(alice);
			// With a null visibility the manager still finds alice's b; the lines after show it
			// behaves like SESSION, since removing b from SESSION empties it while PERMENANT keeps
			// its copy.
			assertSame(two, manager.getAcetateStorage(null).getAcetate("b"));
			manager.getAcetateStorage(Visibility.SESSION).removeAcetate("b");
			assertSame(two, manager.getAcetateStorage(Visibility.PERMENANT).getAcetate("b"));
			assertNull(manager.getAcetateStorage(null).getAcetate("b"));
			assertEquals(0, manager.getAcetateStorage(null).getAcetateNames().length);
		} finally {
			// Clears the thread's user so later tests on this thread start with none.
			UserHolder.setUser(null);
		}
	}

	@Test
	public void bothObjectFormsGiveTheSameObject() {
		IObjectParser parser = service(IObjectParser.class);
		// The position may be nested twice; both forms must print the same point.
		assertEquals(parser.parsePoint(json("{coordinates: [1, 2]}")).toString(), parser.parsePoint(json("{position: {position: {x: 1, y: 2}}}")).toString());
		// The points form wins over the coordinates key given alongside it, and the two must print
		// alike, so the repeated leading [0, 0] in the coordinates form does not survive.
		assertEquals(parser.parseLine(json("{coordinates: [[0, 0], [0, 0], [1, 2], [0, 0]]}")).toString(),
				parser.parseLine(json("{points: [{x: 0, y: 0}, {x: 1, y: 2}, {x: 0, y: 0}], coordinates: [[5, 5]]}")).toString());
		assertEquals(parser.parsePolygon(json("{coordinates: [[[0, 0], [9, 0], [0, 9]], [[1, 1], [2, 1], [1, 2]], [[3, 3], [4, 3], [3, 4]]]}")).toString(),
				parser.parsePolygon(json("{points: [{x: 0, y: 0}, {x: 9, y: 0}, {x: 0, y: 9}], holes: ["
						+ "[{x: 1, y: 1}, {x: 2, y: 1}, {x: 1, y: 2}], [{x: 3, y: 3}, {x: 4, y: 3}, {x: 3, y: 4}]]}")).toString());
		// shell is another key for the outer ring when holes are absent.
		assertEquals(parser.parsePolygon(json("{coordinates: [[[0, 0], [9, 0], [0, 9]]]}")).toString(), parser.parsePolygon(json("{shell: [{x: 0, y: 0}, {x: 9, y: 0}, {x: 0, y: 9}]}")).toString());
		assertEquals(parser.parseCircle(json("{coordinates: [1, 2, 3]}")).toString(), parser.parseCircle(json("{x: 1, y: 2, r: 3}")).toString());
		assertEquals(parser.parseRectangle(json("{coordinates: [1, 2, 3, 4]}")).toString(), parser.parseRectangle(json("{bottomleft: {x: 1, y: 2}, 'top-right': {x: 3, y: 4}}")).toString());
		assertEquals(parser.parseText(json("{text: 'a', coordinates: [1, 2]}")).toString(), parser.parseText(json("{text: 'a', x: 1, y: 2}")).toString());
		assertEquals("{type: 'Collection', objects: [{type: 'LineString', coordinates: [[0, 0], [1, 1]], symbol: {stroke: {opacity: 0, width: 0}}}, "
				+ "{type: 'LineString', coordinates: [[2, 2], [3, 3]], symbol: {stroke: {opacity: 0, width: 0}}}]}",
				parser.parseMultiLine(json("{coordinates: [[[0, 0], [1, 1]], [[2, 2], [3, 3]]]}")).toString());
	}

	@Test
	public void missingFieldsGiveTheMessages() {
		IObjectParser parser = service(IObjectParser.class);
		// A radius given as the string '3' counts as missing, and the error surfaces through
		// parseAcetate unchanged.
		fails("Radius is missing from circle", service(IAcetateParser.class)::parseAcetate, "{object: {type: 'circle', x: 1, y: 2, radius: '3'}}");
		fails("X or Y is missing from coordinate", parser::parseCircle, "{x: 1, radius: 3}");
		fails("Points missing from line", parser::parseLine, "{}");
		fails("Points missing from line", parser::parseMultiLine, "{}");
		fails("Linestring position missing X or Y", parser::parseLine, "{points: [{x: 1}]}");
		// A polygon ring point lacking Y reports the line string message.
		fails("Linestring position missing X or Y", parser::parsePolygon, "{coordinates: [[[1]]]}");
		fails("Points missing from polygon", parser::parsePolygon, "{holes: []}");
		fails("Rectangle missing top right", parser::parseRectangle, "{'bottom-left': {x: 1, y: 2}}");
		fails("Rectangle is missing minx, miny, maxx or maxy", parser::parseRectangle, "{minx: 1, miny: 2, maxx: 3}");
		// A non-string text value counts as missing text.
		fails("Text is missing text", parser::parseText, "{text: 5, x: 1, y: 2}");
	}

	@Test
	public void labelsAndTheirTextSymbol() {
		// The label under style becomes the string '5' and reuses the text object's own symbol as
		// labelSymbol; the point's top-level label is ignored and its style fontSize 3 does not
		// appear.
		assertEquals("{units: 'database', objects: [{object: {type: 'Text', text: 't', coordinates: [0, 0], symbol: {font: {family: 'mono', size: 20, style: 'normal', weight: 'bold'}, color: '#ff0000'}}, "
				+ "label: '5', labelSymbol: {font: {family: 'mono', size: 20, style: 'normal', weight: 'bold'}, color: '#ff0000'}}, "
				+ "{type: 'Point', coordinates: [0, 0], symbol: {mark: {style: 'circle', size: 20, rotation: 0, stroke: {opacity: 0, width: 0}, fill: {opacity: 0}}}}]}",
				acetate("{objects: [{type: 'text', text: 't', x: 0, y: 0, symbol: {fontFamily: 'mono', fontSize: 20, fontWeight: 'bold', fontColour: 'red'}, style: {label: 5}},"
						+ "{type: 'point', x: 0, y: 0, label: 'top level is no label', style: {fontSize: 3}}]}"));
	}

	@Test
	public void strokeStylesDashScalingAndNone() {
		ISymbolParser parser = service(ISymbolParser.class);
		String[][] cases = {
				{"shortdash", "'6 6'"}, {"shortdot", "'1.5 6'"}, {"SHORTDASHDOT", "'6 6 1.5 6'"}, {"shortdashdotdot", "'6 6 1.5 6 1.5 6'"},
				{"dot", "'1.5 18'"}, {"dash", "'6 18'"}, {"longDash", "'12 18'"}, {"dashdot", "'6 18 1.5 18'"},
				{"longdashdot", "'12 18 1.5 18'"}, {"longdashdotdot", "'12 18 1.5 18 1.5 18'"}};
		for (String[] c : cases) {
			// Dash patterns scale with width 3: a dot is 1.5, a dash 6, a long dash 12, a short
			// gap 6 and a long gap 18; names match regardless of case.
			assertEquals(c[0], "{color: '#000000',opacity: 1, width: 3, dasharray: " + c[1] + ", linecap: 'round', linejoin: 'round'}",
					parser.parseStroke(json("{strokeColor: 'black', strokeWidth: 3, strokeStyle: '" + c[0] + "'}")).toString());
		}
		// An unknown style adds no dasharray, unknown linecap and linejoin fall back to round, and
		// the string width '4' is ignored, giving width 1.
		assertEquals("{color: '#000000',opacity: 1, width: 1, linecap: 'round', linejoin: 'round'}",
				parser.parseStroke(json("{strokeColor: 'black', strokeStyle: 'wavy', strokeLinecap: 'pointed', strokeLinejoin: 'x', strokeWidth: '4'}")).toString());
		assertEquals("{color: '#000000',opacity: 1, width: 1, linecap: 'butt', linejoin: 'miter'}",
				parser.parseStroke(json("{strokeColor: 'black', strokeStyle: 'solid', 'stroke-linecap': 'butt', strokelinejoin: 'MITER'}")).toString());
		// A 'None' style, a 'none' colour and a stroke with no colour all give the empty stroke.
		for (String none : new String[] {"{strokeColor: 'black', strokeStyle: 'None'}", "{strokeColor: 'none'}", "{strokeWidth: 3}"}) {
			assertEquals(none, "{opacity: 0, width: 0}", parser.parseStroke(json(none)).toString());
		}
		// Colour none gives opacity 0 even though fillOpacity is 1.
		assertEquals("{opacity: 0}", parser.parseFill(json("{fillColor: 'none', fillOpacity: 1}")).toString());
	}

	@Test
	public void coloursByNameAndHex() {
		ISymbolParser parser = service(ISymbolParser.class);
		String[][] cases = {{"'LightGray'", "c0c0c0"}, {"'#A0b1C2'", "a0b1c2"}, {"'#abc', stroke: {colour: 'orange'}", "ffc800"}, {"7, 'stroke-color': 'magenta'", "ff00ff"}};
		for (String[] c : cases) {
			// Each case replaces stroke with fill in the key; the third expects ffc800, which is
			// Color.ORANGE from the nested fill block.
			assertEquals(c[0], "{color: '#" + c[1] + "', opacity: 1}", parser.parseFill(json("{fillColor: " + c[0].replace("stroke", "fill") + "}")).toString());
		}
	}

	@Test
	public void marksAndMarkers() {
		ISymbolParser parser = service(ISymbolParser.class);
		// An external graphic without sizes takes the defaults width 24, height 30 and offsets -8
		// and -28, and markStyle is not printed.
		assertEquals("{graphic: 'a.png', width: 24, height: 30, xoffset: -8, yoffset: -28}", parser.parseMark(json("{externalGraphic: 'a.png', markStyle: 'x'}")).toString());
		// Expected values are the inputs truncated toward zero: 7.9 gives 7, -8.5 gives -8, -0.5
		// gives 0.
		assertEquals("{graphic: 'b.png', width: 7, height: 2, xoffset: -8, yoffset: 0}",
				parser.parseMark(json("{'external-graphic': 'b.png', graphicWidth: 7.9, 'graphic-height': 2, graphicYOffset: -0.5, graphicxoffset: -8.5}")).toString());
		String[][] styles = {{"x", "x"}, {"Triangle", "triangle"}, {"star", "star"}, {"cross", "cross"}, {"SQUARE", "square"}, {"blob", "circle"}};
		for (String[] s : styles) {
			// Size is twice pointRadius, 3 giving 6; an unknown style such as 'blob' falls back to
			// circle.
			assertEquals("{style: '" + s[1] + "', size: 6, rotation: 30, stroke: {opacity: 0, width: 0}, fill: {opacity: 0}}",
					parser.parseMark(json("{markStyle: '" + s[0] + "', pointRadius: 3, markRotation: 30}")).toString());
		}
		// markSize 4 wins over pointRadius 9, and the nested mark's blue fill wins over the outer
		// red.
		assertEquals("{mark: {style: 'circle', size: 4, rotation: 0, stroke: {opacity: 0, width: 0}, fill: {color: '#0000ff', opacity: 1}}}",
				parser.parsePointSymbol(json("{style: {markSize: 4, pointRadius: 9, fillColor: 'red', mark: {fillColor: 'blue'}}}")).toString());
	}

}
