/*
 * Backs up and restores the app's local SQLite database as a zip of JSON files. export opens the
 * database read-only, writes a manifest entry and then one JSON array per existing table,
 * reporting progress after each. restore reads every entry into memory first, checks the manifest
 * version, and only then writes the selected tables inside one transaction. Both rely on dumpTable
 * and insertRows, so values round-trip through JSON: integers as longs, and blobs as Base64 text
 * that is decoded again by column name. Each operation opens its own database handle and closes it
 * in finally.
 */
package cn.ms.pages.replica.feature.importer

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 离线备份 / 恢复 —— 直接读写本地 SQLite 文件。
 *
 * 这是"全表 dump"格式，不带转译：导出即把每张表摊成 JSON。
 *
 * 文件格式：`longniu_backup_<ts>.lnbak`（zip），内含：
 *
 * ```
 * manifest.json        { version: 1, exportedAt: <ms>, app: "cn.ms.pages.replica", tables: [...] }
 * tables/books.json    JSONArray，每行是 JSONObject
 * tables/chapters.json
 * tables/history.json
 * tables/source.json
 * tables/downloads.json
 * tables/setting.json
 * ```
 */
class BackupManager(private val context: Context) {

    /**
     * FORMAT_VERSION is written into the manifest, and restore rejects any file whose version is
     * higher.
     */
    companion object {
        /** 备份文件格式版本。 */
        const val FORMAT_VERSION = 1
        const val EXTENSION = "lnbak"
        const val DB_NAME = "longniu.db"

        /** 默认导出的表集合。 */
        val DEFAULT_TABLES = listOf(
            "books", "chapters", "history", "source", "downloads", "setting",
        )

        /** 备份文件建议文件名。 */
        fun suggestFileName(): String {
            // Locale.US keeps the digits ASCII whatever the device locale; the timestamp has
            // one-second resolution, so two calls within the same second give the same name.
            val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(Date())
            return "longniu_backup_$ts.$EXTENSION"
        }
    }

    /**
     * Both export and restore call this from inside withContext(Dispatchers.IO), so it runs on an
     * IO thread rather than the caller's thread.
     */
    interface Progress {
        /** 每处理完一张表汇报一次。 */
        fun onProgress(table: String, done: Int, total: Int)
    }

    /** 备份结果。`rowCounts` 仅恢复场景有值。 */
    data class Result(
        val ok: Boolean,
        val message: String,
        val file: File? = null,
        val rowCounts: Map<String, Int> = emptyMap(),
    )

    // ===============  数据文件访问  ===============

    /** 数据库文件；不存在时返回 null。 */
    fun databaseFile(): File? {
        /**
         * getDatabasePath only builds the path and does not create the file, hence the existence
         * check.
         */
        val f = context.getDatabasePath(DB_NAME)
        return f.takeIf { it.exists() }
    }

    fun databaseExists(): Boolean = databaseFile() != null

    // ===============  导出  ===============

