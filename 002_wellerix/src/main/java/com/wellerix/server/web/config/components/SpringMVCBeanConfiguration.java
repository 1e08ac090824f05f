/*
 * Declares the Spring bean for HTTP Basic authentication. The bean pairs an entry point, whose
 * realm name comes from the config.authenticationFilter.entryPointName property, with the
 * authentication manager registered under the name "authenticationManager".
 */
package com.wellerix.server.web.config.components;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

@Configuration
public class SpringMVCBeanConfiguration
{
  @Value("${config.authenticationFilter.entryPointName}")
  private String entryPointName;
  @Autowired
  private ApplicationContext ctx;
  
  @Bean
  public BasicAuthenticationFilter authenticationFilter()
  {
    BasicAuthenticationEntryPoint entryPoint = new BasicAuthenticationEntryPoint();
    entryPoint.setRealmName(this.entryPointName);
    // The lookup happens when this bean is created, so a bean of that name and type must already
    // be defined, or getBean throws and the filter is not created.
    AuthenticationManager manager = this.ctx.getBean("authenticationManager", AuthenticationManager.class);
    return new BasicAuthenticationFilter(manager, entryPoint);
  }
}
