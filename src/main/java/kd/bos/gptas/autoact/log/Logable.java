/*
 * Gives every implementing class one shared SLF4J logger, named by GlobalConfig.LOGGER_NAME and
 * held as an interface constant.
 */
package kd.bos.gptas.autoact.log;

import kd.bos.gptas.autoact.config.GlobalConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Logable {
    static final Logger logger = LoggerFactory.getLogger(GlobalConfig.LOGGER_NAME);
}
