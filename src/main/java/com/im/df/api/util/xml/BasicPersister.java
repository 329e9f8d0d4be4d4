/*
 * Maps a JavaBean to and from a DOM element through its introspected property descriptors. A
 * configured instance acts as a prototype: createWriter and createReader clone it, give the clone
 * its bean or node, context and environment, and call init. On the writing path, write picks or
 * creates the target node, then defaultWriteBean sends each property through writeProperty. That
 * method stores primitives and strings as attributes, arrays and collections as child elements,
 * and other values through persisters from the PersisterRegistry. The reading path mirrors this:
 * read, readElement, readBeanProperties, then readBeanProperty, which calls each setter. The
 * storage field is a cursor moved by pushElement/popElement and enterElement/leaveElement, so
 * those calls must pair up.
 */
package com.im.df.api.util.xml;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFRelationship;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.openide.util.Lookup;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Persists beans into XML according to their bean properties.
 * <p>
 * Instances serve as prototypes: readers and writers are created by cloning
 * this object, so subclasses that keep additional state should provide a
 * suitable clone() method.
 * <p>
 * The reading methods are mainly the readBeanProperty() family. In general,
 * the readers should read back the properties of a bean that were written
 * in the writeProperty() family.
 *
 * @param <T> type of persisted class
 */
