/*
 * Spring MVC controller that shows the outcome of a finished inspector command. It loads the
 * command in a read-only transaction and turns a missing or still-running command into a
 * MessageException. For a successful command it reads the result bytes from the command's file
 * path or from the command itself, deserializes them into an InspectorMerge, and renders
 * InspectorResultPage with it. A finished but unsuccessful command renders the page with a null
 * merge. getCdhVersion condenses the component versions in a merge into one translated label.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.inspector.InspectorMerge;
import com.wellerix.cmf.inspector.InspectorSerialization;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class InspectorController extends WebController {
  @RequestMapping(value = "inspector", method = RequestMethod.GET)
  @PreAuthorize("@authorizer.cmd(authentication, #commandId)")
  public ModelAndView inspectorController(
      @RequestParam(value = "commandId", required = true) Long commandId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // The finally block closes the manager on every path, including the MessageExceptions thrown
      // below.
      cmfEM.beginForRollbackAndReadonly();
      DbCommand command = cmfEM.findCommand(commandId);
      if (command == null) {
        throw new MessageException(I18n.t("error.inspector.commandIdNotFound"));
      }
      if (command.isActive()) {
        throw new MessageException(I18n.t(
            "error.inspector.commandStillActive"));
      }
      // Stays null for a command that finished without success, so the page is rendered with no
      // results.
      InspectorMerge results = null;
      if (command.isSuccess()) {
        byte[] resultData = getInspectorResultData(command);
        results = InspectorSerialization.INSTANCE.toInspectorMerge(
            resultData);
      }
      return JamonModelAndView.of(
          new InspectorResultPage().makeRenderer(results));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * If a result path is set, only that file is read. When the read fails, the error is logged,
   * resultData stays null and a MessageException follows; the bytes held on the command are not
   * used as a fallback. With no path set, the bytes held on the command are used instead.
   */
  static byte[] getInspectorResultData(DbCommand command) {
    byte[] resultData = null;
    if (command.getResultDataPath() != null) {
      FileInputStream fis = null;
      try {
        fis = new FileInputStream(command.getResultDataPath());
        resultData = ByteStreams.toByteArray(fis);
      } catch (IOException e) {
        LOG.warn("Couldn't read inspector results. "
            + " Command id: {}.  Path: {}",
            command.getId(),
            command.getResultDataFilename());
      } finally {
        // Runs even when the FileInputStream constructor threw, in which case fis is still null.
        IOUtils.closeQuietly(fis);
      }
    } else {
      resultData = command.getResultData();
    }
    if (resultData == null) {
      throw new MessageException(I18n.t(
          "error.inspector.resultDataNotAvailable"));
    }
    return resultData;
  }

  /**
   * Collects the distinct recognized version strings and ignores all others. For example,
   * components reporting CDH5, CDH5 and CDH4 give the set {CDH4, CDH5} of size 2, so the mixed
   * label is returned. Components reporting only unrecognized values give an empty set and the
   * unavailable label.
   */
  public static String getCdhVersion(InspectorMerge.ComponentsWithHosts cwh) {
    final Set<String> validVersions = ImmutableSet.of("CDH4", "CDH5");
    Set<String> versions = Sets.newHashSet();
    for (int j = 0; j < cwh.componentInfo.size(); j++) {
      String version = cwh.componentInfo.get(j).cdhVersion;
      if (validVersions.contains(version)) {
        versions.add(version);
      }
    }

    // Exactly one distinct version maps to its own label. Because the set holds only the two
    // recognized strings, one of the branches below always returns.
    if (versions.size() == 1) {
      final String ver = Iterables.getOnlyElement(versions);
      if ("CDH4".equals(ver)) {
        return I18n.t("label.cdhVersion.cdh4");
      } else if ("CDH5".equals(ver)) {
        return I18n.t("label.cdhVersion.cdh5");
      }
    } else if (versions.size() > 1) {
      return I18n.t("label.cdhVersion.mixed");
    }

    return I18n.t("label.unavailable");
  }
}
