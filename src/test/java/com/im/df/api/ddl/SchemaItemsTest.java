/*
 * Exercises the static schema helpers against mock schemas built by SchemaFixtures. These are
 * entity, field, list, tree and view creation, capability-based classification, editability,
 * vertex fields, item lookup, schema resolution, invalidation callbacks, list set operations, tree
 * paths and the relationship and required enums. Creation tests stub a container's new types and
 * their options, call a helper, then check the returned item and which option setters were called.
 * Classification tests attach capability mocks to items and check the predicates. Each test builds
 * its own Shop or schema, so the env mock is the only shared state.
 */
package com.im.df.api.ddl;

import com.chemaxon.ijc.form.api.*;
import com.im.commons.Callback;
import com.im.commons.db.ddl.DBDatabaseInfo.*;
import com.im.commons.progress.*;
import com.im.df.api.capabilities.*;
import com.im.df.api.ddl.DFDataTree.*;
import com.im.df.api.ddl.DFField.Required;
import com.im.df.api.ddl.DFRelationship.Type;
import com.im.df.api.dml.*;
import com.im.df.api.dml.DFResultSet.VertexState;
import com.im.df.api.support.*;
import com.im.df.api.support.DFNewTypeWellKnownOptions.*;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.RelationshipInfo.RelationshipType;

import java.beans.*;
import java.io.*;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import static com.im.df.api.ddl.DFEntities.*;
import static com.im.df.api.ddl.DFFields.*;
import static com.im.df.api.ddl.DFItems.*;
import static com.im.df.api.ddl.DFListOperation.*;
import static com.im.df.api.ddl.DFListOperationType.*;
import static com.im.df.api.ddl.SchemaFixtures.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

class SchemaItemsTest {

    /**
     * Read-write environment handed to the creation helpers; nothing is stubbed on it, so the
     * helpers see only Mockito defaults.
     */
    private final DFEnvironmentRW env = mock(DFEnvironmentRW.class);

    /** A column offering these native types; its own starts as a plain default one. */
    abstract static class Column implements DBColumnInfo {
        /**
         * Current native type of the column, read and written through the real accessors so the
         * test can see what a helper set.
         */
        NativeType type;
        /**
         * Native types reported as available for this column.
         */
        NativeType[] offered;

        public NativeType getNativeTypeDefinition() { return type; }

        public void setNativeTypeDefinition(NativeType t) { type = t; }

        public NativeType[] getAllNativeTypeDefinitions() { return offered; }
    }

    private static Column column(ColumnSQLType... offered) {
        // CALLS_REAL_METHODS lets the three accessors above work on the fields while the rest of
        // DBColumnInfo stays mocked.
        Column c = mock(Column.class, CALLS_REAL_METHODS);
        // The starting type has no SQL column type, so the text-field helper has to change it
        // before create is accepted.
        c.type = new NativeType(null, 255, 0);
        // Offered types carry only their SQL type, with zero size values.
        c.offered = List.of(offered).stream().map(t -> new NativeType(t, 0, 0)).toArray(NativeType[]::new);
        return c;
    }

    /** A text field new type whose back end only takes the text when the column is of type TEXT. */
    private static DFNewType<DFField> textFieldType(Column col, DFField created) {
        NewDBField opts = options(NewDBField.class);
        when(opts.getColumns()).thenReturn(new DBColumnInfo[] {col});
        DFNewType<DFField> nt = newType("text", opts, List.of(created), DBFieldCapability.class, DFFieldTextCapability.class);
        // create succeeds only once the column's type is TEXT and throws otherwise, which pushes
        // the helper on to its next column type.
        when(nt.create(any())).thenAnswer(a -> {
            if (col.type.getColumnType() != ColumnSQLType.TEXT) {
                throw new IllegalStateException("too long");
            }
            return List.of(created);
        });
        return nt;
    }

