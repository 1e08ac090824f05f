/*
 * Shared helpers for service tests built on BaseTest. The command helpers run a service or role
 * command through the inherited shr handler, reload the stored command by id and assert that it
 * exists; check then compares its active and success flags and optionally its child count. The
 * validation helpers build a ValidationContext for a named service or role and can narrow it to
 * one parameter and its config. They restrict it to a category, run a Validator and require the
 * results to match the expected errors, warnings and checks.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ValidationContext.Category;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.Assert;

/**
 * Useful methods for service tests
 */
public abstract class AbstractServiceTest extends BaseTest {

  /**
   * Execute a command and return it (asserting typical properties)
   */
  protected DbCommand makeCmd(CmfEntityManager em, String serviceName, String commandName,
      Set<DbRole> roles, SvcCmdArgs args) {
    // The roles are written into the caller's args object, so that object is changed; with null
    // args the roles are dropped and null goes to executeCommand.
    DbService service = em.findServiceByName(serviceName);
    if (args != null) {
      args.targetRoles = roles;
    }
    DbCommand cmd = shr.executeCommand(service, commandName, args);
    // Flushing first writes the pending changes, so the command read back by id reflects what was
    // stored.
    em.flush();
    cmd = em.findCommand(cmd.getId());
    Assert.assertNotNull(cmd);
    return cmd;
  }

  protected DbCommand makeCmd(CmfEntityManager em, String serviceName, String commandName,
      Set<DbRole> roles, List<String> args) {
    DbService service = em.findServiceByName(serviceName);
    // SvcCmdArgs.of combines the string arguments and the roles into one argument object.
    DbCommand cmd = shr.executeCommand(service, commandName, SvcCmdArgs.of(args, roles));
    em.flush();
    cmd = em.findCommand(cmd.getId());
    Assert.assertNotNull(cmd);
    return cmd;
  }

  /**
   * Check the command for the specified active/success status
   */
  protected void check(DbCommand cmd, boolean active, boolean success) {
    // The command's result message is the assertion text, so a failing check shows how the command
    // ended.
    Assert.assertEquals(cmd.getResultMessage(), success, cmd.isSuccess());
    Assert.assertEquals(cmd.getResultMessage(), active, cmd.isActive());
  }

  /**
   * Check the command for the specified active/success status and child
   * command count
   */
  protected void check(DbCommand cmd, boolean active, boolean success, int numChildren) {
    Assert.assertEquals(numChildren, cmd.getChildren().size());
    check(cmd, active, success);
  }

  protected DbCommand makeRoleCmd(CmfEntityManager cmfEM, DbRole role,
                                  String commandName, List<String> args) {
    DbCommand cmd = shr.executeRoleCommand(role, commandName,
        BasicCmdArgs.of(args));
    // Unlike makeCmd, there is no flush before the command is read back.
    cmd = cmfEM.findCommand(cmd.getId());
    Assert.assertNotNull(cmd);
    return cmd;
  }

  protected void testRoleValidations(CmfEntityManager cmfEM, String roleName,
                                     ParamSpec<?> ps, Validator validator,
                                     Category category,
                                     List<MessageWithArgs> errorValidations,
                                     List<MessageWithArgs> warningValidations,
                                     List<MessageWithArgs> checkValidations) {
    DbRole role = cmfEM.findRoleByName(roleName);

    ValidationContext vc = ValidationContext.of(role);
    if (ps != null) {
      // With a param spec, the context is narrowed to that parameter and the role's config for its
      // template name; without one, it covers the whole role.
      vc = vc.detail(ps, role.getConfig(ps.getTemplateName()));
    }

    testValidations(cmfEM, vc, validator, category,
      errorValidations, warningValidations, checkValidations);
  }

  protected void testServiceValidations(CmfEntityManager cmfEM, String serviceName,
                                        Validator validator, Category category,
                                        List<MessageWithArgs> errorValidations,
                                        List<MessageWithArgs> warningValidations,
                                        List<MessageWithArgs> checkValidations) {
    testServiceValidations(cmfEM, serviceName, null, validator, category,
        errorValidations, warningValidations, checkValidations);
  }

