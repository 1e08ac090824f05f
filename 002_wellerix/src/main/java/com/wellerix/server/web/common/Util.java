package com.wellerix.server.web.common;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.jamon.escaping.Escaping;

/**
 * Small helpers shared by the web templates and controllers.
 */
public final class Util {
  /** The service type of a Key Trustee Server. */
  private static final String KEYTRUSTEE_SERVER = "KEYTRUSTEE_SERVER";

  /** Names users give (views, display names): any text without markup characters. */
  private static final Pattern VALID_NAME = Pattern.compile("[^<>&\"]+");

  /** Commands whose confirm button is styled as a dangerous action. */
  private static final Pattern DANGEROUS_COMMAND =
      Pattern.compile(".*(Stop|Delete|Decommission|Remove|Format|Kill|Abort).*");

  private Util() {
  }

  /**
   * Makes a string safe to put inside a script element: "</" would end the element, so it
   * becomes "<\/", which means the same in JavaScript.
   */
  public static String escapeForJS(String s) {
    return s == null ? null : s.replace("</", "<\\/");
  }

  /**
   * Makes a string safe inside a quoted JavaScript string in a script element: it is escaped for
   * JavaScript (quotes, backslashes, control characters), then "</" becomes "<\/".
   */
  public static String escapeForJSString(String s) {
    if (s == null) {
      return null;
    }
    StringWriter writer = new StringWriter();
    try {
      Escaping.JAVASCRIPT.write(s, writer);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return escapeForJS(writer.toString());
  }

  /** Whether a name a user typed (e.g. of a view) holds only allowed characters. */
  public static boolean isNameValid(String name) {
    return name != null && VALID_NAME.matcher(name).matches();
  }

  /** Shell commands for the user to run, one a line. */
  public static String joinRegularCommands(String... cmds) {
    return joinRegularCommands(Arrays.asList(cmds));
  }

  public static String joinRegularCommands(List<String> cmds) {
    return Joiner.on('\n').join(cmds);
  }

  /** Joins at most {@code limit} strings, with "..." when some were left out. */
  public static String joinStringsWithLimit(Collection<String> strings, String separator,
      int limit) {
    String joined = Joiner.on(separator).join(Iterables.limit(strings, limit));
    return strings.size() > limit ? joined + separator + "..." : joined;
  }

  /** The CSS class of a command's confirm button. */
  public static String getPrimaryButtonClass(String cmdName) {
    return cmdName != null && DANGEROUS_COMMAND.matcher(cmdName).matches()
        ? "btn-danger" : "btn-primary";
  }

  /** The CSS class of a validation message of the given state. */
  public static String getValidationStateClass(ValidationState state) {
    switch (state) {
      case ERROR:
        return "text-error";
      case WARNING:
        return "text-warning";
      default:
        return "text-info";
    }
  }

  /** The icon of a validation message of the given state. */
  public static String getValidationStateIconClass(ValidationState state) {
    switch (state) {
      case ERROR:
        return "fa fa-exclamation-circle text-error";
      case WARNING:
        return "fa fa-exclamation-circle text-warning";
      default:
        return "fa fa-check";
    }
  }

  /**
   * The number of parameter warnings whose parameter also has an error. The error is the one
   * shown for that parameter, so such warnings are not counted again.
   */
  public static int getParamValidationsErrorWarningOverlapCount(
      ValidationCollection validations) {
    int count = 0;
    for (Validation v : validations.getParamValidations(ValidationState.WARNING)) {
      Validation top = validations.getSingleParamValidation(v.getContext().getParamSpec(),
          v.getContext());
      if (top != null && top.getState() == ValidationState.ERROR) {
        count++;
      }
    }
    return count;
  }

  /** Whether the cluster runs CDH (not another product, e.g. only Key Trustee Server). */
  public static boolean isCDHCluster(DbCluster cluster) {
    Release release = cluster.getCdhVersion();
    return release != null && CdhReleases.PRODUCT.equalsIgnoreCase(release.getProduct());
  }

  /** The short text shown beside a cluster's name: its product and version. */
  public static String getClusterMetadata(DbCluster cluster) {
    Release release = cluster.getCdhVersion();
    if (release == null) {
      return "";
    }
    return release.getProduct() + " " + release.getVersion().toString();
  }

  /** Whether the cluster holds nothing but Key Trustee Server services, if any. */
  public static boolean couldBeKeyTrusteeServerCluster(DbCluster cluster) {
    for (DbService service : cluster.getServices()) {
      if (!KEYTRUSTEE_SERVER.equals(service.getServiceType())) {
        return false;
      }
    }
    return true;
  }

  /** Whether the cluster already runs a Key Trustee Server, so that it is a KTS cluster. */
  public static boolean mustBeKeyTrusteeServerCluster(CmfEntityManager cmfEM,
      DbCluster cluster) {
    return !cmfEM.findServicesInClusterByType(cluster, KEYTRUSTEE_SERVER).isEmpty();
  }
}
