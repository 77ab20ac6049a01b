/*
 * Unchanging holder for one search hit: its score, id, embedding and typed value are all set in
 * the constructor and read back through getters.
 */
package kd.bos.gptas.autoact.embedding;

public class EmbeddingSearchResult<T> {

    private final double score ;
    private final String id ;
    private final Embedding embedding;
    private final T value;

    public EmbeddingSearchResult(double score, String id, Embedding embedding, T value) {
        this.score = score;
        this.id = id;
        this.embedding = embedding;
        this.value = value;
    }

    public double getScore() {
        return score;
    }

    public String getId() {
        return id;
    }

    public Embedding getEmbedding() {
        return embedding;
    }

    public T getValue() {
        return value;
    }
}
