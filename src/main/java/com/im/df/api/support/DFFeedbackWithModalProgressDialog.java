/*
 * Feedback that can also open and close a modal progress dialog.
 */
package com.im.df.api.support;

import com.im.commons.progress.DFFeedback;

public interface DFFeedbackWithModalProgressDialog extends DFFeedback {

    public void openModalProgressDialog();
    public void closeModalProgressDialog();
}
