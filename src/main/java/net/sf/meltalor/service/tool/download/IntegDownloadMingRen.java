package net.sf.meltalor.service.tool.download;

import net.sf.meltalor.util.SpringInstance;

/**
 * 集成下载.名人档案(find person).
 */
public final class IntegDownloadMingRen {

	private IntegDownloadMingRen() {
	}

	public static void main(String[] args) {
		SpringInstance.launch("spring_config.xml");
		new DownloadMingRen().storeMingRen();
	}
}
