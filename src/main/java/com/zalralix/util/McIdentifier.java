package com.zalralix.util;

import java.io.Serializable;
import java.util.UUID;

/**
 * Base class of identifiers: each new instance gets its own value.
 * <P>
 * Subclasses decide who may create ids, and compare them by reference.
 */
public abstract class McIdentifier implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String value = UUID.randomUUID().toString();

	/**
	 * Creates an identifier with a new unique value.
	 */
	protected McIdentifier() {
	}

	/**
	 * Returns the value of this identifier.
	 *
	 * @return the value as a string.
	 */
	public String asString() {
		return value;
	}
}
