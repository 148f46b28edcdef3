/*
 * Declares an empty public class with no fields, methods or superclass.
 */
package de.braranex.avril.ui.misc;

public class CustomLinkMovementMethod {
}
