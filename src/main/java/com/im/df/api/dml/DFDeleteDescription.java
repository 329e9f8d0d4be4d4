package com.im.df.api.dml;

import com.im.commons.progress.DFLock;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFRelationship.Direction;
import com.im.df.api.util.DIFUtilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A delete description specifies the rows to delete along with the need to
 * delete related rows.
 * <p>
 * Delete descriptions are created in a tree structure, with the leaves being the
 * rows that need to be deleted. The branches move through each deleted record
 * and relate it back to the next record.
 * <p>
 * There are 3 types of delete descriptions:
 * <ul>
 * <li>IDS: A delete description containing only key IDs that must be deleted.
 * <li>ALL: A delete description that simply propagates down to any related
 * records.
 * <li>NONE: A delete description that does not delete anything.
 * </ul>
 * <p>
 * This class is not immutable.
 */
public final class DFDeleteDescription {
  public enum Type {
    IDS,
    ALL,
    NONE
  }

  /**
   * Shared instances; bind() swaps them for a fresh description of the same type, so their controllingRelation
   * is never set through a parent.
   */
  public static final DFDeleteDescription DELETE_ALL_RELATED = new DFDeleteDescription(Type.ALL);
  public static final DFDeleteDescription DELETE_NONE = new DFDeleteDescription(Type.NONE);

  private Type type;

  private DFEntity targetEntity;
  private Set<Object> rowIDs = new HashSet<>();

  private Direction controllingRelation;
  private DFLock lock;
  private Map<Direction, DFDeleteDescription> deleteRelated = new HashMap<>();
  private Map<Direction, DFDeleteDescription> allRelations = new HashMap<>();
  /**
   * After join or addDeleteRelated, every member of one tree points at the same deletionSet and
   * allRelations objects.
   */
  private Set<DFDeleteDescription> deletionSet = new HashSet<>();

  private DFDeleteDescription(final Type t) {
    this(null, t);
  }

  private DFDeleteDescription(final DFEntity en, final Type t) {
    this.targetEntity = en;
    this.type = t;
    // Every description starts as a member of its own deletion set.
    deletionSet.add(this);
  }

  private DFDeleteDescription(final DFEntity en, final Set<Object> idsToDelete) {
    this(en, Type.IDS);
    // The caller's set is kept, not copied, and addRows later mutates it.
    this.rowIDs = idsToDelete;
  }

  public Direction getControllingRelation() {
    return controllingRelation;
  }

  public Map<Direction, DFDeleteDescription> getDeleteRelated() {
    return deleteRelated;
  }

  public Set<Object> getRowIDs() {
    return rowIDs;
  }

  public DFEntity getTargetEntity() {
    return targetEntity;
  }

  public Type getType() {
    return type;
  }

  public int addRows(final Set<Object> rows) {
    // Only IDS descriptions hold rows; the return is the total size after adding, with duplicates
    // counted once.
    if(type != Type.IDS) {
      throw new IllegalStateException("Not permitted on " + type);
    }

    rowIDs.addAll(rows);
    return rowIDs.size();
  }

  public DFLock getLock() {
    return lock;
  }

  public void setLock(final DFLock lock) {
    this.lock = lock;
  }

  public Set<DFDeleteDescription> getDeletionSet() {
    return deletionSet;
  }

  public Map<Direction, DFDeleteDescription> getAllRelations() {
    // Read-only view that still reflects later changes to the shared map.
    return Collections.unmodifiableMap(allRelations);
  }

  public void join(DFDeleteDescription disposition) {
    // The other tree's members are added first, then pointed at this tree's collections, so later
    // additions are seen by all of them.
    deletionSet.addAll(disposition.getDeletionSet());
    allRelations.putAll(disposition.getAllRelations());
    for(final DFDeleteDescription dd : disposition.getDeletionSet()) {
      dd.deletionSet = deletionSet;
      dd.allRelations = allRelations;
    }
  }

  public void addDeleteRelated(final Direction rel, DFDeleteDescription disposition) {
    // Each direction may have only one related description.
    if(deleteRelated.containsKey(rel)) {
      throw new IllegalStateException("Cannot add delete related twice for: " + rel);
    }

    // bind may return a new object for the shared constants, so the bound result is the one
    // stored.
    disposition = disposition.bind(rel);
    deletionSet.addAll(disposition.getDeletionSet());
    deleteRelated.put(rel, disposition);
    allRelations.putAll(disposition.getAllRelations());
    allRelations.put(rel, disposition);

    for(final DFDeleteDescription dd : disposition.getDeletionSet()) {
      dd.deletionSet = deletionSet;
      dd.allRelations = allRelations;
    }
  }

  private DFDeleteDescription bind(final Direction rel) {
    if(this == DELETE_ALL_RELATED || this == DELETE_NONE) {
      // shared constants are never bound; a fresh description of the same type is bound instead
      final DFDeleteDescription clone = new DFDeleteDescription(rel.getDestField().getEntity(), type);
      return clone.bind(rel);
    }
    else {
      // The child records the direction back toward its parent.
      controllingRelation = DIFUtilities.findOppositeDirection(rel);
      return this;
    }
  }

  public static DFDeleteDescription create(final DFEntity en, final Set<Object> idsToDelete) {
    return new DFDeleteDescription(en, idsToDelete);
  }

  public Set<Direction> getRequiredRelations() {
    final Set<Direction> result = new HashSet<>();
    final List<DFRelationship> rels = DIFUtilities.findUsagesInRelationships(targetEntity);
    Direction dir;
    for(final DFRelationship r : rels) {
      // Picks the direction whose source is this entity; only many-to-one, or forward one-to-one,
      // counts as required.
      if(r.getForward().getSrcField().getEntity() == targetEntity) {
        dir = r.getForward();
      }
      else {
        dir = r.getReverse();
      }

      if(dir.getType() == DFRelationship.Type.MANY_TO_ONE || (dir.getType() == DFRelationship.Type.ONE_TO_ONE && dir.isForward())) {
        result.add(dir);
      }
    }

    return result;
  }
}
