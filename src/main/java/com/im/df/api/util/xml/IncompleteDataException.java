package com.im.df.api.util.xml;

import java.io.IOException;

/** Represents incomplete data. Typically, this
 * function a signal that the current read() operation
 * has to be postponed.
 */
public class IncompleteDataException extends IOException{
    private Object missingDataID;
    private Object containerID;

    /**
     * Both IDs may be any object, including null; toString prints them as they are.
     */
    public IncompleteDataException(String message, Object missingDataID, Object containerID) {
        super(message);
        this.missingDataID = missingDataID;
        this.containerID = containerID;
    }

    public Object getContainerID() {
        return containerID;
    }

    public Object getMissingDataID() {
        return missingDataID;
    }
    @Override
    public String toString() {
        // Appends both IDs to the base text so a logged exception shows which item was missing
        // from which container.
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(" ContainerID: ").append(this.getContainerID()).append(", ItemID: ").append(this.getMissingDataID());
        return sb.toString();
    }
}
