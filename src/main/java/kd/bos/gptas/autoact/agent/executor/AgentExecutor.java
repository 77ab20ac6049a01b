/*
 * Runs one call on an agent-defined method by sending it to a Java action, to a model chat, or to
 * a model-driven choice among exported tools, with configured before and after tool chains around
 * it. execute finds the method's Tool and turns the arguments into InvokeData. __execute then
 * enters the agent's context and may redirect to a default tool, and __execute0 dispatches by
 * ActionModel to __choose0, __action0 or __chat0. The mutable ctx field together with ctxQueue
 * works as a stack of agent contexts: intoScope pushes, the returned AutoCloseable pops, so scopes
 * must close in reverse order. Actions built from class#method expressions and their host objects
 * are cached per executor, and safe point polls surround each action and model call.
 */
package kd.bos.gptas.autoact.agent.executor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.agent.AgentContextImpl;
import kd.bos.gptas.autoact.agent.AgentProxy;
import kd.bos.gptas.autoact.agent.Agents;
import kd.bos.gptas.autoact.agent.callchain.AgentCall;
import kd.bos.gptas.autoact.agent.callchain.AgentCallImpl;
import kd.bos.gptas.autoact.agent.safepoint.SafePoint;
import kd.bos.gptas.autoact.exception.AgentDefineError;
import kd.bos.gptas.autoact.exception.ChatException;
import kd.bos.gptas.autoact.exception.ExceptionUtil;
import kd.bos.gptas.autoact.log.Logable;
import kd.bos.gptas.autoact.memory.ChatMemory;
import kd.bos.gptas.autoact.memory.EmptyChatMemory;
import kd.bos.gptas.autoact.message.AIMessage;
import kd.bos.gptas.autoact.message.ChatMessage;
import kd.bos.gptas.autoact.message.ChatMessageType;
import kd.bos.gptas.autoact.message.SystemMessage;
import kd.bos.gptas.autoact.message.UserMessage;
import kd.bos.gptas.autoact.model.Action;
import kd.bos.gptas.autoact.model.ActionModel;
import kd.bos.gptas.autoact.model.Agent;
import kd.bos.gptas.autoact.model.AgentImpl;
import kd.bos.gptas.autoact.model.BeforeOrAfterActionModel;
import kd.bos.gptas.autoact.model.Tool;
import kd.bos.gptas.autoact.output.OutputParser;
import kd.bos.gptas.autoact.output.OutputParserFactory;
import kd.bos.gptas.autoact.output.parser.StringParser;
import kd.bos.gptas.autoact.prompt.Prompt;
import kd.bos.gptas.autoact.prompt.PromptBuilder;
import kd.bos.gptas.autoact.prompt.var.VarProvider;
import kd.bos.gptas.autoact.util.JsonUtil;
import kd.bos.gptas.autoact.util.RetryUtils;
import kd.bos.gptas.autoact.util.StringUtil;

public final class AgentExecutor implements Logable {

	/**
	 * No-op closer returned by intoScope when the agent already owns the current context, so
	 * try-with-resources leaves ctx unchanged.
	 */
	private static final AutoCloseable EMPTY_AUTO_CLOSEABLE = (() -> {
	});

	/**
	 * Outer contexts saved by intoScope; the last element is the one restored when the innermost
	 * scope closes.
	 */
	private final LinkedList<AgentContextImpl> ctxQueue = new LinkedList<>();

	/**
	 * Current context; reassigned while inside a nested agent's scope, so every ctx read below
	 * sees the innermost agent.
	 */
	private AgentContextImpl ctx;

	/**
	 * Host objects for class#method actions, keyed by class, so each class is instantiated at most
	 * once per executor.
	 */
	private final Map<Class<?>, Object> objectMap = new ConcurrentHashMap<>();

	/**
	 * Reflective actions keyed by their full expression string.
	 */
	private final Map<String, Action<?, ?>> actionMap = new ConcurrentHashMap<>();

