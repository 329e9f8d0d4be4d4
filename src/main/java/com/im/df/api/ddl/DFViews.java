package com.im.df.api.ddl;

import com.chemaxon.ijc.form.api.Form;
import com.chemaxon.ijc.form.api.Grid;
import com.chemaxon.ijc.form.api.View;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.openide.util.NbBundle;

public final class DFViews {

	private DFViews() {
		// non-instantiable utility class
	}

	/**
	 * Creates a new view in a given data tree, names it and stores the given view model into it.
	 * 
	 * @param dataTree
	 * @param viewModel
	 *            view model to be assigned to the new one
	 * @param viewName
	 *            view's name
	 * 
	 * @throws IOException
	 */
	public static DFView create(DFDataTree dataTree, View viewModel, String viewName) throws IOException {
		// Choose a suitable new type
		List<DFNewType<DFView>> newTypes = dataTree.getViews().getNewTypes();
		// The new type is chosen by a name built from the model kind: a Form model picks the Form
		// view type, anything else the Grid type.
		DFNewType<DFView> newView = DIFUtilities.findAppropriateNewType(newTypes, false,
				"IJC_Default_Implementation_v1_" + (viewModel instanceof Form ? "Form" : "Grid") + "View");

		// Create it via the API
		String taskName = NbBundle.getMessage(DFViews.class, "DFViews.create.new.view");
		// The lock is taken on the data tree, so creation and the later update run under separate
		// locks.
		DFLock lock = DIFUtilities.getLockable(dataTree, true).obtainLock(taskName);
		DFEnvironmentRW env = null;

		DFView view;
		try {
			env = EnvUtils.createDefaultEnvironmentRW(lock, taskName, true);
			Collection<DFView> views = newView.create(env);
			// Expects exactly one created view; getOnlyElement throws otherwise.
			view = Iterables.getOnlyElement(views);
		} finally {
			// Feedback is finished before the lock is released, and the lock is released even if
			// finishing fails.
			try {
				if (env != null) {
					env.getFeedback().finish();
				}
			} finally {
				lock.release();
			}
		}

		Preconditions.checkNotNull(view, "Newly created view");

		// The name and content are set in a second locked step after creation.
		update(view, viewModel, Optional.of(viewName));

		return view;
	}

	/**
	 * Returns form model presented by this view. This form assigned with the respective view id.
	 * 
	 * @param view
	 * @see {@link View#getId()}
	 */
	public static Form loadForm(DFView view) throws IOException {
		// The loaded form takes the view's id so the model matches its stored item.
		Form fmForm = Form.load(view.getItemContent().getConfiguration());
		fmForm.setId(view.getId());
		return fmForm;
	}

	/**
	 * Returns grid model presented by this view. This grid assigned with the respective view id.
	 * 
	 * @param view
	 * @see {@link View#getId()}
	 */
	public static Grid loadGrid(DFView view) throws IOException {
		Grid fmGrid = Grid.load(view.getItemContent().getConfiguration());
		fmGrid.setId(view.getId());
		return fmGrid;
	}

	public static void update(DFView view, View viewModel) throws IOException {
		update(view, viewModel, Optional.<String> absent());
	}

	/**
	 * The model is serialized before any change, so a failure in save leaves the name and
	 * configuration untouched.
	 */
	private static void update(DFView view, View viewModel, Optional<String> formName) throws IOException {
		String taskName = NbBundle.getMessage(DFViews.class, "DFViews.create.new.view");
		DFLock lock = DIFUtilities.getLockable(view.getDataTree(), true).obtainLock(taskName);
		DFEnvironmentRW env = null;
		try {
			env = EnvUtils.createDefaultEnvironmentRW(lock, taskName, true);
			String xml = viewModel.save();
			if (formName.isPresent()) {
				view.setName(formName.get(), env);
			}
			view.getItemContent().setConfiguration(xml, env);
		} finally {
			try {
				if (env != null) {
					env.getFeedback().finish();
				}
			} finally {
				lock.release();
			}
		}
	}
}
