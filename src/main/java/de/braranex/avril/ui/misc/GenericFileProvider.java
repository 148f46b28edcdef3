/*
 * Subclasses the AndroidX FileProvider, adding and overriding nothing, so it behaves exactly as
 * FileProvider.
 */
package de.braranex.avril.ui.misc;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
