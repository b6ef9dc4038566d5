/*
 * Plain public fields describe one installer download. The object is Serializable, so it can
 * travel as a whole.
 */
package com.brilalia.cuotibang.entity;

import java.io.Serializable;

/**
 * 一次安装包下载（交给 UpdateVersionService）
 */
public class DownloadItemBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 通知栏显示的标题 */
	public String title;
	/** 下载完成后的保存路径 */
	public String save_path;
	/** 文件大小（字节），下载的字节数与之相等才算完成 */
	public long total_size;
	/** 下载地址 */
	public String url;
}
