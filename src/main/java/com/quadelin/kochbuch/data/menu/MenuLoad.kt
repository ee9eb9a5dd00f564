/*
 * Fetches one menu into update, removes the id when not found, and reports other failures to
 * account.
 */
package com.quadelin.kochbuch.data.menu

import com.quadelin.kochbuch.data.source.SourceException
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.CancellationException

suspend fun MenuService.loadMenu(id: String, loaded: MutableStateFlow<Boolean>) {
    try {
        update(api().menu(rid(id)))
        account.reportResult(null)
    } catch (e: CancellationException) {
        throw e
    } catch (_: SourceException.NotFound) {
        remove(id)
    } catch (e: Exception) {
        account.reportResult(e)
    }

    loaded.value = true
}
