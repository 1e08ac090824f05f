/*
 * Runs on each agent to resolve the name localhost to its textual IP address, or to record why the
 * lookup failed, then turns each host's result into a sanity message when outputs are merged. Run
 * and gather share only the localhostIp and localHostIpError fields of InspectorOutput.
 */
package com.wellerix.cmf.inspector;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Strings;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;

/**
 * Check if localhost resolves to 127.0.0.1.
 */
public class LocalhostSanityInspection implements Inspection {
  enum I18nKeys implements I18nKey {
    /**
     * Both keys take two arguments: the host name, then either the resolved address or the lookup
     * error text.
     */
    LOCALHOST_ERROR("message.inspector.localhostSanityError", 2),
    LOCALHOST_FAILED_TO_RESOLVE("message.inspector.localhostFailedToResolve", 2);
    private String key;
    private int argc;

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }
    public String getKey() { return key; }
    public int getNumArgs() { return argc; }
  }

  @Override
  public void run(InspectorInput input, InspectorOutput output) {
    try {
      // Resolve the Ip address of localhost 
      // getHostAddress() method returns the IP address as a string in textual presentation.
      output.localhostIp = InetAddress.getByName("localhost").getHostAddress();
    } catch (UnknownHostException e) {
      output.localHostIpError = e.getMessage();
    }
  }
  
  @Override
  public void gather(Collection<DbHost> ignored,
      Collection<InspectorOutput> outputs,
      InspectorMerge merge) {
    for (InspectorOutput o : outputs) {
      if (Strings.isNullOrEmpty(o.localHostIpError)) {
        // localhost lookup successful in the agent
        if (!"127.0.0.1".equals(o.localhostIp)) {
          merge.failedLocalhostSanityMessages.add(MessageWithArgs.of(I18nKeys.LOCALHOST_ERROR.key,
            o.hostname, o.localhostIp));
        }
      } else {
        // localhost lookup exception in the agent
        merge.failedLocalhostSanityMessages.add(MessageWithArgs.of(I18nKeys.LOCALHOST_FAILED_TO_RESOLVE.key,
            o.hostname, o.localHostIpError));
      }
    }
  }
}
