/*
 * A chat agent whose chat method sends the message through the agent proxy and converts the reply
 * into a MessageStream.
 */
package kd.bos.gptas.autoact.agent;

import kd.bos.gptas.autoact.def.Agent;
import kd.bos.gptas.autoact.message.MessageStream;
import kd.bos.gptas.autoact.output.convert.ObjectConverter;

@Agent
public interface ChatBot {

    default MessageStream chat(final String msg) {
        return ObjectConverter.convert(Agents.callAgent(this, msg), MessageStream.class);
    }
}
