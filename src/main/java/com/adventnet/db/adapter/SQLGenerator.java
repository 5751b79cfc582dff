/*
 * Turns metadata and query objects into MariaDB SQL text, wrapping table and column names taken
 * from metadata in backticks. Statements that take values write ? placeholders. Where the caller
 * passes a params list, the values are appended to it in placeholder order, so the caller can bind
 * entry i to placeholder i+1. Private helpers build the shared pieces: column definitions, foreign
 * key clauses, column lists, "col = ?" lists, and joins found through the loaded table metadata.
 */
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** All SQL text, in the MariaDB (MySQL) dialect. */
public class SQLGenerator
{
	public String getSQLForAlterTable(AlterTableQuery atq)
	{
		// Built for every operation, but only the unique-key, foreign-key-drop and index cases
		// read it.
		String sql = "ALTER TABLE `" + atq.getTableName() + "` ";
		String name = "`" + atq.getConstraintName() + "`";
		// Codes 5 and 11 share DROP INDEX, the MariaDB statement that removes a unique key as well
		// as a plain index.
		switch (atq.getOperationType())
		{
		case 1:
			return sql + "ADD " + getColumnSQL(atq.getColumnName(), atq.getDataType(), atq.getMaxLength(), atq.isNullable(), atq.getDefaultValue());
		case 2:
			return sql + "MODIFY " + getColumnSQL(atq.getColumnName(), atq.getDataType(), atq.getMaxLength(), atq.isNullable(), atq.getDefaultValue());
		case 3:
			return sql + "DROP COLUMN `" + atq.getColumnName() + "`";
		case 4:
			return sql + "ADD CONSTRAINT " + name + " UNIQUE (" + getColumnsSQL(atq.getUniqueCols()) + ")";
		case 6:
			// ADD is followed by a full CONSTRAINT ... FOREIGN KEY clause, the same clause that
			// CREATE TABLE writes.
			return sql + "ADD " + getForeignKeySQL(atq.getConstraintName(), atq.getFKLocalColumns(), atq.getFKMasterTableName(), atq.getFKReferenceColumns(), atq.getFKConstraint());
		case 7:
			return sql + "DROP FOREIGN KEY " + name;
		case 8:
			return sql + "DROP PRIMARY KEY";
		case 9:
			return sql + "ADD PRIMARY KEY (" + getColumnsSQL(atq.getPKColumns()) + ")";
		case 10:
			return sql + "ADD INDEX " + name + " (" + getColumnsSQL(atq.getIndexColumns()) + ")";
		case 5:
		case 11:
			return sql + "DROP INDEX " + name;
		default:
			// An unknown code fails here, before any SQL reaches the database.
			throw new IllegalArgumentException("Unknown operation type [" + atq.getOperationType() + "] in " + atq);
		}
	}

	public String getSQLForCreateTable(TableDefinition td)
	{
		// The parts are written in this order, each separated by a comma inside the parentheses:
		// columns, primary key, unique keys, indexes, foreign keys.
		List parts = new ArrayList();
		for (Iterator it = td.getColumnList().iterator(); it.hasNext();)
		{
			ColumnDefinition cd = (ColumnDefinition) it.next();
			// A flagged column gets an unnamed column-level UNIQUE, separate from the named unique
			// keys added below.
			parts.add(getColumnSQL(cd.getColumnName(), cd.getDataType(), cd.getMaxLength(), cd.isNullable(), cd.getDefaultValue()) + (cd.isUnique() ? " UNIQUE" : ""));
		}
		// The table must have a primary key set; with none, getPrimaryKey returns null and this
		// line throws NullPointerException.
		parts.add("PRIMARY KEY (" + getColumnsSQL(td.getPrimaryKey().getColumnList()) + ")");
		for (Iterator it = td.getUniqueKeys().iterator(); it.hasNext();)
		{
			UniqueKeyDefinition uk = (UniqueKeyDefinition) it.next();
			parts.add("CONSTRAINT `" + uk.getName() + "` UNIQUE (" + getColumnsSQL(uk.getColumns()) + ")");
		}
		for (Iterator it = td.getIndexes().iterator(); it.hasNext();)
		{
			IndexDefinition idx = (IndexDefinition) it.next();
			parts.add("INDEX `" + idx.getName() + "` (" + getColumnsSQL(idx.getColumns()) + ")");
		}
		for (Iterator it = td.getForeignKeyList().iterator(); it.hasNext();)
		{
			ForeignKeyDefinition fk = (ForeignKeyDefinition) it.next();
			parts.add(getForeignKeySQL(fk.getName(), fk.getFkColumns(), fk.getMasterTableName(), fk.getFkRefColumns(), fk.getConstraints()));
		}
		// Example: table T with one CHAR column A of max length 20, not nullable, primary key A,
		// gives CREATE TABLE `T` (`A` VARCHAR(20) NOT NULL, PRIMARY KEY (`A`)).
		return "CREATE TABLE `" + td.getTableName() + "` (" + String.join(", ", parts) + ")";
	}

