package com.zalvovan.logger

/** The kit a Logger speaks for. */
class LogContext(val name: String, val version: String)
