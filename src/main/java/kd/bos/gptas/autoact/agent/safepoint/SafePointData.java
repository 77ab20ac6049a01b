package kd.bos.gptas.autoact.agent.safepoint;

/**
 * The safe point data.
 */
public class SafePointData {

    /**
     * Equals the id returned by save() and the key in MemorySafePoint's data map.
     */
    private final long id;

    /**
     * Instantiates a new safe point data.
     *
     * @param id the id of the safepoint.
     */
    public SafePointData(long id) {
        this.id = id;
    }

    /**
     * Gets id.
     *
     * @return the id
     */
    public long getId() {
        return id;
    }

}
