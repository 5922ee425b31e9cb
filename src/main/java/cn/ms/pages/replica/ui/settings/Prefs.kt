/*
 * Stores settings in one private SharedPreferences file, opened on first use from the application
 * context and then cached. Every typed getter and setter goes through init, so callers never open
 * the file themselves. Setters use apply, which updates memory at once and writes to disk in the
 * background. keyOf turns a view's resource entry name into a preference key.
 */
package cn.ms.pages.replica.ui.settings

import android.content.Context
import android.content.SharedPreferences

/**
 * 设置项持久化（SharedPreferences）。
 * - 开关（CheckBox）用 bool；
 * 要让某个开关真正“生效”，从 Prefs 取值即可。
 */
object Prefs {
    private const val FILE = "longniu_settings"
    @Volatile private var sp: SharedPreferences? = null

    /**
     * Opening through applicationContext keeps the cached instance from holding on to an Activity.
     */
    fun init(context: Context): SharedPreferences {
        if (sp == null) {
            sp = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        }
        return sp!!
    }

    /**
     * viewIdName：R.id 对应的英文名。
     * 去掉末尾的 "SwitchId"、"StId" 或 "Id"（只去第一个匹配的）得到 key。
     */
    fun keyOf(viewIdName: String): String {
        var k = viewIdName
        // SwitchId and StId are tried before Id because both also end in Id. So wifiSwitchId
        // becomes wifi, while trying Id first would give wifiSwitch.
        for (suf in arrayOf("SwitchId", "StId", "Id")) {
            if (k.endsWith(suf)) {
                k = k.dropLast(suf.length)
                break
            }
        }
        return k
    }

    fun getBool(context: Context, key: String, def: Boolean = false): Boolean =
        init(context).getBoolean(key, def)

    fun setBool(context: Context, key: String, value: Boolean) {
        init(context).edit().putBoolean(key, value).apply()
    }

    /** 整型设置项 */
    fun getInt(context: Context, key: String, def: Int = 0): Int =
        init(context).getInt(key, def)

    fun setInt(context: Context, key: String, value: Int) {
        init(context).edit().putInt(key, value).apply()
    }

    /** 长整型设置项 */
    fun getLong(context: Context, key: String, def: Long = 0L): Long =
        init(context).getLong(key, def)

    fun setLong(context: Context, key: String, value: Long) {
        init(context).edit().putLong(key, value).apply()
    }

    fun getFloat(context: Context, key: String, def: Float = 0f): Float =
        init(context).getFloat(key, def)

    fun setFloat(context: Context, key: String, value: Float) {
        init(context).edit().putFloat(key, value).apply()
    }

    fun getString(context: Context, key: String, def: String = ""): String =
        init(context).getString(key, def) ?: def

    fun setString(context: Context, key: String, value: String) {
        init(context).edit().putString(key, value).apply()
    }
}
