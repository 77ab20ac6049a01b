/*
 * Layers five providers for agent and tool runs, searched in the order tool private inputs,
 * tool-qualified globals, agent globals, tool private properties, agent properties; the first
 * layer holding a key wins. setInput and setToolInput fill the layers, and setToolOutput records a
 * result and clears both tool-private layers. A tool's unprefixed names such as "input1" therefore
 * resolve only between its setToolInput and setToolOutput, while the prefixed copies remain for
 * later tools.
 */
package kd.bos.gptas.autoact.prompt.var;

import java.util.HashMap;
import java.util.Map;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.agent.AgentProxy;
import kd.bos.gptas.autoact.model.Parameter;
import kd.bos.gptas.autoact.model.Tool;

public final class ContextVarProvider extends MixedVarProvider {
    private final MapVarProvider toolPrivateInputVar;
    private final MapVarProvider toolGlobalAllVar;
    private final MapVarProvider toolPrivatePropertiesVar;
    private final MapVarProvider agentGlobalPropertiesVar;
    private AgentContext ctx;

    public ContextVarProvider(VarProvider agentGlobalVar, AgentContext ctx) {
        // 工具私有输入属性at0/工具全局变量属性at1/代理全局变量at2/工具私有属性at3/代理全局属性at4
        super(new MapVarProvider(new HashMap<>()), new MapVarProvider(new HashMap<>()), agentGlobalVar, new MapVarProvider(new HashMap<>()), new MapVarProvider(new HashMap<>()));

        // These casts depend on the slot order passed to super. Slot 2 holds the caller's
        // agentGlobalVar and is not cast.
        this.toolPrivateInputVar = (MapVarProvider) providers[0];
        this.toolGlobalAllVar = (MapVarProvider) providers[1];
        this.toolPrivatePropertiesVar = (MapVarProvider) providers[3];
        this.agentGlobalPropertiesVar = (MapVarProvider) providers[4];
        this.ctx = ctx;
    }

    public Object getInput() {
        return toolGlobalAllVar.get(AgentProxy.__INPUT__);
    }

    public void setInput(Object input) {
        // 复制代理全局属性
        agentGlobalPropertiesVar.setAll(ctx.getAgent().getProperties());
        toolGlobalAllVar.set(AgentProxy.__INPUT__, input);
    }

    public Object getOutput() {
        return toolGlobalAllVar.get(AgentProxy.__OUTPUT__);
    }

    public void setOutput(Object output) {
        toolGlobalAllVar.set(AgentProxy.__OUTPUT__, output);
    }

    public Object getToolInput(Tool tool) {
        // Tool-qualified keys are flat strings made of the tool name, a dot and the key. VarUtil
        // matches them exactly before it tries to split on the dot.
        return toolGlobalAllVar.get(tool.getName() + '.' + AgentProxy.__INPUT__);
    }

    public void setToolInput(Tool tool, Object input) {
        Map<String, Object> properties = tool.getProperties();
        if (!properties.isEmpty()) {
            toolPrivatePropertiesVar.setAll(properties);
            for (Map.Entry<String, Object> item : properties.entrySet()) {
                // Each property is also stored as "toolName.key", so it stays reachable by prefix
                // after the private copy is cleared.
                toolGlobalAllVar.set(tool.getName() + '.' + item.getKey(), item.getValue());
            }
        }
        toolGlobalAllVar.set(tool.getName() + '.' + AgentProxy.__INPUT__, input);
        Map<String, String> inputs = tool.getInput();
        for (Parameter parameter : tool.getParameters()) {
            String name = parameter.getName();
            String ref = inputs.get(name);
            if (ref != null) { // 存在引用
                // The reference is resolved against all layers, so it can name agent input,
                // earlier tools' outputs or nested paths. A failing path propagates
                // GetVarExpressionException out of this method. Parameters with no mapping in
                // tool.getInput are skipped.
                Object value = getByExpression(ref);
                toolGlobalAllVar.set(tool.getName() + '.' + name, value);
                toolPrivateInputVar.set(name, value);
            }
        }
    }

    public Object getToolOutput(Tool tool) {
        return toolGlobalAllVar.get(tool.getName());
    }

    public void setToolOutput(Tool tool, Object output) {
        // The output is stored under the bare tool name. "{{tool1}}" yields the output, and
        // "{{tool1.x}}" reads property x of it unless "tool1.x" exists as a key.
        toolGlobalAllVar.set(tool.getName(), output);
        toolPrivateInputVar.clear();
        toolPrivatePropertiesVar.clear();
    }
}
