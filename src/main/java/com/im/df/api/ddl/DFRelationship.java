package com.im.df.api.ddl;

import com.im.ijcs.api.ddl.dto.RelationshipInfo;

import org.openide.util.NbBundle;

/**
 * Item representing a relationship between two fields.
 */
public interface DFRelationship extends DFItem {

	/**
	 * The forward direction; its source field's entity is the one DFSchemas.find uses to locate
	 * the schema.
	 */
	Direction getForward();

	Direction getReverse();

	/**
	 * @return a type of this relationship
	 */
	Type getRelationshipType();

	/**
	 * An auxiliary interface to represent a direction (forward or reverse) of a relationship
	 */
	interface Direction {

		DFField getSrcField();

		DFField getDestField();

		/**
		 * @return a type of the relationship in this direction
		 */
		Type getType();

		boolean isForward();

		DFRelationship getOwner();
	}

	/**
	 * An enumeration type for relationship mirroring
	 * {@link com.im.ijcs.api.ddl.dto.RelationshipInfo.RelationshipType}
	 */
	enum Type {

		/**
		 * Each constant binds a server type, a bundle key for the display name and a short
		 * abbreviation; the key is resolved once when the enum loads.
		 */
		ONE_TO_ONE(RelationshipInfo.RelationshipType.ONE_TO_ONE, "NAME_ONE_TO_ONE", "11"), ONE_TO_MANY(
				RelationshipInfo.RelationshipType.ONE_TO_MANY, "NAME_ONE_TO_MANY", "1N"), MANY_TO_ONE(
				RelationshipInfo.RelationshipType.MANY_TO_ONE, "NAME_MANY_TO_ONE", "N1"), MANY_TO_MANY(
				RelationshipInfo.RelationshipType.MANY_TO_MANY, "NAME_MANY_TO_MANY", "NN");

		private final RelationshipInfo.RelationshipType serverConst;
		private final String abbreviation;
		private final String displayName;

		private Type(RelationshipInfo.RelationshipType serverConst, String displayNameKey, String abbreviation) {
			this.serverConst = serverConst;
			this.displayName = NbBundle.getMessage(DFRelationship.class, displayNameKey);
			this.abbreviation = abbreviation;
		}

		/**
		 * @return a localized display name of this relationship type
		 */
		public String getDisplayName() {
			return displayName;
		}

		/**
		 * Returns an opposite counterpart of this relationship type. For example, the opposite relationship type of a
		 * {@link #MANY_TO_ONE} type is {@link #ONE_TO_MANY}; symmetric types return themselves.
		 * 
		 * @return an opposite counterpart of this relationship type
		 */
		public Type getOppositeWay() {
			// Only the asymmetric types swap; ONE_TO_ONE and MANY_TO_MANY map to themselves.
			switch (this) {
			case MANY_TO_ONE:
				return ONE_TO_MANY;
			case ONE_TO_MANY:
				return MANY_TO_ONE;
			default:
				return this;
			}
		}

		public String getNameAbbreviation() {
			return abbreviation;
		}

		/** Returns a server-side constant equivalent */
		public RelationshipInfo.RelationshipType getServerAPIConstant() {
			return serverConst;
		}
	}

	@Override
	DFItem.Handle<DFRelationship> getHandle();
}
