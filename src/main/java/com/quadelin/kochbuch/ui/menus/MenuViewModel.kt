package com.quadelin.kochbuch.ui.menus

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadelin.kochbuch.AppContainer
import com.quadelin.kochbuch.data.menu.Dish
import com.quadelin.kochbuch.data.menu.Menu
import com.quadelin.kochbuch.data.menu.MenuService
import com.quadelin.kochbuch.data.model.CookbookRecipe
import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.search.IngredientMatcher
import com.quadelin.kochbuch.data.shopping.ShoppingList
import com.quadelin.kochbuch.data.text.Markdown
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn

/** UI state of one menu. */
class MenuViewModel(
    /** Id of the menu shown. */
    private val menuId: String,
    private val app: AppContainer,
) : ViewModel() {
    /** The pending delayed persons write; cancelled by each new value. */
    private var personsJob: Job? = null
    /**
     * Local override of the persons count while its write is pending; null means the stored menu
     * value is shown as is.
     */
    private val pendingPersons = MutableStateFlow<Int?>(null)
    /**
     * Null until the first menu emission. The upstream observation stays active for 5 seconds
     * after the last collector leaves.
     */
    val state: StateFlow<MenuService.MenuState?> =
        app.menus
            .observe(menuId)
            .combine(pendingPersons) { s, p ->
                if (s.menu != null && p != null) s.copy(menu = s.menu.copy(persons = p))
                else s
            }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** The current menu, or null before the first emission. */
    private val menu: Menu? get() = state.value?.menu

    /** The open dialog, or null. */
    val dialog = MutableStateFlow<Dialog?>(null)

    fun dismiss() {
        dialog.value = null
    }

    /**
     * Buffered so events sent while no one collects are kept. Each event is received by only one
     * collector.
     */
    private val _events = Channel<Event>(Channel.BUFFERED)
    val events: Flow<Event> = _events.receiveAsFlow()

    /** True while a mutation is in flight. */
    val busy = MutableStateFlow(false)
    private var running = 0

    sealed interface Event {
        /** The menu was deleted. */
        data object Deleted : Event

        /** A shopping list was created (or grown) with this menu's ingredients. */
        data class ListCreated(val listId: String, val name: String) : Event

        data class Failed(val error: Throwable) : Event
    }

    /** An open modal dialog. Each carries what its UI needs to render. */
    sealed interface Dialog {
        /** Cookbook entries to add a dish from — null while loading. */
        data class AddDish(val recipes: List<CookbookRecipe>?) : Dialog

        /**
         * Shopping list preparation: the dishes with their recipes, the lists that
         * can be added to, and whether the user is logged in.
         */
        data class Shopping(
            val dishes: List<DishRecipe>,
            val lists: List<ShoppingList>,
            val loggedIn: Boolean,
        ) : Dialog
    }

    /** A dish plus its resolved recipe. */
    data class DishRecipe(
        val dish: Dish,
        /** Null when the recipe failed to load; [error] holds the cause. */
        val recipe: Recipe?,
        val error: Throwable?,
        /** Indices of the ingredient lines matched by pantry items. */
        val pantryLines: Set<Int>,
    )

    fun setPersons(persons: Int) {
        // Each update re-renders immediately; only the service call is delayed.
        pendingPersons.value = persons
        /**
         * Debounce: taps of 2, 3 and 4 within 400 ms cancel the earlier jobs, so only
         * setPersons(menuId, 4) reaches the service.
         */
        personsJob?.cancel()
        personsJob =
            viewModelScope.launch {
                delay(400)
                try {
                    app.menus.setPersons(menuId, persons)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    _events.send(Event.Failed(e))
                }
                // Reached after the write succeeds or fails, but not when cancelled, so a newer
                // pending value is never cleared by an older job.
                pendingPersons.value = null
            }
    }

    fun removeDish(dishId: String) =
        launch {
            app.menus.removeDish(menuId, dishId)
        }

    fun edit(
        name: String,
        description: String,
        plannedDate: String?,
    ) = launch {
        app.menus.edit(menuId, name, description, plannedDate)
    }

    fun setPlannedDate(date: String?) =
        launch {
            app.menus.setPlannedDate(menuId, date)
        }

    fun delete() =
        launch {
            app.menus.delete(menuId)
            // Sent only after the delete succeeded; a failure becomes a Failed event instead.
            _events.send(Event.Deleted)
        }

    fun requestAddDish() {
        dialog.value = Dialog.AddDish(null)
        launch {
            val summaries =
                app.cookbooks
                    .summariesOf(null)
                    .recipes
                    .sortedBy { it.summary.name.lowercase() }
            // Only set if still asking: the user may have dismissed meanwhile.
            if (dialog.value is Dialog.AddDish) dialog.value = Dialog.AddDish(summaries)
        }
    }

    fun addDish(r: CookbookRecipe) =
        launch {
            // Closed before loading, so a failed recipe load is reported as a Failed event rather
            // than leaving the dialog open.
            dialog.value = null
            // The full recipe gives the dish its name and servings.
            val recipe = app.cookbooks.recipe(r.ref)
            // Servings of zero or less are passed as null.
            app.menus.addDishes(
                menuId,
                listOf(
                    Dish(
                        "",
                        r.ref,
                        recipe.name,
                        // The recipe's image wins; the cookbook summary's is the fallback.
                        recipe.imageUrl ?: r.summary.imageUrl,
                        recipe.servings?.takeIf { it > 0 },
                    ),
                ),
            )
        }

    fun requestShoppingList() =
        launch {
            // Before the first emission there is no menu, and nothing is shown.
            val m = menu ?: return@launch
            val catalog = app.seasonal.all()
            val terms = IngredientMatcher.termsFor(catalog)
            // Pantry items with no matcher terms are dropped.
            val pantry = catalog.filter { it.inPantry }.mapNotNull { terms[it.id] }
            // One recipe load per dish, in parallel.
            val dishes =
                coroutineScope {
                    m.dishes
                        .map { d ->
                            async {
                                // A failing recipe yields a DishRecipe with the error instead of
                                // failing the whole dialog.
                                try {
                                    val r = app.cookbooks.recipe(d.ref)
                                    DishRecipe(
                                        d,
                                        r,
                                        null,
                                        r.ingredients.indices
                                            .filter { i ->
                                                // Headings are never pantry lines.
                                                !Markdown.isHeading(r.ingredients[i]) &&
                                                    pantry.any {
                                                        IngredientMatcher.matches(r.ingredients[i], it)
                                                    }
                                            }.toSet(),
                                    )
                                } catch (e: CancellationException) {
                                    // Structured concurrency: must not be swallowed into the result.
                                    throw e
                                } catch (e: Exception) {
                                    // The recipe is null, so no ingredient lines can be marked as
                                    // pantry lines.
                                    DishRecipe(d, null, e, emptySet())
                                }
                            }
                        }.awaitAll()
                }
            dialog.value =
                Dialog.Shopping(
                    dishes = dishes,
                    // Only lists the user can edit, most recently modified first.
                    lists = app.shopping.all().filter { it.canEdit }.sortedByDescending { it.modified },
                    loggedIn = app.account.session.value != null,
                )
        }

    /**
     * [listId] null means: create a list named [newName], online if [newOnline].
     * [selected] maps each dish to its recipe and the chosen ingredient lines;
     * dishes without lines are skipped.
     */
    fun createShoppingList(
        selected: Map<Dish, Pair<Recipe, List<String>>>,
        listId: String?,
        newName: String,
        newOnline: Boolean,
    ) = launch {
        dialog.value = null
        // Without a loaded menu nothing is created, not even a new list.
        val persons = menu?.persons ?: return@launch
        // A null listId creates the list first, so every dish below goes into that one list.
        val id = listId ?: app.shopping.create(newName, newOnline)
        for ((dish, picked) in selected) {
            val (recipe, lines) = picked
            if (lines.isEmpty()) continue
            app.shopping.addRecipe(id, dish.ref, recipe, lines, persons, dish.factor(persons))
        }
        // Reads back the stored name of an existing list. newName is the fallback when the list is
        // not found.
        val name = app.shopping.all().firstOrNull { it.id == id }?.name ?: newName
        _events.send(Event.ListCreated(id, name))
    }

    /** Runs [block] with the busy flag set and failures turned into events. */
    private fun launch(block: suspend () -> Unit) =
        viewModelScope.launch {
            // Shared by all launches, so it stays set until the last running mutation finishes.
            running++
            busy.value = true
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation must propagate.
                throw e
            } catch (e: Exception) {
                // Every non-cancellation failure of a launched action ends up here as an event,
                // never as a crash.
                _events.send(Event.Failed(e))
            } finally {
                busy.value = --running > 0
            }
        }
}