    /**
     * 把数据库摊成 zip 写入 [target]。
     * 失败时删除半成品文件，[Result.ok] false。
     */
    suspend fun export(
        target: File,
        tables: List<String> = DEFAULT_TABLES,
        progress: Progress? = null,
    ): Result = withContext(Dispatchers.IO) {
        // With no database file there is nothing to export, so this fails before any target file
        // is created.
        val src = databaseFile()
            ?: return@withContext Result(false, "找不到数据库文件，先初始化一次数据层")

        // Declared outside try so that finally can close the handle even when a later step throws.
        var opened: SQLiteDatabase? = null
        try {
            // Opened read-only so the export cannot alter the data it is copying.
            val db = SQLiteDatabase.openDatabase(src.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            opened = db

            // 确保目录先存在
            target.parentFile?.mkdirs()

            // Sum of the rows across all written tables, used only in the result message.
            var totalRows = 0
            ZipOutputStream(BufferedOutputStream(FileOutputStream(target))).use { zip ->
                // manifest
                val manifest = JSONObject().apply {
                    put("version", FORMAT_VERSION)
                    put("exportedAt", System.currentTimeMillis())
                    put("app", "cn.ms.pages.replica")
                    // The manifest lists every requested table, including any that are later
                    // skipped because they do not exist.
                    put("tables", JSONArray(tables))
                }
                zip.putNextEntry(ZipEntry("manifest.json"))
                zip.write(manifest.toString().toByteArray(Charsets.UTF_8))
                zip.closeEntry()

                // 每张表一个 JSON 文件
                tables.forEachIndexed { i, table ->
                    if (!tableExists(db, table)) {
                        // A missing table gets no entry but still advances progress, so done
                        // always reaches total; for example, with six tables and no "downloads"
                        // table, the fifth call still reports 5 of 6.
                        progress?.onProgress(table, i + 1, tables.size)
                        return@forEachIndexed
                    }
                    // The whole table is built in memory as one JSONArray before it is written.
                    val rows = dumpTable(db, table)
                    totalRows += rows.length()
                    // Entry names follow tables/<name>.json, which restore parses back into the
                    // table name.
                    zip.putNextEntry(ZipEntry("tables/$table.json"))
                    zip.write(rows.toString().toByteArray(Charsets.UTF_8))
                    zip.closeEntry()
                    progress?.onProgress(table, i + 1, tables.size)
                }
            }
            Result(true, "已导出 $totalRows 行", file = target)
        } catch (e: Exception) {
            // Deletes the partly written zip so that a failed export leaves no file that looks
            // like a backup.
            runCatching { target.delete() }
            Result(false, "导出失败：${e.message}")
        } finally {
            // Wrapped in runCatching so that a failing close cannot replace the Result already
            // produced.
            runCatching { opened?.close() }
        }
    }

    // ===============  恢复  ===============

    /**
     * 把 [source] 这份 *.lnbak* 备份回灌到本地数据库。
     *
     * @param replace true 时每张表先 `DELETE FROM`；否则直接 `INSERT OR REPLACE`。
     */
    suspend fun restore(
        source: File,
        replace: Boolean = false,
        tables: List<String>? = null,
        progress: Progress? = null,
    ): Result = withContext(Dispatchers.IO) {
        val dbFile = databaseFile()
            ?: return@withContext Result(false, "找不到数据库文件，先初始化一次数据层")
        // A zero-length file cannot be a valid zip, so it is rejected before the database is
        // opened.
        if (!source.exists() || source.length() == 0L) {
            return@withContext Result(false, "备份文件不存在或为空")
        }

        var opened: SQLiteDatabase? = null
        try {
            val db = SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
            opened = db

            val rowCounts = mutableMapOf<String, Int>()
            // Stays 0 when the manifest is absent or does not parse, and 0 passes the version
            // check below.
            var fileVersion = 0
            val tableJson = mutableMapOf<String, JSONArray>()
            // The whole archive is read before any write, so a malformed table entry throws here
            // while the database is still untouched.
            ZipInputStream(BufferedInputStream(FileInputStream(source))).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    val name = entry.name
                    when {
                        name == "manifest.json" -> {
                            val text = zip.readBytes().toString(Charsets.UTF_8)
                            val m = runCatching { JSONObject(text) }.getOrNull()
                            // optInt gives 0 when the key is missing or not numeric.
                            fileVersion = m?.optInt("version") ?: 0
                        }
                        name.startsWith("tables/") && name.endsWith(".json") -> {
                            // For example, "tables/books.json" becomes "books"; entries matching
                            // neither pattern are ignored.
                            val table = name.removePrefix("tables/").removeSuffix(".json")
                            tableJson[table] = JSONArray(zip.readBytes().toString(Charsets.UTF_8))
                        }
                    }
                    zip.closeEntry()
                    entry = zip.nextEntry
                }
            }

            // Checked only after the loop because the manifest may come anywhere in the zip.
            if (fileVersion > FORMAT_VERSION) {
                return@withContext Result(false, "备份来自更新的版本（v$fileVersion），本机只支持 v$FORMAT_VERSION")
            }
            if (tableJson.isEmpty()) {
                return@withContext Result(false, "备份包里没有表数据")
            }

            // A null argument restores every table found in the archive; a list limits the restore
            // to the tables it shares with the archive.
            val targetTables = tables?.toSet() ?: tableJson.keys
            // One transaction covers all tables, so an exception in the loop rolls back
            // everything, including tables already cleared.
            db.beginTransaction()
            try {
                for ((table, rows) in tableJson) {
                    if (table !in targetTables) continue
                    // Tables in the archive that are absent from the current schema are skipped
                    // and get no row count.
                    if (!tableExists(db, table)) continue
                    if (replace) {
                        db.execSQL("DELETE FROM `$table`")
                    }
                    val inserted = insertRows(db, table, rows)
                    // The table was cleared, so a row that can't go back would be lost: the whole
                    // restore rolls back instead.
                    if (replace && inserted < rows.length()) throw IllegalStateException("$table 有 ${rows.length() - inserted} 行写不回去")
                    rowCounts[table] = inserted
                    // done counts only the tables restored so far, while total is the number of
                    // tables in the archive.
                    progress?.onProgress(table, rowCounts.size, tableJson.size)
                }
                // Without this mark endTransaction rolls back, and an exception thrown in the loop
                // skips it.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            val total = rowCounts.values.sum()
            Result(true, "已恢复 $total 行", file = source, rowCounts = rowCounts)
        } catch (e: Exception) {
            // Reached for failures in opening, reading or writing; by then the inner finally has
            // already ended the transaction.
            Result(false, "恢复失败：${e.message}")
        } finally {
            runCatching { opened?.close() }
        }
    }

    // ===============  私有辅助  ===============

