/*
 * Makes random identifiers: a UUID with its hyphens removed, giving 32 hex characters.
 */
package kd.bos.gptas.autoact.util;

import java.util.UUID;

public class IDUtil {

    public static String genString() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