    @Test
    void d1_createEntitiesAndFields() {
        DFSchema s = schema("S");
        DFEntity std = item(DFEntity.class, "std"), chem = item(DFEntity.class, "chem");
        NewJChemBaseEntity jOpts = options(NewJChemBaseEntity.class);
        NewDBEntity sOpts = options(NewDBEntity.class);
        DFNewType<DFEntity> jNT = newType("jchem", jOpts, List.of(chem), DBEntityCapability.class, JChemEntityCapability.class);
        DFNewType<DFEntity> sNT = newType("std", sOpts, List.of(std), DBEntityCapability.class);
        when(s.getEntities().getNewTypes()).thenReturn(List.of(jNT, sNT));

        // The standard entity comes from the new type without the JChem capability, and the name
        // reaches its options through setNewDFItemNameSafe.
        assertSame(std, createStandardEntity(s, "Things", env));
        verify(sOpts).setNewDFItemNameSafe("Things");
        // The table type argument, here 1, is passed to setJchemTableType on the JChem options.
        assertSame(chem, createJChemEntity(s, "Mols", 1, env));
        verify(jOpts).setJchemTableType(1);

        // the text field falls back from the default column type through CLOB (not offered) to TEXT
        DFEntity e = entity(s, "E");
        DFField notes = item(DFField.class, "notes");
        Column col = column(ColumnSQLType.BLOB, ColumnSQLType.TEXT);
        DFNewType<DFField> textNT = textFieldType(col, notes);
        DFNewType<DFField> intNT = newType("int", options(NewDBField.class), List.of(), DBFieldCapability.class, DFFieldIntegerCapability.class);
        // The integer type is listed first, so the helper must pick by text capability rather than
        // by position.
        when(e.getFields().getNewTypes()).thenReturn(List.of(intNT, textNT));
        assertSame(notes, createTextField(e, "Notes", "NOTES", 10000, env));
        // atLeastOnce is used because the helper may call create for several column types before
        // one is accepted.
        verify((NewDBField) textNT.getOptions(), atLeastOnce()).setColumnBaseName("NOTES");
        assertEquals(ColumnSQLType.TEXT, col.type.getColumnType());
    }

    @Test
    void d1_createListTreeAndView() throws Exception {
        Shop shop = new Shop();
        DFList list = item(DFList.class, "L");
        NewList listOpts = options(NewList.class);
        DFNewType<DFList> other = newType("clone", options(ClonedList.class), List.of());
        DFNewType<DFList> listNT = newType("list", listOpts, List.of(list));
        // The clone type is listed first. The permanent list is built with the NewList type, whose
        // options receive the field and the values.
        when(shop.customer.getLists().getNewTypes()).thenReturn(List.of(other, listNT));
        assertSame(list, DFLists.createPermanentList("VIP", shop.name, List.of("Ann"), env));
        verify(listOpts).setField(shop.name);
        verify(listOpts).setValues(List.of("Ann"));

        DFDataTree dt = item(DFDataTree.class, "DT");
        NewDataTree dtOpts = options(NewDataTree.class);
        DFNewType<DFDataTree> dtNT = newType("dt", dtOpts, List.of(dt));
        when(shop.schema.getDataTrees().getNewTypes()).thenReturn(List.of(dtNT));
        // createDataTree sets the entity as root on the options and returns the created tree.
        assertSame(dt, DFDataTrees.createDataTree(shop.customer, "Tree", env));
        verify(dtOpts).setRootEntity(shop.customer);

        DFView view = item(DFView.class, "V");
        DFViewContent content = mock(DFViewContent.class);
        when(view.getItemContent()).thenReturn(content);
        when(view.getDataTree()).thenReturn(shop.customers);
        DFLock lock = userLock(shop.schema);
        DFNewType<DFView> gridNT = newType("IJC_Default_Implementation_v1_GridView", options(NewView.class), List.of());
        DFNewType<DFView> formNT = newType("IJC_Default_Implementation_v1_FormView", options(NewView.class), List.of(view));
        when(shop.customers.getViews().getNewTypes()).thenReturn(List.of(gridNT, formNT));
        // Of the grid and form view types, the form one serves a Form. The new view is renamed to
        // the given name, its content receives the form's saved XML, and the schema's user lock is
        // released twice during the call.
        assertSame(view, DFViews.create(shop.customers, Form.load("<form><title>Ann</title></form>"), "Card"));
        verify(view).setName(eq("Card"), any());
        verify(content).setConfiguration(contains("<title>Ann</title>"), any());
        verify(lock, times(2)).release();
    }

    private static DFLock userLock(DFSchema schema) {
        // Every lock request on the schema's user lockable returns this same lock, so release
        // counts add up across calls.
        DFLockable lockable = mock(DFLockable.class);
        DFLock lock = mock(DFLock.class);
        when(schema.getUserLockable()).thenReturn(lockable);
        when(lockable.obtainLock(anyString())).thenReturn(lock);
        return lock;
    }

