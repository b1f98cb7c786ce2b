package com.privetec.sdk.agora

import androidx.core.content.FileProvider

/**
 * 小红书分享文件时需要的 FileProvider，直接继承 AndroidX 中的
 */
class AgoraShareFileProvider : FileProvider() {
}
