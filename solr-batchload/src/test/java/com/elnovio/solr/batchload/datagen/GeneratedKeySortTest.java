/*
 * Feeds generated keyed lines through a Joiner and then through the sorter SorterFactory builds
 * for the loader's sort type. The test thread reads the sorted lines from the sorter's output pipe
 * and checks their key order against the keys SolrKeyGeneratorBase sorts. SolrBatchLoaderFactory
 * supplies the numeric and lexicographic loaders, both built from the test solrserver config.
 */
package com.elnovio.solr.batchload.datagen;

import static org.junit.Assert.assertArrayEquals;

import com.elnovio.solr.batchload.SolrBatchLoader;
import com.elnovio.solr.batchload.Utils;
import com.elnovio.solr.batchload.node.Joiner;
import com.elnovio.solr.batchload.node.sorter.SorterFactory;
import com.elnovio.solr.batchload.pipe.impl.InputPipe;
import com.elnovio.solr.batchload.pipe.impl.ProducerImpl;
import com.elnovio.solr.batchload.pipe.itf.ConsumerProducer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Generated keyed lines go through a joiner (with no multi-valued fields, so it passes them on) and
 * the sorter that SorterFactory picks after it, as in the loader's chain; the sorted keys must be
 * the ones SolrKeyGeneratorBase sorts.
 */
public class GeneratedKeySortTest
{
  /**
   * Position of the sort key among the comma-separated keys that precede the key-value delimiter.
   */
  private static final int KEY_FIELD = 1;

  private static List<String> sort(SolrBatchLoader loader, final String[] data) throws Exception
  {
    loader.setEntityName("generated");
    // Writes the data lines unsorted, in array order.
    ProducerImpl generator = new ProducerImpl(loader, "Generator") {
      @Override
      protected void innerRun() throws Exception
      {
        for (String line : data)
          writeLine(line);
      }
    };
    Joiner joiner = new Joiner(loader, Collections.emptyList(), null, null, generator, null, 0);
    // The sorter reads the joiner's output and orders by the key at KEY_FIELD.
    ConsumerProducer sorter = SorterFactory.newInstance(loader, "Joiner", KEY_FIELD, joiner);
    // The test thread reads the sorter's output while the sorter runs on its own thread.
    InputPipe sorted = new InputPipe(sorter.getOutputStream());
    sorter.startThread();
    List<String> keys = new ArrayList<>();
    for (String line; (line = sorted.readLine()) != null; )
      keys.add(line.split(Utils.KEY_VALUE_DELIM)[0].split(",")[KEY_FIELD]);
    sorter.joinThread();
    return keys;
  }

  private static File solrServerConfig() throws Exception
  {
    return new File(GeneratedKeySortTest.class.getResource("/batchload/solrserver-config.xml").toURI());
  }

  @Test
  public void numericKeysSortAsNumbers() throws Exception
  {
    String[] data = SolrDataGenerator.generateNumericallyKeyedStrings();
    List<String> keys = sort(SolrBatchLoaderFactory.newInstanceWithNumericSort(solrServerConfig()), data);
    Integer[] actual = new Integer[keys.size()];
    // Keys come back as text and are converted so they compare with the generator's Integer keys.
    for (int i = 0; i < actual.length; i++)
      actual[i] = Integer.valueOf(keys.get(i));
    assertArrayEquals(new SolrKeyGeneratorBase.IntegerKeyGenerator().extractKeysFromKeyedData(data, KEY_FIELD, true), actual);
  }

  @Test
  public void unicodeKeysSortInUtf8ByteOrder() throws Exception
  {
    String[] data = SolrDataGenerator.generateLexicographicallyKeyedStrings();
    List<String> keys = sort(SolrBatchLoaderFactory.newInstanceWithLexicographicSort(solrServerConfig()), data);
    assertArrayEquals(new SolrKeyGeneratorBase.StringKeyGenerator().extractKeysFromKeyedData(data, KEY_FIELD, true),
        keys.toArray(new String[0]));
  }
}
