/*
 * Tests that DbEvolution turns change sets into PostgreSQL tables, columns, keys and indexes by
 * applying them to the live test database and reading back information_schema, pg_indexes,
 * pg_constraint and the databasechangelog table. Before each test every object the test user owns
 * is dropped, so each test starts from an empty schema with no change log. The helpers all open a
 * fresh connection through TestDatabase, and rows flattens any result into "a|b|c" strings so that
 * whole schemas can be compared as string lists.
 */
package org.evvabex.persitence.evolutions

import java.util.function.Consumer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.postgresql.ds.PGSimpleDataSource

class DbEvolutionTest {

    @BeforeEach
    fun dropEverythingOfTheTestUser() {
        // Dropping everything the user owns also removes databasechangelog and any schema such as
        // s2, so change sets recorded by one test never cause another test to skip them.
        TestDatabase.connect().use { it.createStatement().execute("DROP OWNED BY CURRENT_USER") }
    }

    /** Each row of the query, its values joined by "|". */
    private fun rows(sql: String, vararg params: Any): List<String> = TestDatabase.connect().use { c ->
        c.prepareStatement(sql).use { st ->
            params.forEachIndexed { i, p -> st.setObject(i + 1, p) }
            // generateSequence stops at the first null, which happens once rs.next() is false; SQL
            // NULL values become the text "null", so a row (5, NULL) reads "5|null".
            st.executeQuery().use { rs ->
                generateSequence { if (rs.next()) (1..rs.metaData.columnCount).joinToString("|") { rs.getString(it) ?: "null" } else null }.toList()
            }
        }
    }

    /**
     * Each entry is name|data_type|is_nullable|default|is_identity, with a missing default shown
     * as an empty string, in column order.
     */
    private fun columns(table: String, schema: String = "public") = rows(
            "SELECT column_name, data_type, is_nullable, coalesce(column_default, ''), is_identity FROM information_schema.columns " +
                    "WHERE table_schema = ? AND table_name = ? ORDER BY ordinal_position", schema, table)

    private fun indexes(table: String, schema: String = "public") =
            rows("SELECT indexname, indexdef FROM pg_indexes WHERE schemaname = ? AND tablename = ? ORDER BY indexname", schema, table)

    /**
     * Opens its own connection, applies the evolution and closes the connection again.
     */
    private fun applied(evolution: DbEvolution) = TestDatabase.connect().use { evolution.apply(it) }

    private fun changeLog() = rows("SELECT id, author FROM databasechangelog ORDER BY orderexecuted")

    /**
     * Wraps one createTable in change set 1 by author "dev" and applies it at once.
     */
    private fun applyCreateTable(table: String, callback: (DbEvolution.CreateTable) -> Unit) =
            applied(DbEvolution.newInstance().apply { changeSet(1, "dev") { cs -> cs.createTable(table, callback) } })

    private fun createShop(cs: DbEvolution.ChangeSet) = cs.createTable("shop") { t -> t.col("id:int").pk(true) }

    @Test
    fun createTable() {
        applyCreateTable("shop") { t ->
            t.col("id:int").pk(true)
            t.col("title!")
            t.col("status").defaultValue("active")
            t.col("created:timestamp").defaultValue("now()")
            t.col("rating:int").defaultValue(5)
            t.col("open:boolean").defaultValue(true)
            t.col("code").unique()
            t.col("city").indexed()
        }

        // A column without a type comes out as character varying, "!" makes it NOT NULL, and
        // pk(true) yields an identity column; string defaults come back cast, as in
        // 'active'::character varying.
        assertEquals(listOf(
                "id|integer|NO||YES",
                "title|character varying|NO||NO",
                "status|character varying|YES|'active'::character varying|NO",
                "created|timestamp without time zone|YES|now()|NO",
                "rating|integer|YES|5|NO",
                "open|boolean|YES|true|NO",
                "code|character varying|YES||NO",
                "city|character varying|YES||NO"), columns("shop"))
        assertEquals(listOf("PRIMARY KEY (id)"), rows("SELECT pg_get_constraintdef(oid) FROM pg_constraint WHERE conrelid = 'shop'::regclass AND contype = 'p'"))
        // containsAll is used because the primary key adds its own index; on failure the message
        // lists every index found.
        assertTrue(indexes("shop").containsAll(listOf(
                "idx_shop_city|CREATE INDEX idx_shop_city ON public.shop USING btree (city)",
                "idx_u_shop_code|CREATE UNIQUE INDEX idx_u_shop_code ON public.shop USING btree (code)")), indexes("shop").toString())
    }