    @Test
    void d1_newTypeErrors_unknownTypeWrongOptionsRefusedValues() {
        DFSchema s = schema("S");
        NewDBEntity plain = options(NewDBEntity.class);
        // The only entity type offers the JChem capability but carries plain NewDBEntity options.
        DFNewType<DFEntity> jNT = newType("jchem", plain, List.of(), JChemEntityCapability.class);
        when(s.getEntities().getNewTypes()).thenReturn(List.of(jNT));
        // no standard new type: the structure one is excluded
        assertEquals("No new type for creating a new standard entity found.",
                assertThrows(UnsupportedOperationException.class, () -> createStandardEntity(s, "X", env)).getMessage());
        // the JChem type's options are not JChem options
        assertThrows(IllegalStateException.class, () -> createJChemEntity(s, "X", env));
        // options that stay invalid after the name is set
        DFNewType<DFEntity> sNT = newType("std", plain, List.of(), DBEntityCapability.class);
        // The options now report invalid, and their error message is appended to the helper's own.
        when(s.getEntities().getNewTypes()).thenReturn(List.of(sNT));
        when(plain.isValid()).thenReturn(false);
        when(plain.getErrorMessage()).thenReturn("name taken");
        assertEquals("New type is not valid: name taken",
                assertThrows(IllegalStateException.class, () -> createStandardEntity(s, "X", env)).getMessage());

        // every text column type fails: the last attempt's error (IMAGE not offered) comes out
        DFEntity e = entity(s, "E");
        // create throws for every type except TEXT, and only CLOB is offered here, so no attempt
        // can succeed.
        DFNewType<DFField> clobOnly = textFieldType(column(ColumnSQLType.CLOB), mock(DFField.class));
        when(e.getFields().getNewTypes()).thenReturn(List.of(clobOnly));
        assertEquals("No native type found for column type IMAGE",
                assertThrows(IllegalArgumentException.class, () -> createTextField(e, "T", "T", 10, env)).getMessage());
        // createStaticURLField on the same entity also ends in IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> createStaticURLField(e, "U", "U", 4096, "text/html", env));

        // lists: the entity offers no list new type; the field is invalid
        DFField f = field(e, "F");
        when(e.getLists().getNewTypes()).thenReturn(List.of());
        assertThrows(IllegalArgumentException.class, () -> DFLists.createPermanentList("L", f, List.of(), env));
        // The entity still offers no list type, so this second call also fails, now with the field
        // invalid as well.
        when(f.isValid()).thenReturn(false);
        assertThrows(IllegalArgumentException.class, () -> DFLists.createPermanentList("L", f, List.of(), env));
    }

    @Test
    void d2_classifyFieldsAndEntities() {
        StructureEntityCapability structure = mock(StructureEntityCapability.class);
        DFSchema s = schema("S");
        DFEntity e = entity(s, "E", structure);
        DFField n = field(e, "N", mock(DFFieldIntegerCapability.class));
        DFField t = field(e, "T", mock(DFFieldTextCapability.class));
        DFField b = field(e, "B", mock(DFFieldBooleanCapability.class));
        DFField n2 = field(e, "N2", mock(DFFieldIntegerCapability.class));
        DFField mol = field(e, "MOL", mock(DFFieldStructureCapability.class));
        DFFieldCalcCapability calc = mock(DFFieldCalcCapability.class);
        // The URL field's calc template refers to N, which makes URL dependent on N and a dynamic
        // rather than static URL.
        CalcTemplate template = CalcTemplate.create("http://x/{0}", new DFField[] {n});
        when(calc.getCalcTemplate()).thenReturn(template);
        DFField url = field(e, "URL", mock(DFFieldURLCapability.class), calc);
        DBFieldCapability clobCol = mock(DBFieldCapability.class);
        DBFieldCapability.DBColumn clob = mock(DBFieldCapability.DBColumn.class);
        // A CLOB column makes the DB field standard yet not sortable.
        when(clob.getColumnType()).thenReturn(ColumnSQLType.CLOB);
        when(clobCol.getColumns()).thenReturn(List.of(clob));
        DFField db = field(e, "DB", clobCol);
        // A chemical terms capability alongside a DB capability makes CT non-standard.
        DFField ct = field(e, "CT", mock(DBFieldCapability.class), mock(DFFieldChemicalTermsCapability.class));

        // Group fields are ordered by kind: integers N and N2, then text T and URL, then boolean
        // B. The structure, DB and chemical terms fields are left out.
        assertEquals(List.of(n, n2, t, url, b), getGroupFields(e));
        assertSame(mol, findStructureField(e));
        assertEquals(Set.of(url), Set.copyOf(findDependentFields(List.of(n))));
        assertEquals(List.of("N", "T"), toNames(List.of(n, t)));
        assertTrue(isInteger(n) && isText(url) && isStructure(mol) && isURL(url));
        assertTrue(isDynamicURL(url) && !isStaticURL(url));
        assertTrue(isStandard(db) && isDBField(db) && !isStandard(ct));
        assertFalse(isSortable(db));

        DFFieldDateCapability date = mock(DFFieldDateCapability.class);
        when(date.isDateTime()).thenReturn(true);
        DFField at = field(e, "AT", date);
        // Only a date capability reporting isDateTime counts as date-time; an integer field does
        // not.
        assertTrue(isDate(at) && isDateTime(at) && !isDateTime(n));

        // The structure capability makes E a structure entity, but it becomes Markush only once
        // the capability reports table type 3.
        assertTrue(isStructureEntity(e));
        assertFalse(isJChemEntity(e) || isVirtual(e) || isMarkushJChemEntity(e));
        when(structure.getJchemTableType()).thenReturn(3);
        assertTrue(isMarkushJChemEntity(e));
        // The entity is queryable as soon as any one of its fields is; field mocks are not
        // queryable by default.
        assertFalse(isQueryable(e));
        when(t.isQueryable()).thenReturn(true);
        assertTrue(isQueryable(e));
    }

