/*
 * Writes the apply-host-template dialog from the three arguments copied out of the proxy's
 * ImplData. child_render_1 fills the form only when at least one host is applicable, and then
 * writes the warnings for non-applicable hosts after the closing form tag, so those hosts are
 * never posted. The footer uses the same isEmpty check to decide whether to show the confirm
 * button, which submits the form through its id.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.server.web.cmf.hosttemplates.ClusterTemplates;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Body of the apply-host-template dialog: a form that posts the chosen template (grouped by
 * cluster), the ids of the hosts it applies to and whether to start the new roles; below it the
 * hosts it cannot apply to, grouped by reason.
 */
public class SelectHostTemplateImpl
  extends ModalDialogBaseImpl
  implements SelectHostTemplate.Intf
{
  /**
   * Adds no optional arguments and only runs the base dialog's step on the shared data.
   */
  protected static SelectHostTemplate.ImplData __jamon_setOptionalArguments(SelectHostTemplate.ImplData p_implData)
  {
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  private final List<DbHost> applicableHosts;
  private final Multimap<String, DbHost> nonApplicableHosts;
  private final Collection<ClusterTemplates> clustersWithTemplates;

  public SelectHostTemplateImpl(org.jamon.TemplateManager p_templateManager, SelectHostTemplate.ImplData p_implData)
  {
    // The static call is inside the super argument, so it runs before the base constructor.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    applicableHosts = p_implData.getApplicableHosts();
    nonApplicableHosts = p_implData.getNonApplicableHosts();
    clustersWithTemplates = p_implData.getClustersWithTemplates();
  }

  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    // The action is a relative URL, so the browser resolves applyTemplate against the address of
    // the current page.
    jamonWriter.write("<form id=\"selectHostTemplateForm\" action=\"applyTemplate\" method=\"POST\">\n");
    // With no applicable hosts the form is left empty, so the dialog shows only the warnings and a
    // cancel button.
    if (!applicableHosts.isEmpty())
    {
      jamonWriter.write("    <div class=\"control-group\">\n        <label>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.hostTemplate")), jamonWriter);
      jamonWriter.write("\n        <select name=\"hostTemplate\">\n");
      // Each cluster becomes an optgroup, and each template name serves as both the option value
      // and its visible text.
      for (ClusterTemplates cluster : clustersWithTemplates)
      {
        jamonWriter.write("            <optgroup label=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(cluster.getClusterDisplayName()), jamonWriter);
        jamonWriter.write("\">\n");
        for (String template : cluster.getTemplates())
        {
          jamonWriter.write("                <option value=\"");
          Escaping.STRICT_HTML.write(StandardEmitter.valueOf(template), jamonWriter);
          jamonWriter.write("\">");
          Escaping.HTML.write(StandardEmitter.valueOf(template), jamonWriter);
          jamonWriter.write("</option>\n");
        }
        jamonWriter.write("            </optgroup>\n");
      }
      jamonWriter.write("        </select></label>\n    </div>\n    <table class=\"DataTable\">\n        <thead><tr><th>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.host")), jamonWriter);
      jamonWriter.write("</th></tr></thead>\n        <tbody>\n");
      // Each row carries a hidden id input, so the POST repeats the id parameter once per
      // applicable host.
      for (DbHost host : applicableHosts)
      {
        jamonWriter.write("            <tr><td><input type=\"hidden\" name=\"id\" value=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(host.getId()), jamonWriter);
        jamonWriter.write("\" />");
        Escaping.HTML.write(StandardEmitter.valueOf(host.getDisplayName()), jamonWriter);
        jamonWriter.write("</td></tr>\n");
      }
      // A checkbox is posted only when it is checked, so an unchecked box sends no startRoles
      // value at all.
      jamonWriter.write("        </tbody>\n    </table>\n    <label class=\"checkbox\"><input type=\"checkbox\" name=\"startRoles\" value=\"true\" /> ");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.hostsStartRoles")), jamonWriter);
      jamonWriter.write("</label>\n");
    }
    jamonWriter.write("</form>\n");
    // asMap groups the hosts by reason. For example, reason A with two hosts and reason B with one
    // host give two alert boxes, with two list items and one list item.
    for (Map.Entry<String, Collection<DbHost>> e : nonApplicableHosts.asMap().entrySet())
    {
      jamonWriter.write("<div class=\"alert alert-warning\">\n    <p>");
      Escaping.HTML.write(StandardEmitter.valueOf(e.getKey()), jamonWriter);
      jamonWriter.write("</p>\n    <ul>\n");
      for (DbHost host : e.getValue())
      {
        jamonWriter.write("        <li>");
        Escaping.HTML.write(StandardEmitter.valueOf(host.getDisplayName()), jamonWriter);
        jamonWriter.write("</li>\n");
      }
      jamonWriter.write("    </ul>\n</div>\n");
    }
  }

  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    // The title is the same for every call, whether or not any host is applicable.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.applyHostTemplate")), jamonWriter);
    jamonWriter.write("\n");
  }

  /**
   * The confirm button is shown only when the template applies to at least one host.
   */
  protected void __jamon_innerUnit__footer(Writer jamonWriter)
    throws IOException
  {
    if (!applicableHosts.isEmpty())
    {
      jamonWriter.write("<button class=\"FormSubmitLink btn btn-primary\" data-disable-after-click-once=\"true\" data-form-selector=\"#selectHostTemplateForm\">");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.confirm")), jamonWriter);
      jamonWriter.write("</button>\n");
    }
    // The cancel button is written in every case and comes after the confirm button whenever that
    // one is shown.
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n");
  }
}