	public AgentExecutor(AgentContext ctx) {
		// Requires an AgentContextImpl; any other AgentContext fails with ClassCastException here.
		this.ctx = (AgentContextImpl) ctx;
	}

	/**
	 * Execute a specific method on the Agent object with the provided the method, parameters, tools, and other necessary information.
	 * @param method The method to be executed on the Agent object.
	 * @param args The arguments used to invoke the method.
	 * @param tools The list of tools that can invoke this method.
	 * @param loggable A flag indicating whether the method is loggable or not.
	 * @param chainContext The context of the call chain for covert or exception.
	 * @return The result of the method execution.
	 * @throws Throwable If any error occurs during the method execution, a Throwable is thrown.
	 */
	public Object execute(Method method, Object[] args, List<Tool> tools, boolean loggable, AgentCall chainContext) throws Throwable {
		Tool methodTool = ((AgentImpl)ctx.getAgent()).findMethodTool(method);

		InvokeData requestData = InvokeData.fromArguments(methodTool, args);
		InvokeData responseData = __execute(methodTool, requestData, tools, chainContext, loggable);

		// Converts the final InvokeData into the invoked method's declared return type.
		return responseData.toReturn(method.getReturnType(), ctx);
	}

	//==========================================
	// main

	private InvokeData __execute(Tool tool, InvokeData requestData, List<Tool> tools, AgentCall chainContext, boolean loggable) throws Throwable {
		if (tool instanceof Agent) {
			Agent agent = (Agent) tool;
			// Switches ctx to the agent's own context for the whole call; closing restores the
			// outer one.
			try (AutoCloseable ac = intoScope(agent)) {
				String defaultToolName = agent.getDefaultTool();
				// Redirects only when the agent has no action of its own but names a default tool.
				if (StringUtil.isEmpty(agent.getAction()) && !StringUtil.isEmpty(defaultToolName)) {
					tool = ctx.getTool(defaultToolName);
					if (tool == null) {
						throw new AgentDefineError("The default tool for the agent \"" + agent.getName() + "\""
								+ "  does not exists: " + defaultToolName);
					}
					if (loggable) {
						logger.info("agent " + agent.getName() + " turn to the default tool:  " + defaultToolName);
					}
					// A default tool that is itself an agent is executed recursively with all
					// tools of the current context; this agent's own before and after chains are
					// skipped in that case.
					if (tool instanceof Agent) {
						return __execute(tool, requestData, ctx.getAllTools(), chainContext, loggable);
					}
				}
				// The before-chain may rewrite the request, and its result feeds the dispatch,
				// whose result feeds the after-chain; the chains come from the agent even when
				// tool is now its non-agent default tool.
				requestData = fireBeforeToolChain(agent.asTool(), requestData, chainContext, loggable);
				requestData = __execute0(tool, requestData, tools, chainContext, loggable);
				requestData = fireAfterToolChain(agent.asTool(), requestData, chainContext, loggable);
				return requestData;
			}
		} else {
			return __execute0(tool, requestData, tools, chainContext, loggable);
		}
	}

	private InvokeData __execute0(Tool tool, InvokeData requestData, List<Tool> tools, AgentCall chainContext, boolean loggable) throws Throwable {
		// REACT tries a resolved action, then a choice among exported tools, then chat; CHOOSE
		// skips the action lookup; ACTION falls back to chat when no action resolves; CHAT always
		// talks to the model.
		ActionModel actionModel = tool.getActionModel();
		switch (actionModel) {
			case REACT: {
				Action action = getToolAction(tool);
				if (action != null) {
					return __action(action, tool, requestData, chainContext, loggable);
				} else {
					List<Tool> chooseTools = chooseExportedTools(tool, tools);
					if (!chooseTools.isEmpty()) {
						//choose act or chat
						return __choose(tool, requestData, chooseTools, chainContext, loggable);
					} else {
						//chat
						return __chat(tool, requestData, chainContext, loggable);
					}
				}
			}
			case CHOOSE: {
				List<Tool> chooseTools = chooseExportedTools(tool, tools);
				if (!chooseTools.isEmpty()) {
					//choose act or chat
					return __choose(tool, requestData, chooseTools, chainContext, loggable);
				} else {
					//chat
					return __chat(tool, requestData, chainContext, loggable);
				}
			}
			case ACTION: {
				Action action = getToolAction(tool);
				if (action == null) {//not define action
					//chat
					return __chat(tool, requestData, chainContext, loggable);
				} else {
					return __action(action, tool, requestData, chainContext, loggable);
				}
			}
			case CHAT:
				//chat
				return __chat(tool, requestData, chainContext, loggable);
			default:
				throw new UnsupportedOperationException("Unsupported action type: " + actionModel);
		}
	}

