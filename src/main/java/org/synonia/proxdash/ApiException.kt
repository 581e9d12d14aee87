package org.synonia.proxdash

class ApiException(val code: Int, msg: String) : Exception(msg)
