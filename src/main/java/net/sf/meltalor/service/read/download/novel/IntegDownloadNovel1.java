/*
 * Command-line entry that launches the Spring context from spring_config.xml and then runs
 * DownloadNovel1's storeNovels.
 */
package net.sf.meltalor.service.read.download.novel;

import net.sf.meltalor.util.SpringInstance;

public final class IntegDownloadNovel1 {

    /**
     * 不让类初始化
     */
    private IntegDownloadNovel1() {
    }

    public static void main(String[] args) throws InterruptedException {
        SpringInstance.launch("spring_config.xml");
        new DownloadNovel1().storeNovels();
    }
}
