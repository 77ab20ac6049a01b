package kd.bos.gptas.autoact.shell;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.agent.Agents;
import kd.bos.gptas.autoact.agent.ChatBot;
import kd.bos.gptas.autoact.log.Logable;
import kd.bos.gptas.autoact.memory.ChatMemory;
import kd.bos.gptas.autoact.output.convert.ObjectConverter;
import kd.bos.gptas.autoact.tools.javascript.JavaScriptCalculator;
import kd.bos.gptas.autoact.tools.translator.LanguageTranslator;
import kd.bos.gptas.autoact.tools.weather.WeatherForecast;
import kd.bos.gptas.autoact.tools.websearcher.WebSearcher;

/**
 * A shell that can use and switch between multiple agents:
 * usage:
 * @{{agent}}: switch to another agent;
 * verbose: switch verbose mode of current agent;
 * clear: clear chat memory of current agent;
 * bye: exit;
 * message: send a message to current agent.
 */
public class AutoActShell implements Logable {
	
	private AgentContext ctx;
	
	/**
	 * TreeMap keeps agent names sorted, so the agent listing prints in alphabetical order.
	 */
	private Map<String, Object> agentMap = new TreeMap<>();
	
	private ChatBot chatBot;
	
	private Object currentAgent;
	
	public AutoActShell() {
		this("You are a helpful assistant");
	}
	
	public AutoActShell(String prompt) {
		// Init ChatBot
		chatBot = Agents.chatBotBuilder()
					.build();
		agentMap.put("default", chatBot);
		// switchAgent must run before the next line because it is what sets ctx.
		switchAgent(chatBot);
		// The system prompt is also the ChatBot's action prompt, so it carries the typed message.
		ctx.getAgent().setSystemPrompt(prompt + "\n{{__input__}}");
	}
	
	/**
	 * Verbose is reset to false on every switch, so a toggle does not survive switching away and
	 * back.
	 */
	private void switchAgent(Object agent) {
		this.currentAgent = agent;
		this.ctx = Agents.getAgentContext(agent);
		ctx.setVerbose(false);		
	}
	
	/**
	 * Reusing a name replaces the earlier entry; agents other than the chatbot are also attached
	 * as tools to the current agent's context.
	 */
	public void addAgent(String name, Object agentObject) {
		agentMap.put(name, agentObject);
		if (agentObject != chatBot) {
			ctx.addAgentAsTool(agentObject);
		}
	}

	public void run() {
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		PrintStream output = System.out;
		output.println("AutoAct Shell for " + ctx.getAgent().getAgentClass() + ":");
		output.println("cmd: {{message}}, @{{agent}}, clear, verbose, bye");
		// Only "bye" or end of input leaves the loop; any other failure is logged and the prompt
		// repeats.
		while (true) {
			try {
				output.print("AutoAct> ");
				String line = input.readLine();
				if (line == null) {
					break;
				}
				
				if ("bye".equals(line)) {
					break;
				}
				else if ("verbose".equals(line)) {
					ctx.setVerbose(!ctx.isVerbose());
					output.println("set verbose=" + ctx.isVerbose());
					continue;
				}
				else if ("clear".equals(line)) {
					ChatMemory mem = ctx.getMemory();
					int round = mem.round();
					int history = mem.messages().size();
					mem.clear();
					output.println("Last is " + round + "'th round, " + history + " history messages was cleared.");
					continue;
				}
				else if (line.startsWith("@") && line.indexOf(' ') == -1) {
					String agentName = line.substring(1);
					Object switchAssistant = agentMap.get(agentName);
					if (switchAssistant == null) {
						output.println("Not found agent: " + agentName);
						output.println("All agents: " + agentMap.keySet());
						continue;
						
					}
					switchAgent(switchAssistant);
					output.println("The current agent has been set to: [" + agentName + "] " + ctx.getAgent().getAgentClass().getName());
					continue;
				}
				else if (line.isEmpty()) {
					continue;
				}
				
				// The answer is a String or a stream of the model's reply; either is printed as text.
				String ret = ObjectConverter.convert(Agents.callAgent(currentAgent, line), String.class);
				output.println(ret);
			}
			catch (Exception t) {
				logger.error(t.getMessage(), t);
			}
		}
	}

	public static void main(String[] args) {
		// Web Searcher
		WebSearcher ws = Agents.builder(WebSearcher.class).verbose(true).build();
		
		// Math
		JavaScriptCalculator calc = Agents.builder(JavaScriptCalculator.class).verbose(false).build();
		
		// Weather Forecast
		WeatherForecast forecast = Agents.builder(WeatherForecast.class).verbose(false).build();
		
		// Language translator
		LanguageTranslator translator = new LanguageTranslator("German");
		// The translator is built inside LanguageTranslator, so verbose is set on its context here
		// rather than through a builder.
		Agents.getAgentContext(translator.getAgentObject()).setVerbose(false);
		
		AutoActShell shell = new AutoActShell();
		shell.addAgent("WeatherForecast", forecast);
		shell.addAgent("JavaScriptCalculator", calc);
		shell.addAgent("LanguageTranslator", translator.getAgentObject());
		
		shell.run();
	}

}
