/*
 * Turns a DbEvolution description into an in-memory Liquibase changelog and applies it over a JDBC
 * connection. run builds one Liquibase ChangeSet per evolution change set, and addChangeSet sends
 * each table definition to createChanges. createChanges turns columns, drops, renames, unique
 * constraints and raw SQL into Liquibase Change objects. It sorts them in a ChangesHolder, so that
 * tables come first, then column changes, then indexes and foreign keys, then raw SQL, whatever
 * order the definition lists them in. Nothing is kept between calls, and each run starts from an
 * empty changelog.
 */
package org.evvabex.persitence.evolutions

import java.sql.Connection
import java.util.Date

import liquibase.Liquibase
import liquibase.change.AddColumnConfig
import liquibase.change.Change
import liquibase.change.ColumnConfig
import liquibase.change.ConstraintsConfig
import liquibase.change.core.AddColumnChange
import liquibase.change.core.AddForeignKeyConstraintChange
import liquibase.change.core.CreateIndexChange
import liquibase.change.core.CreateTableChange
import liquibase.change.core.DropColumnChange
import liquibase.change.core.RawSQLChange
import liquibase.change.core.RenameColumnChange
import liquibase.changelog.ChangeSet
import liquibase.changelog.DatabaseChangeLog
import liquibase.database.DatabaseFactory
import liquibase.database.jvm.JdbcConnection
import liquibase.resource.ClassLoaderResourceAccessor
import liquibase.statement.DatabaseFunction
import liquibase.structure.core.Column

object LiquibaseRunner {

    /**
     * The changelog object is handed to Liquibase before any change set is added, and the later
     * additions go into that same object, so update sees all of them.
     */
    fun run(evolution: DbEvolution, connection: Connection) {
        val dbConnection = JdbcConnection(connection)
        val database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(dbConnection)
        val dbCL = DatabaseChangeLog()

        val lq = Liquibase(dbCL, ClassLoaderResourceAccessor(), database)

        evolution.changeSets.forEach {
            addChangeSet(dbCL, it)
        }

        // With no change sets the loop above adds nothing, so this throws before update runs
        // against the database.
        if (evolution.changeSets.isEmpty()) throw Error("NO_MIGRATIONS_FOUND")

        database.connection = dbConnection
        lq.update("")
    }

    private fun addChangeSet(dbCL: DatabaseChangeLog, cs: DbEvolution.ChangeSet) {
        // The change set id is the timestamp's string form, and Liquibase identifies the set by
        // this id together with the author.
        val changeSet = ChangeSet(
                cs.timestamp.toString(),
                cs.author,
                false,
                false,
                "",
                cs.contextList,
                cs.dbmsList,
                true,
                dbCL
        )
        // Changes are applied in the order of cs.changes. The bucket ordering of ChangesHolder
        // holds only inside one table definition, not across definitions.
        val destination = arrayListOf<Change>()
        cs.changes.forEach { change ->
            val changeList = when (change) {
                is DbEvolution.CreateTable -> createChanges(change)
                is DbEvolution.AlterTable -> createChanges(change)
                else -> TODO()
            }
            destination.addAll(changeList)
        }
        destination.forEach {
            changeSet.addChange(it)
        }
        dbCL.addChangeSet(changeSet)
    }

    private fun createChanges(def: DbEvolution.CreateTable): List<Change> {
        return createChanges(def, createTableChange = CreateTableChange())
    }

    private fun createChanges(def: DbEvolution.AlterTable): List<Change> {
        // The upcast selects the general overload with no CreateTableChange, so every column
        // becomes its own AddColumnChange on an existing table.
        return createChanges(def as DbEvolution.TableChange)
    }

