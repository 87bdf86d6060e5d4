/*
 * Describes how a line is drawn: colour, opacity, width, an optional dash pattern with offset, and
 * optional cap and join styles. Instances come from the nested Builder, which takes the three
 * required values and chains the optional ones, or are changed afterwards through setters.
 * Equality and hash code cover every field; dash arrays are compared by content and doubles by
 * their bit patterns. toString writes a brace-wrapped key/value text in which numbers and the
 * colour are written by the inherited format helpers, and unset optional parts are left out.
 */
package com.norbero.server.acetate.core.internal.style;

import com.norbero.server.acetate.style.IStroke;

import java.awt.Color;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A stroke defined by a colour and width.
 */
public class Stroke extends FormattingObject implements IStroke, Serializable {
	
	private static final long serialVersionUID = 7116934802528909533L;

	//
	// The stroke colour
	//
	private Color color;
	
	//
	// The stroke opacity
	//
	private double opacity;
	
	//
	// The stroke width, in pixels
	//
	private double width;
	
	//
	// The dash array, or null if unset
	//
	private double[] dashArray;

	//
	// The dash offset
	//
	private double dashOffset;
	
	//
	// The style of line cap to use between strokes
	//
	private IStroke.LineCap lineCap;
	
	//
	// The style of line join to use between strokes
	//
	private IStroke.LineJoin lineJoin;
	
	/**
	 * Constructs a stroke.
	 * 
	 * @param   color    The stroke colour
	 * @param   opacity  The opacity of the colour (0 - 1)
	 * @param   width    The width of the stroke (in pixels)
	 */
	public static class Builder {
		
		
		/**
		 * Optional settings start as no dash pattern, zero offset, and no cap or join; a built
		 * Stroke keeps these nulls unless the chained setters replace them.
		 */
		private Color color;
		private double opacity;
		private double width;
		private double[] dashArray   = null;
		private double dashOffset    = 0;
		private LineCap lineCap      = null;
		private LineJoin lineJoin    = null;
		
		/**
		 * Colour, opacity and width are always needed, so they go in the constructor. Each
		 * optional setter below returns this, so calls can chain before build.
		 */
		public Builder(Color color, double opacity, double width) {
			this.color   = color;
			this.opacity = opacity;
			this.width   = width;
		}
		
		public Builder dashArray(double[] dashArray) {
			this.dashArray = dashArray;
			return this;
		}
		
		public Builder dashOffset(double dashOffset) {
			this.dashOffset = dashOffset;
			return this;
		}
		
		public Builder lineCap(LineCap lineCap) {
			this.lineCap = lineCap;
			return this;
		}
		
		public Builder lineJoin(LineJoin lineJoin) {
			this.lineJoin = lineJoin;
			return this;
		}
		
		public Stroke build() {
			// Each call creates a new Stroke from the builder's current values, so one builder can
			// produce several strokes.
			return new Stroke(this);
		}		
	}
	
	public Stroke(Builder builder) {
		this.color      = builder.color;
		this.width      = builder.width;
		this.opacity    = builder.opacity;
		// The dash array is kept by reference, not copied, so later changes to the caller's array
		// show through this stroke's equals, hashCode and toString.
		this.dashArray  = builder.dashArray;
		this.dashOffset = builder.dashOffset;
		this.lineCap    = builder.lineCap;
		this.lineJoin   = builder.lineJoin;
	}
	
	/**
	 * Gets the stroke colour
	 * 
	 * @return The colour
	 */
	@Override
	public Color getColor() {
		return this.color;
	}

	/**
	 * Sets the colour for this stroke
	 * @param color the color to set
	 */
	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Gets the stroke opacity (0 - 1)
	 * 
	 * @return The opacity
	 */
	@Override
	public double getOpacity() {
		return this.opacity;
	}

	/**
	 * Set the stroke opacity (0-1)
	 * 
	 * @param opacity the opacity to set
	 */
	public void setOpacity(double opacity) {
		this.opacity = opacity;
	}

	/**
	 * Gets the stroke width
	 * 
	 * @return The width in pixels
	 */
	@Override
	public double getWidth() {
		return this.width;
	}

	/**
	 * Set the width of the stroke in pixels
	 * 
	 * @param width the width to set
	 */
	public void setWidth(double width) {
		this.width = width;
	}

	/**
	 * Gets the dashed array (a list of lengths between dashes)
	 * @return A copy of the dashed array, or an empty array if the stroke is continuous
	 */
	public double[] getDashArray() {
		// Never returns null: a stored array is copied element by element, so the caller may
		// change the result freely. A null pattern and an empty one both come back as a
		// zero-length array.
		double[] ret = null;
		if (this.dashArray != null) {
			ret = new double[this.dashArray.length];
			System.arraycopy(this.dashArray, 0, ret, 0, this.dashArray.length);
		}
		else {
			ret = new double[0];
		}
		return ret;
	}

	/**
	 * Sets the array defining a dash pattern
	 * @param dashArray the dashes to set
	 */
	public void setDashArray(double[] dashArray) {
		// Stored by reference, like the builder's dash array; null means a continuous line.
		this.dashArray = dashArray;
	}

