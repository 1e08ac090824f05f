/*
 * Authorizes each JAX-RS request before its resource method runs. preFilter skips sub-resource
 * locators and the case where a system property is set; otherwise it runs doAuthCheck and turns
 * any SecurityException into a 403 response and STOP. doAuthCheck takes per-method constraints,
 * built once from the PermitAll, RolesAllowed, Internal and GET annotations and then cached.
 * Anonymous methods pass at once; all others need a non-empty username. After that, a PreAuthorize
 * expression, if one is present, decides alone; failing that, the internal or role rules decide.
 */
package com.wellerix.api.filter;

import com.wellerix.api.filter.FilterContext.FilterAction;
import com.wellerix.api.internal.Internal;
import com.wellerix.server.cmf.CurrentUserManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.expression.BeanFactoryResolver;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.expression.BeanResolver;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;

/**
 * A filter that performs authorization.
 *
 * When a "@PreAuthorize" annotation is found for a request, its SpEL
 * expression is evaluated instead of the role-based checks.
 */
public class ApiAuthFilter implements RequestFilter {

  private static final Logger LOG =
      LoggerFactory.getLogger(ApiAuthFilter.class);

  /**
   * Only the presence of this system property matters; any value, even an empty one, turns off
   * every check in preFilter.
   */
  private static final String DISABLE_SECURITY_PROP =
      "cmf.api.disable.security";

  /**
   * Only these template parameters become SpEL variables; others in the URI template are ignored,
   * and each one must carry exactly one value.
   */
  private static final ImmutableSet<String> TEMPLATE_PARAMS =
      ImmutableSet.of("clusterName", "serviceName", "roleName", "hostName");

  private final CurrentUserManager userManager;
  /**
   * Keyed by resource method, so the reflective annotation search runs once per method; the
   * concurrent map lets requests on different threads share it.
   */
  private final Map<Method, SecurityConstraints> cache;
  private final ExpressionParser ep;
  private final BeanResolver br;
  /**
   * Reads parameter names from the local variable table of the compiled class, so the names depend
   * on debug information in the class file.
   */
  private final ParameterNameDiscoverer pnd;

  /**
   * Creates a new instance.
   *
   * @param userManager A user manager that can be queried about request-
   *     specific authorization data.
   */
  public ApiAuthFilter(CurrentUserManager userManager,
      ApplicationContext ac) {
    this.userManager = userManager;
    this.cache = Maps.newConcurrentMap();
    this.ep = new SpelExpressionParser();
    this.br = new BeanFactoryResolver(ac);
    this.pnd = new LocalVariableTableParameterNameDiscoverer();
  }

  private SecurityConstraints getConstraints(FilterContext ctx) {
    Method method = ctx.getResourceMethod();
    SecurityConstraints constraints = cache.get(method);
    if (constraints != null) {
      return constraints;
    }

    boolean allowAnonymous = false;
    boolean allowInternal = false;
    Set<String> roles = Sets.newHashSet();

    // JSR-250 annotations.
    Annotation policy = AnnotationUtils.findAnnotation(
        method.getDeclaringClass(),
        method.getName(), method.getParameterTypes(),
        PermitAll.class, RolesAllowed.class);
    // PermitAll and RolesAllowed are searched together, and the first one found wins: on the
    // method, then the class, then the supertypes. So RolesAllowed on a method takes priority over
    // PermitAll on its class.
    if (policy instanceof PermitAll) {
      allowAnonymous = true;
    } else if (policy != null) {
      // A RolesAllowed with an empty value leaves roles empty.
      Collections.addAll(roles, ((RolesAllowed) policy).value());
    }

    Annotation internal = AnnotationUtils.findAnnotation(
        method.getDeclaringClass(),
        method.getName(), method.getParameterTypes(),
        Internal.class);
    if (internal != null) {
      allowInternal = true;
    }

    // GET methods will be read-only, so they have no default authorization.
    // All others require admin access by default.
    Annotation get = AnnotationUtils.findAnnotation(
        method.getDeclaringClass(),
        method.getName(), method.getParameterTypes(),
        GET.class);
    // Example: a POST method with no RolesAllowed ends with roles {ROLE_ADMIN}, while a GET method
    // with none keeps roles empty, which doAuthCheck treats as open to any logged-in user.
    if (get == null && roles.isEmpty()) {
      roles.add("ROLE_ADMIN");
    }

    constraints = new SecurityConstraints(roles, allowInternal, allowAnonymous);
    // Two threads may build the entry for the same method at once; both derive it from the same
    // annotations, so the later put stores an equal value.
    cache.put(method, constraints);
    return constraints;
  }

