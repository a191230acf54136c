/*
 * Labels each Oracle session with the application name, a fixed action and the calling thread
 * name, then enables full statistics collection for that session.
 */
package com.elnovio.solr.db;

import com.elnovio.solr.batchload.SolrBatchLoader;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Statement;

public class OracleContextManager extends AbstractContextManagerBase {
    public OracleContextManager(final SolrBatchLoader solrBatchLoader) {
        super(solrBatchLoader);
    }

    public void setContextInfo(final Connection conn, final String threadName) throws Exception {
        // SET_MODULE takes module then action, so the app name becomes the module and the fixed
        // text the action.
        CallableStatement cs = conn.prepareCall("{CALL DBMS_APPLICATION_INFO.SET_MODULE(?, ?)}");

        cs.setString(1, getAppName());
        cs.setString(2, "SolrBatchLoader");
        cs.execute();
        cs.close();

        cs = conn.prepareCall("{call DBMS_SESSION.SET_IDENTIFIER(?)}");

        cs.setString(1, threadName);
        cs.execute();
        cs.close();

        Statement stmt = conn.createStatement();
        // Level ALL gathers timed and plan execution statistics for every later statement in this
        // session.
        stmt.executeUpdate("ALTER SESSION SET STATISTICS_LEVEL = ALL");
        stmt.close();
    }
}
