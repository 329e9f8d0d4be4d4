package com.im.df.api.ddl;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.im.commons.Callback;
import com.im.df.api.ddl.impl.InvalidationListener;
import com.im.df.api.util.DIFUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Collection of {@link DFItem} utilities.
 *
 *
 */
public final class DFItems {
    
    /**
     * Registers a callback on the item's invalidation, delegating to InvalidationListener.
     */
    public static <T extends DFItem> void onInvalidate(final T item, final Callback<? super T> callback) {
        InvalidationListener.onInvalidation(item, callback);
    }


    private DFItems() {

    }

    /**
     * Find {@link DFItem} with given id.
     *
     * @param <T> DFItem type
     * @param items list of items
     * @param id id to find
     * @return item with given id or <code>null</code> if not found
     */
    public static <T extends DFItem> T findItemById(final Iterable<T> items, final String id) {
        // Both arguments are required, and null throws NullPointerException with the argument
        // name. The search is linear and returns the first match, so duplicates after it are never
        // seen.
        Preconditions.checkNotNull(items, "items");
        Preconditions.checkNotNull(id, "id");

        for (final T item : items) {
            if (item.getId().equals(id)) {
                return item;
            }
        }

        return null;
    }
    
    /**
     * Finds all {@link DFItem}s with given ids.
     *
     * @param <T> DFItem type
     * @param items list of items
     * @param ids ids to find
     * @return items matching given ids
     */
    public static <T extends DFItem> Iterable<T> findItemsByIds(final Iterable<T> items, final String... ids) {
        // The varargs array is checked here, then wrapped and handled by the Iterable overload.
        Preconditions.checkNotNull(items, "items");
        Preconditions.checkNotNull(ids, "ids");

        return findItemsByIds(items, Arrays.asList(ids));
    }

    /**
     * Finds all {@link DFItem}s with given ids.
     *
     * @param <T> DFItem type
     * @param items list of items
     * @param ids ids to find
     * @return items matching given ids
     */
    public static <T extends DFItem> Iterable<T> findItemsByIds(final Iterable<T> items, final Iterable<? extends String> ids) {
        Preconditions.checkNotNull(items, "items");
        Preconditions.checkNotNull(ids, "ids");

        // The ids are copied into a set once, so each membership test is a hash lookup and later
        // changes to ids do not affect the filter. The returned Iterable is a lazy Guava view over
        // items, evaluated again on each iteration.
        final Set<String> finalIds = Sets.newHashSet(ids);
        return Iterables.filter(items, new Predicate<DFItem>() {

            @Override
            public boolean apply(final DFItem item) {
                return finalIds.contains(item.getId());
            }
        });
    }
    
    /**
     * Search for DFItems that have got a specific capability and provides functionality of capability's interface.
     * @param <T> DFItem type
     * @param <C> capability type
     * @param items items to search
     * @param capabilityClass capability to look for
     * @return items having the capability
     */
    public static<T extends DFItem, C extends DFCapability> List<T> findItemsWithCapability(final List<T> items, final Class<C> capabilityClass) {
        // Keeps input order and returns a new mutable list. An empty input gives an empty list.
        final List<T> filtered = new ArrayList<>();
        for(final T item: items) {
            final DFCapability cap = DIFUtilities.findCapability(item, capabilityClass);
            if(cap != null) {
                filtered.add(item);
            }
        }
        return filtered;
    }
    
    /**
     * Sort items in alphabetical order and return a copy of sorted collection (defensive).
     * 
     */
    public static<T extends DFItem> List<T> alphabeticallySortedCopy(final Iterable<T> items) {
        // Compares names ignoring case. The sort is stable, so items whose names differ only in
        // case keep their input order. A null name throws NullPointerException.
        return Ordering.from(new Comparator<T>() {
            @Override
            public int  compare(final T o1, final T o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        }).sortedCopy(items);
          
    }
    
    /**
     * Prints items on standard output in a readable format.
     * @param items items to print
     */
    public static void prettyPrint(final DFContainer<? extends DFItem> items) {
        prettyPrint(items, false);
    }
    
    public static void prettyPrint(final DFContainer<? extends DFItem> items, final boolean details) {
        // Writes one line per item to standard output. With details set, the item's toString
        // follows on an indented line.
        for (final DFItem item : items.getItems()) {
            System.out.println(item.getName() + " (id: " + item.getId() + ")");
            if (details) {
                System.out.println("  details: " + item);
            }
        }
    }


    public static final class Predicates {

        private Predicates() {
        }

        /**
         * Predicate returns true if item is valid, i.e. {@link DFItem#isValid() } returns true.
         * @return isValid predicate
         */
        public static <T extends DFItem> Predicate<T> isValid() {
            return new Predicate<T>() {
                @Override
                public boolean apply(final T item) {
                    return item.isValid();
                }
            };
        }

    }

    public static final class Functions {

        private Functions() {
        }

        /**
         * Function which returns an ID of the DFItem.
         * @return ids
         */
        public static Function<DFItem, String> toIDs() {
            return new Function<DFItem, String>() {

                @Override
                public String apply(final DFItem item) {
                    return item.getId();
                }
            };
        }

        /**
         * Function which returns a name of the DFItem.
         * @return names
         */
        public static Function<DFItem, ? extends String> toNames() {
            return new Function<DFItem, String>() {

                @Override
                public String apply(final DFItem item) {
                    return item.getName();
                }
            };
        }

    }

}