    /**
     * A non-null createTableChange means columns go into the CREATE TABLE itself. A null one means
     * each column is emitted as a separate AddColumnChange.
     */
    private fun createChanges(def: DbEvolution.TableChange, createTableChange: CreateTableChange? = null): List<Change> {
        val table = def.table
        val schema = def.schemaName
        val changes = ChangesHolder()
        if (createTableChange != null) {
            createTableChange.tableName = table
            createTableChange.schemaName = schema
            changes.tables.add(createTableChange)
        }
        // Drops are queued first, then renames, then added columns, all in the columns bucket. A
        // definition that drops "a", renames "b" to "c" and adds "d" runs in that order.
        if (def is DbEvolution.AlterTable) {
            def.dropColumns.forEach {
                val change = DropColumnChange()
                change.tableName = table
                change.schemaName = schema
                change.columnName = it
                changes.columns.add(change)
            }
            def.renameColumns.forEach {
                val change = RenameColumnChange()
                change.tableName = table
                change.schemaName = schema
                change.newColumnName = it.second
                change.oldColumnName = it.first
                changes.columns.add(change)
            }
        }
        def.columns.forEach { dbColumn ->
            val columnName = dbColumn.name

            // Primary-key columns are forced non-nullable. This branch ignores the column's
            // indexed, unique and default settings.
            if (dbColumn.primaryKey) {
                val column = ColumnConfig.fromName(columnName)
                        .setAutoIncrement(dbColumn.autoIncrement)
                        .apply {
                            type = dbColumn.type
                            constraints = ConstraintsConfig().apply {
                                setPrimaryKey(true)
                                setNullable(false)
                            }
                        }
                        .apply {
                            remarks = "PRIMARY_KEY"  //remarks to store type of the field
                        }
                if (createTableChange != null) {
                    createTableChange.addColumn(column)
                } else {
                    val change = AddColumnChange()
                    change.tableName = table
                    change.schemaName = schema
                    // Constraints and auto-increment are copied onto the AddColumnConfig
                    // explicitly after it is built from the Column.
                    change.addColumn(AddColumnConfig(Column(column)).apply {
                        constraints = column.constraints
                        isAutoIncrement = column.isAutoIncrement
                    })
                    changes.columns.add(change)
                }
            } else if (dbColumn.foreignKey != null) {
                // Foreign-key columns are always indexed, because true is passed for indexed, and
                // they get no default value.
                createColumnChange(changes, table, schema, columnName, dbColumn.type, dbColumn.nullable, true, dbColumn.unique, null, createTableChange, remarks = "FOREIGN_KEY_COLUMN")
                // The foreign-key constraint sits in the indices bucket, so it runs after every
                // column change of this definition.
                changes.indices.add(createForeignKeyChange(table, schema, columnName, dbColumn.foreignKey!!))
            } else {
                createColumnChange(changes, table, schema, columnName, dbColumn.type, dbColumn.nullable, dbColumn.indexed, dbColumn.unique, dbColumn.defaultValue, createTableChange, null)
            }
        }
        def.uniqueConstraints.forEach {
            // Each constraint string is split on commas without trimming. "a,b" on table t gives
            // the unique index idx_u_t_a_b over columns a and b.
            changes.indices.add(createUniqueIndexChange(table, schema, it.split(",")))
        }

        //TODO WIP - is the only way to use raw sql? Without text/not raw sql generator?
        changes.raw += def.rawSql.map { sql ->
            RawSQLChange(sql).apply { isSplitStatements = false }
        }
        // The result is ordered tables, then columns, then indices, then raw SQL.
        return changes.compute()
    }

    /**
     * Adds the column either to the pending CREATE TABLE or as its own AddColumnChange, then
     * queues any unique or plain index for it.
     */
    private fun createColumnChange(changes: ChangesHolder, table: String, schema: String?, column: String, type: String, nullable: Boolean, indexed: Boolean, unique: Boolean = false, defaultValue: Any? = null, createTableChange: CreateTableChange? = null, remarks: String? = null) {
        val columnConfig = createColumnConfig(column, type, nullable, defaultValue, unique)
        columnConfig.remarks = remarks
        if (createTableChange != null) {
            createTableChange.addColumn(columnConfig)
        } else {
            // with returns the configured change, because the block ends in this.
            val addColumnChange = kotlin.with(AddColumnChange()) {
                tableName = table
                schemaName = schema
                addColumn(AddColumnConfig(Column(columnConfig)).apply {
                    constraints = columnConfig.constraints
                    // The default in each of its forms is copied from the ColumnConfig onto the
                    // AddColumnConfig, next to the constraints.
                    this.defaultValue = columnConfig.defaultValue
                    defaultValueDate = columnConfig.defaultValueDate
                    defaultValueBoolean = columnConfig.defaultValueBoolean
                    defaultValueComputed = columnConfig.defaultValueComputed
                    defaultValueNumeric = columnConfig.defaultValueNumeric
                })
                this
            }
            changes.columns.add(addColumnChange)
        }

        // A unique column gets both a unique constraint in its config and a separate unique index.
        if (unique) {
            changes.indices.add(createUniqueIndexChange(table, schema, listOf(column)))
        }
        // A type containing "geometry" in any case always gets a GIST index, whatever indexed
        // says. For type "Geometry" on column g of table t, this yields idx_t_g USING GIST.
        if (type.contains("geometry", true)) {
            changes.indices.add(createIndexChange(table, schema, column, "GIST"))
        } else if (indexed) {
            changes.indices.add(createIndexChange(table, schema, column))
        }
    }

