/*
 * Provides typed read and write helpers over Android SharedPreferences for a named XML file, which
 * defaults to SDK_DEFAULT_SP_FILE_NAME. Most methods go through getPreferences, which takes the
 * given Context or else ApplicationContextProvider.autoContext, and keeps only the default-file
 * instance in sp. If no preferences object can be obtained, writes do nothing and scalar reads
 * return the caller's default; set, map and getAll reads return null instead. Writes use apply,
 * except putStringSync, which commits and logs the result. The map and object helpers store values
 * as JSON strings through Gson.
 */
package com.privetec.sdk.core.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

/**
 * sp 工具类
 * 依赖了 [ApplicationContextProvider]
 */
object SharePreferenceUtils {
    /**
     * Prefix added to this object's log messages.
     */
    private const val TAG = "SharePreferenceUtils# "
    /**
     * Holds the default-file instance once getPreferences has obtained it; it stays null until
     * then and is set nowhere else.
     */
    private var sp: SharedPreferences? = null

    /**
     * 获取 sp 实例
     */
    private fun getPreferences(
        xmlFileName: String,
        context: Context? = null
    ): SharedPreferences? {
        // A cache hit needs both a cached instance and the default file name, and on a hit any
        // context passed in is ignored; every other file name is looked up again on each call.
        return if (sp != null && xmlFileName == SDK_DEFAULT_SP_FILE_NAME) {
            LogUtils.d({ TAG }) {
                "getPreferences use cached sp"
            }
            sp
        } else {
            var preferences: SharedPreferences? = null
            // If context is null and autoContext is also null, the !! throws; the catch below
            // absorbs it and the method returns null.
            try {
                // 获取上下文，如果内部传入，则使用内部传入的 context 对象，否则尝试自动获取
                val ctx: Context = context ?: ApplicationContextProvider.autoContext!!
                preferences = ctx.getSharedPreferences(
                    xmlFileName,
                    Context.MODE_PRIVATE
                )
                // 只缓存默认文件的实例
                if (xmlFileName == SDK_DEFAULT_SP_FILE_NAME) sp = preferences
            } catch (e: Throwable) {
                // Any Throwable is logged and dropped, so preferences stays null and callers take
                // their null or default path.
                printStackTrace { e }
            }
            // This returns straight out of the function; for non-default files nothing is cached.
            return preferences
        }
    }

    /**
     * 字符串存入 sp
     *
     * @param key 字符串键
     * @param value 字符串值
     * @param context 上下文
     * @param xmlFileName 文件名称
     */
    fun putString(
        key: String,
        value: String,
        context: Context? = null,
        xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME
    ) {
        // When preferences are unavailable, edit is null and both following calls are skipped, so
        // the write is lost without any error.
        val edit = getPreferences(xmlFileName, context)?.edit()
        edit?.putString(key, value)
        // apply updates the in-memory values at once and writes to disk in the background, and it
        // reports no success value.
        edit?.apply()
    }

    /**
     * Blocking variant of putString that waits for the disk write and logs whether it succeeded.
     */
    fun putStringSync(
        key: String,
        value: String,
        context: Context? = null,
        xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME
    ) {
        // Returns early, without a log line, when no preferences object is available.
        val edit = getPreferences(xmlFileName, context)?.edit() ?: return
        edit.putString(key, value)
        // commit blocks until the write finishes and returns true on success; the key, value and
        // result are then logged at info level.
        val result =
            edit.commit()
        LogUtils.i(TAG, "putStringSync key = $key value = $value result = $result")
    }

    /**
     * 从 sp 中获取字符串
     *
     * @param key 字符串键
     * @param defaultValue 默认字符串值
     * @param context 上下文
     * @param xmlFileName 文件名称
     */
    fun getString(
        key: String,
        defaultValue: String,
        context: Context? = null,
        xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME
    ): String {
        // Falls back to defaultValue both when preferences are unavailable and when getString
        // yields null.
        return getPreferences(xmlFileName, context)?.getString(
            key,
            defaultValue
        ) ?: defaultValue
    }

    /**
     * 存入 map 数据
     *
     * @param key 字符串键
     * @param map 键值对数据
     * @param context 上下文
     * @param xmlFileName 文件名称
     */
    fun putMap(
        key: String,
        map: Map<String, Any?>,
        context: Context? = null,
        xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME
    ) {
        // Skips getPreferences and autoContext: with a null context, preferences is null and
        // nothing is stored.
        val preferences = context?.getSharedPreferences(
            xmlFileName,
            Context.MODE_PRIVATE
        )
        // 序列化成字符串
        val gson = Gson()
        // For example, mapOf("a" to 1) is stored as {"a":1}.
        val jsonString = gson.toJson(map)  // 将参数转为 JSON 字符串
        // 存入 sp 中
        preferences?.edit()?.putString(key, jsonString)?.apply()
    }

