/*
 * Holds the value constraints parsed for one column: a from/to range, a list of permitted values
 * and a pattern. The parser leaves each one null when the XML omits it.
 */
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class AllowedValues
{
	private Object fromVal;
	private Object toVal;
	private List valueList;
	private String pattern;

	public Object getFromVal()
	{
		return fromVal;
	}

	public void setFromVal(Object fromVal)
	{
		this.fromVal = fromVal;
	}

	public Object getToVal()
	{
		return toVal;
	}

	public void setToVal(Object toVal)
	{
		this.toVal = toVal;
	}

	public List getValueList()
	{
		return valueList;
	}

	public void setValueList(List valueList)
	{
		this.valueList = valueList;
	}

	public String getPattern()
	{
		return pattern;
	}

	public void setPattern(String pattern)
	{
		this.pattern = pattern;
	}
}
