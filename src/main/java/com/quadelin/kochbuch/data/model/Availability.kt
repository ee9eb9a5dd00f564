/*
 * Defines three constants, with no fields or behavior of their own.
 */
package com.quadelin.kochbuch.data.model

enum class Availability { IN_SEASON, STORAGE, OUT_OF_SEASON }