    /**
     * 从 sp 中获取 map 数据
     *
     * @param key 字符串键
     * @param context 上下文
     * @param xmlFileName 文件名称
     */
    fun getMap(key: String, context: Context? = null, xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME):Map<String, Any?>? {
        // Like putMap, this works only with an explicit context; without one it parses "".
        val preferences = context?.getSharedPreferences(
            xmlFileName,
            Context.MODE_PRIVATE
        )
        // Gson reads JSON numbers into a Map<String, Any?> as Double, so a stored {"a":1} comes
        // back with 1.0; malformed JSON throws to the caller.
        val gson = Gson()
        // A missing key or a null context gives "", and Gson parses that to null.
        val jsonString = preferences?.getString(key, "") ?: ""

        // map 的泛型类型
        val type = object : TypeToken<Map<String, Any?>>() {}.type

        // 转为 map
        return gson.fromJson(jsonString, type)
    }

    /**
     * Writes several pairs through one editor and one apply.
     */
    fun puts(
        context: Context? = null, xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME,
        vararg args: Pair<String, Any>
    ) {
        val edit = getPreferences(xmlFileName, context)?.edit()
        edit?.let {
            // Only String, Int, Long, Float and Boolean values are written, and other types are
            // skipped without notice; puts(args = arrayOf("a" to 1, "b" to 2.0)) stores only "a",
            // because 2.0 is a Double.
            args.forEach { p ->
                when (p.second) {
                    is String -> {
                        it.putString(p.first, p.second as String)
                    }
                    is Int -> {
                        it.putInt(p.first, p.second as Int)
                    }
                    is Long -> {
                        it.putLong(p.first, p.second as Long)
                    }
                    is Float -> {
                        it.putFloat(p.first, p.second as Float)
                    }
                    is Boolean -> {
                        it.putBoolean(p.first, p.second as Boolean)
                    }
                }
            }
            // A single apply saves all accepted pairs together, and if a key repeats, the last
            // pair for it wins.
            it.apply()
        }
    }

    fun putStringSet(
        key: String,
        value: Set<String>,
        context: Context? = null, xmlFileName:
        String = SDK_DEFAULT_SP_FILE_NAME
    ) {
        val edit = getPreferences(xmlFileName, context)?.edit()
        edit?.putStringSet(key, value)
        edit?.apply()
    }

    /**
     * value is the default returned when the key is absent.
     */
    fun getStringSet(
        key: String,
        value: Set<String>,
        context: Context? = null,
        xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME
    ): Set<String>? {
        // Unlike the scalar getters, this returns null rather than the default when preferences
        // are unavailable.
        return getPreferences(xmlFileName, context)?.getStringSet(key, value)
    }

    fun putInt(key: String, value: Int, context: Context? = null, xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME) {
        val edit = getPreferences(xmlFileName, context)?.edit()
        edit?.putInt(key, value)
        edit?.apply()
    }

    fun getInt(
        key: String,
        defValue: Int,
        context: Context? = null,
        xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME
    ): Int {
        // If the key holds a value of another type, SharedPreferences throws ClassCastException
        // here instead of returning defValue.
        return getPreferences(xmlFileName, context)?.getInt(key, defValue) ?: defValue
    }

    fun putLong(key: String, value: Long, context: Context? = null, xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME) {
        val edit = getPreferences(xmlFileName, context)?.edit()
        edit?.putLong(key, value)
        edit?.apply()
    }

    fun getLong(
        key: String,
        defValue: Long,
        context: Context? = null,
        xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME
    ): Long {
        return getPreferences(xmlFileName, context)?.getLong(key, defValue) ?: defValue
    }

    fun putFloat(key: String, value: Float, context: Context? = null, xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME) {
        val edit = getPreferences(xmlFileName, context)?.edit()
        edit?.putFloat(key, value)
        edit?.apply()
    }

    fun getFloat(
        key: String,
        defValue: Float,
        context: Context? = null, xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME
    ): Float {
        return getPreferences(xmlFileName, context)?.getFloat(key, defValue) ?: defValue
    }

