/*
 * Declares an empty public class with no fields or methods.
 */
package de.braranex.avril.sync;

public class LentItemsProvider {
}
