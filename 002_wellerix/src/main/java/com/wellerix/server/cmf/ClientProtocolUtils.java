package com.wellerix.server.cmf;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.cmf.clientprotocol.CommandRequest;
import com.wellerix.server.cmf.clientprotocol.CommandResponse;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.lang.StringUtils;

/** Utilities to support the client API. */
public class ClientProtocolUtils {


  /** Returns the command name and arguments by parsing {@code singleCommand}. */
  public static CommandRequest parseRequest(String singleCommand)
      throws IOException {
    StreamTokenizer st = new StreamTokenizer(new StringReader(singleCommand));
    // Every byte value 0 to 255 starts as a word character; the calls below then carve out space,
    // newline and carriage return as separators. Tabs therefore stay inside words.
    st.resetSyntax();
    st.wordChars(0, 255);
    st.whitespaceChars(' ', ' ');
    st.whitespaceChars('\n', '\n');
    st.whitespaceChars('\r', '\r');
    // A double-quoted run becomes one argument, with embedded spaces kept; sval holds the text
    // without the quotes.
    st.quoteChar('"');
    // Everything from '#' to the end of the line is dropped, so a line holding only a comment
    // yields no tokens.
    st.commentChar('#');
    st.eolIsSignificant(false);

    CommandRequest request = new CommandRequest();
    // Blank, whitespace-only or comment-only input returns null instead of a request with an empty
    // name.
    if (st.nextToken() != StreamTokenizer.TT_EOF) {
      request.name = st.sval;
      request.arguments = Lists.newArrayList();
    } else {
      return null;
    }
    while (st.nextToken() != StreamTokenizer.TT_EOF) {
      request.arguments.add(st.sval);
    }
    return request;
  }

  /**
   * Executes commands in bulk. Commands are executed in a transaction. If any command throws, the entire
   * transaction is rolled back.
   *
   * @param cp the ClientProtocol that will execute the commands
   * @param commands the list of commands to execute, in linear order
   * @param message the message associated with the transaction
   */
  public static List<CommandResponse> bulkExecute(
      ClientProtocol cp, List<String> commands, String message) throws IOException {
    List<CommandResponse> responses = Lists.newArrayList();
    if (commands == null) {
      return responses;
    }

    // All commands share one entity manager and one config-work unit, so they commit or roll back
    // together.
    EntityManagerFactory emf = AppContext.getBeanByClass(EntityManagerFactory.class);
    OperationsManager op = AppContext.getBeanByClass(OperationsManager.class);
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      op.beginConfigWork(em, message);
      for (String singleCommand : commands) {
        // A command that parses to nothing still adds a null entry, so responses stay aligned by
        // index with commands.
        CommandRequest request = parseRequest(singleCommand);
        if (request == null) {
          responses.add(null);
          continue;
        }
        // Execute command
        CommandResponse output = cp.execute(em, request);
        // Flushing after each command pushes its writes to the database before the next command
        // runs.
        em.flush();
        // A failed command does not stop the batch or roll it back. Only a RuntimeException does
        // that, and the other commands still commit.
        if (!output.success) {
          CommandResponse meta = new CommandResponse();
          meta.success = false;
          meta.detail = String.format("command {%s} was not applied.", singleCommand);
          responses.add(meta);
          continue;
        }
        responses.add(output);
      }
      em.commit();
    } catch (RuntimeException e) {
      em.rollback();
      throw e;
    } finally {
      em.close();
    }
    return responses;
  }

  /**
   * See {@link #bulkExecute(ClientProtocol, List, String)}.
   *
   * @param commands the list of commands to execute, in linear order, separated by newline.
   */
  public static List<CommandResponse> bulkExecute(
      ClientProtocol cp, String commands) throws IOException {
    // A null string gives an empty list without opening a transaction.
    if (commands == null) {
      return Lists.newArrayList();
    }
    // Splitting on "\n" alone leaves a trailing '\r' on CRLF input; the tokenizer treats '\r' as
    // whitespace, so it is harmless.
    return bulkExecute(
        cp, Lists.newArrayList(commands.split("\n")), "Executed client API commands in bulk");
  }

  /** Gets valid setting name. */
  public static String convertSettingName(String input) {
    // Null or empty input throws IllegalStateException rather than returning null.
    Preconditions.checkState(!StringUtils.isEmpty(input));

    // Accepts the spelling LICENCE_FIRST_APPLIED as well.
    if (input.equals("LICENCE_FIRST_APPLIED")) {
      input = "LICENSE_FIRST_APPLIED";
    }
    // PASSWORD_HASH and PASSWORD_SALT cannot be set this way.
    if (input.equalsIgnoreCase("PASSWORD_HASH") || input.equalsIgnoreCase("PASSWORD_SALT")) {
      return null;
    }
    // Names are matched in lower case, so "LICENSE_FIRST_APPLIED" becomes "license_first_applied".
    return input.toLowerCase();
  }

  /** Sets an individual configuration setting. */
  public static DbConfig setSetting(
      String inputName, String value,
      CmfEntityManager cmfEM, ServiceHandlerRegistry shr, OperationsManager cc) {
    DbConfig config = null;
    // A null name means the setting is refused, and the method returns null without touching the
    // config.
    String name = convertSettingName(inputName);
    if (name != null) {
      DbConfigContainer container = cmfEM.getScmConfigProvider().getConfigContainer();
      // Throws if no parameter spec matches the name in the server-wide container.
      ParamSpec<?> ps = shr.getParamSpecFatal(
          null, null, null, container, name);
      config = cc.setConfigUnsafe(
          cmfEM, ps, value, null, null,
          null, container, null);
    }
    return config;
  }

}
