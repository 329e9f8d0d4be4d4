/*
 * Describes a set of selected row indexes as a value whose fields are not changed after
 * construction, apart from a cached row count. It holds a closed range [minIndex, maxIndex], an
 * optional BitSet offset from minIndex when the range has gaps, and an optional nested
 * sub-selection that is clipped to the outer selection. Static factories build instances from
 * index lists, Swing ListSelectionModel objects or ranges, and return the shared EMPTY instance
 * for empty results. Boolean operations, move and the id-remapping create build new instances
 * through create(List), which sorts and offsets indexes and lets the bit-set constructor collapse
 * gap-free sets into plain ranges. Iteration, counting and formatting all read the same
 * min/max/bit-set triple, mostly through isSelectedIndex.
 */
package com.im.df.api.support;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Lists;
import com.im.commons.Pair;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ListSelectionModel;

import org.openide.util.NbBundle;

public final class SelectionDescription implements Iterable<Integer> {

   /**
    * Shared empty instance with min and max -1 and row count 0; isSelectedIndex tests identity
    * with it, so factories hand back this object instead of building a new empty one.
    */
   public static final SelectionDescription EMPTY = new SelectionDescription();



   /**
    * Both are -1 only in the empty state; the constructors otherwise require 0 <= minIndex <=
    * maxIndex.
    */
   private int minIndex = -1;
   private int maxIndex = -1;
   /**
    * Cached result of getSelectedRowsCount; -1 means not computed yet, and it is filled on the
    * first call.
    */
   private int rowCount = 0;
   /**
    * Bit k means row minIndex + k is selected; null means every row from minIndex to maxIndex is
    * selected. Sets whose selected count equals the full span are replaced by null in the
    * constructor.
    */
   private BitSet isIndexSelected;

   /**
    * Nested selection clipped to this one; null stands for none, and getSubSelection turns it into
    * EMPTY.
    */
   private SelectionDescription subSelection = null;

   private SelectionDescription() {
   }

   /**
    * Validates the bounds and marks the row count as not yet computed.
    */
   private SelectionDescription(int minIndex, int maxIndex) {
      this();
      checkMinMaxIndexes(minIndex, maxIndex);
      this.minIndex = minIndex;
      this.maxIndex = maxIndex;
      rowCount = -1;
   }

   /**
    * Order matters: checkSingleInterval runs first, so a gap-free set such as bits {0,1} over a
    * two-row span becomes null before checkBitSetCorrect, which would otherwise reject it for its
    * length of two.
    */
   private SelectionDescription(int minIndex, int maxIndex, BitSet isIndexSelected) {
      this(minIndex, maxIndex);
      this.isIndexSelected = isIndexSelected;
      checkSingleInterval();
      checkBitSetCorrect();
   }

   /**
    * Reuses the outer selection's range and the same BitSet reference, then clips the
    * sub-selection by intersection, so sub-selected rows outside the outer rows are dropped.
    */
   private SelectionDescription(SelectionDescription selection, SelectionDescription subSelection) {
      this(selection.minIndex, selection.maxIndex, selection.isIndexSelected);
      Preconditions.checkNotNull(subSelection, "subSelection cannot be null");
      this.subSelection = intersection(selection, subSelection);// keep only those subselected rows which are inside original selection
   }

