/*
 * Tests the schema helpers of DIFUtilities and a few support classes against mocked schema items,
 * mostly the Shop fixture from SchemaFixtures with its customer and order entities, the rel
 * relationship between them and the customers, orders and orderTree data-tree parts. The topics
 * run from choosing and creating new types, capabilities, locks and ownership, through
 * relationships, data trees, listeners and linked rows, to foreign keys, value conversion, small
 * helpers, script content read through a persister registry and extra item properties. MockLookup
 * holds registered instances globally, so resetLookup clears it after every test.
 */
package com.im.df.api.util;

import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.*;
import com.im.commons.sharing.Roles;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.MockLookup;
import com.im.df.api.capabilities.*;
import com.im.df.api.ddl.*;
import com.im.df.api.ddl.SchemaFixtures.Shop;
import com.im.df.api.dml.*;
import com.im.df.api.dml.DFResultSet.VertexState;
import com.im.df.api.support.*;
import com.im.df.api.support.DFNewTypeWellKnownOptions.*;
import com.im.df.api.util.DIFUtilities.*;
import com.im.df.api.util.xml.*;
import com.im.ijcs.api.ddl.dto.PythonScriptInfo;
import com.im.ijcs.api.util.DFUser;

import java.beans.*;
import java.lang.ref.Reference;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.*;
import org.mockito.ArgumentCaptor;

import static com.im.df.api.ddl.SchemaFixtures.*;
import static com.im.df.api.util.DIFUtilities.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

class SchemaUtilitiesTest {

    /**
     * Passed through to the creating and linking helpers; it is never stubbed.
     */
    private final DFEnvironmentRW env = mock(DFEnvironmentRW.class);

    @AfterEach
    void resetLookup() {
        // Calling setInstances with no arguments leaves nothing registered, so providers,
        // registries and properties set by one test do not reach the next.
        MockLookup.setInstances();
    }

    @Test
    void d1_newTypesByCapabilityAndByTypeName() {
        DFNewType<DFField> url = newType("url", options(FieldOptions.class), List.of(), DBFieldCapability.class, DFFieldURLCapability.class);
        DFNewType<DFField> calc = newType("calc", options(FieldOptions.class), List.of(), DFFieldTextCapability.class, DFFieldCalculatedCapability.class);
        DFNewType<DFField> existing = newType("existing", options(FieldOptions.class), List.of(), DFFieldTextCapability.class);
        // existing is the only type meant for adding an existing item.
        when(existing.isForAddingExistingItem()).thenReturn(true);
        DFNewType<DFField> text = newType("text", options(FieldOptions.class), List.of(), DFFieldTextCapability.class);
        List<DFNewType<DFField>> all = List.of(url, calc, existing, text);
        Class[] textCap = {DFFieldTextCapability.class}, noCalc = {DFFieldCalcCapability.class};
        // a subtype satisfies a required capability and triggers an excluded one
        assertEquals(List.of(url, text), findAllAppropriateNewTypes(all, false, textCap, noCalc));
        assertSame(url, findFirstAppropriateNewType(all, false, textCap, noCalc));
        // With the flag true only existing qualifies, and a null exclusion array is accepted.
        assertSame(existing, findFirstAppropriateNewType(all, true, textCap, null));

        Shop shop = new Shop();
        DFField total = item(DFField.class, "TOTAL");
        when(text.create(any())).thenReturn(List.of(total));
        when(shop.order.getFields().getNewTypes()).thenReturn(all);
        // The type is chosen by its name "text"; it receives the display name through its options,
        // and its first created item is returned.
        assertSame(total, createSchemaField(shop.order, "Total", "text", false, env));
        verify((FieldOptions) text.getOptions()).setNewDFItemNameSafe("Total");
        DFEntity notes = item(DFEntity.class, "Notes");
        NewStandardDBEntity entOpts = options(NewStandardDBEntity.class);
        DFNewType<DFEntity> std = newType("standard", entOpts, List.of(notes));
        DFNewType<DFEntity> tree = newType("weird", options(DFNewTypeOptions.class), List.of());
        // The type named "weird" is listed first, so the search must go by name rather than take
        // the first entry.
        when(shop.schema.getEntities().getNewTypes()).thenReturn(List.of(tree, std));
        assertSame(notes, createSchemaEntity(shop.schema, "Notes", "standard", env));
        verify(entOpts).setNewDFItemNameSafe("Notes");

        // unknown new type, options that cannot name the new item
        assertThrows(UnsupportedOperationException.class, () -> createSchemaField(shop.order, "B", "blob", false, env));
        DFNewType<DFField> noName = newType("tree", options(NewDataTree.class), List.of());
        when(shop.order.getFields().getNewTypes()).thenReturn(List.of(noName));
        // A known type whose options cannot take a name, here data-tree options, is refused with
        // IllegalArgumentException rather than UnsupportedOperationException.
        assertThrows(IllegalArgumentException.class, () -> createSchemaField(shop.order, "T", "tree", false, env));
        assertThrows(UnsupportedOperationException.class, () -> createSchemaEntity(shop.schema, "X", "jchem", env));
        assertEquals("Entity type weird does not support naming a new entity", assertThrows(IllegalArgumentException.class,
                () -> createSchemaEntity(shop.schema, "X", "weird", env)).getMessage());
    }

