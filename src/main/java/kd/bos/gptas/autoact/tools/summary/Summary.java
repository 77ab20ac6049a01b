/*
 * Agent interface, tied by @Agent to a JSON file, turning text into a list of strings.
 */
package kd.bos.gptas.autoact.tools.summary;

import java.util.List;

import kd.bos.gptas.autoact.def.Agent;

@Agent("./summary.json")
public interface Summary {
	List<String> summary(String text);
}
