/*
 * Builds a two-step evolution (two tables, linked by a cascading foreign key, then a rename and a
 * new NOT NULL column), applies it over one connection and prints each row that databasechangelog
 * records.
 */
package org.evvabex.persitence.evolutions

/**
 * Builds an evolution, applies it to the database that TestDatabase names, and prints the change log.
 * Run with: mvn -B test-compile exec:java
 */
fun main() {
    val evolution = DbEvolution.newInstance()
    evolution.changeSet(1, "example") { cs ->
        cs.createTable("author") { t ->
            t.col("id:bigint").pk(true)
            t.col("name!").unique()
        }
        cs.createTable("book") { t ->
            t.col("id:bigint").pk(true)
            t.col("title!")
            t.col("author_id:bigint").fk("author.id").onDeleteCascade()
        }
    }
    evolution.changeSet(2, "example") { cs ->
        cs.alterTable("book") { t ->
            t.renameColumn("title", "name")
            // The default false lets a NOT NULL column be added to a table that may already hold
            // rows.
            t.col("published:boolean!").defaultValue(false)
        }
    }

    TestDatabase.connect().use { connection ->
        evolution.apply(connection)
        // Rows come back in orderexecuted order, so change set 1 prints before 2.
        connection.createStatement().executeQuery("SELECT id, author, dateexecuted, md5sum FROM databasechangelog ORDER BY orderexecuted").use { rs ->
            while (rs.next()) {
                println("${rs.getString("id")}  ${rs.getString("author")}  ${rs.getString("dateexecuted")}  ${rs.getString("md5sum")}")
            }
        }
    }
}
