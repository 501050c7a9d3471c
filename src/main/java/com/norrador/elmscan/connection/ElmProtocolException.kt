/*
 * IOException subtype for ELM protocol errors, caught by IOException handlers.
 */
package com.norrador.elmscan.connection

import java.io.IOException

class ElmProtocolException(message: String) : IOException(message)
