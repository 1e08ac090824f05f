/*
 * Renders merged inspector results as HTML. First comes a validations table with good or warning
 * rows for each check, then, when the default inspection group ran, a version table for each
 * cluster plus one for hosts outside any cluster. renderNoFlush walks the InspectorMerge fields
 * from top to bottom and hands repeated row shapes to private helpers, which share the icon and
 * collapsible-toggle snippets. A null result switches the whole table to a single error row.
 * Message arguments are HTML-escaped by htmlEscapeArgs before substitution, and the localized text
 * is then written unescaped so markup in translations survives.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.inspector.AnnotatedMessageWithArgs;
import com.wellerix.cmf.inspector.EtcHostsInspection;
import com.wellerix.cmf.inspector.ExtantInitdInspection;
import com.wellerix.cmf.inspector.HuePsycopg2VersionInspection;
import com.wellerix.cmf.inspector.HuePythonVersionInspection;
import com.wellerix.cmf.inspector.Inspection;
import com.wellerix.cmf.inspector.InspectorMerge;
import com.wellerix.cmf.inspector.ParcelPackageConflictInspection;
import com.wellerix.cmf.inspector.SwappinessInspection;
import com.wellerix.cmf.service.HostUtils;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.HostGroup;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.Css;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InspectorOutputImpl
  extends org.jamon.AbstractTemplateImpl
  implements InspectorOutput.Intf
{
    /**
     * Merged inspector results, read only while rendering. When null, the validations table shows
     * one error row and the version summary is skipped entirely.
     */
    private final InspectorMerge output;
    /**
     * Text for the error row, used only when output is null. It is HTML-escaped when written, and
     * a localized fallback is used if it is null.
     */
    private final String error;
  
  /**
   * Applies defaults for optional template arguments: error becomes null unless the caller
   * explicitly set it, so the constructor never reads an unset value.
   */
  protected static InspectorOutput.ImplData __jamon_setOptionalArguments(InspectorOutput.ImplData p_implData)
  {
    if(!p_implData.getError__IsNotDefault())
    {
      p_implData.setError(null);
    }
    return p_implData;
  }
  
  public InspectorOutputImpl(org.jamon.TemplateManager p_manager, InspectorOutput.ImplData p_implData)
  {
    // The defaults are applied inside the super call, so by the time getError is read below, the
    // optional argument already holds its final value.
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    output = p_implData.getOutput();
    error = p_implData.getError();
  }
  
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The stylesheet include is written first so the table classes used below are defined by the
    // time the markup appears.
    Css _jamon_css = new Css(getTemplateManager());
    _jamon_css.renderNoFlush(jamonWriter, "/static/cms/css/InspectorOutput.css");
    jamonWriter.write("\n\n<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.validations") ), jamonWriter);
    jamonWriter.write("</h2>\n<table class=\"table table-condensed cmf-inspector-validations-table\">\n    ");
    // Without results there is nothing to validate, so this branch writes a single danger row and
    // closes the table.
    if (output == null) {
      jamonWriter.write("\n        <tr class=\"danger\">\n            <td class=\"widthMin\">");
      __jamon_innerUnit__badIcon(jamonWriter);
      jamonWriter.write("</td>\n            <td>\n                ");
      // A caller-supplied error is untrusted text and is HTML-escaped, while the fallback comes
      // from the message bundle and is written as-is.
      if (error != null) {
        jamonWriter.write("\n                    ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( error ), jamonWriter);
        jamonWriter.write("\n                ");
      } else {
        jamonWriter.write("\n                    ");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.inspector.couldNotRun") ), jamonWriter);
        jamonWriter.write("\n                ");
      }
      jamonWriter.write("\n            </td>\n        </tr>\n    ");
    } else {
      jamonWriter.write("\n        ");
      // failedHostsWithError maps each failed host to its error text; an empty map means the
      // inspector subcommand succeeded everywhere.
      if (output.failedHostsWithError.isEmpty()) {
        jamonWriter.write("\n            <tr class=\"good\">\n                <td class=\"widthMin\">");
        __jamon_innerUnit__goodIcon(jamonWriter);
        jamonWriter.write("</td>\n                <td>\n                    ");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.inspector.inspectorRanOnAllHosts", Integer.toString(output.successfulSubcommands)) ), jamonWriter);
        jamonWriter.write("\n                </td>\n            </tr>\n        ");
      } else {
        jamonWriter.write("\n            <tr class=\"warning\">\n                <td class=\"widthMin\">");
        __jamon_innerUnit__warningIcon(jamonWriter);
        jamonWriter.write("</td>\n                <td>\n                    ");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.inspector.inspectorFailedOnFollowingHosts") ), jamonWriter);
        jamonWriter.write("\n                    ");
        __jamon_innerUnit__renderToggle(jamonWriter);
        jamonWriter.write("\n                    <div style=\"display: none\">\n                    ");
        // Inverts host→error into error→hosts so each distinct error is listed once. For example,
        // {a: X, b: X, c: Y} becomes X→[a, b] and Y→[c].
        ArrayListMultimap<String, String> failedHostsByError = ArrayListMultimap.create();
        for (Map.Entry<String, String> e: output.failedHostsWithError.entrySet()) {
          failedHostsByError.put(e.getValue(), e.getKey());
        }
        // The linked map keeps the grouping order, and its key is the compressed host-group text,
        // so each list item reads "hosts: error".
        Map<String, String> errorsByHosts = Maps.newLinkedHashMap();
        for (Map.Entry<String, Collection<String>> e : failedHostsByError.asMap().entrySet()) {
          HostGroup hostGroup = new HostGroup(e.getValue());
          errorsByHosts.put(hostGroup.toString(), e.getKey());
        }
        jamonWriter.write("<ul class=\"list-unstyled unstyled\">\n                        ");
        for (Map.Entry<String, String> e : errorsByHosts.entrySet()) {
          jamonWriter.write("\n                            <li>");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( e.getKey() ), jamonWriter);
          jamonWriter.write(": ");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( e.getValue() ), jamonWriter);
          jamonWriter.write("</li>\n                        ");
        }
        jamonWriter.write("\n                    </ul>\n                    ");
        // The success count is repeated inside the collapsed details, so the expanded view shows
        // both the failures and how many hosts ran.
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.inspector.inspectorRanSuccessfullyOnHosts", Integer.toString(output.successfulSubcommands)) ), jamonWriter);
        jamonWriter.write("\n                    </div>\n                </td>\n            </tr>\n        ");
      }
      jamonWriter.write("\n\n        ");
      // With zero successful subcommands there is no data to judge, so one warning replaces every
      // per-inspection row; the version-message loop after this block still runs.
      if (output.successfulSubcommands == 0) {
        jamonWriter.write("\n          <tr class=\"warning\">\n              <td>");
        __jamon_innerUnit__warningIcon(jamonWriter);
        jamonWriter.write("</td>\n              <td>\n                  ");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.inspector.inspectorNoSuccessfulSubcommands") ), jamonWriter);
        jamonWriter.write("\n              </td>\n          </tr>\n        ");
      } else {
        jamonWriter.write("\n          ");
        // Rows for the default inspection group appear only when that group is in the inspections
        // set; a null set skips them.
        if ((output.inspections != null) && (output.inspections.contains(Inspection.Inspections.DEFAULT))) {
          jamonWriter.write("\n            ");
          // Each messageWithArgs call writes exactly one row: the good key when the list is empty,
          // otherwise the following key with a collapsible list of messages.
          __jamon_innerUnit__messageWithArgs(jamonWriter, output.hostDnsMessages, "message.inspector.hostResolutionFailures", "message.inspector.hostsResolvedCorrectly");
          jamonWriter.write("\n\n            ");
          __jamon_innerUnit__messageWithArgs(jamonWriter, output.extantInitdErrors, ExtantInitdInspection.I18nKeys.FOLLOWING_ERRORS.getKey(), ExtantInitdInspection.I18nKeys.NO_ERRORS.getKey());
          jamonWriter.write("\n\n            ");
          __jamon_innerUnit__messageWithArgs(jamonWriter, output.etcHostsMessages, EtcHostsInspection.I18nKeys.FOLLOWING_ERRORS.getKey(), EtcHostsInspection.I18nKeys.NO_ERRORS.getKey());
          jamonWriter.write("\n\n            ");
          __jamon_innerUnit__messageWithArgs(jamonWriter, output.failedLocalhostSanityMessages, "message.inspector.localhostSanityFailures", "message.inspector.localhostSane");
          jamonWriter.write("\n\n            ");
          if (output.allHostsDnsMessages.isEmpty()) {
            jamonWriter.write("\n              <tr class=\"good\">\n                  <td>");
            __jamon_innerUnit__goodIcon(jamonWriter);
            jamonWriter.write("</td>\n                  <td>\n                      ");
            org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.inspector.pairwiseDnsCorrect") ), jamonWriter);
            jamonWriter.write("\n                  </td>\n              </tr>\n            ");
          } else {
            jamonWriter.write("\n              <tr class=\"warning\">\n                  <td>");
            __jamon_innerUnit__warningIcon(jamonWriter);
            jamonWriter.write("</td>\n                  <td>\n                    ");
            org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.inspector.pairwiseDnsFailuresFollowing") ), jamonWriter);
            jamonWriter.write("\n                    ");
            __jamon_innerUnit__renderToggle(jamonWriter);
            jamonWriter.write("\n                    <div style=\"display: none\">\n                      <ul class=\"list-unstyled unstyled\">\n                          ");
            // With 2500 messages, subList(0, 1000) renders the first 1000; with 40 messages,
            // Math.min gives 40 and the whole list renders.
            for (MessageWithArgs m : output.allHostsDnsMessages.subList(0, Math.min(output.allHostsDnsMessages.size(), 1000))) { // show at most 1000 entries
              jamonWriter.write("\n                              <li>");
              // Only the arguments are escaped, so translated text may carry its own markup while
              // host-supplied values cannot inject any.
              org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t(m.messageId, htmlEscapeArgs(m.args)) ), jamonWriter);
              jamonWriter.write("</li>\n                          ");
            }
            jamonWriter.write("\n                      </ul>\n                     </div>\n                  </td>\n              </tr>\n            ");
          }
          jamonWriter.write("\n\n            ");
          // A null time message means no clock problem was reported, so the good row is shown.
          if (output.timeInspectionMessage == null) {
            jamonWriter.write("\n              <tr class=\"good\">\n                  <td>");
            __jamon_innerUnit__goodIcon(jamonWriter);
            jamonWriter.write("</td>\n                  <td>\n                      ");
            org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.inspector.clocksInSync") ), jamonWriter);
            jamonWriter.write("\n                  </td>\n              </tr>\n            ");
          } else {
            jamonWriter.write("\n              <tr class=\"warning\">\n                  <td>");
            __jamon_innerUnit__warningIcon(jamonWriter);
            jamonWriter.write("</td>\n                  <td>\n                      ");
            org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t(output.timeInspectionMessage.messageId, htmlEscapeArgs(output.timeInspectionMessage.args)) ), jamonWriter);
            jamonWriter.write("\n                  </td>\n              </tr>\n            ");
          }
          jamonWriter.write("\n\n            ");
          // Timezone consistency is reported separately from clock sync; each gets its own row,
          // and a null message counts as good.
          if (output.timeInspectionTimezoneMessage == null) {
            jamonWriter.write("\n              <tr class=\"good\">\n                  <td>");
            __jamon_innerUnit__goodIcon(jamonWriter);
            jamonWriter.write("</td>\n                  <td>\n                      ");
            org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.inspector.timezonesConsistent") ), jamonWriter);
            jamonWriter.write("\n                  </td>\n              </tr>\n            ");
          } else {
            jamonWriter.write("\n              <tr class=\"warning\">\n                  <td>");
            __jamon_innerUnit__warningIcon(jamonWriter);
            jamonWriter.write("</td>\n                  <td>\n                      ");
            org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t(output.timeInspectionTimezoneMessage.messageId, htmlEscapeArgs(output.timeInspectionTimezoneMessage.args)) ), jamonWriter);
            jamonWriter.write("\n                  </td>\n              </tr>\n            ");
          }
          jamonWriter.write("\n\n            ");
          // Unlike the other checks, unexpected errors get no good row when the list is empty;
          // they are plain strings and are HTML-escaped item by item.
          if (!output.otherErrors.isEmpty()) {
            jamonWriter.write("\n              <tr class=\"warning\">\n                  <td>");
            __jamon_innerUnit__warningIcon(jamonWriter);
            jamonWriter.write("</td>\n                  <td>\n                    ");
            org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.inspector.unexpectedErrors") ), jamonWriter);
            jamonWriter.write("\n                    ");
            __jamon_innerUnit__renderToggle(jamonWriter);
            jamonWriter.write("\n                    <div style=\"display: none\">\n                      <ul class=\"list-unstyled unstyled\">\n                          ");
            for (String e : output.otherErrors) {
              jamonWriter.write("\n                              <li>");
              org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( e ), jamonWriter);
              jamonWriter.write("</li>\n                          ");
            }
            jamonWriter.write("\n                      </ul>\n                    </div>\n                  </td>\n              </tr>\n            ");
          }
          jamonWriter.write("\n\n            ");
          // Each messageWithArgsForHosts call writes one good row for an empty list, or one
          // warning row per message, with that message's host group collapsed beneath it.
          __jamon_innerUnit__messageWithArgsForHosts(jamonWriter, output.userGroupErrors, "message.inspector.usersAndGroups.noMissingUsersOrGroups");
          jamonWriter.write("\n\n            ");
          __jamon_innerUnit__messageWithArgsForHosts(jamonWriter, output.parcelPackageConflictErrors, ParcelPackageConflictInspection.I18nKeys.GOOD.getKey());
          jamonWriter.write("\n\n            ");
          __jamon_innerUnit__messageWithArgsForHosts(jamonWriter, output.kernelVersionErrors, "message.inspector.knownBadKernel.good");
          jamonWriter.write("\n\n            ");
          __jamon_innerUnit__messageWithArgsForHosts(jamonWriter, output.swappinessErrors, SwappinessInspection.I18nKeys.SWAPPINESS_GOOD.getKey());
          jamonWriter.write("\n\n            ");
          __jamon_innerUnit__messageWithArgsForHosts(jamonWriter, output.thpErrors, "message.inspector.transparentHugePages.good");
          jamonWriter.write("\n\n            ");
          __jamon_innerUnit__messageWithArgsForHosts(jamonWriter, output.huePyVersionErrors, HuePythonVersionInspection.I18nKeys.HUE_PYVERSION_OK.getKey());
          jamonWriter.write("\n\n            ");
          __jamon_innerUnit__messageWithArgsForHosts(jamonWriter, output.huePsycopg2VersionErrors, HuePsycopg2VersionInspection.I18nKeys.HUE_PSYCOPG2VERSION_OK.getKey());
          jamonWriter.write("\n          ");
        }
        jamonWriter.write("\n          ");
        // The security group is checked independently of the default group, so both sets of rows
        // can appear in one table.
        if ((output.inspections != null) && (output.inspections.contains(Inspection.Inspections.SECURITY))) {
          jamonWriter.write("\n            ");
          __jamon_innerUnit__messageWithArgsForHosts(jamonWriter, output.jceStrengthErrors, "message.inspector.jceStrength.good");
          jamonWriter.write("\n\n            ");
          // Each Kerberos configuration message gets its own warning row without a toggle, and
          // nothing is written when the list is empty.
          if (!output.etcKrbConfErrors.isEmpty()) {
            jamonWriter.write("\n              ");
            for (MessageWithArgs e : output.etcKrbConfErrors) {
              jamonWriter.write("\n              <tr class=\"warning\">\n                <td>");
              __jamon_innerUnit__warningIcon(jamonWriter);
              jamonWriter.write("</td>\n                <td>\n                  ");
              org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t(e.messageId, htmlEscapeArgs(e.args)) ), jamonWriter);
              jamonWriter.write("\n                </td>\n              </tr>\n              ");
            }
            jamonWriter.write("\n            ");
          }
          jamonWriter.write("\n          ");
        }
        jamonWriter.write("\n        ");
      }
      jamonWriter.write("\n        <!-- Summary Messages -->\n        ");
      // Version messages render for any non-null output, whatever the subcommand count or
      // inspection set. The CONCERNING annotation selects both the row class and the icon; every
      // other annotation renders as good.
      for(AnnotatedMessageWithArgs m: output.versionMessages) {
        jamonWriter.write("\n          <tr class=\"");
        if (m.annotation == AnnotatedMessageWithArgs.Annotation.CONCERNING) {
          jamonWriter.write("warning");
        } else {
          jamonWriter.write("good");
        }
        jamonWriter.write("\">\n            <td>\n            ");
        if (m.annotation == AnnotatedMessageWithArgs.Annotation.CONCERNING) {
          jamonWriter.write("\n              ");
          __jamon_innerUnit__warningIcon(jamonWriter);
          jamonWriter.write("\n            ");
        } else {
          jamonWriter.write("\n              ");
          __jamon_innerUnit__goodIcon(jamonWriter);
          jamonWriter.write("\n            ");
        }
        jamonWriter.write("\n            </td>\n            <td>\n              ");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t(m.messageId, htmlEscapeArgs(m.args)) ), jamonWriter);
        jamonWriter.write("\n            </td>\n           </tr>\n        ");
      }
      jamonWriter.write("\n    ");
    }
    // The table close is shared by both the null-output and results branches, so it sits outside
    // them.
    jamonWriter.write(" </table>\n<br>\n\n");
    if (output != null) {
      jamonWriter.write("\n  ");
      // The version summary reuses the default-group condition, so component tables appear only
      // when that group ran.
      if ((output.inspections != null) && (output.inspections.contains(Inspection.Inspections.DEFAULT))) {
        jamonWriter.write("\n    <h2>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.versionSummary") ), jamonWriter);
        jamonWriter.write("</h2>\n    ");
        for (Map.Entry<String, List<InspectorMerge.ComponentsWithHosts>> e : output.componentSetByCluster.entrySet()) {
          jamonWriter.write("\n      ");
          String clusterName = e.getKey();
          // allHosts collects every host seen in the cluster; its size is the total the helper
          // uses for the "all hosts" shortcut.
          Set<String> allHosts = Sets.newHashSet();
          // TreeMultimap keeps component infos in sorted key order, and the helper hides a
          // repeated name only when the same label appears on adjacent rows in that order.
          Multimap<InspectorMerge.InspectorComponentInfo, String> componentToHosts = TreeMultimap.create();
          // Each ComponentsWithHosts pairs several component infos with the hosts that reported
          // them, so every info is attached to each of those hosts.
          for (InspectorMerge.ComponentsWithHosts cw : e.getValue()) {
            for (InspectorMerge.InspectorComponentInfo ci : cw.componentInfo) {
              for (String host : cw.hosts) {
                componentToHosts.put(ci, host);
                allHosts.add(host);
              }
            }
          }
          __jamon_innerUnit__clusterComponentSetDetail(jamonWriter, clusterName, componentToHosts, allHosts);
          jamonWriter.write("\n    ");
        }
        jamonWriter.write("\n    ");
        // Hosts outside any cluster are gathered the same way into one pseudo-cluster.
        Set<String> allHosts2 = Sets.newHashSet();
        Multimap<InspectorMerge.InspectorComponentInfo, String> componentToHosts2 = TreeMultimap.create();
        Map<String,InspectorMerge.InspectorComponentInfo> nameToComponent2 = Maps.newHashMap();
        for (InspectorMerge.ComponentsWithHosts cw : output.componentSetNoCluster) {
          for (InspectorMerge.InspectorComponentInfo ci : cw.componentInfo) {
            for (String host : cw.hosts) {
              componentToHosts2.put(ci, host);
              allHosts2.add(host);
              nameToComponent2.put(ci.name, ci);
            }
          }
        }
        // The localized heading stands in for a cluster name; if no unclustered hosts exist,
        // allHosts2 is empty and the helper writes only a newline.
        __jamon_innerUnit__clusterComponentSetDetail(jamonWriter, I18n.t("label.hostsWithNoCluster"), componentToHosts2, allHosts2);
        jamonWriter.write("\n  ");
      }
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n\n");
  }
  
  /**
   * The red cross icon is used only for the row shown when output is null.
   */
  protected void __jamon_innerUnit__badIcon(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<i class=\"error fa fa-times-circle\"></i>\n");
  }
  
  /**
   * Renders one validation row from a message list: the good key when the list is empty, otherwise
   * the following key plus a collapsed list of localized, argument-escaped messages.
   */
  private void __jamon_innerUnit__messageWithArgs(final java.io.Writer jamonWriter, final List<MessageWithArgs> errors, final String following, final String good)
    throws java.io.IOException
  {
    if (errors.isEmpty()) {
      jamonWriter.write("\n    <tr class=\"good\">\n        <td>");
      __jamon_innerUnit__goodIcon(jamonWriter);
      jamonWriter.write("</td>\n        <td>\n            ");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t(good) ), jamonWriter);
      jamonWriter.write("\n        </td>\n    </tr>\n  ");
    } else {
      jamonWriter.write("\n    <tr class=\"warning\">\n        <td>");
      __jamon_innerUnit__warningIcon(jamonWriter);
      jamonWriter.write("</td>\n        <td>\n          ");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t(following) ), jamonWriter);
      jamonWriter.write("\n          ");
      __jamon_innerUnit__renderToggle(jamonWriter);
      jamonWriter.write("\n          <div style=\"display: none\">\n            <ul class=\"list-unstyled unstyled\">\n                ");
      for (MessageWithArgs m : errors) {
        jamonWriter.write("\n                    <li>");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t(m.messageId, htmlEscapeArgs(m.args)) ), jamonWriter);
        jamonWriter.write("</li>\n                ");
      }
      jamonWriter.write("\n            </ul>\n          </div>\n        </td>\n    </tr>\n  ");
    }
    jamonWriter.write("\n");
  }
  
  /**
   * Writes one component/version table for a cluster. It is called once per cluster and once for
   * unclustered hosts, with componentToHosts already sorted and allHosts giving the host total.
   */
  private void __jamon_innerUnit__clusterComponentSetDetail(final java.io.Writer jamonWriter, final String clusterName, final Multimap<InspectorMerge.InspectorComponentInfo, String> componentToHosts, final Set<String> allHosts)
    throws java.io.IOException
  {
    int totalCount = allHosts.size();
    // Counts distinct component infos for each raw component name. Multimap keys are unique, so a
    // count above 1 means the name was reported with differing info, for example name N at one
    // version on hosts a and b and at another version on c, giving count 2.
    Map<String, Integer> nameToCount = Maps.newHashMap();
    for (InspectorMerge.InspectorComponentInfo ci : componentToHosts.keySet()) {
      if (nameToCount.get(ci.name) != null) {
        nameToCount.put(ci.name, nameToCount.get(ci.name) + 1);
      } else {
        nameToCount.put(ci.name, 1);
      }
    }
    String currComponentName = "";
    String lastComponentName = "";
    // An empty host set produces no heading and no table, which keeps empty pseudo-clusters out of
    // the page.
    if (totalCount > 0) {
      jamonWriter.write("\n<h3>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( clusterName ), jamonWriter);
      jamonWriter.write("</h3>\n<table class=\"table table-condensed cmf-inspector-components-table\">\n  <thead>\n    <tr>\n      <th colspan=\"5\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.allHosts") ), jamonWriter);
      jamonWriter.write("</th>\n    </tr>\n    <tr>\n      <td colspan=\"5\">");
      // The header row lists every host in the cluster once as a compressed host group, above the
      // per-component rows.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( new HostGroup(allHosts).toString() ), jamonWriter);
      jamonWriter.write("</td>\n    </tr>\n  </thead>\n  <thead>\n    <tr>\n      <th class=\"name\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.cdhVersionTable.component") ), jamonWriter);
      jamonWriter.write("</th>\n      <th class=\"version\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.version") ), jamonWriter);
      jamonWriter.write("</th>\n      <th class=\"hosts\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hosts") ), jamonWriter);
      jamonWriter.write("</th>\n      <th class=\"release\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.release") ), jamonWriter);
      jamonWriter.write("</th>\n      <th class=\"cdhVersion\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.cdhVersion") ), jamonWriter);
      jamonWriter.write("</th>\n    </tr>\n  </thead>\n  <tbody>\n    ");
      for (InspectorMerge.InspectorComponentInfo ci : componentToHosts.keySet()) {
        jamonWriter.write("\n    ");
        Collection<String> hosts = componentToHosts.get(ci);
        currComponentName = HostUtils.getLabelForComponent(ci.name);
        // The label is compared with the previous row's label, so runs of the same component show
        // the name once, with blank name cells below it.
        boolean showLabel = !lastComponentName.equals(currComponentName);
        // The count is looked up by raw name, not display label. Every row of a name with several
        // infos is marked as a warning, not just the later ones.
        boolean showWarning = (nameToCount.get(ci.name) > 1);
        
        jamonWriter.write("<tr class=\"");
        if (showWarning) {
          jamonWriter.write("warning");
        } else {
          jamonWriter.write("good");
        }
        jamonWriter.write("\">\n      ");
        if (showLabel) {
          jamonWriter.write("\n        <td class=\"name ");
          // A warned run drops the bottom border under its label and adds a right border on each
          // cell, grouping the conflicting rows visually.
          if (showWarning) {
            jamonWriter.write("no-bottom-border right-border");
          }
          jamonWriter.write("\">");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( currComponentName ), jamonWriter);
          jamonWriter.write("</td>\n      ");
        } else {
          jamonWriter.write("\n        <td class=\"name ");
          if (showWarning) {
            jamonWriter.write("right-border");
          }
          jamonWriter.write("\"></td>\n      ");
        }
        jamonWriter.write("\n      ");
        // Updated after the name cell is written, so the next iteration compares against this
        // row's label.
        lastComponentName = currComponentName;
        
        String componentVersion = ci.componentVersion;
        // Both marker values are shown to the user as the localized "unavailable" label instead of
        // raw text.
        if (componentVersion.equals("NO_SCRIPT")) {
          componentVersion = I18n.t("label.unavailable");
        } else if (componentVersion.equals("NO_VERSION_FILE")) {
          componentVersion = I18n.t("label.unavailable");
        } else if (componentVersion.contains("java version \"") ||
            componentVersion.contains("openjdk version \"")) {
          // Reduce the java version output to the quoted version plus the runtime build
          String componentVersionDup = componentVersion;
          // Extracts the text between the first `version "` and the next quote. For example,
          // `openjdk version "11.0.2"` leaves 11.0.2, and if the closing quote is missing the
          // value stays unchanged.
          String JAVA_VERSION = "version \"";
          int javaVersionPos = componentVersion.indexOf(JAVA_VERSION);
          if (javaVersionPos != -1) {
            int endQuotePos = componentVersion.indexOf("\"", javaVersionPos + JAVA_VERSION.length());
            if (endQuotePos != -1) {
              componentVersion = componentVersion.substring(javaVersionPos + JAVA_VERSION.length(), endQuotePos);
            }
          }
          String JAVA_RUNTIME = "Runtime Environment ";
          // Searches the untouched copy, because componentVersion was already reduced to the
          // quoted version above.
          javaVersionPos = componentVersionDup.indexOf(JAVA_RUNTIME);
          if (javaVersionPos != -1) {
            // Despite its name, this holds the start of "(build ", so the substring runs from
            // after "Runtime Environment " up to that point.
            int endQuotePos = componentVersionDup.indexOf("(build ", javaVersionPos + JAVA_RUNTIME.length());
            if (endQuotePos != -1) {
              String tmpStr = componentVersionDup.substring(javaVersionPos + JAVA_RUNTIME.length(), endQuotePos);
              // When "(build " follows the prefix directly, the segment is empty and nothing is
              // appended. Otherwise, "…Runtime Environment 18.9 (build …" appends "18.9 " with a
              // space before it, giving "11.0.2 18.9 ".
              if (!tmpStr.isEmpty()) {
                componentVersion = componentVersion + " " + tmpStr;
              }
            }
          }
        }
        jamonWriter.write("<td class=\"wrap version\">\n        ");
        if (showWarning) {
          __jamon_innerUnit__warningIcon(jamonWriter);
        }
        jamonWriter.write(" ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( componentVersion ), jamonWriter);
        jamonWriter.write("\n      </td>\n      <td class=\"wrap hosts\">\n        ");
        // The "all hosts" label is used only when the component covers every host and there is
        // more than one host; a single-host cluster still names its host.
        if (hosts.size() == totalCount && totalCount > 1) {
          jamonWriter.write("\n          ");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.allHosts") ), jamonWriter);
          jamonWriter.write("\n        ");
        } else {
          jamonWriter.write("\n          ");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( new HostGroup(hosts).toString() ), jamonWriter);
          jamonWriter.write("\n        ");
        }
        jamonWriter.write("\n      </td>\n      ");
        // The release column maps the same two markers to "unavailable" but gets no Java-specific
        // trimming.
        String componentRelease = ci.componentRelease;
        if (componentRelease.equals("NO_SCRIPT")) {
          componentRelease = I18n.t("label.unavailable");
        } else if (componentRelease.equals("NO_VERSION_FILE")) {
          componentRelease = I18n.t("label.unavailable");
        }
        jamonWriter.write("<td class=\"wrap release\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( componentRelease ), jamonWriter);
        jamonWriter.write("</td>\n      <td class=\"wrap cdhVersion\">");
        // The message key is formed by appending the lowercased value, so each distinct value
        // needs a matching bundle entry.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.cdhVersionTable.version." + ci.cdhVersion.toLowerCase()) ), jamonWriter);
        jamonWriter.write("</td>\n    </tr>\n    ");
      }
      jamonWriter.write("\n  </tbody>\n</table>\n");
    }
    jamonWriter.write("\n");
  }
  
  protected void __jamon_innerUnit__goodIcon(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<i class=\"success fa fa-check-circle\"></i>\n");
  }
  
  protected void __jamon_innerUnit__icon(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<span class=\"icon\"></span>\n");
  }
  
  /**
   * Like messageWithArgs, but each message carries its own host set. That gives one warning row
   * per message with its hosts collapsed beneath it, or a single good row when the list is empty.
   */
  private void __jamon_innerUnit__messageWithArgsForHosts(final java.io.Writer jamonWriter, final List<InspectorMerge.MessageWithArgsForHosts> errors, final String good)
    throws java.io.IOException
  {
    if (errors.isEmpty()) {
      jamonWriter.write("\n    <tr class=\"good\">\n      <td>");
      __jamon_innerUnit__goodIcon(jamonWriter);
      jamonWriter.write("</td>\n      <td>\n        ");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t(good) ), jamonWriter);
      jamonWriter.write("\n      </td>\n    </tr>\n  ");
    } else {
      jamonWriter.write("\n    ");
      for (InspectorMerge.MessageWithArgsForHosts e : errors) {
        jamonWriter.write("\n      <tr class=\"warning\">\n        <td>");
        __jamon_innerUnit__warningIcon(jamonWriter);
        jamonWriter.write("</td>\n        <td>\n          ");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t(e.messageWithArgs.messageId, htmlEscapeArgs(e.messageWithArgs.args)) ), jamonWriter);
        jamonWriter.write("\n          ");
        __jamon_innerUnit__renderToggle(jamonWriter);
        jamonWriter.write("\n          <div style=\"display: none\">");
        // The hosts are compressed into one HostGroup string and HTML-escaped as a whole.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( new HostGroup(e.hosts).toString() ), jamonWriter);
        jamonWriter.write("</div>\n        </td>\n      </tr>\n    ");
      }
      jamonWriter.write("\n  ");
    }
    jamonWriter.write("\n");
  }
  
  /**
   * Writes a "view details" link whose data attributes point at the next div. Each caller writes a
   * div with display:none immediately after it, which is the element being pointed to.
   */
  protected void __jamon_innerUnit__renderToggle(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<br><a href=\"#\" class=\"Toggler\" data-element-direction=\"next\" data-element-selector=\"div\"><i class=\"cui-chevron\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.viewDetails") ), jamonWriter);
    jamonWriter.write("</a>\n");
  }
  
  protected void __jamon_innerUnit__warningIcon(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<i class=\"warn fa fa-exclamation-circle\"></i>\n");
  }
  
  /**
   * Returns a new array with each non-null element HTML-escaped, for example "<a&b>" becomes
   * "&lt;a&amp;b&gt;". The results are safe to substitute into translations that are written
   * unescaped.
   */
  private static String[] htmlEscapeArgs(final String[] args)
    throws java.io.IOException
  {
    // A null argument array is passed through as null, leaving the lookup to I18n.t with no
    // arguments.
    if (args == null) {
      return null;
    }
    String[] escaped = new String[args.length];
    for (int i = 0; i < args.length; i++) {
      // Null elements stay null in the new array rather than becoming text.
      if (args[i] != null) {
        java.io.StringWriter w = new java.io.StringWriter();
        org.jamon.escaping.Escaping.HTML.write(args[i], w);
        escaped[i] = w.toString();
      }
    }
    return escaped;
  }
}
