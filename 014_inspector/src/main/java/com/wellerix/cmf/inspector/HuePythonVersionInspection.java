/*
 * Checks on each host whether any required Python version, currently only 2.7, is found by which
 * after the optional python27 environment is enabled. The run step records the first version
 * found, or the text of an exception, on the host's output. The gather step groups hosts without a
 * usable version by message.
 */
package com.wellerix.cmf.inspector;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class HuePythonVersionInspection implements Inspection {

  /**
   * The set keeps insertion order, so versions are tried in the listed order and the first one
   * found wins.
   */
  private static final Set<String> REQUIRED_PYTHON_VERSIONS_IN_CDH6 = Sets.newLinkedHashSet(ImmutableList.of("2.7"));

  public static enum I18nKeys implements I18nKey {
    HUE_PYVERSION_FOR_CDH6_NOT_FOUND("message.inspector.huePyVersionForCDH6NotFound.warning", 0),
    HUE_PYVERSION_DETECTION_EXCEPTION("message.inspector.huePyVersion.exception", 1),
    HUE_PYVERSION_OK("message.inspector.huePyVersion.good", 0);

    private final String key;
    private final int argc;

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    public int getNumArgs() {
      return argc;
    }
  }

  @Override
  public void run(InspectorInput input, InspectorOutput output) {
    // see if any of the required versions of python are available
	for (String version : REQUIRED_PYTHON_VERSIONS_IN_CDH6) {
	  // Only the exit code of which decides the result (0 when the binary is found); the command's
	  // output streams are never read.
	  String[] locateVersionedPythonBin = { "bash", "-c", "if [ -e /opt/rh/python27 ]; then source "
	      + "/opt/rh/python27/enable; fi; which python" + version};
      // The value stays -1 if exec or waitFor throws, so that version counts as not found and the
      // loop moves on.
      int exitCode = -1;
      try {
        exitCode = Runtime.getRuntime().exec(locateVersionedPythonBin).waitFor();
      } catch (Exception ex) {
        output.pythonVersionException = ex.getMessage();
      }
      
      // Since there is at least one version of python 'OK', stop looking
      if (exitCode == 0) {
        output.pythonVersionOk = true;
        // Clears any exception recorded while trying an earlier version, since a later version
        // succeeded.
        output.pythonVersionException = null;
        output.pythonVersionString = version;
        break;
      }
    } 
  }

  @Override
  public void gather(Collection<DbHost> hosts, Collection<InspectorOutput> outputs, InspectorMerge merge) {
    Multimap<MessageWithArgs, String> maps = LinkedHashMultimap.create();

    for (InspectorOutput o : outputs) {
      // Hosts whose recorded version is in the required set are skipped. For the rest, an
      // exception message takes precedence over the not-found warning.
      if (!REQUIRED_PYTHON_VERSIONS_IN_CDH6.contains(o.pythonVersionString)) {
    	if (o.pythonVersionException != null) {
          maps.put(MessageWithArgs.of(I18nKeys.HUE_PYVERSION_DETECTION_EXCEPTION, o.pythonVersionException),
            o.hostname);
        } else if (!o.pythonVersionOk) {
          maps.put(MessageWithArgs.of(I18nKeys.HUE_PYVERSION_FOR_CDH6_NOT_FOUND), o.hostname);
        } 
      }
    }

    // Each distinct message becomes one merged error listing its hosts in first-seen order.
    for (Map.Entry<MessageWithArgs, Collection<String>> e : maps.asMap().entrySet()) {
      InspectorMerge.MessageWithArgsForHosts m = new InspectorMerge.MessageWithArgsForHosts();
      m.messageWithArgs = e.getKey();
      m.hosts = e.getValue();
      merge.huePyVersionErrors.add(m);
    }
  }
}
