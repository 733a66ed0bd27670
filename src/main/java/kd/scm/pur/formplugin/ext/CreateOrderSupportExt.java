/*
 * Supplies the extension property keys used when creating orders, mapping each key to an identical
 * value.
 */
package kd.scm.pur.formplugin.ext;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.sdk.scm.pur.extpoint.ICreateOrderSupport;

public class CreateOrderSupportExt implements ICreateOrderSupport {
	@Override
	public Map<String, String> assembleExtPro() {
		// LinkedHashMap keeps the entries in the order they are put, so callers iterating the map
		// see this sequence.
		Map<String, String> extPro = new LinkedHashMap<>(16);
		extPro.put("person", "person");
		extPro.put("loccurr", "loccurr");
		extPro.put("jdorderid", "jdorderid");

		extPro.put("note", "note");
		extPro.put("kdtest_testboolean", "kdtest_testboolean");
		extPro.put("kdtest_testnumber", "kdtest_testnumber");


		extPro.put("kdtest_testdate", "kdtest_testdate");
		extPro.put("kdtest_testint", "kdtest_testint");
		extPro.put("kdtest_teststring", "kdtest_teststring");
		extPro.put("kdtest_teststrings", "kdtest_teststrings");
		extPro.put("kdtest_testobject", "kdtest_testobject");
		return extPro;
	}
}
