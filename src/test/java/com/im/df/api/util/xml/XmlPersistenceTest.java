/*
 * Round-trips beans through XMLUtils.saveBean and XMLUtils.loadBean, using a registry built in
 * each test that maps bean classes and element names in one namespace to persister prototypes.
 * Each prototype is set up from attribute pairs such as an item type or a default value. The tests
 * cover plain and nested beans, lists, defaults for missing properties, the inputs that give
 * IOException, persister lookup through the class hierarchy, and BasicPersister subclasses that
 * override writeElement or readElement.
 */
package com.im.df.api.util.xml;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.mock;

import com.im.df.api.dml.DFPythonScriptContent;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;
import org.openide.util.Lookup;

/** Beans saved to XML and loaded back through the caller's registry. */
class XmlPersistenceTest {

    /**
     * Registry.getPersisterByName resolves only elements in this namespace URI.
     */
    static final String NS = "urn:test";

    /** The caller's registry: bean classes and element names mapped to persister prototypes. */
    static class Registry extends PersisterRegistry {
        final Map<Class<?>, IJCPersister> byClass = new HashMap<>();
        final Map<String, IJCPersister> byName = new HashMap<>();

        /**
         * attrs is read in key and value pairs, so "count%defaultValue", "7" becomes one map
         * entry. The setters run before init(), so the persister it returns is built from this
         * class, name and attributes, and both maps store that one persister. Returns this so that
         * calls can be chained.
         */
        Registry add(Class<?> type, String element, BasicPersisterInit init, String... attrs) throws IntrospectionException {
            init.setBeanClass(type);
            init.setQName(new QName(NS, element));
            Map<String, String> m = new HashMap<>();
            for (int i = 0; i < attrs.length; i += 2) {
                m.put(attrs[i], attrs[i + 1]);
            }
            init.setPropertyAttributes(m);
            IJCPersister p = init.init();
            byClass.put(type, p);
            byName.put(element, p);
            return this;
        }

        @Override
        public IJCPersister getPersisterByClass(Class clazz) {
            // This is an exact class match; the search through superclasses and interfaces is done
            // by getPersisterByObject, as the hierarchy test shows.
            return byClass.get(clazz);
        }

        @Override
        public IJCPersister getPersisterByName(String name, String namespaceURI) {
            // An element in any other namespace gets null, which loading reports as IOException.
            return NS.equals(namespaceURI) ? byName.get(name) : null;
        }
    }

    /** A bean holding a nested bean (stored polymorphically) and a list of beans (item type given by name). */
    public static class Holder {
        private DFPythonScriptContent main;
        /**
         * Starts as an empty list; one test sets it to null to check that a null list is not
         * written.
         */
        private List<DFPythonScriptContent> more = new ArrayList<>();

        public DFPythonScriptContent getMain() {
            return main;
        }

        public void setMain(DFPythonScriptContent main) {
            this.main = main;
        }

        public List<DFPythonScriptContent> getMore() {
            return more;
        }

        public void setMore(List<DFPythonScriptContent> more) {
            this.more = more;
        }
    }

