/*
 * Runs one SQL query and emits each result row as a line "key1,key2,...," + KEY_VALUE_DELIM +
 * value, with the value part supplied by subclasses through buildValue. The constructor parses the
 * keys list and checks it against the query's column labels by preparing the statement and reading
 * its metadata without executing it, so a bad key or bad SQL fails when the node is built.
 * innerRun executes the query on a fresh connection, passes one line per row to writeLine and then
 * closes the result set, statement and connection. transformValue gives subclasses Solr's UTC date
 * format and XML escaping.
 */
package com.elnovio.solr.batchload.node;

import com.elnovio.solr.batchload.DataSource;
import com.elnovio.solr.batchload.SolrBatchLoader;
import com.elnovio.solr.batchload.Utils;
import com.elnovio.solr.batchload.pipe.impl.ProducerImpl;
import com.elnovio.solr.util.SolrLogger;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringEscapeUtils;

abstract class Table extends ProducerImpl {

  /**
   * Formats instants the way Solr expects, with a literal T and Z, the US locale and the UTC zone,
   * so output does not depend on the JVM's default locale or zone.
   */
  private static class SolrCanonicalDateFormat extends SimpleDateFormat {
    private static final TimeZone CANONICAL_TZ = TimeZone.getTimeZone( "UTC" );
    private static final Locale   CANONICAL_LOCALE = Locale.US; 
    
    private static final String SOLR_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public SolrCanonicalDateFormat(){
       super(SOLR_DATE_FORMAT, CANONICAL_LOCALE);
       this.setTimeZone(CANONICAL_TZ);
    }
  }
  
  protected final String          name;
  protected final DataSource      dataSource;
  protected final String          query;
  protected final String          delim;
  protected final List<String>    keys    = new LinkedList<>();
  protected final List<String>    columns = new LinkedList<>();
  /**
   * Maps each uppercased, trimmed column label to its 1-based JDBC column index.
   */
  protected final Map<String, Integer> columnPositionsByName = new HashMap<>();