    @Test
    void d12_capabilitiesLocksOwnership() {
        Shop shop = new Shop();
        DFSchema schema = shop.schema;
        // The login service is found among the schema's capabilities and supplies the current user
        // name and that user's roles.
        IJCUserLoginService login = mock(IJCUserLoginService.class);
        when(login.whoAmI()).thenReturn("ann");
        when(login.getMe()).thenReturn(new DFUser(Set.of()));
        when(schema.getCapabilities()).thenReturn(List.of(login));
        DFLockable schemaLock = mock(DFLockable.class), userLock = mock(DFLockable.class), bobsLock = mock(DFLockable.class);
        when(schema.getLockable()).thenReturn(schemaLock);
        when(schema.getUserLockable()).thenReturn(userLock);
        DFFieldURLCapability urlCap = mock(DFFieldURLCapability.class);
        DFFieldMimeTypeCapability mime = mock(DFFieldMimeTypeCapability.class);
        when(mime.getMimeType()).thenReturn("image/png");
        DFField photo = field(shop.customer, "PHOTO", urlCap, mime);

        // Asking for the text capability returns the URL capability, so a subtype of the requested
        // class is accepted.
        assertSame(urlCap, findCapability(photo, DFFieldTextCapability.class));
        assertEquals("image/png", findMimeType(photo));
        // A field with no mime type capability reports "text".
        assertEquals("text", findMimeType(shop.name));
        when(photo.getXAttributes()).thenReturn(Map.of("FieldMimeTypeProperty", "text/html"));
        // The "FieldMimeTypeProperty" x-attribute wins over the mime type capability.
        assertEquals("text/html", findMimeType(photo));
        EnabledItemActionCapability actions = mock(EnabledItemActionCapability.class);
        when(actions.isEnabled("edit")).thenReturn(true);
        DFDataEditCapability insertOnly = mock(DFDataEditCapability.class);
        when(insertOnly.isOperationAllowed(DFDataEditCapability.Type.INSERT)).thenReturn(true);
        when(shop.customer.getCapabilities()).thenReturn(List.of(actions, insertOnly));
        // order allows delete, while customer's edit capability allows only the insert asked
        // about.
        assertTrue(isEntityDataEditable(shop.order, DFDataEditCapability.Type.DELETE));
        assertFalse(isEntityDataEditable(shop.customer, DFDataEditCapability.Type.DELETE));
        assertTrue(isEntityDataEditable(shop.customer, DFDataEditCapability.Type.INSERT));
        assertTrue(isItemActionEnabled(shop.customer, "edit") && !isItemActionEnabled(shop.customer, "drop"));

        // ownership: bob's list while ann is logged in
        DFSharedObjectCapability bobs = mock(DFSharedObjectCapability.class);
        when(bobs.getOwner()).thenReturn("bob");
        DFList list = item(DFList.class, "L", bobs);
        when(list.getEntity()).thenReturn(shop.customer);
        when(schema.getUserLockable(list)).thenReturn(bobsLock);
        assertEquals("bob", getOwnerUsername(list));
        // An item without a shared-object capability has the owner name "Unknown user".
        assertEquals("Unknown user", getOwnerUsername(item(DFList.class, "M")));
        assertFalse(amIOwner(list));
        assertFalse(canDestroy(list));
        assertEquals("ann", getIJCUsername(schema));
        assertTrue(checkAmIOwner(schema, "ann"));
        // Another owner's name is refused unless the current user has the admin role.
        assertFalse(checkAmIOwner(schema, "bob"));
        when(login.getMe()).thenReturn(new DFUser(Set.of(Roles.ADMIN)));
        assertTrue(checkAmIOwner(schema, "bob"));
        // A schema built with no capabilities answers false even for an admin.
        assertFalse(checkAmIOwner(schema("T"), "bob"));
        when(login.whoAmI()).thenReturn("bob");
        assertTrue(amIOwner(list));
        // Once owner and current user match, destroying also needs the customer's list container
        // to allow the delete.
        when(shop.customer.getLists().isDeleteAllowed(list)).thenReturn(true);
        assertTrue(canDestroy(list));

        // locks: structure items share the schema lock, owned user items have their own
        assertSame(bobsLock, getLockable((Object) list));
        // A field that is also a user item with a shared-object capability gets its own user
        // lockable instead of the schema lock.
        DFField owned = mock(DFField.class, withSettings().extraInterfaces(DFUserItem.class));
        when(owned.getCapabilities()).thenReturn(List.of(bobs));
        when(owned.getEntity()).thenReturn(shop.customer);
        when(schema.getUserLockable((DFUserItem) owned)).thenReturn(bobsLock);
        assertSame(bobsLock, getLockable(owned));
        for (Object o : List.of(shop.customer, photo, shop.rel, shop.orders, shop.customers)) {
            assertSame(schemaLock, getLockable(o));
        }
        // Asking for the user lock of a data tree gives the schema's user lockable.
        assertSame(userLock, getLockable(shop.customers, true));
        assertTrue(canDestroy(schema));
        // The schema lock reports not locked forever on the first check and locked forever on the
        // second, so the same delete is allowed once and then refused.
        when(schemaLock.isLockedForever()).thenReturn(false, true);
        when(schema.getEntities().isDeleteAllowed(shop.order)).thenReturn(true);
        assertTrue(canDestroy(shop.order));
        assertFalse(canDestroy(shop.order));
        // Objects that are not schema items, and bare DFItem mocks, are rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> getLockable("text"));
        assertThrows(IllegalArgumentException.class, () -> canDestroy(mock(DFItem.class)));
    }

