package org.evvabex.persitence.evolutions

import java.sql.Connection
import java.sql.DriverManager

/**
 * The test database's settings, read from the environment with localhost defaults
 * (the database that .ci/postgres creates).
 */
object TestDatabase {
    val url: String = System.getenv("EVOLUTIONS_DB_URL") ?: "jdbc:postgresql://localhost:5432/evolutions_test"
    val user: String = System.getenv("EVOLUTIONS_DB_USER") ?: "evolutions"
    val password: String = System.getenv("EVOLUTIONS_DB_PASSWORD") ?: "evolutions"

    fun connect(): Connection = DriverManager.getConnection(url, user, password)
}