   /**
    *
    * @param oldSel selection that must be transfered to a new set of values
    * @param oldIds list of values to which previous selection existed
    * @param newIds new set of values. New selection will only contain values existed in list
    */
   public static SelectionDescription create(SelectionDescription oldSel, List<? extends Comparable<?>> oldIds, List<? extends Comparable<?>> newIds) {
      // The sub-selection is remapped first by the same rules, so it follows its own ids into the
      // new list independently of the outer result.
      SelectionDescription newSubSelection =
              oldSel.getSubSelection().isEmpty()? SelectionDescription.EMPTY : create(oldSel.getSubSelection(), oldIds, newIds);

      // With no old selection or no old ids there is nothing to map, so the first new row is
      // selected by default; with no new ids nothing can be selected.
      if (oldSel.isEmpty() || oldIds.isEmpty() || newIds.isEmpty())
         return newIds.isEmpty()? SelectionDescription.EMPTY : create(SelectionDescription.create(0), newSubSelection);


      int minOldSelIdx = oldSel.getMinSelectionIndex();

      if (oldSel.isSingleRow()) {
         // single value
         // find index in oldSel in a new data which correspond to a selection
         int newIndex = newIds.size() - 1;
         // If the old row lies past the end of oldIds, newIndex stays at the last new row;
         // otherwise the row's id is looked up, and a missing id (-1) gives EMPTY. Example: oldIds
         // [a,b,c] with row 1 and newIds [c,b] selects row 1; newIds [c] gives EMPTY.
         if (minOldSelIdx < oldIds.size()) {
            Object selectedValue = oldIds.get(minOldSelIdx);
            newIndex = newIds.indexOf(selectedValue);
         }
         // if selected value has ceased to exist then deselect anything at all
         return newIndex == -1 ? SelectionDescription.EMPTY : create(create(newIndex), newSubSelection);
      }

      // if old values contain new ones and old selection was single interval, no need to search for particular old values in a new values
      if (oldIds.size() == newIds.size() && oldSel.isSingleInterval() && oldSel.getSelectedRowsCount() == oldIds.size()) {
         // Shortcut: a gap-free range covering as many rows as there are old ids, with the same
         // set of ids in the new list, keeps all rows selected, so the old selection is reused
         // without lookups. A single row never reaches here, as isSingleInterval is false for it.
         Set<?> oldIdsSet = new HashSet<>(oldIds);
         Set<?> newIdsSet = new HashSet<>(newIds);
         if (oldIdsSet.equals(newIdsSet)) {
            // old and new values are the same, no need to calculate new selection indexes. Just return old
            return create(oldSel, newSubSelection);
         }
      }

      List<Integer> newIndexes = new ArrayList<>();
      // Maps each new id to its position; with duplicate ids the later position wins because put
      // overwrites.
      Map<Object, Integer> positionsInNewIds = new HashMap<>();
      for (int i = 0; i < newIds.size(); i++) {
         positionsInNewIds.put(newIds.get(i), i);
      }
      int oldMinIndex = minOldSelIdx;
      int oldMaxIndex = oldSel.getMaxSelectionIndex();
      // Keeps only selected rows whose id still exists, in any order, since create(List) sorts.
      // Example: oldIds [a,b,c,d], rows {0,2} and newIds [c,x,a] give new rows {0,2}.
      for (int i = oldMinIndex; i <= oldMaxIndex; i++) {
         if (oldSel.isSelectedIndex(i)) {
            Object val = oldIds.get(i);
            Integer newIndex = positionsInNewIds.get(val);
            if (newIndex != null) {
               newIndexes.add(newIndex);

            }
         }
      }

      // An empty index list becomes EMPTY, and create(EMPTY, sub) then returns EMPTY too, so the
      // remapped sub-selection is dropped.
      return create(create(newIndexes), newSubSelection);
   }

   /**
    * Rows selected in either input; sub-selections of the inputs are not carried into the result.
    */
   public static SelectionDescription union(SelectionDescription sd1, SelectionDescription sd2) {
      return performBooleanOperation(sd1, sd2, new Predicate<Pair<Boolean,Boolean>>() {
         @Override public boolean apply(Pair<Boolean, Boolean> input) {
            return input.first || input.second;
         }
      });
   }

   /**
    * Rows selected in both inputs; the two-selection constructor relies on this to clip a
    * sub-selection.
    */
   public static SelectionDescription intersection(SelectionDescription sd1, SelectionDescription sd2) {
      return performBooleanOperation(sd1, sd2, new Predicate<Pair<Boolean,Boolean>>() {
         @Override public boolean apply(Pair<Boolean, Boolean> input) {
            return input.first && input.second;
         }
      });
   }

