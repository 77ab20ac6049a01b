package kd.bos.gptas.autoact.util;

import java.util.function.Supplier;

import kd.bos.gptas.autoact.exception.AgentInteractException;
import kd.bos.gptas.autoact.log.Logable;

/**
 * Retries a model call that failed, a few times.
 */
public final class RetryUtils implements Logable {

    private static final int MAX_ATTEMPTS = 3;

    private RetryUtils() {}

    /**
     * Runs the call up to three times and gives the first result. The last failure is thrown. A
     * stop of the safe point (AgentInteractException) is thrown at once, never retried.
     */
    public static <T> T withRetry(Supplier<T> call) {
        for (int attempt = 1; ; attempt++) {
            try {
                return call.get();
            } catch (AgentInteractException e) {
                throw e;
            } catch (RuntimeException e) {
                if (attempt >= MAX_ATTEMPTS) {
                    throw e;
                }
                logger.warn("Attempt " + attempt + " failed, retrying: " + e.getMessage());
            }
        }
    }
}