    @Test
    void d13_relationships() {
        Shop shop = new Shop();
        // Forward starts at order and reverse at customer, as findDirectionFromOrigin shows below.
        DFRelationship.Direction fwd = shop.rel.getForward(), rev = shop.rel.getReverse();
        assertEquals(List.of(shop.rel), findUsages(shop.custId));
        assertEquals(List.of(shop.rel), findUsagesInRelationships(shop.customer));
        // Each side reports only its own key field: custId for customer, orderCust for order.
        assertEquals(Set.of(shop.custId), findFieldsUsedInRelationships(shop.customer));
        assertEquals(Set.of(shop.orderCust), findFieldsUsedInRelationships(shop.order));
        assertSame(rev, findOppositeDirection(fwd));
        assertSame(rev, findDirectionFromOrigin(shop.rel, shop.customer));
        assertSame(fwd, findDirectionFromOrigin(shop.rel, shop.order));
        assertSame(rev, getOutgoingDirection(shop.customer, shop.rel));
        assertEquals(List.of(fwd), findOutgoingDirections(shop.order));
        assertEquals(List.of(rev), findOutgoingDirections(shop.customer));
        // Only the forward direction, from order, is multiple.
        assertTrue(isMultiple(fwd));
        assertFalse(isMultiple(rev));

        DFList vip = item(DFList.class, "VIP"), ids = item(DFList.class, "IDS");
        when(vip.getField()).thenReturn(shop.name);
        when(ids.getField()).thenReturn(shop.custId);
        shop.customer.getLists().getItems().addAll(List.of(vip, ids));
        // Only lists whose field is among the given fields depend on them; IDS uses custId, which
        // is not passed.
        assertEquals(List.of(vip), findDependentLists(List.of(shop.name, shop.orderId)));

        DFEntity stranger = entity(shop.schema, "Stranger");
        // An entity that is not an end of the relationship is refused by both lookups.
        assertThrows(IllegalArgumentException.class, () -> findDirectionFromOrigin(shop.rel, stranger));
        assertThrows(IllegalArgumentException.class, () -> getOutgoingDirection(stranger, shop.rel));
    }

