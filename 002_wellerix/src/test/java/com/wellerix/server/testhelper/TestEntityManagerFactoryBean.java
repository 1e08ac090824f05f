package com.wellerix.server.testhelper;

import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.bootstrap.EntityManagerFactoryBean;

import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.FactoryBean;

/**
 * A {@link org.springframework.beans.factory.FactoryBean FactoryBean} that
 * is used by spring to instantiate the entityFactoryManger needed
 * by the Spring integration tests.
 */
public class TestEntityManagerFactoryBean implements
  FactoryBean<EntityManagerFactory> {

  /**
   * Spring calls this once because isSingleton is true, so every test in the context shares one
   * factory.
   */
  @Override
  public EntityManagerFactory getObject() throws Exception {
    final EntityManagerFactory emf = BaseTest.createEntityManagerFactoryWithProperties();

    DbType dbType = DbType.getDatabaseType(emf);

    // On HSQL, the config providers are initialized here.
    if (dbType.isHSQL()) {
      EntityManagerFactoryBean.initializeConfigProvidersForHSQL(emf);
    }

    return emf;
  }

  @Override
  public Class<?> getObjectType() {
    return EntityManagerFactory.class;
  }

  @Override
  public boolean isSingleton() {
    return true;
  }

}
