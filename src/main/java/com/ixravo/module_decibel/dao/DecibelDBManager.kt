/*
 * SQLite storage for DecibelInfo in the decibel table of measure.db, reached through getInstance.
 * Each write runs its SQL first and then calls every registered DecibelDBChangeListener. Listeners
 * are iterated over a copy, so one may add or remove listeners during its callback. The table has
 * no key column: updates and deletes match on path and change every row with that path.
 */
package com.ixravo.module_decibel.dao

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.elmemex.base.BaseConstant
import com.ixravo.module_decibel.custom.DecibelInfo

/** The stored recordings, oldest first; rows are keyed by their file path. */
class DecibelDBManager private constructor(private val context: Context) :
    SQLiteOpenHelper(context, "measure.db", null, 1) {

    interface DecibelDBChangeListener {
        fun onInsert(decibelInfo: DecibelInfo)
        fun onChange(decibelInfo: DecibelInfo)
        fun onDelete(decibelInfo: DecibelInfo)
        fun onDeleteAll()
    }

    private val listeners = mutableListOf<DecibelDBChangeListener>()

    val itemCount: Int
        get() = DatabaseUtils.queryNumEntries(readableDatabase, TABLE).toInt()

    override fun onCreate(db: SQLiteDatabase) = db.execSQL(
        "CREATE TABLE $TABLE (min REAL, max REAL, avg REAL, path TEXT, des TEXT, remark TEXT, startTime INTEGER, duration INTEGER)"
    )

    /**
     * The constructor passes version 1, so this runs only if that number is raised.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun addDecibelDBChangeListener(listener: DecibelDBChangeListener) = listeners.add(listener)

    fun removeDecibelDBChangeListener(listener: DecibelDBChangeListener) = listeners.remove(listener)

    fun insert(info: DecibelInfo) {
        writableDatabase.insert(TABLE, null, ContentValues().apply {
            put("min", info.min)
            put("max", info.max)
            put("avg", info.avg)
            put("path", info.path)
            put("des", info.des)
            put("remark", info.remark)
            put("startTime", info.startTime)
            put("duration", info.duration)
        })
        listeners.toList().forEach { it.onInsert(info) }
    }

    /**
     * Fills the list by moving the cursor to each position in turn; an empty table gives an empty
     * list, and the result is never null.
     */
    fun getAllDecibel(): MutableList<DecibelInfo>? = readableDatabase.rawQuery(
        "SELECT min, max, avg, path, des, remark, startTime, duration FROM $TABLE ORDER BY rowid", null
    ).use { c ->
        MutableList(c.count) {
            c.moveToPosition(it)
            DecibelInfo(c.getFloat(0), c.getFloat(1), c.getFloat(2), c.getString(3), c.getString(4), c.getString(5), c.getLong(6), c.getLong(7))
        }
    }

    fun modificationRemarks(remarks: String, info: DecibelInfo) {
        writableDatabase.update(TABLE, ContentValues().apply { put("remark", remarks) }, "path = ?", arrayOf(info.path))
        // Listeners receive a copy of info carrying the new remark, not the passed object.
        listeners.toList().forEach { it.onChange(info.copy(remark = remarks)) }
    }

    fun deleteDecibel(info: DecibelInfo) {
        writableDatabase.delete(TABLE, "path = ?", arrayOf(info.path))
        listeners.toList().forEach { it.onDelete(info) }
    }

    fun deleteAllDecibel() {
        writableDatabase.delete(TABLE, null, null)
        listeners.toList().forEach { it.onDeleteAll() }
    }

    companion object {
        private const val TABLE = "decibel"
        private var instance: DecibelDBManager? = null

        /** One manager per application instance. */
        fun getInstance() = instance?.takeIf { it.context === BaseConstant.application }
            ?: DecibelDBManager(BaseConstant.application).also { instance = it }
    }
}