	/** A SELECT; a criteria on another table joins it along the foreign key between the two. */
	public String getSQLForSelect(SelectQuery query, List params)
	{
		String tableName = query.getTable().getTableName();
		Criteria criteria = query.getCriteria();
		// A join is needed only when the criteria column names a table alias other than the
		// selected table.
		String other = criteria == null ? null : criteria.getColumn().getTableAlias();
		boolean join = other != null && !other.equals(tableName);
		List columns = new ArrayList();
		for (Iterator it = query.getSelectColumns().iterator(); it.hasNext();)
		{
			String column = it.next().toString();
			// A bare * is narrowed to `table`.*, so the joined table's columns do not appear in
			// the result.
			columns.add(column.equals("*") ? "`" + tableName + "`.*" : column);
		}
		// DISTINCT is added because a join can match one selected row to several rows of the other
		// table, which would repeat it once per match.
		String sql = "SELECT " + (join ? "DISTINCT " : "") + String.join(", ", columns) + " FROM `" + tableName + "`";
		if (join)
		{
			sql += getJoinSQL(tableName, other);
		}
		if (criteria != null)
		{
			sql += " WHERE " + getSQLForCriteria(criteria, params);
		}
		if (!query.getSortColumns().isEmpty())
		{
			// Sort columns are written through toString, without added backticks.
			sql += " ORDER BY " + String.join(", ", (List<String>) toStrings(query.getSortColumns()));
		}
		return sql;
	}

	public String getSQLForInsert(String tableName, List columns)
	{
		// Example: table T with columns [A, B] gives INSERT INTO `T` (`A`,`B`) VALUES (?,?);
		// values bind in column order.
		return "INSERT INTO `" + tableName + "` (" + getColumnsSQL(columns) + ") VALUES (" + String.join(",", Collections.nCopies(columns.size(), "?")) + ")";
	}

	/** An UPDATE of the given columns of one row, found by its primary key. */
	public String getSQLForUpdate(String tableName, List columns, List pkColumns)
	{
		// The caller binds the SET columns' values first and then the key values, matching the
		// placeholder order; for example, [B] and [A] give UPDATE `T` SET `B` = ? WHERE `A` = ?.
		return "UPDATE `" + tableName + "` SET " + getAssignmentsSQL(columns, ", ") + " WHERE " + getAssignmentsSQL(pkColumns, " AND ");
	}

	/** A DELETE of one row, found by its primary key. */
	public String getSQLForDelete(String tableName, List pkColumns)
	{
		return "DELETE FROM `" + tableName + "` WHERE " + getAssignmentsSQL(pkColumns, " AND ");
	}

	public String getSQLForUpdate(UpdateQuery query, List params)
	{
		Map updateColumns = query.getUpdateColumns();
		// Update values are added before getSQLForCriteria adds its own, matching SET-then-WHERE
		// placeholder order; keySet and values of one map iterate in the same order, so each value
		// lines up with its column.
		params.addAll(updateColumns.values());
		String sql = "UPDATE `" + query.getTableName() + "` SET " + getAssignmentsSQL(new ArrayList(updateColumns.keySet()), ", ");
		return query.getCriteria() == null ? sql : sql + " WHERE " + getSQLForCriteria(query.getCriteria(), params);
	}

	public String getSQLForDelete(Criteria criteria, List params)
	{
		// The table is taken from the criteria column's alias, so the criteria must name its
		// table.
		return "DELETE FROM `" + criteria.getColumn().getTableAlias() + "` WHERE " + getSQLForCriteria(criteria, params);
	}

