package com.wellerix.server.web.cmf;

import com.wellerix.cmf.CommandRunner;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmf.model.DbExternalMapping;
import com.wellerix.cmf.model.ExternalMappingType;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * {@link CmfAuthenticationProvider} that works by invoking an external script
 * provided at construction time. The external script is in charge of
 * both authenticating and authorizing the user.
 *
 * Here is the interface for the external script.
 *
 * Input:
 * - first program arg: username
 * - stdin: password
 * Output:
 * - exit code: negative (after conversion) = failure, otherwise the code
 *   used to look up the user's role mappings
 * - stdout: unused
 * - stderr: failure message
 */
public class CmfExternalScriptAuthenticationProvider implements
    CmfAuthenticationProvider {
  /**
   * Only an exact, case-insensitive "linux" os.name enables the unsigned 8-bit exit code handling
   * below; any other value or a missing property leaves exit codes untouched.
   */
  private static final boolean LINUX_OS_TYPE =
      System.getProperty("os.name", "UNDEFINED").toLowerCase().equals("linux");
  private static final Logger LOG =
      LoggerFactory.getLogger(CmfExternalScriptAuthenticationProvider.class);

  /**
   * Throttled to one message per five minutes, so repeated logins with no role mappings don't
   * flood the log.
   */
  private static ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(5L));

  /**
   * Restricts role lookups to mappings of the external program type, so codes stored for other
   * mapping types never grant roles here.
   */
  @VisibleForTesting
  static final Function<ExternalMappingType, Boolean> MAPPING_MATCHER =
      new Function<ExternalMappingType, Boolean>() {
        @Override
        public Boolean apply(ExternalMappingType input) {
          return input == ExternalMappingType.EXTERNAL_PROGRAM;
        }
      };

  private final String scriptPath;

  private EntityManagerFactory emf;
  private ExternalScriptProvider provider = new ExternalScriptProvider();
  private UserMapper userMapper;

  /**
   * Provides a wrapper around fetching an AuthScript for the given
   * scriptPath. This allows us to inject a mock {@link AuthScript} object
   * in tests.
   */
  protected static class ExternalScriptProvider {
    public ExternalScriptProvider() {}
    public AuthScript authScript(String script) {
      File scriptFile = new File(script);
      Preconditions.checkNotNull(scriptFile);
      return new AuthScript(scriptFile.getAbsolutePath());
    }
  }

  /**
   * Represents the script we will be running for authentication. This allows
   * us to provide different implementations for testing.
   */
  protected static class AuthScript {
    private final String script;
    public AuthScript(String script) {
      this.script = script;
    }

    /**
     * Authenticates a given user against this external authentication provider.
     */
    public Map<AuthScope, Set<UserRole>> authenticate(
        final EntityManagerFactory emf, String username, String password)
        throws AuthenticationException {
      LOG.info(
          "Attempting external authentication with program '{}' for user '{}'",
          script, username);
      // The password is written on stdin rather than passed as an argument. It is encoded with the
      // platform default charset, so the script must read it in that encoding.
      CommandRunner.CommandResult result =
          CommandRunner.run(ImmutableList.of(script, username),
              new ByteArrayInputStream(password.getBytes()));
      // Failing to run the program at all is an unexpected error.
      if (null != result.exception) {
        // A launch failure is a RuntimeException, not an AuthenticationException, so the outer
        // provider wraps it as a server error instead of a bad login.
        throw new RuntimeException(result.stderr, result.exception);
      }
      // Any negative converted code means the login failed. On Linux exit codes 128..255 become
      // -128..-1, so for example exit 255 is -1 and is rejected.
      final int finalLookupCode = doProperConversion(result);
      if (finalLookupCode < 0) {
        LOG.warn("External authentication failed: {}", result.stderr);
        throw new AuthenticationServiceException(result.stderr);
      }

      // Collects the roles of every stored mapping whose code parses to the script's converted
      // exit code. Mappings with codes that aren't integers are skipped without any error.
      HashMultimap<AuthScope, UserRole> mappings =
          new ExternalMapperStrategy(MAPPING_MATCHER,
              new Function<DbExternalMapping, Boolean>() {
                @Override
                public Boolean apply(DbExternalMapping mapping) {
                  int i;
                  try {
                    // Leading zeros and a sign are accepted, so "007" and "+7" both match exit
                    // code 7.
                    i = Integer.parseInt(mapping.getCode().toLowerCase());
                  } catch (NumberFormatException nfe) {
                    return false;
                  }
                  return finalLookupCode == i;
                }
              }).fetchMapping(emf);
      // No matching mapping still counts as a successful login; the user just gets an empty role
      // map.
      if (mappings.isEmpty()) {
        THROTTLED_LOG.info(String.format(
            "External script user mapping %d logged in without any roles.",
            finalLookupCode));
      }
      Map<?, ?> m = mappings.asMap();
      // Unchecked cast of the multimap view to the role map type.
      Map<AuthScope, Set<UserRole>> safe = (Map<AuthScope, Set<UserRole>>)m;
      return safe;
    }

    /**
     * External scripts can return different return codes. In order to provide
     * for the most accurate lookup of error codes, we need to convert
     * the return code from CommandResult into the lookup value we use for
     * error code uniqueness calculation.
     */
    static int doProperConversion(CommandRunner.CommandResult cmdResult) {
      int errCode = cmdResult.retcode;
      if (!LINUX_OS_TYPE) {
        // simply default to integer handling unless we're sure we're on
        // linux where we get unsigned 8-bit returns.
        return errCode;
      }
      // A negative code here comes from CommandRunner rather than a normal process exit, so it is
      // returned unmasked and still fails the login.
      if (errCode < 0) {
        // if we're below 0, then it wasn't caused by a normal exit code. treat
        // it as a failure.
        return errCode;
      }
      // On linux the 0..255 range is the posix range, so we mask with 0xff
      // and cast down to a byte, which yields signed values -128..127.
      errCode = errCode & 0xff;
      // Narrowing to byte sign-extends, so 200 becomes -56, while 0..127 stay unchanged.
      errCode = (byte) errCode;
      return errCode;
    }
  }

  public CmfExternalScriptAuthenticationProvider(String scriptPath) {
    Preconditions.checkNotNull(scriptPath);
    this.scriptPath = scriptPath;
  }

  @Override
  public CmfUsernamePasswordAuthenticationToken authenticate(
      Authentication authentication) throws AuthenticationException {
    // initialize must run before authenticate, or this check fails.
    Preconditions.checkNotNull(userMapper);
    Preconditions.checkNotNull(provider);

    String username = authentication.getPrincipal().toString();
    String password = authentication.getCredentials().toString();

    // Accounts with this prefix are never passed to the script.
    if (username.startsWith("__cloudera_internal_user__")) {
      throw new AuthenticationServiceException(
          "Internal Management Users cannot be externally authenticated.");
    }

    try {
      // A fresh AuthScript is built on every call, so a change at scriptPath takes effect on the
      // next login.
      AuthScript authScript = provider.authScript(scriptPath);
      Map<AuthScope, Set<UserRole>> roles =
          authScript.authenticate(emf, username, password);

      CMFUserDetailsService.CMFUser details = userMapper.mapUser(username, roles);

      CmfUsernamePasswordAuthenticationToken result =
          new CmfUsernamePasswordAuthenticationToken(details);
      result.setDetails(authentication.getDetails());
      return result;
    } catch (AuthenticationException e) {
      // Rethrown as is so that login failures keep their own message and are not turned into the
      // generic server error below.
      throw e;
    } catch (Exception e) {
      LOG.error("Unexpected exception when attempting external authentication.",
          e);
      throw new AuthenticationServiceException(
          I18n.t("error.authentication.externalScript.serverError"), e);
    }
  }

  @Override
  public void initialize(final EntityManagerFactory emf,
      UserMapper userMapper, ScmParamTrackerStore spts) {
    this.emf = emf;
    this.userMapper = userMapper;
  }

  @VisibleForTesting
  protected void setAuthScriptProvider(ExternalScriptProvider provider) {
    this.provider = provider;
  }

  @Override
  public boolean supports(Class<?> authentication) {
    // Only username and password tokens and their subclasses are accepted.
    return UsernamePasswordAuthenticationToken.class.isAssignableFrom(
        authentication);
  }
}
