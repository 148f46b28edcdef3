/*
 * A serializable holder for an error code and its description, both public fields.
 */
package de.braranex.avril.rest;

import java.io.Serializable;

public class AvrilAPIError implements Serializable {
	public String error;
	public String error_description;
}
