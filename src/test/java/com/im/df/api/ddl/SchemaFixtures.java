package com.im.df.api.ddl;

import com.im.df.api.ddl.DFDataTree.Edge;
import com.im.df.api.ddl.DFDataTree.Vertex;
import com.im.df.api.ddl.DFRelationship.Direction;
import com.im.df.api.ddl.DFRelationship.Type;
import com.im.df.api.dml.*;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/** Schema items a back end would hand in, built with Mockito for the Schema* tests. */
public final class SchemaFixtures {

    private SchemaFixtures() {
    }

    /** A valid item with this id (also its name and mock name) and these capabilities. */
    public static <T extends DFItem> T item(Class<T> kind, String id, DFCapability... caps) {
        // The mock is named after the id so that failure messages show which item went wrong.
        T it = mock(kind, id);
        when(it.getId()).thenReturn(id);
        when(it.getName()).thenReturn(id);
        // Capabilities are fixed by List.of. Tests change them by restubbing getCapabilities.
        when(it.getCapabilities()).thenReturn(List.of(caps));
        when(it.isValid()).thenReturn(true);
        return it;
    }

    /** A container over a live list: items added to it later are found too. */
    @SuppressWarnings("unchecked")
    public static <E extends DFItem> DFContainer<E> container(List<E> items) {
        DFContainer<E> c = mock(DFContainer.class);
        // getItems returns the list itself, so fixtures add items by mutating it.
        when(c.getItems()).thenReturn(items);
        // thenAnswer recomputes on every call, so ids and lookups see items added later.
        // findItemById returns null when no id matches.
        when(c.getAllItemIds()).thenAnswer(a -> items.stream().map(DFItem::getId).toList());
        when(c.findItemById(any())).thenAnswer(a -> items.stream().filter(i -> i.getId().equals(a.getArgument(0))).findFirst().orElse(null));
        return c;
    }

    /** A schema whose data provider has a data provider for each of its entities. */
    public static DFSchema schema(String id, DFCapability... caps) {
        DFSchema s = item(DFSchema.class, id, caps);
        doReturn(mock(DFSchemaDataProvider.class)).when(s).getDataProvider();
        doReturn(container(new ArrayList<>())).when(s).getEntities();
        doReturn(container(new ArrayList<>())).when(s).getRelationships();
        doReturn(container(new ArrayList<>())).when(s).getDataTrees();
        return s;
    }

    public static DFEntity entity(DFSchema schema, String id, DFCapability... caps) {
        DFEntity e = item(DFEntity.class, id, caps);
        // The schema must come from schema(), so that its data provider is a mock that can be
        // stubbed per entity.
        DFSchemaDataProvider sdp = schema.getDataProvider();
        doReturn(mock(DFEntityDataProvider.class)).when(sdp).getEntityDataProvider(e);
        when(e.getSchema()).thenReturn(schema);
        doReturn(container(new ArrayList<>())).when(e).getFields();
        doReturn(container(new ArrayList<>())).when(e).getLists();
        schema.getEntities().getItems().add(e);
        return e;
    }

    /** A field added to the entity; the entity's first field is its id field. */
    public static DFField field(DFEntity entity, String id, DFCapability... caps) {
        DFField f = item(DFField.class, id, caps);
        when(f.getEntity()).thenReturn(entity);
        // Fields start optional. Tests restub getRequired for other cases.
        when(f.getRequired()).thenReturn(DFField.Required.FALSE);
        // Only the entity's first field becomes its id field, so the order of field() calls
        // decides the id field.
        if (entity.getFields().getItems().isEmpty()) {
            when(entity.getIdField()).thenReturn(f);
        }
        entity.getFields().getItems().add(f);
        return f;
    }

    /** A relationship from src to dest of the given forward type, added to the schema. */
    public static DFRelationship relationship(DFSchema schema, String id, DFField src, DFField dest, Type type) {
        DFRelationship r = item(DFRelationship.class, id);
        Direction fwd = direction(r, src, dest, type, true);
        // The reverse direction swaps the fields and takes the opposite type, e.g. a forward
        // MANY_TO_ONE gives a reverse ONE_TO_MANY.
        Direction rev = direction(r, dest, src, type.getOppositeWay(), false);
        when(r.getForward()).thenReturn(fwd);
        when(r.getReverse()).thenReturn(rev);
        when(r.getRelationshipType()).thenReturn(type);
        schema.getRelationships().getItems().add(r);
        return r;
    }

