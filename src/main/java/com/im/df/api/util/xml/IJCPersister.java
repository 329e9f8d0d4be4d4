package com.im.df.api.util.xml;

import com.im.commons.progress.DFEnvironmentRO;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.openide.util.Lookup;
import org.w3c.dom.Node;

/** The persister is responsible for
 * reading and writing beans from/to XML nodes.
 */
public interface IJCPersister {

    /**
     * The registry a persister uses to look up persisters for nested beans.
     */
    public PersisterRegistry getPersisterRegistry();
    public void setPersisterRegistry(PersisterRegistry registry);

    /**
     * The returned reader works on the given node; expectedClass may be null, as
     * PersisterRegistry.load passes null.
     */
    public Reader createReader(Lookup context, Class<?> expectedClass, Node element, DFEnvironmentRO env);

    /**
     * Maps a stored node back to the bean class it represents.
     */
    public Class<?> getType(Node state);
    public QName getQName(Object bean);
    public boolean isPrimitive(Class<?> clazz);
    public Writer createWriter(Lookup context, Object bean,DFEnvironmentRO env);

    /**
     * Writes one bean; PersisterRegistry.save passes a null id and a fresh element named by
     * getQName.
     */
    public interface Writer{
        /** Writes the bean state into the given node
         *
         * @param id
         * @param element
         * @return
         * @throws IOException
         */
        public Node write(String id, Node element) throws IOException;
    }

    /**
     * Reading is two-phase: create builds an empty object, read fills it. PersisterRegistry.load
     * calls create only when no prototype is supplied.
     */
    public interface Reader{

        /** Creates an empty (dumb object) that will be populated by read
         *
         * @param parent
         * @return
         */
        public Object create(Object parent) throws IOException;

        /** Reads an object state (Node)
         *
         * @param id
         * @param parent
         * @return the read/altered (parent) object
         */
        public Object read(String id, Object parent) throws IOException;
    }

    /** Resolves after read completes */
    @Deprecated
    public interface FinishableBean{
        /**
         * Called after reading so the bean can return a replacement object.
         */
        public Object readResolve(Lookup context) throws IOException;
    }

}
