/*
 * Agent interface with no methods, declared only through its @Agent JSON file.
 */
package kd.bos.gptas.autoact.tools.javascript;

import kd.bos.gptas.autoact.def.Agent;

@Agent("./javascript_calculator.json")
public interface JavaScriptCalculator {

}
