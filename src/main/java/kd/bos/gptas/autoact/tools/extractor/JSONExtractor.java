/*
 * Agent interface, tied by @Agent to a JSON file, mapping text to string pairs.
 */
package kd.bos.gptas.autoact.tools.extractor;

import java.util.Map;

import kd.bos.gptas.autoact.def.Agent;

@Agent("./JSONExtractor.json")
public interface JSONExtractor {
	
	Map<String, String> extract(String text);

}
