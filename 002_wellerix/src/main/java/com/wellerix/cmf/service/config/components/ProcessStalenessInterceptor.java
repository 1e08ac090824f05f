package com.wellerix.cmf.service.config.components;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.model.ChangeAffectsProcess;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseInterceptor;
import com.wellerix.cmf.persist.DatabaseInterceptor.Interceptor;
import com.wellerix.cmf.persist.DatabaseInterceptor.Reason;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.StalenessEventListener;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.persistence.EntityManagerFactory;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.Metamodel;

import org.apache.commons.lang.StringUtils;
import org.hibernate.collection.spi.PersistentCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * An interceptor that scans for process staleness changes. Instead of immediately
 * checking for staleness, it checks for special property changes during
 * Hibernate flushDirty/flushCollection and stores the first finding. At
 * transaction-end, it issues the check command (once) and then invokes all
 * staleness-event listeners (only if the transaction was committed).
 *
 * Only entity classes with methods annotated with {@link ChangeAffectsProcess}
 * are checked. Annotated methods must be getters (their names must begin with
 * 'get'); the property derived from the getter name must exist in the JPA
 * metamodel of the entity.
 *
 * Changes to annotated collection properties are recognized as well, through
 * the collection's owner and role.
 */
@Component
public class ProcessStalenessInterceptor implements Interceptor {

  private static final Logger LOG = LoggerFactory.getLogger(ProcessStalenessInterceptor.class);

  private static final String GET = "get";
  private static final int GET_LENGTH = GET.length();

  private final ServiceHandlerRegistry shr;

  // The first reason found for a staleness check in the current thread's
  // transaction, or null if no check is needed. It is a ThreadLocal so that
  // each thread decides based only on what that thread is doing.
  private final ThreadLocal<String> triggerCheck = new ThreadLocal<String>() {
    @Override
    protected String initialValue() {
      return null;
    }
  };

  // Class to list of properties to check.
  private final Multimap<Class<?>, String> triggerProperties = HashMultimap.create();

  // Registered staleness-event listeners.
  private final List<StalenessEventListener> eventListeners =
    Lists.newCopyOnWriteArrayList();

  @Autowired
  public ProcessStalenessInterceptor(ServiceHandlerRegistry shr,
                                     EntityManagerFactory emf) {
    this.shr = shr;

    Metamodel mm = emf.getMetamodel();
    for (ManagedType<?> mt : mm.getManagedTypes()) {
      Class<?> clazz = mt.getJavaType();
      if (clazz == null) {
        continue;
      }
      for (Method method : clazz.getDeclaredMethods()) {
        if (method.isAnnotationPresent(ChangeAffectsProcess.class)) {
          String methodName = method.getName();
          // Every @ChangeAffectsProcess method must be a getter; a non-"get" name fails startup
          // with an IllegalStateException rather than being skipped.
          Preconditions.checkState(methodName.startsWith(GET));
          // The property name is the getter name minus "get", first letter lowered: getConfigs
          // gives "configs".
          String property =  StringUtils.uncapitalize(methodName.substring(GET_LENGTH));
          // Fails startup if the derived property is not a metamodel attribute, so every stored
          // name can match a flushed property name.
          Preconditions.checkNotNull(mt.getAttribute(property));
          getTriggerProperties().put(clazz, property);
        }
      }
    }
  }

  @PostConstruct
  public void postConstruct() {
    DatabaseInterceptor.addInterceptor(this);
  }

  @PreDestroy
  public void preDestroy() {
    DatabaseInterceptor.removeInterceptor(this);
  }

  public void addListener(StalenessEventListener listener) {
    eventListeners.add(listener);
  }

  @VisibleForTesting
  Multimap<Class<?>, String> getTriggerProperties() {
    return triggerProperties;
  }

  @VisibleForTesting
  boolean getTriggerCheck() {
    return triggerCheck.get() != null;
  }

