/*
 * Declares a FileProvider subclass that adds no behavior of its own.
 */
package com.privetec.sdk.weixin

import androidx.core.content.FileProvider

class WeixinShareFileProvider : FileProvider()
