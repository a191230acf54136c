/*
 * Runs an external script as one pipeline node and streams lines through it. A CommandBuilder
 * writes the script file and its command, a process is started on it, and three threads move data:
 * one feeds lines from readLine into the process's stdin, one passes stdout lines to writeLine,
 * and one collects stderr. runThread fixes the order: pre-actions, process start, thread start,
 * wait for exit, joins, the exit check, then post-actions. Subclasses must assign commandBuilder
 * before calling runThread. Script writing and process start share one class-wide lock.
 */
package com.elnovio.solr.batchload.node.cmdrun;

import com.elnovio.solr.batchload.SolrBatchLoader;
import com.elnovio.solr.batchload.Utils;
import com.elnovio.solr.batchload.pipe.impl.ConsumerProducerImpl;
import com.elnovio.solr.batchload.pipe.itf.Producer;
import com.elnovio.solr.util.SolrLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public abstract class CommandRunnerBase extends ConsumerProducerImpl {
  public static interface StreamAction {
    void process(String line) throws IOException;
  }
  /**
   * Discards every line; lets a caller drain a stream whose contents are not needed.
   */
  public static StreamAction NO_ACTION = line -> { };

  public static interface CommandBuilder {
    String getScriptContents();
    List<String> getScriptCommand();
    String getScriptCommandAsString();
    void executePreActions();
    void executePostActions();
  }

  public static interface StreamHandler {
    void setProcessTerminated();

    void handleInput(BufferedReader br, StreamAction action) throws Exception;
  }

  public abstract static class AbstractStreamHandler implements StreamHandler {
    /**
     * Set by the thread that waits for the process and read by the stream threads, so it is
     * volatile to make the polling loop see the change.
     */
    protected volatile boolean processTerminated = false;
    @Override
    public void setProcessTerminated() {
      this.processTerminated = true;
    }
  }

  public static class BlockingStreamHandler extends AbstractStreamHandler {
    @Override
    public void handleInput(BufferedReader br, StreamAction action) throws Exception {
      String line;
      // Returns only at end of stream, which comes when the process closes that output.
      while ((line = br.readLine()) != null) {
        action.process(line);
      }
    }
  }

  public static class NonBlockingStreamHandler extends AbstractStreamHandler {
    @Override
    public void handleInput(BufferedReader br, StreamAction action) throws Exception {
      boolean eof = false;
      // Polls instead of blocking in readLine: each round reads only the lines that are ready,
      // then sleeps 100 ms unless the process has ended.
      while (!processTerminated && !eof) {
        eof = consume(br, action);
        if (!processTerminated) {
          Thread.sleep(100);
        }
      }
      // One last drain after the flag is set picks up lines that arrived between the last poll and
      // the process exit.
      consume(br, action);
    }

    protected boolean consume(BufferedReader br, StreamAction action) throws IOException {
      String line;
      boolean eof = false;
      // eof is reported only when ready is true and readLine then returns null; otherwise the loop
      // in handleInput ends through the termination flag.
      while (br.ready()) {
        if ((line = br.readLine()) == null) {
          eof = true;
          break;
        }
        action.process(line);
      }
      return eof;
    }
  }

  protected String name;
  protected CommandBuilder commandBuilder;
  protected Process process;
  protected Thread readerThread;
  protected Thread writerThread;
  protected Thread stdErrThread;
  /**
   * Filled by the stderr thread and read in afterProcessExit only after that thread is joined.
   */
  protected StringBuilder stdErrStringBuilder = new StringBuilder();
  /**
   * Chosen once per runner from a global switch.
   */
  protected StreamHandler streamHandler =
      Utils.USE_NON_BLOCKING_STREAM_HANDLER
          ? new NonBlockingStreamHandler()
          : new BlockingStreamHandler();

  /**
   * Non-static, so it uses the enclosing runner's loader and thread name.
   */
  public abstract class CommandBuilderBase implements CommandBuilder {
    /**
     * Fixed when the builder is constructed, e.g. work dir "/w", thread "Sort-a-2" and time 1000
     * give "/w/Sort-a-2-1000"; it is the base of the script name and, for file output, the output
     * file itself.
     */
    protected final String fileBaseName = loader.getAbsolutePathToWorkDir() + File.separator + getThreadName() + "-" + Calendar.getInstance().getTime().getTime();
    protected StringBuilder scriptContents = new StringBuilder();
    protected String scriptFile;
    protected List<String> scriptCommand = new LinkedList<String>();

    protected CommandBuilderBase() {
      if (Utils.isWindows()) {
        // Keeps cmd from echoing each command into the script's output.
        scriptContents.append("@echo off\n");
      }
    }

    @Override
    public void executePreActions() {
      // The script path becomes the whole command, so this must run before startProcess; calling
      // it twice would add the path twice.
      scriptFile = Utils.appendScriptSuffix(fileBaseName);
      scriptCommand.add(scriptFile);
      File file = new File(scriptFile);
      // Removes a stale script of the same name before writing.
      if (file.exists()) {
        file.delete();
      }
      // Written under the lock that startProcess holds, so no process that another runner forks
      // meanwhile inherits the script open for writing, which would make its exec fail with
      // "Text file busy".
      synchronized (CommandRunnerBase.class) {
        try (FileWriter fw = new FileWriter(file)) {
          fw.write(scriptContents.toString());
          fw.close();
          // Lets the OS run the script directly as the command.
          file.setExecutable(true);
        } catch (IOException e) {
          // Fails the node here, before a process is started on a missing or partial script.
          throw new UncheckedIOException(e);
        }
      }
    }

    @Override
    public List<String> getScriptCommand() {
      return scriptCommand;
    }

    @Override
    public String getScriptCommandAsString() {
      // Used only in log and error messages.
      return Utils.join(scriptCommand, " ");
    }
    @Override
    public String getScriptContents() {
      return scriptContents.toString();
    }

    @Override
    public void executePostActions() {
      // In debug mode the script is kept for inspection.
      if (!loader.getDebug()) {
        new File(scriptFile).delete();
      }
    }
  }

  public class CommandWithFileOutputBuilder extends CommandBuilderBase {
    @Override
    public void executePreActions() {
      // Redirects the script's stdout into the file fileBaseName; subclasses append their command
      // first, so the redirect attaches to the end of it.
      scriptContents.
        append(" > \"").
        append(fileBaseName).
        append("\"");
      super.executePreActions();
    }

    // pass the contents of the output file on to the output of this node
    @Override
    public void executePostActions() {
      // Runs after afterProcessExit, which throws on a non-zero exit, so output is forwarded only
      // from a successful run.
      try ( BufferedReader br =
        new BufferedReader(
          new InputStreamReader(new FileInputStream(fileBaseName), StandardCharsets.UTF_8))){
        String line;
        while ((line = br.readLine()) != null) {
          writeLine(line);
        }
      } catch (IOException e) {
        // Fails the node, so output that could not be read in full is not passed on as complete.
        throw new UncheckedIOException(e);
      } finally {
        // Deletes the output file even when reading failed, unless in debug mode, then removes the
        // script.
        if (!loader.getDebug()) {
          new File(fileBaseName).delete();
        }
        super.executePostActions();
      }
    }
  }

  public CommandRunnerBase(SolrBatchLoader loader, String threadName, String name, Producer source) throws IOException {
    super(loader, threadName, source);
    this.name = name;
  }

  protected String buildInternalThreadName(String name) {
    return getThreadName() + "-" + name;
  }

  protected void startProcess(CommandBuilder commandBuilder) throws Exception {
    try {
      synchronized (CommandRunnerBase.class) {
        // Holds the same lock as script writing, so the fork never sees a script still open for
        // writing.
        process = new ProcessBuilder(commandBuilder.getScriptCommand()).start();
      }
    } catch (IOException e) {
      e.printStackTrace();
      // Rewraps the IOException as a plain Exception naming this node.
      throw new Exception(String.format("Unable to start process %s because of the following error %s.",
          name, e.getMessage()));
    }
  }

  protected void startReaderThread() {
    // Feeds stdin, skipping empty lines; closing the writer at the end closes stdin, which a
    // command such as sort needs before it produces output.
    Runnable readerRunnable = () -> {
      try (
        BufferedWriter writer =
          new BufferedWriter(
            new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
      ) {
        String line;
        while ((line = readLine()) != null) {
          if (!line.equals("")) {
            writer.write(line + "\n");
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    };
    readerThread = new Thread(readerRunnable, buildInternalThreadName("ReaderThread: " + getThreadName()));
    readerThread.start();
  }

  protected void startWriterThread() {
    Runnable writerRunnable = () -> {
      try (
          BufferedReader br =
              new BufferedReader(
                  new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
      ) {
        // Each stdout line goes straight on as this node's output.
        streamHandler.handleInput(br, this::writeLine);
      } catch (Exception e) {
        e.printStackTrace();
      }
    };
    writerThread = new Thread(writerRunnable, buildInternalThreadName("WriterThread: " + getThreadName()));
    writerThread.start();
  }

  protected void startStdErrThread() {
    Runnable stdErrRunnable = () -> {
      try (
          BufferedReader br =
              new BufferedReader(
                  new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))
      ){
        // Each stderr line is indented two spaces for the error or warning text.
        streamHandler.handleInput(br,
            line -> stdErrStringBuilder.append("  ").append(line).append("\n"));
      } catch (Exception e) {
        e.printStackTrace();
      }
    };
    stdErrThread = new Thread(stdErrRunnable, buildInternalThreadName("stdErrThread: " + getThreadName()));
    stdErrThread.start();
  }

  protected void joinReaderThread() {
    try {
      readerThread.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  protected void joinWriterThread() {
    try {
      writerThread.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  protected void joinStdErrThread() {
    try {
      stdErrThread.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  protected void waitForProcess() throws Exception {
    try {
      // Blocks until exit; the flag is set only afterwards, so an interrupt leaves it unset.
      process.waitFor();
      // The streamHandler will use this flag in order to avoid waiting forever
      // or to terminate the input loop if it is sure that there is no more input.
      this.streamHandler.setProcessTerminated();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  protected void afterProcessExit() throws Exception {
    String stderr = stdErrStringBuilder.toString();
    // The joins have already run, so stderr is complete here; a non-zero exit fails the node with
    // the full stderr.
    if (process.exitValue() != 0) {
      throw new Exception(
          String.format("Execution of script %s failed with following stderr output:\n%s",
              commandBuilder.getScriptCommandAsString(),
              stderr));
    } else if (!stderr.trim().equals("")) {
      SolrLogger.warn(
          String.format("WARNING: Execution of script %s generated the following stderr output and may have failed without returning non-zero exit value:\n%s",
              commandBuilder.getScriptCommandAsString(),
              stderr));
    }
  }

  protected void runThread() throws Exception {
    // Writes the script and fills the command list that startProcess uses.
    commandBuilder.executePreActions();
    SolrLogger.debug(String.format("Executing script %s with following contents:\n%s\n",
        commandBuilder.getScriptCommandAsString(),
        commandBuilder.getScriptContents()));
    startProcess(commandBuilder);

    startReaderThread();

    // stdout must be read otherwise the process will never
    // terminate, when an exception occurs
    startWriterThread();

    // also, if there is any output in stderror,
    // the process may block waiting for stderror to be consumed.
    startStdErrThread();

    // Waits first, so the termination flag is set before the joins; the non-blocking stream
    // threads need it to finish.
    waitForProcess();
    joinReaderThread();
    joinWriterThread();
    joinStdErrThread();

    // Throws on failure, which skips the post-actions below.
    afterProcessExit();
    commandBuilder.executePostActions();
    SolrLogger.debug(String.format("Finished executing script %s in %d seconds.",
            commandBuilder.getScriptCommandAsString(),
            loader.getSecsFromStart()));
  }
}
