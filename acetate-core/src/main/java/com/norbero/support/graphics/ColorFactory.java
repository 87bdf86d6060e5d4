package com.norbero.support.graphics;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns a style value into a colour: a Color, a colour name or "#rrggbb".
 */
public class ColorFactory {

	private static final Map<String, Color> NAMES = new HashMap<String, Color>();
	static {
		NAMES.put("black", Color.BLACK);
		NAMES.put("blue", Color.BLUE);
		NAMES.put("cyan", Color.CYAN);
		NAMES.put("darkgray", Color.DARK_GRAY);
		NAMES.put("gray", Color.GRAY);
		NAMES.put("green", Color.GREEN);
		NAMES.put("lightgray", Color.LIGHT_GRAY);
		NAMES.put("magenta", Color.MAGENTA);
		NAMES.put("orange", Color.ORANGE);
		NAMES.put("pink", Color.PINK);
		NAMES.put("red", Color.RED);
		NAMES.put("white", Color.WHITE);
		NAMES.put("yellow", Color.YELLOW);
	}

	/**
	 * Gives null for null, "none" and anything that is no colour.
	 */
	public static Color getColor(Object value) {
		if (value instanceof Color) {
			return (Color) value;
		}
		if (!(value instanceof String)) {
			return null;
		}
		String text = ((String) value).trim().toLowerCase();
		if (text.matches("#[0-9a-f]{6}")) {
			return new Color(Integer.parseInt(text.substring(1), 16));
		}
		return NAMES.get(text);
	}

}