    private static Direction direction(DFRelationship owner, DFField src, DFField dest, Type type, boolean forward) {
        // Mock names end in ">" for forward and "<" for reverse, so the two directions can be told
        // apart in messages.
        Direction d = mock(Direction.class, owner.getId() + (forward ? ">" : "<"));
        when(d.getSrcField()).thenReturn(src);
        when(d.getDestField()).thenReturn(dest);
        when(d.getType()).thenReturn(type);
        when(d.isForward()).thenReturn(forward);
        when(d.getOwner()).thenReturn(owner);
        return d;
    }

    /** A data tree rooted at the entity, added to the schema. */
    public static DFDataTree dataTree(DFSchema schema, String id, DFEntity root) {
        DFDataTree dt = item(DFDataTree.class, id);
        // The root vertex has no incoming edge.
        Vertex v = vertex(dt, root, null);
        when(dt.getRootVertex()).thenReturn(v);
        when(dt.getSchema()).thenReturn(schema);
        doReturn(container(new ArrayList<>())).when(dt).getViews();
        schema.getDataTrees().getItems().add(dt);
        return dt;
    }

    private static Vertex vertex(DFDataTree dt, DFEntity e, Edge in) {
        Vertex v = mock(Vertex.class, dt.getId() + ":" + e.getId());
        when(v.getEntity()).thenReturn(e);
        when(v.getDataTree()).thenReturn(dt);
        when(v.getIncomingEdge()).thenReturn(in);
        // Each vertex needs a mutable edge list so that join can append to it.
        when(v.getEdges()).thenReturn(new ArrayList<>());
        return v;
    }

    /** Adds an edge along the direction to the vertex and returns the new child vertex. */
    public static Vertex join(Vertex from, Direction dir) {
        Edge e = mock(Edge.class, "edge " + dir);
        // The child vertex lives in the parent's tree and is on the destination field's entity.
        Vertex to = vertex(from.getDataTree(), dir.getDestField().getEntity(), e);
        when(e.getOrigin()).thenReturn(from);
        when(e.getDestination()).thenReturn(to);
        when(e.getRelationshipDir()).thenReturn(dir);
        from.getEdges().add(e);
        return to;
    }

    public static <O extends DFNewTypeOptions> O options(Class<O> kind) {
        O o = mock(kind);
        when(o.isValid()).thenReturn(true);
        return o;
    }

    /** A new type (for new items) of this type name that creates the given items. */
    @SuppressWarnings("unchecked")
    public static <E extends DFItem> DFNewType<E> newType(String type, DFNewTypeOptions options, Collection<E> created, Class<?>... caps) {
        // create returns the given collection whatever options it is passed.
        DFNewType<E> nt = mock(DFNewType.class, type);
        when(nt.getType()).thenReturn(type);
        when(nt.getOptions()).thenReturn(options);
        when(nt.getCapabilityTypes()).thenReturn((List) List.of(caps));
        when(nt.create(any())).thenReturn(created);
        return nt;
    }

    /** Customer and Order, an N:1 relationship Order.CUSTOMER_ID -> CUST_ID, trees Customers and Orders. */
    public static final class Shop {
        /**
         * Fields are declared in order so that CUST_ID and ORDER_ID come first and become the id
         * fields.
         */
        public final DFSchema schema = schema("SHOP");
        public final DFEntity customer = entity(schema, "Customer");
        public final DFEntity order = entity(schema, "Order");
        public final DFField custId = field(customer, "CUST_ID");
        public final DFField name = field(customer, "NAME");
        public final DFField orderId = field(order, "ORDER_ID");
        public final DFField orderCust = field(order, "CUSTOMER_ID");
        public final DFRelationship rel = relationship(schema, "placedBy", orderCust, custId, Type.MANY_TO_ONE);
        public final DFDataTree customers = dataTree(schema, "Customers", customer);
        /**
         * The reverse direction walks Customer to Order (1:N). The Orders tree below uses the
         * forward direction (N:1).
         */
        public final Vertex orders = join(customers.getRootVertex(), rel.getReverse());
        public final DFDataTree orderTree = dataTree(schema, "Orders", order);
        public final Vertex orderCustomer = join(orderTree.getRootVertex(), rel.getForward());
    }
}
