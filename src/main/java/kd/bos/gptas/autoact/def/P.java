/*
 * Runtime annotation for method parameters: gives each one a name, plus an optional description, a
 * source tool name and a required flag.
 */
package kd.bos.gptas.autoact.def;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface P {

    /**
     * 参数名称
     */
    String value();

    /**
     * 参数描述
     */
    String desc() default "";

    /**
     * 如果参数值来自其他Tool动作的结果，可以添加工具名称
     */
    String inputTool() default "";

    /**
     * 参数值是否必须有值，配合检查
     * @return 是否必填
     */
    boolean required() default false;


}
