package com.privetec.sdk.example

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * Runs UnityHostSession (under Robolectric's runner) and reports only a failure.
 * Argument: an input file; without one the session reads standard input.
 */
fun main(args: Array<String>) {
    args.firstOrNull()?.let { System.setProperty("combo.example.input", it) }
    val result = JUnitCore().run(UnityHostSession::class.java)
    result.failures.forEach { System.err.println("session failed: ${it.message}\n${it.trace}") }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