    @Test
    void d14_dataTrees() {
        Shop shop = new Shop();
        DFDataTree.Vertex root = shop.customers.getRootVertex();
        DFDataTree.Edge toOrders = root.getEdges().get(0), toCustomer = shop.orderTree.getRootVertex().getEdges().get(0);
        // The path to the orders vertex is the single direction taken from the root, the reverse
        // one starting at customer.
        assertArrayEquals(new Object[] {shop.rel.getReverse()}, computePath(shop.orders));
        // Tree entities come root first.
        assertEquals(List.of(shop.customer, shop.order), List.copyOf(findAllTreeEntities(root)));
        assertSame(shop.orders, findEntityInDataTree(root, shop.order));
        assertNull(findEntityInDataTree(root, entity(shop.schema, "Other")));
        assertSame(toOrders, findRelationshipInDataTree(root, shop.rel));
        // Usages of the relationship are edges from both data trees, the customers edge first.
        assertEquals(List.of(toOrders, toCustomer), findUsages(shop.rel));
        // For an entity the usages are vertices: the customers root and the orderCustomer vertex.
        assertEquals(List.of(root, shop.orderCustomer), findUsagesInDataTrees(shop.customer));
    }

    @Test
    void d15_listeners() throws Exception {
        DFEntityDataListener target = mock(DFEntityDataListener.class);
        DFEntityDataProvider edp = mock(DFEntityDataProvider.class);
        DFEntityDataEvent added = new DFEntityDataEvent(edp, List.of(1), "ID", null);
        // The wrapper passes the event straight to the target it wraps.
        weakEntityDataListener(target, edp).rowsAdded(added);
        verify(target).rowsAdded(added);

        Shop shop = new Shop();
        DFSchemaProvider provider = mock(DFSchemaProvider.class);
        DFSchemaProvider.State open = mock(DFSchemaProvider.State.class), closed = mock(DFSchemaProvider.State.class);
        when(open.getSchema()).thenReturn(shop.schema);
        when(closed.isInitial()).thenReturn(true);
        when(provider.getState()).thenReturn(open);
        // Synchronized because the ready callback runs on another thread; the latch lets the test
        // wait for that callback.
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch ready = new CountDownLatch(1);
        Thread caller = Thread.currentThread();
        SchemaReadyRunnable listener = new SchemaReadyRunnable() {
            public void schemaReady(DFSchemaProvider p, DFSchema s) {
                // The suffix is added only when the callback runs on the test thread, so "ready
                // SHOP" without it shows the call came from another thread.
                seen.add("ready " + s.getId() + (Thread.currentThread() == caller ? " on caller" : ""));
                ready.countDown();
            }

            public void schemaClosed() { seen.add("closed"); }

            public void schemaStateChanged(DFSchemaProvider.State o, DFSchemaProvider.State n) { seen.add("state"); }
        };
        registerWhenSchemaReady(provider, listener);
        // Waits up to ten seconds for the asynchronous ready callback.
        assertTrue(ready.await(10, TimeUnit.SECONDS));
        ArgumentCaptor<PropertyChangeListener> l = ArgumentCaptor.forClass(PropertyChangeListener.class);
        verify(provider).addPropertyChangeListener(l.capture());
        // A "lockable" change produces no callback.
        l.getValue().propertyChange(new PropertyChangeEvent(provider, "lockable", null, null));
        l.getValue().propertyChange(new PropertyChangeEvent(provider, "state", open, closed));
        // Registration itself gives one state callback and then the ready one; moving to the
        // initial state gives a state callback followed by schemaClosed.
        assertEquals(List.of("state", "ready SHOP", "state", "closed"), seen);

        PropertyChangeListener pcl = mock(PropertyChangeListener.class);
        Object registration = registerListenerToDataTree(shop.customers, pcl);
        ArgumentCaptor<PropertyChangeListener> onOrder = ArgumentCaptor.forClass(PropertyChangeListener.class);
        verify(shop.order).addPropertyChangeListener(onOrder.capture());
        // Copies the field list before TOTAL is added, so the event's old and new values differ.
        List<DFField> before = List.copyOf(shop.order.getFields().getItems());
        DFField total = field(shop.order, "TOTAL");
        PropertyChangeEvent fields = new PropertyChangeEvent(shop.order, "fields", before, shop.order.getFields().getItems());
        onOrder.getValue().propertyChange(fields);
        verify(pcl).propertyChange(fields);
        // The new field receives a listener, so later changes to it are seen too.
        verify(total).addPropertyChangeListener(any());
        ArgumentCaptor<PropertyChangeListener> onName = ArgumentCaptor.forClass(PropertyChangeListener.class);
        verify(shop.name).addPropertyChangeListener(onName.capture());
        when(shop.name.isValid()).thenReturn(false);
        // A change from a field that is no longer valid is not passed on to pcl.
        onName.getValue().propertyChange(new PropertyChangeEvent(shop.name, "name", "NAME", "N"));
        verifyNoMoreInteractions(pcl);
        // Keeps the registration and listener reachable until here, so they cannot be collected
        // while the events above are delivered.
        Reference.reachabilityFence(registration);
        Reference.reachabilityFence(listener);
    }