    @Test
    void d3_editability() {
        Shop shop = new Shop();
        DFLockable lockable = mock(DFLockable.class);
        // find resolves to the entity data provider mocks that the fixture registered on the
        // schema's data provider, so the lockable is stubbed there.
        when(DFEntityDataProviders.find(shop.customer).getLockable()).thenReturn(lockable);
        when(DFEntityDataProviders.find(shop.order).getLockable()).thenReturn(lockable);

        assertTrue(isEditableValue(shop.name));
        // Both ends of the relationship count as relation fields and are not editable even while
        // unlocked; null is not a relation field.
        assertTrue(isRelationField(shop.orderCust) && isRelationField(shop.custId));
        assertFalse(isRelationField(shop.name) || isRelationField(null));
        assertFalse(isEditableValue(shop.orderCust));
        assertFalse(isEditableValue(shop.custId));
        when(lockable.isLocked()).thenReturn(true);
        assertFalse(isEditableValue(shop.name));

        // hasEditableValues stays true while locked and depends on DFDataEditCapability instead.
        // An entity-level capability without UPDATE refuses, allowing UPDATE accepts, and a
        // field-level capability without UPDATE refuses again.
        assertTrue(hasEditableValues(shop.name));
        DFDataEditCapability noUpdate = mock(DFDataEditCapability.class);
        when(shop.customer.getCapabilities()).thenReturn(List.of(noUpdate));
        assertFalse(hasEditableValues(shop.name));
        when(noUpdate.isOperationAllowed(DFDataEditCapability.Type.UPDATE)).thenReturn(true);
        assertTrue(hasEditableValues(shop.name));
        DFDataEditCapability fieldNoUpdate = mock(DFDataEditCapability.class);
        when(shop.name.getCapabilities()).thenReturn(List.of(fieldNoUpdate));
        assertFalse(hasEditableValues(shop.name));
        // A field whose required flag is AUTO has no editable values, and stays non-editable after
        // unlocking.
        when(shop.orderId.getRequired()).thenReturn(Required.AUTO);
        assertFalse(hasEditableValues(shop.orderId));
        when(lockable.isLocked()).thenReturn(false);
        assertFalse(isEditableValue(shop.orderId));
    }

