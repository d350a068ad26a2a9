/*
 * Declares an empty final class with no members.
 */
package com.ralrano.rn.growth.rn;

public final class e_2 {
}
