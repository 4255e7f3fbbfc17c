/*
 * Empty abstract base type with only a no-argument constructor.
 */
package com.obnevio.stoneage.security;

public abstract class SecurityBase {
	public SecurityBase() {
	}
}