    @Test
    void d4_fieldsOfVertex() {
        Shop shop = new Shop();
        Vertex orderRoot = shop.orderTree.getRootVertex(), custRoot = shop.customers.getRootVertex();
        // N:1 is followed, 1:N is not
        assertEquals(List.of(shop.orderId, shop.orderCust, shop.custId, shop.name), forVertex(orderRoot, true));
        // Without the flag only the vertex entity's own fields come back, which is also what
        // forVertexState gives for that vertex.
        assertEquals(List.of(shop.orderId, shop.orderCust), forVertex(orderRoot));
        assertEquals(List.of(shop.custId, shop.name), forVertex(custRoot, true));
        VertexState vs = mock(VertexState.class);
        when(vs.getVertex()).thenReturn(orderRoot);
        assertEquals(List.of(shop.orderId, shop.orderCust), forVertexState(vs));
        // The ID field is the entity's first field, as set up by the fixture.
        assertSame(shop.orderId, getIDField(vs));
        // belongTo accepts a field when its entity matches the vertex state's, vertex's or given
        // entity.
        assertTrue(DFFields.Predicates.belongTo(vs).apply(shop.orderCust));
        assertFalse(DFFields.Predicates.belongTo(custRoot).apply(shop.orderCust));
        assertTrue(DFFields.Predicates.belongTo(shop.customer).apply(shop.name));
    }

