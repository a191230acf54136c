package com.elnovio.solr.config;

/**
 * Resolves parameter references in raw configuration attribute values before they are stored in
 * config nodes.
 */
public interface Evaluator {

  /**
  * Resolves any references to parameters in the supplied value,
  * but does not check to see whether the resolved value is
  * blank.
  * 
  * @param parameterName
  *    The name of the value being resolved
  *    
  * @param rawValue
  *    The value to perform replacements on
  *    
  * @return The value, with any replacements made
  */
 String resolveIndependentValue(String parameterName, String rawValue);

 /**
  * Resolves any references to parameter values in the 
  * supplied value, leaving unresolved values, if any, as
  * blanks.
  * 
  * @param value
  *    The value to perform replacements on
  *    
  * @return The value, with any replacements made
  */
 String getResolvedValue(String value);

}
