/*
 * Immutable, serializable value holding an attribute's id, display label, integer type and type
 * name. All four are set once through the package-private constructor and read through the
 * IAttribute getters.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.IAttribute;

import java.io.Serializable;

class Attribute implements IAttribute, Serializable
{
	private static final long serialVersionUID = 6683443324625273822L;
	
	private final String id;
	private final String label;
	private final int type;
	private final String typeName;

	Attribute(String id,String label,int type,String typeName)
	{
		this.id=id;
		this.label=label;
		this.type=type;
		this.typeName=typeName;
	}
	
	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public String getLabel()
	{
		return label;
	}

	@Override
	public int getType()
	{
		return type;
	}

	@Override
	public String getTypeName()
	{
		return typeName;
	}

}