    @Test
    void d16_linkRows() throws Exception {
        Shop shop = new Shop();
        DFSchemaDataProvider sdp = shop.schema.getDataProvider();
        DFRelationDataProvider rdp = mock(DFRelationDataProvider.class);
        when(sdp.getRelationshipDataProvider(shop.rel.getForward())).thenReturn(rdp);
        when(sdp.getRelationshipDataProvider(shop.rel.getReverse())).thenReturn(rdp);
        // order 7 placed by customer 1: stored from the customer's ("one") side
        connectRelationalData(shop.rel.getForward(), 7, 1, env);
        verify(rdp).addRelation(1, Set.of(7), env);
        // Linking customer 1 to order 8 through the reverse direction is stored the same way,
        // keyed by the customer.
        connectRelationalData(shop.rel.getReverse(), 1, 8, env);
        verify(rdp).addRelation(1, Set.of(8), env);
    }

    @Test
    void d17_foreignKeys() {
        DBSchemaCapability db = mock(DBSchemaCapability.class);
        DFSchema s = schema("S", db);
        // Each key has a schema, a name and two column arrays; searches below use the first array
        // as FK columns and the second as PK columns.
        DBForeignKeyInfo cust = new DBForeignKeyInfo("APP", "FK_CUST", new String[] {"CUSTOMER_ID"}, new String[] {"CUST_ID"});
        DBForeignKeyInfo pair = new DBForeignKeyInfo("APP", "FK_PAIR", new String[] {"A", "B"}, new String[] {"X", "Y"});
        DBForeignKeyInfo note = new DBForeignKeyInfo("EXTRA", "FK_NOTE", new String[] {"ORDER_ID"}, new String[] {"ORDER_ID"});
        // cust appears in the first list of ORDERS and in the second list of CUSTOMERS, and note
        // also appears in two tables.
        DBTableInfo orders = new DBTableInfo(List.of(cust, pair), List.of(note));
        DBTableInfo customers = new DBTableInfo(List.of(), List.of(cust));
        when(db.getDefaultDBSchemaName()).thenReturn("APP");
        when(db.getExtraSchemas()).thenReturn(new String[] {"EXTRA"});
        when(db.getAllTableNames("APP")).thenReturn(new String[] {"ORDERS", "CUSTOMERS"});
        when(db.getAllTableNames("EXTRA")).thenReturn(new String[] {"NOTES"});
        when(db.getTableInfo("APP", "ORDERS")).thenReturn(orders);
        when(db.getTableInfo("APP", "CUSTOMERS")).thenReturn(customers);
        when(db.getTableInfo("EXTRA", "NOTES")).thenReturn(new DBTableInfo(List.of(note), List.of()));

        // Keys are collected over the tables of the default and extra schemas and compared as a
        // set, so order and repeats are not checked here.
        assertEquals(Set.of(cust, pair, note), Set.copyOf(getForeignKeys(s)));
        assertSame(note, findForeignKey(s, new SchemaQualifiedName("EXTRA", "FK_NOTE")));

        SchemaQualifiedName ordersName = new SchemaQualifiedName("APP", "ORDERS"), customersName = new SchemaQualifiedName("APP", "CUSTOMERS");
        when(db.getTableInfo(ordersName)).thenReturn(orders);
        when(db.getTableInfo(customersName)).thenReturn(customers);
        // Column names match ignoring case: customer_id finds FK_CUST through its FK columns but
        // not through its PK columns.
        assertSame(cust, findForeignKey(s, ordersName, new String[] {"customer_id"}, FKSearchType.FK));
        assertNull(findForeignKey(s, ordersName, new String[] {"customer_id"}, FKSearchType.PK));
        assertSame(cust, findForeignKey(s, customersName, new String[] {"Cust_Id"}, FKSearchType.PK));
        assertSame(pair, findForeignKey(s, ordersName, new String[] {"a", "b"}, FKSearchType.ALL));
        // Column order counts: b, a does not match the pair A, B.
        assertNull(findForeignKey(s, ordersName, new String[] {"b", "a"}, FKSearchType.ALL));
        assertNull(findForeignKey(s, new SchemaQualifiedName("APP", "NONE"), new String[] {"A"}, FKSearchType.ALL));
        // A schema built with no database capability is refused.
        assertThrows(IllegalArgumentException.class,
                () -> findForeignKey(schema("T"), ordersName, new String[] {"A"}, FKSearchType.ALL));

        DFEntity e = entity(s, "ORDERS");
        field(e, "CALC");
        DBFieldCapability col = mock(DBFieldCapability.class);
        DBFieldCapability.DBColumn c = mock(DBFieldCapability.DBColumn.class);
        when(c.getColumnName()).thenReturn("CUSTOMER_ID");
        when(col.getColumns()).thenReturn(List.of(c));
        DFField f = field(e, "CUSTOMER", col);
        // Fields are matched on their database column names ignoring case; CALC has no database
        // capability and is passed over.
        assertSame(f, fieldForColumn(e, "customer_id"));
        assertNull(fieldForColumn(e, "total"));
    }

