/*
 * Static helpers over the data model: they look up capabilities, pick "new type" factories, decide
 * whether items may be deleted or edited, and locate the lock that guards an item. They also find
 * where fields, entities and relationships are used, and edit query expression trees whose logical
 * nodes carry a "dataTreePath" option. The query editors work as a chain: addNewExpression finds a
 * parent node whose path matches, appends to it and rebuilds the tree with replaceSubExpression;
 * removeSubExpression prunes the tree and collapses empty nodes. The listener helpers attach
 * themselves only through weak references, so callers must keep the returned or passed listener
 * reachable. The class holds no mutable static state besides its logger and two constants.
 */
package com.im.df.api.util;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.BackgroundRunner;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.commons.sharing.Roles;
import com.im.commons.util.CaseInsensitiveList;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.capabilities.DFDataEditCapability;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.capabilities.DFFieldMimeTypeCapability;
import com.im.df.api.capabilities.DFSharedObjectCapability;
import com.im.df.api.capabilities.EnabledItemActionCapability;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFLists;
import com.im.df.api.ddl.DFPythonScript;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFUserItem;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFDataTreeDataProvider;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFPythonScriptContent;
import com.im.df.api.dml.DFRelationDataException;
import com.im.df.api.dml.DFRelationDataProvider;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.DFTermField;
import com.im.df.api.dml.DFTermValue;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.xml.XMLUtils;
import com.im.ijcs.api.ddl.dto.PythonScriptInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.Lookups;

/**
 * DIF Utilities.
 *
 */
public final class DIFUtilities {
    /**
     * Private constructor so the class cannot be instantiated; every member is static.
     */
    private DIFUtilities() {  
    }

    /**
     * Compute diff between two arrays {@code arr1} and {@code arr2}
     * @return array of two arrays. In the first array are elements which are in <B/>only</B>  {@code arr1}.
     *  In the second array are elements which are in <B/>only</B> {@code arr2}
     */
    public static <T> List<T>[] computeDiff(List<? extends T> arr1, List<? extends T> arr2) {
        // Both inputs are copied, so neither argument is modified. removeAll matches by equals and
        // drops every equal occurrence, while unmatched duplicates survive: arr1 [a,b,b,c] and
        // arr2 [b,d] give [a,c] and [d].
        List<T> onlyInFirst = new ArrayList<T>(arr1);
        List<T> onlyInSecond = new ArrayList<T>(arr2);
        onlyInFirst.removeAll(arr2);
        onlyInSecond.removeAll(arr1);
        // Java cannot create a generic array, so a raw List array is built; index 0 holds what is
        // only in arr1 and index 1 what is only in arr2.
        return new List[] {onlyInFirst, onlyInSecond};
    }

    /**
     * {@link Logger} for the {@link DIFUtilities} class.
     */
    private static final Logger LOGGER = Logger.getLogger(DIFUtilities.class.getName());
    /**
     * Localized placeholder returned by getOwnerUsername when an item has no shared-object
     * capability; getLockable(DFField) compares against it to tell owned fields from unowned ones.
     */
    public static final String USER_UNKNOWN = NbBundle.getMessage(DIFUtilities.class, "LBL_UnknownUser");

    /**
     * Recommended limit on the number of descriptors to update at once.
     */
    public static final int UPDATE_DESCRIPTORS_RECOMMENDED_LIMIT = 250;

    /**
     * Scans the item's capabilities in list order and returns the first whose runtime class is
     * capabilityClass or a subtype of it, so list order decides when several match. A null item or
     * no match yields null.
     */
    public static <T extends DFCapability> T findCapability(DFItem item, Class<T> capabilityClass) {
        if (item == null) {
            return null;
        }
        List<DFCapability> all = item.getCapabilities();
        for (DFCapability cap : all) {
            if (capabilityClass.isAssignableFrom(cap.getClass())) {
                return capabilityClass.cast(cap);
            }
        }
        return null;
    }

    public static String findMimeType(DFField field) {
        // An explicit "FieldMimeTypeProperty" X-attribute wins; the capability is consulted only
        // when the attribute is absent, and "text" is the fallback when neither exists.
        String mime = field.getXAttributes().get("FieldMimeTypeProperty");
        if (mime == null) {
            DFFieldMimeTypeCapability cap = findCapability (field, DFFieldMimeTypeCapability.class);
            mime = (cap == null) ? "text" : cap.getMimeType();
        }
        return mime;
    }

    /**
     * Returns the first new type whose existing-item flag equals existingItem and whose options
     * object is an instance of optionsClass; null options never match because isInstance is false
     * for null.
     */
    public static <T extends DFItem> DFNewType<T> findNewTypeWithOptions(List<DFNewType<T>> allNewTypes, boolean existingItem, Class optionsClass) {
        for (DFNewType<T> newType : allNewTypes) {
            if (newType.isForAddingExistingItem() == existingItem && optionsClass.isInstance(newType.getOptions())) {
                return newType;
            }
        }
        return null;
    }

    /**
     * All types which should be usually shown to user
     */
    public static <T extends DFItem> List<DFNewType<T>> findAllAppropriateNewTypes(List<DFNewType<T>> allNewTypes, boolean existingItem, Class[] requiredCapabilities, Class[] excludeCapabilities) {
        // Integer.MAX_VALUE as the limit means the scan never stops early, so every type passing
        // the filters is returned in input order.
        return findAppropriateNewTypesInternal(Integer.MAX_VALUE, allNewTypes, existingItem, requiredCapabilities, excludeCapabilities);
    }

    /**
     * Finds the preferred type which should be shown to user.
     */
    public static <T extends DFItem> DFNewType<T> findFirstAppropriateNewType(List<DFNewType<T>> allNewTypes, boolean existingItem, Class[] requiredCapabilities, Class[] excludeCapabilities) {
        // With a limit of 1 the internal scan stops at the first match, so "preferred" simply
        // means earliest in allNewTypes.
        List<DFNewType<T>> ret = findAppropriateNewTypesInternal(1, allNewTypes, existingItem, requiredCapabilities, excludeCapabilities);
        return ret.isEmpty() ? null : ret.get(0);
    }

    /**
     * Matches on the existing-item flag and an exact, case-sensitive equality of the type string;
     * returns null when nothing matches.
     */
    public static <T extends DFItem> DFNewType<T> findAppropriateNewType(List<DFNewType<T>> allNewTypes, boolean existingItem, String type) {
        for (DFNewType<T> newType : allNewTypes) {
            if (newType.isForAddingExistingItem() == existingItem && newType.getType().equals(type)) {
                return newType;
            }
        }
        return null;
    }

    /**
     * Filter shared by both public finders. A type passes when its existing-item flag matches,
     * every required class is assignable from at least one of its capability types, and no
     * excluded class is. Example: required {Collection} with capabilities {List} passes; excluded
     * {List} with capabilities {ArrayList} is rejected. A null array skips that check entirely.
     */
    private static <T extends DFItem> List<DFNewType<T>> findAppropriateNewTypesInternal(int countLimit, List<DFNewType<T>> allNewTypes, boolean existingItem, Class[] requiredCapabilities, Class[] excludeCapabilities) {
        List<DFNewType<T>> ret = new ArrayList<DFNewType<T>>();
        for (DFNewType<T> newType : allNewTypes) {
            if (newType.isForAddingExistingItem() != existingItem) {
                continue;
            }
            List<Class> capabilityTypes = newType.getCapabilityTypes();
            // Turned into an array because contains scans a Class array.
            Class[] newTypeCapabilities = capabilityTypes.toArray(new Class[capabilityTypes.size()]);

            boolean ok = true;
            if (requiredCapabilities != null) {
                for (Class required : requiredCapabilities) {
                    if (!contains (required, newTypeCapabilities)) {
                        ok = false;
                        break;
                    }
                }
            }
            if (ok && excludeCapabilities != null) {
                for (Class excluded : excludeCapabilities) {
                    if (contains (excluded, newTypeCapabilities)) {
                        ok = false;
                        break;
                    }
                }
            }

            if (!ok) {
                continue;
            }
            ret.add(newType);
            // The limit is checked after adding, so a limit of 1 yields exactly one element once
            // any type qualifies.
            if (ret.size() >= countLimit) {
                break;
            }
        }
        return ret;
    }

