/*
 * Bridges page scripts to Db, with each script-callable method forwarding one call and catching
 * every Throwable so no exception reaches the WebView. Table-level methods report failures through
 * showError and then return false, an empty string or nothing. SQL-level methods return a result
 * string built by Rslt.okStr on success or Rslt.exStr on failure. Transaction methods only log
 * failures. SQL parameters arrive as a byte array that Buff.parse must turn into an ArrayList.
 */
package prcj.common

import android.content.ContentValues
import android.content.Context
import android.webkit.JavascriptInterface

class DbNative(var db: Db) {
  var context: Context = db.context

  @JavascriptInterface
  fun createTable(tname: String, extraCols: Array<String>?) {
    try {
      // A null extraCols selects the one-argument overload.
      if (extraCols == null) db.createTable(tname) else db.createTable(tname, extraCols)
    } catch (ex: Throwable) {
      showError(context, ex.message)
    }
  }

  @JavascriptInterface
  fun dropTable(tname: String) {
    try {
      db.dropTable(tname)
    } catch (ex: Throwable) {
      showError(context, ex.message)
    }
  }

  @JavascriptInterface
  fun exists(tname: String, id: String): Boolean {
    return try {
      db.exists(tname, id)
    } catch (ex: Throwable) {
      showError(context, ex.message)
      false
    }
  }

  @JavascriptInterface
  fun get(tname: String, id: String): String {
    return try {
      db.getAsStr(tname, id)
    } catch (ex: Throwable) {
      showError(context, ex.message)
      ""
    }
  }

  @JavascriptInterface
  fun getAllRows(tname: String): String {
    return try {
      Buff.stringify(db.getAllRows(tname))
    } catch (ex: Throwable) {
      showError(context, ex.message)
      ""
    }
  }

  @JavascriptInterface
  fun getAll(tname: String): String {
    return try {
      Buff.stringify(db.getAll(tname))
    } catch (ex: Throwable) {
      showError(context, ex.message)
      ""
    }
  }

  @JavascriptInterface
  fun add(tname: String, id: String?, data: String) {
    try {
      db.add(tname, id, data)
    } catch (ex: Throwable) {
      showError(context, ex.message)
    }
  }

  @JavascriptInterface
  fun set(tname: String, id: String, data: String) {
    try {
      db.set(tname, id, data)
    } catch (ex: Throwable) {
      showError(context, ex.message)
    }
  }

  @JavascriptInterface
  fun put(tname: String, id: String, data: String) {
    try {
      db.put(tname, id, data)
    } catch (ex: Throwable) {
      showError(context, ex.message)
    }
  }

  @JavascriptInterface
  fun del(tname: String, id: String) {
    try {
      db.del(tname, id)
    } catch (ex: Throwable) {
      showError(context, ex.message)
    }
  }

  @JavascriptInterface
  fun delAll(tname: String) {
    try {
      db.delAll(tname)
    } catch (ex: Throwable) {
      showError(context, ex.message)
    }
  }

  @JavascriptInterface
  fun execute(sql: String, param: ByteArray): String {
    return try {
      // Any decoded value that is not an ArrayList throws ClassCastException, which is returned
      // through Rslt.exStr.
      @Suppress("UNCHECKED_CAST") val list = Buff.parse(param) as ArrayList<Any>
      db.writableDatabase.execSQL(sql, list.toTypedArray())
      Rslt.okStr()
    } catch (ex: Throwable) {
      Rslt.exStr(ex)
    }
  }

  @JavascriptInterface
  fun retrieve(sql: String, param: ByteArray): String {
    return try {
      @Suppress("UNCHECKED_CAST") val list = Buff.parse(param) as ArrayList<Any>
      // rawQuery takes only String arguments, so every element is cast and a number in the list
      // fails with ClassCastException.
      val c = db.writableDatabase.rawQuery(sql, Array(list.size) { list[it] as String })
      Rslt.okStr(Db.readCursor(c))
    } catch (ex: Throwable) {
      Rslt.exStr(ex)
    }
  }

  @JavascriptInterface
  fun retrieveRows(sql: String, param: ByteArray): String {
    return try {
      @Suppress("UNCHECKED_CAST") val list = Buff.parse(param) as ArrayList<Any>
      Rslt.okStr(db.retrieveRows(sql, Array(list.size) { list[it] as String }))
    } catch (ex: Throwable) {
      Rslt.exStr(ex)
    }
  }

  @JavascriptInterface
  fun nextSeq(): String {
    return try {
      // The table exists only to hand out ids, and it is created on first use.
      db.execute("Create Table If Not Exists seq_gen (id integer Not Null, Constraint seq_gen_pk Primary Key (id))")
      // Empty values with "id" as the null-column hack insert a row whose id SQLite assigns as one
      // above the current largest, e.g. 42 when 41 is stored.
      val last = db.writableDatabase.insert("seq_gen", "id", ContentValues())
      // Keeps only the newest row; emptying the table would restart numbering at 1 on the next
      // call.
      db.execute("Delete From seq_gen Where id !=  $last")
      Rslt.okStr(last)
    } catch (ex: Throwable) {
      Rslt.exStr(ex)
    }
  }

  @JavascriptInterface
  fun getMetadata(): String {
    return try {
      Rslt.okStr(db.getMetadata())
    } catch (ex: Throwable) {
      Rslt.exStr(ex)
    }
  }

  @JavascriptInterface
  fun beginTxn() {
    try {
      db.beginTxn()
    } catch (ex: Throwable) {
      // Failures here are only logged, so the script gets no sign of them.
      Util.log(ex.message)
    }
  }

  @JavascriptInterface
  fun commitTxn() {
    try {
      db.commitTxn()
    } catch (ex: Throwable) {
      Util.log(ex.message)
    }
  }
}
