/*
 * Text actions for the tests: trim, upper-case and exclaim. The constructor that takes an
 * AgentContext lets a test see whether the framework supplied one.
 */
package kd.bos.gptas.autoact.agent.executor;

import kd.bos.gptas.autoact.agent.AgentContext;

/** The "class#method" actions of toolbox.json; shout marks a missing AgentContext. */
public class Shouter {
    private final AgentContext ctx;

    public Shouter() {
        this(null);
    }

    public Shouter(AgentContext ctx) {
        this.ctx = ctx;
    }

    public String shout(String text) {
        // e.g. shout("hi") gives "no context HI" when ctx is null, and "HI" otherwise.
        return (ctx == null ? "no context " : "") + text.toUpperCase();
    }

    public String trim(String text) {
        return text.trim();
    }

    public String exclaim(String text) {
        return text + "!";
    }
}
