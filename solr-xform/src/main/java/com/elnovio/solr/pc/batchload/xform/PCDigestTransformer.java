package com.elnovio.solr.pc.batchload.xform;

import com.elnovio.solr.batchload.xform.DigestTransformer;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class PCDigestTransformer extends DigestTransformer {

	/**
	 * If the PeriodStatus field exists and has a value of "Bound" then add a
	 * digest field to the Solr XML addition file; otherwise the value of the
	 * PERIODID element is used, or null if there is none.
	 */
	@Override
	public String createDigest(List<String> listOfTextElems)
			throws UnsupportedEncodingException {

		if (debug && logger.isDebugEnabled()) {
			logger.debug("==== creating digest ====");
			// This sorts the caller's list in place, and only when debug logging is on, so the
			// digest below may see a different element order.
			Collections.sort(listOfTextElems);
			for (String text : listOfTextElems) {
				logger.debug(text);
			}
			logger.debug("==== end digest ====");
		}

		Pattern periodStatusPattern = Pattern
				.compile("\\s*PERIODSTATUS\\s*=\\s*Bound\\s*");
		for (String str : listOfTextElems) {
			// Whole-element, case-sensitive match; the first Bound element hands the entire list
			// to the parent digest.
			if (periodStatusPattern.matcher(str).matches()) {
				return super.createDigest(listOfTextElems);
			}
		}

		Pattern periodIdPattern = Pattern.compile("\\s*PERIODID\\s*=.*");
		for (String str : listOfTextElems) {

			if (periodIdPattern.matcher(str).matches()) {
				// Keeps the text after the first '=', trimmed: " PERIODID = 42 " gives "42".
				return str.substring(str.indexOf("=") + 1).trim();
			}
		}
		return null;
	}

	/**
	 * Add a Solr unique key field named "solrUniqueKey" for all PC entities
	 */
	@Override
	public String transformLine(String line) throws Exception {
		return super.transformLine(line).replace("&amp;digest=",
				"&amp;solrUniqueKey=");
	}

}