    @Test
    fun alterTable() {
        val evo = DbEvolution.newInstance()
        evo.changeSet(1, "dev") { cs ->
            cs.createTable("shop") { t ->
                t.col("old")
                t.col("name")
            }
        }
        evo.changeSet(2, "dev") { cs ->
            cs.alterTable("shop") { t ->
                t.dropColumn(" old ")
                t.renameColumn("name", "title")
                // Renames in one alterTable chain, so name becomes title and then caption.
                t.renameColumn("title", "caption")
                // A NOT NULL column is added together with default 0.
                t.col("rating:int!").defaultValue(0)
            }
        }
        applied(evo)

        assertEquals(listOf("caption|character varying|YES||NO", "rating|integer|NO|0|NO"), columns("shop"))
    }

    @Test
    fun foreignKey() {
        val evo = DbEvolution.newInstance()
        evo.changeSet(1, "dev") { cs ->
            createShop(cs)
            cs.createTable("item") { t ->
                t.col("shop_id:int").fk("shop.id").apply {
                    onDeleteCascade()
                    onUpdateSetNull()
                }
            }
        }
        applied(evo)

        // The constraint name is fk_, then table, column, referenced table and referenced column,
        // joined by underscores.
        assertEquals(listOf("fk_item_shop_id_shop_id|FOREIGN KEY (shop_id) REFERENCES shop(id) ON UPDATE SET NULL ON DELETE CASCADE"),
                rows("SELECT conname, pg_get_constraintdef(oid) FROM pg_constraint WHERE contype = 'f'"))
        // The foreign key column also gets a plain index with no explicit indexed() call.
        assertEquals(listOf("idx_item_shop_id|CREATE INDEX idx_item_shop_id ON public.item USING btree (shop_id)"), indexes("item"))
    }

    @Test
    fun uniqueOverSeveralColumns() {
        applyCreateTable("pair") { t ->
            t.col("a")
            t.col("b")
            t.unique("a,b")
        }

        // The comma-separated column list becomes an underscore-joined index name.
        assertEquals(listOf("idx_u_pair_a_b|CREATE UNIQUE INDEX idx_u_pair_a_b ON public.pair USING btree (a, b)"), indexes("pair"))
    }

    @Test
    fun rawSqlRunsAfterTheTableIsCreated() {
        applyCreateTable("shop") { t ->
            t.sql("INSERT INTO shop (name) VALUES ('first')")
            t.sql("UPDATE shop SET name = 'second'")
            t.col("name")
        }

        assertEquals(listOf("second"), rows("SELECT name FROM shop"))
    }

    @Test
    fun geometryColumnGetsGistIndex() {
        applyCreateTable("zone") { t -> t.col("area:geometry(Polygon,4326)") }

        // A geometry type, even one holding commas and parentheses, leads to a gist index rather
        // than btree.
        assertEquals(listOf("idx_zone_area|CREATE INDEX idx_zone_area ON public.zone USING gist (area)"), indexes("zone"))
    }

    @Test
    fun applyRecordsEachChangeSetOnceThroughDataSourceAndConnection() {
        val evo = DbEvolution.newInstance()
        evo.changeSet(1, "dev") { cs -> createShop(cs) }
        evo.changeSet(2, "ops") { cs -> cs.alterTable("shop") { t -> t.col("name") } }
        val ds = PGSimpleDataSource().apply {
            setURL(TestDatabase.url)
            user = TestDatabase.user
            password = TestDatabase.password
        }
        // Applied twice, once via a DataSource and once via a Connection; the change log still
        // holds each change set once, and shop has two columns, so the second run skips both.
        evo.apply(ds)
        applied(evo)

        assertEquals(listOf("1|dev", "2|ops"), changeLog())
        assertEquals(2, columns("shop").size)
    }

    @Test
    fun evolutionWithoutChangeSetsThrowsAndCreatesNothing() {
        // With no change sets, apply throws an Error and, as the table check shows, leaves not
        // even databasechangelog behind.
        val error = assertThrows(Error::class.java) { applied(DbEvolution.newInstance()) }

        assertEquals("NO_MIGRATIONS_FOUND", error.message)
        // spatial_ref_sys, the PostGIS reference table, is left out of the comparison.
        assertEquals(listOf<String>(), rows("SELECT table_name FROM information_schema.tables WHERE table_schema = 'public' AND table_type = 'BASE TABLE' AND table_name <> 'spatial_ref_sys'"))
    }

    @Test
    fun changeSetFilters() {
        val evo = DbEvolution.newInstance()
        evo.changeSet(1, "dev") { cs ->
            cs.dbmsList = "mysql"
            cs.createTable("skipped") { t -> t.col("x") }
        }
        evo.changeSet(2, "dev") { cs ->
            cs.contextList = "prod"
            cs.createTable("kept") { t -> t.col("x") }
        }
        applied(evo)

        assertEquals(listOf("2|dev"), changeLog())
        assertEquals(listOf<String>(), columns("skipped"))
        assertEquals(1, columns("kept").size)
    }