	private InvokeData __choose(Tool methodTool, InvokeData requestData, List<Tool> tools, AgentCall chainContext, boolean loggable) throws Throwable {
		// Normal choose: records the calling tool in the call chain and chats when the model
		// matches nothing.
		return __choose0(methodTool, requestData, tools, chainContext, false, loggable);
	}

	/**
	 * With onlyInvokeMatchedTool true, as MATCH chains use it, methodTool is not recorded and an
	 * unmatched reply returns the request unchanged instead of chatting.
	 */
	private InvokeData __choose0(Tool methodTool, InvokeData requestData, List<Tool> tools, AgentCall chainContext, boolean onlyInvokeMatchedTool, boolean loggable) throws Throwable {
		PromptBuilder chooseToolPrompt = new PromptBuilder();
		// Prompt layout: the request data joined by commas inside a fenced block, then the
		// instruction, then one numbered JSON description per tool.
		chooseToolPrompt.add("Question: \n```html\n").add(StringUtil.join(",", requestData)).add("\n```").addSeparator();
		chooseToolPrompt.addLine("Don't answer the question, just need to chosen the available tools, reply with available tool No.x (x is the tool number), otherwise return No.0: ");
		// Numbering starts at 1 so that No.0 can mean "no tool"; for example three tools are
		// listed as No.1, No.2 and No.3.
		int i = 0;
		for (Tool tool : tools) {
			Map<String, String> descMap = new HashMap<>();
			descMap.put("name", tool.getName());
			PromptBuilder promptBuilder = Prompt.builder();
			// The intent prompt describes the tool when set, otherwise its action prompt, and
			// either is rendered with the context variables.
			if (!StringUtil.isEmpty(tool.getIntentPrompt())) {
				promptBuilder.add(tool.getIntentPrompt());
			} else {
				promptBuilder.add(tool.getActionPrompt());
			}
			String prompt = promptBuilder.build(ctx.getContextVarProvider()).getContent();
			descMap.put("description", prompt);
			chooseToolPrompt.add("No.").add(++i).add(' ').add(JsonUtil.toJSONString(descMap));
			chooseToolPrompt.addLine();
		}
		if (loggable) {
			logger.info("try choose tool: " + tools.stream().map(Tool::getName).collect(Collectors.toList()));
		}
		// Polling inside the retried lambda lets each attempt observe a stop requested at the safe
		// point.
		String chosen = RetryUtils.withRetry(() -> {
			ctx.getSession().getSafePoint().poll();
			return ctx.getChatModel().generate(chooseToolPrompt.toString());
		}).getResult().getMessage();
		ctx.getSession().getSafePoint().poll();
		if (loggable) {
			logger.info("try choose tool reply: " + chosen);
		}
		// A reply "No.2" becomes "2" and picks tools.get(1); "No.0", a number beyond the list, or
		// any reply with extra characters such as "No. 2" falls through to the no-match path.
		if (chosen.startsWith("No.")) {
			chosen = chosen.substring(3);
		}
		if (chosen.matches("\\d+")) {
			i = Integer.parseInt(chosen);
			if (i > 0 && i <= tools.size()) {
				Tool tool = tools.get(i - 1);
				if (loggable) {
					logger.info("chosen tool-" + i + ": " + tool.getName() + "");
				}
				if (!onlyInvokeMatchedTool) {
					((AgentCallImpl)chainContext).addToolCall(methodTool);
				}
				// A chosen agent is called through its own instance inside its scope and its
				// result is wrapped directly; the tool output is stored even when the call throws,
				// with ret still null.
				if (tool instanceof Agent) {
					Object input = requestData.toArgument(Object.class, ctx);
					ctx.getContextVarProvider().setToolInput(tool, input);
					Object ret = null;
					try (AutoCloseable ac = intoScope((Agent) tool)) {
						ret = Agents.callAgent(((AgentImpl) tool).getAgentInstance(), input);
						return InvokeData.fromResult(ret);
					} finally {
						ctx.getContextVarProvider().setToolOutput(tool, ret);
					}
				} else {
					// A chosen plain tool is dispatched with an empty tool list, so REACT or
					// CHOOSE on it can no longer choose and ends in an action or a chat.
					return __execute(tool, requestData, Collections.emptyList(), chainContext, loggable);
				}
			}
		}
		if (loggable) {
			logger.info("No available tool matched, chat with the model.");
		}
		if (onlyInvokeMatchedTool) {
			// return requestData directly.
			return requestData;
		} else {
			return __chat(methodTool, requestData, chainContext, loggable);
		}
	}

