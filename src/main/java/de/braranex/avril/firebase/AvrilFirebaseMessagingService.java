/*
 * Declares an empty class with no fields or methods.
 */
package de.braranex.avril.firebase;

public class AvrilFirebaseMessagingService {
}