    /**
     * Adds a tag property and is registered under its own element with TaggedPersister.
     */
    public static class Tagged extends DFPythonScriptContent {
        private String tag;

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }
    }

    /**
     * Has primitive int and boolean properties, used to check that string defaults are converted.
     */
    public static class Counter {
        private int count;
        private boolean on;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public boolean isOn() {
            return on;
        }

        public void setOn(boolean on) {
            this.on = on;
        }
    }

    /** A custom persister writing its superclass's part, then its own. */
    public static class TaggedPersister extends BasicPersister<Tagged> {
        @Override
        protected void writeElement() throws IOException {
            // The superclass part carries script and viewId; the round-trip test expects all three
            // values back.
            writeSuperclass(getStorage());
            writeAttr("tag", getBean().getTag());
        }
    }

    /** Reads its list leniently, as a back end's persister may. */
    public static class LenientHolderPersister extends BasicPersister<Holder> {
        @Override
        protected Object readElement(Object prototype) throws IOException {
            // Only the "more" list is read, with DFPythonScriptContent as the item class; with
            // false here, the incomplete-item test expects an item that fails to read to be left
            // out instead of failing the load.
            getBean().setMore(readCollection(DFPythonScriptContent.class, "more", false));
            return prototype;
        }
    }

    /** Reports a script without a view as incomplete. */
    public static class ViewPersister extends BasicPersister<DFPythonScriptContent> {
        @Override
        protected Object readElement(Object prototype) throws IOException {
            // The attributes are read first, so viewId is set before it is checked.
            super.readElement(prototype);
            if (getBean().getViewId() == null) {
                // In the tests, the script built with a null view reaches this line.
                throw new IncompleteDataException("No view", null, "holder");
            }
            return prototype;
        }
    }

    /**
     * A registry that serves only the python element; attrs configure that persister.
     */
    static Registry registry(String... attrs) throws IntrospectionException {
        return new Registry().add(DFPythonScriptContent.class, "python", new BasicPersister<>(), attrs);
    }

    static Object load(String xml, Object prototype, PersisterRegistry r) throws IOException {
        // Persisters come only from r; Lookup.EMPTY adds nothing.
        return XMLUtils.loadBean(xml, prototype, Lookup.EMPTY, r);
    }

    @Test
    void f1_saveAndLoadBean() throws Exception {
        Registry r = registry();
        DFPythonScriptContent bean = new DFPythonScriptContent("print(1)", "v1");
        String xml = XMLUtils.saveBean(bean, Lookup.EMPTY, r);
        assertTrue(xml.startsWith("<python"), xml);
        // A null prototype lets the loader create the bean; the comparison uses
        // DFPythonScriptContent.equals.
        assertEquals(bean, load(xml, null, r));
        // a prototype handed in is filled and returned
        DFPythonScriptContent proto = new DFPythonScriptContent();
        assertSame(proto, load(xml, proto, r));
        assertEquals(bean, proto);
    }

    // Nested beans are written and read through the registry handed in, none is registered by default
    @Test
    void f1_nestedBeansUseTheHandedInRegistry() throws Exception {
        // Names the class of the items in the "more" list.
        String[] itemType = {"more%itemType", DFPythonScriptContent.class.getName()};
        Holder h = new Holder();
        h.setMain(new DFPythonScriptContent("print(1)", "v1"));
        h.getMore().add(new DFPythonScriptContent("a", "v2"));
        h.getMore().add(new DFPythonScriptContent("b", null));
        String xml = XMLUtils.saveBean(h, Lookup.EMPTY,
                registry().add(Holder.class, "holder", new BasicPersister<>(), itemType));
        // The registry used for loading is a new instance, so nothing registered while saving is
        // carried over.
        Holder back = (Holder) load(xml, null, registry().add(Holder.class, "holder", new BasicPersister<>(), itemType));
        assertEquals(h.getMain(), back.getMain());
        assertEquals(h.getMore(), back.getMore());
    }

    // A null list is not written; an item of a leniently read list that is incomplete is left out
    @Test
    void f1_nullListAndIncompleteItem() throws Exception {
        String[] itemType = {"more%itemType", DFPythonScriptContent.class.getName()};
        Holder h = new Holder();
        h.setMore(null);
        Registry r = registry().add(Holder.class, "holder", new BasicPersister<>(), itemType);
        // Nothing was written for the list, so the loaded Holder keeps its initial empty list.
        assertEquals(List.of(), ((Holder) load(XMLUtils.saveBean(h, Lookup.EMPTY, r), null, r)).getMore());

        h.setMore(List.of(new DFPythonScriptContent("a", "v2"), new DFPythonScriptContent("b", null)));
        String xml = XMLUtils.saveBean(h, Lookup.EMPTY, r);
        // ViewPersister rejects scripts without a view, and LenientHolderPersister reads the list
        // leniently.
        Registry lenient = new Registry().add(DFPythonScriptContent.class, "python", new ViewPersister())
                .add(Holder.class, "holder", new LenientHolderPersister());
        // Of the two items, only the one with view "v2" survives.
        assertEquals(List.of(h.getMore().get(0)), ((Holder) load(xml, null, lenient)).getMore());
    }

    // A property missing from the XML takes the default given in the property attributes, converted to its type
    @Test
    void f1_missingPropertyTakesItsDefault() throws Exception {
        // viewId is absent from the XML, so it takes "v0".
        Object back = load("<python xmlns='urn:test' script='print(1)'/>", null, registry("viewId%defaultValue", "v0"));
        assertEquals(new DFPythonScriptContent("print(1)", "v0"), back);
        Registry r = new Registry().add(Counter.class, "counter", new BasicPersister<>(),
                "count%defaultValue", "7", "on%defaultValue", "true");
        // The strings "7" and "true" become the int 7 and the boolean true.
        Counter counter = (Counter) load("<counter xmlns='urn:test'/>", null, r);
        assertEquals(List.of(7, true), List.of(counter.getCount(), counter.isOn()));
    }

    // What no persister serves, and text that is no XML, give IOException
    @Test
    void f1_unknownBeanOrElementGivesIOException() throws Exception {
        Registry r = registry();
        // Holder has no persister in r.
        assertThrows(IOException.class, () -> XMLUtils.saveBean(new Holder(), Lookup.EMPTY, r));
        assertThrows(IOException.class, () -> load("<holder xmlns='urn:test'/>", null, r));
        // The python element in a namespace other than urn:test is not found.
        assertThrows(IOException.class, () -> load("<python xmlns='urn:other'/>", null, r));
        // Text that is not well-formed XML.
        assertThrows(IOException.class, () -> load("<python", null, r));
    }

    // A bean's persister is searched through its class, superclasses, their interfaces, and Object last
    @Test
    void f1_persisterFoundThroughTheClassHierarchy() throws Exception {
        Registry r = registry();
        // Tagged has no entry of its own, so the persister for its superclass is found.
        assertSame(r.byClass.get(DFPythonScriptContent.class), r.getPersisterByObject(new Tagged()));
        IJCPersister serializable = mock(IJCPersister.class), any = mock(IJCPersister.class);
        r.byClass.put(Serializable.class, serializable);
        r.byClass.put(Object.class, any);
        // ArrayList is found through Serializable, ahead of the Object entry.
        assertSame(serializable, r.getPersisterByObject(new ArrayList<>()));
        // Nothing Holder extends or implements is registered, so the Object entry is used last.
        assertSame(any, r.getPersisterByObject(new Holder()));
    }

    // A BasicPersister subclass writes its superclass's part with writeSuperclass
    @Test
    void f2_customPersisterWritesSuperclassPart() throws Exception {
        Registry r = registry().add(Tagged.class, "tagged", new TaggedPersister());
        Tagged t = new Tagged();
        t.setScript("print(1)");
        t.setViewId("v1");
        t.setTag("t1");
        String xml = XMLUtils.saveBean(t, Lookup.EMPTY, r);
        // Tagged's own persister is chosen over its superclass's, so the element is named tagged.
        assertTrue(xml.startsWith("<tagged"), xml);
        Tagged back = (Tagged) load(xml, null, r);
        assertEquals(List.of("print(1)", "v1", "t1"), List.of(back.getScript(), back.getViewId(), back.getTag()));
    }
}