	private InvokeData __action(Action action, Tool tool, InvokeData requestData, AgentCall chainContext, boolean loggable) throws Throwable {
		// Same before, act, after order as for agents, but with this tool's own chains.
		InvokeData beforeData = fireBeforeToolChain(tool, requestData, chainContext, loggable);
		InvokeData data = __action0(action, tool, beforeData, chainContext, loggable);
		return fireAfterToolChain(tool, data, chainContext, loggable);
	}

	/**
	 * Records the call, notifies listeners, converts the request twice (a generic value for the
	 * input variable, a typed value for the action's parameter), runs the action and stores its
	 * result as the tool output.
	 */
	private InvokeData __action0(Action action, Tool tool, InvokeData requestData, AgentCall chainContext, boolean loggable) throws Throwable {
		ctx.getSession().getSafePoint().poll();
		((AgentCallImpl)chainContext).addToolCall(tool);
		if (action == null) {
			throw new AgentDefineError("The action of tool  \"" + tool.getName() + "\" can't be empty.");
		}
		ctx.fireAgentListener(al -> al.onBeforeAction(tool, requestData, ctx));
		Object input = requestData.toReturn(Object.class, ctx);
		ctx.getContextVarProvider().setToolInput(tool, input);
		Class<?> actionParameterType = action.getParameterType();
		Object arg = requestData.toArgument(actionParameterType, ctx);
		Object value;
		if (loggable) {
			logger.info("[ACTION call \"" + tool.getAction() + "\"] " + arg);
			value = action.act(arg);
			logger.info("[ACTION return \"" + tool.getAction() + "\"] " + value);
		} else {
			value = action.act(arg);
		}
		ctx.getContextVarProvider().setToolOutput(tool, value);
		InvokeData ret = InvokeData.fromResult(value);
		ctx.fireAgentListener(al -> al.onAfterAction(tool, ret, ctx));
		// Polling after act makes a stop requested during the action surface before the result is
		// returned.
		ctx.getSession().getSafePoint().poll();
		return ret;
	}

	private InvokeData __chat(Tool tool, InvokeData requestData, AgentCall chainContext, boolean loggable) throws Throwable {
		InvokeData beforeData = fireBeforeToolChain(tool, requestData, chainContext, loggable);
		InvokeData data = __chat0(tool, beforeData, chainContext, loggable);
		return fireAfterToolChain(tool, data, chainContext, loggable);
	}