   /**
    * Rows of sd1 not in sd2, e.g. {1,2,3} and {2} give {1,3}.
    */
   public static SelectionDescription complement(SelectionDescription sd1, SelectionDescription sd2) {
      return performBooleanOperation(sd1, sd2, new Predicate<Pair<Boolean,Boolean>>() {
         @Override public boolean apply(Pair<Boolean, Boolean> input) {
            return input.first && !input.second;
         }
      });
   }

   /**
    * Scans the combined span and keeps each index where the predicate holds. An EMPTY operand
    * contributes min -1, so the scan starts at -1, where isSelectedIndex is false for every
    * instance; two EMPTY inputs scan only -1 and yield EMPTY.
    */
   private static SelectionDescription performBooleanOperation(SelectionDescription sd1, SelectionDescription sd2, Predicate<Pair<Boolean,Boolean>> p) {
      int minIndex = Math.min(sd1.getMinSelectionIndex(), sd2.getMinSelectionIndex());
      int maxIndex = Math.max(sd1.getMaxSelectionIndex(), sd2.getMaxSelectionIndex());
      List<Integer> indices = new ArrayList<>();
      for (int i=minIndex ; i<=maxIndex ; i++) {
         if (p.apply(Pair.of(sd1.isSelectedIndex(i), sd2.isSelectedIndex(i)))) {
            indices.add(i);
         }
      }
      return create(indices);
   }

   /**
    * Multi-interval selection
    */
   public static SelectionDescription create(List<? extends Integer> indexes) {
      if (indexes.isEmpty()) return EMPTY;
      // Sorts the caller's list in place; duplicate indexes are harmless because setting a bit
      // twice changes nothing.
      Collections.sort(indexes);
      int minIndex = indexes.get(0);
      int maxIndex = indexes.get(indexes.size() - 1);
      checkMinMaxIndexes(minIndex, maxIndex);
      // Bits are offset by the minimum: [7,2,5] sorts to [2,5,7], giving min 2, max 7 and bits
      // {0,3,5}; [3,4,5] gives bits {0,1,2}, which the constructor collapses to a plain 3..5
      // range.
      BitSet isIndexSelected = new BitSet(maxIndex - minIndex + 1);
      for (Integer idx : indexes) {
         isIndexSelected.set(idx - minIndex, true);
      }
      return new SelectionDescription(minIndex, maxIndex, isIndexSelected);
   }

   public static SelectionDescription create(int singleRowIndex) {
      return create(singleRowIndex, singleRowIndex);
   }

   /**
    * Copies the model's state index by index into a new BitSet, so later changes to the model do
    * not reach the result; an empty model yields EMPTY and the sub-selection is dropped.
    */
   public static SelectionDescription create(ListSelectionModel listSelectionModel, SelectionDescription subSelection) {
      if (listSelectionModel.isSelectionEmpty()) return create(EMPTY, subSelection); // always keep empty instace for empty selection

      int min = listSelectionModel.getMinSelectionIndex();
      int max = listSelectionModel.getMaxSelectionIndex();
      BitSet isIndexSelected = new BitSet(max - min + 1);
      for (int i = min; i <= max; i++) {
         isIndexSelected.set(i - min, listSelectionModel.isSelectedIndex(i));
      }
      SelectionDescription selection = new SelectionDescription(min, max, isIndexSelected);
      return create(selection, subSelection);
   }

   public static SelectionDescription create(SelectionDescription selection, ListSelectionModel listSubSelectionModel) {
      // Builds the sub-selection from the model with no nested selection of its own, then clips it
      // to the given selection.
      return create(selection, create(listSubSelectionModel));
   }

