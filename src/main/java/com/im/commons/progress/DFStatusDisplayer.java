package com.im.commons.progress;

import java.util.logging.Logger;
import org.openide.util.Lookup;

/**
 * Shows a short text on the status line.
 */
public abstract class DFStatusDisplayer {

    /**
     * Used when nothing is registered: status text goes to the log at INFO.
     */
    private static final DFStatusDisplayer LOGGING = new DFStatusDisplayer() {
        private final Logger log = Logger.getLogger(DFStatusDisplayer.class.getName());

        @Override
        public void setStatusText(String text) {
            log.info(text);
        }
    };

    /**
     * The displayer registered in the default lookup, else one that logs the text.
     */
    public static DFStatusDisplayer getDefault() {
        // Looked up on every call, so a displayer registered later is picked up.
        DFStatusDisplayer registered = Lookup.getDefault().lookup(DFStatusDisplayer.class);
        return registered != null ? registered : LOGGING;
    }

    public abstract void setStatusText(String text);
}
