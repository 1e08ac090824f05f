package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.service.ServiceHandler;

import java.io.Writer;
import java.util.Map;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;

/**
 * Rendering writes nothing: every argument is captured but no markup is emitted, so a surrounding
 * table gets an empty body.
 */
public class GenericServiceSummaryRowsImpl
  extends AbstractTemplateImpl
  implements GenericServiceSummaryRows.Intf
{
  /**
   * Fills in null for each optional argument the caller left unset; runs before the fields are
   * copied, so the fields never miss a default.
   */
  protected static GenericServiceSummaryRows.ImplData __jamon_setOptionalArguments(GenericServiceSummaryRows.ImplData p_implData)
  {
    if(! p_implData.getNameservice__IsNotDefault())
    {
      p_implData.setNameservice(null);
    }
    if(! p_implData.getRoleStatusByRole__IsNotDefault())
    {
      p_implData.setRoleStatusByRole(null);
    }
    return p_implData;
  }
  
  public GenericServiceSummaryRowsImpl(TemplateManager p_templateManager, GenericServiceSummaryRows.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    sh = p_implData.getSh();
    nameservice = p_implData.getNameservice();
    roleStatusByRole = p_implData.getRoleStatusByRole();
  }
  private final DbService service;
  private final ServiceHandler sh;
  private final String nameservice;
  private final Map<DbRole,? extends RoleStatus> roleStatusByRole;
  
  
  /**
   * Intentionally produces no output and cannot throw.
   */
  @Override
  public void renderNoFlush(Writer jamonWriter)
  {
  }
}