   public static SelectionDescription create(ListSelectionModel listSelectionModel) {
      return create(listSelectionModel, EMPTY);
   }

   public static SelectionDescription create(int minIndex, int maxIndex) {
      // Throws IllegalArgumentException unless 0 <= minIndex <= maxIndex, so this path never
      // yields an empty selection.
      return new SelectionDescription(minIndex, maxIndex);
   }

   /**
    * If data in selection contains subselection, then use it as intersection
    *
    * @param subSelection additional selection, inside original selection
    * @return selection which consists of intersection of new and old
    */
   public static SelectionDescription create(SelectionDescription selection, SelectionDescription subSelection) {
      // An empty outer selection gives EMPTY, so a sub-selection never survives without outer
      // rows.
      return selection.isEmpty()? EMPTY : new SelectionDescription(selection, subSelection); // always keep same empty instace for empty selection
   }

   /**
    * Move selected indexes up/down
    */
   public static SelectionDescription move(SelectionDescription origSelection, int delta, int rowCount) {
      // delta 0 returns the same instance, sub-selection included; every other path builds a new
      // instance without one.
      if (delta == 0) return origSelection;
      if (rowCount == 0) return EMPTY;

      int min = origSelection.getMinSelectionIndex();
      int max = origSelection.getMaxSelectionIndex();
      if (origSelection.isEmpty()) {
         // An empty selection starts just outside the table on the side it moves away from: with
         // rowCount 10 and delta -3, min and max start at 10 and end at 7; with delta +1 they
         // start at -1 and end at 0.
         min = delta > 0 ? -1 : rowCount;
         max = min;
      }
      //noinspection ConstantConditions
      int tweakedDelta = delta > 0 ? Math.min(delta, rowCount - 1 - max) : Math.max(-min, delta);
      int newMin = min + tweakedDelta;
      int newMax = max + tweakedDelta;
      // Prevents a negative start, which the constructor would reject.
      if (newMin < 0) newMin = 0;
      // The BitSet is reused as is, since offsets relative to minIndex do not change when the
      // whole block shifts.
      return new SelectionDescription(newMin, newMax, origSelection.getBitSet());
   }

   /**
    * if relative subselection is inside selection <code>selection</code> then convert subselection from relative to absolute view
    */
   public static SelectionDescription convertToAbsoluteSubSelection(SelectionDescription selection, final ListSelectionModel relativeSubselection) {
      return convertToAbsoluteSubSelection(selection, new Predicate<Integer>() {
         public boolean apply(Integer index) {
            return relativeSubselection.isSelectedIndex(index);
         }
      });
   }

   /**
    * if relative subselection is inside selection <code>selection</code> then convert subselection from relative to absolute view
    */
   public static SelectionDescription convertToAbsoluteSubSelection(SelectionDescription selection, final Collection<? extends Integer> relativeSubselection) {
      return convertToAbsoluteSubSelection(selection, new Predicate<Integer>() {
         public boolean apply(Integer index) {
            return relativeSubselection.contains(index);
         }
      });
   }

   /**
    * The predicate is asked about each row's ordinal within the selection, not its absolute index:
    * selection {3,5,9} with relative rows {0,2} gives {3,9}.
    */
   private static SelectionDescription convertToAbsoluteSubSelection(SelectionDescription selection, Predicate<Integer> predicate) {
      int indexWithinSelection = 0;
      List<Integer> subSelection = Lists.newArrayList();
      for (Integer i : selection) {
         if (predicate.apply(indexWithinSelection))
            subSelection.add(i);
         indexWithinSelection++;
      }
      return create(subSelection);
   }

