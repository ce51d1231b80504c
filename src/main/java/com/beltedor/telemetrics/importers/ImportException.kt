/*
 * Error raised by the importers, carrying a message for the user.
 */
package com.beltedor.telemetrics.importers

class ImportException(message: String) : Exception(message)
