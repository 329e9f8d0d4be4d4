/*
 * Builds a new list from one or more operand lists and suggests a localized name for the result.
 * operation checks the operand count against the operation type, then takes one of three routes:
 * unary reorders a copy, binary applies set algebra, and n-ary folds the binary step left to
 * right. It returns an immutable copy. Binary and n-ary results lose duplicates and input order
 * and come back sorted ascending; INVERT keeps duplicates and is not sorted.
 */
package com.im.df.api.ddl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openide.util.NbBundle;

/**
 * Non-instantiable utility class for making operations on lists.
 */
public final class DFListOperation {

	private DFListOperation() {
		// a non-instantiable utility class
	}

	public static String newListName(DFListOperationType oper, List<String> names) {
		return newListName(oper, names.toArray(new String[names.size()]));
	}

	/**
	 * Constructs a suggested name of a new list. Client code willing to create a list by this operation is
	 * recommended to use this suggestion but can use its own name.
	 *
	 * @param oper
	 *            operation
	 * @param names
	 *            operand names (lists)
	 */
	public static String newListName(DFListOperationType oper, String[] names) {
		Preconditions.checkArgument(oper.isValid(names.length), "Operation %s does not accept %s operand(s)", oper,
				names.length);
		// The bundle key is "FMT_" plus the enum constant name, and the whole names array is
		// passed as the format arguments.
		String ret = NbBundle.getMessage(DFListOperation.class, "FMT_" + oper.toString(), names);
		if (oper.isNaryOperation()) {
			// For n-ary operations, each operand after the first adds a FMT_nextArguments suffix,
			// so three names give the base message plus two suffixes.
			for (int i = 1; i < names.length; i++) {
				ret += " " + NbBundle.getMessage(DFListOperation.class, "FMT_nextArguments", names[i]);
			}
		}
		return ret;
	}

	private static <T extends Comparable<? super T>> List<T> unaryOperation(final DFListOperationType oper, List<T> x) {
		List<T> ret = new ArrayList<T>(x);

		switch (oper) {
		case INVERT:
			Collections.reverse(ret);
			break;

		case SORT_ASC:
			Collections.sort(ret);
			break;

		case SORT_DESC:
			// Descending order comes from an ascending sort followed by a reversal.
			Collections.sort(ret);
			Collections.reverse(ret);
			break;

		default:
			throw new UnsupportedOperationException();
		}

		return ret;
	}

	private static <T extends Comparable<? super T>> List<T> binaryOperation(DFListOperationType oper, List<T> x,
			List<T> y, boolean finalOperation) {

		// Copying into sets drops duplicates and leaves the caller's lists untouched.
		Set<T> a = new HashSet<T>(x);
		Set<T> b = new HashSet<T>(y);

		Set<T> result;

		switch (oper) {

		case A_AND_NOT_B:
			a.removeAll(b);
			result = a;
			break;

		case B_AND_NOT_A:
			b.removeAll(a);
			result = b;
			break;

		case OR:
			a.addAll(b);
			result = a;
			break;

		case AND:
			a.retainAll(b);
			result = a;
			break;

		case XOR:
			// bNotA must be taken from the original a; removing b from a first would leave common
			// elements in bNotA.
			Set<T> bNotA = new HashSet<T>(b);
			bNotA.removeAll(a);
			a.removeAll(b);
			a.addAll(bNotA);
			result = a;
			break;

		default:
			throw new UnsupportedOperationException();
		}

		List<T> ret = new ArrayList<T>(result);

		// Intermediate n-ary steps skip sorting because the next step copies the result into a set
		// anyway.
		if (finalOperation) {
			Collections.sort(ret);
		}

		return ret;
	}

	private static <T extends Comparable<? super T>> List<T> naryOperation(DFListOperationType oper, List<List<T>> args) {
		// For OR over [3,1], [1,2] and [5], the first step gives {1,2,3} unsorted, and the final
		// step gives [1,2,3,5].
		List<T> ret = args.get(0);
		for (int i = 1; i < args.size(); i++) {
			boolean finalOperation = i == args.size() - 1;
			ret = binaryOperation(oper, ret, args.get(i), finalOperation);
		}

		return ret;
	}

	public static <T extends Comparable<? super T>> List<T> operation(DFListOperationType oper, List<List<T>> args) {
		Preconditions.checkArgument(oper.isValid(args.size()), "Operation %s does not accept %s operand(s)", oper,
				args.size());

		List<T> ret;
		if (oper.isUnaryOperation()) {
			ret = unaryOperation(oper, args.get(0));
		} else if (oper.isBinaryOperation()) {
			ret = binaryOperation(oper, args.get(0), args.get(1), true);
		} else if (oper.isNaryOperation()) {
			ret = naryOperation(oper, args);
		} else {
			throw new UnsupportedOperationException();
		}
		return ImmutableList.copyOf(ret);
	}
}
