/*
 * Chooses the output parser for a tool call or for a plain Java return type. With a tool, the
 * action the executor maps to it is checked first. Task actions, and knowledge actions with a
 * text-like return type, get a fixed parser, while script and searcher actions wrap a pre-parser
 * around a second, recursive pick that skips the action check. Otherwise the tool's declared
 * ReturnType decides, and the AUTO, enum and TaskAction cases fall through to rules on the Java
 * class.
 */
package kd.bos.gptas.autoact.output;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.agent.AgentContextImpl;
import kd.bos.gptas.autoact.exception.OutputParseException;
import kd.bos.gptas.autoact.message.MessageStream;
import kd.bos.gptas.autoact.model.Action;
import kd.bos.gptas.autoact.model.ActionType;
import kd.bos.gptas.autoact.model.TaskAction;
import kd.bos.gptas.autoact.model.Tool;
import kd.bos.gptas.autoact.output.parser.BooleanParser;
import kd.bos.gptas.autoact.output.parser.DateParser;
import kd.bos.gptas.autoact.output.parser.EnumParser;
import kd.bos.gptas.autoact.output.parser.ExecJavaScriptParser;
import kd.bos.gptas.autoact.output.parser.ExecKingScriptParser;
import kd.bos.gptas.autoact.output.parser.ExecTypeScriptParser;
import kd.bos.gptas.autoact.output.parser.ListParser;
import kd.bos.gptas.autoact.output.parser.MapParser;
import kd.bos.gptas.autoact.output.parser.NumberParser;
import kd.bos.gptas.autoact.output.parser.POJOParser;
import kd.bos.gptas.autoact.output.parser.RefinedTaskParser;
import kd.bos.gptas.autoact.output.parser.SearchKeyParser;
import kd.bos.gptas.autoact.output.parser.SetParser;
import kd.bos.gptas.autoact.output.parser.StringParser;
import kd.bos.gptas.autoact.output.parser.VoidParser;

public final class OutputParserFactory {

    public static OutputParser createParser(Class<?> returnType, Tool tool, AgentContext ctx) {
        return doCreateParser(returnType, tool, ctx, true);
    }

    /**
     * allowMulti is true only on the outer call; the recursive calls pass false, so the action
     * check is skipped and nesting stops at one MultiOutputParser.
     */
    private static OutputParser doCreateParser(Class<?> returnType, Tool tool, AgentContext ctx, boolean allowMulti) {
        if (tool != null) {
            if(allowMulti) {
                // The cast means ctx must be an AgentContextImpl whenever a tool is given,
                // otherwise a ClassCastException is thrown.
                Action action = ((AgentContextImpl) ctx).getExecutor().getToolAction(tool);
                if(action != null) {
                    ActionType actionType = action.getActionType();
                    switch (actionType) {
                        case TASK:
                            // Task actions use RefinedTaskParser whatever returnType is.
                            return new RefinedTaskParser(ctx.getChatModel());
                        case KNOWLEDGE:
                            // Accepts a null or String type, or MessageStream or any supertype of
                            // it such as Object; any other type breaks out and is decided by the
                            // tool's declared ReturnType.
                            if(returnType == null || returnType == String.class || returnType.isAssignableFrom(MessageStream.class)) {
                                return StringParser.INSTANCE;
                            }
                            break;
                        case SCRIPT: {
                            OutputParser second = new ExecKingScriptParser(returnType, ctx);
                            OutputParser first  = doCreateParser(returnType, tool, ctx, false);
                            // double parse: 1) execute the script 2) parse its result into the return type
                            return new MultiOutputParser(first, second);
                        }
                        case SEARCHER: {
                            OutputParser second = new SearchKeyParser(ctx.getChatModel());
                            OutputParser first  = doCreateParser(returnType, tool, ctx, false);
                            // double parse: 1) extract the search key 2) parse it into the return type
                            return new MultiOutputParser(first, second);
                        }
                        default:
                            break;
                    }
                }
            }
            // rt must not be null, since switching on a null enum throws NullPointerException.
            ReturnType rt = tool.getReturnType();
            switch (rt) {
                case AUTO:
                    break;
                case VOID:
                    return VoidParser.INSTANCE;
                // An enum or TaskAction return type defers to the Java return type rules below.
                case OBJECT:
                    if (returnType != null && (returnType.isEnum() || TaskAction.class.isAssignableFrom(returnType))) {
                        break;
                    }
                    return new POJOParser(returnType);
                case LIST:
                    return ListParser.INSTANCE;
                case SET:
                    return SetParser.INSTANCE;
                case MAP:
                    return MapParser.INSTANCE;
                case JAVASCRIPT:
                    return new ExecJavaScriptParser(returnType, ctx);
                case TYPESCRIPT:
                    return new ExecTypeScriptParser(returnType, ctx);
                case KINGSCRIPT:
                    return new ExecKingScriptParser(returnType, ctx);
                case STRING:
                    return StringParser.INSTANCE;
                case NUMBER:
                    return NumberParser.INSTANCE;
                case BOOLEAN:
                    return BooleanParser.INSTANCE;
                case DATE:
                    return DateParser.INSTANCE;
                case REFINED_TASK:
                    return new RefinedTaskParser(ctx.getChatModel());
                default:
                    // Every constant of ReturnType has a case above, so this is reached only if a
                    // constant is added without one.
                    throw new OutputParseException("Undefined  tool-output-parser " + tool.getName() + " for return type: " + rt.name());
            }
        }
        // Reached when there is no tool, the tool's return type is AUTO, or an OBJECT that is an enum or TaskAction.
        if (returnType == void.class) {
            return VoidParser.INSTANCE;
        }
        // A null returnType is read as text; the checks below are ordered, so a type matching
        // several, such as a class implementing both List and Map, takes the first match.
        if (returnType == null || returnType == String.class) {
            return StringParser.INSTANCE;
        } else if (List.class.isAssignableFrom(returnType)) {
            return ListParser.INSTANCE;
        } else if (Set.class.isAssignableFrom(returnType)) {
            return SetParser.INSTANCE;
        } else if (Map.class.isAssignableFrom(returnType)) {
            return MapParser.INSTANCE;
        } else if (returnType.isEnum()) {
            return new EnumParser((Class) returnType);
        } else if (returnType == boolean.class || returnType == Boolean.class) {
            return BooleanParser.INSTANCE;
        } else if (ReturnType.from(returnType) == ReturnType.NUMBER) {
            return NumberParser.INSTANCE;
        } else if (Date.class.isAssignableFrom(returnType)) {
            return DateParser.INSTANCE;
        } else if (TaskAction.class.isAssignableFrom(returnType)) {
            return new RefinedTaskParser(ctx.getChatModel());
        } else {
            return new POJOParser(returnType);
        }
    }

}
