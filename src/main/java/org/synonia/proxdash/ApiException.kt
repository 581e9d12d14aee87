package org.synonia.proxdash

// Exceptions
class ApiException(val code: Int, msg: String) : Exception(msg)
