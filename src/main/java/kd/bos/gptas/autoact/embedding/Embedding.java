package kd.bos.gptas.autoact.embedding;

/**
 * The vector of one text, as an EmbeddingModel gives it.
 */
public class Embedding {
    private final float[] vector;

    public Embedding(float[] vector) {
        this.vector = vector;
    }

    public float[] getVector() {
        return vector;
    }
}