	private String getSQLForCriteria(Criteria criteria, List params)
	{
		String column = criteria.getColumn().toString();
		Object value = criteria.getValue();
		switch (criteria.getComparator())
		{
		case Criteria.IN:
			// IN expects an Object[]; three values give col IN (?,?,?) and add three params.
			params.addAll(Arrays.asList((Object[]) value));
			return column + " IN (" + String.join(",", Collections.nCopies(((Object[]) value).length, "?")) + ")";
		case Criteria.LIKE:
			// An asterisk is the wildcard here and becomes SQL's %, so "ab*" binds as "ab%".
			params.add(String.valueOf(value).replace('*', '%'));
			return column + " LIKE ?";
		case Criteria.NOT_EQUAL:
			params.add(value);
			return column + " <> ?";
		// Every comparator other than IN, LIKE and NOT_EQUAL is written as equality.
		default:
			params.add(value);
			return column + " = ?";
		}
	}

	private String getJoinSQL(String tableName, String other)
	{
		// Candidate keys come from both tables' loaded definitions, so both tables must be loaded
		// through MetaDataUtil.
		List fks = new ArrayList(MetaDataUtil.getTableDefinitionByName(tableName).getForeignKeyList());
		fks.addAll(MetaDataUtil.getTableDefinitionByName(other).getForeignKeyList());
		for (Iterator it = fks.iterator(); it.hasNext();)
		{
			ForeignKeyDefinition fk = (ForeignKeyDefinition) it.next();
			// A key on the selected table must have the other table as its master, and a key on
			// the other table must have the selected table as its master; the first key that
			// matches decides the join.
			if (fk.getMasterTableName().equals(fk.getSlaveTableName().equals(tableName) ? other : tableName))
			{
				List conditions = new ArrayList();
				for (int i = 0; i < fk.getFkColumns().size(); i++)
				{
					// Local column i is paired with reference column i, each qualified by its own
					// table.
					conditions.add("`" + fk.getSlaveTableName() + "`.`" + fk.getFkColumns().get(i) + "` = `"
							+ fk.getMasterTableName() + "`.`" + fk.getFkRefColumns().get(i) + "`");
				}
				return " INNER JOIN `" + other + "` ON " + String.join(" AND ", conditions);
			}
		}
		throw new IllegalArgumentException("No foreign key joins the tables [" + tableName + "] and [" + other + "]");
	}

	private String getColumnSQL(String name, String dataType, int maxLength, boolean nullable, Object defaultValue)
	{
		boolean isChar = dataType.equals("CHAR");
		// CHAR becomes VARCHAR of the max length, or 50 when the length is 0 or less; INTEGER
		// becomes INT; any other type passes through unchanged.
		String sql = "`" + name + "` " + (isChar ? "VARCHAR(" + (maxLength > 0 ? maxLength : 50) + ")" : dataType.equals("INTEGER") ? "INT" : dataType);
		sql += nullable ? "" : " NOT NULL";
		if (defaultValue != null)
		{
			// Only CHAR defaults are quoted, with inner single quotes doubled, so O'Hara becomes
			// 'O''Hara'; other defaults are written as they are.
			sql += " DEFAULT " + (isChar ? "'" + defaultValue.toString().replace("'", "''") + "'" : defaultValue);
		}
		return sql;
	}

	private String getForeignKeySQL(String name, List localColumns, String masterTable, List referenceColumns, int constraint)
	{
		// Constraint 1 adds ON DELETE CASCADE, 2 adds ON DELETE SET NULL, and any other value adds
		// nothing.
		return "CONSTRAINT `" + name + "` FOREIGN KEY (" + getColumnsSQL(localColumns) + ") REFERENCES `" + masterTable + "` ("
				+ getColumnsSQL(referenceColumns) + ")" + (constraint == 1 ? " ON DELETE CASCADE" : constraint == 2 ? " ON DELETE SET NULL" : "");
	}

	private String getColumnsSQL(List columns)
	{
		// A null list yields an empty string; [A, B] yields `A`,`B`.
		return columns == null ? "" : "`" + String.join("`,`", (List<String>) columns) + "`";
	}

	private String getAssignmentsSQL(List columns, String separator)
	{
		// Example: [A, B] with ", " yields `A` = ?, `B` = ?; with " AND " it yields `A` = ? AND
		// `B` = ?.
		return "`" + String.join("` = ?" + separator + "`", (List<String>) columns) + "` = ?";
	}

	private List toStrings(List objects)
	{
		List strings = new ArrayList();
		for (Iterator it = objects.iterator(); it.hasNext();)
		{
			strings.add(it.next().toString());
		}
		return strings;
	}
}
