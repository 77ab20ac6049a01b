/*
 * Finds classes carrying the Agent definition annotation by class path scanning and turns each
 * into an agent model, built from a JSON template when the annotation gives a model path and
 * otherwise from the class alone. The reflect info for each agent is cached twice: per package key
 * in a map of scanned lists, and per agent name in the map that lookups read. getAgentReflectInfo
 * tries the name map first, then the default packages, then a full scan. A package scan is served
 * by filtering a cached full scan when one exists, and per-key lock objects stop two threads from
 * scanning the same key at once.
 */
package kd.bos.gptas.autoact.agent.reflect;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.gptas.autoact.def.Agent;
import kd.bos.gptas.autoact.exception.AgentDefineError;
import kd.bos.gptas.autoact.prompt.loader.PromptLoader;
import kd.bos.gptas.autoact.util.JsonUtil;
import kd.bos.gptas.autoact.util.LRUCacheMap;
import kd.bos.gptas.autoact.util.StringUtil;

import org.reflections.Reflections;
import org.reflections.scanners.Scanners;
import org.reflections.util.ConfigurationBuilder;

/**
 * the agent scanner
 */
public final class AgentScanner {

    /**
     * 默认扫描包，System 属性 "agent_default_scan_packages"，默认值："kd."
     */
    public static final String DEFAULT_SCAN_PACKAGES = System.getProperty("agent_default_scan_packages", "kd.");

    /**
     * Key for a scan with no package restriction; genKey maps a null package array, an empty one
     * or a single empty package to it.
     */
    private static final String ALL_PACKAGE = "";
    /**
     * One lock object per scan key, created on demand, so scans of different keys can run in
     * parallel.
     */
    private static Map<String, Object> lockMap = new ConcurrentHashMap<>();
    /**
     * Scanned lists by key, held in an LRUCacheMap created with 512; a key missing here makes the
     * next scan of it read the class path again.
     */
    private static Map<String, List<AgentReflectInfo>> agentListMap = new LRUCacheMap<>(512);
    /**
     * Reflect info by agent name, filled by doScan; a later scan that finds the same name replaces
     * the entry.
     */
    private static Map<String, AgentReflectInfo> agentMap = new ConcurrentHashMap<>();
    private static Set<String> agentNameSet;

    /**
     * 获取 agent 反射信息，缓存中不存在时依次扫描默认包和所有包
     */
    public static AgentReflectInfo getAgentReflectInfo(String agentName) {
        AgentReflectInfo agent = agentMap.get(agentName);
        if (agent == null) {
            // The default packages are tried first because they cover fewer classes, and this
            // returns at once when their list is already cached.
            scanDefault();
            agent = agentMap.get(agentName);
            if (agent == null) {
                // Only a name absent from the default packages leads to a full class path scan.
                scanAll();
                agent = agentMap.get(agentName);
            }
        }

        // Null when no scanned class defines the name.
        return agent;
    }

    /**
     * 只读 set
     *
     * @return the names of all agents
     */
    public synchronized Set<String> getAllAgentNames() {
        if (agentNameSet == null) {
            agentNameSet = new HashSet<>();
            // The names are read from agentMap after a full scan, so they include every entry that
            // earlier scans put there.
            scanAll();
            for (AgentReflectInfo info : agentMap.values()) {
                agentNameSet.add(info.getName());
            }
        }

        agentNameSet = Collections.unmodifiableSet(agentNameSet);
        return agentNameSet;
    }

    /**
     * 扫描默认的代理包，System 属性 "agent_default_scan_packages"，默认值："kd."
     *
     * @return the scanned infos
     */
    public static List<AgentReflectInfo> scanDefault() {
        return scan(DEFAULT_SCAN_PACKAGES);
    }

    /**
     * 扫描所有代理。
     *
     * @return the scanned infos
     */
    public static List<AgentReflectInfo> scanAll() {
        return scan(ALL_PACKAGE);
    }

