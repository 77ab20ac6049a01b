/*
 * Wraps a Translator agent built with a MapVarProvider over a local map that holds the target
 * language, which defaults to English. The constructor stores the language first, then builds the
 * agent and gives it a MaxWindowChatMemory of size 1.
 */
package kd.bos.gptas.autoact.tools.translator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.agent.Agents;
import kd.bos.gptas.autoact.def.Agent;
import kd.bos.gptas.autoact.memory.MaxWindowChatMemory;
import kd.bos.gptas.autoact.prompt.var.MapVarProvider;

public class LanguageTranslator {
	
	private static final String LANGUAGE = "language";
	private final Translator translator;
	private final Map<String, Object> varMap = new HashMap<>();
	
	public LanguageTranslator() {
		this("English");
	}
	
	public LanguageTranslator(String language) {
		setLanguage(language);
		translator = Agents.builder(Translator.class, new MapVarProvider(varMap))
								.build();
		AgentContext context = Agents.getAgentContext(translator);
		context.setMemory(new MaxWindowChatMemory(1));
	}
	
	public String getLanguage() {
		return (String)varMap.get(LANGUAGE);
	}
	
	/**
	 * It is final because the constructor calls it, so a subclass override cannot run before the
	 * object is fully built.
	 */
	public final void setLanguage(String language) {
		varMap.put(LANGUAGE, language);
	}
	
	public Translator getAgentObject() {
		return translator;
	}
	
	@Agent("./language_translator.json")
	public static interface Translator {
		String translate(String text);
	}

}
