/*
 * Declares a search that maps a query string to a list of result strings.
 */
package kd.bos.gptas.autoact.retriever;

import java.util.List;

public interface Retriever {
	List<String> retrieve(String query);
}
