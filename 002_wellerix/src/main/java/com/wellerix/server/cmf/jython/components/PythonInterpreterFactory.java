/*
 * Builds the application's single Jython interpreter as a Spring FactoryBean. getObject calls
 * createPythonInterpreter, which initializes the Jython runtime from the JVM system properties and
 * constructs an interpreter. It then runs the site module's main() before handing the interpreter
 * out.
 */
package com.wellerix.server.cmf.jython.components;

import com.google.common.annotations.VisibleForTesting;

import java.util.Properties;

import org.apache.cxf.common.util.StringUtils;
import org.python.util.PythonInterpreter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.stereotype.Component;

/**
 * Creates a Python interpreter object for the application, initialized from
 * the system properties.
 */
@Component
public class PythonInterpreterFactory
  implements FactoryBean<PythonInterpreter> {
  private static final Logger LOG = LoggerFactory
  .getLogger(PythonInterpreterFactory.class);

  private static final String PYTHON_HOME_KEY = "python.home";

  @Override
  public PythonInterpreter getObject() throws Exception {
    LOG.info("Constructing Python interpreter");
    PythonInterpreter interpreter = createPythonInterpreter();

    // import site and add all the site related packages
    interpreter.exec("import site");
    // Relies on the previous exec having bound the name site in this interpreter's namespace.
    interpreter.exec("site.main()");

    LOG.info("Finished constructing Python interpreter");
    return interpreter;
  }

  @Override
  public Class<?> getObjectType() {
    return PythonInterpreter.class;
  }

  @Override
  public boolean isSingleton() {
    // Spring caches the one interpreter, so every bean injected with it shares one module
    // namespace.
    return true;
  }

  @VisibleForTesting
  PythonInterpreter createPythonInterpreter() {
    String pythonHome = System.getProperty(PYTHON_HOME_KEY);
    // A missing python.home only logs a warning; initialization still proceeds.
    if (StringUtils.isEmpty(pythonHome)) {
      LOG.warn("You may want to set your python home. Set variable: "
          + PYTHON_HOME_KEY);
    }
    
    // The static initialize must run before the constructor: JVM system properties, an empty
    // post-properties set and no argv.
    PythonInterpreter.initialize(
        System.getProperties(), new Properties(), new String[0]);
    return new PythonInterpreter();
  }
}
