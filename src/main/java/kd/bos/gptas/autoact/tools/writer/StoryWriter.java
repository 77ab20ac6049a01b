/*
 * Agent interface configured by story_writer.json; writeAndPrint drains the stream from write to
 * standard output.
 */
package kd.bos.gptas.autoact.tools.writer;

import kd.bos.gptas.autoact.def.Agent;
import kd.bos.gptas.autoact.message.MessageStream;

/**
 * 故事完结专家
 */
@Agent("./story_writer.json")
public interface StoryWriter {
    MessageStream write(String desc);

    default void writeAndPrint(String desc) {
        MessageStream ms = write(desc);
        while(ms.hasNext()) {
            System.out.print(ms.next());
            // Flushing after each part shows text as it arrives.
            System.out.flush();
        }
    }
}
