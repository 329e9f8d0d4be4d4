/*
 * Exercises DFFieldPickListCapability over an in-memory bridge and a mocked field named "F". The
 * field's convertor parses any value's text as an Integer and accepts only Integers. The tests
 * cover the four pick-list types: not used, constant list, loader script and field values. They
 * check how settings go into the bridge's properties and are read back by a new capability on the
 * same bridge, and how getAll loads items asynchronously. Caching, cache timeout and the text form
 * of constant lists are covered too.
 */
package com.im.df.api.capabilities;

import static com.im.df.api.capabilities.DFFieldPickListCapability.PickListType.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.*;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Uninterruptibles;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DFFieldPickListCapability.Item;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class SupportPickListTest {

    /** Keeps the stored properties in memory, as a back end keeps them with the field. */
    static class Bridge implements DFFieldPickListCapability.FieldBridge {
        /**
         * Props holds what was stored; fired records the names of property-change events; updates
         * counts updatePickList calls.
         */
        final Properties props = new Properties();
        List<?> scriptRows = List.of();
        final List<String> fired = new ArrayList<>();
        int updates;

        @Override public void checkLock(DFEnvironmentRW env) { }
        @Override public Properties load() {
            // Returns a copy, so the capability can change stored settings only through store.
            Properties copy = new Properties();
            copy.putAll(props);
            return copy;
        }
        @Override public void store(Properties p, Set<String> removed, DFEnvironmentRW env) {
            props.putAll(p);
            // Removal runs after putAll, so a key both set and removed ends up absent; this is how
            // a reset to the default drops its key.
            props.keySet().removeAll(removed);
        }
        /**
         * The raw list is returned as is, so a test can put any row shapes into it.
         */
        @Override public List executeScript(String loaderScript) { return scriptRows; }
        @Override public void firePropertyChangeEvent(String name, Object o, Object n) { fired.add(name); }
        @Override public void updatePickList() { updates++; }
    }

    private final Bridge bridge = new Bridge();
    private final DFField field = mock(DFField.class);
    private final DFEntityDataProvider edp = mock(DFEntityDataProvider.class);
    private final DFFieldPickListCapability cap;

    SupportPickListTest() {
        DFDataConvertor toInt = mock(DFDataConvertor.class);
        // Integer.valueOf on the text makes "x" or an Object's text throw NumberFormatException,
        // an IllegalArgumentException.
        when(toInt.convert(any(), any())).thenAnswer(a -> Integer.valueOf(a.getArgument(0).toString()));
        when(toInt.checkDataAcceptance(any(), any())).thenAnswer(a -> a.getArgument(0) instanceof Integer);
        DFEntity entity = mock(DFEntity.class);
        DFSchema schema = mock(DFSchema.class);
        DFSchemaDataProvider sdp = mock(DFSchemaDataProvider.class);
        when(field.getId()).thenReturn("F");
        when(field.getName()).thenReturn("F");
        when(field.getConvertor()).thenReturn(toInt);
        when(field.getEntity()).thenReturn(entity);
        when(entity.getSchema()).thenReturn(schema);
        when(schema.getDataProvider()).thenReturn(sdp);
        // The field leads through entity, schema and schema data provider to edp, which serves
        // distinct values and carries the row listener.
        when(sdp.getEntityDataProvider(entity)).thenReturn(edp);
        cap = new DFFieldPickListCapability(field, bridge);
    }

    /**
     * Waits at most 10 seconds; a failed load surfaces here as ExecutionException.
     */
    private static List<Item> all(DFFieldPickListCapability c) throws Exception {
        return c.getAll().get(10, TimeUnit.SECONDS);
    }

    @Test
    void e7_pickList() throws Exception {
        assertEquals(NOT_USED, cap.getSelectedType());
        assertNull(DFFieldPickListCapability.getPickListIfUsed(field));
        // createItem(1, "One") has a label; createItem("2") converts the text to the value 2 with
        // no label.
        List<Item> constant = List.of(cap.createItem(1, "One"), cap.createItem("2"));
        cap.setConstantList(constant, null);
        cap.setSelectedType(CONSTANT_LIST, null);
        assertEquals(constant, all(cap));
        // Each item is stored on its own line, as "value,label" or just the value, and every line
        // ends in a newline.
        assertEquals("1,One\n2\n", bridge.props.getProperty(DFFieldPickListCapability.PROP_CONSTANT_LIST));

        // A new capability on the same bridge must rebuild the list from the stored properties
        // alone.
        DFFieldPickListCapability again = new DFFieldPickListCapability(field, bridge);
        when(field.getCapabilities()).thenReturn(List.of(again));
        assertSame(again, DFFieldPickListCapability.getPickListIfUsed(field));
        assertEquals(constant, all(again));
        // A labelled item shows as its label with the value in parentheses.
        assertEquals("One (1)", all(again).get(0).getLabelWithValue());
    }

    @Test
    void loaderScriptAndFieldValues() throws Exception {
        // Accepted row shapes: a bare value, a one-element list holding the value, and a
        // two-element list of value and label.
        bridge.scriptRows = List.of(5, List.of(6), List.of(7, "Seven"));
        cap.setLoaderScript("load()", null);
        cap.setSelectedType(LOADER_SCRIPT, null);
        assertEquals(List.of(cap.createItem(5), cap.createItem(6), cap.createItem(7, "Seven")), all(cap));
        assertTrue(bridge.fired.containsAll(List.of("loaderScript", "selectedType")));
        // Arrays.asList(bad) makes a single-row list. Each bad row must be rejected: null, three
        // elements, an unconvertible object, a null label, or text that does not parse.
        for (Object bad : Arrays.asList(null, List.of(1, 2, 3), List.of(new Object()), Arrays.asList(1, null), "x")) {
            bridge.scriptRows = Arrays.asList(bad);
            assertThrows(IllegalArgumentException.class, () -> cap.executeScript("s"), String.valueOf(bad));
        }

        // The null among the distinct values is dropped from the items.
        doReturn(Arrays.asList(3, null, 4)).when(edp).retrieveDistinctValuesForField(eq(field), any());
        cap.setSelectedType(FIELD_VALUES, null);
        assertEquals(List.of(cap.createItem(3), cap.createItem(4)), all(cap));
        // row events touching the field refresh the pick list
        ArgumentCaptor<DFEntityDataListener> listener = ArgumentCaptor.forClass(DFEntityDataListener.class);
        verify(edp).addDFEntityDataListener(listener.capture());
        // An update naming only OTHER is ignored; the add naming F triggers one refresh, so
        // updates ends at 1.
        listener.getValue().rowsUpdated(new DFEntityDataEvent(edp, List.of(1), "ID", List.of("OTHER")));
        listener.getValue().rowsAdded(new DFEntityDataEvent(edp, List.of(1), "ID", List.of("F")));
        assertEquals(1, bridge.updates);
        // back to the default: the stored setting is removed
        cap.setSelectedType(NOT_USED, null);
        assertFalse(bridge.props.containsKey(DFFieldPickListCapability.PROP_SELECTED_TYPE));
        assertEquals(List.of(), all(cap));
        verify(edp).removeDFEntityDataListener(listener.getValue());
    }

    @Test
    void e7_failedLoadIsNotKept() throws Exception {
        // "x" fails to convert, so this load fails; the next getAll must load again rather than
        // return the stored failure.
        bridge.scriptRows = List.of("x");
        cap.setLoaderScript("load()", null);
        cap.setSelectedType(LOADER_SCRIPT, null);
        assertThrows(ExecutionException.class, () -> all(cap));
        bridge.scriptRows = List.of(5);
        assertEquals(List.of(cap.createItem(5)), all(cap));
    }

    @Test
    void e7_loadOfAChangedScriptIsNotCached() throws Exception {
        // started tells the test that the old load is running; release holds that load until the
        // script has changed.
        CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
        DFFieldPickListCapability slow = new DFFieldPickListCapability(field, new Bridge() {
            @Override public List executeScript(String script) {
                if (script.equals("new")) {
                    return List.of(2);
                }
                started.countDown();
                Uninterruptibles.awaitUninterruptibly(release);
                return List.of(1);
            }
        });
        slow.setLoaderScript("old", null);
        slow.setSelectedType(LOADER_SCRIPT, null);
        Future<?> old = slow.getAll();
        started.await();
        // Changing the script must cancel the pending load.
        slow.setLoaderScript("new", null);
        assertTrue(old.isCancelled());
        release.countDown();
        // The sleep lets the old load finish; its result, the item 1, must not be cached, so the
        // next getAll loads item 2 from the new script.
        Thread.sleep(300);
        assertEquals(List.of(slow.createItem(2)), all(slow));
    }

    @Test
    void e7_cacheAndLongTimeout() throws Exception {
        doReturn(List.of(3)).when(edp).retrieveDistinctValuesForField(eq(field), any());
        cap.setSelectedType(FIELD_VALUES, null);
        // The second call is served from the cache, so values are retrieved once.
        all(cap);
        all(cap);
        verify(edp, times(1)).retrieveDistinctValuesForField(eq(field), any());
        cap.clearCache(false);
        all(cap);
        verify(edp, times(2)).retrieveDistinctValuesForField(eq(field), any());
        // With a 1 second timeout, the 1.1 second sleep expires the cache and forces a third
        // retrieval.
        cap.setCacheTimeoutInSec(1, null);
        Thread.sleep(1100);
        all(cap);
        verify(edp, times(3)).retrieveDistinctValuesForField(eq(field), any());
        // 30 days: the loaded values stay
        cap.setCacheTimeoutInSec(30 * 24 * 3600, null);
        all(cap);
        verify(edp, times(3)).retrieveDistinctValuesForField(eq(field), any());
        assertEquals(30 * 24 * 3600, new DFFieldPickListCapability(field, bridge).getCacheTimeoutInSec());
        // A negative timeout is rejected.
        assertThrows(IllegalArgumentException.class, () -> cap.setCacheTimeoutInSec(-1, null));
    }

    @Test
    void textAndFilter() {
        // The blank line, the unparsable "x", ",bad" with no value and "4," are dropped. The line
        // "5,a,b" splits only at its first comma, which gives the label "a,b".
        List<Item> parsed = cap.parseValuesFromText("1,One\n\nx\n,bad\n4,\n5,a,b\n2");
        assertEquals(List.of(cap.createItem(1, "One"), cap.createItem(5, "a,b"), cap.createItem(2)), parsed);
        // Only the kept items are written back, each in the stored text form.
        assertEquals("1,One\n5,a,b\n2\n", cap.getListAsText(parsed));
        ImmutableList<Item> items = ImmutableList.copyOf(parsed);
        // The filter ignores case, so "oN" finds "One"; "2" finds the item with value 2; an empty
        // filter keeps all items.
        assertEquals(List.of(parsed.get(0)), DFFieldPickListCapability.filter(items, "oN"));
        assertEquals(List.of(parsed.get(2)), DFFieldPickListCapability.filter(items, "2"));
        assertEquals(parsed, DFFieldPickListCapability.filter(items, ""));
    }
}
