package com.im.df.api.ddl.impl;

import com.google.common.base.Preconditions;
import com.im.commons.Callback;
import com.im.df.api.ddl.DFItem;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Executes a callback when the source item is invalidated.
 * <p>
 * It does this by listening to the 'valid' property of a {@link DFItem}.
 * <p>
 * A listener has two outcomes: <br/>
 * 1. If the source item is invalidated, the callback will execute.<br/>
 * 2. If the source is already invalid when the callback is added, a message
 * will be logged and the callback will execute immediately.
 * <p>
 * The callback executes at most once.
 * 
 * @param <I> The source type (must be an {@link DFItem}).
 */
public final class InvalidationListener<I extends DFItem> implements PropertyChangeListener {
  private static final Logger LOG = Logger.getLogger(InvalidationListener.class.getName());

  private final I rememberedSource;
  private final Callback<? super I> onInvalidation;
  /**
   * Set by the first runCallback; guards the at-most-once rule across the listener event and the
   * immediate check in onInvalidation.
   */
  private final AtomicBoolean alreadyInvalid = new AtomicBoolean(false);

  private InvalidationListener(final I source, final Callback<? super I> onInvalidation) {
    rememberedSource = source;
    this.onInvalidation = onInvalidation;
  }

  @Override
  public void propertyChange(final PropertyChangeEvent evt) {
    if(!"valid".equals(evt.getPropertyName())) return;

    final Object source = evt.getSource();

    final I sourceItem;
    if(source instanceof DFItem) {
      // An event from any DFItem other than the one this listener was created for throws
      // IllegalStateException.
      Preconditions.checkState(source == rememberedSource);
      sourceItem = (I) source;
    }
    else {
      // A non-DFItem source is logged with a stack trace and the remembered source is handed to
      // the callback instead.
      final String msg = MessageFormat.format("Source of {0} is not DFItem.", evt);
      LOG.log(Level.INFO, msg, new Exception(msg));
      sourceItem = rememberedSource;
    }

    runCallback(sourceItem);
  }

  private void runCallback(final I sourceItem) {
    // Only the first caller passes the compare-and-set; every later event or check returns here.
    if(!alreadyInvalid.compareAndSet(false, true)) return;

    // Detached before the callback runs, so the item sends no further events to this listener.
    sourceItem.removePropertyChangeListener(this);
    onInvalidation.apply(sourceItem);
  }

  /**
   * Adds a invalidation listener to a {@link DFItem}.
   * <p>
   * If the item is already invalid, a message will be logged and the callback will be run immediately.
   * 
   * @param item The source to listen to.
   * @param onInvalidation The callback to run when the item becomes invalid.
   */
  public static <T extends DFItem> void onInvalidation(final T item, final Callback<? super T> onInvalidation) {
    final InvalidationListener<T> listener = new InvalidationListener<>(item, onInvalidation);

    // Registered before the validity check so an invalidation between the two steps is not missed;
    // if both paths fire, runCallback still runs the callback only once.
    item.addPropertyChangeListener(listener);

    if(!item.isValid()) {
      final String msg = MessageFormat.format("{0} already invalid", item);
      LOG.log(Level.INFO, msg, new Exception(msg));
      listener.runCallback(item);
    }
  }
}