  @VisibleForTesting
  void doAuthCheck(FilterContext ctx) {
    SecurityConstraints constraints = getConstraints(ctx);
    // Anonymous access skips every later check, including any PreAuthorize expression.
    if (constraints.allowAnonymous) {
      return;
    }

    String username = userManager.getUsername();
    // An empty username means no logged-in user; the exception becomes a 403 in preFilter.
    if (username.isEmpty()) {
      throw new SecurityException();
    }

    Method method = ctx.getResourceMethod();
    Annotation policy = AnnotationUtils.findAnnotation(
        method.getDeclaringClass(),
        method.getName(), method.getParameterTypes(),
        PreAuthorize.class);
    // When present, the expression alone grants or denies access; the role set and the Internal
    // flag are not consulted.
    if (policy != null) {
      String expression = ((PreAuthorize) policy).value();
      if (evaluatePreAuthorize(expression, ctx)) {
        return;
      }
      throw new SecurityException();
    }

    if (constraints.allowInternal) {
      // Internal methods are open to internal users and admins only.
      boolean isInternalUser =
          (username != null && username.startsWith("__cloudera_internal_user__"));
      // Example: a user whose name has the reserved prefix passes an internal method with no
      // authority at all, while a regular non-admin user falls through to the exception.
      if (isInternalUser || userManager.hasAuthority("ROLE_ADMIN")) {
        return;
      }
    } else if (constraints.roles.length == 0 ||
        userManager.hasAnyAuthority(constraints.roles)) {
      return;
    }

    // Reached when the internal check fails, or when the user holds none of the required roles.
    throw new SecurityException();
  }

  @Override
  public FilterAction preFilter(FilterContext ctx) {
    // Locators are skipped so that the checks run on the final resource method that the locator
    // leads to.
    if (ctx.isSubResourceLocator() ||
        System.getProperties().containsKey(DISABLE_SECURITY_PROP)) {
      return FilterAction.NEXT;
    }
    try {
      doAuthCheck(ctx);
    } catch (SecurityException se) {
      // Any SecurityException from the check ends the filter chain with an empty 403 response.
      ctx.setResponse(Response.status(Status.FORBIDDEN).build());
      return FilterAction.STOP;
    }
    return FilterAction.NEXT;
  }

  private boolean evaluatePreAuthorize(String expression, FilterContext ctx) {
    // A fresh context for each evaluation keeps the variables of one request out of another.
    StandardEvaluationContext sec = new StandardEvaluationContext();
    sec.setBeanResolver(br);
    // Expressions reach the current user's authorities through the root's authentication property.
    sec.setRootObject(new ContextRoot(userManager.getAuthorities()));

    // First, set variables from the URL-decoded template parameters.
    for (Map.Entry<String, List<String>> e:
        ctx.getTemplateParams().entrySet()) {
      if (TEMPLATE_PARAMS.contains(e.getKey())) {
        // getOnlyElement throws IllegalArgumentException if the parameter has no value or several
        // values.
        String encoded = Iterables.getOnlyElement(e.getValue());
        try {
          // Template values arrive percent-encoded; for example, "my%20cluster" becomes "my
          // cluster" before it is set as #clusterName.
          String decoded = new String(
              URLCodec.decodeUrl(encoded.getBytes("UTF-8")), "UTF-8");
          LOG.trace("Parameter: {} | {}", e.getKey(), decoded);
          sec.setVariable(e.getKey(), decoded);
        } catch (DecoderException de) {
          throw new RuntimeException(de);
        } catch (UnsupportedEncodingException uee) {
          throw new RuntimeException(uee);
        }
      }
    }

    // Next, set variables using the REST method parameters received.
    String[] names = pnd.getParameterNames(ctx.getResourceMethod());
    List<?> vals = ctx.getResourceParams();
    for (int i = 0; i < names.length; i++) {
      LOG.trace("Method Parameter: {} | {}", names[i], vals.get(i));
      sec.setVariable(names[i], vals.get(i));
    }

    Expression e = ep.parseExpression(expression);
    boolean authorized = e.getValue(sec, Boolean.class);
    LOG.debug("PreAuthorize expression '{}': {}", expression, authorized);
    return authorized;
  }

  /**
   * The root object used by the SpEL expression parser.
   */
  private static class ContextRoot {

    /**
     * Only the authorities hold data; the other Authentication methods throw
     * NotImplementedException, so an expression that touches them fails.
     */
    private static class StubAuthentication implements Authentication {
      private final Collection<? extends GrantedAuthority> authorities;
      public StubAuthentication(Set<String> authorities) {
        this.authorities = AuthorityUtils.createAuthorityList(
            authorities.toArray(new String[0]));
      }
      @Override public String getName() { throw new NotImplementedException(); }
      @Override
      public Collection<? extends GrantedAuthority> getAuthorities() {
        return authorities;
      }
      @Override public Object getCredentials() {
        throw new NotImplementedException();
      }
      @Override public Object getDetails() {
        throw new NotImplementedException();
      }
      @Override public Object getPrincipal() {
        throw new NotImplementedException();
      }
      @Override public boolean isAuthenticated() {
        throw new NotImplementedException();
      }
      @Override public void setAuthenticated(boolean isAuthenticated)
          throws IllegalArgumentException {
        throw new NotImplementedException();
      }
    }

    public final Authentication authentication;

    public ContextRoot(Set<String> authorities) {
      this.authentication = new StubAuthentication(authorities);
    }
  }

  private static class SecurityConstraints {

    final String [] roles;
    final boolean allowInternal;
    final boolean allowAnonymous;

    SecurityConstraints(Set<String> roles,
        boolean allowInternal,
        boolean allowAnonymous) {
      // Copied into an array once, so each request can pass it straight to hasAnyAuthority.
      this.roles = roles.toArray(new String[roles.size()]);
      this.allowInternal = allowInternal;
      this.allowAnonymous = allowAnonymous;
    }
  }

}