   /**
    * Inverse of convertToAbsoluteSubSelection; the counter advances only on selected rows, so gaps
    * do not count. Selection {3,5,9} with sub-selection {5,9} gives relative rows {1,2}.
    */
   public SelectionDescription getRelativeSubSelection() {
      int indexWithinSelection = 0;
      List<Integer> subSelectedIndexes = Lists.newArrayList();
      for (int i = getMinSelectionIndex(); i <= getMaxSelectionIndex(); i++) {
         if (isSelectedIndex(i)) {
            if (getSubSelection().isSelectedIndex(i))
               subSelectedIndexes.add(indexWithinSelection);
            indexWithinSelection++;
         }
      }
      return create(subSelectedIndexes);
   }

   public SelectionDescription getSubSelection() {
      return MoreObjects.firstNonNull(subSelection, EMPTY);
   }

   public Iterator<Integer> iterator() {
      return new AbstractIterator<Integer>() {
         // Starts one below minIndex because computeNext increments before testing; for EMPTY the
         // loop checks -1 and 0, finds nothing, and ends.
         private int i=getMinSelectionIndex() - 1;
         @Override
         protected Integer computeNext() {
            while (i<=getMaxSelectionIndex()) {
               i++;
               if (isSelectedIndex(i)) return i;
            }
            return endOfData();
         }
      };
   }

   /**
    * Rejects negative bounds and reversed ranges; the message text comes from the class's NbBundle
    * resource under MSG_WrongIndexes.
    */
   private static void checkMinMaxIndexes(int min, int max) {
      if (min < 0 || max < 0 || min > max) throw new IllegalArgumentException(
              NbBundle.getMessage(SelectionDescription.class, "MSG_WrongIndexes", min, max));
   }

   /**
    * Storing gap-free sets as null lets isSingleInterval and isMultiInterval tell the two forms
    * apart by the field alone.
    */
   private void checkSingleInterval() {
      if (isIndexSelected == null) return;

      if (isIndexSelected.cardinality() == maxIndex - minIndex + 1) {
         // selection is single inteval. Simplify it
         isIndexSelected = null;
      }
   }

   private void checkBitSetCorrect() {
      if (isIndexSelected == null) return;
      // length is the highest set bit plus one; a remaining set must be longer than two bits and
      // have bit 0 set, so minIndex itself is selected.
      int length = isIndexSelected.length();
      if (length <= 2) {
         throw new IllegalArgumentException("Incorrect selection. Single interval should be used");
      }
      if (isIndexSelected.get(0) && isIndexSelected.get(length - 1)) {
         return;
      }
      throw new IllegalArgumentException("Incorrect selection. Different min/max index should be used");
   }

   public int getMinSelectionIndex() {
      return minIndex;
   }

   public int getMaxSelectionIndex() {
      return maxIndex;
   }

   private BitSet getBitSet() {
      return isIndexSelected;
   }

   public int getSelectedRowsCount() {
      // Bit-set selections count set bits and ranges count max - min + 1, so 3..5 gives 3.
      if (rowCount == -1) {
         if (isEmpty())
            rowCount = 0;
         else if (isIndexSelected != null)
            rowCount = isIndexSelected.cardinality();
         else
            rowCount = maxIndex - minIndex + 1;
      }
      return rowCount;
   }

   private int getSize() {
      return isEmpty() ? 0 : maxIndex - minIndex + 1;
   }

   public boolean isSingleRow() {
      return minIndex >= 0 && minIndex == maxIndex;
   }

   /**
    * True only for a gap-free range of at least two rows; a single row does not count.
    */
   public boolean isSingleInterval() {
      return isIndexSelected == null && minIndex >= 0 && minIndex < maxIndex;
   }

   public boolean isMultiInterval() {
      return isIndexSelected != null;
   }

   public boolean isEmpty() {
      return minIndex == -1;
   }

   public boolean isSelectedIndex(int index) {
      // The identity check is needed because EMPTY's -1 bounds would otherwise report index -1 as
      // selected.
      if (this == EMPTY) return false;
      if (index < minIndex || index > maxIndex) return false;
      if (isIndexSelected != null)
         return isIndexSelected.get(index - minIndex);
      return true;
   }

