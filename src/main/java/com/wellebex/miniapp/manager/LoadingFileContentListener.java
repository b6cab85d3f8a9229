package com.wellebex.miniapp.manager;

/**
 * 读取文件内容的异步回调
 */
public interface LoadingFileContentListener {

    /**
     * 获取到文件的内容
     * @param fileContent 文件的内容
     */
    public void onFileLoaded(String fileContent);
}
