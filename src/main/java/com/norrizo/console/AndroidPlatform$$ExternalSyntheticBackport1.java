/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.norrizo.console;

public final class AndroidPlatform$$ExternalSyntheticBackport1 {
}
