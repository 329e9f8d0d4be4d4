/*
 * Builds a fresh set of Mockito fakes for each instance. They consist of named, valid items that
 * carry capability mocks, and a two-vertex data tree. In that tree, the ITEMS root has a single
 * edge along toLines to a LINES child. Field initialisers run in order, so structure exists before
 * items takes it, and both entities exist before the fields that point at them. The constructor
 * then adds the stubs that need several of these objects at once. Tests may restub the mocks, as
 * one does with the structure capability's operators.
 */
package com.im.df.api.dml;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import chemaxon.sss.search.JChemSearchOptions;

import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;

import java.util.List;

/**
 * The caller's back end for the query tests: entity ITEMS (NAME text, QTY integer, PRICE decimal,
 * MOL structure) joined to LINES (QTY integer) in data tree T.
 */
public final class QueryFakes {

    /**
     * The structure capability returns this exact instance for any argument, so tests can compare
     * options against it.
     */
    public final JChemSearchOptions searchOptions = new JChemSearchOptions(2);
    public final StructureEntityCapability structure = mock(StructureEntityCapability.class);
    /**
     * Only ITEMS carries the structure capability, and LINES carries none.
     */
    public final DFEntity items = item(DFEntity.class, "ITEMS", structure);
    public final DFEntity lines = item(DFEntity.class, "LINES");
    public final DFField name = field("NAME", items, mock(DFFieldTextCapability.class));
    public final DFField qty = field("QTY", items, mock(DFFieldIntegerCapability.class));
    public final DFField price = field("PRICE", items, mock(DFFieldFloatCapability.class));
    public final DFField mol = field("MOL", items, mock(DFFieldStructureCapability.class));
    /**
     * lineQty is also named QTY, so only getEntity() tells it apart from qty.
     */
    public final DFField lineQty = field("QTY", lines, mock(DFFieldIntegerCapability.class));
    /**
     * Only getDestField() is stubbed on toLines, and it points into LINES.
     */
    public final DFRelationship.Direction toLines = mock(DFRelationship.Direction.class);
    public final DFDataTree tree = item(DFDataTree.class, "T");

    public QueryFakes() {
        // By default every structural operator is supported.
        when(structure.supportedOperators()).thenReturn(Operators.getAllStructural());
        when(structure.defaultJChemSearchOptions(any())).thenReturn(searchOptions);
        when(toLines.getDestField()).thenReturn(lineQty);
        // The root's incoming edge is null. The child is created after the edge so its incoming
        // edge can point back, and only then is the edge's destination set.
        DFDataTree.Vertex root = vertex(items, null);
        DFDataTree.Edge edge = mock(DFDataTree.Edge.class);
        when(edge.getOrigin()).thenReturn(root);
        when(edge.getRelationshipDir()).thenReturn(toLines);
        DFDataTree.Vertex child = vertex(lines, edge);
        when(edge.getDestination()).thenReturn(child);
        when(root.getEdges()).thenReturn(List.of(edge));
        when(tree.getRootVertex()).thenReturn(root);
    }

    /** An item with a name, valid, holding the capabilities. */
    public static <T extends DFItem> T item(Class<T> type, String name, DFCapability... caps) {
        // List.of() turns the varargs array into an immutable list, and no capabilities give an
        // empty list.
        T item = mock(type);
        when(item.getName()).thenReturn(name);
        when(item.isValid()).thenReturn(true);
        when(item.getCapabilities()).thenReturn(List.of(caps));
        return item;
    }

    public static DFField field(String name, DFEntity entity, DFCapability... caps) {
        // The field is built as an item first, so it is named and valid, and is then tied to its
        // entity.
        DFField f = item(DFField.class, name, caps);
        when(f.getEntity()).thenReturn(entity);
        return f;
    }

    public static XAttributeCapability xattr(String name, String value) {
        // Only getXAttribute() for this exact name is stubbed. Any other name returns null.
        XAttributeCapability x = mock(XAttributeCapability.class);
        when(x.getXAttribute(name)).thenReturn(value);
        return x;
    }

    private static DFDataTree.Vertex vertex(DFEntity entity, DFDataTree.Edge incoming) {
        DFDataTree.Vertex v = mock(DFDataTree.Vertex.class);
        when(v.getEntity()).thenReturn(entity);
        when(v.getIncomingEdge()).thenReturn(incoming);
        return v;
    }
}
