package kd.bos.gptas.autoact.def;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 如果 Agent 的 Function 被外部作为一个 Tool 使用，那么在这里数组中的项，将作为键值对配置为该 Tool 的指定项
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface KV {

    /**
     * @return Tool 配置项的 key
     */
    String key();

    /**
     * @return Tool 配置项的 value
     */
    String value();
}
