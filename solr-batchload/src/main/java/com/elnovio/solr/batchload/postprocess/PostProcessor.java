package com.elnovio.solr.batchload.postprocess;

import com.elnovio.solr.batchload.SolrBatchLoader;
import com.elnovio.solr.batchload.Utils;
import com.elnovio.solr.batchload.node.cmdrun.CommandRunnerBase;
import com.elnovio.solr.batchload.pipe.itf.Producer;
import com.elnovio.solr.config.PostProcessorNode;

/**
 * An asynchronous consumer-producer.
 */

public class PostProcessor extends CommandRunnerBase
{
    //
    // Private Instance Data
    //
    private final String absolutePathToPostProcessorExe;

    /**
     * Prepends the post-processor invocation, with sort temp and work directories, to the
     * generated script before the base pre-actions run. The paths are quoted, as they may hold
     * spaces.
     */
    public class PostProcessorCommandBuilder extends CommandWithFileOutputBuilder
    {
        @Override
        public void executePreActions()
        {
            scriptContents.append("  \"" + absolutePathToPostProcessorExe +
                    "\" -T \"" + loader.getAbsolutePathToSortTmpDir() +
                    "\" -W \"" + loader.getAbsolutePathToWorkDir() + "\"");
            super.executePreActions();
        }
    }

    /**
     * Constructor for this instance.
     *
     * @param loader       The active {@link SolrBatchLoader} instance.
     * @param name       The name of this instance.
     * @param source     The {@link Producer} supplying the streaming data input to this class.
     * @param node       The parsed Xml node for this producer.
     * @throws Exception thrown when there are some problems finding the post-processor .exe
     */
    public PostProcessor(
            SolrBatchLoader loader, String name, Producer source, PostProcessorNode node) throws Exception
    {
        super(loader, "Postprocessor-" + name, name, source);
        try {
            // Any validation failure is rethrown with the processor's name so the configuration
            // entry at fault can be identified; the original cause is not chained.
            this.absolutePathToPostProcessorExe = Utils.validatePostprocessorExe(node.getPath());
        } catch (Exception ex) {
            throw new Exception(
                    String.format("Could not initialize the postprocessor whose \"name\" attribute has the value \"%s\" " +
                            "because of the following exception %s", name, ex.getMessage()));
        }
    }

    @Override
    protected void innerRun() throws Exception
    {
        // A new builder is created per run, so script contents from an earlier run are not reused.
        this.commandBuilder = new PostProcessorCommandBuilder();
        this.runThread();
    }
}