    fun putBoolean(key: String, value: Boolean, context: Context? = null, xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME) {
        val edit = getPreferences(xmlFileName, context)?.edit()
        edit?.putBoolean(key, value)
        edit?.apply()
    }

    fun getBoolean(
        key: String,
        defValue: Boolean,
        context: Context? = null,
        xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME
    ): Boolean {
        return getPreferences(xmlFileName, context)?.getBoolean(key, defValue) ?: defValue
    }

    /**
     * Note that xmlFileName comes before context here, the reverse of the put and get methods.
     */
    fun remove(key: String, xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME, context: Context? = null) {
        val edit = getPreferences(xmlFileName, context)?.edit()
        edit?.remove(key)
        edit?.apply()
    }

    /**
     * Removes every key in the named file; this method has no default file name, so the caller
     * must give one.
     */
    fun clear(xmlFileName: String, context: Context? = null) {
        val edit = getPreferences(xmlFileName, context)?.edit()
        edit?.clear()
        edit?.apply()
    }

    fun contains(key: String, xmlFileName: String, context: Context? = null): Boolean {
        val preferences = getPreferences(xmlFileName, context)
        // Reports false both for an absent key and when preferences are unavailable.
        return preferences?.contains(key)?: false
    }

    fun getAll(xmlFileName: String, context: Context? = null):Map<String, *>? {
        val preferences = getPreferences(xmlFileName, context)
        // Returns null when preferences are unavailable.
        return preferences?.all
    }

    /**
     * The overloads from here on pass a null context, so getPreferences uses the cache or
     * autoContext.
     */
    fun putString(key: String, value: String, xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME) {
        putString(key, value, null, xmlFileName)
    }

    fun getString(key: String, defaultValue: String, xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME): String {
        return getString(key, defaultValue, null, xmlFileName)
    }

    /**
     * Because the vararg follows xmlFileName, a call that omits the file name must pass the pairs
     * by name as args.
     */
    fun puts(xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME, vararg args: Pair<String, Any>) {
        puts(null, xmlFileName, *args)
    }

    fun putStringSet(key: String, value: Set<String>, xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME) {
        putStringSet(key, value, null, xmlFileName)
    }

    fun getStringSet(key: String, value: Set<String>, xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME): Set<String>? {
        return getStringSet(key, value, null, xmlFileName)
    }

    fun putInt(key: String, value: Int, xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME) {
        putInt(key, value, null, xmlFileName)
    }

    fun getInt(key: String, defValue: Int, xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME): Int {
        return getInt(key, defValue, null, xmlFileName)
    }

    fun putLong(key: String, value: Long, xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME) {
        putLong(key, value, null, xmlFileName)
    }

    fun getLong(key: String, defValue: Long, xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME): Long {
        return getLong(key, defValue, null, xmlFileName)
    }

    fun putFloat(key: String, value: Float, xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME) {
        putFloat(key, value, null, xmlFileName)
    }

    fun getFloat(key: String, defValue: Float, xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME): Float {
        return getFloat(key, defValue, null, xmlFileName)
    }

    fun putBoolean(key: String, value: Boolean, xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME) {
        putBoolean(key, value, null, xmlFileName)
    }

    fun getBoolean(key: String, defValue: Boolean, xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME): Boolean {
        return getBoolean(key, defValue, null, xmlFileName)
    }

    /**
     * 将对象序列化为 JSON 字符串后存入 sp
     */
    internal fun putObject(key: String, obj: Any, xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME) {
        // Serialised with obj.toJson() and saved through the async putString path.
        putString(key, obj.toJson(), xmlFileName)
    }

    /**
     * 从 sp 中读取 JSON 字符串并反序列化为对象，失败时返回 null
     */
    internal inline fun <reified T> getObject(
        key: String,
        defaultValue: String,
        xmlFileName: String = SDK_DEFAULT_SP_FILE_NAME
    ): T? {
        // When the key is missing, defaultValue is parsed as JSON in the same way as a stored
        // value, so the caller's default decides the fallback result.
        val json = getString(key, defaultValue, xmlFileName)
        return try {
            // Since T is reified, the TypeToken keeps the full generic type at each call site, for
            // example List<String>, so Gson builds the right element types.
            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
        } catch (e: JsonParseException) {
            // Parse failures are logged and turned into null.
            printStackTrace { e }
            null
        } catch (e: Exception) {
            // Any other exception, such as a Gson type mismatch, also yields null.
            printStackTrace { e }
            null
        }
    }
}
