package net.sf.meltalor.service.tool.download;

import net.sf.meltalor.util.SpringInstance;

/**
 * 集成下载.星座+生肖+血型(luck list).
 */
public final class IntegDownloadLuckStar {

	private IntegDownloadLuckStar() {
	}

	public static void main(String[] args) {
		SpringInstance.launch("spring_config.xml");
		new LuckDownload().downloadStar();
	}
}
