package com.im.df.api.capabilities;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.im.commons.base.ExecutorServiceBuilder;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.util.DIFUtilities;

import java.beans.PropertyChangeEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Capability for field with picklist. User can enter only values that match the picklist. One can always get list of legal items by method {@link #getAll()}.
 */
public final class DFFieldPickListCapability implements DFCapability {

    private static final Logger LOG = Logger.getLogger(DFFieldPickListCapability.class.getName());
    /**
     * Thread pool used to process load tasks. Shared by every picklist instance; at most three
     * loads run at once, and further submissions queue.
     */
    private static final ListeningExecutorService LOADER_SERVICE = MoreExecutors.listeningDecorator(
            ExecutorServiceBuilder.newFixedThreadPool(3, "picklist-loader-%s"));

    // property constant definition
    public static final String PROP_SELECTED_TYPE = "selectedType";
    public static final String PROP_CONSTANT_LIST = "constantList";
    public static final String PROP_LOADER_SCRIPT = "loaderScript";
    public static final String PROP_CACHE_TIMEOUT = "cacheTimeout";
    public static final String PROP_ADDING_NEW_VALUES_ALLOWED = "addingNewValuesAllowed";
    public static final String PROP_PICK_LIST_VALUES = "pickListValues";
    public static final int CACHE_NEVER_EXPIRES = 0;

    /**
     * Stored properties equal to these defaults are removed from storage rather than written, and
     * missing properties read back as these values.
     */
    private static final ImmutableMap<String, String> DEFAULT_VALUES = ImmutableMap.of(
            PROP_SELECTED_TYPE, PickListType.NOT_USED.name(),
            PROP_CONSTANT_LIST, "",
            PROP_LOADER_SCRIPT, "",
            PROP_CACHE_TIMEOUT, Integer.toString(CACHE_NEVER_EXPIRES),
            PROP_ADDING_NEW_VALUES_ALLOWED, Boolean.TRUE.toString());

    /** Name of closure used to get values from script. */
    public static final String SCRIPT_CLOSURE_NAME = "loadValues";
    public static final String DEFAULT_DELIM = ",";

    /**
     * Guards the configuration fields, the cache and the running task. Property change events are
     * always fired after it is released.
     */
    private final Object lock = new Object();

    private final DFField field;
    private final DFDataConvertor convertor;
    private final FieldBridge fieldBridge;

    private PickListType selectedType = PickListType.valueOf(DEFAULT_VALUES.get(PROP_SELECTED_TYPE));
    private ImmutableList<Item> constantList = ImmutableList.of();
    private String loaderScript = DEFAULT_VALUES.get(PROP_LOADER_SCRIPT);
    private boolean addingNewValuesAllowed = Boolean.parseBoolean(DEFAULT_VALUES.get(PROP_ADDING_NEW_VALUES_ALLOWED));
    private int cacheTimeoutInSec = Integer.parseInt(DEFAULT_VALUES.get(PROP_CACHE_TIMEOUT));

    /**
     * Null means "not loaded"; an empty list is a valid loaded result.
     */
    private ImmutableList<Item> cache;
    private ListenableFuture<ImmutableList<Item>> runningLoadTask;
    /**
     * Starts at construction time, so with a timeout set, a cache that has never been loaded still
     * counts as fresh until the timeout passes.
     */
    private long cacheLoadedTimestamp = System.currentTimeMillis();

    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final PickListEDPListener edpListener = new PickListEDPListener();
    private DFEntityDataListener edpWeakListener;

    public DFFieldPickListCapability(DFField field, FieldBridge fieldBridge) {
        Preconditions.checkArgument(field != null, "Field must be specified");
        Preconditions.checkArgument(fieldBridge != null, "FieldBridge must be specified");
        this.field = field;
        this.fieldBridge = fieldBridge;
        this.convertor = field.getConvertor();
    }

    /** Purges the picklist cache so the next time {@link #getAll()} is called it will load the values again. When stopTask is set the running task is canceled too.**/
    public void clearCache(boolean stopTask) {
        // The event is fired outside the lock so listeners cannot deadlock against it. It only
        // fires if values had actually been cached.
        boolean fireEvent = false;
        synchronized (lock) {
            if (cache != null) {
                fireEvent = true;
            }
            cache = null;
            if (stopTask && runningLoadTask != null) {
                // Cancel without interrupt; a load that is already running still finishes, but
                // its result is no longer cached.
                runningLoadTask.cancel(false);
                runningLoadTask = null;
            }
        }
        if (fireEvent) {
            fieldBridge.firePropertyChangeEvent(PROP_PICK_LIST_VALUES, null, null);
        }
    }

    public DFField getField() {
        return field;
    }

    public PickListType getSelectedType() {
        init();
        return selectedType;
    }

    public void setSelectedType(PickListType selectedType, DFEnvironmentRW env) {
        fieldBridge.checkLock(env);
        PropertyChangeEvent evt = null;
        synchronized (lock) {
            init();
            if (selectedType != this.selectedType) {
                PickListType old = this.selectedType;
                this.selectedType = selectedType;

                // Switching away from FIELD_VALUES unregisters the listener, so row events no
                // longer trigger updatePickList.
                if (selectedType == PickListType.FIELD_VALUES) {
                    registerEDPListener();
                } else if (old == PickListType.FIELD_VALUES) {
                    DFEntityDataProviders.find(field.getEntity()).removeDFEntityDataListener(edpWeakListener);
                }
                // clearCache re-enters the lock, which is allowed because Java monitors are
                // reentrant.
                clearCache(true);

                storeProp(PROP_SELECTED_TYPE, selectedType.name(), env);
                evt = new PropertyChangeEvent(this, PROP_SELECTED_TYPE, old, selectedType);
            }
        }
        if (evt != null) {
            fieldBridge.firePropertyChangeEvent(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
        }
    }

    private void registerEDPListener() {
        DFEntityDataProvider edp = DFEntityDataProviders.find(field.getEntity());
        // The listener is registered through a weak wrapper so that the data provider does not
        // keep this capability reachable.
        edpWeakListener = DIFUtilities.weakEntityDataListener(edpListener, edp);
        edp.addDFEntityDataListener(edpWeakListener);
    }

    private class PickListEDPListener implements DFEntityDataListener {

        @Override
        public void rowsAdded(DFEntityDataEvent evt) {
            updatePickList(evt);
        }

        @Override
        public void rowsUpdated(DFEntityDataEvent evt) {
            updatePickList(evt);
        }

        @Override
        public void rowsDeleted(DFEntityDataEvent evt) {
            updatePickList(evt);
        }

    }

    /** Get values. Returns immediately; if loading is not finished the returned future completes later.
     * @return future. Returned list of values may or may not be sorted.
     */
    public ListenableFuture<ImmutableList<Item>> getAll() {
        synchronized (lock) {
            init();
            //check for running load task
            if (runningLoadTask != null) {
                // Concurrent callers share one in-flight load instead of starting a second one.
                return runningLoadTask;
            }
            //check for cache expiration
            checkCacheExpiration();
            if (cache == null) {
                switch (selectedType) {
                    case NOT_USED:
                        cache = ImmutableList.of();
                        break;
                    case CONSTANT_LIST:
                        cache = constantList;
                        break;
                    case FIELD_VALUES:
                    case LOADER_SCRIPT:
                        // A one-element array lets the callable compare itself against
                        // runningLoadTask, because the future does not exist until submit returns.
                        final ListenableFuture[] task = new ListenableFuture[1];
                        task[0] = LOADER_SERVICE.submit(new Callable<ImmutableList<Item>>() {
                            @Override
                            public ImmutableList<Item> call() throws Exception {
                                // selectedType and loaderScript are read without the lock at run
                                // time, so a change made after submission can affect this load.
                                ImmutableList<Item> result;
                                try {
                                    result = selectedType == PickListType.LOADER_SCRIPT
                                            ? executeScript(loaderScript)
                                            : loadExistingValuesForField();
                                } catch (Exception ex) {
                                    synchronized (lock) {
                                        // A failed load is no longer running, so the next getAll
                                        // starts a new one.
                                        if (task[0] == runningLoadTask) {
                                            runningLoadTask = null;
                                        }
                                    }
                                    throw ex;
                                }

                                synchronized (lock) {
                                    // Only the task that is still current caches its result and
                                    // clears runningLoadTask, so a cancelled or replaced task can
                                    // neither overwrite newer values nor drop a newer task.
                                    if (task[0] == runningLoadTask) {
                                        cache = result;
                                        runningLoadTask = null;
                                        // Expiry is measured from when the load finished, not from
                                        // when it started.
                                        cacheLoadedTimestamp = System.currentTimeMillis(); //update the timestamp when the values in cache were read
                                    }
                                }

                                return result;
                            }
                        });
                        runningLoadTask = task[0];
                        return runningLoadTask;

                    default:
                        throw new IllegalStateException();
                }
            }

            return Futures.<ImmutableList<Item>>immediateFuture(cache);
        }
    }

    /** If cache expiration is used, checks were cache expired and clears it.
     * Does nothing if cache expiration is disabled or picklist type is not a type that uses cache.
     */
    private void checkCacheExpiration() {
        synchronized (lock) {
            //do nothing when cache expiration is disabled
            if (cacheTimeoutInSec == CACHE_NEVER_EXPIRES) {
                return;
            }
            //do not clear any cache when not using cache
            if ((selectedType != PickListType.FIELD_VALUES) && (selectedType != PickListType.LOADER_SCRIPT)) {
                return;
            }
            long currentTime = System.currentTimeMillis();

            logCacheExpiration(currentTime);

            if (cacheLoadedTimestamp + cacheTimeoutInSec * 1000L < currentTime) {
                // Passing false keeps a running task alive. It is only reached when no task is
                // running, because getAll returns earlier in that case.
                clearCache(false);
                LOG.log(Level.FINE, "Cache cleared.");
            } else {
                LOG.log(Level.FINE, "Cache NOT cleared.");
            }

        }
    }

    private void logCacheExpiration(long currentTime) {
        LOG.log(Level.FINE, "Checking picklist cache expiration of {0} field...", field.getName());
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss");

        Date cacheLoadedDate = new Date(cacheLoadedTimestamp);
        LOG.log(Level.FINE, "Cache last load: {0}", sdf.format(cacheLoadedDate));

        Date currentDate = new Date(currentTime);
        LOG.log(Level.FINE, "Current time:    {0}", sdf.format(currentDate));

        LOG.log(Level.FINE, "Cache timeout: {0} seconds", cacheTimeoutInSec);
    }

    public ImmutableList<Item> getConstantList() {
        init();
        return constantList;
    }

    public void setConstantList(List<Item> values, DFEnvironmentRW env) {
        fieldBridge.checkLock(env);
        PropertyChangeEvent evt;
        synchronized (lock) {
            init();
            List<Item> old = constantList;
            constantList = ImmutableList.copyOf(values);

            if (selectedType == PickListType.CONSTANT_LIST) {
                clearCache(true);
            }

            //store list in properties
            storeProp(PROP_CONSTANT_LIST, getListAsText(constantList), env);
            evt = new PropertyChangeEvent(this, PROP_CONSTANT_LIST, old, constantList);
        }
        fieldBridge.firePropertyChangeEvent(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
    }

    public String getLoaderScript() {
        init();
        return loaderScript;
    }

    public void setLoaderScript(String loaderScript, DFEnvironmentRW env) {
        fieldBridge.checkLock(env);
        PropertyChangeEvent evt = null;
        synchronized (lock) {
            init();
            if (!this.loaderScript.equals(loaderScript)) {
                String old = this.loaderScript;
                this.loaderScript = loaderScript;

                if (selectedType == PickListType.LOADER_SCRIPT) {
                    clearCache(true);
                }
                storeProp(PROP_LOADER_SCRIPT, loaderScript, env);
                evt = new PropertyChangeEvent(this, PROP_LOADER_SCRIPT, old, loaderScript);
            }
        }
        if (evt != null) {
            fieldBridge.firePropertyChangeEvent(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
        }
    }

    /** Returns amount of time in seconds how long a filled cache is considered valid.
     * If the timestamp of a cache is older than this timeout the cache is considered as expired and will be cleared.
     * The default value is {@link #CACHE_NEVER_EXPIRES}, i.e. all loaded values stays in cache till the cache is not
     * cleared explicitly, otherwise cache is considered invalid after the timeout.
     * <p>
     * Cache is only used when the pick list values are loaded by a script or from field's values.
     * </p>
     * @return timeout in seconds
     */
    public int getCacheTimeoutInSec() {
        init();
        return cacheTimeoutInSec;
    }

    /** Sets the value how long the cache will be considered valid. Also see {@link #getCacheTimeoutInSec() }.
     * @param cacheTimeoutInSec timeout in seconds
     */
    public void setCacheTimeoutInSec(int cacheTimeoutInSec, DFEnvironmentRW env) {
        // Zero means never expire. Negative values are rejected even though the message says
        // "greater or equal 0".
        Preconditions.checkArgument(cacheTimeoutInSec > 0 || cacheTimeoutInSec == CACHE_NEVER_EXPIRES,
                "Timeout must be greater or equal 0.");
        fieldBridge.checkLock(env);
        PropertyChangeEvent evt = null;
        synchronized (lock) {
            init();
            if (cacheTimeoutInSec != this.cacheTimeoutInSec) {
                long old = this.cacheTimeoutInSec;
                this.cacheTimeoutInSec = cacheTimeoutInSec;

                storeProp(PROP_CACHE_TIMEOUT, Integer.toString(cacheTimeoutInSec), env);
                evt = new PropertyChangeEvent(this, PROP_CACHE_TIMEOUT, old, cacheTimeoutInSec);
            }
        }
        if (evt != null) {
            fieldBridge.firePropertyChangeEvent(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
        }
    }

    public boolean isAddingNewValuesAllowed() {
        init();
        return addingNewValuesAllowed;
    }

    public void setAddingNewValuesAllowed(boolean addingNewValuesAllowed, DFEnvironmentRW env) {
        fieldBridge.checkLock(env);
        PropertyChangeEvent evt = null;
        synchronized (lock) {
            init();
            if (addingNewValuesAllowed != this.addingNewValuesAllowed) {
                this.addingNewValuesAllowed = addingNewValuesAllowed;

                storeProp(PROP_ADDING_NEW_VALUES_ALLOWED, Boolean.toString(addingNewValuesAllowed), env);
                evt = new PropertyChangeEvent(this, PROP_ADDING_NEW_VALUES_ALLOWED, !addingNewValuesAllowed, addingNewValuesAllowed);
            }
        }
        if (evt != null) {
            fieldBridge.firePropertyChangeEvent(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
        }
    }

    private void storeProp(String propName, String value, DFEnvironmentRW env) {
        Properties props = new Properties();
        // Passing a property name in the removal set deletes it from storage, so it reads back as
        // its default.
        if (DEFAULT_VALUES.get(propName).equals(value)) {
            fieldBridge.store(props, Collections.singleton(propName), env);
        } else {
            props.put(propName, value);
            fieldBridge.store(props, Collections.<String>emptySet(), env);
        }
    }

    /**
     * Double-checked lazy loading. The atomic flag gives a lock-free fast path, and it is set last
     * so other threads never see half-loaded settings.
     */
    private void init() {
        if (initialized.get()) {
            return; //already loaded
        }
        synchronized (lock) {
            if (initialized.get()) {
                return; //already loaded
            }
            Properties props = fieldBridge.load();
            // An unknown stored type name makes valueOf throw IllegalArgumentException, so init
            // fails and will be retried on the next call.
            selectedType = PickListType.valueOf(getFromProps(props, PROP_SELECTED_TYPE));
            constantList = ImmutableList.copyOf(parseValuesFromText(getFromProps(props, PROP_CONSTANT_LIST)));
            loaderScript = getFromProps(props, PROP_LOADER_SCRIPT);
            addingNewValuesAllowed = Boolean.parseBoolean(getFromProps(props, PROP_ADDING_NEW_VALUES_ALLOWED));
            cacheTimeoutInSec = Integer.parseInt(getFromProps(props, PROP_CACHE_TIMEOUT));

            if (selectedType == PickListType.FIELD_VALUES) {
                registerEDPListener();
            }

            initialized.set(true);
        }
    }

    private static String getFromProps(Properties props, String propName) {
        return props.getProperty(propName, DEFAULT_VALUES.get(propName));
    }

    public ImmutableList<Item> executeScript(String loaderScript) {
        ImmutableList.Builder<Item> builder = ImmutableList.builder();
        List values = fieldBridge.executeScript(loaderScript);
        int counter = 0;
        for (Object value : values) {
            builder.add(decodeSingleItem(value, counter++));
        }
        return builder.build();
    }

    /** Decodes value row returned from a script execution.
     * @param value
     * @param index 0-based row index
     */
    @VisibleForTesting
    Item decodeSingleItem(Object value, int index) {
        if (value == null) {
            throw new IllegalArgumentException("Value is null (row=" + index + ")");
        }
        if (value instanceof Item) {
            Item item = (Item) value;
            // The item is returned as given without conversion; it is only checked for acceptance.
            if (!convertor.checkDataAcceptance(item.getValue(), null)) {
                throw new IllegalArgumentException("Item's value type is not compatible with the field (" + index + "): " + value);
            }
            return item;
        } else if (value instanceof List) {
            List row = (List) value;
            // A row is [value] or [value, label]. The label is taken with toString, and a null
            // label is rejected.
            if (row.size() < 1 || row.size() > 2) {
                throw new IllegalArgumentException("Wrong list returned by script (row=" + index + "): " + row);
            }
            if (!(row.get(0) instanceof Comparable)) {
                throw new IllegalArgumentException("Wrong value returned by script (row=" + index + "): " + row.get(0));
            }
            Comparable first = (Comparable) row.get(0);
            if (row.size() == 1) {
                return createItem(first);
            } else {
                if (row.get(1) == null) {
                    throw new IllegalArgumentException("Wrong value returned by script (row=" + index + "): " + row.get(1));
                }
                return createItem(first, row.get(1).toString());
            }

        } else if (value instanceof Comparable) {
            return createItem((Comparable) value);
        } else {
            throw new IllegalArgumentException("Wrong item returned by script (row=" + index + "): " + value);
        }
    }

    public static enum PickListType {

        NOT_USED, FIELD_VALUES, CONSTANT_LIST, LOADER_SCRIPT;

        private final String displayName;

        PickListType() {
            displayName = NbBundle.getMessage(DFFieldPickListCapability.class, name());
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /** This class gives results from {@link DFFieldPickListCapability} a life. */
    public interface FieldBridge {

        void checkLock(DFEnvironmentRW env);

        Properties load();

        void store(Properties props, Set<String> propNames, DFEnvironmentRW env);

        List executeScript(String loaderScript);

        void firePropertyChangeEvent(String propName, Object oldValue, Object newValue);

        void updatePickList();
    }

    /**
     * Only events that touch this field's id trigger a refresh; events for other columns are
     * ignored.
     */
    private void updatePickList(DFEntityDataEvent evt) {
        Collection<String> fieldsIds = evt.getFieldsIds();
        if (!fieldsIds.contains(field.getId())) {
            return; //no change in the picklist field
        }
        fieldBridge.updatePickList();
    }

    /**
     * Creates an Item instance with the same label and value.
     * @param value value
     * @return created item
     * @throws IllegalArgumentException when the value is not convertible
     */
    public Item createItem(Comparable<?> value) throws IllegalArgumentException {
        Preconditions.checkNotNull(value);
        return createItem(value, value.toString());
    }

    /**
     * Creates an Item instance. The value will be verified to be convertible to the field's value.
     * It's like {@link #createItem(java.lang.Comparable) } but used can specify lable and value explicitly.
     * @param value value
     * @param label label
     * @return created item
     * @throws IllegalArgumentException when the value is not convertible
     */
    public Item createItem(Comparable<?> value, String label) throws IllegalArgumentException {
        // The convertor may throw IllegalArgumentException for an unconvertible value.
        // parseValuesFromText relies on this to skip bad lines.
        Comparable<?> converted = (Comparable<?>) convertor.convert(value, null);
        return new Item(converted, label, false);
    }

    /**
     * Creates an Item instance which is marked as obsoleted.
     * @param value value
     * @param label label
     * @return created item
     * @throws IllegalArgumentException when the value is not convertible
     */
    public Item createObsoletedItem(Comparable<?> value, String label) throws IllegalArgumentException {
        Comparable<?> converted = (Comparable<?>) convertor.convert(value, null);
        return new Item(converted, label, true);
    }

    public static final class Item {

        private final String label;
        private final Comparable<?> value;
        private final boolean obsoleted;

        private Item(Comparable<?> value, String label, boolean obsoleted) {
            Preconditions.checkNotNull(label);
            Preconditions.checkNotNull(value);
            this.label = label;
            this.value = value;
            this.obsoleted = obsoleted;
        }

        public String getLabel() {
            return label;
        }

        public String getLabelWithValue() {
            // The value is shown in parentheses only when it differs from the label. For example,
            // value 1 with label "One" gives "One (1)".
            if (value.toString().equals(label)) {
                return label;
            } else {
                return label + " (" + value + ")";
            }
        }

        public Comparable<?> getValue() {
            return value;
        }

        public boolean isObsoleted() {
            return obsoleted;
        }

        /**
         * label and value are never null, because the constructor rejects null, so the null
         * branches here and in equals are never taken.
         */
        @Override
        public int hashCode() {
            int hash = 3;
            hash = 71 * hash + (this.label != null ? this.label.hashCode() : 0);
            hash = 71 * hash + (this.value != null ? this.value.hashCode() : 0);
            hash = 71 * hash + (obsoleted ? 1 : 0);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Item other = (Item) obj;
            if ((this.label == null) ? (other.label != null) : !this.label.equals(other.label)) {
                return false;
            }
            if (this.value != other.value && (this.value == null || !this.value.equals(other.value))) {
                return false;
            }
            if (this.obsoleted != other.obsoleted) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "Item{" + "label=" + label + ", value=" + value + ", obsoleted=" + obsoleted + '}';
        }
    }

    public ImmutableList<Item> loadExistingValuesForField() {
        DFEntity entity = field.getEntity();
        DFEntityDataProvider edp = DFEntityDataProviders.find(entity);
        // The feedback is always finished in the finally block, even when retrieving values
        // throws.
        DFEnvironmentRO env = EnvUtils.createDefaultEnvironmentRO(NbBundle.getMessage(DFFieldPickListCapability.class, "pickList.loadingValues", field.getName()), true);
        try {
            List<?> values = edp.retrieveDistinctValuesForField(field, env);
            return convertValuesToItems(values);
        } finally {
            env.getFeedback().finish();
        }
    }

    private ImmutableList<Item> convertValuesToItems(List<?> values) {
        // Null distinct values, such as empty cells, are dropped. Non-Comparable values fail with
        // ClassCastException.
        return ImmutableList.copyOf(Iterables.transform(Iterables.filter(values, Predicates.notNull()), new Function<Object, Item>() {
            @Override
            public Item apply(Object input) {
                return createItem((Comparable<?>) input);
            }
        }));
    }

    /** Filter items by label or value.
     * @param all
     * @param filter lower or upper case doesn't matter */
    public static ImmutableList<Item> filter(ImmutableList<Item> all, String filter) {
        // The comparison is case-insensitive because both sides are upper-cased. An empty filter
        // matches every item.
        final String filterUpperCase = filter.toUpperCase();
        return ImmutableList.copyOf(Iterables.filter(all, new Predicate<Item>() {
            @Override
            public boolean apply(Item item) {
                return item.getLabel().toUpperCase().contains(filterUpperCase) || item.getValue().toString().toUpperCase().contains(filterUpperCase);
            }
        }));
    }

    /** Filter items by obsoleted flag.
     * @param all
     * @param obsoleted if true then filter just obsoleted items otherwise filter only non obsoleted (active) items */
    public static ImmutableList<Item> filterActiveOrObsoleted(ImmutableList<Item> all, final boolean obsoleted) {
        return ImmutableList.copyOf(Iterables.filter(all, new Predicate<Item>() {
            @Override
            public boolean apply(Item item) {
                return item.isObsoleted() == obsoleted;
            }
        }));
    }

    /** Get list values in text representation, line by line.
     * @param values
     * @return string which contains list of items */
    public String getListAsText(List<Item> values) {
        StringBuilder buf = new StringBuilder();
        for (Item item : values) {
            Comparable<?> value = item.getValue();
            buf.append(value);
            // A value whose text contains a comma is split at the first comma on re-parse, so it
            // does not round-trip.
            if (!value.toString().equals(item.getLabel())) {
                buf.append(DEFAULT_DELIM).append(item.getLabel());
            }
            buf.append("\n");
        }
        return buf.toString();
    }

    /** Parse text representation of list values.
     * Each line holds a value, optionally followed by a comma and a label.
     * @param valuesAsText
     * @return list of values
     */
    public List<Item> parseValuesFromText(String valuesAsText) {
        String[] lines = valuesAsText.split("\n");
        List<Item> values = new ArrayList<>();
        for (String line : lines) {
            if (line.trim().length() == 0) {
                continue;
            }
            // The split happens at the first comma, so a label may itself contain commas but a
            // value may not.
            int index = line.indexOf(DEFAULT_DELIM);
            if (index < 0) {
                //just a value without a label
                try {
                    values.add(createItem(line));
                } catch (IllegalArgumentException exc) {
                    //cannot convert to field's value type
                    LOG.log(Level.FINE, "Cannot convert line: " + line, exc);
                }
            } else if (index == 0 || index == line.length() - 1) {
                //invalid line format, skip
            } else {
                //both value and label
                try {
                    values.add(createItem(line.substring(0, index), line.substring(index + 1)));
                } catch (IllegalArgumentException exc) {
                    //cannot convert to field's value type
                    LOG.log(Level.FINE, "Cannot convert line: " + line, exc);
                }
            }
        }
        return values;
    }

    /** Returns picklist capability only if field has a picklist, otherwise returns null when {@link PickListType#NOT_USED} is used.
     * @param field
     * @return capability when selected type != {@link PickListType#NOT_USED}, otherwise returns null */
    public static DFFieldPickListCapability getPickListIfUsed(DFField field) {
        DFFieldPickListCapability pickList = DIFUtilities.findCapability(field, DFFieldPickListCapability.class);
        // getSelectedType triggers lazy loading of the stored settings.
        if (pickList != null && pickList.getSelectedType() != PickListType.NOT_USED) {
            return pickList;
        } else {
            return null;
        }
    }
}