	private InvokeData __chat0(Tool tool, InvokeData args, AgentCall chainContext, boolean loggable) throws Throwable {
		SafePoint safePoint = ctx.getSession().getSafePoint();
		safePoint.poll();
		((AgentCallImpl)chainContext).addToolCall(tool);
		// An agent with a default action runs that action inside its own scope instead of
		// chatting, so the chat listeners do not fire.
		if (tool instanceof Agent) {
			String defaultAction = ((Agent) tool).getDefaultAction();
			if (!StringUtil.isEmpty(defaultAction)) {
				try (AutoCloseable ac = intoScope((Agent) tool)) {
					Action action = ctx.getAction(defaultAction);
					if (action == null) {
						throw new AgentDefineError("Agent " + tool.getName() + "'s action "
								+ defaultAction + " not define.");
					}
					return __action0(action, tool, args, chainContext, loggable);
				}
			}
		}

		ctx.fireAgentListener(al -> al.onBeforeChat(tool, args, ctx));
		Object input = args.toReturn(Object.class, ctx);
		ctx.getContextVarProvider().setToolInput(tool, input);
		ChatMemory memory = ctx.getMemory();
		// Memory counts as used unless the context holds the shared empty memory instance.
		boolean useMemory = memory != EmptyChatMemory.INSTANCE;
		VarProvider contextVarProvider = ctx.getContextVarProvider();
		List<ChatMessage> historyMessages = memory.messages();
		Agent agent = ctx.getAgent();
		// Inserts the rendered system prompt once: only with memory, only when the history does
		// not already start with a system message, and only when the agent's system prompt is
		// non-empty.
		if (useMemory && (historyMessages.isEmpty() || historyMessages.get(0).getType() != ChatMessageType.SYSTEM)
				&& !StringUtil.isEmpty(agent.getSystemPrompt())) {
			String sysMessage = Prompt.builder().add(agent.getSystemPrompt()).build(contextVarProvider).getContent();
			memory.add(new SystemMessage(sysMessage));
		}
		PromptBuilder promptBuilder = new PromptBuilder();
		String methodPrompt = tool.genActionPrompt(args, contextVarProvider);
		promptBuilder.add(methodPrompt);
		Class<?> returnType = null;
		// addToolCall ran just above, so a size of 1 means this chat is the first tool in the
		// chain; only then is the proxied method's return type used (String for the __INPUT__
		// method), otherwise null is passed to the parser factory.
		if (chainContext.getCalledTools().size() == 1) {
			if (chainContext.getMethodName().equalsIgnoreCase(AgentProxy.__INPUT__)) {
				returnType = String.class;
			} else {
				returnType = chainContext.getMethodReturnType();
			}
		}
		OutputParser outputParser = OutputParserFactory.createParser(returnType, tool, ctx);
		// Format instructions may depend on the chat model's name and are appended after a
		// separator only when non-empty.
		String formatPrompt = outputParser.outputFormatPrompt(ctx.getChatModel().name());
		if (!StringUtil.isEmpty(formatPrompt)) {
			promptBuilder.addSeparator().add(formatPrompt);
		}
		String inputMessage = promptBuilder.build(contextVarProvider).getContent();
		List<ChatMessage> messages = new ArrayList<>(10);
		UserMessage userMessage = new UserMessage(inputMessage);
		// History is copied before the new message is stored, so the user message is sent exactly
		// once; without memory it is sent alone.
		if (useMemory) {
			messages.addAll(memory.messages());
			memory.add(userMessage);
		}
		messages.add(userMessage);
		ctx.fireAgentListener(al -> al.onBeforeChatMessage(tool, messages, ctx));
		if (loggable) {
			logger.info("[CHAT call \"" + tool.getName() + "\"] " + messages);
		}
		// messages always holds the user message here, so this rejects only a lone user message
		// whose text is empty.
		if (!messages.isEmpty() && (messages.size() != 1 || !messages.get(0).getMessageText().isEmpty())) {
			AIMessage aiMessage = RetryUtils.withRetry(() -> {
				safePoint.poll();
				return ctx.getChatModel().generate(messages);
			}).getResult();
			if (useMemory) {
				memory.add(aiMessage, true);
			}
			// Streamed replies are echoed to standard output only when logging and stream
			// debugging are both on.
			if (loggable && aiMessage.isStream() && ctx.isDebugMessageStream()) {
				System.out.println("[DebugMessageStream]");
				System.out.println("-------------------------------------");
				aiMessage.getMessageStream().forEachRemaining(s -> {
					safePoint.poll();
					System.out.print(s);
				});
				System.out.println("\n-------------------------------------");
			}
			safePoint.poll();
			Object value;
			// A streamed reply for a string parser is returned as the stream itself, leaving
			// consumption to the caller; every other reply is parsed from its full text.
			if (outputParser instanceof StringParser && aiMessage.isStream()) {
				value = aiMessage.getMessageStream();
			} else {
				value = outputParser.parse(aiMessage.getMessageText());
			}
			ctx.getContextVarProvider().setToolOutput(tool, value);
			if (loggable) {
				logger.info("[CHAT return \"" + tool.getName() + "\"] " + value);
			}
			InvokeData ret = InvokeData.fromResult(value);
			ctx.fireAgentListener(al -> al.onAfterChat(tool, ret, ctx));
			safePoint.poll();
			return ret;
		} else {
			throw new ChatException("message content can not be empty");
		}
	}

