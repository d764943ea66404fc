/*
 * Extracts quote fields from an HTML page by sequential string searching. Each step finds a
 * marker, reads the text between the next '>' and '<', and cuts content past it, so the steps must
 * follow the order in which the fields appear on the page. If the top date span is missing, an
 * empty Stock is returned. Any other failure, such as a missing marker or a bad number, is logged
 * and yields null. query returns null without fetching anything.
 */
package net.sf.meltalor.service.tool.impl.process.stock;

import java.util.List;

public class StockQueryYahooCn extends AbstractStockQuery {
	private static final String PREFIXURL = "http://cn.finance.yahoo.com/q?s=";

	@Override
	protected List<Stock> query(List<Stock> stocks) {
		return null;

	}

	private Stock parse(String content) {
		try {
			Stock stock = new Stock();
			int index1 = 0;
			int index2 = 0;
			// When this marker is absent, the result is a blank Stock, not null.
			index1 = content.indexOf("<span id=\"top_date\">");
			if(index1 == -1){
				return stock;
			}
			content = content.substring(index1);

			index1 = content.indexOf(">");
			index2 = content.indexOf("</span>", index1 + 1);
			stock.setCurrentTime(content.substring(index1 + 1, index2));
			content = content.substring(index2);

			// The name runs up to '(' and the code runs from there to the next '.', so
			// "Name(600597.X)" gives name "Name" and code "600597".
			index1 = content.indexOf(">");
			index2 = content.indexOf("(", index1 + 1);
			stock.setStockName(content.substring(index1 + 1, index2));

			index1 = index2;
			index2 = content.indexOf(".", index1 + 1);
			stock.setStockCode(content.substring(index1 + 1, index2));
			content = content.substring(index2);

			index1 = content.indexOf(">");
			index2 = content.indexOf("<", index1 + 1);
			stock.setCurrentPrice(Double.parseDouble(content.substring(
					index1 + 1, index2)));
			content = content.substring(index2);

			// This parenthesized part is located only to move content past it; nothing from it is
			// stored.
			index1 = content.indexOf("<cite");
			index1 = content.indexOf(">", index1 + 1);
			index2 = content.indexOf("(", index1 + 1);
			index1 = index2;
			index2 = content.indexOf(")", index1 + 1);
			content = content.substring(index2);

			// Each labelled field repeats one pattern: find the label, take the text between the
			// next '>' and '<', and cut at that '<'.
			index1 = content.indexOf("今开盘");
			index1 = content.indexOf(">", index1 + 1);
			index2 = content.indexOf("<", index1 + 1);
			stock.setOpenPrice(Double.parseDouble(content.substring(index1 + 1,
					index2)));
			content = content.substring(index2);

			index1 = content.indexOf("最高价");
			index1 = content.indexOf(">", index1 + 1);
			index2 = content.indexOf("<", index1 + 1);
			stock.setHighest(Double.parseDouble(content.substring(index1 + 1,
					index2)));
			content = content.substring(index2);

			index1 = content.indexOf("成交量");
			index1 = content.indexOf(">", index1 + 1);
			index2 = content.indexOf("<", index1 + 1);
			// Long.parseLong rejects separators and decimal points, and such a value sends the
			// whole parse to the null return.
			stock.setVolume(Long
					.parseLong(content.substring(index1 + 1, index2)));
			content = content.substring(index2);

			index1 = content.indexOf("涨停价");
			index1 = content.indexOf(">", index1 + 1);
			index2 = content.indexOf("<", index1 + 1);
			stock.setHighStop(Double.parseDouble(content.substring(index1 + 1,
					index2)));
			content = content.substring(index2);

			index1 = content.indexOf("前收盘");
			index1 = content.indexOf(">", index1 + 1);
			index2 = content.indexOf("<", index1 + 1);
			stock.setPrevClosePrice(Double.parseDouble(content.substring(
					index1 + 1, index2)));
			content = content.substring(index2);

			index1 = content.indexOf("最低价");
			index1 = content.indexOf(">", index1 + 1);
			index2 = content.indexOf("<", index1 + 1);
			stock.setLowest(Double.parseDouble(content.substring(index1 + 1,
					index2)));
			content = content.substring(index2);

			index1 = content.indexOf("跌停价");
			index1 = content.indexOf(">", index1 + 1);
			index2 = content.indexOf("<", index1 + 1);
			stock.setLowStop(Double.parseDouble(content.substring(index1 + 1,
					index2)));
			content = content.substring(index2);

			// 走势图url
			index1 = content.indexOf("id=\"flash_img\"");
			index1 = content.indexOf("http", index1 + 1);
			index2 = content.indexOf("&name=", index1 + 1);

			// 五档买卖
			index1 = content.indexOf("id=\"five_price\"");
			// index1 points at "<tbody>" itself, so the tag is part of the substring and is
			// removed by the tag regex below.
			index1 = content.indexOf("<tbody>", index1 + 1);
			index2 = content.indexOf("</tbody>", index1);
			String fivePrice = content.substring(index1, index2);
			// Row ends become CRLF, cell ends become spaces, the remaining tags are removed, and
			// spaces around line breaks are trimmed: "<tr><td>a</td><td>b</td></tr>" becomes "a
			// b".
			fivePrice = fivePrice.replaceAll("</tr>", "\r\n");
			fivePrice = fivePrice.replaceAll("</td>", " ");
			fivePrice = fivePrice.replaceAll("<.*?>", "");
			fivePrice = fivePrice.replaceAll(" *\r\n *", "\r\n");
			stock.setFivePrice(fivePrice.trim());

			return stock;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}
	
	
}