    @Test
    void d18_values() {
        DFField n = item(DFField.class, "N");
        DFDataConvertor conv = mock(DFDataConvertor.class);
        when(n.getConvertor()).thenReturn(conv);
        // isNull() limits the stub to calls with a null second argument; parsing "x" throws, which
        // makes that value unconvertible.
        when(conv.convert(any(), isNull())).thenAnswer(a -> Integer.valueOf((String) a.getArgument(0)));
        Handler h = mock(Handler.class);
        Logger log = Logger.getLogger(DIFUtilities.class.getName());
        // A mocked handler on the DIFUtilities logger records the warning, and finally removes it
        // so it stays attached to no other test.
        log.addHandler(h);
        try {
            // null and "x" are both left out, and the rest keep their order.
            assertEquals(List.of(1, 3), convertValuesToCorrectType(n, Arrays.asList("1", null, "x", "3"), "L"));
        } finally {
            log.removeHandler(h);
        }
        verify(h).publish(argThat(r -> r.getMessage().equals("Value x cannot be converted and is left out of list L")));

        Shop shop = new Shop();
        DFEntityDataProvider edp = DFEntityDataProviders.find(shop.customer);
        DFEnvironmentRO ro = mock(DFEnvironmentRO.class);
        List<Object> names = List.of("Ann", "Bob");
        // Converting a field to itself returns the same list instance.
        assertSame(names, convertListValues(shop.name, shop.name, names, false, ro));
        Map<Comparable<?>, Map<String, Object>> rows = new LinkedHashMap<>();
        rows.put(1, Map.of("NAME", "Ann"));
        rows.put(2, Map.of("NAME", "Bob"));
        rows.put(3, Map.of("NAME", "Ann"));
        when(edp.getData(List.of(1, 2, 3), Set.of(shop.name), ro)).thenReturn(rows);
        // From customer ids to names, data is read for the ids, and repeated names appear once in
        // first-seen order.
        assertEquals(List.of("Ann", "Bob"), convertListValues(shop.custId, shop.name, List.of(1, 2, 3), false, ro));
        doReturn(List.of(1, 3)).when(edp).queryForIds(argThat((DFTermExpression q) -> q.getOperator() == Operators.IN_LIST),
                eq(SortDirective.EMPTY), eq(ro));
        // From names back to ids, an IN_LIST query on the customer entity gives the ids in the
        // order it returns them.
        assertEquals(List.of(1, 3), convertListValues(shop.name, shop.custId, names, false, ro));
        assertEquals("The fields belong to different entities: Customer and Order", assertThrows(IllegalArgumentException.class,
                () -> convertListValues(shop.name, shop.orderId, names, true, ro)).getMessage());

        DFDataConvertorProvider none = mock(DFDataConvertorProvider.class), text = mock(DFDataConvertorProvider.class);
        // Only the second registered provider knows a convertor, and only for the text capability.
        when(text.findConvertorFor(DFFieldTextCapability.class)).thenReturn(conv);
        MockLookup.setInstances(none, text);
        // Providers are asked in turn; a capability none of them supports gives null.
        assertSame(conv, findConvertorFor(DFFieldTextCapability.class));
        assertNull(findConvertorFor(DFFieldDateCapability.class));
    }

