package com.wellerix.server.cmf.jython.components;

import com.wellerix.server.cmf.jython.JythonObjectFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.cxf.common.util.StringUtils;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.util.PythonInterpreter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JythonObjectFactoryImpl implements JythonObjectFactory {
  private static final Logger LOG = LoggerFactory
      .getLogger(JythonObjectFactoryImpl.class);
  private static final String IMPORT_MODULE_FORMAT = "from %s import %s";

  private final PythonInterpreter interpreter;

  @Autowired
  public JythonObjectFactoryImpl(PythonInterpreter interpreter) {
    this.interpreter = interpreter;
  }

  /**
   * Converts a string array to a PyObject array.
   *
   * @param args mandatory list of input argument
   *
   * @return a PyObject array
   */
  private PyObject[] convertArgs(String[] args) {
    Preconditions.checkNotNull(args);
    // The list is pre-sized to the argument count; an empty array yields an empty PyObject array,
    // so the module is called with no arguments.
    List<PyObject> pyArgs = Lists.newArrayListWithExpectedSize(args.length);
    for (String arg: args) {
      pyArgs.add(new PyString(arg));
    }
    return pyArgs.toArray(new PyObject[args.length]);
  }

  /**
   * Creates a java object from a jython module.
   * @param javaType The java interface of the object
   * @param jythonModuleName The name of the jython module and class
   * @param args The args necessary to construct the object.
   *
   * @return The java object, implementing the class from {@code javaType}
   * @param <T> The class from {@code javaType}
   */
  @Override
  public <T> T createObject(Class<T> javaType, String jythonModuleName,
          String... args) {
    Preconditions.checkNotNull(javaType);
    // The module name is used twice, as module and as class name, so "foo" runs "from foo import
    // foo" and the class must share its module's name.
    Preconditions.checkArgument(!StringUtils.isEmpty(jythonModuleName));
    Preconditions.checkNotNull(interpreter);
    // Only interfaces are accepted, since the Jython class is expected to implement javaType for
    // the __tojava__ conversion below.
    Preconditions.checkArgument(javaType.isInterface());

    LOG.info("Constructing Jython object factory");

    // Load the module's code into the interpreter and call it to construct
    // a new jython object
    interpreter.exec(
        String.format(IMPORT_MODULE_FORMAT, jythonModuleName, jythonModuleName));

    // The name bound by the import is the class, so calling it constructs an instance with every
    // argument passed as a Python string.
    PyObject pyModule = interpreter.get(jythonModuleName);
    PyObject pyInstance = pyModule.__call__(convertArgs(args));

    // Convert the jython object to a java object
    Object javaInt = pyInstance.__tojava__(javaType);
    LOG.info("Finished constructing Jython object factory");

    // Throws ClassCastException if the Jython object does not implement javaType.
    return javaType.cast(javaInt);
  }
}
