/*
 * Serves the web endpoints for one command: its details page, a details content fragment, a
 * running flag as a map, an admin-only abort and a download of its result data. Each handler that
 * loads a command opens its own CmfEntityManager, begins a transaction and closes the manager in a
 * finally block, so no entity manager outlives a request. The read handlers begin with
 * beginForRollbackAndReadonly and never commit. Only abort uses begin, commits after
 * opsManager.abortCmd and rolls back on a runtime exception. Both details handlers call
 * validateCommandResultData before asking the command handler for progress.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.wizard.common.AjaxCommandDetailsStep;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.NonHtmlView;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

@Controller
@RequestMapping("/*")
public class CommandController extends WebController {

  // This method should be called before retrieving the command results.
  private static void validateCommandResultData(DbCommand command) {
    // Reap the backend files if needed.
    if (command.getResultDataPath() != null
        && !new File(command.getResultDataPath()).exists()) {
      command.reapResultData();
    }
  }

  /**
   * Renders the full details page. An unknown id, or a command with no registered handler, ends in
   * a MessageException instead of a page.
   */
  @RequestMapping("command/{commandId}/details")
  public ModelAndView commandDetails(@PathVariable Long commandId) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // The transaction is opened for read and rollback, so this handler never calls commit.
      cmfEM.beginForRollbackAndReadonly();

      DbCommand command = cmfEM.findCommand(commandId);
      if (command == null) {
        throw new MessageException("Could not find command id.");
      }

      ServiceHandlerRegistry shr = getServiceHandlerRegistry();
      CommandHandler ch = shr.getCommandHandler(command);
      if (ch == null) {
        throw new MessageException("Could not find command handler.");
      }

      // Done before getProgress and rendering, so both work from the command after any missing
      // result file has been reaped.
      validateCommandResultData(command);

      List<ProgressSummary> progress = ch.getProgress(cmfEM, command);

      // makeRenderer only captures the command, registry and progress list. The page is written
      // when renderTo is called on the returned renderer.
      return JamonModelAndView.of(new CommandDetails()
          .makeRenderer(command, shr, progress));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Answers with a one-entry map under the key isRunning: true while the command is active, false
   * otherwise.
   */
  @RequestMapping("command/{commandId}/progress.json")
  @ResponseBody
  public Map<String, Boolean> getJSONProgressIndicator(@PathVariable Long commandId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCommand cmd = cmfEM.findCommand(commandId);
      if (cmd.isActive()) {
        return ImmutableMap.of("isRunning", true);
      }
      return ImmutableMap.of("isRunning", false);
    } finally {
      cmfEM.close();
    }

  }

  /**
   * The checks run in order. The command must exist, must still be active and must have a handler.
   * Only then is the abort issued and committed, and the browser is redirected to the command's
   * details action.
   */
  @RequestMapping(value = "command/{commandId}/abort", method = RequestMethod.POST)
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  public ModelAndView commandAbort(@PathVariable long commandId) {
    CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      cmfEM.begin();

      DbCommand command = cmfEM.findCommand(commandId);
      if (command == null) {
        throw new MessageException("Command not found");
      }

      if (!command.isActive()) {
        throw new MessageException("Command has completed already");
      }

      ServiceHandlerRegistry shr = getServiceHandlerRegistry();
      CommandHandler ch = shr.getCommandHandler(command);
      if (ch == null) {
        throw new MessageException("Could not find command handler.");
      }

      // opsManager is inherited from WebController. The abort is made inside this transaction,
      // which is committed on the next line.
      opsManager.abortCmd(cmfEM, commandId);

      cmfEM.commit();

      String redirectUrl = CmfPath.Command.buildGetUrl(command, "details", null);
      return new ModelAndView(new RedirectView(redirectUrl));
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * The content of a wizard's command details step; its script follows the command whose id the
   * step before it kept in the session storage.
   */
  @RequestMapping("ajaxCommandDetailsStep")
  public ModelAndView ajaxCommandDetailsStep() {
    return JamonModelAndView.of(new AjaxCommandDetailsStep().makeRenderer());
  }

  /**
   * Renders only the details content fragment. By default it shows child commands and the abort
   * control, with neither the failed-only nor the active-only filter.
   */
  @RequestMapping("command/{commandId}/detailsContent")
  public ModelAndView detailsContent(@PathVariable Long commandId,
      @RequestParam(value="showChildCommands", defaultValue="true")
      Boolean showChildCommands,
      @RequestParam(value="showAbortCommand", defaultValue="true")
      Boolean showAbortCommand,
      @RequestParam(value="showFailedOnly", defaultValue="false")
      Boolean showFailedOnly,
      @RequestParam(value="showActiveOnly", defaultValue="false")
      Boolean showActiveOnly) {

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCommand cmd = cmfEM.findCommand(commandId);

      ServiceHandlerRegistry shr = getServiceHandlerRegistry();
      CommandHandler ch = shr.getCommandHandler(cmd);

      validateCommandResultData(cmd);

      List<ProgressSummary> psList = ch.getProgress(cmfEM, cmd);

      return JamonModelAndView.of(new CommandDetailsContent().makeRenderer(
          cmd, shr, psList, showChildCommands, showAbortCommand, showFailedOnly, showActiveOnly));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Sends the result data as an attachment. Inline data takes priority over a file path. Without
   * inline data, the file at the path is served, and a missing or unreadable file becomes a
   * MessageException.
   */
  @RequestMapping("command/{commandId}/download")
  public ModelAndView commandDownload(@PathVariable long commandId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCommand command = cmfEM.findCommand(commandId);
      if (command == null) {
        throw new MessageException("Command not found");
      }

      if (command.getResultData() == null && command.getResultDataPath() == null
          && !command.isResultDataReaped()) {
        throw new MessageException("Command has no file attached");
      }

      NonHtmlView view = null;
      if (command.getResultData() != null) {
        view = new NonHtmlView(command.getResultDataMimeType(), command.getResultData());
      } else {
        try {
          view = new NonHtmlView(command.getResultDataMimeType(),
              new File(command.getResultDataPath()));
        } catch (FileNotFoundException e) {
          throw new MessageException(e);
        } catch (IOException e) {
          throw new MessageException(e);
        }
      }
      // The disposition is attachment with the quoted filename, so browsers save the response
      // under that name instead of displaying it.
      view.addHeader("Content-disposition", "attachment; filename=\""
          + command.getResultDataFilename() + "\"");

      return new ModelAndView(view);
    } finally {
      cmfEM.close();
    }
  }
}
