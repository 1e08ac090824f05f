/*
 * Loads the full Spring context through SpringIntegrationTestBase and enforces a naming rule on
 * beans whose class name contains com.wellerix.server.web. A class whose simple name contains
 * Controller must extend WebController, and every WebController must have Controller in its simple
 * name. The check walks the injected context and then each parent in turn.
 */
package com.wellerix.server.web;

import com.wellerix.server.testhelper.SpringIntegrationTestBase;
import com.wellerix.server.web.cmf.WebController;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Application context tests
 */
public class ApplicationContextTests extends SpringIntegrationTestBase{

  @Autowired
  private ApplicationContext ctx;


  @Test
  public void testControllersRegEx() {
    checkControllerBeans(ctx);
  }

  // recursively call this function to get all the beans from the context.
  private void checkControllerBeans(ApplicationContext context){

    if (context instanceof GenericApplicationContext) {

      GenericApplicationContext c = (GenericApplicationContext) context;
      ConfigurableListableBeanFactory factory = c.getBeanFactory();

      for (String beanName : factory.getBeanDefinitionNames()) {

        BeanDefinition def = factory.getBeanDefinition(beanName);

        // Abstract definitions cannot be instantiated, and prototype beans would be created anew
        // on each getBean, so both are skipped.
        if (def.isAbstract() || def.getScope().equals("prototype")) {
          // ignore prototype scoped beans and abstract beans
          continue;
        }

        // Any exception from getBean propagates and fails the test.
        Object bean = factory.getBean(beanName);

        if (bean == null) {
          continue;
        }

        // We only restrict classes from the web package.
        if ( !bean.getClass().getName().contains("com.wellerix.server.web")){
          continue;
        }

        // The two checks together make the rule two-way. For example, a FooController in the web
        // package that does not extend WebController fails this check, and a WebController
        // subclass named FooPage fails the next one.
        if (bean.getClass().getSimpleName().contains("Controller")) {

          Assert.assertTrue("Bean " + bean.getClass().getSimpleName() + " not child of WebController",
              bean instanceof WebController);

        }

        if (bean instanceof WebController) {
          Assert.assertTrue("Bean " + bean + " does not have 'Controller' in its name.",
              (bean.getClass().getSimpleName().contains("Controller")));
        }

      }

      ApplicationContext parent = context.getParent();

      // Recursion stops at the root context, whose parent is null; a parent that is not a
      // GenericApplicationContext makes the walk throw IllegalStateException.
      if ( parent != null){
        checkControllerBeans(parent);
      }

    } else {

      // fail on any context that is not a GenericApplicationContext
      throw new IllegalStateException("Context " +context +" unexpected");
    }
  }
}