    /**
     * The constraints carry only nullability and uniqueness. The default value is stored in the
     * field that matches its runtime type.
     */
    private fun createColumnConfig(name: String, type: String, nullable: Boolean = true, defaultValue: Any? = null, unique: Boolean = false): ColumnConfig {
        return ColumnConfig.fromName(name)
                .apply {
                    this.type = type
                    constraints = ConstraintsConfig().apply {
                        setNullable(nullable)
                        setUnique(unique)
                    }
                }
                .apply {
                    if (defaultValue != null) {
                        when (defaultValue) {
                            is Date -> defaultValueDate = defaultValue
                            is Number -> defaultValueNumeric = defaultValue
                            is Boolean -> defaultValueBoolean = defaultValue
                            is String -> {
                                // A string containing "(" counts as a database expression. "now()"
                                // becomes a computed default, while "abc" stays a literal.
                                if (defaultValue.contains("(")) {
                                    defaultValueComputed = DatabaseFunction(defaultValue.trim())
                                } else {
                                    this.defaultValue = defaultValue
                                }
                            }
                            else -> TODO("")
                        }
                    }
                }
    }

    private fun createIndexChange(table: String, schema: String?, column: String, method: String? = null): Change {
        return if (method == null) {
            kotlin.with(CreateIndexChange()) {
                indexName = "idx_" + table + "_" + column
                tableName = table
                schemaName = schema
                addColumn(AddColumnConfig(Column.fromName(column)))
                this
            }
        } else {
            // listOfNotNull drops a null schema. Schema null and table t give "t", while schema s
            // gives "s.t".
            RawSQLChange("CREATE INDEX idx_${table}_$column ON ${listOfNotNull(schema, table).joinToString(".")} USING $method ($column)")
        }

    }

    private fun createForeignKeyChange(baseTable: String, baseSchema: String?, baseColumn: String, target: DbEvolution.ForeignKey): AddForeignKeyConstraintChange {
        return AddForeignKeyConstraintChange()
                .apply {
                    this.baseTableName = baseTable
                    baseTableSchemaName = baseSchema
                    baseColumnNames = baseColumn
                    // Base table orders with column user_id referencing users.id gives
                    // fk_orders_user_id_users_id.
                    constraintName = "fk_${baseTable}_${baseColumn}_${target.table}_${target.column}"
                    referencedTableName = target.table
                    referencedColumnNames = target.column
                    onDelete = target.onDelete
                    onUpdate = target.onUpdate
                }
    }

    private fun createUniqueIndexChange(table: String, schema: String?, columns: Collection<String>): Change {
        return CreateIndexChange()
                .apply {
                    setUnique(true)
                    // Table t with columns a and b gives idx_u_t_a_b.
                    indexName = "idx_u_" + table + "_" + columns.joinToString("_")
                    tableName = table
                    schemaName = schema
                    columns.forEach { column ->
                        addColumn(AddColumnConfig(Column.fromName(column)))
                    }
                }
    }

    /**
     * Buckets that fix the execution order of one definition's changes, whatever order they were
     * generated in.
     */
    private class ChangesHolder {
        val tables = arrayListOf<Change>()
        val columns = arrayListOf<Change>()
        val indices = arrayListOf<Change>()
        val raw = arrayListOf<Change>()
        fun compute(): List<Change> {
            return tables + columns + indices + raw
        }
    }
}
