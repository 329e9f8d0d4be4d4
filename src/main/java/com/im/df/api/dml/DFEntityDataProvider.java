package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.DFUndoConfig;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.SortDirective;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controller used to retrieve data from a table.
 * <p/>
 * TODO: complete constraint and sort specifications
 */
public interface DFEntityDataProvider {
  public static final String CURRENT_QUERY = "query";

  public DFLockable getLockable();

  public DFSchemaDataProvider getSchemaDataProvider();

  public DFEntity getEntity();

  /**
   * DFEntityDataProviders.getRowCount supplies a default environment for this call.
   */
  public int getRowCount(DFEnvironmentRO env);

  public List<? extends Comparable<?>> queryForIds(DFTermExpression filter, SortDirective sort, DFEnvironmentRO env);

  public List<? extends Comparable<?>> queryForIds(DFTermExpression filter, SortDirective sort, EarlyResultsConsumer r, DFEnvironmentRO env);

  /**
   * Deprecated overload taking a tree; the other queryForIds overloads take none.
   */
  @Deprecated
  public List<? extends Comparable<?>> queryForIds(final DFDataTree tree, DFTermExpression filter, SortDirective sort, DFEnvironmentRO env);

  public List<? extends Object> queryForValues(DFTermExpression filter, DFField target, SortDirective sort, DFEnvironmentRO env);

  /**
   * Deprecated; differs from the overload below only by the stable flag.
   */
  @Deprecated
  public List<? extends DFRowData> queryForData(DFTermExpression filter, List<? extends DFField> targets, SortDirective sort, final EarlyResultsConsumer consumer, boolean stable,
      DFEnvironmentRO env);

  public List<? extends DFRowData> queryForData(DFTermExpression filter, List<? extends DFField> targets, SortDirective sort, final EarlyResultsConsumer consumer, DFEnvironmentRO env);

  public List<? extends Comparable<?>> sortIds(List<? extends Comparable<?>> ids, SortDirective sort, DFEnvironmentRO env);

  /**
   * Deprecated; the overload below limits the result to the given fields.
   */
  @Deprecated
  public Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, DFEnvironmentRO env);

  public Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, Set<? extends DFField> fields, DFEnvironmentRO env);

  /**
   * Same as the field-limited getData, with a data tree also passed in.
   */
  public Map<Comparable<?>, Map<String, Object>> getData(DFDataTree tree, List<? extends Comparable<?>> ids, Set<? extends DFField> fields, DFEnvironmentRO env);

  public Map<Comparable<?>, Map<String, Object>> getWrappedData(List<? extends Comparable<?>> ids, final DFEnvironmentRO env);

  // TODO Remove defaults from insert
  public DFUpdateInfo insert(Map<String, Object> row, Map<String, Object> defaults, DFEnvironmentRW env);

  public List<DFUpdateInfo> insert(List<Map<String, Object>> rows, Map<String, Object> defaults, DFEnvironmentRW env);

  /**
   * Delete the rows associated with the IDs.
   *
   * @param ids The ids that identify the rows to delete.
   * @param env a DFEnvironmentRW capable of tracking the progress of this
   *          operation
   * @return the number of deleted rows
   */
  public int deleteIds(List<? extends Comparable<?>> ids, DFEnvironmentRW env);

  /**
   * An updater version that allows creation of where clauses and for updating
   * columns.
   * <p>
   * NOTE! This can currently be ONLY used for updating cells that are BASIC
   * types. Key cells must never be updated this way.
   *
   * @deprecated Use one of its replacements.
   *
   * @see #update(List, DFUndoManager, String, DFEnvironmentRW)
   */
  @Deprecated
  public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updates,
      DFUndoConfig undoConfig,
      DFEnvironmentRW env,
      boolean avoidDuplicationOfKeys);

  /**
   * @deprecated Use one of its replacements.
   *
   * @see #update(List, DFUndoManager, String, DFEnvironmentRW)
   */
  @Deprecated
  public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updates, DFUndoConfig undoConfig, DFEnvironmentRW env);

  /**
   * An updater version that allows creation of where clauses and for updating
   * columns. Where order is specified by the where columns in each
   * DFUpdateDescription.
   * <p>
   * NOTE! This can currently be ONLY used for updating cells that are BASIC
   * types. Key cells must never be updated this way.
   */
  public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updates,
      DFUndoManager undoManager,
      String undoLabel,
      DFEnvironmentRW env);

  /**
   * Overloads without undo arguments; the deprecated forms point to the undo-manager version.
   */
  public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updates, DFEnvironmentRW env);

  public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updates, DFEnvironmentRW env, boolean avoidDuplicationOfKeys);

  public void reloadData();

  public void addDFEntityDataListener(DFEntityDataListener pl);

  public void removeDFEntityDataListener(DFEntityDataListener pl);

  /**
   * @param fieldName get distinct values for this field name
   * @return list of distinct values
   * @deprecated Use
   *             {@link #retrieveDistinctValuesForField(DFField, DFEnvironmentRO)}
   *             instead.
   */
  @Deprecated
  public List retrieveDistinctValuesForField(final String fieldName);

  /**
   * Takes a DFField and an environment in place of the deprecated name-based form.
   */
  public List<?> retrieveDistinctValuesForField(final DFField field, final DFEnvironmentRO env);

  public String generateStatistics();
}
