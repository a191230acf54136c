/*
 * Turns keyed lines into arrays of key values, optionally sorted. extractKeysFromKeyedData is the
 * shared template: it cuts one comma-separated key field out of each line, converts it through the
 * subclass's generateValue, stores it in the typed array made by createArray and orders that array
 * through sort. IntegerKeyGenerator parses keys as ints and sorts them numerically, while
 * StringKeyGenerator keeps keys as text and sorts them by their UTF-8 bytes.
 */
package com.elnovio.solr.batchload.datagen;

import com.elnovio.solr.batchload.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class SolrKeyGeneratorBase<T extends Comparable> {
  
  public T[] extractKeysFromKeyedData(String[] input, int keyFieldOffset, boolean sort) {
    T[] output = createArray(input.length);
    for(int i = 0; i < input.length; i++) {
      // Takes the text before the first delimiter, then field keyFieldOffset of its comma split;
      // e.g. "17,42," + delim + "abc" with offset 1 yields "42". split treats KEY_VALUE_DELIM as a
      // regular expression.
      output[i]=generateValue(input[i].split(Utils.KEY_VALUE_DELIM)[0].split(",")[keyFieldOffset]);
    }
    if(sort){
      List<T> sorted = sort(Arrays.asList(output));
      // The sorted list has the same size as output, so toArray writes the sorted keys into the
      // array passed in and returns it.
      output = sorted.toArray(output);
    }
    return output;
  }
  
  protected abstract T[] createArray(int length);
  
  protected abstract T generateValue(String str);
  
  protected abstract List<T> sort(List<T> list);

  public static class IntegerKeyGenerator extends SolrKeyGeneratorBase<Integer> {
    @Override
    protected Integer[] createArray(int length) {
      return new Integer[length];
    }
  
    @Override
    protected Integer generateValue(String str) {
      return Integer.parseInt(str);
    }
  
    @Override
    protected List<Integer> sort(List<Integer> list) {
      // Sorts in place; the list passed here is the Arrays.asList view, so the backing output
      // array is sorted as well.
      Collections.sort(list);
      return list;
    }
  }
  
  
  /**
   * Orders raw bytes as unsigned values, then by length when one array is a prefix of the other;
   * for UTF-8 input this gives code point order.
   */
  private static class ByteArray implements Comparable<ByteArray> {
    private byte[] bytes;
    
    ByteArray(byte[] bytes){
      this.bytes = bytes;
    }
  
    @Override
    public int compareTo(ByteArray byteArray) {
      byte[] bytes1 = bytes;
      byte[] bytes2 = byteArray.bytes;
      int len = Math.min(bytes1.length, bytes2.length);
      for (int i = 0; i < len; i++) {
        // Masking with 0xff makes the lead bytes of multi-byte UTF-8 sequences (0x80 and up)
        // compare above ASCII; e.g. "a" is 0x61 and "ą" starts with 0xC4, so "a" sorts first,
        // whereas a signed byte would read 0xC4 as -60.
        int i1 = bytes1[i] & 0xff;
        int i2 = bytes2[i] & 0xff;
        if (i1 != i2) {
          return i1 - i2;
        }
      }
      return bytes1.length - bytes2.length;
    }
  }
  
  public static class StringKeyGenerator extends SolrKeyGeneratorBase<String> {
    @Override
    protected String[] createArray(int length) {
      return new String[length];
    }
  
    @Override
    protected String generateValue(String str) {
      return str;
    }
  
    @Override
    protected List<String> sort(List<String> list) {
      // Encodes each key to UTF-8, sorts those byte arrays and decodes them back, so the result is
      // a new list holding the same strings in byte order.
      List<ByteArray> listOfByteArrays = new ArrayList<>();
      for(int i=0; i < list.size(); i++){
        try{
          listOfByteArrays.add(new ByteArray(list.get(i).getBytes(StandardCharsets.UTF_8)));
        }catch(Exception e) {
          throw new RuntimeException(e);
        }
      }
      Collections.sort(listOfByteArrays);
      List<String> outList = new ArrayList<>(listOfByteArrays.size());
      for(int i=0; i < listOfByteArrays.size(); i++){
        try{
          outList.add( StringUtils.toString(listOfByteArrays.get(i).bytes, "UTF-8"));
        }catch(Exception e) {
          throw new RuntimeException(e);
        }
      }
      return outList;
    }
  }
}
