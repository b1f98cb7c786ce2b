/*
 * Declares a FileProvider subclass that adds no behavior of its own.
 */
package com.privetec.sdk.qq

import androidx.core.content.FileProvider

class QQShareFileProvider : FileProvider() {
}