	//==========================================
	// tools

	private InvokeData fireBeforeToolChain(Tool tool, InvokeData args, AgentCall chainContext, boolean loggable) throws Throwable {
		return doToolChain("fire before \"" + tool.getName() + '"', tool.getBeforeActionTools(), tool.getBeforeActionModel(), tool, args, chainContext, loggable);
	}

	private InvokeData fireAfterToolChain(Tool tool, InvokeData args, AgentCall chainContext, boolean loggable) throws Throwable {
		return doToolChain("fire  after \"" + tool.getName() + '"', tool.getAfterActionTools(), tool.getAfterActionModel(), tool, args, chainContext, loggable);
	}

	/**
	 * FLOW passes the request through each named tool in order, each output becoming the next
	 * input; MATCH lets the model pick at most one named tool and returns the request unchanged
	 * when none matches. An empty name list returns the request as is.
	 */
	private InvokeData doToolChain(String logTag, List<String> chainToolNames, BeforeOrAfterActionModel actionModel, Tool tool, InvokeData requestData, AgentCall chainContext, boolean loggable) throws Throwable {
		if (chainToolNames.isEmpty()) {
			return requestData;
		}
		List<Tool> allTools = ctx.getAllTools();
		// Name lookup over all tools of the current context; with duplicate names the last tool
		// wins.
		Map<String, Tool> toolMap = new HashMap<>(allTools.size());
		for (Tool item : allTools) {
			toolMap.put(item.getName(), item);
		}
		switch (actionModel) {
			case FLOW: {
				for (String toolName : chainToolNames) {
					if (loggable) {
						logger.info(logTag + " by flow: " + toolName);
					}
					Tool chainTool = toolMap.get(toolName);
					// Each flow tool may choose among other exported tools, minus the tool owning
					// this chain, so the owner cannot be picked from inside its own chain.
					List<Tool> tools = chooseExportedTools(chainTool, allTools);
					tools.remove(tool);
					requestData = __execute(chainTool, requestData, tools, chainContext, loggable);
				}
			}
			// This return closes the FLOW case, so FLOW never falls through into MATCH.
			return requestData;
			case MATCH: {
				if (loggable) {
					logger.info(logTag + " by match: " + chainToolNames);
				}
				List<Tool> chooseTools = new ArrayList<Tool>(chainToolNames.size());
				for (String toolName : chainToolNames) {
					Tool chainTool = toolMap.get(toolName);
					chooseTools.add(chainTool);
				}
				return __choose0(tool, requestData, chooseTools, chainContext, true, loggable);
			}
			default:
				throw new UnsupportedOperationException("Unsupported action model at " + logTag);
		}
	}

	//==========================================
	// actions

