package com.norbero.server.acetate.core.internal;

import com.norbero.server.acetate.IAcetate;
import com.norbero.server.acetate.object.IObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The objects of an acetate in the order they were added, and the units of their coordinates.
 */
public class Acetate implements IAcetate, Serializable {

	private static final long serialVersionUID = 2675829113513532610L;
	private final Units units;
	private final List<IObject> objects = new ArrayList<IObject>();

	public Acetate(Units units) {
		this.units = units;
	}

	public void addObject(IObject object) {
		objects.add(object);
	}

	/**
	 * A labelled object is written as {object: ..., label: '...', labelSymbol: ...}.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{units: '").append(units.name().toLowerCase()).append("', objects: [");
		for (int i = 0; i < objects.size(); i++) {
			IObject object = objects.get(i);
			sb.append(i == 0 ? "" : ", ");
			if (object.getLabel() == null) {
				sb.append(object);
			} else {
				sb.append("{object: ").append(object).append(", label: '").append(object.getLabel());
				sb.append("', labelSymbol: ").append(object.getLabelSymbol()).append("}");
			}
		}
		return sb.append("]}").toString();
	}

}
