/*
 * Writes the dialog's body, title and footer from the two host collections. The constructor
 * applies default optional arguments first, then copies every argument into final fields. When
 * some hosts cannot be removed, the body opens with a toggle paragraph and a table of those hosts
 * with their cluster and a role summary. When some hosts can be removed, a POST form follows, with
 * one hidden id input per host. The footer's Remove button submits that form by its element id;
 * with no removable hosts, only a close button is shown.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.cmf.include.HostLink;
import com.wellerix.server.web.cmf.include.RoleLink;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;
import com.wellerix.server.web.common.Util;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;

public class RemoveHostsFromClusterImpl extends ModalDialogBaseImpl implements RemoveHostsFromCluster.Intf
{
  /**
   * All fields are fixed at construction; both host collections must be non-null, because
   * rendering calls isEmpty on them.
   */
  private final boolean focusFooterButton;
  private final String id;
  private final List<DbHost> removeableHosts;
  private final Map<DbHost,Set<DbRole>> unremoveableHosts;
  
  /**
   * Sets a default only where the caller left an argument unset: focusFooterButton becomes false
   * and id becomes "removeHostsFromCluster"; the base dialog's defaults are then applied.
   */
  protected static RemoveHostsFromCluster.ImplData __jamon_setOptionalArguments(RemoveHostsFromCluster.ImplData p_implData)
  {
    if (! p_implData.getFocusFooterButton__IsNotDefault()) p_implData.setFocusFooterButton(false);
    if (! p_implData.getId__IsNotDefault()) p_implData.setId("removeHostsFromCluster");
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public RemoveHostsFromClusterImpl(TemplateManager p_templateManager, RemoveHostsFromCluster.ImplData p_implData)
  {
    // Defaults are applied inside the super call so that the base class already sees complete
    // arguments when it reads them.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    focusFooterButton = p_implData.getFocusFooterButton();
    id = p_implData.getId();
    removeableHosts = p_implData.getRemoveableHosts();
    unremoveableHosts = p_implData.getUnremoveableHosts();
  }
  
  protected void child_render_1(final Writer jamonWriter)
    throws IOException
  {
    if (! unremoveableHosts.isEmpty())
    {
      jamonWriter.write("\n\n    <p class=\"Toggler\" data-element-direction=\"next\" data-element-selector=\"div\">\n    ");
      // Both kinds of host present: a right arrow and the "review" message, which gets counts as
      // strings; for example, 2 blocked and 3 removable hosts pass "2" and "3". Only blocked
      // hosts: a down arrow and the "denied" message.
      if (! removeableHosts.isEmpty())
      {
        jamonWriter.write("\n        <i class=\"arrow Icon arrowRight\"></i>\n        ");
        // Escaping.NONE writes the translated message as raw markup, so any value placed into it
        // must already be safe HTML.
        org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.removeHostsFromCluster.review","" + unremoveableHosts.size(), "" + removeableHosts.size())), jamonWriter);
        jamonWriter.write("\n    ");
      }
      
      else
      {
        jamonWriter.write("\n        <i class=\"arrow Icon arrowDown\"></i>\n        ");
        org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.removeHostsFromCluster.denied", "" + unremoveableHosts.size())), jamonWriter);
        jamonWriter.write("\n    ");
      }
      
      jamonWriter.write("\n    </p>\n\n<div class=\"Region\" ");
      // The table starts hidden when removable hosts exist, which matches the collapsed right
      // arrow; the toggler's data attributes point at this next div.
      if (! removeableHosts.isEmpty())
      {
        jamonWriter.write("style=\"display: none\"");
      }
      
      jamonWriter.write(">\n    <div class=\"RegionContent\">\n    <table class=\"DataTable\">\n        <thead>\n            <tr>\n                <th>");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.host")), jamonWriter);
      jamonWriter.write("</th>\n                <th>");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.cluster")), jamonWriter);
      jamonWriter.write("</th>\n                <th>");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.roleInstances")), jamonWriter);
      jamonWriter.write("</th>\n            </tr>\n        </thead>\n        <tbody>\n        ");
      for (Map.Entry<DbHost,Set<DbRole>> hostInfo : unremoveableHosts.entrySet())
      {
        jamonWriter.write("\n            ");
        DbHost host = hostInfo.getKey();
        DbCluster cluster = host.getCluster();
        Set<DbRole> roles = hostInfo.getValue();
        int roleCount = roles.size();
        // The first role is whatever the set's iterator yields first; it is null for an empty role
        // set, which leaves the cell blank.
        DbRole firstRole = (roleCount > 0) ? roles.iterator().next() : null;
        jamonWriter.write("<tr>\n                <td class=\"width1of3\">\n                    ");
        HostLink __jamon__var_277 = new HostLink(this.getTemplateManager());
        __jamon__var_277.setShowDropdown(false);
        __jamon__var_277.renderNoFlush(jamonWriter,host);
        jamonWriter.write("\n                </td>\n                <td class=\"width1of3\">\n                    ");
        __jamon_innerUnit__renderClusterName(jamonWriter, cluster);
        jamonWriter.write("\n                </td>\n                <td class=\"width1of3\">\n                    ");
        // Example: 3 roles show a status link to the first role plus "2" others; exactly 1 role
        // shows a RoleLink; 0 roles show nothing.
        if (roleCount > 1)
        {
          jamonWriter.write("\n                        ");
          // The role name is HTML-escaped by hand here, because the surrounding message is emitted
          // with NONE escaping.
          org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.removeHostsFromCluster.firstRoleAndOther", new Object[]{ CmfPath.to(CmfPath.Type.STATUS, firstRole), escapeHtml(firstRole.getDisplayName()), Integer.valueOf(roleCount - 1) })), jamonWriter);
          jamonWriter.write("\n                    ");
        }
        
        else if (firstRole != null)
        {
          jamonWriter.write("\n                        ");
          RoleLink __jamon__var_278 = new RoleLink(this.getTemplateManager());
          __jamon__var_278.setShowDropdown(false);
          __jamon__var_278.renderNoFlush(jamonWriter,firstRole);
          jamonWriter.write("\n                    ");
        }
        
        jamonWriter.write("\n                </td>\n            </tr>\n        ");
      }
      
      jamonWriter.write("\n        </tbody>\n    </table>\n    </div><!-- RegionContent -->\n</div><!-- Region -->\n");
    }
    
    jamonWriter.write("\n\n");
    if (! removeableHosts.isEmpty())
    {
      jamonWriter.write("\n<form id=\"removeHostsFromClusterForm\" action=\"removeHostsFromCluster\" method=\"POST\">\n    <p><strong>");
      org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.removeHostsFromCluster.confirm", new Object[]{ Integer.valueOf(removeableHosts.size()) })), jamonWriter);
      jamonWriter.write("</strong></p>\n\n<div class=\"Region\">\n    <div class=\"RegionContent\">\n        <table class=\"DataTable\">\n            <thead>\n                <tr>\n                    <th>");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.host")), jamonWriter);
      jamonWriter.write("</th>\n                    <th>");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.cluster")), jamonWriter);
      jamonWriter.write("</th>\n                </tr>\n            </thead>\n            <tbody>\n            ");
      for (DbHost host : removeableHosts)
      {
        jamonWriter.write("\n                ");
        DbCluster cluster = host.getCluster();
        // Each row adds a hidden input named "id", so the submitted form carries one id value per
        // removable host.
        jamonWriter.write("<tr>\n                    <td class=\"width1of2\">\n                        <input type=\"hidden\" name=\"id\" value=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(host.getId()), jamonWriter);
        jamonWriter.write("\">\n                        ");
        HostLink __jamon__var_279 = new HostLink(this.getTemplateManager());
        __jamon__var_279.setShowDropdown(false);
        __jamon__var_279.renderNoFlush(jamonWriter,host);
        jamonWriter.write("\n                    </td>\n                    <td class=\"width1of2\">\n                        ");
        __jamon_innerUnit__renderClusterName(jamonWriter, cluster);
        jamonWriter.write("\n                    </td>\n                </tr>\n            ");
      }
      
      // The fixed action field tells the removeHostsFromCluster handler which operation to perform
      // on the submitted ids.
      jamonWriter.write("\n            </tbody>\n        </table>\n    </div><!-- RegionContent -->\n</div><!-- Region -->\n    <input type=\"hidden\" name=\"action\" value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf("removeFromCluster"), jamonWriter);
      jamonWriter.write("\" />\n</form>\n");
    }
    
    jamonWriter.write("\n\n");
  }
  
  /**
   * HTML-escapes text into a String, so it can be embedded in messages that are later written
   * without escaping.
   */
  private static String escapeHtml(String text)
    throws IOException
  {
    StringWriter writer = new StringWriter();
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(text), writer);
    return writer.toString();
  }
  
  private void __jamon_innerUnit__renderClusterName(final Writer jamonWriter, final DbCluster cluster)
    throws IOException
  {
    // A host with no cluster gets an empty cluster cell instead of a failure.
    if (cluster != null)
    {
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(cluster.getName()), jamonWriter);
    }
    
    jamonWriter.write("\n");
  }
  
  protected void __jamon_innerUnit__title(final Writer jamonWriter)
    throws IOException
  {
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.removeHostsFromCluster")), jamonWriter);
    jamonWriter.write("\n");
  }
  
  protected void __jamon_innerUnit__footer(final Writer jamonWriter)
    throws IOException
  {
    // The Remove button finds its form through data-form-selector, so the selector must match the
    // form id written in the body; the cancel button comes from the base dialog.
    if (! removeableHosts.isEmpty())
    {
      jamonWriter.write("\n<button class=\"FormSubmitLink btn ");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(Util.getPrimaryButtonClass("Delete")), jamonWriter);
      jamonWriter.write("\"\n    data-form-selector=\"#removeHostsFromClusterForm\">");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.remove")), jamonWriter);
      jamonWriter.write("</button>\n");
      __jamon_innerUnit__cancelButton(jamonWriter);
      jamonWriter.write("\n");
    }
    
    else
    {
      jamonWriter.write("\n");
      // With nothing to remove there is no form to submit, so the close button takes the primary
      // style instead.
      __jamon_innerUnit__closeButton(jamonWriter, "btn-primary");
      jamonWriter.write("\n");
    }
    
    jamonWriter.write("\n");
  }
  
}