	public Action getToolAction(Tool tool) {
		// Resolution order: an empty expression gives null; then an action registered in the
		// context; then a cached or newly built reflective action for class#method. An expression
		// without '#' throws IllegalArgumentException, and a failed build is not cached.
		String actionExpression = tool.getActionExpression(ctx);
		if (StringUtil.isEmpty(actionExpression)) {
			return null;
		}
		Action action = ctx.getAction(actionExpression);
		if (action != null) {
			return action;
		}
		return actionMap.computeIfAbsent(actionExpression, exp -> {
			// The split is at the first '#', so "pkg.Helper#run" gives class "pkg.Helper" and
			// method "run".
			int p = exp.indexOf('#');
			if (p != -1) {
				String name = exp.substring(0, p);
				String methodName = exp.substring(p + 1);
				Class<?> cls;
				try {
					cls = Class.forName(name);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				Object obj = objectMap.computeIfAbsent(cls, (clazz) -> {
					// Interfaces cannot be instantiated; only the agent's own interface maps to
					// the agent instance.
					if (clazz.isInterface()) {
						return (clazz == ctx.getAgentClass())
								? ((AgentImpl) ctx.getAgent()).getAgentInstance()
								: null;
					} else {
						try {
							try {
								// Prefers a constructor taking an AgentContext, given the current
								// ctx; otherwise the no-argument constructor is used.
								Constructor<?> cc = clazz.getConstructor(AgentContext.class);
								if (Modifier.isPublic(cc.getModifiers())) {
									return cc.newInstance(ctx);
								}
							} catch (NoSuchMethodException ignored) {
							}
							return clazz.newInstance();
						} catch (Exception e) {
							throw ExceptionUtil.asRuntimeException(e);
						}
					}
				});
				Method[] ms = cls.getMethods();
				// Takes the first public, non-abstract method with that name while scanning from
				// the end, ignoring parameter types; with overloads the choice follows getMethods
				// order, which is not fixed.
				for (int i = ms.length - 1; i >= 0; --i) {
					Method method = ms[i];
					if (Modifier.isPublic(method.getModifiers()) && methodName.equals(method.getName())
							&& !Modifier.isAbstract(method.getModifiers())) {
						return new MethodAction<>(tool, obj, method, ctx);
					}
				}
			}
			throw new IllegalArgumentException("Not define tool: " + exp);
		});
	}

	/**
	 * Candidates are the other exported tools whose model is REACT, ACTION or CHAT, so CHOOSE
	 * tools are excluded, and whose parameter count equals methodTool's; an empty input gives an
	 * immutable empty list.
	 */
	private List<Tool> chooseExportedTools(Tool methodTool, List<Tool> tools) {
		if (tools.isEmpty()) {
			return Collections.emptyList();
		}
		int parameterCount = methodTool.getParameters().size();
		List<Tool> chooseTools = new ArrayList<>(tools.size() - 1);
		for (Tool tool : tools) {
			if (tool != methodTool && tool.isExport()) {
				ActionModel toolActionModel = tool.getActionModel();
				if ((toolActionModel == ActionModel.REACT
						|| toolActionModel == ActionModel.ACTION
						|| toolActionModel == ActionModel.CHAT)
						&& tool.getParameters().size() == parameterCount) {
					chooseTools.add(tool);
				}
			}
		}
		return chooseTools;
	}

	/**
	 * Saves the current ctx, makes the agent's context current with the old one as parent, and
	 * returns a closer that pops the last saved context; because it pops rather than restoring a
	 * captured value, nested scopes must close in LIFO order, which try-with-resources keeps.
	 */
	private AutoCloseable intoScope(Agent agent) {
		AgentContextImpl next = (AgentContextImpl) Agents.getAgentContext(((AgentImpl)agent).getAgentInstance());
		if (next == ctx) {
			return EMPTY_AUTO_CLOSEABLE;
		}
		ctxQueue.add(ctx);
		next.setParent(ctx);
		ctx = next;
		return () -> ctx = ctxQueue.removeLast();
	}
}