    @Test
    void d19_helpers() {
        // computeDiff returns what was removed and what was added: the single "a" in the second
        // list matches both in the first, leaving b, c removed and d added.
        List<String>[] diff = computeDiff(List.of("a", "a", "b", "c"), List.of("a", "d"));
        assertEquals(List.of("b", "c"), diff[0]);
        assertEquals(List.of("d"), diff[1]);
        // Outer brackets are stripped, commas inside quotes do not split, and spaces and quotes
        // are removed.
        assertArrayEquals(new String[] {"a", "b,c", "d"}, splitOperands("((a, \"b,c\",\"d\" ))"));
        assertTrue(safeEqualsIgnoreCase(null, null) && safeEqualsIgnoreCase("ab", "AB"));
        assertFalse(safeEqualsIgnoreCase(null, "a") || safeEqualsIgnoreCase("a", null));
        assertTrue(safeEqualsLists(Arrays.asList("a", null), Arrays.asList("a", null)));
        // Two null lists count as unequal, and the comparison is case-sensitive and needs equal
        // sizes.
        assertFalse(safeEqualsLists(null, null) || safeEqualsLists(List.of("a"), List.of("A"))
                || safeEqualsLists(List.of("a"), List.of("a", "b")));

        Shop shop = new Shop();
        // The entity is found by one of its field ids; an unknown id gives null.
        assertSame(shop.order, findEntityByFieldID(shop.schema.getEntities(), "CUSTOMER_ID"));
        assertNull(findEntityByFieldID(shop.schema.getEntities(), "TOTAL"));
        DFEntityDataProvider edp = DFEntityDataProviders.find(shop.order);
        VertexState vs = mock(VertexState.class);
        SortDirective sort = mock(SortDirective.class);
        when(vs.getVertex()).thenReturn(shop.orders);
        when(vs.getSort()).thenReturn(sort);
        doReturn(List.of(5, 4)).when(edp).queryForIds(DFTermExpression.ALL_DATA, sort, DFEnvironmentRO.DEV_NULL);
        // All ids of the vertex's entity come from an ALL_DATA query with the vertex's sort, in
        // the order the query returns them.
        assertEquals(List.of(5, 4), getAllIDsOfEntityFor(vs));
    }

