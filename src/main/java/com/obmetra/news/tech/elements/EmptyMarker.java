/*
 * Declares an interface with no members, so implementing it adds only a type.
 */
package com.obmetra.news.tech.elements;

public interface EmptyMarker {
}
