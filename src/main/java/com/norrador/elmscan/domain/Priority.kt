package com.norrador.elmscan.domain

/** Приоритет находки. */
enum class Priority { HIGH, MEDIUM, INFO }