    @Test
    void d5_items() {
        DFFieldTextCapability text = mock(DFFieldTextCapability.class);
        DFField a = item(DFField.class, "a", text), b = item(DFField.class, "b"), c = item(DFField.class, "c", text);
        when(a.getName()).thenReturn("beta");
        when(b.getName()).thenReturn("Alpha");
        when(c.getName()).thenReturn("Gamma");
        List<DFField> all = List.of(a, b, c);
        assertSame(b, findItemById(all, "b"));
        assertNull(findItemById(all, "x"));
        // findItemsByIds keeps the list's order, not the order of the requested ids.
        assertEquals(List.of(a, c), com.google.common.collect.Lists.newArrayList(findItemsByIds(all, "c", "a")));
        assertEquals(List.of(a, c), findItemsWithCapability(all, DFFieldTextCapability.class));
        // Sorting by name ignores case, giving Alpha, beta, Gamma.
        assertEquals(List.of(b, a, c), alphabeticallySortedCopy(all));

        // prettyPrint writes to System.out, so output is captured and the stream restored in
        // finally even if printing throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            prettyPrint(container(all), true);
        } finally {
            System.setOut(out);
        }
        // Each item prints its name and id, then a details line showing its toString, which for
        // these mocks is the id. Line separators are normalised so the check holds on any
        // platform.
        assertEquals("beta (id: a)\n  details: a\nAlpha (id: b)\n  details: b\nGamma (id: c)\n  details: c\n",
                buf.toString().replace(System.lineSeparator(), "\n"));
    }

    @Test
    void d6_schemaOfItem() {
        Shop shop = new Shop();
        DFView view = item(DFView.class, "V");
        when(view.getDataTree()).thenReturn(shop.customers);
        DFScript onTree = item(DFScript.class, "S1"), onSchema = item(DFScript.class, "S2");
        when(onTree.getParent()).thenReturn(shop.customers);
        when(onSchema.getParent()).thenReturn(shop.schema);
        // find resolves each of these item kinds, view and scripts included, to the owning schema.
        for (DFItem i : List.of(shop.schema, shop.name, shop.order, shop.rel, shop.customers, view, onTree, onSchema)) {
            assertSame(shop.schema, DFSchemas.find(i), i.getId());
        }
        // A bare item with nothing stubbed is rejected.
        assertThrows(IllegalArgumentException.class, () -> DFSchemas.find(mock(DFItem.class)));

        DFSchema sample = schema("D64F1E7BCCFFBF60114519B055CD2708");
        for (String id : List.of("D05D1931AC30DAC9DEEDB772E71BB5F6", "AE39A4AA6A593B9DCA16F370E56F3D28", "7A355E3A7666614BBD58B0BC5F81AEC4")) {
            entity(sample, id);
        }
        // isSampleProject checks the schema id together with a fixed set of entity ids. Three of
        // them are not enough, and adding the fourth makes it true.
        assertFalse(DFSchemas.isSampleProject(sample));
        entity(sample, "C15079B06FDA5FD35173EBD5E3BC9DB5");
        assertTrue(DFSchemas.isSampleProject(sample));
        assertFalse(DFSchemas.isSampleProject(shop.schema));
    }

    @Test
    @SuppressWarnings("unchecked")
    void d7_invalidationCallback() {
        DFField f = item(DFField.class, "F");
        Callback<DFField> callback = mock(Callback.class);
        // The helper registers a property listener. A name change is ignored; on the first valid
        // change the callback runs once and the listener removes itself, so the second event does
        // nothing.
        onInvalidate(f, callback);
        ArgumentCaptor<PropertyChangeListener> l = ArgumentCaptor.forClass(PropertyChangeListener.class);
        verify(f).addPropertyChangeListener(l.capture());
        l.getValue().propertyChange(new PropertyChangeEvent(f, "name", "F", "G"));
        verifyNoInteractions(callback);
        l.getValue().propertyChange(new PropertyChangeEvent(f, "valid", true, false));
        l.getValue().propertyChange(new PropertyChangeEvent(f, "valid", true, false));
        verify(callback, times(1)).apply(f);
        verify(f).removePropertyChangeListener(l.getValue());

        DFField gone = item(DFField.class, "G");
        when(gone.isValid()).thenReturn(false);
        // An item already invalid when registered triggers the callback straight away.
        onInvalidate(gone, callback);
        verify(callback).apply(gone);
    }

    @Test
    void d8_listOperations() {
        List<Integer> a = List.of(3, 1, 2), b = List.of(2, 4), c = List.of(4, 5);
        // OR and XOR give sorted results. XOR keeps values found in an odd number of lists: 2 and
        // 4 appear twice and drop out, while 1, 3 and 5 remain.
        assertEquals(List.of(1, 2, 3, 4, 5), operation(OR, List.of(a, b, c)));
        assertEquals(List.of(2), operation(AND, List.of(a, b)));
        assertEquals(List.of(1, 3, 5), operation(XOR, List.of(a, b, c)));
        // The difference operations return sorted results, so a without b gives 1, 3. INVERT only
        // reverses the input order, turning 3, 1, 2 into 2, 1, 3.
        assertEquals(List.of(1, 3), operation(A_AND_NOT_B, List.of(a, b)));
        assertEquals(List.of(4), operation(B_AND_NOT_A, List.of(a, b)));
        assertEquals(List.of(2, 1, 3), operation(INVERT, List.of(a)));
        assertEquals(List.of(1, 2, 3), operation(SORT_ASC, List.of(a)));
        assertEquals(List.of(3, 2, 1), operation(SORT_DESC, List.of(a)));

        assertEquals("Union of A and B and C", newListName(OR, List.of("A", "B", "C")));
        assertEquals("Intersection of A and B", newListName(AND, List.of("A", "B")));
        assertEquals("Symmetric difference of A and B", newListName(XOR, List.of("A", "B")));
        assertEquals("A without B", newListName(A_AND_NOT_B, List.of("A", "B")));
        assertEquals("B without A", newListName(B_AND_NOT_A, List.of("A", "B")));
        assertEquals("A reversed", newListName(INVERT, List.of("A")));
        assertEquals("A sorted ascending", newListName(SORT_ASC, List.of("A")));
        assertEquals("A sorted descending", newListName(SORT_DESC, List.of("A")));

        // Operations are grouped by how many lists they take. A different count throws, both when
        // computing and when naming.
        assertEquals(List.of(INVERT, SORT_ASC, SORT_DESC), DFListOperationType.validOperations(1));
        assertEquals(List.of(OR, AND, XOR, A_AND_NOT_B, B_AND_NOT_A), DFListOperationType.validOperations(2));
        assertThrows(IllegalArgumentException.class, () -> operation(A_AND_NOT_B, List.of(a, b, c)));
        assertThrows(IllegalArgumentException.class, () -> newListName(INVERT, List.of("A", "B")));
    }

    @Test
    void d9_treeShape() {
        Shop shop = new Shop();
        Vertex root = shop.customers.getRootVertex();
        // A path built from a vertex ends at that vertex. A path built from edges runs from the
        // root to the last edge's destination.
        Path p = Path.create(shop.customers, shop.orders);
        assertSame(shop.orders, p.getVertex());
        Path edges = Path.create(shop.customers, root.getEdges());
        assertSame(root, edges.getFirstVertex());
        assertSame(shop.orders, edges.getLastVertex());
        // The orders vertex belongs to Customers, so a path in Orders is refused, as is an empty
        // edge list.
        assertThrows(IllegalArgumentException.class, () -> Path.create(shop.orderTree, shop.orders));
        assertThrows(IllegalArgumentException.class, () -> Path.create(shop.customers, List.of()));
        List<DFDataTree.Edge> gap = List.of(root.getEdges().get(0), root.getEdges().get(0));
        // The same edge twice breaks the chain, because the second edge does not start where the
        // first ends.
        assertThrows(IllegalStateException.class, () -> Path.create(shop.customers, gap));

        DFSchema s = schema("S");
        DFEntity c = entity(s, "C"), o = entity(s, "O"), x = entity(s, "X"), pe = entity(s, "P"), q = entity(s, "Q");
        DFField cId = field(c, "c"), oC = field(o, "oc"), oX = field(o, "ox"), xId = field(x, "x"), pC = field(pe, "pc"), qP = field(q, "qp");
        DFDataTree dt = dataTree(s, "T", c);
        Vertex top = dt.getRootVertex();
        Vertex vo = join(top, relationship(s, "co", cId, oC, Type.ONE_TO_MANY).getForward());
        Vertex vx = join(vo, relationship(s, "ox", oX, xId, Type.MANY_TO_ONE).getForward());
        Vertex vp = join(top, relationship(s, "cp", cId, pC, Type.ONE_TO_ONE).getForward());
        Vertex vq = join(vp, relationship(s, "pq", pC, qP, Type.MANY_TO_MANY).getForward());
        // Each line shows the entity id and the abbreviated type. A child with later siblings is
        // marked with |- and the last child with +-, and the root has empty parentheses.
        assertEquals("\n+- C ()\n    |- O (1:M)\n    |   +- X (M:1)\n    +- P (1:1)\n        +- Q (M:N)\n",
                Vertices.prettyPrintTree(top));
        List<Vertex> byLevel = new ArrayList<>(List.of(vx, vq, vp, top, vo));
        // The comparator orders by depth from the root only. List.sort is stable, so vp stays
        // before vo and vx before vq, as in the input.
        byLevel.sort(new Vertices.DataTreeLevelComparator(top));
        assertEquals(List.of(top, vp, vo, vx, vq), byLevel);
    }

    @Test
    void d10_typeMappings() {
        // getOppositeWay swaps the two one-to-many directions and leaves the symmetric types
        // unchanged.
        assertEquals(Type.ONE_TO_MANY, Type.MANY_TO_ONE.getOppositeWay());
        assertEquals(Type.MANY_TO_ONE, Type.ONE_TO_MANY.getOppositeWay());
        assertEquals(Type.ONE_TO_ONE, Type.ONE_TO_ONE.getOppositeWay());
        assertEquals(Type.MANY_TO_MANY, Type.MANY_TO_MANY.getOppositeWay());
        assertEquals(List.of("11", "1N", "N1", "NN"), List.of(Type.values()).stream().map(Type::getNameAbbreviation).toList());
        assertEquals(List.of("One to one", "One to many", "Many to one", "Many to many"),
                List.of(Type.values()).stream().map(Type::getDisplayName).toList());
        // Relationship types and required values map to server-side constants with the same names.
        for (Type t : Type.values()) {
            assertEquals(RelationshipType.valueOf(t.name()), t.getServerAPIConstant());
        }
        for (Required r : Required.values()) {
            assertEquals(AbstractFieldInfo.Required.valueOf(r.name()), r.getFieldInfoConstant());
        }
    }

    @Test
    void d11_storedViews() throws Exception {
        Shop shop = new Shop();
        DFView view = item(DFView.class, "V1");
        DFViewContent content = mock(DFViewContent.class);
        when(view.getItemContent()).thenReturn(content);
        when(view.getDataTree()).thenReturn(shop.customers);
        when(content.getConfiguration()).thenReturn("<grid><column>NAME</column></grid>");

        // Both loaders give the result the view's id, even though the stored configuration here is
        // grid XML.
        Form form = DFViews.loadForm(view);
        assertEquals("V1", form.getId());
        Grid grid = DFViews.loadGrid(view);
        assertEquals("V1", grid.getId());
        assertTrue(grid.save().contains("<column>NAME</column>"));

        DFLock lock = userLock(shop.schema);
        // update writes the new XML under an environment that holds the schema's user lock, leaves
        // the view's name alone, and releases the lock afterwards.
        DFViews.update(view, Grid.load("<grid><column>CUST_ID</column></grid>"));
        ArgumentCaptor<DFEnvironmentRW> env = ArgumentCaptor.forClass(DFEnvironmentRW.class);
        verify(content).setConfiguration(contains("<column>CUST_ID</column>"), env.capture());
        assertSame(lock, env.getValue().getLock());
        verify(view, never()).setName(any(), any());
        verify(lock).release();
    }
}
