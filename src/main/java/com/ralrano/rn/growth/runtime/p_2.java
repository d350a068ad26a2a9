/*
 * Declares an empty final class with no members.
 */
package com.ralrano.rn.growth.runtime;

public final class p_2 {
}
