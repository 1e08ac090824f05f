package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.include.LinkRenderer;

import java.io.IOException;
import java.util.List;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;

/**
 * Writes the role's log links, one after the other; nothing when the role has no running process
 * or its handler can't search logs. The log opens at the time control's timestamp, if one is given.
 */
public class RoleLogLinksImpl
  extends AbstractTemplateImpl
  implements RoleLogLinks.Intf
{

  protected static RoleLogLinks.ImplData __jamon_setOptionalArguments(RoleLogLinks.ImplData p_implData)
  {
    if (!p_implData.getLabel__IsNotDefault())
    {
      p_implData.setLabel(I18n.t("label.roleLogFile"));
    }
    if (!p_implData.getTimeControlModel__IsNotDefault())
    {
      p_implData.setTimeControlModel(null);
    }
    return p_implData;
  }

  public RoleLogLinksImpl(TemplateManager p_templateManager, RoleLogLinks.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    role = p_implData.getRole();
    roleHandler = p_implData.getRoleHandler();
    label = p_implData.getLabel();
    timeControlModel = p_implData.getTimeControlModel();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws IOException
  {
    // Without a time control the log opens at 0, as in the role's menu.
    Long timestamp = timeControlModel == null ? 0L : timeControlModel.getSingleTimestamp().getMillis();
    List<Link> links = EntityLinkHelper.getRoleLogLinks(role, roleHandler, label, timestamp);
    for (Link link : links) {
      jamonWriter.write("\n    ");
      LinkRenderer linkRenderer = new LinkRenderer(getTemplateManager());
      linkRenderer.renderNoFlush(jamonWriter, link);
    }
    jamonWriter.write("\n");
  }

  private final DbRole role;
  private final RoleHandler roleHandler;
  private final String label;
  private final TimeControlModel timeControlModel;
}
