package com.im.df.api.support;

import net.jcip.annotations.Immutable;

/**
 * Represents result of a single update operation.
 */
@Immutable
public final class DFUpdateInfo {

	private final Object schemaHandle;
	private final Comparable<?> id;
	private final boolean duplicate;
	private final Throwable ex;

	/**
	 * Creates new instance of this class.
	 * 
	 * @param id
	 *            the ID of row which was updated; either specified by user or
	 *            provided by the service
	 * 
	 * @param duplicate
	 *            boolean indicating whether the update operation caused
	 *            duplicate row
	 */
	public static DFUpdateInfo create(Object schemaHandle, Comparable<?> id, boolean duplicate) {
		return new DFUpdateInfo(schemaHandle, id, duplicate, null);
	}

	/**
	 * Error results carry no schema handle or id and report duplicate as false.
	 */
	public static DFUpdateInfo createError(Throwable ex) {
		return new DFUpdateInfo(null, null, false, ex);
	}

	private DFUpdateInfo(Object schemaHandle, Comparable<?> id, boolean duplicate, Throwable ex) {
		this.id = id;
		this.duplicate = duplicate;
		this.schemaHandle = schemaHandle;
		this.ex = ex;
	}

	public Comparable<?> getId() {
		return id;
	}

	/**
	 * @return the value passed at creation time.
	 */
	public boolean isDuplicate() {
		return duplicate;
	}
	
	public Throwable getException() {
		return this.ex;
	}

	@Override
	public String toString() {
		// The exception is not printed, so an error result shows a null schema and a null id.
		return new StringBuilder("DFUpdateInfo[schema: ")
				.append(schemaHandle)
				.append(", id: ").append(id)
				.append(",duplicate=")
				.append(duplicate)
				.append("]").toString();
	}
}