   @Override
   public boolean equals(Object obj) {
      // Equal only when range, bit set (both null or equal) and sub-selections, compared
      // recursively, all match.
      boolean result = false;
      if (obj instanceof SelectionDescription) {
         SelectionDescription sel2 = (SelectionDescription) obj;
         if (minIndex == sel2.getMinSelectionIndex() && maxIndex == sel2.getMaxSelectionIndex()) {
            result = isIndexSelected == null && sel2.getBitSet() == null ||
                    (isIndexSelected != null && isIndexSelected.equals(sel2.getBitSet()));
         }
         result = result && Objects.equal(getSubSelection(), sel2.getSubSelection());
      }


      return result;
   }

   public String toStringSimple(boolean startFromRowOne) {
      // Lists rows and dash ranges separated by commas, shifted up by one when startFromRowOne is
      // true; an empty selection prints "-".
      int delta = startFromRowOne ? 1 : 0;
      if (isEmpty())
         return "-";
      else if (isMultiInterval()) {
         StringBuilder buf = new StringBuilder();
         boolean intervalStarted = false;
         // A run's start is written at its first set bit; its end is written as index - 1 when a
         // clear bit follows, or directly at the final bit. With min 2 and bits {0,1,2,5} the
         // output is "2-4,7", or "3-5,8" from row one.
         for (int i = 0; i < getSize(); i++) {
            boolean isLast = i == getSize() - 1;
            boolean current = isIndexSelected.get(i);
            boolean next = isLast ? false : isIndexSelected.get(i + 1);
            int index = minIndex + i + delta;
            if (!current) {
               if (intervalStarted) {
                  buf.append(index - 1); // add prev. index
                  buf.append(",");
               }
               intervalStarted = false;
            } else if (!intervalStarted || isLast) {
               buf.append(index);
               if (next) {
                  buf.append("-");
                  intervalStarted = true;
               } else {
                  if (!isLast)
                     buf.append(",");
               }
            }
         }
         return buf.toString();
      } else if (isSingleRow())
         return Integer.toString(minIndex + delta);
      else
         return Integer.toString(minIndex + delta) + "-" + Integer.toString(maxIndex + delta);
   }

   @Override
   public String toString() {
      // Uses the same run-building loop as toStringSimple with zero-based rows, plus a label for
      // the form and the sub-selection's own text, which prints "null" when none is stored.
      StringBuilder buf = new StringBuilder("Selection[");
      if (isEmpty())
         buf.append("EMPTY");
      else if (isMultiInterval()) {
         buf.append("Multiinterval=");
         boolean intervalStarted = false;
         int delta = 0;
         for (int i = 0; i < getSize(); i++) {
            boolean isLast = i == getSize() - 1;
            boolean current = isIndexSelected.get(i);
            boolean next = isLast ? false : isIndexSelected.get(i + 1);
            int index = minIndex + i + delta;
            if (!current) {
               if (intervalStarted) {
                  buf.append(index - 1); // add prev. index
                  buf.append(",");
               }
               intervalStarted = false;
            } else {
               if ((!intervalStarted || isLast)) {
                  buf.append(index);
                  if (next) {
                     buf.append("-");
                     intervalStarted = true;
                  } else {
                     if (!isLast)
                        buf.append(",");
                  }
               }
            }
         }
      } else if (isSingleRow()) {
         buf.append("SingleRow=");
         buf.append(minIndex);
      } else {
         buf.append("min=");
         buf.append(minIndex);
         buf.append(",max=");
         buf.append(maxIndex);
      }
      buf.append("]; ");
      buf.append("subSelection=");
      buf.append(subSelection);
      return buf.toString();
   }

   @Override
   public int hashCode() {
      // Uses only the range and bit set, a subset of what equals compares, so equal selections
      // still hash alike.
      return 1000000 * minIndex + maxIndex + (isIndexSelected == null ? 0 : isIndexSelected.hashCode());
   }
}
