package com.wellerix.server.cmf.node;

import java.util.Collections;
import java.util.List;

import net.schmizz.sshj.userauth.method.ChallengeResponseProvider;
import net.schmizz.sshj.userauth.password.PasswordFinder;
import net.schmizz.sshj.userauth.password.Resource;

/**
 * ChallengeResponseProvider that sends the password only once, and only for a
 * non-echoed prompt matching "Password:". Every other prompt gets an empty response.
 */
public class CmfChallengeResponseProvider implements ChallengeResponseProvider {
  private static final char[] EMPTY_RESPONSE = new char[0];
  private static final String ACCEPTABLE_PROMPT = "Password: ?$";

  private final PasswordFinder pwdf;

  /** Whether we already gave a password at least once. */
  private boolean gaveAlready;

  private Resource resource;

  /** Creates a new instance with the given password finder. */
  CmfChallengeResponseProvider(PasswordFinder pwdf) {
    this.pwdf = pwdf;
  }

  @Override
  public List<String> getSubmethods() {
    return Collections.<String> emptyList();
  }

  @Override
  public void init(Resource resource, String name, String instruction) {
    this.resource = resource;
  }

  @Override
  public char[] getResponse(String prompt, boolean echo) {
    // Only a single, non-echoed "Password:" prompt gets the password.
    if (!gaveAlready && !echo && prompt.matches(ACCEPTABLE_PROMPT)) {
      gaveAlready = true;
      // Echoed prompts never receive the password, so it is not shown on the remote terminal.
      return pwdf.reqPassword(resource);
    } else {
      return EMPTY_RESPONSE;
    }
  }

  @Override
  public boolean shouldRetry() {
    // Retry is decided by the password finder, not by whether a password was sent.
    return pwdf.shouldRetry(resource);
  }
}
