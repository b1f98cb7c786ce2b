/*
 * Three language choices: follow the system, simplified Chinese or English.
 */
package com.privetec.sdk.api.model.options

enum class LanguagePreference {
    FollowSystem, ChineseSimplified, English
}
