/*
 * Finds persisters for beans and XML elements and uses them to load and save whole beans. Beans
 * are matched by class, searching superclasses and then interfaces, with Object's persister as the
 * last fallback; elements are matched by tag name and namespace URI. load binds the chosen
 * persister to this registry, makes a reader, creates a fresh object when no prototype is given,
 * and reads into it. save builds an element named by the persister's QName, lets the writer fill
 * it, then appends it to the parent. Overloads without an environment create a default one and
 * finish its feedback in a finally block.
 */
package com.im.df.api.util.xml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.EnvUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Registry provides access to all persisters for all beans
 */
public abstract class PersisterRegistry {

    /**
     * Set by the first lookup that finds something; while the lookup returns null, each call
     * queries again.
     */
    private static PersisterRegistry formPersisterRegistry;
    /**
     * The query is created once; allInstances is re-read on every getDefault call, so registries
     * added or removed later are seen.
     */
    private static Lookup.Result<PersisterRegistry> result;

    /**
     * Used only as a lookup key; the object registered under it must also extend PersisterRegistry
     * or the cast in getFormPersisterRegistry fails.
     */
    public interface FormPersisterRegistry {}

    /**
     *
     * @param bean can be null
     * @return
     */
    public final IJCPersister getFactoryByClass(Object bean, Class startFrom) throws IOException{
        // When no start class is given, the bean's own class is used; with both null the method
        // returns null rather than throwing.
        if(startFrom == null){
            if(bean == null)
                return null;
            startFrom = bean.getClass();
        }
        // Object.class is passed as the class to skip, so Object's persister is only used as the
        // fallback below. Example: for an ArrayList the search tries ArrayList, AbstractList,
        // AbstractCollection, then AbstractCollection's interfaces, then AbstractList's, then
        // ArrayList's.
        IJCPersister f = getPersister(bean, Object.class, startFrom, new HashSet());
        if(f == null)
            f = getPersisterByClass(Object.class);
        if(f == null)
            throw new IOException("No persister for: " + bean);
        return f;
    }

    abstract public IJCPersister getPersisterByClass(Class clazz) throws IOException;
    abstract public IJCPersister getPersisterByName(String name, String namespaceURI) throws IOException;

    // Access -----------------------------------------------------------------------

    /**
     * @return The default persister registry
     */
    public static PersisterRegistry getDefault() {
        if (result == null) {
            result = Lookup.getDefault().lookupResult(PersisterRegistry.class);
        }
        Collection<? extends PersisterRegistry> c = result.allInstances();
        // Throws rather than returning null, so callers of getDefault never see null.
        if (c.isEmpty()) {
            throw new UnsupportedOperationException("No persister registry is available");
        }
        // When several registries are registered, the first in lookup order wins.
        return c.iterator().next();
    }

    public static PersisterRegistry getFormPersisterRegistry() {
        if (formPersisterRegistry == null) {
            formPersisterRegistry = (PersisterRegistry)Lookup.getDefault().lookup(FormPersisterRegistry.class);
        }
        return formPersisterRegistry;
    }

    /**
     * A null bean yields null here, not an exception.
     */
    public final IJCPersister getPersisterByObject(Object bean) throws IOException {
        return getFactoryByClass(bean, null);
    }

    public final IJCPersister getPersisterByName(Element state) throws IOException {
        String tagName = state.getTagName();
        String nsName = state.getNamespaceURI();
        return getPersisterByName(tagName, nsName);
    }

    public final Object load(Lookup context, Object prototype,
                Element data) throws IOException {

        //create a regular DFEnvironmentRO
        String msg = NbBundle.getMessage(PersisterRegistry.class,
                "MSG_Reading");
        DFEnvironmentRO env = EnvUtils.createDefaultEnvironmentRO(msg, false);
        try{
            return this.load(context, prototype, data, env);
        }finally{
            env.getFeedback().finish();
        }
    }

    public final Object load(Lookup context, Object prototype,
            Element data, DFEnvironmentRO env) throws IOException {
        // The persister is chosen from the root element's name, not from the prototype's class.
        IJCPersister p = getPersisterByName(data);
        if (p == null) {
            throw new IOException("No persister for bean: " + data.getTagName());
        }
        // Binds the persister to this registry before its reader is created.
        p.setPersisterRegistry(this);
        IJCPersister.Reader r = p.createReader(context, null, data, env);
        // With no prototype the reader builds an empty object first; a given prototype is read
        // into directly.
        if (prototype == null) {
            prototype = r.create(prototype);
        }
        return r.read(null, prototype);
    }

    public final void save(Lookup context, Object bean, Node parent) throws IOException {

        //create a regular DFEnvironmentRO
        String msg = NbBundle.getMessage(PersisterRegistry.class,
                "MSG_Writing");
        DFEnvironmentRO env = EnvUtils.createDefaultEnvironmentRO(msg, false);

        try{
            // The element is created in the parent's own document so it can be appended to that
            // parent.
            save(context, bean, parent, parent.getOwnerDocument(), env);
        }finally{
            env.getFeedback().finish();
        }
    }

    public final void save(Lookup context, Object bean, Document doc) throws IOException {
        //create a regular DFEnvironmentRO
        String msg = NbBundle.getMessage(PersisterRegistry.class,
                "MSG_Writing");
        DFEnvironmentRO env = EnvUtils.createDefaultEnvironmentRO(msg, false);

        try{
            // The document is both the element factory and the parent, so the saved element
            // becomes the document's root; a DOM Document accepts only one element child.
            save(context, bean, doc, doc, env);
        }finally{
            env.getFeedback().finish();
        }
    }
    public final void save(Lookup context, Object bean, Document doc, DFEnvironmentRO env) throws IOException {
        save(context, bean, doc, doc, env);
    }


    private void save(Lookup context, Object bean, Node parent, Document doc, DFEnvironmentRO env) throws IOException {
        // This returns null only for a null bean; an unmatched class throws IOException inside
        // getFactoryByClass.
        IJCPersister p = getPersisterByObject(bean);
        if (p == null) {
            throw new IOException("No persister for bean: " + bean);
        }
        p.setPersisterRegistry(this);
        QName elName = p.getQName(bean);
        // The element is filled while still detached and is attached only after the writer
        // finishes.
        Element e = doc.createElementNS(elName.getNamespaceURI(), elName.getLocalPart());
        IJCPersister.Writer bw = p.createWriter(context, bean, env);
        bw.write(null, e);
        if (parent != null) {
            parent.appendChild(e);
        }
    }

    /**
     * Depth-first search: the class itself, then its superclass chain, then its interfaces. A
     * class is added to traversed only after its superclass branch, so an interface reached along
     * two paths, such as List from both ArrayList and AbstractList, is searched once.
     */
    private IJCPersister getPersister(Object bean, Class ignored, Class clazz, Set traversed) throws IOException{
        if(traversed.contains(clazz))
            return null;
        // Returning null for the skipped class also makes a start class of Object fall through to
        // the fallback in getFactoryByClass.
        if(clazz == ignored)
            return null;
        IJCPersister f = getPersisterByClass(clazz);
        if(f != null)
            return f;
        // Interfaces have no superclass, and the climb stops before Object because Object is the
        // skipped class.
        if(!clazz.isInterface() && clazz.getSuperclass() != Object.class){
            f = getPersister(bean, ignored, clazz.getSuperclass(), traversed);
            if(f != null)
                return f;
        }
        traversed.add(clazz);
        for(Class cc : clazz.getInterfaces()){
            f = getPersister(bean, ignored, cc, traversed);
            if(f != null)
                return f;
        }
        return null;
    }
}