    /** The caller's registry: one element, pythonScript, read by a BasicPersister. */
    static class ScriptRegistry extends PersisterRegistry {
        final BasicPersister<DFPythonScriptContent> persister = new BasicPersister<>();

        ScriptRegistry() throws Exception {
            persister.setBeanClass(DFPythonScriptContent.class);
            persister.setQName(new QName("pythonScript"));
            persister.init();
        }

        public IJCPersister getPersisterByClass(Class clazz) {
            // Any other class or element name has no persister here and gets null.
            return clazz == DFPythonScriptContent.class ? persister : null;
        }

        public IJCPersister getPersisterByName(String name, String namespaceURI) {
            return "pythonScript".equals(name) ? persister : null;
        }
    }

    @Test
    void d20_pythonScriptContent() throws Exception {
        MockLookup.setInstances(new ScriptRegistry());
        DFDataTree dt = new Shop().customers;
        // The script and viewId attributes of the element fill the content.
        assertEquals(new DFPythonScriptContent("print(1)", "v1"), getPythonScriptContent(dt,
                new PythonScriptInfo("P1", "<pythonScript script=\"print(1)\" viewId=\"v1\"/>")));
        // Truncated XML fails with IllegalStateException whose message names the script.
        IllegalStateException bad = assertThrows(IllegalStateException.class,
                () -> getPythonScriptContent(dt, new PythonScriptInfo("P2", "<pythonScript")));
        assertEquals("Failed to read Python script P2", bad.getMessage());
    }

    /** A registered extra property: the priority of a field, stored as a number. */
    abstract static class Priority implements ExtraDFItemProperty<DFField, Integer> {
    }

    @Test
    void d21_extraItemProperties() {
        // Priority is abstract so it can be mocked while still serving as the class key for
        // lookups.
        Priority priority = mock(Priority.class);
        when(priority.getPropertyName()).thenReturn("priority");
        // parse turns the stored text, the second argument, into an Integer.
        when(priority.parse(any(), any())).thenAnswer(a -> Integer.valueOf(a.getArgument(1)));
        MockLookup.setInstances(priority);
        XAttributeCapability xattrs = mock(XAttributeCapability.class);
        when(xattrs.getXAttribute("priority")).thenReturn("42");
        DFField f = item(DFField.class, "F", xattrs);
        // The raw value is the item's x-attribute stored under the property's name.
        assertEquals("42", ExtraDFItemProperties.getExtraProperty(f, Priority.class));
        assertEquals(42, ExtraDFItemProperties.getExtraPropertyValue(f, Priority.class));
        // The parsed value comes from the registered property's parse, called with the item and
        // the raw text.
        verify(priority).parse(f, "42");
        // An item without an x-attribute capability yields null.
        assertNull(ExtraDFItemProperties.getExtraPropertyValue(item(DFField.class, "G"), Priority.class));
        MockLookup.setInstances();
        // Once nothing is registered, even the raw value is null.
        assertNull(ExtraDFItemProperties.getExtraProperty(f, Priority.class));
    }
}
