/*
 * Query implementation that returns null for every input, ignoring the stocks given.
 */
package net.sf.meltalor.service.tool.impl.process.stock;

import java.util.List;

public class StockQueryCache extends AbstractStockQuery {
	@Override
	public List<Stock> query(List<Stock> stocks) {
		return null;
	}
}
