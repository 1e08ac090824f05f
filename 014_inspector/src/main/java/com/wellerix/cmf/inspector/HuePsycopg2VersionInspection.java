/*
 * Checks on each host whether a Python 2.7 interpreter exists and, if so, which psycopg2 version
 * it imports. The host's output records the version, whether it meets the 2.5.4 minimum, or the
 * error text. The run step calls bash twice: first to locate python2.7, then to print psycopg2's
 * version. The second call first enables the optional python27 environment and uses the bundled
 * hue package directory when it exists. The gather step groups hosts by identical message, so
 * hosts with the same problem share one entry in the merged errors.
 */
package com.wellerix.cmf.inspector;

import com.wellerix.cmf.CommandRunner;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.version.VersionString;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class HuePsycopg2VersionInspection implements Inspection {

  /**
   * A found version at or above this one sets psycopg2VersionOk; anything lower leaves it unset.
   */
  static final VersionString MINIMUM_PSYCOPG2_VERSION = VersionString.of("2.5.4");

  public static enum I18nKeys implements I18nKey {
    HUE_PSYCOPG2VERSION_NOT_SUPPORTED("message.inspector.huePsycopg2Version.notSupported", 1),
    HUE_PSYCOPG2VERSION_NOT_FOUND("message.inspector.huePsycopg2Version.notFound", 0),
    HUE_PSYCOPG2VERSION_DETECTION_EXCEPTION("message.inspector.huePsycopg2Version.detection.exception", 1),
    HUE_PSYCOPG2VERSION_OK("message.inspector.huePsycopg2Version.ok", 0);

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

  /**
   * The environment script is sourced only when its directory exists, so other hosts fall back to
   * whatever python2.7 is on the PATH.
   */
  static final String ENABLE_PYTHON_27 = "if [ -e /opt/rh/python27 ]; then source /opt/rh/python27/enable; fi;";
  /**
   * Bash expands CMF_PACKAGE_DIR from the process environment, and PYTHONPATH is exported only
   * when a bundled psycopg2 directory exists under it.
   */
  static final String SET_PYTHONPATH = "if [ -d ${CMF_PACKAGE_DIR}/hue/psycopg2 ]; then export PYTHONPATH=${CMF_PACKAGE_DIR}/hue; fi;";
  /**
   * Prints only the first whitespace-separated token of psycopg2's version string, so a value like
   * "2.5.4 (dt dec)" becomes "2.5.4".
   */
  static final String GET_PSYCOPG2_VERSION = "echo $(`which python2.7` -c \"import psycopg2 ; print psycopg2.__version__.rsplit()[0]\");";

  private CommandRunner.CommandResult runWhichPythonCommand() {
    return CommandRunner.run(Lists.newArrayList("bash", "-c", ENABLE_PYTHON_27 + " echo $(which python2.7);"));
  }

  private CommandRunner.CommandResult runPsycopgVersionCommand() {
    return CommandRunner.run(Lists
        .newArrayList("bash", "-c", ENABLE_PYTHON_27 + SET_PYTHONPATH + GET_PSYCOPG2_VERSION));
  }

  @Override
  public void run(InspectorInput input, InspectorOutput output) {
    try {
      // check if python 2.7 is available
      CommandRunner.CommandResult pythonVersionCommandResult = runWhichPythonCommand();

      // Without a python2.7 on the PATH the method returns without setting any psycopg2 field on
      // the output.
      if (pythonVersionCommandResult.retcode != 0
          || StringUtils.isBlank(pythonVersionCommandResult.stdout.trim())) {
        return;
      }

      // check if psycopg2 >= 2.5.4 is available
      CommandRunner.CommandResult psycopgCommandResult = runPsycopgVersionCommand();

      // if python 2.7 is available and not broken... check what the version of psycopg2 is
      if (psycopgCommandResult.retcode != 0) {
        output.psycopg2VersionException = psycopgCommandResult.exception.getMessage();
      } else {
        // The command ends with echo, so a failed import normally still exits 0 with empty output.
        // That case arrives here as a blank string and leaves psycopg2Version unset.
        String foundVersionString = (psycopgCommandResult.stdout != null) ? psycopgCommandResult.stdout.trim() : "";
        if (!StringUtils.isBlank(foundVersionString)) {
          // got python 2.7 and psycopg2
          VersionString foundVersion = VersionString.of(foundVersionString);
          // The stored version feeds the NOT_SUPPORTED message in gather, so a found but older
          // version such as 2.5.3 is reported with its number.
          output.psycopg2Version = foundVersion.toString();
          // compare against minimum version
          if (foundVersion.compareTo(MINIMUM_PSYCOPG2_VERSION) >= 0) {
            // good enough - set ok = true. Anything else is not good enough (ie null or smaller)
            output.psycopg2VersionOk = true;
          }
        }
      }
    } catch (Exception e) {
      // exception checking for psycopg2
      output.psycopg2VersionException = e.getMessage();
    }
  }
  @Override
  public void gather(Collection<DbHost> hosts, Collection<InspectorOutput> outputs, InspectorMerge merge) {
    // LinkedHashMultimap keeps messages in first-seen order and ignores the same host added twice
    // under one message.
    Multimap<MessageWithArgs, String> maps = LinkedHashMultimap.create();
    Set<String> exceptionHosts = Sets.newHashSet();
    Set<String> failedHosts = Sets.newHashSet();
    for (InspectorOutput output : outputs) {
      // we only return one message per host
      if (output.psycopg2VersionException != null) {
        // An exception takes precedence, so each host contributes at most one message, and a host
        // that passed contributes none.
        exceptionHosts.add(output.hostname);
        maps.put(MessageWithArgs.of(I18nKeys.HUE_PSYCOPG2VERSION_DETECTION_EXCEPTION,
            output.psycopg2VersionException), output.hostname);
      } else if (!output.psycopg2VersionOk) {
        failedHosts.add(output.hostname);
        // A blank version means no version was detected, giving the argument-free NOT_FOUND
        // message rather than NOT_SUPPORTED.
        if (StringUtils.isBlank(output.psycopg2Version)) {
          maps.put(MessageWithArgs.of(I18nKeys.HUE_PSYCOPG2VERSION_NOT_FOUND), output.hostname);
        } else {
          maps.put(MessageWithArgs.of(I18nKeys.HUE_PSYCOPG2VERSION_NOT_SUPPORTED, output.psycopg2Version),
              output.hostname);
        }
      }
    }

    // asMap yields one entry per distinct message, with its hosts in insertion order, so each
    // becomes one merged error.
    for (Map.Entry<MessageWithArgs, Collection<String>> entry : maps.asMap().entrySet()) {
      InspectorMerge.MessageWithArgsForHosts m = new InspectorMerge.MessageWithArgsForHosts();
      m.messageWithArgs = entry.getKey();
      m.hosts = entry.getValue();
      merge.huePsycopg2VersionErrors.add(m);
    }
  }
}
