/*
 * Merges several ranked lists of strings into one ranking by reciprocal rank fusion, scoring each
 * occurrence by its rank and sorting by descending total.
 */
package kd.bos.gptas.autoact.retriever;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReciprocalRankFusion {
	
	public static List<String> fuse(Collection<List<String>> ranks) {
		return fuse(ranks, 60);
	}
	
	
    public static List<String> fuse(Collection<List<String>> ranks, int k) {
    	if (k < 1) {
    		throw new IllegalArgumentException("Incorrect k: " + k);
    	}
    	Map<String, Double> scoreMap = new LinkedHashMap<>();
    	for (List<String> rank : ranks) {
    		for (int i = 0; i < rank.size(); i++) {
    			String s = rank.get(i);
    			// Index i is zero-based, so with k=60 a first place adds 1/61, and first place in
    			// two lists gives 2/61.
    			double score = scoreMap.getOrDefault(s, 0d) + ( 1d / (k + i + 1) );
    			scoreMap.put(s, score);
    		}
    	}
    	
    	List<String> fused = new ArrayList<>(scoreMap.keySet());
    	// The sort is stable, so equal scores keep the first-seen order from the LinkedHashMap.
    	fused.sort(Comparator.comparingDouble(scoreMap::get).reversed());
    	return fused;
    }
    
}
