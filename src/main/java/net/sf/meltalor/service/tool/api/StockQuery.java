/*
 * Declares a RequestHandle subtype that adds no members of its own.
 */
package net.sf.meltalor.service.tool.api;

import net.sf.meltalor.util.service.api.RequestHandle;

public interface StockQuery extends RequestHandle {

	
}