    /**
     * 内部扫描方法，根据 packages 扫描相应包下（含子包）的 agent 定义。
     */
    private static List<AgentReflectInfo> scan(String... packages) {
        // Example: scan("kd.") gives the key "[kd.]", while scan("") gives the empty full-scan
        // key.
        String key = genKey(packages);
        List<AgentReflectInfo> ret = agentListMap.get(key);
        if (ret != null) {
            return ret;
        }

        // No other cached list can serve a full scan, so it always goes to doScan.
        if (ALL_PACKAGE.equals(key)) {
            return doScan(ALL_PACKAGE);
        }

        // When a full scan is cached, a package scan filters it instead of reading the class path
        // again.
        List<AgentReflectInfo> all = agentListMap.get(ALL_PACKAGE);
        if (all == null) {
            return doScan(packages);
        }

        Set<String> pkSet = packagePrefixes(packages);

        ret = new ArrayList<>();
        for (AgentReflectInfo item : all) {
            AgentReflectInfo info = agentMap.get(item.getName());

            // Matching tests the class name against the dotted prefixes, so the package kd matches
            // kd.x.Y but not kdx.Y.
            String agentPK = info.getAgentClass().getName();
            for (String pk : pkSet) {
                if (agentPK.startsWith(pk)) {
                    ret.add(item);
                }
            }
        }

        // The filtered list is returned without being stored under its package key.
        return ret;
    }

    private static Set<String> packagePrefixes(String... packages) {
        Set<String> pkSet = new HashSet<>();
        for (String pk : packages) {
            if (!StringUtil.isEmpty(pk)) {
                // A trailing dot is added so that a prefix matches whole package segments only;
                // empty entries are dropped, which gives an empty set for a full scan.
                if (!pk.endsWith(".")) {
                    pk = pk + ".";
                }

                pkSet.add(pk);
            }
        }
        return pkSet;
    }

    private static String genKey(String... packages) {
        if (packages == null || packages.length == 0 || (packages.length == 1 && StringUtil.isEmpty(packages[0]))) {
            return ALL_PACKAGE;
        }

        // Order matters: ["a", "b"] and ["b", "a"] form different keys.
        return Arrays.asList(packages).toString();
    }

    private static List<AgentReflectInfo> doScan(String... packages) {
        String key = genKey(packages);

        List<AgentReflectInfo> ret = agentListMap.get(key);
        if (ret != null) {
            return ret;
        }

        // The first lookup skips locking when the list is cached. The second lookup, inside the
        // per-key lock, picks up a list stored by a thread that scanned while this one waited.
        Object lock = lockMap.computeIfAbsent(key, k -> new Object());
        synchronized (lock) {
            ret = agentListMap.get(key);
            if (ret != null) {
                return ret;
            }

            ret = new ArrayList<>(16);

            // forPackages only picks the class path roots, so the class files are kept to the
            // packages by the same prefix test as the filter over a cached full scan.
            Set<String> pkSet = packagePrefixes(packages);
            // Only the TypesAnnotated scanner is set, and that is what getTypesAnnotatedWith
            // reads.
            Reflections reflections = new Reflections(new ConfigurationBuilder()
                    .forPackages(packages)
                    .filterInputsBy(file -> file.endsWith(".class")
                            && (pkSet.isEmpty() || pkSet.stream().anyMatch(file.replace('/', '.')::startsWith)))
                    .setScanners(Scanners.TypesAnnotated));

            // Sorting by class name gives a fixed order to the returned list and to the agentMap
            // writes, whatever order the scanner returns.
            Set<Class<?>> set = new TreeSet<>(Comparator.comparing(Class::getName));
            set.addAll(reflections.getTypesAnnotatedWith(Agent.class));
            for (Class<?> agentClass : set) {
                Agent anAgent = agentClass.getAnnotation(Agent.class);
                if (anAgent == null) {
                    continue;
                }

                final kd.bos.gptas.autoact.model.Agent agent;

                // A non-empty model path loads a JSON template through PromptLoader and builds the
                // model from it; otherwise the model comes from the class alone.
                String modelPath = Agent.Paths.get(anAgent, agentClass);
                if (!StringUtil.isEmpty(modelPath)) {
                    String template = PromptLoader.get().loadAlternative(modelPath, null);
                    JSONObject jsonObject = JsonUtil.parseObject(template);

                    agent = kd.bos.gptas.autoact.model.Agent.from(agentClass, jsonObject);
                } else {

                    agent = kd.bos.gptas.autoact.model.Agent.from(agentClass);
                }

                AgentReflectInfo info = AgentReflectInfo.from(agent);
                ret.add(info);

                // The name check runs after the info joins the local list but before agentMap is
                // written. A failing name is therefore never put into agentMap, and because the
                // exception leaves the lock, nothing is cached for this key. The rethrown error
                // appends the defining class name.
                try {
                    Agent.Names.checkDefinedByAgentAPI(agent.getName());
                } catch (AgentDefineError e) {
                    throw new AgentDefineError(e.getMessage() + " @" + agent.getAgentClass().getName(), e);
                }

                agentMap.put(agent.getName(), info);
            }

            // The list is stored only after every class has been processed, so other threads never
            // see a partial list.
            agentListMap.put(key, ret);
        }

        return ret;
    }

}