public class BasicPersister<T>
implements IJCPersister,
           BasicPersisterInit,
           IJCPersister.Reader,
           IJCPersister.Writer,
           Cloneable
{
    /**
     * Default log for all persisters
     */
    private static final Logger BASIC_LOG = Logger.getLogger(BasicPersister.class.getName());
    /**
     * Log of this persister, created in init().
     */
    private Logger log;
    /**
     * Element name given to each collection item or map entry when the caller passes no item name.
     */
    private static final String DEFAULT_ITEM_NAME = "item";
    /**
     * Key of a property's default value, looked up on the PropertyDescriptor and, when reading,
     * also as "name%defaultValue" in propertyAttributes. Attributes equal to the default are
     * removed when writing.
     */
    private static final String VALUE_DEFAULT = "defaultValue";
    /**
     * Property attribute naming the class of a collection's items. When it is absent, items are
     * written and read polymorphically, with each item's element name choosing its persister.
     */
    private static final String COLLECTION_ITEMS = "itemType";
    /**
     * Property attributes naming the key and value classes of a map property, resolved through
     * getClass; absent means polymorphic.
     */
    private static final String MAP_KEYS = "keyType";
    private static final String MAP_VALUES = "valueType";
    /**
     * Names of the two child elements inside each map entry element, shared by writeMap and
     * readMap.
     */
    private static final String MAP_KEY_NAME = "key";
    private static final String MAP_VALUE_NAME = "value";
    /**
     * Custom property attribute: if its value is not null, the property
     * will be ignored when writing.
     */
    private static final String PROPERTY_IGNORE = "ignore";
    /**
     * The lookup context within which this persister operates.
     */
    private Lookup context = Lookup.EMPTY;
    /**
     * Returned by getQName whatever bean is passed, and used by createState to name the bean's
     * element.
     */
    private QName qName;
    /**
     * Current parent node.
     */
    private Element storage;
    /**
     * Set only when setNode receives a non-element node; setStorage resets it to null.
     */
    private Attr attribute;
    /**
     * Node that write or read is working on, as last chosen by setNode; write returns it.
     */
    private Node node;
    /**
     * setBeanClass fills both fields together; setClassBeanInfo replaces only the descriptors.
     */
    private Class beanClass;
    /**
     * Source of the descriptors iterated by defaultWriteBean and readBeanProperties; both need it
     * to be set.
     */
    private BeanInfo classBeanInfo;
    /**
     * The object being written from, or the prototype being filled when reading.
     */
    private T bean;
    private DFEnvironmentRO env;

    /**
     * Extra per-property settings keyed "propertyName%attributeName"; getAttribute consults them
     * after the descriptor's own values.
     */
    private Map<String,String> propertyAttributes = new HashMap<String, String>();

    /**
     * Stack of Lookups saved by enterElement and restored by leaveElement, so each entered element
     * can carry its own context.
     */
    private LinkedList<Lookup> contexts = new LinkedList<Lookup>();
    /**
     * List of errors, cleared in clearErrors()
     */
    private List<IOException> bufferedErrors = new LinkedList<IOException>();

    /**
     * Object.clone copies fields shallowly, so a reader or writer refers to the same registry,
     * bean info and property attributes as its prototype.
     */
    private PersisterRegistry persisterRegistry;

    @Override
    public PersisterRegistry getPersisterRegistry() {
        // When no registry was set, the shared default registry is used.
        return persisterRegistry != null ? persisterRegistry : PersisterRegistry.getDefault();
    }

    @Override
    public void setPersisterRegistry(PersisterRegistry persisterRegistry) {
        this.persisterRegistry = persisterRegistry;
    }

    @Override
    public void setClassBeanInfo(BeanInfo classBeanInfo) {
        this.classBeanInfo = classBeanInfo;
    }

    @Override
    public void setPropertyAttributes(Map<String, String> propertyAttributes) {
        this.propertyAttributes = propertyAttributes;
    }

    @Override
    public void setQName(QName qName) {
        this.qName = qName;
    }

    @Override
    public void setBeanClass(Class clazz) throws IntrospectionException {
        this.beanClass=clazz;
        // Introspector.getBeanInfo also reports inherited properties, including the "class"
        // property from Object, which writeProperty skips.
        classBeanInfo = Introspector.getBeanInfo(beanClass);
    }

    protected Logger createLog() {
        // Subclasses log under their own runtime class name; plain BasicPersister instances share
        // BASIC_LOG.
        return (getClass() != BasicPersister.class) ?
                Logger.getLogger(getClass().getName())
                : BASIC_LOG;
    }

    /**
     * Adds an error
     * @param err an error
     */
    protected void addError(IOException err) {
        // Used by readCollection when throwOnMissing is false, so skipped items can be inspected
        // through getBufferedErrors.
        bufferedErrors.add(err);
    }

    /**
     * Clears all errors reported so far
     */
    protected void clearErrors() {
        bufferedErrors.clear();
    }

    public List<IOException> getBufferedErrors() {
        // Returns the list itself, not a copy, so clearErrors also empties what callers hold.
        return bufferedErrors;
    }

    public DFEnvironmentRO getEnv() {
        return env;
    }

    public void setEnv(DFEnvironmentRO env) {
        this.env = env;
    }

    protected static ClassLoader getCurrentClassLoader() {
        // Class loader that getClass passes to Class.forName when resolving stored class names.
        return Lookup.getDefault().lookup(ClassLoader.class);
    }

    /**
     * Initialize the persister. Subclasses that override it should call
     * this initialization step.
     * @return this object, to indicate completion
     */
    @Override
    public IJCPersister init() {
        // The log stays null until this runs; loadObject, readObjectStatic and readBeanProperties
        // log through it, so readers and writers must be initialized before reading.
        log = createLog();
        return this;
    }

    protected Element pushElement(String localName) {
        // The element comes from storage's own document, is appended as its last child and becomes
        // the new cursor; the caller must close it with popElement.
        Element e = createElement(localName);
        storage.appendChild(e);

        storage = e;
        return e;
    }

    protected Element enterElement(String localName, Lookup context) {
        // When no child has that name, storage and context are left untouched and null is
        // returned, so the caller must not call leaveElement.
        Element e = XMLUtils.findFirstChild(storage, localName);
        if (e != null) {
            enterElement(e, context);
        }
        return e;
    }

    protected void enterElement(Element e, Lookup context) {
        // The current context is saved before switching; a null context keeps the current one for
        // the entered element.
        storage = e;
        contexts.add(getContext());
        this.context = context == null ? this.context : context;
    }

    protected void leaveElement() {
        // Must follow a matching enterElement. It restores both the parent cursor and the saved
        // context; on an empty stack removeLast throws NoSuchElementException.
        storage = (Element) storage.getParentNode();

        this.context = contexts.removeLast();
    }

    /**
     * Checks whether an attribute is associated with certain property, either using
     * PropertyDescriptor or by the property name+"%"+attribute.
     * @param pd PropertyDescriptor to check
     * @param localName property name used for the lookup in property attributes
     * @param name attribute to get
     * @return the attribute value or null
     */
    protected final String getAttribute(PropertyDescriptor pd, String localName, String name) {
        // The descriptor's value wins only if it is a String; otherwise the "localName%name" map
        // entry is used. Example: for property "items" and name "itemType", the key
        // "items%itemType" is looked up.
        String value = null;
        if (pd != null) {
            final Object propValue = pd.getValue(name);
            if (propValue instanceof String) {
                value = (String)propValue;
            }
        }
        if (value == null) {
            Object c = propertyAttributes.get(localName + "%" + name);
            if (c != null) {
                value = c.toString();
            }
        }
        return value;

    }
    /**
     * Finishes the element previously started with pushElement()
     */
    protected void popElement() {
        // Unlike leaveElement, this does not touch the context stack, so pushElement/popElement
        // pairs must not be mixed with enterElement/leaveElement pairs.
        storage = (Element)storage.getParentNode();
    }

    protected void setBean(T bean) {
        this.bean = bean;
    }

    protected final T getBean() {
        return bean;
    }

    protected Class getBeanClass() {
        return beanClass;
    }

    protected void setStorage(Element storage) {
        // A new storage element means any attribute chosen earlier no longer applies.
        this.storage = storage;
        this.attribute = null;
    }

    protected void setNode(Node n) {
         this.node = n;
         // Any node that is not an element is cast to Attr, so text or other node kinds cause a
         // ClassCastException. When an attribute is chosen, storage keeps the element set before.
         if (n.getNodeType() == Node.ELEMENT_NODE) {
             storage = (Element)n;
         } else {
             attribute = (Attr)n;
         }
     }

    protected Attr getAttribute() {
         return attribute;
     }

    /**
     * Retrieve current storage element.
     *
     * @return the current storage element
     */
    protected final Element getStorage() {
        return storage;
    }

    protected void setContext(Lookup context) {
        if (context == null) {
            context = Lookup.EMPTY;
        }
        this.context = context;
    }

    protected final Lookup getContext() {
        return context;
    }

    /**
     * Creates the writer by cloning this persister.
     * @param bean Checked bean instance
     * @return Writer
     */
    @Override
    public IJCPersister.Writer createWriter(Lookup context, Object bean, DFEnvironmentRO env) {
        try {

            // The class implements Cloneable, so Object.clone succeeds; any checked exception on
            // this path is rethrown wrapped in a RuntimeException.
            BasicPersister clone = (BasicPersister)clone();
            clone.setBean(bean);
            if (context == null) {
                context = Lookup.EMPTY;
            }
            clone.setContext(context);
            // init comes after the bean and context are set and creates the clone's log.
            clone.init();
            clone.setEnv(env);
            return clone;
        } catch (Exception ex) {
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            } else {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Creates the reader after cloning... does not call "create"
     * @param expectedType
     * @param parent
     * @return
     */
    @Override
    public IJCPersister.Reader createReader(Lookup context, Class expectedType, Node parent, DFEnvironmentRO env) {
        try {

            BasicPersister clone = (BasicPersister)clone();
            // A prototype already bound to a class keeps it; a generic one adopts the expected
            // type. That introspects the class, and an IntrospectionException surfaces wrapped in
            // a RuntimeException.
            if (expectedType != null && clone.getBeanClass() == null) {
                clone.setBeanClass(expectedType);
            }
            // An element parent becomes the storage cursor; read later moves to a named child or
            // attribute from here. The bean is not set here, because read sets it from its
            // prototype argument.
            clone.setNode(parent);
            clone.setContext(context);
            clone.init();
            clone.setEnv(env);
            return clone;
        } catch (Exception ex) {
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            } else {
                throw new RuntimeException(ex);
            }
        }
    }

    @Override
    public boolean isPrimitive(Class clazz) {
        // write and read use this to choose between an attribute and a child element; here every
        // type gets an element unless a subclass returns true.
        return false;
    }

    @Override
    public Class getType(Node n) {
        // Answers with the configured bean class whatever node is passed.
        return beanClass;
    }

    protected Node getNode() {
        return node;
    }

    /**
     * Creates one instance in <code>n</code> storage
     * @param name
     * @param n node to write to
     * @throws java.io.IOException
     * @return the node written to
     */
    @Override
    public final Node write(String name, Node n) throws IOException {
        // Example: with name "size" on an element and a primitive persister, an empty attribute
        // size="" is created and becomes the node, and writeAttribute fills it in. Otherwise a
        // child element "size" is appended. A null name writes into n itself.
        if (name != null) { // then create a subelement for it
            if (n.getNodeType() == Node.ELEMENT_NODE && isPrimitive(getBeanClass())) {
                ((Element)n).setAttribute(name, "");
                n = ((Element)n).getAttributeNode(name);
            } else {
                Node child = n.getOwnerDocument().createElement(name);
                n.appendChild(child);
                n = child;
            }
        }

        setNode(n);
        try {
            if (n instanceof Element) {
                writeElement();
            } else {
                writeAttribute();
            }
        } catch (RuntimeException ex) {
            // RuntimeExceptions leave as IOException; IOExceptions pass through unchanged.
            throwWrappedIOException(ex);
        }
        return node;
    }

    protected void writeAttribute() throws IOException {
        // Attribute storage only works in subclasses that override this and return true from
        // isPrimitive.
        throw new IOException("The class " + beanClass + " cannot be persisted into an attribute");
    }

    protected void writeElement() throws IOException {
        defaultWriteBean();
    }

    public void defaultWriteBean() throws IOException {
        // The descriptors must come from setBeanClass or setClassBeanInfo before writing.
        if (classBeanInfo == null) {
            throw new IllegalStateException("No beanInfo provided");
        }
        // Properties are written in the order the BeanInfo reports them.
        PropertyDescriptor [] props = classBeanInfo.getPropertyDescriptors();
        for (PropertyDescriptor p : props) {
            writeProperty(p);
        }
    }

    protected Object getPropertyValue(PropertyDescriptor property) throws IOException {
        // Without a bean every property reads as null.
        if (bean == null) {
            return null;
        }
        try {
            // setAccessible(true) lets the getter be invoked even when its declaring class is not
            // public.
            property.getReadMethod().setAccessible(true);
            return property.getReadMethod().invoke(bean);
        } catch (IllegalArgumentException ex) {
            throw new IOException(ex);
        } catch (IllegalAccessException ex) {
            throw new IOException(ex);
        } catch (InvocationTargetException ex) {
            // The getter's own exception becomes the cause, rather than the reflection wrapper.
            throw new IOException(ex.getTargetException());
        }
    }
    /**
     * Extracts a property from the current bean and writes it.
     * @param property to write
     * @throws java.io.IOException
     */
    public void writeProperty(PropertyDescriptor property) throws IOException {
        if ("class".equals(property.getName())) {
            return; // we always ignore the class part of the bean, no matter what bean it is.
        }

        // Any non-null value of the "ignore" attribute skips the property, even the text "false".
        if (getAttribute(property, property.getName(), PROPERTY_IGNORE) != null) {
            return;
        }

        // Write-only properties have no value to store.
        if (property.getReadMethod() == null) {
            return;
        }

        // Dispatch uses the declared type, not the runtime value. Example: a property declared as
        // Object that holds a List takes the last branch and goes to writeObject.
        Class clazz = property.getPropertyType();
        Object val = getPropertyValue(property);
        if (clazz.isPrimitive()) {
            // The declared type is primitive, so the value arrives boxed (Integer, Boolean and so
            // on), never as a String.
            writePrimitive(property, property.getName(), val);
        } else if (clazz.isArray()) {
            // The array's elements go out like a collection, under an element named after the
            // property.
            writeArray(property, property.getName(), null, (Object[])val);
        } else if (Collection.class.isAssignableFrom(clazz)) {
            // A null item name becomes the default "item" inside writeCollection.
            writeCollection(property, null, (Collection)val);
        } else if (clazz == String.class) {
            // A null string has a null default, so any existing attribute is removed instead of
            // written.
            writeAttr(property.getName(), (String)val, null);
        } else if (clazz == Class.class) {
            if (val != null) {
                // Stored as the canonical name; readBeanProperty resolves it back with getClass.
                writeAttr(property.getName(), ((Class)val).getCanonicalName());
            }
        } else {
            // A non-null static type writes the value with its own persister under the property
            // name; a null one wraps it for polymorphic reading.
            writeObject(getStaticType(property), property.getName(), val);
        }
    }

    protected Class getClass(String name) {
        // Returns null both for a missing name and for a class the loader cannot find. Found
        // classes are initialized.
        if (name == null) {
            return null;
        }
        try {
            return Class.forName(name, true, getCurrentClassLoader());
        } catch (ClassNotFoundException ex) {
            return null;
        }
    }

    /**
     * Retrieve the class under which the type must be stored. Can return NULL,
     * in that case, the real class of the value is used for writing the object.
     * @param pd
     * @return
     */
    private Class getStaticType(PropertyDescriptor pd) {
        // An explicit "type" attribute wins, otherwise a final declared type is used. Example: a
        // String[] property is final, so it yields String after taking the component type. A List
        // property is an interface and not final, so it yields null, which means polymorphic.
        String typeName = getAttribute(pd, pd.getName(), "type");
        Class implType = getClass(typeName);
        if (implType == null) {
            Class t = pd.getPropertyType();
            if ((t.getModifiers() & Modifier.FINAL) > 0) {
                implType = t;
            }
        }
        if (implType != null && implType.isArray()) {
            implType = implType.getComponentType();
        }
        return implType;
    }

    protected void writeCollection(Class staticType, String name, String itemName, Enumeration val) throws IOException {
        // With a name, items go inside a new wrapper element; with a null name they go directly
        // into the current storage.
        if (name != null) {
            pushElement(name);
        }
        try {
            if (itemName == null) {
                itemName = DEFAULT_ITEM_NAME;
            }
            if (staticType == null) {
                // Without a static type, each item is saved polymorphically straight into the
                // collection element, named by its own persister. With one, each item goes under
                // an element named itemName.
                itemName = null; // immediately store subobjects as single elements into this collection
            }
            while (val.hasMoreElements()) {
                Object o = val.nextElement();
                writeObject(staticType, itemName, o);
            }
        } finally {
            if (name != null) {
                // The finally block returns the cursor to the parent even if an item fails to
                // write.
                popElement();
            }
        }

    }


    protected void writeMap(Class keyType, Class valueType, String name, String itemName, Map val) throws IOException {
        // Layout: an optional wrapper, then one itemName element per entry holding "key" and
        // "value" children. A null key or value writes no child, but its entry element is still
        // created.
        if (name != null) {
            pushElement(name);
        }
        try {
            if (itemName == null) {
                itemName = DEFAULT_ITEM_NAME;
            }
            // Entries are written in the map's own iteration order.
            Set<Map.Entry> entries = val.entrySet();
            for (Map.Entry e : entries) {
                pushElement(itemName);
                writeObject(keyType, MAP_KEY_NAME, e.getKey());
                writeObject(valueType, MAP_VALUE_NAME, e.getValue());

                popElement();
            }
        } finally {
            if (name != null) {
                popElement();
            }
        }
    }

    protected void writeCollection(Class staticType, String name, String itemName, Collection val) throws IOException {
        writeCollection(staticType, name, itemName, Collections.enumeration(val));
    }

    protected boolean canInstantiate(Class valueClazz) {
        try {
            // getCanonicalName is null for anonymous and local classes, so those are rejected
            // along with non-public classes.
            if (valueClazz == null ||
                valueClazz.getCanonicalName() == null ||
                (valueClazz.getModifiers() & Modifier.PUBLIC) == 0) {
                return false;
            }
            // getConstructor finds only public constructors and throws NoSuchMethodException when
            // there is no public no-arg one, which the catch turns into false.
            if (valueClazz.getConstructor() == null ||
                (valueClazz.getConstructor().getModifiers() & Modifier.PUBLIC) == 0) {
                return false;
            }
        } catch (NoSuchMethodException ex) {
            return false;
        }
        return true;
    }

    protected void writeCollection(PropertyDescriptor pd, String itemName, Collection val) throws IOException {
        // A null property is skipped, as the other write methods skip null values.
        if (val == null) {
            return;
        }
        // With no "itemType" attribute the static type is null, and items are written
        // polymorphically.
        Class staticType = getClass(getAttribute(pd, pd.getName(), COLLECTION_ITEMS));

        // A collection without a setter is still written if its class can be instantiated. Reading
        // fills the instance returned by the getter, or creates a new one.
        if (pd.getWriteMethod() == null && !canInstantiate(val.getClass())) {
            // nothing to do.. if the original collection is not writable, and the
            // collection cannot be instantiated... nothing can be deserialized later.
            return;
        }

        writeCollection(staticType, pd.getName(), itemName, Collections.enumeration(val));

    }
    protected void writeMap(PropertyDescriptor pd, String itemName, Map val) throws IOException {
        // The null check on the map happens only after canInstantiate, which requires a public
        // class with a public no-arg constructor.
        if (pd.getWriteMethod() == null && !canInstantiate(val.getClass())) {
            // nothing to do.. if the original map is not writable, and the
            // map cannot be instantiated... nothing can be deserialized later.
            return;
        }
        Class keyType = getClass(getAttribute(pd, pd.getName(), MAP_KEYS));
        Class valueType = getClass(getAttribute(pd, pd.getName(), MAP_VALUES));
        writeMap(keyType, valueType, pd.getName(), itemName, val);
    }

    protected void writeArray(PropertyDescriptor pd, String name, String itemName, Object[] val) throws IOException {
        // A null array becomes null, and the null check in writeCollection skips it.
        writeCollection(pd, itemName, val == null ? null : Arrays.asList(val));
    }

    /**
     * Writes a single object either by static binding or as (Polymorphic) object.
     * @param implType
     * @param name
     * @param val
     * @throws java.io.IOException
     */
    protected final void writeObject(Class implType, String name, Object val) throws IOException {
        // Null values write nothing, so on reading the property keeps whatever value it already
        // had.
        if (val == null) return;
        if (implType != null) {
            writeObjectStatic(name, val);
        } else {
            writeObjectPolymorphic(name, val);
        }
    }

    protected final void writeObjectPolymorphic(String name, Object val) throws IOException {
        // The value is saved into a new wrapper element, or into storage itself when the name is
        // null. The wrapper is attached only after the save succeeds.
        Element container = storage;
        if (name != null) {
            container = createElement(name);
        }
        getPersisterRegistry().save(getContext(), val, container);
        if (storage != container) {
            storage.appendChild(container);
        }
    }

    protected final void writeObjectStatic(String name, Object val) throws IOException {
        if (val == null) {
            return;
        }
        // The persister is chosen from the value's runtime class. It writes under the name
        // directly, with no wrapper, matching readObjectStatic.
        IJCPersister persister = getPersisterRegistry().getPersisterByObject(val);
        persister.createWriter(getContext(), val, getEnv()).write(name, getStorage());
    }

    /**
     * Creates a non-root object from its XML representation. This is usually needed
     * for reading collection items or Map entries.
     * @param clazz Class of the object, may be null. If the 'clazz' parameter is NULL,
     * the class is determined from the prototype.
     * @param loadFrom Element to load from
     * @param prototype possible prototype to be set with the read data
     * @return
     */
    protected Object loadObject(Class clazz, Node loadFrom, Object prototype) throws IOException {
        // When clazz is null, the prototype must be non-null to supply the class.
        if (clazz == null) {
            clazz = prototype.getClass();
        }
        if (loadFrom == null) {
            loadFrom = getStorage();
        }
        IJCPersister persister = getPersisterRegistry().getPersisterByClass(clazz);
        try {
            // The reader reads loadFrom itself, because the name is null.
            return persister.createReader(getContext(), clazz, loadFrom, getEnv()).read(null, prototype);
        } catch (IncompleteDataException ex) {
            String msg = ex.getMessage() + ": Incomplete data ignored. ID: " + ex.getMissingDataID() + ", Container ID: " + ex.getContainerID();
            log.warning(msg);
            log.log(Level.FINE, msg + " The trace follows:", ex);
            // Incomplete data is logged, with its trace at FINE level, and yields null instead of
            // failing the caller.
            return null;
        }
    }

    /**
     * Stores an object into xml document.
     * @param storeTo XML node where to store
     * @param val object to store
     */
    protected void storeObject(Element storeTo, Object val) throws IOException {
        if (val == null) return;
        // Unlike writeObjectStatic, no child is named: the value is written straight into storeTo.
        IJCPersister persister = getPersisterRegistry().getPersisterByObject(val);
        persister.createWriter(getContext(), val, getEnv()).write(null, storeTo);
    }

    private void writePrimitive(PropertyDescriptor pd, String name, Object val) {
        // Only the descriptor's default is consulted here, not the "name%defaultValue" property
        // attribute.
        Object defaultValue = pd.getValue(VALUE_DEFAULT);
        if (val instanceof String) {
            writeAttr(name, (String)val, (String)defaultValue);
        } else if (val instanceof Integer) {
            if (defaultValue == null) {
                writeAttr(name, ((Integer)val).intValue());
            } else {
                writeAttr(name, ((Integer)val).intValue(), Optional.of((Integer)defaultValue));
            }
        } else {
            writeAttr(name, val.toString(), null);
        }
    }

    public Element createElement(String name) {
        return storage.getOwnerDocument().createElement(name);
    }

    public Attr createAttribute(String name) {
        return storage.getOwnerDocument().createAttribute(name);
    }

    /**
     * Writes int, or removes the attribute of the same value as {@code defaultValue}
     * @param localName
     * @param value
     * @param defaultValue
     */
    public void writeAttr(String localName, int value, Optional<Integer> defaultValue) {
        // The Integer default is unboxed and compared with the int value.
        if (defaultValue.isPresent() && defaultValue.get() == value) {
            storage.removeAttribute(localName);
        } else {
            storage.setAttribute(localName, Integer.toString(value));
        }
    }

    public void writeAttr(String localName, int value) {
        writeAttr(localName, value, Optional.<Integer>absent());
    }

    public void writeAttr(String localName, boolean value, boolean defValue) {
        // Example: writeAttr("visible", true, true) removes the attribute, so a reader that passes
        // the same default to readAttr still gets true.
        if (value == defValue) {
            storage.removeAttribute(localName);
        } else {
            storage.setAttribute(localName, Boolean.toString(value));
        }
    }

    public void write(String localName, int value) {
        // Stored as text of a child element, which readPrimitiveProperty accepts when no attribute
        // of that name exists.
        Element e = createElement(localName);
        e.setTextContent(Integer.toString(value));
        storage.appendChild(e);

    }

    /**
     * Writes the value as attribute of the element 'storage', or removes the attribute
     * if the value is the same as the default value.
     * @param localName
     * @param value
     * @param defValue
     */
    public void writeAttr(String localName, String value, String defValue) {
        // Example: writeAttr("mode", "a", "a") removes the attribute; two nulls also remove it.
        if (value == null ? defValue == null : value.equals(defValue)) {
            storage.removeAttribute(localName);
        } else {
            storage.setAttribute(localName, value);
        }
    }

    public void writeAttr(String localName, String value) {
        writeAttr(localName, value, null);
    }

    public int readAttr(String localName, int defValue) {
        Node node = getStorage().getAttributeNode(localName);
        // A missing attribute yields the default. Text that is not a number, including an empty
        // string, makes parseInt throw NumberFormatException.
        if (node == null) {
            return defValue;
        }
        String text = getStorage().getAttribute(localName);
        if (text == null) {
            return defValue;
        }
        return Integer.parseInt(text);
    }

    public String readAttr(String localName, String defValue) {
        Node node = getStorage().getAttributeNode(localName);
        if (node == null) {
            return defValue;
        }
        String text = getStorage().getAttribute(localName);
        if (text == null) {
            return defValue;
        }
        return text;
    }

    public boolean readAttr(String localName, boolean defValue) {
        Node node = getStorage().getAttributeNode(localName);
        if (node == null) {
            return defValue;
        }
        String text = getStorage().getAttribute(localName);
        if (text == null) {
            return defValue;
        }
        // Any text other than "true", ignoring case, reads as false.
        return Boolean.parseBoolean(text);
    }


    public void write(String localName, String value) {
        // Null strings create no element, so reading finds no child and falls back to defaults.
        if (value == null) return;
        Element e = createElement(localName);
        e.setTextContent(value);
        storage.appendChild(e);
    }

    public T createInstance(Lookup context, QName qName) throws IOException {
        try {
            // The context and qName arguments are not used; the bean class needs an accessible
            // no-arg constructor.
            return (T)beanClass.newInstance();
        } catch (IllegalAccessException ex) {
            throw new IOException(ex);
        } catch (InstantiationException ex) {
            throw new IOException(ex);
        }
    }

    protected void writeSuperclass(Element where) throws IOException {
        // The same bean is written with the superclass's persister into the same element, so
        // inherited properties land beside this class's own. With no persister for the superclass,
        // nothing is written.
        IJCPersister superFactory = getPersisterRegistry().getFactoryByClass(bean, beanClass.getSuperclass());
        if (superFactory != null) {
            superFactory.createWriter(getContext(), bean, getEnv()).write(null, where);
        }
    }

    @Override
    public QName getQName(Object bean) {
        return qName;
    }

    protected QName getConfiguredQName() {
        return qName;
    }

    public Element createState(Object bean, Node parent) {
        QName objectName = getQName(bean);
        // The element is created with the namespace and local part of the configured QName and
        // appended to parent.
        Element e = parent.getOwnerDocument().createElementNS(objectName.getNamespaceURI(), objectName.getLocalPart());
        parent.appendChild(e);
        return e;
    }

    @Override
    public Object create(Object o) throws IOException {
        // Returns null unless the bean class is public with a public no-arg constructor.
        if (canInstantiate(getBeanClass())) {
            return createInstance(o);
        } else {
            return null;
        }
    }

    protected Object createInstance(Object o) throws IOException {
        // A prototype that is already an instance of the bean class is reused, so reading fills an
        // existing object instead of replacing it.
        if (o != null && beanClass.isInstance(o)) {
            return o;
        }
        try {
            if (beanClass.isPrimitive() || beanClass.getConstructor() == null) {
                return null;
            }
        } catch (NoSuchMethodException ex) {
            return null;
        }
        try {
            return beanClass.newInstance();
        } catch (Throwable t) {
            // throwWrappedIOException always throws; the return is there only because the method
            // must end in a return or a throw.
            throwWrappedIOException(t);
            return null;
        }
    }

    @Override
    public final Object read(String name, Object prototype) throws IOException {
        // The prototype becomes the bean that the property readers fill in.
        setBean((T)prototype);
        if (name != null) {
            boolean found = false;
            // For a primitive persister on an element, an attribute with that name is tried first;
            // otherwise, or when it is absent, the first child element of that name is used. If
            // neither exists, null is returned rather than an error.
            if (getNode().getNodeType() == Node.ELEMENT_NODE && isPrimitive(getBeanClass())) {
                Attr attr = getStorage().getAttributeNode(name);
                if (attr != null) {
                    setNode(attr);
                    found = true;
                }
            }
            if (!found) {
                Element child = XMLUtils.findFirstChild(getStorage(), name);
                if (child == null) {
                    return null;
                }
                setNode(child);
            }
        }
        try {
            T obj;
            if (getNode() instanceof Element) {
                obj = (T)readElement(prototype);
            } else {
                obj = (T)readAttribute(prototype);
            }
            // A FinishableBean may hand back a different object from readResolve, and that object
            // is returned.
            if (obj instanceof FinishableBean) {
                obj = (T)((FinishableBean)obj).readResolve(getContext());
            }
            return obj;
        } catch (RuntimeException ex) {
            throwWrappedIOException(ex);
            return null;
        }
    }

    protected Object readElement(Object prototype) throws IOException {
        // The prototype is filled in place and returned as is.
        defaultReadBean();
        return prototype;
    }

    protected Object readAttribute(Object prototype) throws IOException {
        throw new IOException("Class " + beanClass + " does not support attribute persistence");
    }

    protected Object readObjectStatic(Class type, String name, Object prototype) throws IOException {
        // A registered persister is required here; its absence is an IOException.
        IJCPersister persister = getPersisterRegistry().getPersisterByClass(type);
        if (persister == null) {
            throw new IOException("No persister for: " + type);
        }
        IJCPersister.Reader reader = persister.createReader(getContext(), type, getStorage(), getEnv());
        // create may reuse the prototype when it already matches the type. The read then looks for
        // a child or attribute named name under the current storage.
        Object obj = reader.create(prototype);
        try {
            return reader.read(name, obj);
        } catch (IncompleteDataException ex) {
            String msg = ex.getMessage() + ": Incomplete data ignored. ID: " + ex.getMissingDataID() + ", Container ID: " + ex.getContainerID();
            log.warning(msg);
            log.log(Level.FINE, msg + " The trace follows:", ex);
            return null;
        }
    }
    protected void defaultReadBean() throws IOException {
        readBeanProperties();
    }

    protected void readBeanProperties() throws IOException {
        // An IOException in one property is logged at INFO and the rest are still read. The
        // "class" property reaches the Class branch, where it usually finds no attribute.
        for (PropertyDescriptor pd : classBeanInfo.getPropertyDescriptors()) {
            try {
                readBeanProperty(pd);
            } catch (IOException ex) {
                log.log(Level.INFO, "Exception when reading properties", ex);
            }
        }
    }

    protected void readBeanProperty(PropertyDescriptor pd) throws IOException {
        // The static type picks the branch below; the descriptor's own type is the fallback.
        Class beanType = getStaticType(pd);
        Class propClazz = beanType;
        if (propClazz == null) {
            propClazz = pd.getPropertyType();
        }
        Object value = null;

        // For primitives and strings the lookup order is the stored attribute or element, then a
        // property attribute under the property's "name%defaultValue" key, then the descriptor's
        // default value.
        if (propClazz.isPrimitive() || propClazz == String.class) {
            // Example: if count="" is stored for an int property, parsePrimitive gives null, so
            // the "count%defaultValue" property attribute is tried, and then the descriptor's
            // default.
            value = readPrimitiveProperty(pd);
            if (value == null) {
                value = parsePrimitive(pd.getPropertyType(), getAttribute(pd, pd.getName(), VALUE_DEFAULT));
            }
            if (value == null && pd != null) {
                value = pd.getValue(VALUE_DEFAULT);
            }
        } else if (List.class.isAssignableFrom(propClazz)) {
            // List and Collection types both go through readCollectionProperty.
            value = readCollectionProperty(pd);
        } else if (Collection.class.isAssignableFrom(propClazz)) {
            value = readCollectionProperty(pd);
        } else if (Map.class.isAssignableFrom(propClazz)) {
            value = readMapProperty(pd);
        } else if (Class.class.isAssignableFrom(propClazz)) {
            // load the saved class
            Attr attr = getStorage().getAttributeNode(pd.getName());
            if (attr != null) {
                value = getClass(attr.getValue());
                if (value == null) {
                    log.log(Level.SEVERE, "Cannot find saved Class: {0}", attr.getValue());
                }
            }
        } else if (DFRelationship.Direction.class.isAssignableFrom(propClazz)) {
            value = readCollectionProperty(pd);
        } else if (beanType != null) {
            Object proto = getPropertyValue(pd);
            value = readObjectStatic(propClazz, pd.getName(), proto);
        } else {
            Object proto = getPropertyValue(pd);
            value = readObjectPolymorphic(pd.getName(), proto);
        }

        // A null value leaves the property untouched. A missing setter makes checkNotNull throw,
        // and the error reaches readBeanProperties wrapped as an IOException after a collection
        // has already been filled in place.
        if (value != null) {
            try {
                Method writer = pd.getWriteMethod();
                Preconditions.checkNotNull(writer, "Cannot find writer for: " + pd.getName()).invoke(getBean(), value);
            } catch (Throwable t) {
                throwWrappedIOException(t);
            }
        }
    }

    protected Object readObjectPolymorphic(String childName, Object prototype) throws IOException {
        Object o = null;
        Element storageE = getStorage();
        // With a name, the wrapper element written by writeObjectPolymorphic is entered; a missing
        // wrapper returns null without a leaveElement. With a null name, the current storage is
        // the wrapper.
        if (childName == null || (storageE = enterElement(childName, null)) != null) {
            try {
                Element childE = XMLUtils.findFirstChild(storageE, null);
                // The first child element's name selects the persister; an empty wrapper throws
                // IllegalStateException.
                Preconditions.checkState(childE != null, "Element '" + storageE.getLocalName() + "' does not have any children");
                IJCPersister persister = getPersisterRegistry().getPersisterByName(childE);
                if (persister != null) {
                    IJCPersister.Reader reader = persister.createReader(getContext(), null, childE, getEnv());
                    o = reader.create(prototype);
                    try {
                        o = reader.read(null, o);
                    } catch (IncompleteDataException ex) {
                        String msg = ex.getMessage() + ": Incomplete data ignored. ID: " + ex.getMissingDataID() + ", Container ID: " + ex.getContainerID();
                        log.warning(msg);
                        log.log(Level.FINE, msg + " The trace follows:", ex);
                        o = null;
                    }
                } else {
                    // Returning from inside the try still runs the finally block, so the entered
                    // wrapper is left.
                    return null;
                }
            } finally {
                if (childName != null) {
                    leaveElement();
                }
            }
        }
        return o;
    }

    protected void throwWrappedIOException(String reason, Throwable cause) throws IOException {
        // Always throws; the reason becomes the message and the cause is kept.
        throw new IOException(reason, cause);
    }

    protected void throwWrappedIOException(Throwable cause) throws IOException {
        // An IOException is rethrown as is; anything else is wrapped.
        if (cause instanceof IOException) {
            throw (IOException) cause;
        } else {
            throw new IOException(cause);
        }
    }

    protected Collection readCollection(Class implClazz,
        Class itemType,
        String name,
        String itemName,
        Collection prototype) throws IOException {

        // This variant always lets IncompleteDataException reach the caller.
        return readCollection(implClazz, itemType, name, prototype, true);
    }
    protected <ITEM> List<ITEM> readCollection(
        Class<ITEM> itemType,
        String propertyName,
        boolean throwOnMissing) throws IOException {

        // With no implementation class ArrayList is used, so the cast to List holds.
        return (List) readCollection(null, itemType, propertyName, null, throwOnMissing);
    }

    protected Collection readCollection(Class implClazz,
        Class itemType,
        String name,
        Collection prototype,
        boolean throwOnMissing) throws IOException {
        if (name != null) {
            // When the named element is missing, the prototype comes back unchanged, possibly
            // null, and nothing was entered.
            if (enterElement(name, getContext()) == null) {
                return prototype;
            }
        }
        // Example: a property declared as List, an interface, is read into a new ArrayList when no
        // instance exists.
        if (implClazz == null || implClazz.isInterface()) {
            implClazz = ArrayList.class;
        }

        try {
            if (prototype == null) {
                try {
                prototype = (Collection) implClazz.newInstance();
            } catch (InstantiationException ex) {
                throwWrappedIOException("Cannot create collection: " + implClazz, ex);
            } catch (IllegalAccessException ex) {
                throwWrappedIOException("Cannot create collection: " + implClazz, ex);
            }
            }
            
            Node n = getStorage().getFirstChild();
            while (n != null) {
                try {
                    if (n.getNodeType() != Node.ELEMENT_NODE) {
                        // continue still runs the finally block, which advances n; without it the
                        // loop would spin on a text node.
                        continue;
                    }
                    Element e = (Element) n;
                    IJCPersister persister;
                    // No item type means the polymorphic layout, where each element's name picks
                    // its persister; otherwise every element is read with the item type's
                    // persister.
                    if (itemType == null) {
                        persister = getPersisterRegistry().getPersisterByName(e);
                    } else {
                        persister = getPersisterRegistry().getPersisterByClass(itemType);
                    }
                    if (persister != null) {
                        IJCPersister.Reader reader = persister.createReader(getContext(), null, e, getEnv());
                        Object item = reader.create(prototype);
                        // With throwOnMissing set, IncompleteDataException escapes to the caller.
                        // Otherwise it is logged, buffered in getBufferedErrors() and the item is
                        // left out.
                        if (throwOnMissing) {
                            item = reader.read(null, item);
                        } else {
                            try {
                                item = reader.read(null, item);
                            } catch (IncompleteDataException ex) {
                                String msg = ex.getMessage() + ": Incomplete data ignored. ID: " + ex.getMissingDataID() + ", Container ID: " + ex.getContainerID();
                                log.warning(msg);
                                log.log(Level.FINE, msg + " The trace follows:", ex);
                                addError(ex);
                                item = null;
                            }
                        }

                        // Items that read as null are not added.
                        if (item != null) {
                            prototype.add(item);
                        }
                    } else {
                        BASIC_LOG.log(Level.WARNING, "Cannot obtain persister for collection item: {0}", e);
                        // Elements no persister claims are logged and skipped.
                        continue;
                    }
                } finally {
                    n = n.getNextSibling();
                }
            }
        } finally {
            if (name != null) {
                // Leaves only when a named element was entered; a missing element already returned
                // before the try.
                leaveElement();
            }
        }

        return prototype;
    }

    protected Object readCollectionProperty(PropertyDescriptor pd) throws IOException {
        // The declared type is used when no "type" attribute or final type applies; it may be an
        // interface that readCollection replaces.
        Class implClazz = getStaticType(pd);
        if (implClazz == null) {
            implClazz = pd.getPropertyType();
        }
        Class itemType = getClass(getAttribute(pd, pd.getName(), COLLECTION_ITEMS));
        Collection existing = null;
        try {
            // The getter's collection is passed as prototype, so read items are appended to its
            // current contents. It is null only when the getter returns null.
            existing = (Collection)pd.getReadMethod().invoke(getBean());
        } catch (Throwable t) {
            throwWrappedIOException(t);
        }
        return readCollection(implClazz, itemType, pd.getName(), null, existing);
    }

    protected Object readMapProperty(PropertyDescriptor pd) throws IOException {
        Class implClazz = getStaticType(pd);
        if (implClazz == null) {
            implClazz = pd.getPropertyType();
        }
        Class keyType = getClass(getAttribute(pd, pd.getName(), MAP_KEYS));
        Class valType = getClass(getAttribute(pd, pd.getName(), MAP_VALUES));
        Map existing = null;
        try {
            // As with collections, the getter's map is filled in place when it exists.
            existing = (Map)pd.getReadMethod().invoke(getBean());
        } catch (Throwable t) {
            throwWrappedIOException(t);
        }
        return readMap(implClazz, keyType, valType, pd.getName(), null, existing);
    }


    protected Object readMap(Class implClazz,
            Class keyType, Class valType, String name,
            String itemName,
            Map prototype) throws IOException
    {
        // The item name is only defaulted; entries are found by visiting every child element,
        // whatever its name.
        if (itemName == null) {
            itemName = DEFAULT_ITEM_NAME;
        }
        // A missing named element skips everything and returns the prototype unchanged.
        if (name == null || enterElement(name, getContext()) != null) {
            if (implClazz == null || implClazz.isInterface()) {
                implClazz = HashMap.class;
            }

            try {
                if (prototype == null) {
                    try {
                        prototype = (Map)implClazz.newInstance();
                    } catch (InstantiationException ex) {
                        throwWrappedIOException("Cannot create collection: " + implClazz, ex);
                    } catch (IllegalAccessException ex) {
                        throwWrappedIOException("Cannot create collection: " + implClazz, ex);
                    }
                }

                Node n = getStorage().getFirstChild();
                while (n != null) {
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        Element e = (Element) n;
                        // The sibling is taken before the entry is read, so each branch of the
                        // loop moves n forward exactly once.
                        n = n.getNextSibling();

                        // A null context keeps the current one while the entry element is the
                        // cursor.
                        enterElement(e, null);
                        try {

                            Object key;
                            if (keyType != null) {
                                key = readObjectStatic(keyType, MAP_KEY_NAME, null);
                            } else {
                                key = readObjectPolymorphic(MAP_KEY_NAME, null);
                            }

                            Object value;
                            if (valType != null) {
                                value = readObjectStatic(valType, MAP_VALUE_NAME, null);
                            } else {
                                value = readObjectPolymorphic(MAP_VALUE_NAME, null);
                            }

                            // Keys and values are put even when null, for example when an entry
                            // lacks a key child.
                            prototype.put(key, value);
                        } finally {
                            leaveElement();
                        }
                    } else {

                    n = n.getNextSibling();
                }
            }
            } finally {
                if (name != null) {
                    leaveElement();
                }
            }
        }
        return prototype;
    }

    protected Object readPrimitiveProperty(PropertyDescriptor pd) throws IOException {
        // The attribute is preferred; only when it is missing is the text of a child element of
        // that name used. An empty attribute stays "" and does not fall through to the child.
        Attr attrNode = getStorage().getAttributeNode(pd.getName());
        String attrValue = attrNode == null ? null : getStorage().getAttribute(pd.getName());
        if (attrValue == null) {
            Element child = XMLUtils.findFirstChild(getStorage(), pd.getName());
            if (child != null) {
                attrValue = child.getTextContent();
            }
        }
        return parsePrimitive(pd.getPropertyType(), attrValue);
    }

    /**
     * Converts the text of a stored attribute or default to the property's type; null for empty
     * text of a type other than String.
     */
    private static Object parsePrimitive(Class clazz, String attrValue) throws IOException {
        // Strings are returned as they are, null or empty included. Of the primitive types, only
        // int, boolean, float, double and long are parsed. Text that is not a number throws
        // NumberFormatException, which is not one of the IOExceptions readBeanProperties skips.
        if (clazz == String.class) {
            return attrValue;
        } else if (attrValue != null && !"".equals(attrValue)) {
            if (clazz == int.class) {
                return new Integer(attrValue);
            } else if (clazz == boolean.class) {
                return Boolean.valueOf(attrValue);
            } else if (clazz == float.class) {
                return new Float(attrValue);
            } else if (clazz == double.class) {
                return new Double(attrValue);
            } else if (clazz == long.class) {
                return new Long(attrValue);
            } else {
                throw new IOException("Unsupported class: " + clazz);
            }
        } else {
            return null;
        }
    }
}