  protected void testServiceValidations(CmfEntityManager cmfEM, String serviceName,
                                        ParamSpec<?> ps, Validator validator,
                                        Category category,
                                        List<MessageWithArgs> errorValidations,
                                        List<MessageWithArgs> warningValidations,
                                        List<MessageWithArgs> checkValidations) {

    DbService service = cmfEM.findServiceByName(serviceName);

    ValidationContext vc = ValidationContext.of(service);
    if (ps != null) {
      vc = vc.detail(ps, service.getServiceConfig(ps.getTemplateName()));
    }

    testValidations(cmfEM, vc, validator, category,
      errorValidations, warningValidations, checkValidations);
  }

  protected void testValidations(CmfEntityManager cmfEM, ValidationContext vc,
                                 Validator validator, Category category,
                                 List<MessageWithArgs> errorValidations,
                                 List<MessageWithArgs> warningValidations,
                                 List<MessageWithArgs> checkValidations) {

    // constrain to certain category of validations
    vc = vc.detail(category);

    Collection<Validation> cv = validator.validate(shr, vc);
    List<String> messages = Lists.newArrayList();
    // This text is used only in failure messages. Each validation becomes its state, followed by
    // the link text and the message when present, joined by colons; for example, an ERROR with no
    // link and message m gives "ERROR: m".
    for (Validation v : cv) {
      String combinedMessage = v.getState().name();
      if (v.getLink() != null) {
        combinedMessage += ": " + v.getLink().getText();
      }
      String message = v.getMessage();
      if (message != null) {
        combinedMessage += ": " + message;
      }
      messages.add(combinedMessage);
    }
    String allMessages = Joiner.on("\n").join(messages);
    // The count must equal the three expected lists together; with the containment checks below,
    // this means every expected validation is present and nothing else, as long as the expected
    // lists hold no duplicates.
    Assert.assertEquals("Unexpected number of messages:\n" + allMessages,
      errorValidations.size() + warningValidations.size() + checkValidations.size(),
      cv.size());
    for (MessageWithArgs error : errorValidations) {
      // Expected entries are built with the same category-narrowed vc that the validator received,
      // then matched with contains.
      Assert.assertTrue("Does not contain [ERROR: " + error + "]:\n" + allMessages,
        cv.contains(Validation.error(vc, error)));
    }
    for (MessageWithArgs warn : warningValidations) {
      Assert.assertTrue("Does not contain [WARNING: " + warn + "]:\n" + allMessages,
        cv.contains(Validation.warning(vc, warn)));
    }
    for (MessageWithArgs check : checkValidations) {
      Assert.assertTrue("Does not contain [CHECK: " + check + "]:\n" + allMessages,
        cv.contains(Validation.check(vc, check)));
    }
  }

  protected void testConfigurationValidations(CmfEntityManager cmfEM, String serviceName,
                                              Validator validator,
                                              List<MessageWithArgs> errorValidations,
                                              List<MessageWithArgs> warningValidations,
                                              List<MessageWithArgs> checkValidations) {
    // The category is fixed to CONFIGURATION and no param spec is passed.
    testServiceValidations(cmfEM, serviceName,
      validator, Category.CONFIGURATION,
        errorValidations, warningValidations, checkValidations);
  }

  protected void testCastingValidations(CmfEntityManager cmfEM, String serviceName,
                                                Validator validator,
                                                List<MessageWithArgs> errorValidations,
                                                List<MessageWithArgs> warningValidations,
                                                List<MessageWithArgs> checkValidations) {
    // Same as above, with the category fixed to CASTING.
    testServiceValidations(cmfEM, serviceName,
      validator, Category.CASTING, errorValidations, warningValidations, checkValidations);
  }
  
  /** Find the first process with that name prefix */
  protected DbProcess findServiceProcess(CmfEntityManager em, DbService service, String processNamePrefix) {
    // Roles are searched in the order getRoles returns them, and processes in each role's order;
    // the first name with the prefix wins, and null is returned when none matches.
    for (DbRole role : service.getRoles()) {
      for (DbProcess proc : role.getImmutableProcesses()) {
        if (proc.getName().startsWith(processNamePrefix)) {
          return proc;
        }
      }
    }
    return null;
  }
}
