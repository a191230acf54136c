/*
 * Describes a multi-valued field that has its own query and is tied to a parent entity through
 * entityKey. The constructor checks the setup: a single key, an entityKey found among the entity's
 * columns, and a query column that matches the field name. Each row then adds only that column, as
 * an uppercase tag, and adds nothing when the column is null.
 */
package com.elnovio.solr.batchload.node;

import com.elnovio.solr.batchload.DataSource;
import com.elnovio.solr.batchload.SolrBatchLoader;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class MVField extends Table {

    private String entityKey;

    MVField(SolrBatchLoader loader, String name, DataSource dataSource, String query, String entityKey, String key, Entity entity, int mergeGroup)
        throws Exception
    {
        super(loader, name, dataSource, query, key, ",", mergeGroup);
        this.entityKey = entityKey;

        // The inherited keys and columns are read here, after super() has run.
        if (keys.size() > 1)
            throw new Exception(String.format("In the mvField element whose \"name\" attribute has the value \"%s,\" the " +
                    "\"keys\" attribute may only have a single value", name, key));

        // The lookup uppercases entityKey, so the check depends on entity.columns holding
        // uppercase names.
        if (!entity.columns.contains(this.entityKey.toUpperCase()))
            throw new Exception(String.format("In the mvField element whose \"name\" attribute has the value \"%s,\"" +
                    " the value (%s) of the \"entityKey\" attribute is not a column in the entity's result set",
                    name, entityKey));

        // Without a column named like the field, buildValue would emit nothing for any row.
        if (!columns.contains(this.name.toUpperCase()))
            throw new Exception(String.format("In the element whose \"name\" attribute has the value \"%s,\"" +
                    " the value of the \"name\" attribute must be the same as one of the column names in the query.", name));
    }

    public String getEntityKey() {
        return entityKey;
    }

    @Override
    protected void buildValue(ResultSet rs, StringBuilder sb) throws SQLException {
        ResultSetMetaData rsmd = rs.getMetaData();
        int columnCount = rsmd.getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
            String columnName = getColumnLabel(rsmd, i); // column label OR name if label empty
            // Only the column whose label equals the field name, ignoring case, is written; every
            // other column in the row is skipped.
            if (columnName.equalsIgnoreCase(name)) {
                String value = rs.getString(i);
                if (value != null) {
                    sb.append("<" + columnName.toUpperCase() + ">");
                    sb.append(transformValue(value, rsmd.getColumnType(i)));
                    sb.append("</" + columnName.toUpperCase() + ">");
                }
            }
        }
    }
}
