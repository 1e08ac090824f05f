package com.wellerix.enterprise.debug;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A debug page with the JVM's JMX beans as JSON. The parameter "qry"
 * narrows them to an object name pattern, e.g. "java.lang:type=Memory".
 */
public class JmxJsonServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;
  private static final Logger LOG = LoggerFactory.getLogger(JmxJsonServlet.class);

  private transient JmxJsonWriter writer;

  @Override
  public void init() {
    writer = new JmxJsonWriter(true);
  }

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) {
    try {
      response.setContentType("application/json; charset=UTF-8");
      writer.write(response.getWriter(), request.getParameter("qry"));
    } catch (IOException e) {
      LOG.warn("Could not write the JMX beans", e);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }
}