    @Test
    fun javaFacingOverloads() {
        val evo = DbEvolution.newInstance()
        // The Consumer overloads are the ones Java callers use in place of Kotlin lambdas.
        evo.changeSet(1, "dev", Consumer { cs ->
            cs.createTable("shop", Consumer { t -> t.col("name") })
            cs.alterTable("shop", Consumer { t -> t.col("rating:int") })
        })
        applied(evo)

        assertEquals(listOf("name|character varying|YES||NO", "rating|integer|YES||NO"), columns("shop"))
    }

    @Test
    fun alterTableAddsPrimaryKeyAndForeignKeyColumns() {
        val evo = DbEvolution.newInstance()
        evo.changeSet(1, "dev") { cs -> cs.createTable("shop") { t -> t.col("name") } }
        evo.changeSet(2, "dev") { cs ->
            cs.alterTable("shop") { t ->
                t.col("id:int").pk(true)
                t.col("parent_id:int").fk("shop.id").onDeleteSetNull()
            }
        }
        applied(evo)

        assertEquals(listOf("name|character varying|YES||NO", "id|integer|NO||YES", "parent_id|integer|YES||NO"), columns("shop"))
        // ORDER BY contype DESC puts the primary key row p ahead of the foreign key row f; with
        // only onDeleteSetNull set, ON UPDATE comes out as RESTRICT.
        assertEquals(listOf("p|PRIMARY KEY (id)", "f|FOREIGN KEY (parent_id) REFERENCES shop(id) ON UPDATE RESTRICT ON DELETE SET NULL"),
                rows("SELECT contype, pg_get_constraintdef(oid) FROM pg_constraint WHERE conrelid = 'shop'::regclass ORDER BY contype DESC"))
        // Column 3 is parent_id, which is expected to carry the comment FOREIGN_KEY_COLUMN.
        assertEquals(listOf("FOREIGN_KEY_COLUMN"), rows("SELECT col_description('shop'::regclass, 3)"))
    }

    @Test
    fun schemaNameIsUsedForAllChangesOfTheTable() {
        TestDatabase.connect().use { it.createStatement().execute("CREATE SCHEMA s2") }
        val evo = DbEvolution.newInstance()
        evo.changeSet(1, "dev") { cs ->
            createShop(cs)
            cs.createTable("other") { t ->
                t.schemaName = "s2"
                t.col("x:int")
                t.col("old")
            }
        }
        evo.changeSet(2, "dev") { cs ->
            cs.alterTable("other") { t ->
                t.schemaName = "s2"
                t.dropColumn("old")
                t.renameColumn("x", "y")
                t.col("code").unique()
                t.col("city").indexed()
                t.col("area:geometry(Point,4326)")
                t.col("shop_id:int").fk("shop.id")
            }
        }
        applied(evo)

        assertEquals(listOf("y", "code", "city", "area", "shop_id"), columns("other", "s2").map { it.substringBefore("|") })
        // Besides idx_u_other_code the list expects other_code_key, the name PostgreSQL gives by
        // default to a unique constraint on code.
        assertEquals(listOf("idx_other_area", "idx_other_city", "idx_other_shop_id", "idx_u_other_code", "other_code_key"),
                indexes("other", "s2").map { it.substringBefore("|") })
        // The referenced table shop still resolves in public, while the constrained table is
        // s2.other.
        assertEquals(listOf("s2.other|FOREIGN KEY (shop_id) REFERENCES shop(id) ON UPDATE RESTRICT ON DELETE RESTRICT"),
                rows("SELECT conrelid::regclass, pg_get_constraintdef(oid) FROM pg_constraint WHERE contype = 'f'"))
        assertEquals(listOf<String>(), columns("other"))
    }

    @Test
    fun columnSpecRules() {
        // CreateTable is built straight from an instance, so only the column parsing is checked
        // and nothing reaches the database.
        val table = DbEvolution.newInstance().CreateTable("t")
        val id = table.col("id:int!")
        assertEquals(listOf("id", "int", "false"), listOf(id.name, id.type, id.nullable.toString()))
        assertEquals("Invalid column name: bad name", assertThrows(Error::class.java) { table.col("bad name") }.message)
        assertThrows(IndexOutOfBoundsException::class.java) { table.col("ref").fk("nodot") }
        // After autoIncrement() then primaryKey(), autoIncrement is expected to be false.
        assertFalse(table.col("n").autoIncrement().primaryKey().autoIncrement)
    }
}
