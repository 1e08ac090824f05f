package com.wellerix.server.cmf.jython;

import com.google.common.annotations.VisibleForTesting;

import java.util.Properties;

import org.apache.cxf.common.util.StringUtils;
import org.python.util.PythonInterpreter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.stereotype.Component;

/**
 * Spring factory that creates initialized PythonInterpreter instances.
 */
@Component
public class PythonInterpreterFactory
implements FactoryBean<PythonInterpreter> {
  private static final Logger LOG =
    LoggerFactory.getLogger(PythonInterpreterFactory.class);
  private static final String PYTHON_HOME_KEY = "python.home";

  /**
   * Get a new PythonInterpreter object that is initialized, with the site
   * module imported and run.
   *
   * {@inheritDoc}
   */
  @Override
  public PythonInterpreter getObject() throws Exception {
    PythonInterpreter interpreter = createPythonInterpreter();
    // The site module is imported and its main run explicitly, so each interpreter gets the site
    // setup before it is handed out.
    interpreter.exec("import site");
    interpreter.exec("site.main()");
    return interpreter;
  }

  // Package private to make testing easy
  @VisibleForTesting
  PythonInterpreter createPythonInterpreter() {
    /*
     * Reinitialize the PythonInterpreter with the system properties before
     * creating a new one.
     */
    if (StringUtils.isEmpty(System.getProperty(PYTHON_HOME_KEY))) {
      // A missing python.home only logs a warning; creation still goes ahead with whatever
      // defaults Jython picks.
      LOG.warn("You may want to set your python home. Set variable: " +
        PYTHON_HOME_KEY);
    }
    // Re-reads the current system properties each time, so a python.home set after startup takes
    // effect for the next interpreter.
    PythonInterpreter.initialize(System.getProperties(), new Properties(), new String[0]);
    return new PythonInterpreter();
  }

  @Override
  public Class<?> getObjectType() {
    return PythonInterpreter.class;
  }

  @Override
  public boolean isSingleton() {
    // Spring caches the one interpreter built by getObject and hands the same instance to every
    // consumer.
    return true;
  }

}