	/**
	 * Gets the dash offset
	 * 
	 * @return Returns the dashOffset.
	 */
	public double getDashOffset() {
		return dashOffset;
	}

	/**
	 * Sets the dash offset
	 * 
	 * @param dashOffset The dashOffset to set.
	 */
	public void setDashOffset(double dashOffset) {
		this.dashOffset = dashOffset;
	}


	/**
	 * Gets the stroke cap style
	 * 
	 * @return Returns the lineCap.
	 */
	public LineCap getLineCap() {
		return lineCap;
	}


	/**
	 * Sets the stroke cap style
	 * @param lineCap The lineCap to set.
	 */
	public void setLineCap(LineCap lineCap) {
		this.lineCap = lineCap;
	}


	/**
	 * Gets the stroke join style
	 * 
	 * @return Returns the lineJoin.
	 */
	public LineJoin getLineJoin() {
		return lineJoin;
	}


	/**
	 * Sets the stroke join style
	 * @param lineJoin The lineJoin to set.
	 */
	public void setLineJoin(LineJoin lineJoin) {
		this.lineJoin = lineJoin;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((color == null) ? 0 : color.hashCode());
		// Arrays.hashCode gives 0 for a null array and combines elements by content, matching the
		// Arrays.equals test below.
		result = prime * result + Arrays.hashCode(dashArray);
		long temp;
		temp = Double.doubleToLongBits(dashOffset);
		// Folds the 64-bit pattern of the double into an int by XORing its high and low halves, as
		// Double.hashCode does.
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((lineCap == null) ? 0 : lineCap.hashCode());
		result = prime * result
				+ ((lineJoin == null) ? 0 : lineJoin.hashCode());
		temp = Double.doubleToLongBits(opacity);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(width);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Stroke other = (Stroke) obj;
		if (color == null) {
			if (other.color != null)
				return false;
		} else if (!color.equals(other.color))
			return false;
		if (!Arrays.equals(dashArray, other.dashArray))
			return false;
		// Comparing bit patterns makes NaN equal NaN but 0.0 differ from -0.0, which keeps equals
		// consistent with hashCode.
		if (Double.doubleToLongBits(dashOffset) != Double
				.doubleToLongBits(other.dashOffset))
			return false;
		if (lineCap == null) {
			if (other.lineCap != null)
				return false;
		} else if (!lineCap.equals(other.lineCap))
			return false;
		if (lineJoin == null) {
			if (other.lineJoin != null)
				return false;
		} else if (!lineJoin.equals(other.lineJoin))
			return false;
		if (Double.doubleToLongBits(opacity) != Double
				.doubleToLongBits(other.opacity))
			return false;
		if (Double.doubleToLongBits(width) != Double
				.doubleToLongBits(other.width))
			return false;
		return true;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// This local name hides the field; a cap outside the three known values, or null, leaves
		// it null so the linecap entry is skipped.
		String lineCap = null;
		if (this.lineCap == LineCap.BUTT) {
			lineCap = "butt";
		}
		else if (this.lineCap == LineCap.ROUND) {
			lineCap = "round";
		}
		else if (this.lineCap == LineCap.SQUARE) {
			lineCap = "square";
		}
		
		String lineJoin = null;
		if (this.lineJoin == LineJoin.BEVEL) {
			lineJoin = "bevel";
		}
		else if (this.lineJoin == LineJoin.MITER) {
			lineJoin = "miter";
		}
		else if (this.lineJoin == LineJoin.ROUND) {
			lineJoin = "round";
		}

		StringBuilder sb = new StringBuilder("{");
			
		boolean needComma = false;
		// When a colour is set it is written as color: '#' followed by the format output, then a
		// comma follows; with no colour the text starts "{opacity: ".
		if (this.color != null) {
			sb.append("color: '#");
			format(sb, this.color);
			sb.append("'");
			needComma = true;
		}
		
		if (needComma) {
			sb.append(",");
		}
		sb.append("opacity: ");
		format(sb, this.opacity);
		needComma = true;

		// Opacity and width are always written, even when zero.
		sb.append(", width: ");
		format(sb, this.width);
		
		if ((this.dashArray != null) && (this.dashArray.length > 0)) {
			sb.append(", dasharray: '");
			boolean first = true;
			// Values are joined by single spaces with no leading space, so a two-element pattern
			// yields dasharray: 'a b' for the two formatted values.
			for (double dash : this.dashArray) {
				if (first) {
					first = !first;
				} else {
					sb.append(' ');
				}
				format(sb, dash);
			}
			sb.append("'");
		}
		// A zero offset is left out; -0.0 also compares equal to 0 and is left out as well.
		if (this.dashOffset != 0) {
			sb.append(", dashoffset: ");
			format(sb, this.dashOffset);
		}
		
		// These test the local strings from above, not the enum fields.
		if (lineCap != null) {
			sb.append(", linecap: '").append(lineCap).append("'");
		}
		
		if (lineJoin != null) {
			sb.append(", linejoin: '").append(lineJoin).append("'");
		}
		
		sb.append("}");
		
		return sb.toString();
	}
}
