/*
 * Base for sorters that run an external sort program through CommandRunnerBase. The two builders
 * prepend the same sort command and differ only in where its output goes: stdout, passed on by the
 * writer thread, or a file, passed on after exit. The command is built from loader settings and
 * the zero-based field index.
 */
package com.elnovio.solr.batchload.node.sorter;

import com.elnovio.solr.batchload.SolrBatchLoader;
import com.elnovio.solr.batchload.Utils;
import com.elnovio.solr.batchload.node.cmdrun.CommandRunnerBase;
import com.elnovio.solr.batchload.pipe.itf.Producer;
import com.elnovio.solr.util.SolrLogger;

import java.io.IOException;

public abstract class SorterBase extends CommandRunnerBase {
  protected class StdoutBasedSortCommandBuilder extends CommandRunnerBase.CommandBuilderBase {
    @Override
    public void executePreActions() {
      // The command must be in scriptContents before the base class writes the script file.
      scriptContents.append(buildBasicSortCommand());
      super.executePreActions();
    }}
  protected class FileBasedSortCommandBuilder extends CommandRunnerBase.CommandWithFileOutputBuilder {
    @Override
    public void executePreActions() {
      scriptContents.append(buildBasicSortCommand());
      super.executePreActions();
    }}
  protected final int sortFieldIndex;

  /**
   * LC_COLLATE=C gives byte-order comparison independent of locale. Paths are quoted, as they may
   * hold spaces. Fields are comma separated; sortFieldIndex is zero-based, e.g. index 2 yields
   * "+2 -3" in traditional style or "-k3,3" in posix style.
   */
  private String buildBasicSortCommand() {
    StringBuilder sb = new StringBuilder();
    sb.append("  " + Utils.buildShellVarDecl("LC_COLLATE", "C") + "\n");
    sb.append("  \"" + loader.getAbsolutePathToSortExe() + "\"");
    // Numeric ordering is added only for the numeric sort type.
    if (loader.getSortType() == Utils.SortType.numeric) {
      sb.append(" -n");
    }
    // Only EntitySorter gets a memory size and temp directory; the memory option is left out on
    // AIX.
    if (this instanceof EntitySorter) {
      if (!Utils.isAIX()) {
        sb.append(" -S " + loader.getEntitySortMemSize());
      } else {
        SolrLogger.trace("entitySortMemSize is ignored on " + System.getProperty("os.name"));
      }
      sb.append(" -T \"" + loader.getAbsolutePathToSortTmpDir() + "\"");
    }
    // Comma as field separator, matching the key positions below.
    sb.append(" -t,");
    switch (loader.getSortFieldArgStyle()) {
      case traditional:
        sb.append(" +" + sortFieldIndex);
        sb.append(" -" + (sortFieldIndex + 1));
        break;
      case posix:
        sb.append(" -k");
        sb.append((sortFieldIndex+1) + "," + (sortFieldIndex+1));
        break;
      default:
        // Any style other than the two handled fails the node.
        throw new RuntimeException("Unexpected sortFieldArgStyle");
    }
    return sb.toString();
  }

  public SorterBase(SolrBatchLoader loader, String name, int sortFieldIndex, Producer source) throws IOException {
    // The thread name carries the index, e.g. name "items" and index 2 give "Sort-items-2".
    super(loader, "Sort-" + name + "-" + sortFieldIndex, name, source);
    this.sortFieldIndex = sortFieldIndex;
  }



}