    /**
     * Finds a convertor to convert this field type to Java type.
     * @param type type of the field.
     * @return a convertor or null if none was found
     */
    public static DFDataConvertor findConvertorFor(Class<? extends DFFieldDataTypeCapability> type) {
        // Asks every DFDataConvertorProvider registered in the global default Lookup, in lookup
        // order; the first non-null convertor wins, and null means no provider handles the type.
        Lookup.Template<DFDataConvertorProvider> templ = new Lookup.Template (DFDataConvertorProvider.class);
        Lookup.Result<DFDataConvertorProvider> result = Lookup.getDefault().lookup(templ);
        Collection<? extends DFDataConvertorProvider> impls = result.allInstances();
        for (DFDataConvertorProvider dcp : impls) {
            DFDataConvertor dc = dcp.findConvertorFor(type);
            if (dc != null) {
                return dc;
            }
        }
        return null;
    }

    /*
     * @return {@code true} when there is any class {@code a} in {@code arr} that {@code c.isAssignableFrom(a)}. For example,
     *    1. {@code contains(Collection.class, new Class[] {List.class})} returns {@code true}.
     *    2. {@code contains(List.class, new Class[] {Collection.class})} returns {@code false}.
     */
    private static boolean contains(Class c, Class[] arr) {
        // An empty array returns false, so a required capability always fails against a type with
        // no capability types.
        for (Class arrItem : arr) {
            if (c.isAssignableFrom(arrItem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the field new type for fieldType among the entity's field new types, matching the
     * existing flag. The name must be written into the type's FieldOptions before create, because
     * create takes its settings from those options. Unknown types throw
     * UnsupportedOperationException, types without FieldOptions throw IllegalArgumentException,
     * and only the first created item is returned.
     */
    public static DFField createSchemaField(DFEntity parent, String fieldName, String fieldType, boolean existing, DFEnvironmentRW env) {
        DFNewType<DFField> newType = findAppropriateNewType(parent.getFields().getNewTypes(), existing, fieldType);
        if (newType == null) {
            throw new UnsupportedOperationException(NbBundle.getMessage(DIFUtilities.class, "EXC_fieldTypeCreationNotSupported", fieldType));
        }
        if (!(newType.getOptions() instanceof DFNewTypeWellKnownOptions.FieldOptions)) {
            throw new IllegalArgumentException(NbBundle.getMessage(DIFUtilities.class, "EXC_fieldTypeDoesNotSupportNFNOptions", fieldType));
        }
        DFNewTypeWellKnownOptions.FieldOptions nfoptions = (DFNewTypeWellKnownOptions.FieldOptions) newType.getOptions();
        nfoptions.setNewDFItemNameSafe(fieldName);
        return newType.create(env).iterator().next();
    }

    /**
     * Same flow as createSchemaField, but it always asks for a brand-new entity (existing is
     * false) and requires SingleDFItem options to carry the name.
     */
    public static DFEntity createSchemaEntity(DFSchema parent, String entityName, String entityType, DFEnvironmentRW env) {
        DFNewType<DFEntity> newType = findAppropriateNewType(parent.getEntities().getNewTypes(), false, entityType);
        if (newType == null) {
            throw new UnsupportedOperationException(NbBundle.getMessage(DIFUtilities.class, "EXC_entityTypeNotSupported", new Object[] {entityType}));
        }
        DFNewTypeOptions neoptions = newType.getOptions();
        if (neoptions instanceof DFNewTypeWellKnownOptions.SingleDFItem) {
            DFNewTypeWellKnownOptions.SingleDFItem singleDFItemOptions = (DFNewTypeWellKnownOptions.SingleDFItem) neoptions;
            singleDFItemOptions.setNewDFItemNameSafe(entityName);
        } else {
            throw new IllegalArgumentException(NbBundle.getMessage(DIFUtilities.class, "EXC_entTypeNotSupportNFNOpts", new Object[] {entityType}));
        }
        return newType.create(env).iterator().next();
    }

    /**
     * Returns {@code isAscendings} unchanged; {@code fields} is not used.
     */
    public static boolean[] fieldsToSorts(DFField[] fields, boolean[] isAscendings) {
        return isAscendings;
    }

    /**
     * Check order matters. A schema is always deletable, and user items owned by someone else
     * never are. Views, lists, queries and scripts ask their container before the lock check, so a
     * permanently locked schema does not block them. Entities, fields, relationships and data
     * trees are refused when their lock is locked forever, and otherwise also defer to their
     * container's isDeleteAllowed.
     */
    public static boolean canDestroy(DFItem item) {
        if (item instanceof DFSchema) {
            return true;
        }
        // amIOwner answers true whenever ownership cannot be determined, so only a known,
        // different owner blocks deletion here.
        if (item instanceof DFUserItem && !amIOwner((DFUserItem)item)) {
            return false;
        }
        if (item instanceof DFView) {
            DFView view = (DFView) item;
            return view.getDataTree().getViews().isDeleteAllowed(view);
        }
        if (item instanceof DFList) {
            DFList list = (DFList) item;
            return list.getEntity().getLists().isDeleteAllowed(list);
        }
        if (item instanceof DFQuery) {
            DFQuery query = (DFQuery) item;
            return query.getDataTree().getQueries().isDeleteAllowed(query);
        }
        if (item instanceof DFScript) {
            DFScript script = (DFScript) item;
            return script.getParent().getScripts().isDeleteAllowed(script);
        }
        // getLockable(Object) throws for types it does not dispatch, so an unsupported item
        // reaching this line fails with that message instead of the one at the end.
        if (getLockable(item).isLockedForever()) {
            return false;
        }
        if (item instanceof DFEntity) {
            DFEntity entity = (DFEntity) item;
            return entity.getSchema().getEntities().isDeleteAllowed(entity);
        }
        if (item instanceof DFField) {
            DFField field = (DFField) item;
            return field.getEntity().getFields().isDeleteAllowed(field);
        }
        if (item instanceof DFRelationship) {
            DFRelationship rel = (DFRelationship) item;
            return DFSchemas.find(item).getRelationships().isDeleteAllowed(rel);
        }
        if (item instanceof DFDataTree) {
            DFDataTree dt = (DFDataTree) item;
            return DFSchemas.find(dt).getDataTrees().isDeleteAllowed(dt);
        }
        throw new IllegalArgumentException(NbBundle.getMessage(DIFUtilities.class, "EXC_unsuppDFItem", new Object[] {item.getClass()}));
    }

    /**
     * Like {@code String.equalsIgnoreCase} but is null safe.
     */
    public static boolean safeEqualsIgnoreCase(String s1, String s2) {
        // Both null compare equal; a null s1 against a non-null s2 is false; otherwise
        // String.equalsIgnoreCase decides, which is false for a null s2.
        if (s1 == null && s2 == null) {
            return true;
        }
        if (s1 != null) {
            return s1.equalsIgnoreCase(s2);
        }
        return false;
    }

    /**
     * Compares two lists element by element; returns false if either list is null.
     */
    public static boolean safeEqualsLists(List<String> list1, List<String> list2) {
        // Unlike safeEqualsIgnoreCase, two null lists are not equal. Elements are compared in
        // order with the null-safe Guava Objects.equal, so [a,b] and [b,a] differ.
        if (list1 != null && list2 != null) {
            int length = list1.size();
            if (list2.size() != length) {
                return false;
            }
            for (int i = 0; i < length; i++) {
                if (!Objects.equal(list1.get(i), list2.get(i))) {
                    return false;
                }
           }
           return true;
        }
        return false;
    }

    /**
     * Returns the owner reported by the shared-object capability, or USER_UNKNOWN when the item
     * has none.
     */
    public static String getOwnerUsername(DFUserItem item) {
        DFSharedObjectCapability sharedCap = findCapability(item, DFSharedObjectCapability.class);
        return sharedCap == null ? USER_UNKNOWN : sharedCap.getOwner();
    }

    /**
     * Returns true if you can write UserObject
     */
    public static boolean amIOwner(DFUserItem item) {
        // Answers false only when the item has a shared-object capability, its schema is found,
        // the schema has a login service, and the logged-in name differs from the owner. Any
        // missing piece yields true, and admin role is not considered, unlike checkAmIOwner.
        DFSharedObjectCapability sharedCap = findCapability(item, DFSharedObjectCapability.class);
        if (sharedCap != null) {
            DFSchema schema = DFSchemas.find (item);
            if (schema != null) {
                IJCUserLoginService ih = findCapability(schema, IJCUserLoginService.class);
                if (ih != null) {
                    return ih.whoAmI().equals(sharedCap.getOwner());
                }
            }
        }
        return true;
    }

    /**
     * Is current user owner of object in schema with given owner.
     */
    public static boolean checkAmIOwner(DFSchema schema, String owner) {
        // Starts from false, so a schema without a login service denies ownership. Otherwise the
        // user qualifies by a null-safe name match with owner or by holding Roles.ADMIN.
        boolean result = false;
        IJCUserLoginService ls = findCapability(schema, IJCUserLoginService.class);
        if (ls != null) {
            result = Objects.equal(ls.whoAmI(), owner) || ls.getMe().getRoles().contains(Roles.ADMIN);
        }
        return result;
    }

    /**
     * Returns the lockable for any supported object.
     */
    public static DFLockable getLockable(Object item) {
        // DFSchema
        if (item instanceof DFSchema) {
            // Dispatch runs in this branch order, so an object implementing several of these types
            // gets the first matching branch; each cast selects the typed overload. Types that
            // have an overload but no branch here, such as DFPythonScript, reach the exception
            // unless they also implement a listed type.
            return getLockable((DFSchema) item);
        }
        // DFEntity
        if (item instanceof DFEntity) {
            return getLockable((DFEntity) item);
        }
        // DFField
        if (item instanceof DFField) {
            return getLockable((DFField) item);
        }
        // DFResultSet
        if (item instanceof DFResultSet) {
            return getLockable((DFResultSet) item);
        }
        // DFDataTree
        if (item instanceof DFDataTree) {
            // A data tree alone maps to the schema lockable, because forViewsOrQueries is false.
            return getLockable((DFDataTree) item, false);
        }
        // DFView
        if (item instanceof DFView) {
            return getLockable((DFView) item);
        }
        // DFList
        if (item instanceof DFList) {
            return getLockable((DFList) item);
        }
        // DFRelationship
        if (item instanceof DFRelationship) {
            return getLockable((DFRelationship) item);
        }
        // DFDataTree.Vertex
        if (item instanceof DFDataTree.Vertex) {
            // No single-argument DFDataTree overload exists, so this call re-enters
            // getLockable(Object) and lands in the DFDataTree branch above.
            return getLockable(((DFDataTree.Vertex) item).getDataTree());
        }
        // DFQuery
        if (item instanceof DFQuery) {
            return getLockable((DFQuery) item);
        }
        // DFScript
        if (item instanceof DFScript) {
            return getLockable((DFScript) item);
        }
        if (item instanceof DFRelationDataProvider) {
            return getLockable((DFRelationDataProvider) item);
        }
        if (item instanceof DFDataTreeDataProvider) {
            return getLockable((DFDataTreeDataProvider) item);
        }
        // A null item passes no instanceof test and throws NullPointerException at item.getClass()
        // rather than this message.
        throw new IllegalArgumentException(NbBundle.getMessage(DIFUtilities.class, "EXC_unsupportedType", new Object[] {item.getClass()}));
    }

    /** 
     * DFSchema - lockable for datatree itself (if forViewsOrQueries is false)
     * Or it will be schema for view and queries (if forViewsOrQueries is true)
     */
    public static DFLockable getLockable(DFDataTree item, boolean forViewsOrQueries) {
        // The schema is reached through the root vertex's entity. true selects the schema-wide
        // user lockable and false the structural schema lockable.
        DFSchema schema = item.getRootVertex().getEntity().getSchema();
        return forViewsOrQueries ? schema.getUserLockable() : schema.getLockable();
    }

    public static DFLockable getLockable(DFView item) {
        // Views, lists, queries and scripts each get a per-item user lockable from the schema, so
        // locking one does not lock the schema structure.
        return item.getDataTree().getRootVertex().getEntity().getSchema().getUserLockable(item);
    }
    
    public static DFLockable getLockable(DFList item) {
        return item.getEntity().getSchema().getUserLockable(item);
    }
    
    public static DFLockable getLockable(DFQuery item) {
        return item.getDataTree().getRootVertex().getEntity().getSchema().getUserLockable(item);
    }

    public static DFLockable getLockable(DFScript item) {
        return item.getParent().getSchema().getUserLockable(item);
     }     
     
    public static DFLockable getLockable(DFPythonScript item) {
        // Python scripts reach their schema directly from the data tree instead of through the
        // root vertex.
        return item.getDataTree().getSchema().getUserLockable(item);
    }

    public static DFLockable getLockable(DFSchema item) {
        return item.getLockable();
    }

    public static DFLockable getLockable(DFResultSet.VertexState item) {
        return item.getResultSet().getLockable();
    }
    
    public static DFLockable getLockable(DFEntity item) {
        // Same result as getLockable(item, false).
        return item.getSchema().getLockable();
    }

    /** 
     * DFSchema - lockable for the entity itself (if {@code forLists} is false)
     * or for its lists (if {@code forLists} is true)
     */
    public static DFLockable getLockable(DFEntity item, boolean forLists) {
        DFSchema schema = item.getSchema();
        // true gives the schema-wide user lockable that governs the entity's lists; false gives
        // the structural schema lockable.
        return forLists ? schema.getUserLockable() : schema.getLockable();
    }

    public static DFLockable getLockable(DFField item) {
        // A field that is a user item with a known owner uses its own user lockable. User items
        // without a shared-object capability report USER_UNKNOWN and, like ordinary fields, fall
        // back to the schema lockable.
        if (item instanceof DFUserItem) {
            String owner = getOwnerUsername((DFUserItem)item);
            if (!USER_UNKNOWN.equals(owner)) {
                return item.getEntity().getSchema().getUserLockable((DFUserItem) item);
            }
        }
        return item.getEntity().getSchema().getLockable();
    }
    
    public static DFLockable getLockable(DFResultSet item) {
        return item.getLockable();
    }
    
    public static DFLockable getLockable(DFEntityDataProvider item) {
        return item.getLockable();
    }

    public static DFLockable getLockable(DFRelationDataProvider item) {
        return item.getLockable();
    }
    
    public static DFLockable getLockable(DBFieldCapability.DBColumn item) {
        // A DB column is guarded by the lock of the field it belongs to.
        return getLockable(item.getField());
    }

    public static DFLockable getLockable(DFRelationship rel) {
        // A relationship follows the lock of its forward source field, so a user-owned source
        // field gives the relationship that user lockable.
        return getLockable(rel.getForward().getSrcField());
    }

    private static DFLockable getLockable(DFDataTreeDataProvider item) {
        // Private; reachable only through the DFDataTreeDataProvider branch of
        // getLockable(Object).
        return item.getLockable();
    }

    public static DFEntityDataListener weakEntityDataListener(DFEntityDataListener l, DFEntityDataProvider source) {
        // The source holds the returned wrapper, which references l only weakly; the caller must
        // keep l strongly reachable or it may be collected and stop receiving events.
        return WeakListeners.create(DFEntityDataListener.class, l, source);
    }

    /**
     * Finds which relationship is using the field.
     */
    public static List<DFRelationship> findUsages (DFField field) {
        // Compares the field against both ends of each relationship's forward direction; the
        // result keeps the schema's relationship order.
        DFSchema schema = DFSchemas.find (field);
        List<DFRelationship> rels = schema.getRelationships().getItems();
        List<DFRelationship> found = new ArrayList<DFRelationship>();
        for (DFRelationship rel : rels) {
            DFRelationship.Direction dir = rel.getForward();
            if (dir.getSrcField().equals(field) || dir.getDestField().equals(field)) {
                found.add(rel);
            }
        }
        return found;
    }

    /**
     * First collects the distinct entities owning the given fields, then gathers all lists of
     * those entities and keeps each list whose field is among fields, without duplicates. Lookups
     * use List.contains, so cost grows with fields times lists; an empty input gives an empty
     * result.
     */
    public static List<DFList> findDependentLists(List<DFField> fields){
        List<DFList> allFieldsList = new ArrayList<DFList>();
        List<DFEntity> entities = new ArrayList<DFEntity>();
        List<DFList> list = new ArrayList<DFList>();

        for (DFField f:fields){
            if (!entities.contains(f.getEntity())){
                entities.add(f.getEntity());
            }
        }

        for (DFEntity e:entities){
            allFieldsList.addAll(e.getLists().getItems());
        }

        for (DFList l:allFieldsList){
            if (fields.contains(l.getField()) && !list.contains(l)){
                list.add(l);
            }
        }
        return list;
    }

    public static DFRelationship.Direction findOppositeDirection(DFRelationship.Direction origDir) {
        DFRelationship rel = origDir.getOwner();
        // Forward maps to the owner's reverse direction and reverse maps to forward.
        return origDir.isForward() ? rel.getReverse() : rel.getForward();
    }

    /**
    * For entity and its relationship finds a direction
    */
    public static DFRelationship.Direction findDirectionFromOrigin(DFRelationship rel, DFEntity entity) {
        // Entities are compared by identity. For a relationship from an entity to itself the
        // forward direction is returned; an unrelated entity throws IllegalArgumentException.
        if (rel.getForward().getSrcField().getEntity() == entity) {
            return rel.getForward();
        } else if (rel.getForward().getDestField().getEntity() == entity) {
            return rel.getReverse();
        } else {
            throw new IllegalArgumentException("The entity " + entity + " is neither source or destination of the relationship " + rel);
        }
    }

    /**
     * For each relationship touching the entity, the direction that starts at it is kept: forward
     * when the forward source belongs to the entity, otherwise reverse. A self-relationship yields
     * forward once.
     */
    public static List<DFRelationship.Direction> findOutgoingDirections(DFEntity entity) {
        List<DFRelationship> rels = findUsagesInRelationships(entity);
        List<DFRelationship.Direction> dirs = new ArrayList<DFRelationship.Direction>();
        for (DFRelationship rel : rels) {
            DFRelationship.Direction fw = rel.getForward();
            if (fw.getSrcField().getEntity() == entity) {
                dirs.add(fw);
            } else {
                dirs.add(rel.getReverse());
            }
        }
        return dirs;
    }

    /**
     * Finds which data tree edges are using the relationship. This implementation iterates
     * over all data trees, so it may be slow.
     */
    public static List<DFDataTree.Edge> findUsages (DFRelationship rel) {
        // At most one edge per data tree is reported, since the tree search stops at its first
        // match.
        DFSchema schema = DFSchemas.find (rel);
        List<DFDataTree.Edge> found = new ArrayList<DFDataTree.Edge>();
        List<DFDataTree> dataTrees = schema.getDataTrees().getItems();
        for (DFDataTree dt : dataTrees) {
            // TODO also check autojoins
            // TODO iterate over all levels of the hierarchy(all keys are here)
            DFDataTree.Edge e = findRelationshipInDataTree (dt.getRootVertex(), rel);
            if (e != null) {
                found.add(e);
            }
        }
        return found;
    }

    /**
     * Finds if the relationship is used in the dataTree.
     * @return Edge where relationships is used, null if none is found. 
     */
    public static DFDataTree.Edge findRelationshipInDataTree(DFDataTree.Vertex vertex, DFRelationship rel) {
        // Depth-first pre-order: each edge is tested, then its destination subtree is searched
        // before the next sibling, and the first hit is returned.
        List<DFDataTree.Edge> edges = vertex.getEdges();
        for (DFDataTree.Edge edge : edges) {
            if (edge.getRelationshipDir().getOwner().equals(rel)) {
                return edge;
            }
            DFDataTree.Edge e = findRelationshipInDataTree(edge.getDestination(), rel);
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    /**
     * Finds which datatrees are using the entity.
     */
    public static List<DFDataTree.Vertex> findUsagesInDataTrees (DFEntity entity) {
        // At most one vertex per data tree is reported, namely the first found by the depth-first
        // search.
        DFSchema schema = DFSchemas.find (entity);
        List<DFDataTree.Vertex> found = new ArrayList<DFDataTree.Vertex>();
        List<DFDataTree> dataTrees = schema.getDataTrees().getItems();
        for (DFDataTree dt : dataTrees) {
            // TODO also check autojoins
            // TODO iterate over all levels of the hierarchy(all keys are here)
            DFDataTree.Vertex v = findEntityInDataTree (dt.getRootVertex(), entity);
            if (v != null) {
                found.add(v);
            }
        }
        return found;
    }    

    /**
     * Finds if the entity is used in the dataTree.
     * @return Vertex where entity is used, null if none is found. 
     */
    public static DFDataTree.Vertex findEntityInDataTree (DFDataTree.Vertex vertex, DFEntity entity) {
        Preconditions.checkNotNull (vertex, "Root of the search should not be null.");
        // The vertex itself is tested before its subtrees, so the root wins when its own entity
        // matches; children are searched depth-first in edge order.
        if (vertex.getEntity().equals(entity)) {
            return vertex;
        }
        List<DFDataTree.Edge> edges = vertex.getEdges();
        for (DFDataTree.Edge edge : edges) {
            DFDataTree.Vertex v = findEntityInDataTree(edge.getDestination(), entity);
            if (v != null) {
                return v;
            }
        }
        return null;
    }
    
    public static Set<DFEntity> findAllTreeEntities(DFDataTree.Vertex vertex) {
        // Breadth-first walk using a queue of edges. The LinkedHashSet keeps first-seen order with
        // the root entity first, and collapses an entity that appears at several vertices into one
        // entry.
        Set<DFEntity> s = new LinkedHashSet<DFEntity> ();
        s.add(vertex.getEntity());
        LinkedList<DFDataTree.Edge> toProcess = new LinkedList<DFDataTree.Edge>(vertex.getEdges());
        while (!toProcess.isEmpty()) {
            DFDataTree.Edge e = toProcess.removeFirst();
            toProcess.addAll(e.getDestination().getEdges());
            s.add(e.getDestination().getEntity());
        }
        return s;
    } 

    /**
     * Finds which relationships are using the entity. 
     */
    public static List<DFRelationship> findUsagesInRelationships (DFEntity entity) {
        DFSchema schema = DFSchemas.find (entity);
        List<DFRelationship> rels = schema.getRelationships().getItems();
        List<DFRelationship> found = new ArrayList<DFRelationship>();
        for (DFRelationship rel : rels) {
            DFRelationship.Direction dir = rel.getForward();
            // Unlike the identity checks elsewhere, entities here are matched with equals at
            // either end of the forward direction.
            if (dir.getSrcField().getEntity().equals(entity) || dir.getDestField().getEntity().equals(entity)) {
                found.add(rel);
            }
        }
        return found;
    }

    /**
     * For each relationship touching the entity, the field at the entity's end is taken: the
     * source when the forward source belongs to it, otherwise the destination. A self-relationship
     * contributes only its source field, and the set removes repeats.
     */
    public static Set<DFField> findFieldsUsedInRelationships(DFEntity entity) {
        Set<DFField> set = new HashSet<DFField>();
        List<DFRelationship> relations = findUsagesInRelationships(entity);
        for (DFRelationship r : relations) {
            DFRelationship.Direction fwd = r.getForward();
            set.add(fwd.getSrcField().getEntity() == entity ? fwd.getSrcField() : fwd.getDestField());
        }
        return set;

    }

    /**
     * Finds all field used in this expression.
     */
    public static Set<DFField> findAllFieldsInExpression(DFTermExpression term) {
        Set<DFField> ret = new HashSet<DFField>();
        findAllFieldsImpl(ret, term);
        return ret;
    }

    /**
     * Recursion collects the field of every DFTermField leaf at any depth; value terms and other
     * term kinds add nothing.
     */
    private static void findAllFieldsImpl(Set<DFField> fields, DFTerm term) {
        if (term instanceof DFTermField) {
            fields.add(((DFTermField)term).getField());
        } else if (term instanceof DFTermExpression) {
            DFTermExpression expr = (DFTermExpression)term;
            for (DFTerm operand : expr.getOperands()) {
                findAllFieldsImpl(fields, operand);
            }
        }
    }

    /**
     * Finds all sub-expression with given field, operator which compare this field to values.
     * It is used for example to find all Issues.Assigned_To == someone expressions
     * where Issues.Assigned_To is the specified field.
     */
    public static List<DFTermExpression> findSimpleFieldUsagesInQuery(DFTermExpression term, DFField field) {
        // Example: for field A and the query (A == 1) AND (B == 2 OR A IN (3,4)), both A
        // sub-expressions are returned, in depth-first order.
        List<DFTermExpression> result = new ArrayList<DFTermExpression>();
        findFieldUsagesImpl(result, term, field);
        return result;
    }

    private static void findFieldUsagesImpl(List<DFTermExpression> list, DFTermExpression term, DFField field) {
        // A matching node is recorded and not searched further; otherwise only operands that are
        // themselves expressions are visited.
        if (isSimpleFieldExpression(term, field)) {
            list.add(term);
            return;
        }
        List<DFTermExpression> expressions = DFTermExpressions.filterOperands(term, DFTermExpression.class);
        for (DFTermExpression kid : expressions) {
            findFieldUsagesImpl(list, kid, field);
        }
    }

    private static boolean isSimpleFieldExpression(DFTermExpression term, DFField field) {
        // A node is simple when its first operand is a field term for the given field and every
        // later operand is a value term. The field alone with no other operands also qualifies,
        // and an empty operand list never does.
        List<DFTerm> operands = term.getOperands();
        if (operands.size() >= 1) {
            DFTerm first = operands.get(0);
            if (first instanceof DFTermField && ((DFTermField)first).getField().equals(field)) {
                // the first operand is simply the field. Now the rest of the operands contains only values
                for (int i = 1; i < operands.size(); i++) {
                    if (!(operands.get(i) instanceof DFTermValue)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces (sub)expression in the expr.
     */
    public static DFTermExpression replaceSubExpression(DFTermExpression expr, DFTermExpression whatToReplace, DFTermExpression replaceWith) {
        // Matching uses identity, so whatToReplace must be the very instance taken from expr.
        // Logical nodes are always rebuilt with the same operator and options, even when nothing
        // below them changed, and each of their operands is cast to DFTermExpression. Non-logical
        // nodes are returned unchanged.
        if (expr == whatToReplace) {
            return replaceWith;
        }
        if (DFTermExpressions.isLogical(expr)) {
            List<DFTermExpression> convertedOperands = new ArrayList<DFTermExpression>();
            for (DFTerm operand : expr.getOperands()) {
                convertedOperands.add(replaceSubExpression((DFTermExpression)operand, whatToReplace, replaceWith));
            }
            return DFTermsFactory.createExprAndOr(expr.getOperator(), convertedOperands, expr.getOptions());
        } else {
            return expr;
        }
    }

    private static DFField findField(DFTermExpression expr) {
        // Guava checkNotNull throws NullPointerException with this message when the expression
        // yields no field.
        return Preconditions.checkNotNull (DFTermExpressions.getField (expr), "The expression must contain field.");
    }

    private static DFDataTree.Vertex findVertex(DFField field, DFDataTree dataTree) {
        // Either argument null throws IllegalArgumentException without a message.
        if (field == null || dataTree == null) {
            throw new IllegalArgumentException();
        }
        DFEntity entity = field.getEntity();
        // The vertex of the field's entity is found depth-first from the root; when that entity
        // sits at several vertices, the first one found is used.
        return findEntityInDataTree (dataTree.getRootVertex(), entity);
    }

    /**
     * For a given vertex computes path from the root to this vertex.
     */
    public static DFRelationship.Direction[] computePath(DFDataTree.Vertex vertex) {
        // Follows incoming edges up to the root, inserting each direction at the front so the
        // array runs from root to vertex. Example: root R -d1-> A -d2-> B gives [d1, d2] for B,
        // and the root itself gives an empty array.
        List<DFRelationship.Direction> dirs = new ArrayList<DFRelationship.Direction>();
        DFDataTree.Vertex v = vertex;
        while (v.getIncomingEdge() != null) {
            dirs.add(0, v.getIncomingEdge().getRelationshipDir());
            v = v.getIncomingEdge().getOrigin();
        }
        return dirs.toArray(new DFRelationship.Direction[dirs.size()]);
    }

    private static boolean testPathsEquality(DFRelationship.Direction[] p1, DFRelationship.Direction[] p2) {
        // A null on either side, even both, counts as different; otherwise the lengths must match
        // and directions must be equal position by position.
        if (p1 == null || p2 == null || p1.length != p2.length) {
            return false;
        }
        for (int i = 0; i < p1.length; i++) {
            if (!p1[i].equals(p2[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends expressionToAdd as the last operand of a logical node, keeping its operator and
     * options; every existing operand must be an expression. Non-logical nodes throw
     * IllegalArgumentException.
     */
    private static DFTermExpression addNewExpressionSimple(DFTermExpression orig, DFTermExpression expressionToAdd) {
        if (!DFTermExpressions.isLogical(orig)) {
            throw new IllegalArgumentException();
        }
        Map<String, Object> rootOptions = orig.getOptions();
        List<DFTermExpression> exprTerms = new ArrayList<DFTermExpression>();
        for (DFTerm t : orig.getOperands()) {
            exprTerms.add ((DFTermExpression) t);
        }
        exprTerms.add (expressionToAdd);
        return DFTermsFactory.createExprAndOr(orig.getOperator(), exprTerms, rootOptions);
    }

    /**
     * Wraps the expression in a one-operand AND tagged with "dataTreePath", the path from the root
     * to the vertex of the expression's field. With wrapDetailTwice and a non-empty path, that AND
     * is wrapped again in an AND with an empty path. Example: a field one relationship d below the
     * root gives AND{[]}(AND{[d]}(expr)), while a root-entity field gives only AND{[]}(expr).
     */
    private static DFTermExpression wrapExprToAND(DFTermExpression expressionToAdd, DFDataTree dataTree, boolean wrapDetailTwice) {
        Map<String, Object> options = new HashMap<String, Object>();
        DFRelationship.Direction[] path = computePath(findVertex(findField(expressionToAdd), dataTree));
        if (path == null) {
            LOGGER.log(Level.INFO, "Internal error: expression doesn''t contain any field: {0}", expressionToAdd);
            path = new DFRelationship.Direction[0];
        }
        options.put("dataTreePath", path);

        DFTermExpression ret = DFTermsFactory.createExprAndOr(Operators.AND, Collections.singletonList(expressionToAdd), options);
        if (path.length != 0 && wrapDetailTwice) {
            options = new HashMap<String, Object>();
            options.put("dataTreePath", new DFRelationship.Direction[0]);
            ret = DFTermsFactory.createExprAndOr(Operators.AND, Collections.singletonList(ret), options);
        }
        return ret;
    }

    private static DFTermExpression findExpressionWithPath(DFTermExpression expr, DFRelationship.Direction[] path) {
        // Reads the path stored on this node; a node without one yields null, which never matches.
        // The search is depth-first and returns the first node whose path equals the requested
        // one.
        DFRelationship.Direction[] exprPath = (DFRelationship.Direction[]) expr.getOptions().get("dataTreePath");
        if (testPathsEquality(path, exprPath)) {
            return expr;
        }
        List<DFTermExpression> operands = DFTermExpressions.filterOperands(expr, DFTermExpression.class);
        for (DFTermExpression term : operands) {
            DFTermExpression ret = findExpressionWithPath(term, path);
            if (ret != null) {
                return ret;
            }
        }
        return null;
    }

    /**
     * Finds a suitable {@code DFTermExpression} expression from the original expression 
     * for the newly added one. This expression is based on its path in the data tree.
     */
    private static DFTermExpression findSuitableParentExpression(DFTermExpression orig, DFTermExpression expressionToAdd, DFDataTree dataTree) {
        // The target path comes from the vertex of the new expression's field, so the chosen
        // parent is the node that already filters at that level of the data tree.
        DFRelationship.Direction[] path = computePath(findVertex(findField(expressionToAdd), dataTree));
        return findExpressionWithPath(orig, path);
    }

    /**
     * Three cases in order. An all-data query is replaced by the new expression wrapped twice.
     * When a node with the same tree path exists, the expression is appended there and the tree is
     * rebuilt through the identity match in replaceSubExpression. Otherwise the root must be AND
     * or OR, and the new expression, wrapped once, becomes its last operand. Example: adding on a
     * root field to AND{[]}(X) gives AND{[]}(X, new).
     */
    public static DFTermExpression addNewExpression(DFTermExpression orig, DFTermExpression expressionToAdd, DFDataTree dataTree) {
        if (orig.isAllData()) {
            return wrapExprToAND(expressionToAdd, dataTree, true);
        }

        DFTermExpression parentExprOrig = findSuitableParentExpression(orig, expressionToAdd, dataTree);
        if (parentExprOrig != null) {
            // The found parent must be logical, or addNewExpressionSimple throws
            // IllegalArgumentException.
            DFTermExpression parentExprNew = addNewExpressionSimple(parentExprOrig, expressionToAdd);
            return replaceSubExpression(orig, parentExprOrig, parentExprNew);
        }

        if (orig.getOperator() != Operators.AND && orig.getOperator() != Operators.OR) {
            throw new IllegalArgumentException();
        }

        DFTermExpression newANDExpr = wrapExprToAND(expressionToAdd, dataTree, false);

        return addNewExpressionSimple(orig, newANDExpr);
    }

    /**
     *
     * @param orig original query
     * @param expressionToRemove which sub-expression should be removed
     * @return a modified expression.
     */
    public static DFTermExpression removeSubExpression(DFTermExpression orig, DFTermExpression expressionToRemove) {
        DFTermExpression expr = removeSubExpressionImpl(orig, expressionToRemove);
        // Removing the only remaining condition leaves nothing, which maps to ALL_DATA instead of
        // null.
        return expr == null ? DFTermExpression.ALL_DATA : expr;
    }

    private static DFTermExpression removeSubExpressionImpl(DFTermExpression orig, DFTermExpression expressionToRemove) {
        // Matching uses identity. Nodes other than AND and OR are kept without looking inside
        // them, and a logical node whose operands all vanish returns null. Removal therefore
        // collapses upward: removing x from AND(OR(x), y) gives AND(y). Surviving nodes keep their
        // operator and options.
        if (orig == expressionToRemove) {
            return null;
        }
        DFOperator op = orig.getOperator();
        if (op != Operators.AND && op != Operators.OR) {
            return orig;
        }

        List<DFTermExpression> convertedOperands = new ArrayList<DFTermExpression>();
        for (DFTerm operand : orig.getOperands()) {
            DFTermExpression newExpr = removeSubExpressionImpl((DFTermExpression)operand, expressionToRemove);
            if (newExpr != null) {
                convertedOperands.add(newExpr);
            }
        }
        return convertedOperands.isEmpty() ? null : DFTermsFactory.createExprAndOr(op, convertedOperands, orig.getOptions());
    }

    /**
     * Invokes {@code schemaReadyListener} when the schema is opened and its state changes.
     * {@code schemaReady} runs outside of AWT in a {@link BackgroundRunner}.
     */
    public static void registerWhenSchemaReady(DFSchemaProvider schemaProvider, final SchemaReadyRunnable schemaReadyListener) {
        // The provider holds the runnable only weakly, so the caller must keep it reachable. The
        // immediate call with the current state lets a schema that is already open trigger
        // schemaReady at once; on that first call schemaStateChanged receives a null old state.
        schemaProvider.addPropertyChangeListener(WeakListeners.propertyChange(schemaReadyListener, schemaProvider));
        schemaReadyListener.stateChanged(schemaProvider, null, schemaProvider.getState());
    }

    /**
     * Listens to a data tree, every vertex reachable from its root, each vertex's entity and each
     * of that entity's fields, always through weak listeners. It holds pcl strongly and forwards
     * every accepted event to it, so the DTListener object itself must stay referenced for events
     * to keep flowing.
     */
    private static class DTListener implements PropertyChangeListener {
        private PropertyChangeListener pcl;

        public DTListener(DFDataTree dt, PropertyChangeListener pcl) {
            this.pcl = pcl;
            // The tree is listened to before the recursive walk registers on the vertices,
            // entities and fields below the root.
            dt.addPropertyChangeListener(WeakListeners.propertyChange(this, dt));
            registerToVertex(dt.getRootVertex());
        }

        private void registerToVertex(DFDataTree.Vertex vertex) {
            vertex.addPropertyChangeListener(WeakListeners.propertyChange(this, vertex));
            // The entity and its current fields are registered together with the vertex; fields
            // added later are picked up from "fields" events in propertyChange.
            registerToEntity(vertex.getEntity());
            List<DFDataTree.Edge> edges = vertex.getEdges();
            for (DFDataTree.Edge e : edges) {
                registerToVertex(e.getDestination());
            }
        }

        private void registerToEntity(DFEntity entity) {
            entity.addPropertyChangeListener(WeakListeners.propertyChange(this, entity));
            registerToFields(entity.getFields().getItems());
        }

        private void registerToFields(List<DFField> fields) {
            for (DFField f : fields) {
                f.addPropertyChangeListener(WeakListeners.propertyChange(this, f));
            }
        }

        public void propertyChange(PropertyChangeEvent evt) {
            Object source = evt.getSource();

            // Events from invalid items are dropped, as are vertex events whose tree or entity is
            // no longer valid; dropped events neither register new listeners nor reach pcl.
            if (source instanceof DFItem) {
                if (!((DFItem)source).isValid()) {
                    return;
                }
            }

            if (source instanceof DFDataTree.Vertex) {
                DFDataTree.Vertex v = (DFDataTree.Vertex) source;
                if (!v.getDataTree().isValid() || !v.getEntity().isValid()) {
                    return;
                }
            }

            String propName = evt.getPropertyName();
            // On a "fields" change only newly added fields, diff[1], get listeners; nothing is
            // unregistered here.
            if ("fields".equals(propName) && source instanceof DFEntity) {
                List<DFField> oldList = (List<DFField>)evt.getOldValue();
                List<DFField> newList = (List<DFField>)evt.getNewValue();
                List<DFField>[] diff = DIFUtilities.<DFField>computeDiff(oldList, newList);
                registerToFields(diff[1]);
            } else if ("edges".equals(propName) && source instanceof DFDataTree.Vertex) {
                List<DFDataTree.Edge> oldList = (List<DFDataTree.Edge>)evt.getOldValue();
                List<DFDataTree.Edge> newList = (List<DFDataTree.Edge>)evt.getNewValue();
                // Each new edge brings its whole destination subtree, with entities and fields,
                // under observation.
                List<DFDataTree.Edge>[] diff = DIFUtilities.computeDiff(oldList, newList);
                for (DFDataTree.Edge e : diff[1]) {
                    registerToVertex(e.getDestination());
                }
            }

            // Forwarding happens after new items are registered, so pcl already hears from
            // anything the event added.
            pcl.propertyChange(evt);
        }
    }
    
    /**
     * Invokes {@code pcl.propertyChange} when the the datatree, vertex, entity, or field has changed.
     */
    public static Object registerListenerToDataTree(DFDataTree dt, final PropertyChangeListener pcl) {
        // The returned object is the only strong reference to the listener chain, because every
        // source holds it weakly; the caller must keep it.
        return new DTListener(dt, pcl);
    }

    public static boolean isMultiple (DFRelationship.Direction dir) {
        // MANY_TO_ONE and MANY_TO_MANY count as multiple; every other type does not.
        return dir.getType() == DFRelationship.Type.MANY_TO_MANY || dir.getType() == DFRelationship.Type.MANY_TO_ONE;
    }

    public static void connectRelationalData (DFRelationship.Direction dir, Comparable<?> myID, Comparable<?> otherID, DFEnvironmentRW env) throws DFRelationDataException {
        // The relation data provider comes from the schema of the direction's source field. For
        // MANY_TO_ONE the pair is stored from otherID to myID, otherwise from myID to otherID, one
        // single-element set per call; a DFRelationDataException from the provider propagates.
        DFSchemaDataProvider sdp = dir.getSrcField().getEntity().getSchema().getDataProvider();
        DFRelationDataProvider provider = sdp.getRelationshipDataProvider(dir);
        if (dir.getType() == DFRelationship.Type.MANY_TO_ONE) {
            provider.addRelation(otherID, Collections.singleton(myID), env);
        } else {
            provider.addRelation(myID, Collections.singleton(otherID), env);
        }
    }

    /**
    * For entity and its relationship finds a direction
    */
    public static DFRelationship.Direction getOutgoingDirection(DFEntity entity, DFRelationship rel) {
        // Tests the reverse direction's source instead of the forward destination; a
        // self-relationship gets forward, and an unrelated entity throws with both names in the
        // message.
        if (rel.getForward().getSrcField().getEntity() == entity) {
            return rel.getForward();
        } else if (rel.getReverse().getSrcField().getEntity() == entity) {
            return rel.getReverse();
        } else {
            throw new IllegalArgumentException("The entity " + entity.getName() + " is not connected by relation " + rel.getName());
        }
    }

    /**
     * Collects imported foreign keys from the default DB schema and from every extra schema; the
     * HashSet removes duplicates and leaves the order unspecified. A schema without
     * DBSchemaCapability fails with NullPointerException at dbS.
     */
    public static Collection<DBForeignKeyInfo> getForeignKeys(DFSchema ijcSchema) {
        Set<DBForeignKeyInfo> result = new HashSet<DBForeignKeyInfo> ();
        DBSchemaCapability dbS = findCapability(ijcSchema, DBSchemaCapability.class);
        result.addAll(getForeignKeys(dbS.getDefaultDBSchemaName(), dbS));
        for(String schemaName:dbS.getExtraSchemas()) {
            result.addAll(getForeignKeys(schemaName, dbS));
        }
        return result;
    }

    private static Collection<DBForeignKeyInfo> getForeignKeys(String schemaName, DBSchemaCapability dbSchema) {
        Set<DBForeignKeyInfo> result = new HashSet<DBForeignKeyInfo> ();
        // Every table name the capability lists for the schema is read, and only its imported keys
        // are gathered.
        for (String tableName : dbSchema.getAllTableNames(schemaName)) {
            DBTableInfo table = dbSchema.getTableInfo(schemaName, tableName);
            result.addAll(table.getImportedFKInfo());
        }
        return result;
    }

    /**
     * Finds the foreign key by its name; null when not found.
     */
    public static DBForeignKeyInfo findForeignKey(DFSchema ijcSchema, SchemaQualifiedName fkName) {
        // The full key set is rebuilt on every call and searched linearly by schema and key name.
        Collection<DBForeignKeyInfo> keys = getForeignKeys(ijcSchema);
        for (DBForeignKeyInfo fk : keys) {
            if (fkName.equals(fk.getFkSchemaName(), fk.getFkName())) {
                return fk;
            }
        }
        return null;
    }

    /**
     * ALL searches imported then exported keys, FK only imported keys, and PK only exported keys.
     */
    public static enum FKSearchType { ALL, FK, PK};

    /**
     * Finds a DBForeignKeyInfo from the perspective of the column.
     * @param pkfk FK: the column is part of the fk, PK: the column is part of pk, FK || PK, or ALL it doesn't matter
     */
    public static DBForeignKeyInfo findForeignKey(DFSchema ijcSchema, SchemaQualifiedName table, String[] columnNames, FKSearchType pkfk) {
        // A missing DBSchemaCapability throws IllegalArgumentException, and an unknown table
        // returns null. Column lists are compared as CaseInsensitiveList instances. With ALL,
        // imported keys are checked first, so a match on the table's own foreign-key columns wins
        // over a match on its primary-key side.
        DBSchemaCapability dbS = findCapability(ijcSchema, DBSchemaCapability.class);
        if (dbS == null)
            throw new IllegalArgumentException(ijcSchema.toString());
        DBTableInfo ti = dbS.getTableInfo(table);
        if (ti == null) return null;
        List<String> names = new CaseInsensitiveList (Arrays.asList(columnNames));
        if (pkfk == FKSearchType.ALL || pkfk == FKSearchType.FK) {
            for (DBForeignKeyInfo fk : ti.getImportedFKInfo()) {
                List<String> fkcols = new CaseInsensitiveList (Arrays.asList(fk.getFkColumnNames()));
                if (fkcols.equals(names)) {
                    return fk;
                }
            }
        }
        if (pkfk == FKSearchType.ALL || pkfk == FKSearchType.PK) {
            for (DBForeignKeyInfo fk : ti.getExportedFKInfo()) {
                List<String> pkcols = new CaseInsensitiveList (Arrays.asList(fk.getPkColumnNames()));
                if (pkcols.equals(names)) {
                    return fk;
                }
            }
        }
        return null;
    }

    /**
     * Guess impl, see if the col name is used for the field.
     * @return null when not found.
     */
    public static DFField fieldForColumn(DFEntity entity, String colName) {
        // Fields are scanned in the entity's order and fields without DBFieldCapability are
        // skipped; a field matches when any of its columns equals colName ignoring case, and the
        // first such field wins.
        for (DFField f : entity.getFields().getItems()) {
            DBFieldCapability cap = findCapability(f, DBFieldCapability.class);
            if (cap == null) continue;
            for (DBFieldCapability.DBColumn col : cap.getColumns()) {
                if (col.getColumnName().equalsIgnoreCase(colName)) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Consults the capablites if implemented and asks for allowed editing.
     */
    public static boolean isEntityDataEditable(DFEntity entity, DFDataEditCapability.Type type) {
        // No edit capability means every operation is allowed; only an explicit refusal makes the
        // entity read-only for that type.
        DFDataEditCapability editCap = findCapability(entity, DFDataEditCapability.class);
        if (editCap != null && !editCap.isOperationAllowed(type)) {
            return false;
        }
        return true;
    }

    /**
     * Consults the capablites if implemented and asks whether the action is enabled.
     */
    public static boolean isItemActionEnabled(DFItem item, String actionName) {
        EnabledItemActionCapability eiac = findCapability(item, EnabledItemActionCapability.class);
        // No capability means the action is enabled.
        return eiac == null || eiac.isEnabled(actionName);
    }

    /**
     * Converts all values so they have correct type for the field.
     * @param field target field
     * @param values values must conform with the can these be converted
     * @param listName just for logging
     * @return converted values
     */
    public static List convertValuesToCorrectType(DFField field, List values, String listName) {
        // Null values are skipped silently. Values the convertor rejects are skipped with an INFO
        // message, and the exception itself is logged at FINE. The result keeps input order and
        // can be shorter than values; listName only appears in the message.
        DFDataConvertor convertor = field.getConvertor();
        List converted = new ArrayList();
        for (Object x : values) {
            if (x == null) {
                continue;
            }
            try {
                Object xConverted = convertor.convert(x, null);
                converted.add(xConverted);
            } catch (Exception exc) {
                String msg = NbBundle.getMessage(DIFUtilities.class, "MSG_IgnoreValue", x.toString(), listName);
                LOGGER.log(Level.INFO, msg);
                LOGGER.log(Level.FINE, msg, exc);
            }
        }
        return converted;
    }

    /**
     * Maps values of sourceField to values of targetField within one entity through primary keys.
     * The same field without forced validation returns the input as is, and fields of different
     * entities throw IllegalArgumentException. Example: names ["a","b"] to the ID field runs name
     * IN (a, b) and returns the matching IDs, so values with no row drop out.
     */
    public static List<? extends Object> convertListValues(final DFField sourceField, final DFField targetField, final List<? extends Object> sourceValues, final boolean forceValidation, DFEnvironmentRO env) {
        if (!forceValidation && sourceField.equals(targetField)) {
            return sourceValues;
        }
        DFEntity entity = sourceField.getEntity();
        if (!entity.equals(targetField.getEntity())) {
            throw new IllegalArgumentException(NbBundle.getMessage(DFLists.class, "MSG_FieldsDifferentEntity", sourceField.getEntity().getName(), targetField.getEntity().getName()));
        }
        DFEntityDataProvider edp = DFEntityDataProviders.find(entity);
        List<? extends Comparable<?>> pkValues;
        // When the source is the ID field and validation is not forced, the values are taken as
        // IDs after a Comparable check and skip the query.
        if (entity.getIdField().equals(sourceField) && !forceValidation) {
            pkValues = convertAndCheckIds(sourceValues);
        } else {
            DFTermExpression query = DFTermsFactory.createFieldOperatorValueExpr(Operators.IN_LIST, sourceField, null, sourceValues.toArray());
            pkValues = edp.queryForIds(query, SortDirective.EMPTY, env);
        }
        if (entity.getIdField().equals(targetField)) {
            return pkValues;
        } else {
            Set targetValues = new LinkedHashSet();
            // Target values are read per ID and deduplicated by the LinkedHashSet in the order the
            // provider's map yields rows.
            Map<Comparable<?>, Map<String, Object>> data = edp.getData(pkValues, Collections.singleton(targetField), env);
            for (Map<String, Object> row : data.values()) {
                targetValues.add(row.get(targetField.getId()));
            }
            return new ArrayList<Object>(targetValues);
        }
    }

    @SuppressWarnings(value = "unchecked")
    private static List<? extends Comparable<?>> convertAndCheckIds(final List<?> list) {
        // Nulls pass through unchanged; any non-Comparable value throws ClassCastException naming
        // its class.
        List<Comparable<?>> checkedList = new ArrayList<Comparable<?>>(list.size());
        for (Object o : list) {
            if (o != null && !(o instanceof Comparable)) {
                throw new ClassCastException(o.getClass() + " cannot be cast to " + Comparable.class);
            } else {
                checkedList.add((Comparable<?>) o);
            }
        }
        return checkedList;
    }

    /**
     * Returns the first entity, in container order, whose fields contain fieldId, or null.
     */
    public static DFEntity findEntityByFieldID(DFContainer<DFEntity> dfContainer, String fieldId) {
        List<DFEntity> allEntities = dfContainer.getItems();

        for (DFEntity ent : allEntities) {
            if (ent.getFields().findItemById(fieldId)!=null)
                return ent;
        }
        return null;
    }

    /**
     * Stays null when the schema has no login service.
     */
    public static String getIJCUsername(DFSchema schema) {
        String ijcUsername = null;

            // get user info
        IJCUserLoginService userService = findCapability(schema, IJCUserLoginService.class);
        if(userService != null) {
            ijcUsername = userService.whoAmI();
        }
        return ijcUsername;
    }

    /**
     * Subclasses implement schemaReady and may override the two hooks; propertyChange is final so
     * the "state" filtering cannot be bypassed. Register through registerWhenSchemaReady so the
     * current state is delivered as well as later changes.
     */
    public abstract static class SchemaReadyRunnable implements PropertyChangeListener {

            /**
             * Is invoked when the df schema is ready. Runs on a non-GUI thread.
             */
            public abstract void schemaReady(DFSchemaProvider schemaProvider, DFSchema schema);

            /**
             * Is invoked when the schema is closing.
             */
            public void schemaClosed() {
            }

            /**
             * Is invoked when the state changes.
             */
            public void schemaStateChanged(DFSchemaProvider.State oldState, DFSchemaProvider.State newState) {
            }

            /**
             * Order per change: schemaStateChanged first, then schemaClosed when the new state is
             * initial, then schemaReady in a background runner whenever the new state carries a
             * schema. schemaReady runs asynchronously, so it may run after later state changes,
             * and each state with a schema starts its own runner.
             */
            private void stateChanged(final DFSchemaProvider schemaProvider, final DFSchemaProvider.State oldState, DFSchemaProvider.State newState) {
                schemaStateChanged(oldState, newState);

                if (newState.isInitial()) {
                    schemaClosed();
                }

                final DFSchema schema = newState.getSchema();
                if (schema != null) {
                    // Run schemaReady() outside of AWT
                    BackgroundRunner schemaReadyRunner = new BackgroundRunner() {

                            public void phase1InRequestProcessor() {
                                schemaReady(schemaProvider, schema);
                            }
                        };
                    schemaReadyRunner.start();
                }
            }

            public final void propertyChange(PropertyChangeEvent evt) {
                // Only "state" events are handled; the source must be the provider and both values
                // State objects, or the casts fail.
                if (evt.getPropertyName().equals( "state" )) {
                    DFSchemaProvider schemaProvider = (DFSchemaProvider) evt.getSource();
                    DFSchemaProvider.State oldState = (DFSchemaProvider.State) evt.getOldValue();
                    DFSchemaProvider.State newState = (DFSchemaProvider.State) evt.getNewValue();
                    stateChanged(schemaProvider, oldState, newState);
                }
            }
        }


    /**
     * Gets all IDs of the Entity that is set in VertexState.
     */
    public static List<Comparable<?>> getAllIDsOfEntityFor (DFResultSet.VertexState vs){
        DFEntity entity = vs.getVertex().getEntity();
        // The entity's data provider comes through the schema's data provider, and the query asks
        // for every ID in the order given by the vertex state's sort.
        DFEntityDataProvider edp = entity.getSchema().getDataProvider().getEntityDataProvider(entity);

        // The double cast through a raw List only adapts the generic type of the returned ID list.
        List<Comparable<?>> allIDs = (List<Comparable<?>>) (List) edp.queryForIds(DFTermExpression.ALL_DATA, vs.getSort(), DFEnvironmentRO.DEV_NULL);

        return allIDs;
    }

     /*
     * Returns true if the supplied expression is of structural nature.
     * @param exp The expression to check
     */
     public static boolean isExpressionStructural(DFTermExpression exp){
        // The field comes from the expression, and the node is structural when its operator is
        // among the structural operators Operators lists for that field.
        DFField f = DFTermExpressions.getField(exp) ;
        return Operators.getAllStructural(f).contains(exp.getOperator()) ;
     }

    /*
     * Returns true if the query passed as attribute contains a structural expression.
     * @param exp The root expression to check
     */
    public static boolean containsStructuralExpression(DFTermExpression exp){
        // True when the node itself or any expression operand below it is structural.
        boolean struct = isExpressionStructural(exp) ;
        // Operands are visited depth-first and the loop stops at the first structural node found.
        List <DFTermExpression> operands = DFTermExpressions.filterOperands(exp, DFTermExpression.class);
        for (DFTermExpression t : operands) {
            struct = struct || containsStructuralExpression(t) ;
            if(struct) {
                break ;
            }
        }
        return struct ;
    }

     /*
     * Splits a String representing operands of a property file definition, e.g. List (item1, item2, item3), into
     * its elements.
     * @param operands The list of list (( q2.Project == \"SQS\" ) OR ( q2.Project == \"SCS\" ))
     */
     public static String[] splitOperands(String operands){
        // Strips one pair of outer parentheses per recursion until the text is no longer wrapped,
        // then splits on commas that are followed by an even number of double quotes, meaning
        // commas outside quotes. Example: (a, "b,c", d) becomes a, b,c and d. Pieces are trimmed,
        // and surrounding quotes are removed only when something lies between them, so a bare pair
        // of quotes is kept.
        if (operands.startsWith("(") && operands.endsWith(")")) {
            operands = operands.substring(1, operands.length() - 1);
            return splitOperands(operands);
        } else {
            String[] split = operands.split (",(?=([^\\\"]*\\\"[^\\\"]*\\\")*[^\\\"]*$)");
            for (int i = 0; i < split.length; i++) {
                split[i] = split[i].trim ();
                // Remove quotess:
                if (split[i].startsWith ("\"") && split[i].endsWith ("\"") && split[i].length() > 2) {
                    split[i] = split[i].substring(1, split[i].length() - 1);
                }
            }
            return split;
        }
    }


    public static DFPythonScriptContent getPythonScriptContent(DFDataTree dataTree, PythonScriptInfo pythonScriptInfo) {
        try {
            // The payload is read as an XML bean with a lookup holding only the tree's schema; an
            // IOException becomes IllegalStateException naming the script ID, and a bean of
            // another class fails the cast.
            return (DFPythonScriptContent) XMLUtils.loadBean(pythonScriptInfo.getPayload(), null, Lookups.fixed(new Object[] {dataTree.getSchema()}));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read Python script " + pythonScriptInfo.getId(), e);
        }
    }


}
