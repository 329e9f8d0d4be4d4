package com.im.df.api.ddl;

import java.util.ArrayList;
import java.util.List;

/**
 * A enumeration of list operation types with the specification of their arity
 */
public enum DFListOperationType {

	/**
	 * N-ary operations have no practical upper bound; the difference operations take exactly two
	 * operands and the reorderings exactly one.
	 */
	OR(2, Integer.MAX_VALUE), AND(2, Integer.MAX_VALUE), XOR(2, Integer.MAX_VALUE), A_AND_NOT_B(2, 2), B_AND_NOT_A(
			2, 2), INVERT(1, 1), SORT_ASC(1, 1), SORT_DESC(1, 1);

	private final int minOperands;
	private final int maxOperands;

	private DFListOperationType(int minOperands, int maxOperands) {
		this.minOperands = minOperands;
		this.maxOperands = maxOperands;
	}

	/**
	 * Arity categories are exclusive, since each checks both bounds.
	 */
	public boolean isUnaryOperation() {
		return minOperands == 1 && maxOperands == 1;
	}

	public boolean isBinaryOperation() {
		return minOperands == 2 && maxOperands == 2;
	}

	/**
	 * Any maximum above two counts as n-ary, so OR, AND and XOR qualify.
	 */
	public boolean isNaryOperation() {
		return minOperands == 2 && maxOperands > 2;
	}

	/**
	 * Determines whether the number of operands is valid for this operation type
	 * 
	 * @param operands
	 *            number of operands for this operation
	 * @return {@code true} iff the number of operands is valid for this operation type
	 */
	public boolean isValid(int operands) {
		return operands >= minOperands && operands <= maxOperands;
	}

	/**
	 * Returns the list of valid operations for the given arity of operation
	 * 
	 * @param operands
	 *            number of operands for the desired operation
	 * @return the list of valid operations
	 */
	public static List<DFListOperationType> validOperations(int operands) {
		// Returned in declaration order, e.g. 2 operands gives OR, AND, XOR, A_AND_NOT_B,
		// B_AND_NOT_A.
		List<DFListOperationType> operations = new ArrayList<DFListOperationType>();

		for (DFListOperationType oper : values()) {
			if (oper.isValid(operands)) {
				operations.add(oper);
			}
		}
		return operations;
	}
}
