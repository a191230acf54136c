/*
 * Runs a configured chain of transformers over a source's lines on several threads at once. The
 * constructor builds the loader's configured number of worker threads, each with its own freshly
 * instantiated and configured transformer chain. innerRun starts them all and waits. Each worker
 * takes a line through the driver's synchronized read, passes it through its chain in order and
 * writes the result through the synchronized write. A shared stop flag lets one failing worker
 * halt the others, and innerRun rethrows every worker's error as one exception.
 */
package com.elnovio.solr.batchload.xform;

import com.elnovio.solr.batchload.SolrBatchLoader;
import com.elnovio.solr.batchload.Utils;
import com.elnovio.solr.batchload.pipe.impl.ConsumerProducerImpl;
import com.elnovio.solr.batchload.pipe.itf.Producer;
import com.elnovio.solr.config.TransformerNode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class will produce a number of threads each of which will apply a series of transformations to the data that it reads.
 */

public class TransformDriver extends ConsumerProducerImpl
{
    private static class TransformThread extends Thread
    {
        private final TransformDriver transformDriver;
        private final List<Transformer> transformerList;
        private Throwable throwable;

        TransformThread(TransformDriver transformDriver, List<TransformerNode> transformerNodes) throws Exception
        {
            this.transformerList = new LinkedList<>();
            this.transformDriver = transformDriver;
            for (TransformerNode node : transformerNodes) {
                try {
                    // The class needs an accessible no-argument constructor; a class that is not a
                    // Transformer fails in asSubclass with a ClassCastException, which these
                    // catches do not convert.
                    Transformer transformer = Class.forName(node.getClassName()).asSubclass(Transformer.class).newInstance();
                    transformer.configure(node);
                    this.transformerList.add(transformer);

                } catch (InstantiationException ie) {
                    throw new Exception("Cannot instantiate transformer class: " + ie.getMessage());
                } catch (IllegalAccessException e) {
                    throw new Exception("Cannot access transformer class: " + e.getMessage());
                } catch (ClassNotFoundException cnfe) {
                    throw new Exception("Cannot find transformer class: " + cnfe.getMessage());
                }
            }
        }

        @Override
        public void run()
        {
            String line;
            try {
                // A null line ends the loop; the stop flag is checked only between lines, so other
                // workers finish the line in hand before quitting.
                while (!this.transformDriver.stop.get() && (line = this.transformDriver.syncedReadLine()) != null) {
                    for (Transformer transformer : this.transformerList) {
                        line = transformer.transformLine(line);
                    }
                    // Workers race for lines, so output order can differ from input order.
                    this.transformDriver.syncedWriteLine(line);
                }
            } catch (Throwable ie) {
                // Errors as well as exceptions are caught, so the failure is kept for innerRun to
                // report instead of ending the thread unseen.
                this.transformDriver.stop.set(true); // signal we're aborting everything.
                this.throwable = ie;
            }
        }

        public Throwable getThrowable()
        {
            return this.throwable;
        }
    }

    //
    // Private Instance Data
    //
    private final AtomicBoolean stop = new AtomicBoolean(false);
    private final List<TransformThread> transformThreadList;

    public TransformDriver(SolrBatchLoader loader, Producer source, List<TransformerNode> transformerNodes) throws Exception
    {
        super(loader, "TransformDriver", source);
        final int numTransformThreads = loader.getNumTransformThreads();
        this.transformThreadList = new ArrayList<>(numTransformThreads);
        for (int i = 0; i < numTransformThreads; i++) {
            TransformThread thread = new TransformThread(this, transformerNodes);
            this.transformThreadList.add(thread);
        }
    }

    /**
     * Both helpers lock the driver itself, so reads and writes are serialized against each other
     * too, while the transform chains run in parallel.
     */
    private synchronized String syncedReadLine() throws Exception
    {
        return this.readLine();
    }

    private synchronized void syncedWriteLine(String line) throws Exception
    {
        this.writeLine(line);
    }

    @Override
    protected void innerRun() throws Exception
    {
        for (TransformThread transformThread : this.transformThreadList) {
            transformThread.start();
        }
        StringBuilder sb = new StringBuilder();
        boolean throwIt = false;
        // join also makes each worker's stored throwable visible here. With numTransformThreads 0
        // no worker runs and the method returns at once; if one of four workers fails, the rest
        // stop and this throws with that one message.
        for (TransformThread thread : this.transformThreadList) {
            thread.join();
            Throwable throwable = thread.getThrowable();
            if (throwable != null) {
                sb.append(Utils.getThrowableMessage(throwable) + "\n");
                throwIt = true;
            }
        }
        if (throwIt) {
            throw new Exception("Error in TransformDriver:\n" + sb.toString());
        }
    }
}
