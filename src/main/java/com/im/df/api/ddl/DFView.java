package com.im.df.api.ddl;

import com.im.df.api.support.DFUndoManager;

/**
 * This interface serves for managing DFView configurations.
 */
public interface DFView extends DFUserItem {

	/**
	 * Gets an item's content
	 * 
	 * @return item's content
	 */
	DFViewContent getItemContent();

	/**
	 * Gets a data tree from which this view operates.
	 */
	DFDataTree getDataTree();

	/**
	 * Gets undo manager for this item.
	 * 
	 * @return undo manager
	 */
	DFUndoManager getUndoManager();

	/**
	 * Gets a handle of this view.
	 */
	@Override
	Handle<DFView> getHandle();
}
