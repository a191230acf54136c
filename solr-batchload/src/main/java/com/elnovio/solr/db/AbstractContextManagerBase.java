/*
 * Keeps the SolrBatchLoader for subclasses that tag JDBC connections, and turns the loader's GWApp
 * value into the application name they use; setContextInfo is left to each subclass.
 */
package com.elnovio.solr.db;

import com.elnovio.solr.batchload.SolrBatchLoader;
import com.elnovio.solr.batchload.Utils;
import com.elnovio.solr.util.SolrLogger;

import java.sql.Connection;

public abstract class AbstractContextManagerBase implements ContextManager {

    protected final SolrBatchLoader loader;
	
	protected AbstractContextManagerBase(SolrBatchLoader loader) {
		this.loader = loader;
	}

    public abstract void setContextInfo(Connection conn, String threadName) throws Exception;

    protected String getAppName() throws Exception {
		Utils.GWApp gwApp = loader.getGWApp();
		String appName; 
		switch (gwApp) { 
			case px: appName = "ExampleCenter"; break;
			case cc: appName = "ClaimCenter"; break;
			case pc: appName = "PolicyCenter"; break;
			case bc: appName = "BillingCenter"; break;
			case ab: appName = "ContactManager"; break;
			default:
				String msg = "Unsupported GW App ";
				SolrLogger.error(msg);
				// The logged message leaves out the value, and only the thrown exception names it;
				// a null GWApp fails earlier, with NullPointerException at the switch.
				throw new Exception(msg + gwApp);
		}
		return appName;
	}
}
