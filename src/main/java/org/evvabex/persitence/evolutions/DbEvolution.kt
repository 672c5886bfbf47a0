/*
 * Builds an in-memory description of database schema changes and then passes the whole description
 * to LiquibaseRunner.run through apply. A DbEvolution holds ChangeSets, and each ChangeSet holds
 * CreateTable or AlterTable changes. Each table change holds Columns, raw SQL, unique constraints
 * and, for alters, drops and renames. Columns can carry a ForeignKey. Every builder method stores
 * its new object before running the caller's callback, so the lists keep call order.
 */
package org.evvabex.persitence.evolutions

import java.sql.Connection
import java.util.function.Consumer
import javax.sql.DataSource

/**
 * The constructor is private, so newInstance is the only way to create one.
 */
class DbEvolution private constructor(val version: Int) {

    interface Change

    val changeSets = ArrayList<ChangeSet>()

    fun changeSet(timestamp: Int,
                  author: String,
                  callback: (ChangeSet) -> Unit) {
        val cs = ChangeSet(timestamp, author)
        // The change set is stored before the callback runs, so it stays in the list even if the
        // callback throws.
        changeSets.add(cs)
        callback(cs)
    }

    fun changeSet(timestamp: Int,
                  author: String,
                  callback: Consumer<ChangeSet>) {
        val cs = ChangeSet(timestamp, author)
        changeSets.add(cs)
        callback.accept(cs)
    }

    fun apply(connection: Connection) {
        // The caller owns this connection; it is not closed here.
        LiquibaseRunner.run(this, connection)
    }

    fun apply(ds: DataSource) {
        // use closes the connection after run returns or throws.
        ds.connection.use { LiquibaseRunner.run(this, it) }
    }

    /**
     * As an inner class, a ChangeSet can only be created through a DbEvolution instance.
     */
    inner class ChangeSet(val timestamp: Int, val author: String) {
        var contextList: String = ""
        var dbmsList: String = ""
        val changes = ArrayList<Change>()

        fun createTable(name: String, callback: (CreateTable) -> Unit) {
            val change = CreateTable(name)
            changes.add(change)
            callback(change)
        }

        fun createTable(name: String, callback: Consumer<CreateTable>) {
            val change = CreateTable(name)
            changes.add(change)
            callback.accept(change)
        }

        fun alterTable(name: String, callback: (AlterTable) -> Unit) {
            val change = AlterTable(name)
            changes.add(change)
            callback(change)
        }

        fun alterTable(name: String, callback: Consumer<AlterTable>) {
            val change = AlterTable(name)
            changes.add(change)
            callback.accept(change)
        }
    }

    abstract class TableChange(val table: String) : Change {
        var schemaName: String? = null
        val columns = ArrayList<Column>()
        /**
         * A LinkedHashSet drops duplicate statements and keeps insertion order.
         */
        val rawSql = LinkedHashSet<String>()
        val uniqueConstraints = ArrayList<String>()

        // Column spec format: "name[:type]", a trailing "!" marks it as not nullable
        fun col(name: String): DbEvolution.Column {
            // For "id:int!", removing "!" gives "id:int", the parts are ["id","int"], and nullable
            // is false. With no ":", the type stays varchar. With more than two parts, the type
            // also stays varchar.
            val parts = name.replace("!", "").split(":")
            var type = "varchar"
            val columnName = parts[0]
            val nullable = !name.endsWith("!")
            if (parts.size == 2) {
                type = parts[1]
            }

            // The Column constructor validates the name, so an invalid spec throws before anything
            // is added to columns.
            val col = Column(columnName, type, nullable)
            columns.add(col)
            return col
        }

        fun sql(query: String) {
            // Adding the same query again has no effect.
            rawSql.add(query)
        }

        fun unique(columns: String) {
            uniqueConstraints.add(columns)
        }
    }

    inner class CreateTable(table: String) : TableChange(table) {

    }


    inner class AlterTable(table: String) : TableChange(table) {
        /**
         * Both sets drop duplicates; dropColumns loses call order, renameColumns keeps it. Renames
         * are stored as (from, to) pairs.
         */
        val dropColumns = HashSet<String>()
        val renameColumns = LinkedHashSet<Pair<String, String>>()

        fun dropColumn(name: String) {
            // The name is trimmed, so " a" and "a" count as the same drop.
            dropColumns.add(name.trim())
        }

        fun renameColumn(from: String, to: String) {
            renameColumns.add(from to to)
        }
    }

    class Column(internal val name: String, internal val type: String, nullable: Boolean = true) {
        internal var indexed: Boolean = false
        internal var defaultValue: Any? = null
        internal var autoIncrement: Boolean = false
        internal var primaryKey: Boolean = false
        internal var unique: Boolean = false
        internal var foreignKey: ForeignKey? = null
        internal var nullable = nullable

        init {
            // The name must be non-empty and contain only ASCII letters, digits and underscores.
            // This throws Error, not Exception, so catch blocks for Exception will not catch it.
            if (!name.matches("[a-zA-Z0-9_]+".toRegex())) {
                throw Error("Invalid column name: $name")
            }
        }

        fun autoIncrement(): Column {
            this.autoIncrement = true
            return this
        }

        fun defaultValue(value: Any): Column {
            this.defaultValue = value
            return this
        }

        @JvmOverloads
        fun pk(autoIncrement: Boolean = false): Column {
            return primaryKey(autoIncrement)
        }

        fun primaryKey(autoIncrement: Boolean = false): Column {
            this.primaryKey = true
            // This overwrites any earlier autoIncrement() call: autoIncrement().primaryKey() ends
            // with autoIncrement false.
            this.autoIncrement = autoIncrement
            return this
        }

        /**
         * This returns the ForeignKey rather than the Column, so chaining continues on the key. A
         * second call replaces the first key.
         */
        fun fk(target: String): ForeignKey {
            val fk = ForeignKey.create(target)
            this.foreignKey = fk
            return fk
        }

        fun notNull(): Column {
            this.nullable = false
            return this
        }

        fun unique(): Column {
            this.unique = true
            return this
        }

        fun indexed(): Column {
            this.indexed = true
            return this
        }
    }

    class ForeignKey(val table: String, val column: String) {
        /**
         * Both actions start as RESTRICT until one of the setters below changes them.
         */
        internal var onDelete = "RESTRICT"
        internal var onUpdate = "RESTRICT"

        companion object {
            // Target format: "table.column"
            fun create(target: String): ForeignKey {
                // "users.id" gives table "users" and column "id". Text after a second dot is
                // ignored, and a target without a dot throws IndexOutOfBoundsException.
                val parts = target.split(".")
                return ForeignKey(parts[0], parts[1])
            }
        }

        fun onDeleteCascade() {
            this.onDelete = "CASCADE"
        }

        fun onDeleteSetNull() {
            this.onDelete = "SET NULL"
        }

        fun onDeleteSetDefault() {
            this.onDelete = "SET DEFAULT"
        }

        fun onDeleteRestrict() {
            this.onDelete = "RESTRICT"
        }

        fun onUpdateCascade() {
            this.onUpdate = "CASCADE"
        }

        fun onUpdateSetNull() {
            this.onUpdate = "SET NULL"
        }

        fun onUpdateSetDefault() {
            this.onUpdate = "SET DEFAULT"
        }

        fun onUpdateRestrict() {
            this.onUpdate = "RESTRICT"
        }
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun newInstance(version: Int = 1): DbEvolution {
            return DbEvolution(version)
        }
    }
}
