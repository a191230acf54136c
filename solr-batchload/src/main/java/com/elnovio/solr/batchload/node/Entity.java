/*
 * Opens an element named after the entity for each row, then appends one uppercase-tagged child
 * per non-null column, with each value passed through transformValue.
 */
package com.elnovio.solr.batchload.node;

import com.elnovio.solr.batchload.DataSource;
import com.elnovio.solr.batchload.SolrBatchLoader;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class  Entity extends Table {
    public Entity(SolrBatchLoader loader, String name, DataSource dataSource, String query, String key, int mergeGroup)
            throws Exception
    {
        super(loader, name, dataSource, query, key, ",", mergeGroup);
    }

    @Override
    protected void buildValue(ResultSet rs, StringBuilder sb) throws SQLException {
        sb.append("<" + name.toUpperCase() + ">");
        ResultSetMetaData rsmd = rs.getMetaData();
        int columnCount = rsmd.getColumnCount();
        // JDBC columns are 1-based, so the loop runs from 1 to columnCount inclusive.
        for (int i = 1; i <= columnCount; i++) {
            String value = rs.getString(i);
            // A null column produces no tag at all rather than an empty one.
            if (value != null) {
                String tagName = getColumnLabel(rsmd, i);
                sb.append("<" + tagName.toUpperCase() + ">");
                // The column's java.sql.Types code goes to transformValue along with the text.
                sb.append(transformValue(value, rsmd.getColumnType(i)));
                sb.append("</" + tagName.toUpperCase() + ">");
            }
        }
    }
}
