package com.im.df.api.chem;

import com.im.df.api.dml.DFOperator;

import java.util.HashMap;
import java.util.Map;

import org.openide.util.NbBundle;

public abstract class Structure<T> {
	protected String encodedMol = null;

	public Structure() {
	}

	/**
	 * Null or empty text leaves encodedMol null, so both read as having no encoded form.
	 */
	public Structure(String mol) {
		if (mol != null && mol.length() > 0) {
			encodedMol = mol;
		}
	}

	public abstract String asSimpleText(DFOperator operator);

	public String getEncodedMol() {
		return encodedMol;
	}

	@Deprecated
	public void setEncodedMol(String encodedMol) {
		this.encodedMol = encodedMol;
	}

	@Override
	public String toString() {
		return NbBundle.getMessage(Structure.class, "TOSTRING_Structure", getEncodedMol());
	}

	public abstract T getNative();
	public abstract T getNative2D();

	/**
	 * Per-key caches of derived molecules, each entry tagged with the version it was computed for.
	 */
	private final Map<String, StoredValue<T>> storedMolecules = new HashMap<>();
	private final Map<String, StoredValues<T>> storedMoleculeArrays = new HashMap<>();

	/**
	 * Replaces any value stored under the same key.
	 */
	public void storeMolecule(String key, T mol, Object version) {
		storedMolecules.put(key, new StoredValue<>(mol, version));
	}

	public void storeMolecules(String key, T[] mols, Object version) {
		storedMoleculeArrays.put(key, new StoredValues<>(mols, version));
	}

	/**
	 * Retrieves the stored molecule.
	 *
	 * @param key     the key by which the molecule has been stored
	 * @param version an object that represents the molecule version as-is. If the
	 *                same version is returned for the same molecule, it deems the
	 *                molecule the same
	 * @return the molecule or {@code null} if either there is no such molecule
	 *         stored, or the version does not match
	 */
	public T retrieveMolecule(String key, Object version) {
		// Versions match when both are null, the same object, or equal. On a mismatch the entry is
		// removed, so a later call with the old version also misses.
		StoredValue<T> sv = storedMolecules.get(key);
		if (sv == null) {
			return null;
		}
		Object oldVersion = sv.version;
		if (oldVersion == null) {
			if (version == null) {
				return sv.value;
			}
		} else {
			if (oldVersion == version || oldVersion.equals(version)) {
				return sv.value;
			}
		}
		storedMolecules.remove(key);
		return null;
	}

	/**
	 * Retrieves the stored molecules.
	 *
	 * @param key     the key by which the molecules have been stored
	 * @param version an object that represents the molecule version as-is. If the
	 *                same version is returned for the same molecule, it deems the
	 *                molecule the same
	 * @return the molecules or {@code null} if either there is no such molecules
	 *         stored, or the version does not match
	 */
	public T[] retrieveMolecules(String key, Object version) {
		// Same version rule as retrieveMolecule. The stored array itself is returned, not a copy.
		StoredValues<T> sv = storedMoleculeArrays.get(key);
		if (sv == null) {
			return null;
		}
		Object oldVersion = sv.version;
		if (oldVersion == null) {
			if (version == null) {
				return sv.values;
			}
		} else {
			if (oldVersion == version || oldVersion.equals(version)) {
				return sv.values;
			}
		}
		storedMoleculeArrays.remove(key);
		return null;
	}

	private class StoredValue<T> {
		private T value;
		private Object version;

		StoredValue(T value, Object version) {
			this.value = value;
			this.version = version;
		}

	}

	private class StoredValues<T> {
		private T[] values;
		private Object version;

		StoredValues(T[] values, Object version) {
			this.values = values;
			this.version = version;
		}

	}
}