  Table(SolrBatchLoader loader, String name, DataSource dataSource, String query,  String keys, String delim, int mergeGroup) throws Exception{
    super(loader, "Select-Table-" + name + "-" + mergeGroup);

    this.name = name;
    this.dataSource = dataSource;
    this.query = query;
    this.delim = delim;

    // Keys arrive as a comma-separated attribute; spaces around each name are trimmed but case is
    // kept, since rs.getString later uses the name as given.
    for(String key : keys.split(",")){
      key = key.trim();
      this.keys.add(key);
    }

    Connection conn = dataSource.getConnection();

    PreparedStatement preparedStatement = null;
    
    try {
      // The query goes through the same pre-query patching as in innerRun, so the validated
      // columns match the ones that will run.
      preparedStatement = conn.prepareStatement(this.loader.getPreQueries().patchQuery(query));

      ResultSetMetaData rsmd = preparedStatement.getMetaData();
      int columnsNumber = rsmd.getColumnCount();
      for (int i = 1; i <= columnsNumber; i++) {
        String columnName = rsmd.getColumnLabel(i).trim().toUpperCase();
        columns.add(columnName);
        columnPositionsByName.put(columnName,  i);
      }
      for (String key : this.keys) {
        // Columns are stored uppercase, so keys match case-insensitively.
        if (!columns.contains(key.toUpperCase())) {
          throw new Exception(String.format("In the element whose \"name\" attribute has the value \"%s,\" "+
                                            "the value (%s) in the \"keys\" attribute is not a column in the result set of the query.", this.name, key));
        }
      }
    }catch(SQLException e){
      StringBuilder sb = new StringBuilder();
      sb.append("Could not validate entity or mvField because the following SQL Exceptions were encountered:\n");
      sb.append("  Query  : ").append(query).append("\n");
      Utils.getSQLExceptions(e, sb);
      throw new Exception(sb.toString());
    } finally {
      if(preparedStatement != null) {
        try {
          preparedStatement.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }

      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Prefers the column label (an AS alias) and falls back to the column name when the label is
   * null or blank.
   */
  protected String getColumnLabel(ResultSetMetaData rsmd, int i) throws SQLException {
    String label = rsmd.getColumnLabel(i);
    if(label == null || label.trim().equals("")){
      label = rsmd.getColumnName(i);
    }
    return label;
  }

  /**
   * Appends each key column in keys order followed by a comma, then the delimiter; e.g. keys "ID,
   * NAME" on a row (7, x) give "7,x," + delim. A SQL NULL key appends the text null.
   */
  private void buildKeys(ResultSet rs, StringBuilder sb) throws SQLException{
    for(String key : keys){
      sb.append(rs.getString(key));
      sb.append(",");
    }
    sb.append(Utils.KEY_VALUE_DELIM);
  }

  protected abstract void buildValue(ResultSet rs, StringBuilder sb) throws SQLException;

  protected String transformValue(String inValue, int columnType) {
    // SimpleDateFormat holds mutable state, so creating a new instance per call keeps calls from
    // sharing one.
    SolrCanonicalDateFormat dateFormatter = new SolrCanonicalDateFormat();
    String outValue;

    switch(columnType){
      // Date.valueOf expects yyyy-[m]m-[d]d and Timestamp.valueOf expects yyyy-[m]m-[d]d
      // hh:mm:ss[.f...]; other text throws IllegalArgumentException.
      case Types.DATE:
        outValue = dateFormatter.format(Date.valueOf(inValue));
        break;
      case Types.TIMESTAMP:
        outValue = dateFormatter.format(Timestamp.valueOf(inValue));
        break;
      default:
        outValue = inValue;
        break;
    }
    // Every value, dates included, is XML-escaped, so &, <, >, quotes and apostrophes become
    // entities in the written line.
    return StringEscapeUtils.escapeXml(outValue);
  }
  
  @Override
  protected void innerRun() throws Exception {

    SolrLogger.debug("Executing query for table "+ name +":\n  " + query + "\n");
    Connection  conn = null;
    Statement   stmt = null;
    ResultSet   rs   = null;

    try{
      conn = dataSource.getConnection();
      // buildWarningString returns an empty string when the connection has no warnings.
      SolrLogger.warn(buildWarningString(conn.getWarnings()));
      stmt = conn.createStatement();
      // A fetch size of 0 leaves the row batch size to the driver; 100 is set only in that case,
      // so a size already configured in the driver is kept.
      if(stmt.getFetchSize() == 0){
        stmt.setFetchSize(100);
      }
      rs = stmt.executeQuery(loader.getPreQueries().patchQuery(query));
      // One builder with room for 1,000,000 chars is reused for every row; setLength(0) clears it
      // before each line.
      StringBuilder sb = new StringBuilder(1000000);
      while (rs.next()) {
        sb.setLength(0);
        buildKeys(rs, sb);
        buildValue(rs, sb);
        writeLine(sb.toString());
      }
    }finally {
      // Result set, statement and connection close in reverse order of opening, each in its own
      // try, so one failing close does not skip the others.
      try{
        if(rs != null) {
          rs.close();
        }
      } catch (SQLException e) {
        e.printStackTrace();
      }
      try{
        if(stmt != null) {
          stmt.close();
        }
      } catch (SQLException e) {
        e.printStackTrace();
      }
      try{
        if(conn != null) {
          conn.close();
        }
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }

    SolrLogger.debug("Finished executing query for table "+ name +" in "+ loader.getSecsFromStart() +" second(s).");
  }

  private static String buildWarningString(SQLWarning parentWarning){
    StringBuilder sb = new StringBuilder(256);

    if(parentWarning != null) {
      SQLWarning warn = parentWarning;
      // Walks the chain through getNextWarning, adding four lines for each warning.
      while(warn != null) {
          sb.append("SQL Warning:\n");
          sb.append("State  : ").append(warn.getSQLState()).append("\n");
          sb.append("Message: ").append(warn.getMessage()).append("\n");
          sb.append("Error  : ").append(warn.getErrorCode()).append("\n");

          warn = warn.getNextWarning();
      }
    }
    return sb.toString();
  }
}