  @Override
  public boolean intercept(Object entity,
                           Serializable id,
                           Object[] currentState,
                           Object[] previousState,
                           String[] propertyNames,
                           Reason reason) {
    // Once a reason is recorded, later flushes in the same transaction are not inspected; only the
    // first reason is kept.
    if (getTriggerCheck()) {
      return false;
    }
    if (reason != Reason.FLUSHDIRTY) {
      return false;
    }
    // Lookup is by exact runtime class, so a subclass or proxy class of an annotated entity has no
    // entry and is ignored.
    Class<?> clazz = entity.getClass();
    // Check if we care
    Collection<String> properties = getTriggerProperties().get(clazz);
    if (properties == null || properties.isEmpty()) {
      return false;
    }

    // Yep, we care
    for (int i = 0; i < propertyNames.length; i++) {
      if (properties.contains(propertyNames[i])) {
        // This is the one
        if (!Objects.equal(previousState[i], currentState[i])) {
          // The return value is always false, so recording a reason never alters the entity state
          // being flushed.
          triggerCheck.set(String.format("%s.%s (#%d) has changed",
                 clazz.getName(), propertyNames[i], id));
          return false;
        }
      }
    }
    return false;
  }

  @Override
  public boolean intercept(Object collection,
                           Reason reason) {
    if (getTriggerCheck()) {
      return false;
    }
    if (reason != Reason.FLUSHDIRTY) {
      return false;
    }
    // Collections handed to this method are assumed to be Hibernate persistent collections;
    // anything else fails the cast.
    PersistentCollection persistentCollection = (PersistentCollection) collection;
    Object owner = persistentCollection.getOwner();
    if (owner == null) {
      LOG.warn("Collection owner not found. Unable to determine if a process staleness check is needed: {}",
               collection);
      return false;
    }
    Class<?> clazz = owner.getClass();
    if (!getTriggerProperties().containsKey(clazz)) {
      // not a class that we care about
      return false;
    }
    String role = persistentCollection.getRole();
    if (role == null) {
      LOG.warn("Collection role not found. Unable to determine if a process staleness check is needed: {}",
               collection);
      return false;
    }
    // The role is the owning entity name and property joined by dots, so the text after the last
    // dot is the property name.
    String property = StringUtils.substringAfterLast(role, ".");
    if (getTriggerProperties().get(clazz).contains(property)) {
      String entity;
      if (owner instanceof DbBase) {
        entity = String.format("#%d", ((DbBase) owner).getId());
      } else {
        entity = owner.toString();
      }
      triggerCheck.set(String.format("%s.%s (%s) has changed",
                                     clazz.getName(), property, entity));
    }
    return false;
  }

  @Override
  public void afterTransactionBegin() {
  }

  @Override
  public void beforeTransactionCompletion() {
    // Runs while the transaction is still open, so the command is created inside it rather than
    // after commit.
    String reason = triggerCheck.get();
    if (reason != null) {
      // We'll trigger just one command
      shr.executeGlobalCommand("ProcessStalenessCheckCommand", BasicCmdArgs.of("First reason why: " + reason));

      // Flush so the staleness command and anything else in this transaction
      // are persisted within the same transaction.
      CmfEntityManager.currentCmfEntityManager().flush();
    }
  }

  @Override
  public void afterTransactionCompletion(boolean committed) {
    // Listeners fire only on commit; a rollback discards the recorded reason without notifying
    // anyone.
    if (committed && getTriggerCheck()) {
      triggerStalenessEvent();
    }
    // Cleared on both commit and rollback so the next transaction on this pooled thread starts
    // with no reason.
    triggerCheck.set(null);
  }

  /**
   * Listeners are held in a copy-on-write list, so one added during this loop is not called this
   * time.
   */
  public void triggerStalenessEvent() {
    for (StalenessEventListener listener : eventListeners) {
      listener.possibleStalenessDetected();
    }
  }
}
