/*
 * Command-line entry that launches the Spring context from spring_config.xml and then runs
 * DownloadNovel2's storeNovels.
 */
package net.sf.meltalor.service.read.download.novel;

import net.sf.meltalor.util.SpringInstance;

public final class IntegDownloadNovel2 {

    /**
     * 不让类初始化
     */
    private IntegDownloadNovel2() {
    }

    public static void main(String[] args) throws InterruptedException {
        SpringInstance.launch("spring_config.xml");
        new DownloadNovel2().storeNovels();
    }
}
