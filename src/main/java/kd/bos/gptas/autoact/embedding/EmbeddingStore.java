/*
 * Declares a store of embeddings keyed by string id, which can save one with a given id or get a
 * new id back, save many, remove, and search by nearness to a reference embedding.
 */
package kd.bos.gptas.autoact.embedding;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Embedding向量存储仓库
 */
public interface EmbeddingStore {


    void save(String id, Embedding embedding);


    String save(Embedding embedding);


    List<String> saveAll(List<Embedding> embeddings);


    /**
     * Removes a single id by passing a one-element list to removeAll, so implementations only need
     * the bulk version.
     */
    default void remove(String id) {
        removeAll(Collections.singletonList(id));
    }


    void removeAll(Collection<String> ids);


    <T> List<EmbeddingSearchResult<T>> search(Embedding referenceEmbedding,
                                              int maxResults,
                                              double minScore);

}
