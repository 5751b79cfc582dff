/*
 * One condition on a column: a comparator code and a value, evaluated in memory against a Row by
 * matches and printed by toString.
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.Arrays;
import java.util.regex.Pattern;

public class Criteria
{
	public static final int EQUAL = 0;
	public static final int NOT_EQUAL = 1;
	public static final int LIKE = 2;
	/**
	 * IN expects the value to be an Object[], since matches casts it to that.
	 */
	public static final int IN = 8;

	private Column column;
	private Object value;
	private int comparator;

	public Criteria(Column column, Object value, int comparator)
	{
		this.column = column;
		this.value = value;
		this.comparator = comparator;
	}

	public Column getColumn()
	{
		return column;
	}

	public Object getValue()
	{
		return value;
	}

	public int getComparator()
	{
		return comparator;
	}

	/** Evaluates the condition in memory; values are compared by String.valueOf. */
	public boolean matches(Row row)
	{
		// The row is read by column name only, so the alias plays no part. A null becomes the
		// string null, which makes a null row value equal a null criteria value.
		String rowValue = String.valueOf(row.get(column.getColumnName()));
		switch (comparator)
		{
		case IN:
			for (Object candidate : (Object[]) value)
			{
				if (rowValue.equals(String.valueOf(candidate)))
				{
					return true;
				}
			}
			return false;
		case NOT_EQUAL:
			return !rowValue.equals(String.valueOf(value));
		case LIKE:
			// The value is quoted literally and each * becomes .*, matched against the whole
			// string. For example, ab* turns into \Qab\E.*\Q\E, which matches abc but not xab.
			return Pattern.matches(("\\Q" + value + "\\E").replace("*", "\\E.*\\Q"), rowValue);
		// Any code not handled above, EQUAL included, compares for equality.
		default:
			return rowValue.equals(String.valueOf(value));
		}
	}

	public String toString()
	{
		// The comparator is printed as its number.
		return column + " " + comparator + " " + (value instanceof Object[] ? Arrays.asList((Object[]) value) : value);
	}
}
