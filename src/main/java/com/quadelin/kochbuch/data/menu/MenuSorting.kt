package com.quadelin.kochbuch.data.menu

import java.time.LocalDate

/**
 * Sortiert Menüs: kommende/heutige Planung zuerst (aufsteigend), dann ohne
 * Datum (neueste zuerst), zuletzt die abgelaufenen (neueste zuerst).
 */
fun List<Menu>.sortByPlannedDate(today: LocalDate = LocalDate.now()): List<Menu> {
    val (dated, undated) = partition { it.plannedDay != null }
    // A menu planned for today is not before today, so it is sorted with the upcoming ones rather
    // than the past ones.
    val (past, upcoming) = dated.partition { it.plannedDay!!.isBefore(today) }
    return upcoming.sortedWith(compareBy<Menu> { it.plannedDay }.thenByDescending { it.modified }) +
        undated.sortedByDescending { it.modified } +
        past.sortedWith(compareByDescending<Menu> { it.plannedDay }.thenByDescending { it.modified })
}