    /** 把一张表全部行摊成 [JSONArray] 返回。BLOB 字段 base64 编码后塞回。 */
    private fun dumpTable(db: SQLiteDatabase, table: String): JSONArray {
        val out = JSONArray()
        db.rawQuery("SELECT * FROM `$table`", null).use { c ->
            val cols = c.columnNames
            while (c.moveToNext()) {
                val obj = JSONObject()
                for (i in cols.indices) {
                    // Each cell's stored type decides its JSON type, so a column holding mixed
                    // types keeps each value's own type.
                    when (c.getType(i)) {
                        Cursor.FIELD_TYPE_NULL -> obj.put(cols[i], JSONObject.NULL)
                        Cursor.FIELD_TYPE_INTEGER -> obj.put(cols[i], c.getLong(i))
                        Cursor.FIELD_TYPE_FLOAT -> obj.put(cols[i], c.getDouble(i))
                        Cursor.FIELD_TYPE_STRING -> obj.put(cols[i], c.getString(i))
                        // NO_WRAP keeps the encoded text on one line; insertRows decodes it with
                        // the same flag.
                        Cursor.FIELD_TYPE_BLOB -> obj.put(cols[i], Base64.encodeToString(c.getBlob(i), Base64.NO_WRAP))
                    }
                }
                out.put(obj)
            }
        }
        return out
    }

    /** 读 JSONArray 写回目标表。仅取该表现有列，避免 schema 漂移报错。 */
    private fun insertRows(db: SQLiteDatabase, table: String, rows: JSONArray): Int {
        // An empty array returns before the schema is even queried.
        if (rows.length() == 0) return 0
        // The schema is read once per table; backup columns the table lacks are dropped from each
        // row, and columns missing from a row take their defaults.
        val cols = tableColumns(db, table)
        var count = 0
        for (i in 0 until rows.length()) {
            // Array elements that are not objects are skipped and not counted.
            val obj = rows.optJSONObject(i) ?: continue
            val keys = obj.keys().asSequence().filter { it in cols }.toList()
            // A row that shares no column with the table is skipped, which in replace mode makes
            // restore throw and roll back.
            if (keys.isEmpty()) continue
            // For keys a and b on table books this builds INSERT OR REPLACE INTO `books` (`a`,`b`)
            // VALUES (?,?), so a row that conflicts on a unique key overwrites the existing row.
            val sql = buildString {
                append("INSERT OR REPLACE INTO `").append(table).append("` (")
                keys.joinTo(this, ",") { "`$it`" }
                append(") VALUES (")
                keys.joinTo(this, ",") { "?" }
                append(")")
            }
            // Maps each value to a type execSQL can bind. Parsed JSON numbers may come back as
            // Int, so those are widened to Long, and booleans become 1 or 0. Strings in columns
            // ending in _blob or named cover or data are Base64-decoded, keeping the raw string if
            // decoding fails, and other values such as nested arrays are written as text.
            val args = keys.map { k ->
                when (val v = obj.get(k)) {
                    is JSONObject -> null  // 嵌套对象
                    is Long -> v
                    is Int -> v.toLong()
                    is Double -> v
                    is Boolean -> if (v) 1L else 0L
                    is String -> {
                        // 按列名判断是否为 base64 编码的 BLOB；解码失败则按原字符串写入
                        if (looksBase64Blob(table, k)) runCatching { Base64.decode(v, Base64.NO_WRAP) }.getOrDefault(v) else v
                    }
                    // Matches both the JSON null marker written by dumpTable and a Kotlin null.
                    JSONObject.NULL, null -> null
                    else -> v.toString()
                }
            }.toTypedArray()
            // 单行失败跳过，不阻塞合并恢复（replace 时由 restore 整体回滚）
            runCatching { db.execSQL(sql, args) }
                .onSuccess { count++ }
        }
        // Only rows whose statement succeeded are counted; restore compares this count with the
        // array length.
        return count
    }

    /** 按列名判断该列是否存的是 base64 编码的 BLOB。 */
    private fun looksBase64Blob(table: String, column: String): Boolean =
        column.endsWith("_blob") || column == "cover" || column == "data"

    /** 表是否存在；查询失败时视为不存在。 */
    private fun tableExists(db: SQLiteDatabase, table: String): Boolean = runCatching {
        // The name is bound as a parameter, and moveToFirst is true exactly when a matching table
        // row exists.
        db.rawQuery(
            "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
            arrayOf(table),
        ).use { it.moveToFirst() }
    }.getOrDefault(false)

    /** 收集表的全部列名；查询失败时返回空集合。 */
    private fun tableColumns(db: SQLiteDatabase, table: String): Set<String> = runCatching {
        // table_info returns one row per column, with the column's name in the "name" field; for a
        // missing table it returns no rows, giving an empty set.
        db.rawQuery("PRAGMA table_info(`$table`)", null).use { c ->
            val out = mutableSetOf<String>()
            // If this throws, runCatching turns the failure into an empty set, and then insertRows
            // writes no row of that table.
            val nameIdx = c.getColumnIndexOrThrow("name")
            while (c.moveToNext()) {
                out.add(c.getString(nameIdx))
            }
            out
        }
    }.getOrDefault(emptySet())
}
