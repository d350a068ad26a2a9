/*
 * Declares an empty final class with no fields or methods.
 */
package com.ralrano.rn.growth;

public final class m_2 {}
