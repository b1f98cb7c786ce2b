package com.privetec.sdk.douyin.open

import androidx.core.content.FileProvider

/**
 * 抖音分享文件提供
 *
 */
public class DouyinShareFileProvider : FileProvider()
