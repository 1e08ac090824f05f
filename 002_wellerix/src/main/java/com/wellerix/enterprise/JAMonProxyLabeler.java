package com.wellerix.enterprise;

import com.jamonapi.proxy.MonProxyFactory;
import com.jamonapi.proxy.MonProxyLabeler;

import java.lang.reflect.Method;

/**
 * Labels the JAMon measurements of proxied calls by the short name of the
 * interface and the method, e.g. "AgentProtocol.heartbeat()".
 */
public class JAMonProxyLabeler extends MonProxyLabeler {

  /** Makes this the labeler of all JAMon proxies created from now on. */
  public static void setAsDefault() {
    MonProxyFactory.setLabelFactory(new JAMonProxyLabeler());
  }

  private static String label(Method method) {
    return method.getDeclaringClass().getSimpleName() + "." + method.getName() + "()";
  }

  @Override
  public String getSummaryLabel(Method method) {
    return label(method);
  }

  @Override
  public String getExceptionLabel(Method method) {
    return label(method) + " exception";
  }

  @Override
  public Object clone() {
    return new JAMonProxyLabeler();
  }
}
